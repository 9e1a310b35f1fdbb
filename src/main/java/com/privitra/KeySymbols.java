/*
 * Translates integer key symbol codes into readable key names through a fixed table that is filled
 * once when the class loads and never changed afterwards. Callers pass a code to getKeyName and
 * get back its name, or null when the code is not in the table.
 */
package com.privitra;

import java.util.HashMap;
import java.util.Map;

public final class KeySymbols {
    private static Map<Integer, String> keyNames;       
    
    static {
        // Names are not unique, because keypad codes reuse the names of the main keys: 0xFF0D and
        // 0xFF8D both give "Enter", and 0xFF51 and 0xFF96 both give "Left". A name therefore
        // cannot be turned back into a single code.
        keyNames = new HashMap<>();                
        keyNames.put(0xFF08, "BackSpace");
        keyNames.put(0xFF09, "Tab");
        keyNames.put(0xFF0D, "Enter");
        keyNames.put(0xFF1B, "Escape");
        keyNames.put(0xFF63, "Insert");
        keyNames.put(0xFFFF, "Delete");
        keyNames.put(0xFF50, "Home");
        keyNames.put(0xFF57, "End");
        keyNames.put(0xFF55, "Page Up");
        keyNames.put(0xFF56, "Page Down");

        // Arrow Keys
        keyNames.put(0xFF51, "Left");
        keyNames.put(0xFF52, "Up");
        keyNames.put(0xFF53, "Right");
        keyNames.put(0xFF54, "Down");

        keyNames.put(0xFF7F, "NumLock");
        keyNames.put(0xFF8D, "Enter");
        keyNames.put(0xFF95, "Home");
        keyNames.put(0xFF96, "Left");
        keyNames.put(0xFF97, "Up");
        keyNames.put(0xFF98, "Right");
        keyNames.put(0xFF99, "Down");
        keyNames.put(0xFF9C, "End");
        keyNames.put(0xFF9D, "Begin");
        keyNames.put(0xFF9E, "Insert");
        keyNames.put(0xFF9F, "Delete");

        // Function Keys
        keyNames.put(0xFFBE, "F1");
        keyNames.put(0xFFBF, "F2");
        keyNames.put(0xFFC0, "F3");
        keyNames.put(0xFFC1, "F4");
        keyNames.put(0xFFC2, "F5");
        keyNames.put(0xFFC3, "F6");
        keyNames.put(0xFFC4, "F7");
        keyNames.put(0xFFC5, "F8");
        keyNames.put(0xFFC6, "F9");
        keyNames.put(0xFFC7, "F10");
        keyNames.put(0xFFC8, "F11");
        keyNames.put(0xFFC9, "F12");

        // Modifiers
        keyNames.put(0xFFE1, "ShiftLeft");
        keyNames.put(0xFFE2, "ShiftRight");
        keyNames.put(0xFFE3, "ControlLeft");
        keyNames.put(0xFFE4, "ControlRight");
        keyNames.put(0xFFE7, "MetaLeft");
        keyNames.put(0xFFE8, "MetaRight");
        keyNames.put(0xFFE9, "AltLeft");
        keyNames.put(0xFFEA, "AltRight");
        keyNames.put(0xFFEB, "SuperLeft");
        keyNames.put(0xFFEC, "SuperRight");
        keyNames.put(0xFFED, "HyperLeft");
        keyNames.put(0xFFEE, "HyperRight");        
    }

    /**
     * Looks the code up directly. Any code not put into the table above yields null, as
     * HashMap.get does, so callers must handle a missing name.
     */
    public static String getKeyName(int keySym) {
        return keyNames.get(keySym);
    }	
}
