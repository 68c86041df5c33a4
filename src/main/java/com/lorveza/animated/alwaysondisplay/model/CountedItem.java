package com.lorveza.animated.alwaysondisplay.model;

/**
 * 标签带有计数的行
 */
public class CountedItem extends BaseItem {
    private String label;
    /**
     * count is a primitive int, so it reads 0 until setCount is called, while label reads null.
     */
    private int count;

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

}
