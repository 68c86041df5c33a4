package com.lorveza.animated.alwaysondisplay.model;

/**
 * 标签带有编号的行
 */
public class CountedItem extends BaseItem {
    private String label;
    /**
     * id is a primitive int, so it reads 0 until setId is called, while label reads null.
     */
    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }

}
