// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry serves:
// a small working replacement with only the members this app calls. Fills in each row's menu.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
