/*
 * Replacement for NiceDialog's ViewConvertListener (com.othershe.nicedialog, not served): binds
 * the dialog's views once its layout is inflated.
 */
package com.othershe.nicedialog;

public abstract class ViewConvertListener {
    public abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);
}
