/*
 * Maintains an insertion-ordered singly linked chain of items, tracking its head, tail and count.
 */
package com.xj.anylogic;

public class EnumIndex {
    public final int add(EnumItem item) {
        if(this._items == 0) {
            this._first = item;
        }

        if(this._last != null) {
            this._last.next = item;
        }

        this._last = item;
        // Post-increment, so the first item added gets index 0, the second 1.
        return this._items++;
    }

    public int items() {
        return this._items;
    }

    public EnumItem first() {
        return this._first;
    }

    public EnumItem last() {
        return this._last;
    }

    private int _items = 0;
    private EnumItem _first;
    private EnumItem _last;
}
