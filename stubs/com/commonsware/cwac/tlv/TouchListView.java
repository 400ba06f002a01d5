package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Stand-in for the outside TouchListView library, which no registry serves: a ListView whose rows
 * are dragged up or down (drag while moving, drop on release) or flung sideways to be removed.
 */
public class TouchListView extends ListView {
	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DragListener mDragListener;
	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private int mFrom = INVALID_POSITION;
	private int mTo = INVALID_POSITION;
	private float mStartX;
	private boolean mDragging;

	/**
	 * Attributes are passed on but not read here, unlike the library, which takes the grabber
	 * view, row heights and remove mode from them.
	 */
	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mFrom = mTo = pos;
			mStartX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mFrom != INVALID_POSITION && pos != INVALID_POSITION && pos != mTo) {
				mDragging = true;
				mTo = pos;
				if (mDragListener != null)
					mDragListener.drag(mFrom, mTo);
			}
			if (mDragging)
				return true;
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				if (mDropListener != null)
					mDropListener.drop(mFrom, mTo);
				return true;
			}
			if (mFrom != INVALID_POSITION && Math.abs(ev.getX() - mStartX) > getWidth() / 3) {
				if (mRemoveListener != null)
					mRemoveListener.remove(mFrom);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
