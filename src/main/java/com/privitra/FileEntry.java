/*
 * Pairs a file path with a volatile active flag that starts false; two entries are equal when
 * their paths are equal.
 */
package com.privitra;

import java.nio.file.Path;

/**
 * 文件项
 *
 */
public final class FileEntry {
    Path filePath;
    public volatile boolean active;
    
    public FileEntry(Path path) {
        filePath = path;
        active = false;
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (obj == null) return false;
        FileEntry item = (FileEntry) obj;
        return filePath.equals(item.filePath);
    }
}
