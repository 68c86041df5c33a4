package com.lorveza.animated.alwaysondisplay.model;

/**
 * 顶级单个数据模型
 */
public class BaseItem {
}
