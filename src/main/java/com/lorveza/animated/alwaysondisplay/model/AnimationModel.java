/*
 * Holds one animation's nine String fields, each null until set, and exposes them a second time
 * under other names. Every alias getter or setter reads or writes one of the same nine fields, so
 * a value set through either name is seen through both.
 */
package com.lorveza.animated.alwaysondisplay.model;

/**
 * 动画实体类
 */
public class AnimationModel extends BaseModel {
    private String name;
    private String type;
    private String extension;
    private String path;
    private String size;
    private String url;
    private String hash;
    private String label;
    private String owner;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
    // Accessors under the names that AnimsAdapter and CreateTheme use, each paired with one field
    public String getTitle() {
        return name;
    }

    public String getProductId() {
        // getProductId, getId and getHash all read hash, and setId and setHash overwrite the same
        // value.
        return hash;
    }

    public String getId() {
        return hash;
    }

    public void setId(String id) {
        this.hash = id;
    }

    public String getInfo() {
        return type;
    }

    public void setCategory(String category) {
        this.type = category;
    }

    public String getPngUrl() {
        // path backs the png url and url backs the gif url, so setPath and setPngUrl replace the
        // same string.
        return path;
    }

    public void setPngUrl(String pngUrl) {
        this.path = pngUrl;
    }

    public String getGifUrl() {
        return url;
    }

    public void setGifUrl(String gifUrl) {
        this.url = gifUrl;
    }

    public String getFileSize() {
        return size;
    }

    public void setDownloads(String downloads) {
        // Downloads and file size share the size field: setDownloads("120") makes getFileSize and
        // getSize both return "120".
        this.size = downloads;
    }

    public String getRating() {
        return label;
    }

    public void setRate(String rate) {
        this.label = rate;
    }

    public String getAddDate() {
        // The add date is the extension field, so setDate and setExtension overwrite each other.
        return extension;
    }

    public void setDate(String date) {
        this.extension = date;
    }

    public String getIsDark() {
        // getIsDark and getGifLock both return owner, which setGifLock also writes, so
        // setGifLock("1") makes getIsDark and getOwner return "1" as well.
        return owner;
    }

    public String getGifLock() {
        return owner;
    }

    public void setGifLock(String gifLock) {
        this.owner = gifLock;
    }
}
