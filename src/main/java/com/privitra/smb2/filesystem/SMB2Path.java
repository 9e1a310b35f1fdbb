/*
 * Represents a path on an SMB share as a backslash-separated string, parsed once at construction
 * into its names and the character offset where each name starts. Syntactic operations such as
 * names, parent, subpath, startsWith, normalize, resolve and relativize work only on that string
 * and those offsets, and return new SMB2Path objects over the same file system. Operations that
 * touch the share are forwarded to the owning SMB2FileSystem, and the provider reaches them
 * through the package-private methods. Equality, hashing and ordering use the path string;
 * equality also requires the same file system instance.
 */
package com.privitra.smb2.filesystem;

import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.filesystem.utilities.PathException;
import com.privitra.smb2.filesystem.utilities.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A SMB2Path represents more Operation wrapper for Path, Operation is delegated
 * to SMB2FileSystem of SMB2Path.
 * 
 */

public class SMB2Path implements Path {
	/**
	 * The root and the separator are the same backslash string: a path starting with it is
	 * absolute, and the path equal to it has no names.
	 */
	private static final String ROOT_PATH = "\\";
	private static final String EMPTY_PATH = "";
	private static final String CURRENT_DIR = ".";
	private static final String PARENT_DIR = "..";

	/**
	 * Forward slash; among the methods here, only getRelativePath accepts it as a leading
	 * character.
	 */
	public static final String URI_SEPARATOR = "/";
	public static final String PATH_SEPARATOR = "\\";

	/**
	 * Validated by PathUtils.validatePathStr and assigned only in the constructor; elements and
	 * indices are derived from it and must stay in step with it.
	 */
	private String path;
	private final SMB2FileSystem smbFs;

	private String[] elements;
	/**
	 * indices[i] is the offset in path where elements[i] begins; getParent, getName and subpath
	 * depend on it.
	 */
	private int[] indices;

	/**
	 * The string is validated before the file system is null-checked; parsePath must run last
	 * because it reads path.
	 */
	public SMB2Path(SMB2FileSystem smbFs, String path) {
		this.path = PathUtils.validatePathStr(path);
		this.smbFs = Objects.requireNonNull(smbFs);
		parsePath();
	}

