package com.lorveza.animated.alwaysondisplay.model;

/**
 * 顶级卡片模型
 */
public abstract class BaseCard {
}
