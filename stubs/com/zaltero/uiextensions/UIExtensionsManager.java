/*
 * Stand-in for the PDF library's UI extensions manager (com.zaltero.uiextensions): joins a
 * PDFViewCtrl, its configuration and the default reader, and knows the activity it is shown in.
 */
package com.zaltero.uiextensions;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.uiextensions.pdfreader.impl.PDFReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UIExtensionsManager {

    /**
     * The UI configuration, a JSON object read from a stream; "defaultReader": true builds the
     * default reader. An unreadable configuration builds none.
     */
    public static class Config {
        private boolean loadDefaultReader;

        public Config(InputStream stream) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = stream.read(buffer)) > 0) bytes.write(buffer, 0, n);
                stream.close();
                loadDefaultReader = new JSONObject(bytes.toString("UTF-8")).optBoolean("defaultReader", false);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        public boolean isLoadDefaultReader() {
            return loadDefaultReader;
        }
    }

    private final Context context;
    private final PDFViewCtrl pdfViewCtrl;
    private final Config config;
    private Activity attachedActivity;
    private PDFReader pdfReader;

    /** parent is not used: the reader's content view is placed by its caller. */
    public UIExtensionsManager(Context context, ViewGroup parent, PDFViewCtrl pdfViewCtrl, Config config) {
        this.context = context;
        this.pdfViewCtrl = pdfViewCtrl;
        this.config = config;
    }

    public void setAttachedActivity(Activity activity) {
        attachedActivity = activity;
    }

    public Activity getAttachedActivity() {
        return attachedActivity;
    }

    /** The default reader, made on the first call; null when the configuration builds none. */
    public Object getPDFReader() {
        if (pdfReader == null && config != null && config.isLoadDefaultReader()) {
            pdfReader = new PDFReader(context);
        }
        return pdfReader;
    }
}
