package com.privitra;

import java.io.OutputStream;
import java.nio.file.Path;

final public class OpenFile2
{
    public OutputStream stream;
    public Path path;
    public boolean modified;

    public OpenFile2(Path path, OutputStream stream)
    {
        this.path = path;
        this.stream = stream;
    }
}
