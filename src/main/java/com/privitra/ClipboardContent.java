package com.privitra;

/**
 * Data of the session's clipboard; the clipboard channel is not joined, so no session makes one.
 */
public class ClipboardContent {
}
