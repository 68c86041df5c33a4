package com.lorveza.animated.alwaysondisplay.model;

/**
 * 字体模型，用于描述一给字体所包含的相关信息
 */
public class FontModel {
    /**
     * Unlike the other models, this class extends no base class. All three fields are null until
     * set.
     */
    private String name;
    private String extension;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
