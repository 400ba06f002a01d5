/*
 * A WordList whose overridden getFilename and getMaxEntry supply the history file name and a limit
 * of 600 entries.
 */
package com.milelor.dict.tool;

import android.content.Context;

public class History extends WordList {
	
    public static final int MAX_ENTRY = 600;
    public static final String FILENAME = "history.ini";
    
    public History(Context ctx, int sortMode)
    {
    	super(ctx, sortMode);
    }

	@Override
	public String getFilename() {
		return FILENAME;
	}

	@Override
	public int getMaxEntry() {
		return MAX_ENTRY;
	}

}
