package com.lorveza.animated.alwaysondisplay.model;

/**
 * 缺省数据模型
 */
public class DefaultModel extends BaseModel {
}
