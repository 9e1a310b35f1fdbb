/*
 * Holds a path, an output stream and a modified flag, each public and mutable.
 */
package com.privitra;

import java.io.OutputStream;
import java.nio.file.Path;

final public class OpenOutputFile
{
    public OutputStream stream;
    public Path path;
    public boolean modified;

    public OpenOutputFile(Path path, OutputStream stream)
    {
        this.path = path;
        this.stream = stream;
    }
}
