/*
 * Tests form controls on the first page of a newly written PDF, which setup rebuilds before every
 * test so that controls never carry over between tests. Each test adds widgets through
 * Form.addControl, then reads back the control's field, widget, index and check state, and finally
 * checks that a deleted control refuses calls.
 */
package com.zaltero.sdk.pdf.form;

import static com.zaltero.TestPdf.assertError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.zaltero.TestPdf;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormControlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Form form;
    private PDFPage page;

    @Before
    public void openForm() throws Exception {
        PDFDoc doc = new PDFDoc(TestPdf.write(folder.getRoot(), "form.pdf", new float[]{612, 792}).getPath());
        doc.load(null);
        page = doc.getPage(0);
        form = new Form(doc);
    }

    @Test
    public void controlKnowsItsFieldWidgetAndValues() throws Exception {
        // Both boxes join the same "agree" field, so the second box gets index 1. Export value and
        // checked state belong to each control, and setting a default on "no" leaves "yes" without
        // one.
        FormControl yes = form.addControl(page, "agree", FormField.e_TypeCheckBox, new RectF(10, 50, 30, 30));
        FormControl no = form.addControl(page, "agree", FormField.e_TypeCheckBox, new RectF(40, 50, 60, 30));
        yes.setExportValue("Yes");
        yes.setChecked(true);
        no.setChecked(true);
        no.setDefaultChecked(true);

        assertEquals("agree", yes.getField().getName());
        assertEquals(new RectF(40, 50, 60, 30), no.getWidget().getRect());
        assertEquals(1, no.getIndex());
        assertEquals("Yes", yes.getExportValue());
        assertTrue(yes.isChecked());
        assertTrue(no.isDefaultChecked());
        assertFalse(yes.isDefaultChecked());
    }

    @Test
    public void checkingARadioButtonUnchecksTheOthers() throws Exception {
        FormControl first = form.addControl(page, "size", FormField.e_TypeRadioButton, new RectF(10, 50, 30, 30));
        FormControl second = form.addControl(page, "size", FormField.e_TypeRadioButton, new RectF(40, 50, 60, 30));
        first.setChecked(true);
        // Checking the second button of the "size" group clears the first. In the check-box case
        // above, "yes" stays checked after "no" is checked.
        second.setChecked(true);

        assertFalse(first.isChecked());
        assertTrue(second.isChecked());
    }

    @Test
    public void deletedControlRefusesEveryCall() throws Exception {
        final FormControl control = form.addControl(page, "name", FormField.e_TypeCheckBox, new RectF(0, 10, 10, 0));
        control.delete();

        // A getter and a setter both fail with HANDLER_ERROR once the control is deleted.
        assertError(PDFError.HANDLER_ERROR, () -> control.getField());
        assertError(PDFError.HANDLER_ERROR, () -> control.setChecked(true));
    }
}
