package com.privitra;

/**
 * Where the licences a server issues would be kept; LicenceHandler gets none.
 */
public class LicenceStore {
}
