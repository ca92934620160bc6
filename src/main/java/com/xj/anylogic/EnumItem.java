/*
 * Each item registers itself with its root on construction, taking its position as id.
 */
package com.xj.anylogic;

public class EnumItem extends EnumIndex {
    public EnumItem(EnumIndex root) {
        this.root = root;
        this.id = root.add(this);
    }

    public EnumItem next() {
        return this.next;
    }

    EnumIndex root;
    EnumItem next;
    int id;
}
