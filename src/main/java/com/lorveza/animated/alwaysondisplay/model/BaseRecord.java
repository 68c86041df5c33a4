package com.lorveza.animated.alwaysondisplay.model;

/**
 * 顶级记录模型
 */
public abstract class BaseRecord {
}
