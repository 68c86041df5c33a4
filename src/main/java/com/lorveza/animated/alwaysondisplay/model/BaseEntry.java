package com.lorveza.animated.alwaysondisplay.model;

/**
 * 顶级实体基类
 */
public abstract class BaseEntry {
}
