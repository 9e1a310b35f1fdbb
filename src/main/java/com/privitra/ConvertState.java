package com.privitra;

public final class ConvertState {    
    public boolean ctrlPressed = false;
    public boolean altPressed = false;
    public boolean metaPressed = false;
    public long startTime = 0;

    public long lastTime = 0;
    public StringBuilder text = new StringBuilder();
    
    
    /**
     * Restores the initial values. The text is emptied in place, so the same StringBuilder is kept.
     */
    public final void clear() {
        this.ctrlPressed = false;    
        this.altPressed = false;
        this.metaPressed = false;
        this.startTime = 0;
        
        this.lastTime = 0;
        this.text.setLength(0);    	
    }
}
