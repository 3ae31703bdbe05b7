package com.valletix.jalrorix.ui;

import android.support.v4.app.Fragment;

import com.zaltero.uiextensions.pdfreader.impl.PDFReader;

/**
 * A fragment that shows one document: the file's path, the listener its reader tells when it is
 * closed, and the reader once made (read by the host screen for its keys).
 */
public class BaseFragment extends Fragment {
    PDFReader mPDFReader;
    private String path;
    private PDFReader.OnFinishListener onFinishListener;
    private String name;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setOnFinishListener(PDFReader.OnFinishListener listener) {
        onFinishListener = listener;
    }

    public PDFReader.OnFinishListener getOnFinishListener() {
        return onFinishListener;
    }

    /** The name of the reader shown. */
    public void setName(String name) {
        this.name = name;
    }
}
