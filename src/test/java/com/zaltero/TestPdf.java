/*
 * Writes tiny uncompressed PDFs with chosen page sizes for the reader tests, and checks that a
 * call fails with a given PDFError code.
 */
package com.zaltero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zaltero.sdk.common.PDFException;

import org.junit.function.ThrowingRunnable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Small uncompressed PDF files and the error check for the reader's tests. */
public final class TestPdf {
    private TestPdf() {
    }

    /** A PDF with one page per {width, height}. */
    public static File write(File dir, String name, float[]... pages) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            kids.append(3 + i).append(" 0 R ");
            pdf.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(pages[i][0]).append(' ').append(pages[i][1]).append("] >> endobj\n");
        }
        pdf.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages.length)
                .append(" >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n");
        File file = new File(dir, name);
        // ISO-8859-1 writes each character of the ASCII text as one byte.
        Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** call throws a PDFException with the given PDFError code. */
    public static void assertError(int code, ThrowingRunnable call) {
        // assertThrows fails if no PDFException is thrown and otherwise returns it, so its last
        // error code is compared.
        assertEquals(code, assertThrows(PDFException.class, call).getLastError());
    }
}
