/*
 * Lets the user pick images and returns them to the caller. onCreate reads the extras, sets up the
 * grid and the done button, and asks for storage permission; only once it is granted does
 * loadImages fill images from the media store, newest first. A tap toggles that image in selected,
 * up to maxCount, and each change redraws the grid's checkboxes and the button's count. Done turns
 * selected into the result, watermarking each image first when asked. The adapter and the click
 * handlers share the images and selected lists.
 */
package com.jalrorix.imageselector;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalrorix.commonlib.R;
import com.jalrorix.commonlib.activity.BaseActivity;
import com.jalrorix.tools.PermissionUtils;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks up to "max_select_count" (default 9) images from the device's pictures, newest first, and
 * returns them as the "result_list" extra (a list of {@link Result}) with RESULT_OK. With
 * "add_watermask" each picked image is returned as a copy that carries the app's name.
 */
public class ImageSelectorActivity extends BaseActivity {

    /** One picked image; sizes are in pixels, type is its MIME type. */
    public static class Result implements Parcelable {
        /**
         * All values are strings as the cursor gives them; thumbnail is the same path.
         */
        public String path;
        public String width;
        public String height;
        public String type;
        public String thumbnail;

        public Result() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them; the two must change together.
         */
        Result(Parcel in) {
            path = in.readString();
            width = in.readString();
            height = in.readString();
            type = in.readString();
            thumbnail = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeString(width);
            dest.writeString(height);
            dest.writeString(type);
            dest.writeString(thumbnail);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }

    /**
     * Only rows whose file exists on disk.
     */
    private final ArrayList<Result> images = new ArrayList<>();
    /**
     * In the order they were tapped, which the result keeps; holds the same objects as images.
     */
    private final ArrayList<Result> selected = new ArrayList<>();
    private int maxCount;
    private boolean watermark;
    private Button doneButton;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = getIntent().getIntExtra("max_select_count", 9);
        watermark = getIntent().getBooleanExtra("add_watermask", false);
        setContentView(R.layout.activity_image_selector);
        setTitle("选择图片");
        GridView grid = (GridView) findViewById(R.id.image_grid);
        doneButton = (Button) findViewById(R.id.btn_done);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        updateDoneButton();
        // Until permission is granted, the grid stays empty.
        PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                loadImages();
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    void loadImages() {
        images.clear();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.MIME_TYPE};
        // The four columns are read by index 0 to 3 below, so their order matters.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Result image = new Result();
                    image.path = cursor.getString(0);
                    image.width = cursor.getString(1);
                    image.height = cursor.getString(2);
                    image.type = cursor.getString(3);
                    image.thumbnail = image.path;
                    // Rows whose file is gone, still listed in the media store, are skipped.
                    if (image.path != null && new File(image.path).exists()) {
                        images.add(image);
                    }
                }
            } finally {
                // In finally, so the cursor is closed even if a read throws.
                cursor.close();
            }
        }
        adapter.notifyDataSetChanged();
    }

    void toggle(Result image) {
        // Result does not override equals, so remove matches the very object taken from images; a
        // hit unselects it.
        if (!selected.remove(image)) {
            // For example, with the default of 9 and nine picked, a tenth tap only shows the
            // message.
            if (selected.size() < maxCount) {
                selected.add(image);
            } else {
                toast("最多只能选择" + maxCount + "张图片");
            }
        }
        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    private void updateDoneButton() {
        // Disabled with nothing picked, so the button never returns an empty list; the text reads
        // for example 完成(2/9).
        doneButton.setEnabled(!selected.isEmpty());
        doneButton.setText("完成(" + selected.size() + "/" + maxCount + ")");
    }

    void finishWithSelection() {
        ArrayList<Result> results = new ArrayList<>();
        for (Result image : selected) {
            // Watermarking happens here, one image at a time, keeping the order.
            results.add(watermark ? watermarked(image) : image);
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra("result_list", results);
        setResult(RESULT_OK, data);
        finish();
    }

    /** A copy of the image (at most 1280 pixels a side) with the app's name in its lower right corner. */
    private Result watermarked(Result image) {
        Bitmap source = ImageUtils.decodeBitmap(image.path, 1280, 1280);
        // An image that can't be decoded is returned unchanged.
        if (source == null) {
            return image;
        }
        // A mutable ARGB copy is drawn on, and the decoded source is recycled at once.
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(200);
        // One 24th of the width, at least 12 px; a 1280-pixel-wide image gets 53.3 px.
        paint.setTextSize(Math.max(12, copy.getWidth() / 24f));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        String mark = getString(R.string.app_name);
        // With right alignment, x is the text's right end; it sits half a text size in from the
        // right and bottom, for example at x ≈ 1226.7 and baseline y ≈ 906.7 on a 1280×960 image.
        new Canvas(copy).drawText(mark, copy.getWidth() - paint.getTextSize() / 2, copy.getHeight() - paint.getTextSize() / 2, paint);
        // Named from the md5 of the source path, so the same image always writes the same cache
        // file.
        File file = new File(getCacheDir(), "watermark_" + FileNameUtils.md5(image.path) + ".jpg");
        ImageUtils.saveBitmap(copy, 90, file);
        Result result = new Result();
        result.path = file.getAbsolutePath();
        // The sizes of the scaled copy, not of the original.
        result.width = String.valueOf(copy.getWidth());
        result.height = String.valueOf(copy.getHeight());
        result.type = "image/jpeg";
        result.thumbnail = result.path;
        copy.recycle();
        return result;
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Result getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(ImageSelectorActivity.this);
                // A third of the grid's width, for a square cell in three columns; 240 px before
                // the grid is measured.
                int size = parent.getWidth() / 3;
                cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size > 0 ? size : 240));
                ImageView imageView = new ImageView(ImageSelectorActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                CheckBox check = new CheckBox(ImageSelectorActivity.this);
                // Not clickable or focusable, so taps reach the grid's item click handler.
                check.setClickable(false);
                check.setFocusable(false);
                cell.addView(check, new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.END | android.view.Gravity.TOP));
            }
            Result image = images.get(position);
            // Child 0 is the image and child 1 the checkbox, as the cell was built above.
            Glide.with(ImageSelectorActivity.this).load(new File(image.path)).centerCrop().into((ImageView) cell.getChildAt(0));
            ((CheckBox) cell.getChildAt(1)).setChecked(selected.contains(image));
            return cell;
        }
    }
}
