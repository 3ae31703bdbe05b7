/*
 * Tests free-text annotation geometry and the text editor on a PDFViewCtrl opened on a freshly
 * written PDF. FreeTextGeometry maps the annotation's page rect into view space to hit-test its
 * handles, scales lengths by the view's zoom and builds a resize matrix for each handle index.
 * FreeTextEditor maps document font names onto Times, Courier and Helvetica, builds fonts from
 * those names and wraps text.
 */
package com.zaltero.uiextensions.annots.freetext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.zaltero.TestPdf;
import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.sdk.common.DefaultAppearance;
import com.zaltero.sdk.common.Font;
import com.zaltero.sdk.pdf.annots.Annot;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FreeTextTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private PDFViewCtrl viewCtrl;

    @Before
    public void openDoc() throws Exception {
        context = RuntimeEnvironment.getApplication();
        viewCtrl = new PDFViewCtrl(context);
        viewCtrl.openDoc(TestPdf.write(folder.getRoot(), "a.pdf", new float[]{612, 792}).getPath(), null);
    }

    @Test
    public void handlesAreHitWithinTenPointsOfTheAnnotsCornersAndEdges() throws Exception {
        // page view: left 100, top 792 - 700 = 92, right 300, bottom 192 (one pixel per point)
        Annot annot = viewCtrl.getDoc().getPage(0).addAnnot(Annot.e_FreeText, new RectF(100, 700, 300, 600));

        // Handle 0 sits at the top-left corner (100, 92), 5 and 7 pixels from the touch. Handle 3
        // sits at the middle of the right edge (300, 142), 8 pixels away. The centre hits no
        // handle, and x = 312 is 12 pixels off the edge, beyond the ten-point reach.
        assertEquals(0, FreeTextGeometry.hitTestHandle(viewCtrl, 0, annot, 95, 85));
        assertEquals(3, FreeTextGeometry.hitTestHandle(viewCtrl, 0, annot, 308, 142));
        assertEquals(-1, FreeTextGeometry.hitTestHandle(viewCtrl, 0, annot, 200, 142));
        assertEquals(-1, FreeTextGeometry.hitTestHandle(viewCtrl, 0, annot, 312, 142));
    }

    @Test
    public void lengthsFollowTheViewsZoom() {
        // 1224 pixels is twice the 612-point page width, and a 10-point length is expected to come
        // out as 20 view pixels.
        viewCtrl.layout(0, 0, 1224, 800);
        assertEquals(20f, FreeTextGeometry.pdfLengthToView(viewCtrl, 0, 10), 0.001f);
    }

    @Test
    public void resizeMatrixKeepsTheOppositeHandleInPlace() {
        RectF rect = new RectF(100, 92, 300, 192);
        float[] corner = {300, 192, 100, 92};
        float[] top = {200, 92, 200, 192};
        // Handle 4 moves the bottom-right corner by (10, 20) while the top-left stays at (100,
        // 92). Handle 1 moves only the top edge: its x offset of 30 is dropped, only the -10
        // applies, and the bottom stays at 192.
        FreeTextGeometry.createResizeMatrix(4, rect, 10, 20).mapPoints(corner);
        FreeTextGeometry.createResizeMatrix(1, rect, 30, -10).mapPoints(top);

        assertArrayEquals(new float[]{310, 212, 100, 92}, corner, 0.001f);
        assertArrayEquals(new float[]{200, 82, 200, 192}, top, 0.001f);
        // Handle index 8 gives back the identity matrix.
        assertEquals(new Matrix(), FreeTextGeometry.createResizeMatrix(8, rect, 10, 20));
    }

    @Test
    public void editorMapsDocumentFontsToItsThreeFaces() throws Exception {
        FreeTextEditor editor = new FreeTextEditor(context, viewCtrl);
        editor.setTextInfo(0, "ab\ncd", false);

        // "Times-Roman" maps to Times and "Symbol" maps to Courier. createFont matches the face
        // name case-sensitively, so "times" yields null.
        assertEquals("Times", editor.mapFontName("Times-Roman"));
        assertEquals("Courier", editor.mapFontName("Symbol"));
        assertEquals("Helvetica", editor.getFontNameFromAppearance(new DefaultAppearance(new Font(4))));
        assertEquals("Times-Roman", editor.createFont("Times").getName());
        assertNull(editor.createFont("times"));
        // Splitting at a newline keeps the newline at the end of the first line.
        assertEquals(Arrays.asList("ab\n", "cd"),
                editor.wrapText(viewCtrl, 0, new RectF(0, 0, 100, 50), "ab\ncd", "Courier", 12));
    }
}
