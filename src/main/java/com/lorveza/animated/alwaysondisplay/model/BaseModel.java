package com.lorveza.animated.alwaysondisplay.model;

/**
 * 顶级数据模型，作为数据实体的父类
 */
public abstract class BaseModel {
}
