/*
 * Enumerates the point-reading modes of an e-book page.
 */
package com.galveren.flippedjxb.sdk.data;

/**
 * 电子书页面的点读模式。
 */
public enum BookInfoState {
    NONE, CONCATEREADE, TRANSLATE, WORD, LANGUAGE
}
