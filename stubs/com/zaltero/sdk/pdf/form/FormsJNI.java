/*
 * Stand-in for the PDF library's native form calls (com.zaltero.sdk.pdf.form.FormsJNI): fields and
 * controls are records in the stand-in's handle table. Checking one control of a radio button
 * field unchecks its other controls.
 */
package com.zaltero.sdk.pdf.form;

import com.zaltero.sdk.common.Handles;

import java.util.ArrayList;
import java.util.List;

public class FormsJNI {

    static final class Field {
        final String name;
        final int type;
        final List<Control> controls = new ArrayList<Control>();

        Field(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    static final class Control {
        final long field;
        final long widget;
        String exportValue;
        boolean checked;
        boolean defaultChecked;

        Control(long field, long widget) {
            this.field = field;
            this.widget = widget;
        }
    }

    private static Control control(long cPtr) {
        return Handles.get(cPtr, Control.class);
    }

    static long new_FormField(String name, int type) {
        return Handles.put(new Field(name, type));
    }

    static String FormField_getName(long cPtr) {
        return Handles.get(cPtr, Field.class).name;
    }

    static long FormField_addControl(long fieldPtr, long widgetPtr) {
        Control control = new Control(fieldPtr, widgetPtr);
        Handles.get(fieldPtr, Field.class).controls.add(control);
        return Handles.put(control);
    }

    public static void delete_FormControl(long cPtr) {
        Control control = control(cPtr);
        Handles.get(control.field, Field.class).controls.remove(control);
        Handles.free(cPtr);
    }

    public static long FormControl_getField(long cPtr, FormControl formControl) {
        return control(cPtr).field;
    }

    public static long FormControl_getWidget(long cPtr, FormControl formControl) {
        return control(cPtr).widget;
    }

    public static int FormControl_getIndex(long cPtr, FormControl formControl) {
        Control control = control(cPtr);
        return Handles.get(control.field, Field.class).controls.indexOf(control);
    }

    public static String FormControl_getExportValue(long cPtr, FormControl formControl) {
        String value = control(cPtr).exportValue;
        return (value == null) ? "" : value;
    }

    public static void FormControl_setExportValue(long cPtr, FormControl formControl, String exportValue) {
        control(cPtr).exportValue = exportValue;
    }

    public static boolean FormControl_isChecked(long cPtr, FormControl formControl) {
        return control(cPtr).checked;
    }

    public static void FormControl_setChecked(long cPtr, FormControl formControl, boolean checked) {
        Control control = control(cPtr);
        Field field = Handles.get(control.field, Field.class);
        // Only a radio button field turns its other controls off, and the controls of a check box
        // field stay independent here. Under the PDF standard, a check box or radio button field
        // holds one value (/V) that names the on state of its widgets.
        if (checked && field.type == FormField.e_TypeRadioButton) {
            for (Control other : field.controls) other.checked = false;
        }
        control.checked = checked;
    }

    public static boolean FormControl_isDefaultChecked(long cPtr, FormControl formControl) {
        return control(cPtr).defaultChecked;
    }

    public static void FormControl_setDefaultChecked(long cPtr, FormControl formControl, boolean checked) {
        control(cPtr).defaultChecked = checked;
    }
}
