// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// this app calls. Records the map type and markers and lists them in its MapView as text.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public final class BaiduMap {
    private final MapView view;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private int mapType = 1;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
        refresh();
    }

    public void addOverlay(MarkerOptions options) {
        markers.add(options);
        refresh();
    }

    private void refresh() {
        StringBuilder text = new StringBuilder("Map (type ").append(mapType).append(')');
        for (MarkerOptions m : markers) {
            text.append("\n\u2022 ");
            if (m.position != null) text.append(m.position.latitude).append(", ").append(m.position.longitude);
            if (m.icon != null) text.append(" [icon 0x").append(Integer.toHexString(m.icon.resourceId)).append(']');
        }
        view.show(text.toString());
    }
}
