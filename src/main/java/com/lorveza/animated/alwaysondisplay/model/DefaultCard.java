package com.lorveza.animated.alwaysondisplay.model;

/**
 * 缺省卡片模型
 */
public class DefaultCard extends BaseCard {
}
