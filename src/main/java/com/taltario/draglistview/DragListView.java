/*
 * Lets the user reorder a list by long-pressing a row and dropping it elsewhere, and reports the
 * move to a DragAndDropListener. A touch listener records where each press starts. The long-click
 * listener asks the DragAndDropListener whether to drag, then starts a platform drag with a
 * row-sized shadow. The drag listener tracks the pointer and, on drop, turns the vertical distance
 * moved into a target position. These listeners share state through fields, and the
 * DragAndDropListener must be set before the first long press.
 */
package com.taltario.draglistview;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.milelor.dict.R;

public class DragListView extends ListView {

    protected boolean mWhetherDbMove;
    protected int mDragItemHeight;
    protected int mDragStartPos;
    protected int mDragFromPositionX = 0;
    protected int mDragFromPositionY = 0;
    protected int mDragToPositionX = 0;
    protected int mDragToPositionY = 0;
    MotionEvent mMotionEvent;
    protected DragAndDropListener mDragAndDropListener;
    protected ColorDrawable mDraggingBackground;
    private ShadowBuilder mShadowBuilder;
    
    private Uri mUri = Uri.parse("content://com.taltario.draglistview");

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDraggingBackground = (ColorDrawable) context.getResources().getDrawable(R.drawable.list_selected);
        setDataOfListView();
    }

    public void setDragAndDropListener(DragAndDropListener listener) {
        mDragAndDropListener = listener;
    }

    /**
     * These setters do nothing, so outside code cannot replace the internal listeners that drive
     * dragging; setDataOfListView installs those listeners through super.
     */
    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
    }

    @Override
    public void setOnDragListener(OnDragListener listener) {
    }

    public void setDraggingShadow(ColorDrawable drawable) {
        mDraggingBackground = drawable;
    }

    private void setDataOfListView() {
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mDragAndDropListener.onItemLongClick(parent, view, position, id)) {
                    mDragStartPos = position;
                    mDragItemHeight = view.getHeight();
                    ClipData data = ClipData.newUri(getContext().getContentResolver(), "com.taltario.DragListview.LIST_ITEM",
                            mUri.buildUpon().appendPath(Long.toString(position)).build());
                    mShadowBuilder = new ShadowBuilder(view, mDraggingBackground);
                    // Uses the X where this press began, which the touch listener recorded on
                    // ACTION_DOWN before the long click fired.
                    mShadowBuilder.mTouchX = mDragFromPositionX;
                    view.startDrag(data, mShadowBuilder, null, 0);
                }
                // Returning true consumes every long press, including those where the
                // DragAndDropListener declined a drag.
                return true;
            }
        });

        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (null != mShadowBuilder) {
                        // The shadow from the last drag gets this touch X; a new drag's shadow
                        // takes it from mDragFromPositionX.
                        mShadowBuilder.mTouchX = (int) event.getX();
                    }
                    mDragFromPositionX = (int)event.getX();
                    mDragFromPositionY = (int)event.getY();
                    break;
                default:
                    break;
                }
                // Returning false leaves the event to ListView, so scrolling, clicks and
                // long-click detection still work.
                return false;
            }
        });

        super.setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:
                    mDragToPositionX = (int)event.getX();
                    mDragToPositionY = (int)event.getY();
                    break;
                // Rows moved is the vertical distance divided by the row height, truncated toward
                // zero. Starting at row 2 with 100-pixel rows, a press at Y 250 last seen at Y 480
                // gives 2 + 230/100 = 4, and moving up 150 pixels gives 2 - 1 = 1.
                case DragEvent.ACTION_DROP:
                    // PointToPosition() can't accept x value excess list width scope,
                    // so calculate the stop position.
                    int drag_stop_position = mDragStartPos + (mDragToPositionY - mDragFromPositionY) / mDragItemHeight;
                    /* If list stop position lower than 0, it would cause array accessed
                     * out of index, so set to 0; it the same as move from 5'd item to 1'st,pos=4
                     * but mNumbers list indexed from 0,so the position should be 0
                     */
                    if (drag_stop_position < 0) {
                        drag_stop_position = 0;
                    } else {
                        // A target past the end clamps to the last row, so 5 becomes 2 in a
                        // three-row list.
                        if (drag_stop_position >= getCount()) {
                            drag_stop_position = getCount() - 1;
                        }
                    }

                    if (mDragToPositionX <= getWidth()
                            // Dragging to the position as the one before dragging started is ignored
                            && drag_stop_position != mDragStartPos
                            // Ignore invalid drag stop position
                            && drag_stop_position < getCount()) {
                        mDragAndDropListener.moveDbAfterDrag(mDragStartPos, drag_stop_position);
                    }
                    break;
                default:
                    break;
                }
                // Returning true keeps this view receiving the later events of each drag,
                // including the drop.
                return true;
            }
        });
    }

    /**
     * Sizes the shadow to the dragged row and draws the background drawable over the row's own
     * image.
     */
    private static class ShadowBuilder extends View.DragShadowBuilder {

        private final int mDragWidth;// 拖拽图标宽度
        private final int mDragHeight;// 拖拽图标高度
        private Drawable mShadowBackground;//阴影背景
        int mTouchX;

        public ShadowBuilder(View v, ColorDrawable bgColor) {
            super(v);
            mTouchX = 0;

            if (null != bgColor) {
                mShadowBackground = bgColor;
            } else {
                mShadowBackground = v.getResources().getDrawable(R.drawable.list_selected);
            }

            mDragHeight = v.getHeight();
            mDragWidth = v.getWidth();
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            shadowSize.set(mDragWidth, mDragHeight);
            // Places the shadow at the press X and half its height, so it stays vertically centred
            // on the pointer.
            shadowTouchPoint.set(mTouchX, mDragHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            super.onDrawShadow(canvas);
            mShadowBackground.draw(canvas);// 绘制阴影背景
        }
    }
}