	/**
	 * Splits on backslashes after dropping a leading one, and records where each name starts. For
	 * \a\bb\c the elements are [a, bb, c] and the indices [1, 3, 6]; for relative a\b they are [a,
	 * b] and [0, 2]. An empty string splits into one empty name at offset 0.
	 */
	private void parsePath() {
		if (ROOT_PATH.equals(path)) {
			elements = new String[] {};
			indices = new int[] {};
			return;
		}

		String _path = path;
		if (isAbsolute()) {
			_path = _path.substring(1);
		}
		elements = _path.split("\\\\");
		indices = new int[elements.length];

		int ind = (isAbsolute() ? 1 : 0);
		for (int i = 0; i < elements.length; i++) {
			if (i == 0) {
				indices[i] = ind;
				continue;
			}
			// Searching from the previous name's start finds the separator that ends that name;
			// the offset just past it is where the next name starts.
			ind = path.indexOf(PATH_SEPARATOR, ind);
			if (ind > 0) {
				indices[i] = ++ind;
			}
		}

	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns the path relative to the given share name.
	 */
	public String getRelativePath(String shareName) {
		// For share s, \s\dir\f gives dir\f and \s gives the empty path, and a leading '/' is
		// treated like '\'. A relative path comes back unchanged, while an absolute path not under
		// the share only loses its first character, so \t\x gives t\x.
		if (this.path == null || shareName == null)
			return null;

		String result = this.path;
		if (this.path.startsWith(ROOT_PATH) || this.path.startsWith(URI_SEPARATOR)) {
			result = this.path.substring(1);
			if (result.equals(shareName)) {
				result = EMPTY_PATH;
			} else if (result.startsWith(shareName + PATH_SEPARATOR) || result.startsWith(shareName + URI_SEPARATOR)) {
				result = result.substring(shareName.length() + 1);
			}
		}
		return result;
	}

	@Override
	public FileSystem getFileSystem() {
		return smbFs;
	}

	@Override
	public boolean isAbsolute() {
		// Only a leading backslash counts, so a path starting with '/' is treated as relative
		// here.
		return this.path.startsWith(PATH_SEPARATOR);
	}

	@Override
	public Path getRoot() {
		if (isAbsolute())
			return new SMB2Path(smbFs, ROOT_PATH);

		return null;
	}

	@Override
	public Path getFileName() {
		// Returns the last name as a one-name relative path; the root, which has no names, gives
		// null.
		final int nameCount = getNameCount();
		if (nameCount == 0) {
			return null;
		}
		return (SMB2Path) getName(nameCount - 1);
	}

	@Override
	public Path getParent() {
		// The parent ends just before the separator that precedes the last name. For \a\bb\c the
		// last name starts at 6, giving \a\bb. For \a the end is 0, so the root is returned; for
		// relative a the end is -1, so the result is null.
		if (indices.length == 0)
			return null;

		String pathStr = null;
		final int end = indices[indices.length - 1] - 1;

		if (end <= 0) {
			if (isAbsolute())
				pathStr = ROOT_PATH;
		} else {
			pathStr = path.substring(0, end);
		}

		if (pathStr == null || pathStr.isEmpty())
			return null;

		return new SMB2Path(smbFs, pathStr);
	}

	@Override
	public int getNameCount() {
		return elements.length;
	}

	@Override
	public Path getName(int index) {
		return (SMB2Path) subpath(index, index + 1);
	}

	@Override
	public Path subpath(int beginIndex, int endIndex) {
		// Both bounds are checked against the name count; endIndex is exclusive.
		if (beginIndex < 0 || beginIndex >= indices.length || endIndex <= beginIndex || endIndex > indices.length)
			throw new PathException("Invalid sub path range: [" + beginIndex + ", " + endIndex + "]");

		// For \a\bb\c, subpath(1, 3) spans offsets 3 to 7 and gives bb\c, while getName(0) spans
		// offsets 1 to 2 and gives a. The leading backslash is skipped, so these results are
		// relative.
		int start = getBeginOffset(beginIndex);
		int end = getEndOffset(endIndex);
		String subPath = path.substring(start, end);

		return new SMB2Path(smbFs, subPath);
	}

	private int getBeginOffset(int beginIndex) {
		int start = indices[beginIndex];
		return start;
	}

	private int getEndOffset(int endIndex) {
		if (endIndex >= indices.length) {
			return path.length();
		} else {
			// Subtracting one stops before the separator that precedes the next name.
			return indices[endIndex] - 1;
		}
	}

	@Override
	public boolean startsWith(Path other) {
		// Requires the same file system instance, then compares path strings that must end at a
		// name boundary, so whole names are compared.
		if (getFileSystem() != other.getFileSystem() || getClass() != other.getClass())
			return false;

		String otherPath = ((SMB2Path) other).path;
		// For \a\b\c against \a\b the next character is a backslash, so the result is true; for
		// \a\bc it is c, so the result is false. The root \ ends with the separator and so
		// prefixes any absolute path.
		return this.path.startsWith(otherPath) && (this.path.length() == otherPath.length()
				|| otherPath.endsWith(PATH_SEPARATOR) || this.path.startsWith(PATH_SEPARATOR, otherPath.length()));
	}

	@Override
	public boolean endsWith(Path other) {
		if (getFileSystem() != other.getFileSystem() || getClass() != other.getClass())
			return false;

		String otherPath = ((SMB2Path) other).path;
		// The character just before the suffix must be a separator: \a\b ends with b, but \a\cb
		// does not.
		return this.path.endsWith(otherPath) && (this.path.length() == otherPath.length()
				|| this.path.startsWith(PATH_SEPARATOR, this.path.length() - otherPath.length() - 1));
	}

	@Override
	public Path normalize() {
		// The root stays \. Otherwise an absolute path keeps its leading separator and the names
		// left by normalizeElements are joined, so \a\.\b\..\c gives \a\c.
		String normalizedPath = "";

		if (elements.length == 0) {
			normalizedPath += ROOT_PATH;
		} else {
			if (isAbsolute()) {
				normalizedPath += ROOT_PATH;
			}

			String[] normalizedElements = normalizeElements();
			for (int i = 0; i < normalizedElements.length; i++) {
				if (i > 0) {
					normalizedPath += PATH_SEPARATOR;
				}
				normalizedPath += normalizedElements[i];
			}
		}

		return new SMB2Path(smbFs, normalizedPath);
	}

	/**
	 * Walks from the end, counting ".." to drop that many preceding names; "." is dropped.
	 * Example: [a, b, .., c, .] gives [a, c]. Excess ".." at the start is kept for a relative
	 * path, so [.., a] gives [.., a], and discarded above the root of an absolute one.
	 */
	private String[] normalizeElements() {
		List<String> elmList = new ArrayList<String>(Arrays.asList(elements));

		int parent = 0;
		ListIterator<String> iter = elmList.listIterator(elmList.size());
		while (iter.hasPrevious()) {
			String elem = iter.previous();
			if (CURRENT_DIR.equals(elem)) {
				iter.remove();
			} else if (PARENT_DIR.equals(elem)) {
				parent++;
				iter.remove();
			} else if (parent > 0) {
				parent--;
				iter.remove();
			}
		}
		for (; parent > 0 && !isAbsolute(); parent--) {
			elmList.add(0, PARENT_DIR);
		}

		return elmList.toArray(new String[elmList.size()]);
	}

	@Override
	public Path resolve(Path other) {
		// other must be an SMB2Path, or the cast throws ClassCastException. An empty this or an
		// absolute other returns other unchanged, and an empty other returns this. Otherwise the
		// two strings are joined with a backslash, so a resolved against b\c gives a\b\c.
		if (other == null)
			throw new NullPointerException();
		
		SMB2Path res = (SMB2Path) other;
		if (path.isEmpty() || res.isAbsolute()) {
			return res;
		} else {
			if (res.path.isEmpty()) {
				return this;
			}
			String resPathStr = path + PATH_SEPARATOR + res.path;
			return new SMB2Path(smbFs, resPathStr);
		}
	}

	@Override
	public Path resolve(String other) {
		if (other == null)
			throw new NullPointerException();

		// The string becomes a path through the same file system first, so its absoluteness
		// decides the result as above.
		return resolve(smbFs.getPath(other));
	}

	@Override
	public Path relativize(Path other) {
		// Equal paths give the empty path, and mixing an absolute with a relative path throws.
		// Otherwise both are normalized and their common leading names skipped; one .. is written
		// per remaining name of this path, then the remaining names of other follow, each with a
		// trailing backslash. For \a\b to \a\c\d the string built is ..\c\d\ before the
		// constructor validates it.
		SMB2Path otherPath = (SMB2Path) other;
		if (this.equals(otherPath)) {
			return new SMB2Path(smbFs, EMPTY_PATH);
		}

		if (this.isAbsolute() != otherPath.isAbsolute()) {
			throw new IllegalArgumentException(
					"Relativizing one absolute path and one relative path is not allowed.");
		}

		String[] elements1 = this.normalizeElements();
		String[] elements2 = otherPath.normalizeElements();

		int minLen = Math.min(elements1.length, elements2.length);
		int i =0;
		for (; i < minLen; i++) {
			if (!(elements1[i].equals(elements2[i])))
				break;
		}

		int up = elements1.length - i;
		String resPath = "";
		for (int j = 0; j < up; j++) {
			resPath += PARENT_DIR + PATH_SEPARATOR;
		}
		
		if (i < elements2.length) {
			for (int j = i; j < elements2.length; j++) {
				resPath += elements2[j] + PATH_SEPARATOR;
			}
		}

		return new SMB2Path(smbFs, resPath);
	}

	@Override
	public URI toUri() {
		// A URISyntaxException from the file system is rethrown unchecked, because Path.toUri
		// declares no checked exception.
		try {
			return smbFs.toUri(this);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public Path toAbsolutePath() {
		return this.smbFs.toAbsolutePath(this);
	}

	@Override
	public Path toRealPath(LinkOption... options) throws IOException {
		return this.smbFs.toRealPath(this, options);
	}

	@Override
	public File toFile() {
		// There is no java.io.File for an SMB path, so this always throws.
		throw new UnsupportedOperationException("Path not associated with default file system.");
	}

	@Override
	public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) throws IOException {
		throw new UnsupportedOperationException("Unsupported operation: register.");
	}

	@Override
	public WatchKey register(WatchService watcher, WatchEvent.Kind<?>... events) throws IOException {
		// Forwards with no modifiers, so watch registration through either overload ends in
		// UnsupportedOperationException.
		return register(watcher, events, new WatchEvent.Modifier[0]);
	}

	@Override
	public Iterator<Path> iterator() {
		// Yields getName(i) for each name in order, so each element is a one-name relative path
		// and the root yields nothing; index belongs to each iterator separately.
		return new Iterator<Path>() {

			private int index = 0;

			@Override
			public boolean hasNext() {
				if (index < getNameCount())
					return true;
				else
					return false;
			}

			@Override
			public Path next() {
				if (index < getNameCount()) {
					Path path = getName(index);
					index++;
					return path;
				}
				throw new NoSuchElementException();
			}

		};
	}

	@Override
	public String toString() {
		return path;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || obj.getClass() != this.getClass())
			return false;
		SMB2Path other = (SMB2Path) obj;

		// The file system is compared by identity, so equal strings on two different
		// SMB2FileSystem instances are unequal.
		if (getFileSystem() != other.getFileSystem() || !this.path.equals(other.path)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal paths have equal strings.
		return path.hashCode();
	}

	@Override
	public int compareTo(Path other) {
		Objects.requireNonNull(other);
		SMB2Path anotherPath = (SMB2Path) other;

		// Ordering is plain String comparison of the raw path, without normalization; a Path from
		// another provider fails the cast with ClassCastException.
		return this.path.compareTo(anotherPath.path);
	}

	// Operation Delegations

	InputStream newInputStream(OpenOption... options) throws IOException {
		return this.smbFs.newInputStream(this, options);
	}
	
	OutputStream newOutputStream(OpenOption... options) throws IOException {
		return this.smbFs.newOutputStream(this, options);
	}

	SeekableByteChannel newByteChannel(Set<? extends OpenOption> options , FileAttribute<?>... attrs) throws IOException {
		return this.smbFs.newByteChannel(this, options, attrs);
	}

	DirectoryStream<Path> newDirectoryStream(DirectoryStream.Filter<? super Path> filter) throws IOException {
		return this.smbFs.newDirectoryStream(this, filter);
	}

	void createDirectory(FileAttribute<?>... attrs) throws IOException {
		this.smbFs.createDirectory(this, attrs);
	}

	void delete() throws IOException {
		this.smbFs.delete(this);
	}

	void copy(SMB2Path target, CopyOption... options) throws IOException {
		this.smbFs.copy(this, target, options);
	}

	void move(SMB2Path target, CopyOption... options) throws IOException {
		this.smbFs.move(this, target, options);
	}

	boolean isSameFile(Path other) throws IOException {
		// Decided from the path strings and file system identity alone, with no request to the
		// share, so paths that differ only in syntax, such as a\.\b and a\b, are reported as
		// different.
		if (this.equals(other)) {
			return true;
		}
		
		if (other == null || this.getFileSystem() != other.getFileSystem()) {
			return false;
		}
		
		if (this.smbFs == other.getFileSystem()
				&& this.getPath().equals(((SMB2Path) other).getPath())) {
			return true;
		}
		
		return false;
	}

	boolean isHidden() throws IOException {
		return this.smbFs.isHidden(this);
	}

	/**
	 * Tells whether or not this path exists.
	 *
	 */
	boolean exists() throws IOException {
		return this.smbFs.exists(this);
	}

	FileStore getFileStore() throws IOException {
		return this.smbFs.getFileStore(this);
	}

	void checkAccess(AccessMode... modes) throws IOException {
		this.smbFs.checkAccess(this, modes);
	}

	BasicFileAttributes readAttributes(LinkOption... options) throws IOException {
		// IllegalArgumentException and SMBException from the file system are wrapped, so the
		// provider's readAttributes callers see them as the declared IOException.
		try {
			return this.smbFs.readAttributes(this, options);
		} catch (IllegalArgumentException | SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	Map<String, Object> readAttributes(String attribute, LinkOption... options)
			throws IOException {
		return this.smbFs.readAttributes(this, attribute, options);
	}

	public void setTimes(FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime) throws IOException {
		this.smbFs.setTimes(this, lastModifiedTime, lastAccessTime, createTime);
	}

	public void setAttribute(String attribute, Object value, LinkOption... options) throws IOException {
		this.smbFs.setAttribute(this, attribute, value, options);
	}
	
	// =============== String and sibling variants ===============//

	@Override
	public boolean endsWith(String other) {
		// The string variants convert through the owning file system's getPath and reuse the Path
		// overloads.
		return endsWith(getFileSystem().getPath(other));
	}

	@Override
	public Path resolveSibling(Path other) {
		if (other == null) {
			throw new NullPointerException();
		}

		// With no parent, as for a one-name relative path, other is returned as it is.
		Path parent = getParent();
		return (parent == null) ? other : parent.resolve(other);
	}

	@Override
	public boolean startsWith(String other) {
		return startsWith(getFileSystem().getPath(other));
	}

	@Override
	public Path resolveSibling(String other) {
		return resolveSibling(getFileSystem().getPath(other));
	}

}
