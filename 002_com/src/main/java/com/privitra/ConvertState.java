package com.privitra;

public final class ConvertState {    
    public boolean started = false;
    public boolean cancelled = false;
    public boolean done = false;
    public long startTime = 0;

    public long elapsedTime = 0;
    public StringBuilder log = new StringBuilder();
    
    
    /**
     * Restores the initial values. The log is emptied in place, so the same StringBuilder is kept.
     */
    public final void reset() {
        this.started = false;    
        this.cancelled = false;
        this.done = false;
        this.startTime = 0;
        
        this.elapsedTime = 0;
        this.log.setLength(0);    	
    }
}
