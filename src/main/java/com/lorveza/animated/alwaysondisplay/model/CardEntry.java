package com.lorveza.animated.alwaysondisplay.model;

//每个CardEntry 代表一个卡片
public class CardEntry extends BaseCard {
    /**
     * All eight fields are independent Strings, null until set. Nothing ties front to back or
     * header to footer, so each one must be set on its own.
     */
    private String front;
    private String back;

    private String header;
    private String footer;

    private String caption;
    private String icon;
    private String badge;
    /**
     * color is stored as given, and no format is checked.
     */
    private String color;

    public String getFront() {
        return front;
    }

    public void setFront(String front) {
        this.front = front;
    }

    public String getBack() {
        return back;
    }

    public void setBack(String back) {
        this.back = back;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

}
