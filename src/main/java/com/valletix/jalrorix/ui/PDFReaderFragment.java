/*
 * Builds the fragment's PDF view from a UI extensions config read from a raw resource. When the
 * config enables the default reader, it creates a PDFViewCtrl and a UIExtensionsManager, links
 * them to each other and to the activity, and opens the document from getPath(). It then removes
 * the top and bottom toolbars and returns the reader's content view. Otherwise it shows a dialog
 * whose button finishes the host activity, and it returns a null view. Configuration changes reach
 * the reader only if the reader was created.
 */
package com.valletix.jalrorix.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zaltero.sdk.PDFViewCtrl;
import com.zaltero.uiextensions.UIExtensionsManager;
import com.zaltero.uiextensions.controls.toolbar.IBarsHandler;
import com.zaltero.uiextensions.pdfreader.impl.PDFReader;
import com.valletix.jalrorix.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one PDF with the Zaltero UI extensions. mPDFReader is set only when the config enables the
 * default reader.
 */
public class PDFReaderFragment extends BaseFragment {
    private static final String TAG = PDFReaderFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //1、初始化UIExtensionsManager
        UIExtensionsManager.Config config = null;
        // The finally block closes the stream whether or not parsing the config throws, and it
        // ignores any IOException from close. A parse exception still leaves onCreateView, because
        // nothing catches it.
        InputStream inputStream = getActivity().getApplicationContext().getResources().openRawResource(R.raw.uiextensions_config);
        try {
            config = new UIExtensionsManager.Config(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }

        RelativeLayout contentView = null;
        // config can be null only if the constructor threw, and in that case execution never
        // reaches this line.
        if (config.isLoadDefaultReader()) {
            //2、构建PDFViewCtrl并设置UIExtensionsManager
            PDFViewCtrl pdfViewCtrl = new PDFViewCtrl(getActivity().getApplicationContext());
            // The view control and the manager get the application context. The activity is
            // attached on its own through setAttachedActivity below.
            UIExtensionsManager uiExtensionsManager = new UIExtensionsManager(getActivity().getApplicationContext(), null, pdfViewCtrl, config);
            pdfViewCtrl.setUIExtensionsManager(uiExtensionsManager);
            pdfViewCtrl.setPageLayoutMode(2);
            uiExtensionsManager.setAttachedActivity(getActivity());

            //3、加载PDF文档并显示
            mPDFReader = (PDFReader) uiExtensionsManager.getPDFReader();
            // The reader receives the activity, the view control and any saved state before a
            // document is opened or a listener is set.
            mPDFReader.onCreate(getActivity(), pdfViewCtrl, savedInstanceState);
            mPDFReader.openDocument(getPath(), null);
            // getPath and getOnFinishListener return whatever the host set before this fragment
            // was committed.
            mPDFReader.setOnFinishListener(getOnFinishListener());
            // Items are cleared from both bars before the bars themselves are removed, so the
            // reader shows neither a top nor a bottom toolbar.
            mPDFReader.getBarManager().removeAllItems(IBarsHandler.BarName.BOTTOM_BAR);
            mPDFReader.getBarManager().removeAllItems(IBarsHandler.BarName.TOP_BAR);
            mPDFReader.getBarManager().removeToolBar(IBarsHandler.BarName.BOTTOM_BAR);
            mPDFReader.getBarManager().removeToolBar(IBarsHandler.BarName.TOP_BAR);

            setName(mPDFReader.getName());
            // In the else branch contentView stays null, so the fragment has no view of its own
            // and only the dialog appears.
            contentView = mPDFReader.getContentView();
        } else{
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage("Default reader could not be loaded.").setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                }
            }).create();
            // A touch outside the dialog does not dismiss it, so the button that finishes the
            // activity is the way out offered on screen.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }


        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // mPDFReader is null when the default reader was not loaded, so nothing is forwarded in
        // that case.
        if (mPDFReader != null){
            mPDFReader.onConfigurationChanged(getActivity(), configuration);
        }

    }
}
