/*
 * Loads a book's page data off the main thread and hands it to the activity that started the task.
 * doInBackground passes the book id and a catalogue URL to loadBook, which fills the shared fields
 * book and bookItem; onPostExecute then passes both to the activity's BookInitCallback. loadBook
 * tries, in order, the unpacked download, the cached catalogue file and a network download, then
 * makes sure the thumbnail archive is fetched and unpacked. Failures are logged and leave book
 * null rather than throwing, so the callback can receive null.
 */
package jalrorix.booksdk;

import android.os.Build;
import android.text.TextUtils;

import com.jalrorix.util.ActivityTask;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;

import java.io.File;
import java.io.InputStream;

import jalrorix.booksdk.bean.Book;
import jalrorix.booksdk.bean.Book2;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

public class BookInitTask extends ActivityTask {

    /**
     * Written in the background step and read in notifyCallback afterwards; bookItem stays null
     * whenever a non-empty catalogue URL was passed in, because it is only fetched to find that
     * URL.
     */
    private Book book;
    private Book2 bookItem;

    @Override
    protected void onPostExecute(Object activity, Object result) {
        notifyCallback((AbsRootActivity) activity, (Void) result);
    }

    @Override
    protected Object doInBackground(Object activity, Object[] params) {
        // params must hold the book id and then the catalogue URL; the URL may be null or empty,
        // in which case loadBook looks it up.
        return loadBook((AbsRootActivity) activity, (String) params[0], (String) params[1]);
    }

    BookInitTask(AbsRootActivity activity) {
        super(activity);
        // Checked up front because notifyCallback casts the activity to BookInitCallback; failing
        // here gives a clear error instead of a ClassCastException after the work is done.
        if (!(activity instanceof BookInitCallback)) {
            throw new IllegalArgumentException("Activity must implement BookInitTask.Callback");
        }
    }

     //载入bookjson
    protected Void loadBook(final AbsRootActivity activity, String... str) {
        String bookId = str[0];
        String catalogueUrl = str[1];
        // Any pending download archive is unpacked first, so the book json read next comes from
        // the latest download.
        BookManager.getInstance().unzipDownload(bookId);
        //读取下载后生成的book.json文件
        File bookJsonFile = BookManager.getInstance().getBookJsonFile(bookId);
        if (bookJsonFile != null && bookJsonFile.exists()) {
            Logger2.info("BookInitTask", "read download book json file");
            book = CommonUtils.readJsonFile(bookJsonFile, Book.class);
        }

        if (TextUtils.isEmpty(catalogueUrl)) {
            bookItem = BookManager.getInstance().fetchBookItem(activity, bookId);
            if (bookItem != null) {
                catalogueUrl = bookItem.catalogueurl;
            }
        }

        if (book == null && !TextUtils.isEmpty(catalogueUrl)) {//没有载入成功则从缓存和服务器获取
            //读取目录缓存文件
            File cacheFile = BookManager.getInstance().getCacheFile(catalogueUrl);
            if (cacheFile.exists()) {
                Logger2.info("BookInitTask", "read book json cache file:" + cacheFile);
                book = CommonUtils.readJsonFile(cacheFile, Book.class);
            }

            if (book == null) {//没数据则请求服务器，保存成文件，供以后阅读使用
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    Logger2.info("BookInitTask", "request book json: " + catalogueUrl);
                    // FORCE_NETWORK skips OkHttp's own response cache, since this code keeps its
                    // own copy under the md5 of the URL.
                    Request request = new Request.Builder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .url(CommonUtils.formatUrl(catalogueUrl))
                            .build();
                    Response response = null;
                    try {
                        response = BookManager.getInstance().getHttpClient().newCall(request).execute();
                        if (response.isSuccessful()) {
                            // The response is saved as an archive next to the cache file and
                            // unpacked into a sibling _tmp directory, and only its book.json is
                            // copied to the cache file name, so later runs read the cache
                            // directly; for a cache file named H, the archive is H_zip and the
                            // directory is H_tmp.
                            File zipFile = new File(cacheFile.getAbsolutePath() + "_zip");
                            InputStream stream = response.body().byteStream();
                            FileUtils.writeToFile(stream, zipFile);
                            stream.close();

                            File tmpDir = new File(cacheFile.getAbsolutePath() + "_tmp");
                            tmpDir.mkdirs();
                            FileUtils.unzip(zipFile, tmpDir, false);
                            File jsonFile = new File(tmpDir, "book.json");

                            FileUtils.copyFile(jsonFile, cacheFile);
                            zipFile.delete();

                            // book is parsed from the copied cache file rather than from the temp
                            // directory, so it matches what later runs will read.
                            book = CommonUtils.readJsonFile(cacheFile, Book.class);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        // Closing the body in finally releases the connection even when writing or
                        // unpacking throws.
                        if (response != null && response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            }
        }

        // Everything here, including unpacking an archive already on disk, runs only when
        // NetworkUtils.isNetworkAvailable(activity) is true.
        if (book != null && book.bookaudio != null && !TextUtils.isEmpty(book.bookaudio.thumb_url)) {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                File thumbFile = BookManager.getInstance().getCacheFile(book.bookaudio.thumb_url);//保存文件名
                // The thumbnail archive is downloaded only once per URL; an existing file named
                // after its md5 is reused.
                if (!thumbFile.exists()) {
                    Logger2.info("BookInitTask", "load thumbnail:" + book.bookaudio.thumb_url);
                    Request request = new Request.Builder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .url(CommonUtils.formatUrl(book.bookaudio.thumb_url))
                            .build();
                    Response response = null;
                    try {
                        response = BookManager.getInstance().getHttpClient().newCall(request).execute();
                        if (response.isSuccessful()) {
                            // Writing to a _part file and renaming afterwards means an interrupted
                            // download never appears under the final name, so the exists check
                            // above retries it next time.
                            File partFile = new File(thumbFile.getAbsolutePath() + "_part");
                            InputStream stream = response.body().byteStream();
                            FileUtils.writeToFile(stream, partFile);
                            stream.close();
                            partFile.renameTo(thumbFile);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        if (response != null && response.body() != null) {
                            response.body().close();
                        }
                    }
                }
                File thumbDir = BookManager.getInstance().getThumbDir(bookId);
                if (!thumbDir.exists()) {
                    thumbDir.mkdirs();
                }
                // list returns null if the directory cannot be read; both null and empty trigger
                // unpacking, while any existing entry means the thumbnails were unpacked before.
                String[] files = thumbDir.list();
                if (files == null || files.length == 0) {//解压zip文件到thumb目录
                    try {
                        Logger2.info("BookInitTask", "unzip thumbnail:" + thumbDir);
                        FileUtils.unzip(thumbFile, thumbDir, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    protected void notifyCallback(AbsRootActivity activity, Void result) {
        if (activity != null && !activity.isFinishing()) {
            // isDestroyed only exists from API 17, so older devices rely on the isFinishing check
            // alone.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()) {
                ((BookInitCallback) activity).onBookLoaded(book, bookItem);
            } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((BookInitCallback) activity).onBookLoaded(book, bookItem);
            }
        }
    }

    /**
     * Implemented by the activity passed to the constructor; book or bookItem may be null when
     * loading failed or was not needed.
     */
    public interface BookInitCallback {
        void onBookLoaded(Book book, Book2 bookItem);
    }
}
