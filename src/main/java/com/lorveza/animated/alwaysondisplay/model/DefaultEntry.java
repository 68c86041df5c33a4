package com.lorveza.animated.alwaysondisplay.model;

/**
 * 默认条目实体
 */
public class DefaultEntry extends BaseEntry {
}
