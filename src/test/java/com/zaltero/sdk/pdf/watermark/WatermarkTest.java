/*
 * Tests watermark settings, text properties, and watermarks built from text or from a page. doc()
 * writes and loads a fresh 600 by 800 PDF in the test's temporary folder, so each test works on
 * its own files. The tests read back stored settings, sizes derived from font size, scale and page
 * size, and which document a watermark may be inserted into.
 */
package com.zaltero.sdk.pdf.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zaltero.TestPdf.assertError;

import com.zaltero.TestPdf;
import com.zaltero.sdk.common.Font;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.pdf.PDFDoc;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PDFDoc doc(String name) throws Exception {
        PDFDoc doc = new PDFDoc(TestPdf.write(folder.getRoot(), name, new float[]{600, 800}).getPath());
        doc.load(null);
        return doc;
    }

    @Test
    public void settingsKeepTheirValuesAndCopiesAreSeparate() throws Exception {
        // The arguments run position, offset x and y, flags, scale x and y, rotation and opacity,
        // as the getters below read them back. The two flags combined read back as 6.
        WatermarkSettings settings = new WatermarkSettings(Watermark.e_watermarkPosBottomRight, 5, 6,
                Watermark.e_watermarkFlagOnTop | Watermark.e_watermarkFlagNoPrint, 2, 3, 45, 60);
        // The copy constructor gives an independent object. Changing the copy's position and
        // opacity leaves the original untouched, while the copy keeps the original's offset of 5.
        WatermarkSettings copy = new WatermarkSettings(settings);
        copy.setPosition(Watermark.e_watermarkPosTopLeft);
        copy.setOpacity(10);

        assertEquals(Watermark.e_watermarkPosBottomRight, settings.getPosition());
        assertEquals(6L, settings.getFlags());
        assertEquals(3f, settings.getScaleY(), 0f);
        assertEquals(45f, settings.getRotation(), 0f);
        assertEquals(60, settings.getOpacity());
        assertEquals(Watermark.e_watermarkPosTopLeft, copy.getPosition());
        assertEquals(10, copy.getOpacity());
        assertEquals(5f, copy.getOffsetX(), 0f);
    }

    @Test
    public void releasedSettingsRefuseEveryCall() throws Exception {
        final WatermarkSettings settings = new WatermarkSettings();
        settings.release();
        assertError(PDFError.HANDLER_ERROR, () -> settings.getPosition());
        // A second release is refused as well, so release may run only once per settings object.
        assertError(PDFError.HANDLER_ERROR, () -> settings.release());
    }

    @Test
    public void textWatermarkScalesAndGoesOnlyIntoItsOwnDocument() throws Exception {
        PDFDoc doc = doc("a.pdf");
        PDFDoc other = doc("b.pdf");
        // Font size 20 fixes the height of the unscaled watermark. The test expects Font(4) to
        // report the name Helvetica.
        WatermarkTextProperties text = new WatermarkTextProperties(new Font(4), 20, 0xFF0000FFL,
                Watermark.e_watermarkFontStyleNormal, 2, Watermark.e_watermarkTextAlignmentCenter);
        Watermark small = new Watermark(doc, "Draft", text, new WatermarkSettings());
        // Scale 2 on both axes doubles both sizes: the width is twice the small one, and the
        // height is 20 × 2 = 40.
        Watermark large = new Watermark(doc, "Draft", text,
                new WatermarkSettings(Watermark.e_watermarkPosCenter, 0, 0, 0, 2, 2, 0, 100));

        assertEquals("Helvetica", text.getFont().getName());
        assertEquals(20f, small.getHeight(), 0f);
        assertTrue(small.getWidth() > 0);
        assertEquals(2 * small.getWidth(), large.getWidth(), 0.01f);
        assertEquals(40f, large.getHeight(), 0f);
        assertTrue(small.insertToPage(doc.getPage(0)));
        // Inserting the same watermark on another document's page returns false rather than
        // throwing.
        assertFalse(small.insertToPage(other.getPage(0)));
    }

    @Test
    public void pageWatermarkTakesThePageSize() throws Exception {
        PDFDoc doc = doc("c.pdf");
        Watermark watermark = new Watermark(doc, doc.getPage(0),
                new WatermarkSettings(Watermark.e_watermarkPosCenter, 0, 0, 0, 0.5f, 0.25f, 0, 100));
        // The size comes from the page scaled by the settings: 600 × 0.5 = 300 and 800 × 0.25 =
        // 200.
        assertEquals(300f, watermark.getWidth(), 0f);
        assertEquals(200f, watermark.getHeight(), 0f);
    }

    @Test
    public void emptyTextAndMissingFontAreRefused() throws Exception {
        final PDFDoc doc = doc("d.pdf");
        final WatermarkTextProperties text = new WatermarkTextProperties();
        // Empty text and a null font both fail with PARAM_INVALID.
        assertError(PDFError.PARAM_INVALID, () -> new Watermark(doc, "", text, new WatermarkSettings()));
        assertError(PDFError.PARAM_INVALID, () -> text.setFont(null));
    }
}
