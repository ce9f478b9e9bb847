/*
 * Runs a drag in three steps over the touch events. Touch-down on a row draws it into a bitmap on
 * the list's overlay, records its position, and tells the adapter to copy its order, hide that row
 * and take its height. Each move shifts the bitmap, and when the finger enters another row the
 * adapter exchanges entries in the copy. Lift or cancel removes the bitmap, resets both positions
 * and calls pastList.
 */
package com.dorlalia.ventilationSystem.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The saved-device list. While FLAG is on, a pressed row follows the finger and is dropped in
 * another place; DragListAdapter keeps the new order in its copy list and hands it on when the
 * row is dropped. While FLAG is off it is a plain list.
 */
public class DragListView extends ListView {
    /**
     * Drag mode, switched by the main screen's drag text.
     */
    public static boolean FLAG = false;

    private int dragPosition = INVALID_POSITION; //被拖动行的原位置
    private int currentPosition = INVALID_POSITION; //拖动行当前所在位置
    /**
     * Distance from the row's top to the finger at touch-down, kept so the image does not jump. A
     * finger at 230 on a row whose top is 200 gives 30, and a later finger at 400 puts the image
     * top at 370.
     */
    private int dragOffsetY;
    private BitmapDrawable dragImage;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Outside drag mode, or with another adapter, the list scrolls and clicks as usual; in
        // drag mode super is never called, so neither happens.
        if (!FLAG || !(getAdapter() instanceof DragListAdapter)) {
            return super.onTouchEvent(ev);
        }
        DragListAdapter adapter = (DragListAdapter) getAdapter();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int position = pointToPosition(x, y);
                if (position == INVALID_POSITION) {
                    // A touch-down off any row still claims the gesture, but dragPosition stays
                    // invalid, so the move and lift cases do nothing.
                    return true;
                }
                // Converts the adapter position to a child index: position 7 with first visible
                // position 5 is child 2.
                View item = getChildAt(position - getFirstVisiblePosition());
                dragPosition = position;
                currentPosition = position;
                dragOffsetY = y - item.getTop();
                // 拖动行的图像跟随手指
                Bitmap bitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
                item.draw(new Canvas(bitmap));
                dragImage = new BitmapDrawable(getResources(), bitmap);
                dragImage.setBounds(item.getLeft(), item.getTop(), item.getRight(), item.getBottom());
                // The overlay draws the image above the rows without adding it to the adapter.
                getOverlay().add(dragImage);

                adapter.copyList();
                adapter.showDropItem(false);
                adapter.setInvisiblePosition(position);
                adapter.setCurrentDragPosition(position);
                adapter.setHeight(item.getHeight());
                adapter.setLastFlag(-1);
                adapter.notifyDataSetChanged();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition == INVALID_POSITION) {
                    return true;
                }
                int top = y - dragOffsetY;
                dragImage.setBounds(dragImage.getBounds().left, top, dragImage.getBounds().right, top + dragImage.getBounds().height());
                invalidate();
                int over = pointToPosition(x, y);
                // A point between rows or past the last row, or the row already under the finger,
                // changes nothing.
                if (over != INVALID_POSITION && over != currentPosition) {
                    adapter.exchangeCopy(currentPosition, over);
                    currentPosition = over;
                    adapter.setCurrentDragPosition(over);
                    // 1: 向下拖动, 0: 向上拖动, -1: 回到原位置
                    adapter.setLastFlag(over > dragPosition ? 1 : (over < dragPosition ? 0 : -1));
                    adapter.notifyDataSetChanged();
                }
                return true;
            case MotionEvent.ACTION_UP:
            // Cancel commits the order just as a lift does, since pastList runs in both cases.
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition == INVALID_POSITION) {
                    return true;
                }
                getOverlay().remove(dragImage);
                dragImage = null;
                dragPosition = INVALID_POSITION;
                currentPosition = INVALID_POSITION;
                adapter.showDropItem(true);
                adapter.setInvisiblePosition(-1);
                adapter.setLastFlag(-1);
                adapter.pastList();
                adapter.notifyDataSetChanged();
                return true;
            default:
                return true;
        }
    }
}
