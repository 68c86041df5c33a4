/*
 * Holds one product's twelve values with plain getters and setters that store and return them
 * unchanged. Flags such as isDark and isFlip stay as text, so a caller must compare the exact
 * string or parse it: "1" and "01" are different values here.
 */
package com.lorveza.animated.alwaysondisplay.model;

/**
 * 数据记录：表盘实体记录信息类
 */
public class ProductModel extends BaseRecord {
    /**
     * All fields are Strings and null until set, including isDark, isFlip, pngUrl and title.
     * Nothing parses them, so sorting flags or dates as text goes by characters: "10" comes
     * before "9".
     */
    private String apngUrl;
    /**
     * apngUrl and agifUrl are independent, so setting one leaves the other unchanged.
     */
    private String agifUrl;
    private String animName;
    private String isDark;
    private String isFlip;
    /**
     * productId and animId are separate fields, and nothing here keeps them consistent with each
     * other or with any stored row.
     */
    private String productId;
    private String pngUrl;
    private String title;
    private String animId;//动画编号
    /**
     * date and rating are independent, so setting one leaves the other null.
     */
    private String date;
    private String rating;
    /**
     * fileSize is kept exactly as given, for example "2.4 MB" or "2400", with no unit conversion.
     */
    private String fileSize;

    public String getApngUrl() {
        return apngUrl;
    }

    public void setApngUrl(String apngUrl) {
        this.apngUrl = apngUrl;
    }

    public String getAgifUrl() {
        return agifUrl;
    }

    public void setAgifUrl(String agifUrl) {
        this.agifUrl = agifUrl;
    }

    public String getAnimName() {
        return animName;
    }

    public void setAnimName(String animName) {
        this.animName = animName;
    }

    public String getIsDark() {
        return isDark;
    }

    public void setIsDark(String isDark) {
        this.isDark = isDark;
    }

    public String getIsFlip() {
        return isFlip;
    }

    public void setIsFlip(String isFlip) {
        this.isFlip = isFlip;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPngUrl() {
        return pngUrl;
    }

    public void setPngUrl(String pngUrl) {
        this.pngUrl = pngUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAnimId() {
        return animId;
    }

    public void setAnimId(String animId) {
        this.animId = animId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
