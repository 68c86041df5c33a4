package com.lorveza.animated.alwaysondisplay.model;

/**
 * Id, thumbnailUrl, title, imageUrl and date are kept as Strings. Callers must parse them, and a null
 * or non-numeric value fails only at that point; for example, Integer.parseInt throws
 * NumberFormatException.
 */
public class PngEntry extends BaseEntry {
    private String id;//编号
    private String thumbnailUrl;//缩略图地址
    private String title;//标题
    private String imageUrl;//图片地址
    private String date;//日期
    private String rating;
    private String description;
    private String fileSize;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
