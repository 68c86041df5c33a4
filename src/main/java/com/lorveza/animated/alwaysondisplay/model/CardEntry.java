/*
 * Carries eight String fields for one card, all null until set, and reaches each of them again
 * through alias accessors. setId, setName, setImageUrl and the other aliases write the same eight
 * fields that getFront, getHeader, getBack and the other plain getters read, so two names on one
 * field overwrite each other.
 */
package com.lorveza.animated.alwaysondisplay.model;

//每个CardEntry 代表一个卡片
public class CardEntry extends BaseCard {
    private String front;
    private String back;

    private String header;
    private String footer;

    private String caption;
    private String icon;
    private String badge;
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

    // Names the list adapter and the theme builder use for the same eight values
    public String getId() {
        // getId and getProductId both return front, so setId("12") also changes what getFront
        // returns.
        return front;
    }

    public String getProductId() {
        return front;
    }

    public void setId(String id) {
        this.front = id;
    }

    public String getTitle() {
        return header;
    }

    public void setName(String name) {
        this.header = name;
    }

    public String getInfo() {
        return caption;
    }

    public void setCategory(String category) {
        this.caption = category;
    }

    public String getImageUrl() {
        // back serves as both the image url and the png url, so setImageUrl and setBack replace
        // the value that all three getters return.
        return back;
    }

    public String getPngUrl() {
        return back;
    }

    public void setImageUrl(String imageUrl) {
        this.back = imageUrl;
    }

    public String getGifUrl() {
        // footer holds the preview url and is read back as the gif url.
        return footer;
    }

    public void setPreviewUrl(String previewUrl) {
        this.footer = previewUrl;
    }

    public String getRating() {
        // Rating, file size and add date live in icon, badge and color, so setRate, setDownloads
        // and setDate change what getIcon, getBadge and getColor return.
        return icon;
    }

    public void setRate(String rate) {
        this.icon = rate;
    }

    public String getFileSize() {
        return badge;
    }

    public void setDownloads(String downloads) {
        this.badge = downloads;
    }

    public String getAddDate() {
        return color;
    }

    public void setDate(String date) {
        this.color = date;
    }

}
