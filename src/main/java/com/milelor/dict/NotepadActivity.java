/*
 * Subclass of TimedListActivity whose getInstanceType returns 1, where HistoryActivity returns 0.
 */
package com.milelor.dict;

public class NotepadActivity extends TimedListActivity {
	@Override
	protected int getInstanceType() { return 1; }
}
