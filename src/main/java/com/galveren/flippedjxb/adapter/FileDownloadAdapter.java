/*
 * Feeds a list view one row per download item. Each row shows the module name with its file type,
 * a progress bar, a state text and, only while downloading, the speed. setFiles replaces the list
 * and refreshes the view. getView recomputes every field of a recycled row, so a row never keeps
 * another item's values.
 */
package com.galveren.flippedjxb.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.sdk.bean.FileDownload;

import java.util.ArrayList;

/**
 * 下载列表：每行一个模块的一种文件，显示状态、进度和速度，出错时显示出错信息。
 */
public class FileDownloadAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty so getCount works before setFiles. setFiles holds the given list itself, not a
     * copy.
     */
    private ArrayList<FileDownload> files = new ArrayList<FileDownload>();

    public FileDownloadAdapter(Context context) {
        this.context = context;
    }

    public void setFiles(ArrayList<FileDownload> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public FileDownload getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A layout is inflated only when no recycled view is passed in.
            convertView = View.inflate(context, R.layout.adapter_ienglish_download_item, null);
        }
        FileDownload file = files.get(position);
        ((TextView) convertView.findViewById(R.id.download_item_name)).setText(
                file.getModuleName() + " " + (file.getFileType() == null ? "" : file.getFileType().value()));
        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.download_item_progress);
        // Multiplying before dividing keeps integer division from rounding to 0 too early. For
        // example, 512 of 2048 gives 51200 / 2048 = 25. A total of 0 or less shows 0.
        progress.setProgress(file.getTotal() > 0 ? (int) (file.getCurrent() * 100 / file.getTotal()) : 0);
        TextView stateView = (TextView) convertView.findViewById(R.id.download_item_state);
        TextView speedView = (TextView) convertView.findViewById(R.id.download_item_speed);
        // The speed is cleared up front so that only the loading state shows one.
        speedView.setText("");
        switch (file.getFileState()) {
            case DOWNLOADLOADING:
                stateView.setText(R.string.flippedjxb_state_loading);
                speedView.setText(file.getNetspeed());
                break;
            // Both the started and connecting states read as connecting.
            case STARTEDDOWNLOAD:
            case CONNETCTION:
                stateView.setText(R.string.flippedjxb_state_connecting);
                break;
            case WAITINGDOWNLOAD:
                stateView.setText(R.string.flippedjxb_state_waiting);
                break;
            case PAUSEDOWNLOAD:
                stateView.setText(R.string.flippedjxb_state_paused);
                break;
            // A finished download that isn't unzipped yet reads as waiting for decompression.
            case DOWNLOADSUCCESS:
            case WAITINGUNZIP:
                stateView.setText(R.string.waite_decompression);
                break;
            case UNZIPLOADING:
                stateView.setText(R.string.loading_decompression);
                break;
            case UNZIPSUCCESS:
                // When done, the bar is forced full whatever the byte counts say.
                progress.setProgress(100);
                stateView.setText(R.string.flippedjxb_state_done);
                break;
            case DOWNLOADERROR:
            case UNZIPERROR:
                // The item's own error message is used when non-empty, otherwise the generic
                // download error.
                stateView.setText(TextUtils.isEmpty(file.getMessage())
                        ? context.getString(R.string.error_download) : file.getMessage());
                break;
            // Any other state reads as not downloaded.
            default:
                stateView.setText(R.string.flippedjxb_state_undownload);
                break;
        }
        return convertView;
    }
}
