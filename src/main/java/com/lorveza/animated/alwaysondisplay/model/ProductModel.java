package com.lorveza.animated.alwaysondisplay.model;

/**
 * 数据记录：表盘实体记录信息类
 */
public class ProductModel extends BaseRecord {
    /**
     * All fields are Strings and null until set, including price, rating, version and createdAt.
     * Nothing parses them, so sorting prices or dates as text goes by characters: "10" comes
     * before "9".
     */
    private String title;
    private String subtitle;
    private String tag;
    private String price;
    private String rating;
    private String author;
    private String version;
    private String createdAt;
    private String description;//产品描述
    /**
     * imageUrl and thumbnail are independent, so setting one leaves the other null.
     */
    private String imageUrl;
    private String thumbnail;
    private String category;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
