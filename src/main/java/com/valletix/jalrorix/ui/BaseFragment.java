package com.valletix.jalrorix.ui;

import android.support.v4.app.Fragment;

import com.zaltero.uiextensions.pdfreader.impl.PDFReader;

/**
 * Base of a document reader fragment: the file to open, who hears that the reader finished, the
 * reader once it is made, and the name of the open document.
 */
public abstract class BaseFragment extends Fragment {
    PDFReader mPDFReader;
    private String path;
    private String name;
    private PDFReader.OnFinishListener onFinishListener;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setOnFinishListener(PDFReader.OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    public PDFReader.OnFinishListener getOnFinishListener() {
        return onFinishListener;
    }

    public void setName(String name) {
        this.name = name;
    }
}
