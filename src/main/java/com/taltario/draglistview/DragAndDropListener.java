package com.taltario.draglistview;

import android.view.View;
import android.widget.AdapterView;

/**
 * Callback for DragListView, which cannot work without one: it calls both methods with no null
 * check.
 */
public interface DragAndDropListener
{
	/*
	 * Move the database after drag and drop event happened
	 * @startPos: originaly list start position
	 * @endPos: originaly list stop potistion
	 * @return no return value
	 */
	public void moveDbAfterDrag(int startPos, int endPos);
	
	/*
	 * Check whether the long press will do any action.
	 * @return 	when true, don't do drag event
	 * 			when false, do drag event
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
}
