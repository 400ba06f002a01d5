/*
 * Subclass of TimedListActivity whose getInstanceType returns 0, where NotepadActivity returns 1.
 */
package com.milelor.dict;

public class HistoryActivity extends TimedListActivity {
	@Override
	protected int getInstanceType() { return 0; }
}
