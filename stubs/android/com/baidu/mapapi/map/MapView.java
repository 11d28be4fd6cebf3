// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// this app calls. A FrameLayout that shows the map's markers as text (no tiles).
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {
    private final TextView text;
    private final BaiduMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        text = new TextView(context);
        text.setPadding(24, 24, 24, 24);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        map = new BaiduMap(this);
        show("Map");
    }

    public final BaiduMap getMap() {
        return map;
    }

    void show(String description) {
        text.setText(description);
    }
}
