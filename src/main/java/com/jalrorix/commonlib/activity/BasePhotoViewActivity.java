/*
 * Shows a pager of zoomable images from three parallel URL arrays (thumbnail, large and original)
 * read from the saved state or the launching intent. Each page's holder shows a cached original
 * file if there is one, then a cached large file, and otherwise downloads the large image, writes
 * it to the cache through saveImage and loads again from that file. loadOriginalImage does the
 * same for the current page's original URL and then reloads that page. Saving to the gallery
 * copies the chosen cached file into the public pictures directory on an IO thread and asks the
 * media scanner to index it. A subclass must assign viewPager and call setupViewPager after
 * onCreate has filled largePicUrls, because the adapter sizes its holder array from that array
 * when it is built.
 */
package com.jalrorix.commonlib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.jalrorix.commonlib.R;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.ImageUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import uk.co.senab.photoview.PhotoView;

/**
 * 基础图片查看的界面，可以放大缩小查看图片，下载原图等操作
 */
public abstract class BasePhotoViewActivity extends BaseActivity {

    /**
     * One-based start page, read from "arg_start_pos" with a default of 1; setupViewPager
     * subtracts 1, so a value of 3 opens item 2.
     */
    private int startPosition;

    /**
     * All three arrays are indexed by the same zero-based page position: largePicUrls sets the
     * page count, and originalPicUrls is read at that same index in several places, so it must be
     * at least as long. thumbnailUrls is only restored and saved here.
     */
    protected String[] thumbnailUrls;
    protected String[] largePicUrls;
    protected String[] originalPicUrls;

    protected ViewPager viewPager;
    protected PhotoAdapter photoAdapter;

