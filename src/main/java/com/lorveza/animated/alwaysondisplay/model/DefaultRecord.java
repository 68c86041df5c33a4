package com.lorveza.animated.alwaysondisplay.model;

/**
 * 缺省记录
 */
public class DefaultRecord extends BaseRecord {
}
