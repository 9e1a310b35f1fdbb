package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 *
 * View methods for writing data.
 */
public interface DataWriter {

    /**
     * Write the contents of a view to somewhere.
     *
     * @param dataView - the view
     */
    void write(DataView dataView) throws IOException;

}
