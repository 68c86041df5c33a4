/*
 * Holds a font's name, id and extension as plain Strings with no checks, so callers must handle a
 * missing id or extension themselves.
 */
package com.lorveza.animated.alwaysondisplay.model;

/**
 * 字体模型，用于描述一给字体所包含的相关信息
 */
public class FontModel {
    private String name;
    private String id;
    private String extension;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
