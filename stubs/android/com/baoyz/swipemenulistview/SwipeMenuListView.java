// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry serves:
// a small working replacement with only the members this app calls. A ListView whose rows
// reveal their SwipeMenu buttons when swiped sideways; a tap on a button reaches the
// OnMenuItemClickListener and then closes the menu unless the listener returns true.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        /** Return true to keep the menu open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    private static final int STATE_NONE = 0, STATE_X = 1, STATE_Y = 2;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private OnMenuStateChangeListener menuStateChangeListener;
    private int direction = DIRECTION_LEFT;
    private final int touchSlop;

    private SwipeMenuLayout touchRow, openRow;
    private float downX, downY;
    private int startOffset, touchState;
    private boolean swallowGesture;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        menuStateChangeListener = listener;
    }

    /** DIRECTION_LEFT (swipe leftwards, menu on the right) or DIRECTION_RIGHT. */
    public void setSwipeDirection(int direction) {
        this.direction = direction == DIRECTION_RIGHT ? DIRECTION_RIGHT : DIRECTION_LEFT;
        requestLayout();
    }

    int getSwipeDirection() {
        return direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        touchRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    void menuItemClicked(SwipeMenuLayout row, int index) {
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) setRowOpen(row, false);
    }

    private void setRowOpen(SwipeMenuLayout row, boolean open) {
        boolean wasOpen = openRow == row;
        if (open) {
            if (openRow != null && openRow != row) setRowOpen(openRow, false);
            row.open();
            openRow = row;
        } else {
            row.close();
            if (openRow == row) openRow = null;
        }
        if (menuStateChangeListener != null && wasOpen != open) {
            if (open) menuStateChangeListener.onMenuOpen(row.position);
            else menuStateChangeListener.onMenuClose(row.position);
        }
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) return null;
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    private boolean canSwipe(SwipeMenuLayout row) {
        if (row == null || !row.hasMenu()) return false;
        ListAdapter adapter = innerAdapter();
        return !(adapter instanceof BaseSwipListAdapter)
                || ((BaseSwipListAdapter) adapter).getSwipEnableByPosition(row.position);
    }

    private ListAdapter innerAdapter() {
        ListAdapter adapter = getAdapter();
        while (adapter instanceof WrapperListAdapter && !(adapter instanceof MenuAdapter)) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof MenuAdapter ? ((MenuAdapter) adapter).inner : adapter;
    }

    private void cancelSuper(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchState = STATE_NONE;
                swallowGesture = false;
                touchRow = rowAt(downX, downY);
                if (openRow != null && (touchRow != openRow || !openRow.isOnMenu(downX - openRow.getLeft()))) {
                    // A touch anywhere but on the open menu only closes it.
                    setRowOpen(openRow, false);
                    swallowGesture = true;
                    return true;
                }
                startOffset = touchRow == null ? 0 : touchRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (swallowGesture) return true;
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (touchState == STATE_NONE) {
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                        touchState = STATE_Y;
                    } else if (Math.abs(dx) > touchSlop && canSwipe(touchRow)) {
                        touchState = STATE_X;
                        cancelSuper(ev);
                        if (swipeListener != null) swipeListener.onSwipeStart(touchRow.position);
                    }
                }
                if (touchState == STATE_X) {
                    touchRow.setOffset(startOffset - (int) dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swallowGesture) {
                    swallowGesture = false;
                    return true;
                }
                if (touchState == STATE_X) {
                    touchState = STATE_NONE;
                    if (swipeListener != null) swipeListener.onSwipeEnd(touchRow.position);
                    // The row jumps straight to open or closed, and only the dragged distance
                    // (more than half the menu width) decides. The library's row animates there
                    // and also opens on a fast fling, which this stub does not.
                    boolean open = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(touchRow.getScrollX()) > touchRow.getMenuWidth() / 2;
                    setRowOpen(touchRow, open);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Wraps each row of the app's adapter in a SwipeMenuLayout. */
    private final class MenuAdapter implements WrapperListAdapter {
        final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row;
            View innerConvert = null;
            if (convertView instanceof SwipeMenuLayout) {
                row = (SwipeMenuLayout) convertView;
                if (row == openRow) openRow = null;
                row.close();
                innerConvert = row.content;
            } else {
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) menuCreator.create(menu);
                row = new SwipeMenuLayout(getContext(), menu, SwipeMenuListView.this);
            }
            row.setContent(inner.getView(position, innerConvert, parent));
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return inner;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }
    }
}
