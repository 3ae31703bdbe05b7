/*
 * Checks the JavaScript, launch and remote-goto actions against a one-page PDF that TestPdf writes
 * and the test opens and loads before each test. JavaScript actions are made from a dictionary
 * whose S and JS entries are set by hand; launch and remote-goto actions come from Action.create
 * with a type constant. The tests read back what they set, and expect PDFException codes for bad
 * arguments and for any call after release.
 */
package com.zaltero.sdk.pdf.action;

import static com.zaltero.TestPdf.assertError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaltero.TestPdf;
import com.zaltero.sdk.common.FileSpec;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.objects.PDFDictionary;
import com.zaltero.sdk.pdf.objects.PDFObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PDFDoc doc;

    @Before
    public void openDoc() throws Exception {
        // One page of 612 by 792, written fresh in the temporary folder for each test.
        doc = new PDFDoc(TestPdf.write(folder.getRoot(), "a.pdf", new float[]{612, 792}).getPath());
        doc.load(null);
    }

    /**
     * The subtype decides which action type the dictionary is; the script is always the same.
     */
    private static PDFDictionary actionDict(String subtype) throws Exception {
        PDFDictionary dict = PDFDictionary.create();
        dict.setAt("S", PDFObject.createFromName(subtype));
        dict.setAt("JS", PDFObject.createFromString("app.alert('hi')"));
        return dict;
    }

    @Test
    public void javaScriptActionReadsAndWritesItsDictionary() throws Exception {
        JavaScriptAction action = JavaScriptAction.createFromPDFObj(doc, actionDict("JavaScript"));

        assertEquals("app.alert('hi')", action.getScript());
        action.setScript("this.print()");
        // setScript must write the dictionary's JS entry, read back here as a wide string.
        assertEquals("this.print()", action.getDict().getElement("JS").getWideString());
    }

    @Test
    public void javaScriptActionRefusesOtherObjectsBlankScriptsAndUseAfterRelease() throws Exception {
        final JavaScriptAction action = JavaScriptAction.createFromPDFObj(doc, actionDict("JavaScript"));

        // A dictionary with another subtype gives null, not an error.
        assertNull(JavaScriptAction.createFromPDFObj(doc, actionDict("URI")));
        assertError(PDFError.PARAM_INVALID, () -> JavaScriptAction.createFromPDFObj(null, actionDict("JavaScript")));
        // A script of only whitespace is refused like a null document.
        assertError(PDFError.PARAM_INVALID, () -> action.setScript(" \t"));
        action.release();
        // After release any getter fails with HANDLER_ERROR.
        assertError(PDFError.HANDLER_ERROR, () -> action.getScript());
    }

    @Test
    public void launchActionKeepsItsFileAndWindowsParameters() throws Exception {
        final LaunchAction action = (LaunchAction) Action.create(doc, Action.e_TypeLaunch);
        FileSpec file = new FileSpec(doc);
        file.setFileName("notes.pdf");

        // A new launch action has no file spec until one is set.
        assertNull(action.getFileSpec());
        action.setFileSpec(file);
        action.setNewWindowFlag(1);
        // The arguments are file name, default directory, operation and parameter, read back below
        // by their getters.
        action.setWinLaunchParameter("notes.pdf", "C:\\docs", "open", "/p");
        assertEquals("notes.pdf", action.getFileSpec().getFileName());
        assertEquals(1, action.getNewWindowFlag());
        assertEquals("C:\\docs", action.getWinDefaultDirectory());
        assertEquals("/p", action.getWinAppParameter());
        assertError(PDFError.PARAM_INVALID, () -> action.setFileSpec(null));
        action.release();
        assertError(PDFError.HANDLER_ERROR, () -> action.getWinFileName());
    }

    @Test
    public void remoteGotoActionKeepsItsDestinationAndFile() throws Exception {
        RemoteGotoAction action = (RemoteGotoAction) Action.create(doc, Action.e_TypeGoToR);
        FileSpec file = new FileSpec(doc);
        file.setFileName("other.pdf");

        // Page index 3 is stored on the destination and read back unchanged.
        action.setDestination(Destination.createFitPage(doc, 3));
        action.setDestinationName("chapter2");
        action.setFileSpec(file);
        assertEquals(3, action.getDestination().getPageIndex());
        assertEquals("chapter2", action.getDestinationName());
        assertEquals("other.pdf", action.getFileSpec().getFileName());
    }
}
