package com.lorveza.animated.alwaysondisplay.model;

/**
 * Width, height, frames, delay and loops are kept as Strings. Callers must parse them, and a null
 * or non-numeric value fails only at that point; for example, Integer.parseInt throws
 * NumberFormatException.
 */
public class PngEntry extends BaseEntry {
    private String width;//图片宽度
    private String height;//图片高度
    private String frames;//图片帧数
    private String delay;//延迟
    private String loops;//循环
    private String fileName;
    private String checksum;
    private String mimeType;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getFrames() {
        return frames;
    }

    public void setFrames(String frames) {
        this.frames = frames;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public String getLoops() {
        return loops;
    }

    public void setLoops(String loops) {
        this.loops = loops;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    // Setters under the names ProductGalleryFragment fills, each paired with the field that
    // ProductAdapter reads for the same value
    public void setId(String id) {
        this.width = id;
    }

    public void setTitle(String title) {
        this.frames = title;
    }

    public void setImageUrl(String imageUrl) {
        this.delay = imageUrl;
    }

    public void setName(String name) {
        this.mimeType = name;
    }

    public void setDescription(String description) {
        this.checksum = description;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.height = thumbnailUrl;
    }

    public void setCategory(String category) {
        this.fileName = category;
    }

    public void setDate(String date) {
        this.loops = date;
    }
}
