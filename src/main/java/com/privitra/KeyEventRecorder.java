package com.privitra;

import com.privitra.http.handler.PlaySrtHandler;
import com.privitra.recording.SrtWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Records key events as timed subtitle entries. ctrl, alt and meta open a bracketed span that
 * stays open until the same modifier is released.
 */
public class KeyEventRecorder {
  public static final Logger logger = Logger.getLogger(KeyEventRecorder.class.getName());

  public int sequence;

  public int interval = 1000;

  public SrtWriter writer;

  public ConvertState line;

  public long baseTime;

  public KeyEventRecorder(PlaySrtHandler publisher, int intervalMs) {
    writer = new SrtWriter(publisher);
    this.interval = intervalMs;
    if (line != null) {
      line.clear();
    } else {
      line = new ConvertState();
    }
  }

  /** Reads the big-endian timestamp stored at bytes 11 to 18. */
  public static long parseHeaderTime(byte[] data) {
    // The end index of copyOfRange is exclusive, so 11 to 19 takes exactly eight bytes.
    return ByteUtil.readLong(Arrays.copyOfRange(data, 11, 19));
  }

  public final void handleModifier(String key, int state, String nonChar, long timeMs) throws IOException {
    // Only state == 0 counts as a press. Any other value is treated as a release.
    boolean pressed = state == 0;

    // True only for a modifier that is already held. The flags ctrlPressed, altPressed and
    // metaPressed track ctrl, alt and meta.
    boolean alreadyHeld =
        "ctrl".equalsIgnoreCase(key) && line.ctrlPressed
            || "alt".equalsIgnoreCase(key) && line.altPressed
            || "meta".equalsIgnoreCase(key) && line.metaPressed;

    if (pressed) {
      // Pressing a modifier that is already held adds nothing and keeps the current entry open.
      if (alreadyHeld) {
        return;
      }

      // Pending text is written as an entry from startTime to now before the new key starts a
      // fresh entry.
      if (line.text.length() > 0) {
        writer.writeTimedContent(line.text.toString(), line.startTime, timeMs, sequence++);
        line.text.setLength(0);
      }

      line.text.append(formatKey(nonChar, true));

      if ("ctrl".equalsIgnoreCase(key)) line.ctrlPressed = true;
      if ("alt".equalsIgnoreCase(key)) line.altPressed = true;
      if ("meta".equalsIgnoreCase(key)) line.metaPressed = true;
    } else {
      // Releases are recorded only for held modifiers. Releases of other keys are dropped.
      if (!alreadyHeld) {
        return;
      }

      line.text.append(formatKey(nonChar, false));
      writer.writeTimedContent(line.text.toString(), line.startTime, timeMs, sequence++);
      line.text.setLength(0);
      if ("ctrl".equalsIgnoreCase(key)) line.ctrlPressed = false;
      if ("alt".equalsIgnoreCase(key)) line.altPressed = false;
      if ("meta".equalsIgnoreCase(key)) line.metaPressed = false;
    }

    // The next entry starts at this event.
    line.startTime = timeMs;
    line.lastTime = timeMs;
  }

  public static String formatKey(String key, boolean keydown) {
    return keydown ? "[" + key + "]" : "[/" + key + "]";
  }

  public static String formatControlChar(int code) {
    // Negative values print as their 32-bit two's complement, so -1 gives <0xffffffff>.
    String s = String.format("0x%08x", code);
    return '<' + s + '>';
  }

  public static String formatKeysym(int keysym) {
    String s = String.format("0x%08x", keysym);
    return '{' + s + '}';
  }

  public static Integer keysymToChar(int keysym) {
    // Values up to 0xFF map directly.
    if (keysym <= 0xFF) return keysym;

    // Printable ASCII and Latin-1 ranges map directly.
    if ((keysym >= 0x0020 && keysym <= 0x007E) || (keysym >= 0x00A0 && keysym <= 0x00FF)) {
      return keysym;
    }

    // Keysyms with the 0x01000000 prefix carry the code point in the low 24 bits.
    if ((keysym & ~0xFFFFFF) == 0x01000000) {
      // For example, 0x010020AC gives 0x20AC.
      return keysym & 0xFFFFFF;
    }

    // Look up the remaining keysyms in the table.
    return KeysymToUnicode.toUnicode(keysym);
  }
}
