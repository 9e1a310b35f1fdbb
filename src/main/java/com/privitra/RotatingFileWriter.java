package com.privitra;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Appends to files named base.N.ext and moves to the next index once bytesWritten reaches
 * maxFileSize.
 */
public class RotatingFileWriter {

  private final Path basePath;

  private long fileIndex;

  private long maxFileSize;

  private long bytesWritten;

  public static Logger logger = Logger.getLogger(RotatingFileWriter.class.getName());

  public OutputStream outputStream;

  // Closes the current output and opens the next file in the rotation
  private void openNextFile() throws IOException {
      // For "log.txt", the prefix is "log." and the extension is ".txt", giving log.0.txt,
      // log.1.txt and so on. A name with no dot gets ".csv".
      String baseName = this.basePath.getFileName().toString();

      String extension = ".csv";
      int index;
      // find extension in a filename
      if ((index = baseName.lastIndexOf('.')) != -1) {
        extension = baseName.substring(index);
        baseName = baseName.substring(0, index);
      }

      // 检查 fileIndex 是否过大
      if(fileIndex == Integer.MAX_VALUE) {
          // 重置为 0
          fileIndex = 0;
      }

      // files are named base.N.ext;
      // on the first open the latest existing file is reused unless it is full
      Path nextOutputPath;
      // This restarts at 0 even when an existing file is reused, so that file's earlier content
      // does not count toward the limit.
      bytesWritten = 0;

      // fileIndex is 0 on the first open and after it wraps at Integer.MAX_VALUE. In that case the
      // highest existing index is resumed: if log.4.txt is under the limit it is appended to and
      // fileIndex becomes 5; if it is over, log.5.txt is opened instead.
      if (fileIndex == 0) {
        Path latestFile = findLatestFile(this.basePath.toAbsolutePath().getParent(), baseName + '.', extension);
        if (latestFile != null) {
          fileIndex = parseFileIndex(latestFile);
          if (Files.size(latestFile) > maxFileSize) {
            latestFile = null;
            ++fileIndex;
          }
        }
        nextOutputPath =
            (latestFile != null
                ? latestFile
                : this.basePath.resolveSibling(baseName + "." + fileIndex + extension));
        ++fileIndex;
      } else {
        nextOutputPath = this.basePath.resolveSibling(baseName + "." + fileIndex + extension);
        ++fileIndex;
      }

      // The previous stream is closed first. The next file is opened in append mode, so existing
      // content is kept.
      if (outputStream != null)
        outputStream.close();

      if (!Files.exists(nextOutputPath)) {
        Files.createFile(nextOutputPath);
      }
      outputStream = Files.newOutputStream(nextOutputPath, StandardOpenOption.APPEND);
  }

  public RotatingFileWriter(Path basePath, long maxFileSize) throws IOException {
    this.basePath = basePath;
    this.maxFileSize = maxFileSize;
    openNextFile();
  }

  /**
   * Writes the bytes and starts a new output file once the current one
   * has reached the maximum size
   */
  public synchronized final void write(byte[] data, int length) throws IOException {
    outputStream.write(data, 0, length);
    bytesWritten += length;
    // The size is checked after writing, so a file can exceed the limit by up to one write. With a
    // limit of 100 and 90 bytes written, a 30-byte write leaves 120 bytes and then rotates.
    if (bytesWritten >= maxFileSize) {
      openNextFile();
    }
  }

  // Finds the file with the highest index whose name has the given prefix and suffix
  private static Path findLatestFile(Path path, String prefix, String suffix) throws IOException {
    try (Stream<Path> stream = Files.list(path)) {
      Optional<Path> latestFile =
          stream
              .filter(
                  x -> {
                    if (Files.isDirectory(x)) {
                      return false;
                    }
                    String fileName = x.getFileName().toString();
                    // Only files whose middle part is a number are compared by index.
                    if (fileName.matches(Pattern.quote(prefix) + "\\d+" + Pattern.quote(suffix))) {
                      return true;
                    }
                    return false;
                  })
              .max(Comparator.comparingLong(x -> parseFileIndex(x)));

      return latestFile.isPresent() ? latestFile.get() : null;
    }
  }

  /**
   * Parses the index from a file name of the form name.index.ext
   */
  private static long parseFileIndex(Path path) {
    String fileName = path.getFileName().toString();
    int lastDot = fileName.lastIndexOf('.');
    int secLastDot = fileName.lastIndexOf('.', lastDot - 1);

    // For example, "log.12.txt" gives 12.
    return Long.parseLong(fileName.substring(secLastDot + 1, lastDot));
  }
}