    /**
     * Turns the pager's zero-based selection into the one-based number given to showPageIndicator,
     * so position 0 shows as 1.
     */
    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            showPageIndicator(position + 1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onBackPressed() {
        // Closes with no enter animation (0) and the photo_close_exit animation for this screen;
        // the error layout's click also goes through here.
        finish();
        overridePendingTransition(0, R.anim.photo_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTintManagerStatus(false);
        Intent intent = getIntent();
        // Saved state takes precedence for the URL arrays, but the start position is always read
        // from the intent, and the current page is not saved, so a recreated screen opens on the
        // intent's page again.
        if (savedInstanceState != null) {
            thumbnailUrls = savedInstanceState.getStringArray("arg_thumbnail");
            largePicUrls = savedInstanceState.getStringArray("arg_large_pic");
            originalPicUrls = savedInstanceState.getStringArray("arg_original_pic");
        } else {
            thumbnailUrls = intent.getStringArrayExtra("arg_thumbnail");
            largePicUrls = intent.getStringArrayExtra("arg_large_pic");
            originalPicUrls = intent.getStringArrayExtra("arg_original_pic");
        }
        startPosition = intent.getIntExtra("arg_start_pos", 1);
        // A missing or empty large-image list shows a toast and finishes; finish() does not stop
        // this method from returning normally, so a subclass's code after super.onCreate still
        // runs.
        if (largePicUrls == null || largePicUrls.length == 0) {
            toast(getString(R.string.photo_view_fail));
            finish();
        }
    }

    /**
     * showPageIndicator(1) covers a start of page 1, which triggers no selection callback. The
     * listener is added before setCurrentItem, so a start of 3 moves the pager from item 0 to item
     * 2, fires onPageSelected(2) and shows 3.
     */
    protected void setupViewPager() {
        photoAdapter = new PhotoAdapter();
        showPageIndicator(1);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(photoAdapter);
        viewPager.setCurrentItem(startPosition - 1);
    }

    /**
     * 加载原图
     */
    protected void loadOriginalImage() {
        // Memory and disk caching are both switched off, so the file is fetched from the network.
        // Both listener callbacks return false, so on success Glide still hands the image to the
        // SimpleTarget below.
        final String picUrl = originalPicUrls[viewPager.getCurrentItem()];
        showProgress("正在加载...");
        Glide.with(this)
                .load(CommonUtils.formatUrl(picUrl))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e1, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        hideProgress();
                        toast("加载原图失败");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        hideProgress();
                        onImageLoaded();
                        return false;
                    }
                })
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        // The image is saved before the page reloads because PhotoViewHolder.load
                        // picks the cached original only if its file exists. If the write fails,
                        // the reload falls back to the large image. loadImage does nothing when
                        // the current page has no holder.
                        saveImage(resource, picUrl);
                        photoAdapter.loadImage(viewPager.getCurrentItem());
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the URL arrays are kept; onCreate reads them back under the same keys.
        outState.putStringArray("arg_thumbnail", thumbnailUrls);
        outState.putStringArray("arg_large_pic", largePicUrls);
        outState.putStringArray("arg_original_pic", originalPicUrls);
    }

    /**
     * 获取当前查看图片的文件
     *
     * @return 当前查看图片的文件
     */
    protected File getImageFile(int position) {
        // If the original URL is empty or its file is not cached, the large image's cache file is
        // returned whether or not it exists, so callers need to check exists().
        String picUrl = originalPicUrls[position];
        File originalFile = FileUtils.getCacheFile(this, picUrl);
        // 查找原图，如果不存在则找大图
        if (TextUtils.isEmpty(picUrl) || !originalFile.exists()) {
            originalFile = FileUtils.getCacheFile(this, largePicUrls[position]);
        }
        return originalFile;
    }


    /**
     * Only two resource kinds are written: one as raw bytes, the other re-encoded through
     * ImageUtils.saveBitmap at quality 85. Any other kind writes nothing, and a raw write that
     * fails is printed and its partial file deleted.
     */
    protected void saveImage(GlideDrawable resource, String url) {
        // 将下载下来的图片替换到缓存中
        File imageFile = FileUtils.getCacheFile(this, url);
        if (resource instanceof com.bumptech.glide.load.resource.gif.GifDrawable) {
            try {
                FileUtils.writeToFile(((com.bumptech.glide.load.resource.gif.GifDrawable) resource).getData(), imageFile);
            } catch (IOException e) {
                e.printStackTrace();
                imageFile.delete();
            }
        } else if (resource instanceof GlideBitmapDrawable) {
            ImageUtils.saveBitmap(((GlideBitmapDrawable) resource).getBitmap(), 85, imageFile);
        }
    }

    /**
     * 保存图片到相册
     */
    protected void loadLocalImage(int position) {
        // Prefers a cached original and then a cached large file; when neither is cached, nothing
        // is saved and no toast is shown.
        String originalPicUrl = originalPicUrls[position];
        // 找到正确的原图URI，存储
        if (!TextUtils.isEmpty(originalPicUrl) && FileUtils.getCacheFile(this, originalPicUrl).exists()) {
            saveToGallery(originalPicUrl);
        } else if (FileUtils.getCacheFile(this, largePicUrls[position]).exists()) {
            final String picUrl = largePicUrls[position];
            saveToGallery(picUrl);
        }
    }

    protected void saveToGallery(final String url) {
        // The copy runs on the IO scheduler and the result is delivered on the main thread for the
        // toast. An exception thrown from copyFile reaches onError and shows the failure message.
        Flowable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                File file = FileUtils.getCacheFile(getApplicationContext(), url);
                // ".jpg" is appended to the cache file's name whatever the image format, so a
                // cache file named "abc" is copied as "abc.jpg".
                String fileName = file.getName() + ".jpg";
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // If the pictures directory neither exists nor can be created, the callable
                // returns false and the failure toast is shown.
                if (dir.exists() || dir.mkdirs()) {
                    FileUtils.copyFile(file, dir, fileName);
                    // 将保存到sdcard的图片添加到媒体库
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dir.getAbsolutePath() + File.separator + fileName)));
                    return true;
                }
                return false;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableSubscriber<Boolean>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                toast(getString(R.string.download_fail));
            }

            @Override
            public void onNext(Boolean val) {
                showResult((Boolean) val);
            }

            void showResult(Boolean val) {
                toast(val ? getString(R.string.download_success) : getString(R.string.download_fail));
            }
        });
    }

    /**
     * Receives the one-based page number from setupViewPager and the page listener.
     */
    protected abstract void showPageIndicator(int position);

    /**
     * Called for a tap anywhere on a page's PhotoView.
     */
    protected abstract void onPhotoTap();

    /**
     * Its result is returned from the PhotoView's long-click listener, so returning true consumes
     * the long press; the default leaves it unhandled.
     */
    protected boolean onImageLongClick() {
        return false;
    }

    /**
     * Called with the zero-based position only when the pager's primary page changes, not on every
     * setPrimaryItem call.
     */
    protected void onImageShown(int position) {

    }

    /**
     * Called with the cached file and zero-based position just before each file-based load, so it
     * can run more than once for the same page (for example after a retry or a reload).
     */
    protected void onImageFileReady(File file, int position) {

    }

    /**
     * Called only after loadOriginalImage succeeds, not for ordinary page loads.
     */
    protected void onImageLoaded() {

    }

    protected class PhotoAdapter extends PagerAdapter {

        /**
         * Starts at -1 so the first setPrimaryItem reports onImageShown even for position 0.
         */
        private int currentPosition = -1;
        /**
         * This initializer runs when the adapter is built, so largePicUrls must be set by then;
         * the array's length is fixed at that moment.
         */
        private PhotoViewHolder[] items = new PhotoViewHolder[largePicUrls.length];

        PhotoAdapter() {
        }

        @Override
        public int getCount() {
            return largePicUrls.length;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (currentPosition != position) {
                currentPosition = position;
                onImageShown(position);
            }
        }

        /**
         * Reloads only a page that is currently instantiated; destroyed pages have a null slot and
         * are skipped.
         */
        void loadImage(int position) {
            final PhotoViewHolder holder = items[position];
            if (holder != null) {
                holder.load();
            }
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            View photoView = LayoutInflater.from(BasePhotoViewActivity.this).inflate(R.layout.layout_photo_view, container, false);
            container.addView(photoView);

            // The holder keeps the URLs and position, while the views are rebound below on every
            // instantiation.
            PhotoViewHolder holder = items[position];
            if (holder == null) {
                holder = new PhotoViewHolder(BasePhotoViewActivity.this);
                holder.position = position;
                holder.imageUrl = largePicUrls[position];
                holder.originalUrl = originalPicUrls[position];
                items[position] = holder;
            }

            holder.photoView = (PhotoView) photoView.findViewById(R.id.photo_view);
            holder.errorLayout = photoView.findViewById(R.id.error_layout);
            holder.progressBar = (ProgressBar) photoView.findViewById(R.id.progress);

            holder.photoView.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    BasePhotoViewActivity.this.onPhotoTap();
                }
            });
            holder.photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onImageLongClick();
                }
            });
            // Tapping the error layout closes the screen through onBackPressed, with its exit
            // animation.
            holder.errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // The retry button uses the holder as its listener, which hides the error layout and
            // calls load again.
            photoView.findViewById(R.id.retry_btn).setOnClickListener(holder);

            // The load starts as soon as the views are bound, because load needs progressBar to be
            // set.
            holder.load();

            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the slot makes loadImage ignore this page until it is created again.
            items[position] = null;
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * A static nested class, so it holds the activity only through the explicit activity field set
     * by its constructor.
     */
    static class PhotoViewHolder implements View.OnClickListener {
        BasePhotoViewActivity activity;
        PhotoView photoView;
        ProgressBar progressBar;
        View errorLayout;
        int position;
        String originalUrl;
        String imageUrl;

        PhotoViewHolder(BasePhotoViewActivity activity) {
            this.activity = activity;
        }

        /**
         * Both listener callbacks hide the progress bar, and a failure also shows the error
         * layout. Both return false, so Glide still delivers a successful result into photoView.
         */
        void loadFile(File file) {
            activity.onImageFileReady(file, position);
            Glide.with(activity)
                    .load(file)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(new RequestListener<File, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (errorLayout != null) {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    })
                    .into(photoView);
        }

        /**
         * Order of sources: the cached original if originalUrl is not empty, then the cached large
         * file, and otherwise a network download of the large URL. For example, an empty
         * originalUrl with no cached large file goes straight to the download.
         */
        void load() {
            progressBar.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(originalUrl)) {
                File file = FileUtils.getCacheFile(activity, originalUrl);
                if (file.exists()) {
                    loadFile(file);
                    return;
                }
            }
            File file = FileUtils.getCacheFile(activity, imageUrl);
            if (file.exists()) {
                loadFile(file);
            } else {
                // Caching is switched off here too, so the only saved copy is the file saveImage
                // writes under imageUrl, which the next call to load finds.
                Glide.with(activity)
                        .load(CommonUtils.formatUrl(imageUrl))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                if (errorLayout != null) {
                                    errorLayout.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        })
                        .into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                // After the download is written to the cache, load() is called
                                // again so the cached file takes the loadFile path; if nothing
                                // was written, the downloaded image is shown directly.
                                activity.saveImage(resource, imageUrl);
                                if (FileUtils.getCacheFile(activity, imageUrl).exists()) {
                                    load();
                                } else {
                                    photoView.setImageDrawable(resource);
                                    if (resource.isAnimated()) {
                                        resource.start();
                                    }
                                }
                            }
                        });
            }
        }

        @Override
        public void onClick(View v) {
            // Hides the error layout before loading again; load shows the progress bar, and a new
            // failure makes the error layout visible again.
            errorLayout.setVisibility(View.GONE);
            load();
        }
    }
}
