/*
 * Implements the NIO.2 provider for the "SMB" scheme. It creates SMB2FileSystem instances from a
 * URI, an attribute map or explicit connection values, and registers each one under a URI that
 * carries the domain and user name. getFileSystem, getPath and removeFileSystem key the registry
 * by the caller's URI after UriUtils.buildUriWithoutPassword. Every path-level operation first
 * narrows its Path argument to SMB2Path and forwards to that path, which delegates to its own file
 * system. A file system must therefore be created here before getFileSystem or getPath can find
 * it.
 */
package com.privitra.smb2.filesystem;

import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.utilities.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NIO2 provider for SMB.
 * 
 */

public class SMB2FileSystemProvider extends FileSystemProvider {
	/**
	 * Registry of created file systems. Creating a second one under a key already present throws
	 * FileSystemAlreadyExistsException, and entries leave only through removeFileSystem.
	 */
	private final Map<URI, SMB2FileSystem> fileSystems = new ConcurrentHashMap<>();

	@Override
	public String getScheme() {
		// Upper-case scheme; buildSmbUri and the explicit-connection overload both start their
		// URIs with this value.
		return "SMB";
	}

	/**
	 * Builds the base URI from the attribute map, then adds the domain and user name to form the
	 * registry key; the SMB2Config is parsed from attrs here and again inside buildSmbUri. An
	 * SMBException from the SMB2FileSystem constructor is rethrown as IOException with the same
	 * message and cause.
	 */
	public FileSystem newFileSystem(Map<String, ?> attrs) throws IllegalArgumentException, IOException {
		URI uri = buildSmbUri(attrs);

		SMB2Config config = SMB2Config.buildFromAttributes(attrs);
		uri = UriUtils.buildUriWithUserName(uri, config.getDomain(), config.getUserName());

		// Checked before connecting, so a duplicate key throws without constructing another
		// SMB2FileSystem.
		if (fileSystems.containsKey(uri)) {
			throw new FileSystemAlreadyExistsException(uri.toString());
		}

		try {
			SMB2FileSystem fileSystem = new SMB2FileSystem(this, uri, config);

			// register this file system with this provider
			fileSystems.put(uri, fileSystem);
			return fileSystem;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Build smb uri by SMB configuration.
	 * 
	 */
	public URI buildSmbUri(Map<String, ?> attrs) throws UnsupportedEncodingException {
		SMB2Config smbConfig = SMB2Config.buildFromAttributes(attrs);

		String domain = smbConfig.getDomain();
		String userName = smbConfig.getUserName();
		String password = smbConfig.getPassword();

		StringBuilder buf = new StringBuilder(getScheme()).append("://");

		if (domain != null && !domain.isEmpty()) {
			buf.append(URLEncoder.encode(domain, "UTF-8")).append(";");
		}
		buf.append(userName == null || userName.isEmpty() ? ""
				: URLEncoder.encode(userName, "UTF-8"));
		buf.append(password == null || password.isEmpty() ? ""
				: ":" + URLEncoder.encode(password, "UTF-8"));
		buf.append(userName == null || userName.isEmpty() ? "" : "@");
		buf.append(smbConfig.getIP()).append("/").append(smbConfig.getShareName());

		try {
			// URI.create rejects characters left unescaped, such as any in the IP or share name;
			// the Throwable becomes a RuntimeException without the original exception attached.
			return URI.create(buf.toString());
		} catch (Throwable t) {
			// Perhaps in URI context some character shouldn't use in URI
			throw new RuntimeException("Illegal characters in SMB URL.");
	    }
	}
	
	@Override
	public FileSystem newFileSystem(URI uri, Map<String, ?> attrs) throws IllegalArgumentException, IOException {
		// With attrs null, the connection settings come from the URI itself; otherwise attrs
		// supplies them, and the URI serves only as the base for the registry key.
		UriUtils.checkSmbUri(uri, true, false);

		SMB2Config smbConfig;
		if (attrs == null) {
			smbConfig = SMB2Config.fromURI(uri);
		} else {
			smbConfig = SMB2Config.buildFromAttributes(attrs);
		}

		uri = UriUtils.buildUriWithUserName(uri, smbConfig.getDomain(), smbConfig.getUserName());
		if (fileSystems.containsKey(uri))
			throw new FileSystemAlreadyExistsException(uri.toString());

		try {
			SMB2FileSystem smbFs = new SMB2FileSystem(this, uri, smbConfig);

			// register this file system with this provider
			fileSystems.put(uri, smbFs);
			return smbFs;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Unlike buildSmbUri, the URI built here includes the port, and the '@' is written
	 * unconditionally because a user name is always encoded.
	 */
	public FileSystem newFileSystem(String ip, int port, String domain, String username, String password, String shareName)
			throws IllegalArgumentException, IOException {
		SMB2Config smbConfig = new SMB2Config();
		smbConfig.setConnectInfo(ip, port, shareName, domain, username, password);

		// The (URI, null) overload takes the connection info from a URI of buildSmbUri's form.
		String userInfo = (domain == null || domain.isEmpty() ? "" : URLEncoder.encode(domain, "UTF-8") + ";")
				+ URLEncoder.encode(username, "UTF-8") + (password == null || password.isEmpty() ? "" : ":" + URLEncoder.encode(password, "UTF-8"));
		FileSystem smbFs = newFileSystem(URI.create(getScheme() + "://" + userInfo + "@" + ip + ":" + port + "/" + shareName), null);
		return smbFs;
	}

	@Override
	public FileSystem getFileSystem(URI uri) {
		UriUtils.checkSmbUri(uri, true, false);

		// Uses the same key transformation that removeFileSystem applies before removing; an
		// unregistered key throws FileSystemNotFoundException.
		URI fsUri = UriUtils.buildUriWithoutPassword(uri);
		SMB2FileSystem smbFs = fileSystems.get(fsUri);
		if (smbFs == null)
			throw new FileSystemNotFoundException(uri.toString());
		return smbFs;
	}

	@Override
	public Path getPath(URI uri) {
		UriUtils.checkSmbUri(uri, true, true);

		URI fsUri = UriUtils.buildUriWithoutPassword(uri);
		SMB2FileSystem smbFs = fileSystems.get(fsUri);
		if (smbFs == null)
			throw new FileSystemNotFoundException(uri.toString());
		// The path component of the URI, read after the file system is found, becomes the SMB2Path
		// string.
		return smbFs.getPath(uri.getPath());
	}

	/**
	 * Each operation below narrows its Path through castToSMB2Path, so a null argument fails with
	 * NullPointerException and a path from another provider fails with ProviderMismatchException
	 * before any SMB work.
	 */
	@Override
	public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs)
			throws IOException {
		return castToSMB2Path(path).newByteChannel(options, attrs);
	}

	@Override
	public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
		return castToSMB2Path(dir).newDirectoryStream(filter);
	}

	@Override
	public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
		castToSMB2Path(dir).createDirectory(attrs);
	}

	@Override
	public void delete(Path path) throws IOException {
		castToSMB2Path(path).delete();
	}

	@Override
	public void copy(Path source, Path target, CopyOption... options) throws IOException {
		// The target is narrowed too, so copying to a path of another provider fails here.
		castToSMB2Path(source).copy(castToSMB2Path(target), options);
	}

	@Override
	public void move(Path source, Path target, CopyOption... options) throws IOException {
		castToSMB2Path(source).move(castToSMB2Path(target), options);
	}

	@Override
	public boolean isSameFile(Path path, Path path2) throws IOException {
		// Only the first argument is narrowed; path2 is passed on as any Path and handled in
		// SMB2Path.isSameFile.
		return castToSMB2Path(path).isSameFile(path2);
	}

	@Override
	public boolean isHidden(Path path) throws IOException {
		return castToSMB2Path(path).isHidden();
	}

	@Override
	public FileStore getFileStore(Path path) throws IOException {
		return castToSMB2Path(path).getFileStore();
	}

	@Override
	public void checkAccess(Path path, AccessMode... modes) throws IOException {
		castToSMB2Path(path).checkAccess(modes);
	}

	@Override
	public InputStream newInputStream(Path path, OpenOption... options) throws IOException {
		return castToSMB2Path(path).newInputStream(options);
	}

	@Override
	public OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
		return castToSMB2Path(path).newOutputStream(options);
	}

