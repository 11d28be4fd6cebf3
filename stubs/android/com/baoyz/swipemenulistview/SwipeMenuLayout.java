// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry serves:
// a small working replacement with only the members this app calls. One list row: the adapter's view, with the row's menu buttons laid out just outside it
// (right of it for DIRECTION_LEFT, left of it for DIRECTION_RIGHT). Swiping scrolls the row so the
// buttons come into view.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class SwipeMenuLayout extends ViewGroup {
    final SwipeMenu menu;
    private final SwipeMenuListView list;
    private final LinearLayout menuView;
    private int menuWidth;
    View content;
    int position;

    SwipeMenuLayout(Context context, SwipeMenu menu, SwipeMenuListView list) {
        super(context);
        this.menu = menu;
        this.list = list;
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        float density = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            int width = item.width > 0 ? item.width : (int) (90 * density);
            menuWidth += width;
            menuView.addView(createButton(context, item, i), new LinearLayout.LayoutParams(width,
                    LayoutParams.MATCH_PARENT));
        }
        addView(menuView);
    }

    private View createButton(Context context, SwipeMenuItem item, final int index) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(item.background);
        if (item.icon != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.icon);
            button.addView(icon);
        }
        if (item.title != null && !item.title.isEmpty()) {
            TextView title = new TextView(context);
            title.setText(item.title);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(item.titleColor);
            if (item.titleSize > 0) title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            button.addView(title);
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                list.menuItemClicked(SwipeMenuLayout.this, index);
            }
        });
        return button;
    }

    void setContent(View view) {
        if (view == content) return;
        if (content != null) removeView(content);
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        content = view;
        addView(view, 0);
    }

    int getMenuWidth() {
        return menuWidth;
    }

    boolean hasMenu() {
        return menuWidth > 0;
    }

    boolean isOpen() {
        return getScrollX() != 0;
    }

    /** Scrolls by offset pixels towards the menu, kept between closed (0) and fully open. */
    void setOffset(int offset) {
        int open = menuWidth * list.getSwipeDirection();
        scrollTo(open > 0 ? Math.max(0, Math.min(open, offset)) : Math.max(open, Math.min(0, offset)), 0);
    }

    void open() {
        // Jumps straight to fully open, whereas the library's row slides open with a Scroller
        // animation.
        setOffset(menuWidth * list.getSwipeDirection());
    }

    void close() {
        // Snaps shut at once, whereas the library's row animates the close with a Scroller.
        scrollTo(0, 0);
    }

    /** Whether x (in this row's own coordinates, unscrolled) falls on the shown menu. */
    boolean isOnMenu(float x) {
        if (!isOpen()) return false;
        return list.getSwipeDirection() == SwipeMenuListView.DIRECTION_LEFT
                ? x >= getWidth() - menuWidth : x <= menuWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0, width = MeasureSpec.getSize(widthMeasureSpec);
        if (content != null) {
            LayoutParams lp = content.getLayoutParams();
            content.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
            height = content.getMeasuredHeight();
        }
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        if (content != null) content.layout(0, 0, w, h);
        if (list.getSwipeDirection() == SwipeMenuListView.DIRECTION_LEFT) {
            menuView.layout(w, 0, w + menuWidth, h);
        } else {
            menuView.layout(-menuWidth, 0, 0, h);
        }
    }
}
