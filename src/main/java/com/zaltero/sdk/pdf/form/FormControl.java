package com.zaltero.sdk.pdf.form;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.pdf.annots.Widget;

/**
 * This class defines Form control object.
 */
public class FormControl {
    /**
     * When true, this wrapper owns the native object and frees it in delete().
     */
    protected transient boolean swigCMemOwn;
    private transient long nativePtr = 0;

    protected FormControl(long ptr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        nativePtr = ptr;
    }

    protected static long getCPtr(FormControl obj) {
        // A null wrapper maps to a 0 pointer.
        return (obj == null) ? 0 : obj.nativePtr;
    }

    @SuppressWarnings("deprecation")
    protected void finalize() {
        delete();
    }

    /**
     * Synchronized so the finalizer and an explicit call cannot both free the native object.
     * Afterwards nativePtr is 0, so every public method throws HANDLER_ERROR.
     */
    protected synchronized void delete() {
        if (nativePtr != 0) {
            if (swigCMemOwn) {
                // Ownership is cleared before the native delete, so a repeated call cannot free
                // the same object twice.
                swigCMemOwn = false;
                FormsJNI.delete_FormControl(nativePtr);
            }
            nativePtr = 0;
        }
    }

    /**
     * Get the field which the form control belongs to.
     *
     * @return field object.
     * @throws PDFException if failed.
     */
    public FormField getField() throws PDFException {
        if (nativePtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);

        // Built through Form's createFieldFormHandle by reflection. If the lookup or call fails,
        // the helper only prints the error and returns null, so this can return null.
        return (FormField) ReflectionHelper.invokeStaticMethod(Form.class, "createFieldFormHandle",
                new Class<?>[]{long.class}, new Object[]{FormsJNI.FormControl_getField(nativePtr, this)});
    }

    /**
     * Get the widget of the form control.
     *
     * @return widget object if the form control has a widget object, or null otherwise.
     * @throws PDFException if failed.
     */
    public Widget getWidget() throws PDFException {
        if (nativePtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);

        long widgetHandle = FormsJNI.FormControl_getWidget(nativePtr, this);
        if (widgetHandle == 0) return null;
        // Created with cMemOwn false, so the Widget wrapper never frees this native object. A
        // handle of 0 means the control has no widget and yields null.
        return (Widget) ReflectionHelper.createInstance(Widget.class, widgetHandle, false);
    }

    /**
     * Get the index of the form control which it belongs to.
     *
     * @return the index of the form control.
     * @throws PDFException if failed.
     */
    public int getIndex() throws PDFException {
        if (nativePtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);

        // The wrapper is passed along with the pointer, which keeps it reachable, and so not
        // finalized, while the native call runs.
        return FormsJNI.FormControl_getIndex(nativePtr, this);
    }

    /**
     * Get the export value of the form control.
     *
     * @return export value of the form control.
     * @throws PDFException if failed.
     */
    public String getExportValue() throws PDFException {
        if (nativePtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);

        return FormsJNI.FormControl_getExportValue(nativePtr, this);
    }

    /**
     * Set a new export value for the form control.
     *
     * @param exportValue (required) export value.
     * @throws PDFException if failed.
     */
    public void setExportValue(String exportValue) throws PDFException {
        if (nativePtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);

        FormsJNI.FormControl_setExportValue(nativePtr, this, exportValue);
    }

    /**
     * Check whether the control is checked.
     *
     * @return the checked state of the item.
     * @throws PDFException if failed.
     */
    public boolean isChecked() throws PDFException {
        if (nativePtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);

        return FormsJNI.FormControl_isChecked(nativePtr, this);
    }

    /**
     * Set a new checked state for the form control.
     *
     * @param checked (required) checked state for the item.
     * @throws PDFException if failed.
     */
    public void setChecked(boolean checked) throws PDFException {
        if (nativePtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);

        FormsJNI.FormControl_setChecked(nativePtr, this, checked);
    }

    /**
     * Check whether the control is checked by default.
     *
     * @return Default checked state of the item.
     * @throws PDFException if failed.
     */
    public boolean isDefaultChecked() throws PDFException {
        if (nativePtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);

        return FormsJNI.FormControl_isDefaultChecked(nativePtr, this);
    }

    /**
     * Set the default checked state for the form control.
     *
     * @param checked (required) default checked state of the item.
     * @throws PDFException if failed.
     */
    public void setDefaultChecked(boolean checked) throws PDFException {
        if (nativePtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);

        FormsJNI.FormControl_setDefaultChecked(nativePtr, this, checked);
    }

}
