/*
 * Stand-in for the PDF library's panel item base (com.zaltero.uiextensions.modules.panel.bean):
 * the data a BaseViewHolder row shows.
 */
package com.zaltero.uiextensions.modules.panel.bean;

public class BaseBean {
}
