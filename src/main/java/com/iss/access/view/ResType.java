package com.iss.access.view;

/**
 * {@link com.iss.access.view.annotation.ResInject} 注入的资源类型。
 */
public enum ResType {
    Color, Dimension, Drawable, String
}