	@Override
	public <V extends FileAttributeView> V getFileAttributeView(Path path,
			Class<V> type, LinkOption... options) {
		// BasicFileAttributeView gets a new view named "basic" over the path. Owner and POSIX
		// views throw IllegalArgumentException, and any other view type yields null.
		Objects.requireNonNull(type);
		if (type == BasicFileAttributeView.class)
			return type.cast(
					new SMB2BasicFileAttributeView("basic", castToSMB2Path(path)));
		if (type == FileOwnerAttributeView.class)
			throw new IllegalArgumentException(
					"Unsupported file attribute type: FileOwnerAttributeView.");
		if (type == PosixFileAttributeView.class)
			throw new IllegalArgumentException(
					"Unsupported file attribute type: PosixFileAttributeView.");
		return null;
	}

	@Override
	public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
			throws IOException {
		// Matched by exact class identity, so only BasicFileAttributes itself is served; any
		// subtype, such as DosFileAttributes, falls through to the final IllegalArgumentException.
		if (type == BasicFileAttributes.class)
			return type.cast(castToSMB2Path(path).readAttributes(options));
		if (type == PosixFileAttributes.class)
			throw new IllegalArgumentException("Unsupported file attribute type: PosixFileAttributes.");
		throw new IllegalArgumentException("Unsupported file type: " + type);
	}

	@Override
	public Map<String, Object> readAttributes(Path path, String attributes,
			LinkOption... options) throws IOException {
		return castToSMB2Path(path).readAttributes(attributes, options);
	}

	@Override
	public void setAttribute(Path path, String attribute, Object value,
			LinkOption... options) throws IOException {
		castToSMB2Path(path).setAttribute(attribute, value, options);
	}

	/**
	 * Single narrowing point for every path operation in this provider.
	 */
	private static SMB2Path castToSMB2Path(Path p) {
		Objects.requireNonNull(p);
		if (p instanceof SMB2Path)
			return (SMB2Path) p;
		throw new ProviderMismatchException();
	}

	/**
	 * Remove the FileSystem registered for the given URI.
	 */
	public void removeFileSystem(URI uri) {
		// Applies the same key transformation as getFileSystem and getPath; removing an absent key
		// leaves the map unchanged.
		uri = UriUtils.buildUriWithoutPassword(uri);
		fileSystems.remove(uri);
	}

	public boolean exists(Path path) throws IOException {
		// Not part of FileSystemProvider; a public helper that forwards an existence check to the
		// path.
		return castToSMB2Path(path).exists();
	}
	
}
