package com.lorveza.animated.alwaysondisplay.model;

/**
 * 缺省单行数据模型
 */
public class DefaultItem extends BaseItem {
}
