// Stand-in for the FloatMenu library's menu item (com.noober.floatmenu.MenuItem, JavaNoober/FloatMenu),
// which no package registry serves. Only the members the app calls: a text, an optional icon
// resource and the caller's action id, set with chained setters.
package com.noober.floatmenu;

public class MenuItem {

    private String item;
    private int itemResId;
    private int itemActionId;

    public String getItem() {
        return item;
    }

    public MenuItem setItem(String item) {
        this.item = item;
        return this;
    }

    public int getItemResId() {
        return itemResId;
    }

    /** Icon shown before the text; 0 for none. */
    public MenuItem setItemResId(int itemResId) {
        this.itemResId = itemResId;
        return this;
    }

    public int getItemActionId() {
        return itemActionId;
    }

    public MenuItem setItemActionId(int itemActionId) {
        this.itemActionId = itemActionId;
        return this;
    }
}
