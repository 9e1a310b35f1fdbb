/*
 * Callbacks for file activity: opening, closing with the user, device and byte count, progress,
 * creation, deletion and renaming.
 */
package com.privitra;

import java.nio.file.Path;

public interface FileEventListener
{
    void fileOpened(Path path, int flags);
    void fileClosed(Path path, String user, String device, int bytesCount);
    void fileProgress(long bytes);
    
    void fileCreated(Path path);
    void fileDeleted(Path path);
    void fileRenamed(Path src, Path dst);
}
