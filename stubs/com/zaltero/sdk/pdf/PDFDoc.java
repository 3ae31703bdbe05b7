/*
 * Stand-in for the PDF library's PDFDoc (com.zaltero.sdk.pdf; the renderer can't be had here).
 * load reads the file and finds its pages by a plain scan of the uncompressed objects: each
 * "/Type /Page" object is a page, sized by its /MediaBox (or the first one in the file) and turned
 * by its /Rotate. Documents whose pages sit in compressed object streams show no pages.
 */
package com.zaltero.sdk.pdf;

import com.zaltero.sdk.common.Handles;
import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFDoc {
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");
    private static final Pattern ROTATE = Pattern.compile("/Rotate\\s+(-?\\d+)");
    /** US Letter, the size of a page that names no media box. */
    private static final float[] DEFAULT_BOX = {0, 0, 612, 792};

    private transient long cPtr;
    private final String path;
    private List<float[]> pageBoxes;
    private List<Integer> pageRotations;
    private final Map<Integer, PDFPage> openPages = new HashMap<Integer, PDFPage>();

    public PDFDoc(String path) {
        this.path = path;
        cPtr = Handles.put(this);
    }

    protected static long getCPtr(PDFDoc doc) {
        return (doc == null) ? 0 : doc.cPtr;
    }

    /** Reads the document; the stand-in can't decrypt, so password is not used. */
    public void load(byte[] password) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        String text = readFile();
        if (!text.startsWith("%PDF-")) throw new PDFException(PDFError.FORMAT);
        List<float[]> boxes = new ArrayList<float[]>();
        List<Integer> rotations = new ArrayList<Integer>();
        float[] firstBox = null;
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String body = object.group(1);
            float[] box = null;
            Matcher mediaBox = MEDIA_BOX.matcher(body);
            if (mediaBox.find()) {
                box = new float[4];
                for (int i = 0; i < 4; i++) box[i] = Float.parseFloat(mediaBox.group(i + 1));
                if (firstBox == null) firstBox = box;
            }
            if (PAGE.matcher(body).find()) {
                Matcher rotate = ROTATE.matcher(body);
                boxes.add(box);
                // /Rotate is read only from the page object itself, while the PDF standard lets a
                // page inherit it from the page tree. The value is folded into 0 to 359, for
                // example -90 gives ((-90 % 360) + 360) % 360 = 270.
                rotations.add(rotate.find() ? ((Integer.parseInt(rotate.group(1)) % 360) + 360) % 360 : 0);
            }
        }
        for (int i = 0; i < boxes.size(); i++) {
            // A page without its own /MediaBox takes the first media box found anywhere in the
            // file, which may belong to another page. Under the PDF standard, such a page inherits
            // the box from its nearest ancestor in the page tree.
            if (boxes.get(i) == null) boxes.set(i, firstBox != null ? firstBox : DEFAULT_BOX);
        }
        pageBoxes = boxes;
        pageRotations = rotations;
    }

    private String readFile() throws PDFException {
        File file = new File(path == null ? "" : path);
        if (!file.isFile()) throw new PDFException(PDFError.FILE);
        byte[] data = new byte[(int) file.length()];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            throw new PDFException(PDFError.FILE);
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) { }
        }
        return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private void checkLoaded() throws PDFException {
        if (cPtr == 0 || pageBoxes == null) throw new PDFException(PDFError.HANDLER_ERROR);
    }

    public int getPageCount() throws PDFException {
        checkLoaded();
        return pageBoxes.size();
    }

    /** The page at index; the same object until closePage(index). */
    public synchronized PDFPage getPage(int index) throws PDFException {
        checkLoaded();
        if (index < 0 || index >= pageBoxes.size()) throw new PDFException(PDFError.PARAM_INVALID);
        PDFPage page = openPages.get(index);
        if (page == null) {
            float[] box = pageBoxes.get(index);
            page = new PDFPage(this, Math.abs(box[2] - box[0]), Math.abs(box[3] - box[1]),
                    pageRotations.get(index));
            openPages.put(index, page);
        }
        return page;
    }

    public synchronized void closePage(int index) throws PDFException {
        checkLoaded();
        PDFPage page = openPages.remove(index);
        if (page != null) page.delete();
    }

    public synchronized void release() {
        for (PDFPage page : openPages.values()) page.delete();
        openPages.clear();
        if (cPtr != 0) Handles.free(cPtr);
        cPtr = 0;
        pageBoxes = null;
    }
}
