/*
 * A WordList whose overridden getFilename and getMaxEntry supply the notepad file name note.ini
 * and a limit of 10000 entries.
 */
package com.milelor.dict.tool;

import android.content.Context;

public class Notepad extends WordList {

    public static final int MAX_ENTRY = 10000;
    public static final String FILENAME = "note.ini";
    
    public Notepad(Context ctx, int sortMode)
    {
    	super(ctx, sortMode);
    }

    @Override
    public String getFilename()
    {
    	return FILENAME;
    }

	@Override
	public int getMaxEntry() {
		return MAX_ENTRY;
	}
}
