package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 * A device operation that consumes outgoing data views. attach and detach are inherited.
 */
public interface DataWriter extends DeviceOperation {
    public abstract void write(DataView view) throws IOException;
}
