/*
 * Process-wide singleton that owns the SDK settings, the book database session and the on-disk
 * layout of books. configure copies non-empty settings from a BookConfig; booksDir, cacheDir and
 * httpClient have no defaults, so the file and network methods depend on it having run. Each book
 * lives in its own directory under booksDir/books, except the demo book, which lives under the
 * cache directory; files inside are named by the md5 of their logical names. Downloads go through
 * DownloadManager into a file named all, which unzipDownload unpacks in place, and getBookStatus
 * combines the download record with the files present.
 */
package jalrorix.booksdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jalrorix.booksdk.bean.Book;
import jalrorix.booksdk.bean.Book2;
import jalrorix.booksdk.bean.BookDaoMaster;
import jalrorix.booksdk.bean.BookDaoSession;
import jalrorix.booksdk.bean.BookListItemDao;
import jalrorix.booksdk.bean.BookSections;

import jalrorix.booksdk.download.DownloadInfo2;
import jalrorix.booksdk.download.DownloadManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BookManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile BookManager instance = null;
    private String appId;
    private String secret;
    private String serverUrl;
    private File booksDir;
    private File cacheDir;
    private OkHttpClient httpClient;
    private String token;
    private BookDaoSession daoSession;

    private BookManager() {
        // Only serverUrl has a built-in default; configure replaces it only with a non-empty
        // value.
        this.serverUrl = "http://bookserver.example";
    }

    public static BookManager getInstance() {
        if (instance == null) {
            synchronized (BookManager.class) {
                if (instance == null) {
                    instance = new BookManager();
                }
            }
        }
        return instance;
    }

    //使用相关配置信息初始化sdk
    public void configure(BookConfig config) {
        // Every setting is applied only when present, so calling configure again with a partial
        // config, such as just a new token, keeps the earlier appId, secret and directories.
        if (!TextUtils.isEmpty(config.appId)) {
            this.appId = config.appId;
        }
        if (!TextUtils.isEmpty(config.secret)) {
            this.secret = config.secret;
        }
        if (!TextUtils.isEmpty(config.serverUrl)) {
            this.serverUrl = config.serverUrl;
        }
        if (config.booksDir != null) {
            this.booksDir = config.booksDir;
        }
        if (config.cacheDir != null) {
            this.cacheDir = config.cacheDir;
        }
        if (config.httpClient != null) {
            this.httpClient = config.httpClient;
        }
        if (!TextUtils.isEmpty(config.token)) {
            this.token = config.token;
        }
    }

    /**
     * synchronized so that concurrent first calls create just one session; the application context
     * is used so the session does not hold on to an activity.
     */
    public synchronized BookDaoSession getDaoSession(Context context) {
        if (daoSession == null) {
            BookDaoMaster.DevOpenHelper helper = new BookDaoMaster.DevOpenHelper(context.getApplicationContext(), "jalrorix_books.db", null);
            daoSession = new BookDaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }

    String getToken() {
        return token;
    }

    private File getBooksDir() {
        // Created on demand, so callers can assume the directory exists once mkdirs succeeds.
        File booksDir = new File(this.booksDir, "books");
        if (!booksDir.exists()) {
            booksDir.mkdirs();
        }
        return booksDir;
    }

    File getCacheDir() {
        File cacheDir = new File(this.cacheDir, "book_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public File getCacheFile(String url) {
        // Cache entries are keyed by the md5 of the full URL, so any change in query parameters
        // gives a different file.
        return new File(getCacheDir(), FileNameUtils.md5(url));
    }

    File getThumbDir(String bookId) {
        // Thumbnails live per book under the cache directory, at book_cache/<bookId>/thumb, apart
        // from the book's own files.
        File thumbDir = new File(getCacheDir(), bookId + File.separator + "thumb");
        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }
        return thumbDir;
    }

    File getThumbFile(String bookId, String pageName) {
        return new File(getThumbDir(bookId), pageName);
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public List<Book2> loadAllBooks(Context context) {
        BookDaoSession daoSession = getInstance().getDaoSession(context);
        // Returns all stored books, sorted by book id ascending.
        return daoSession.getBookListItemDao().queryBuilder().orderAsc(BookListItemDao.Properties.Bookid).build().list();
    }

    public List<Book2> loadBooksByDownload(Context context, Integer download) {
        BookDaoSession daoSession = getInstance().getDaoSession(context);
        return daoSession.getBookListItemDao().queryBuilder().
                where(BookListItemDao.Properties.Download.eq(download)).
                orderAsc(BookListItemDao.Properties.Bookid).build().list();
    }

    public Book2 findBook(Context context, String bookId) {
        BookDaoSession daoSession = getInstance().getDaoSession(context);
        // Matches either the book id or the published book id and returns the first row found, or
        // null when none match.
        List<Book2> result = daoSession.getBookListItemDao().queryBuilder().
                whereOr(BookListItemDao.Properties.Bookid.eq(bookId),
                        BookListItemDao.Properties.Publish_bookid.eq(bookId))
                .build().list();
        if (result != null && !result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    public void saveBook(Context context, Book2 book2) {
        // Keeps the stored download value, so saving fresh metadata from the server does not reset
        // it.
        Book2 oldBook = findBook(context, book2.bookid);
        if (oldBook != null) {
            book2.download = oldBook.download;
        }
        BookDaoSession daoSession = getInstance().getDaoSession(context);
        daoSession.getBookListItemDao().insertOrReplace(book2);
    }

    public void saveBooks(Context context, List<Book2> books) {
        // Books already stored with download equal to 1 keep that value when the list is replaced;
        // the matching relies on Book2's equals.
        List<Book2> dbBooks = loadBooksByDownload(context, 1);
        if (dbBooks != null && !dbBooks.isEmpty()) {
            for (Book2 book2 : books) {
                if (dbBooks.contains(book2)) {
                    book2.download = 1;
                }
            }
        }
        BookDaoSession daoSession = getInstance().getDaoSession(context);
        daoSession.getBookListItemDao().insertOrReplaceInTx(books);
    }

    public void updateBook(Context context, Book2 book2) {
        BookDaoSession daoSession = getInstance().getDaoSession(context);
        // Unlike saveBook, this writes book2 as given, without carrying over the stored download
        // value.
        daoSession.update(book2);
    }

    public Book2 loadDemoBook(Context context) {
        Book2 book = null;
        try {
            File zipFile = getDownloadFile("tape1a_0");
            // The bundled archive is copied from assets and unpacked only the first time; the book
            // metadata is parsed from the asset json on every call, and any failure yields null.
            if (!zipFile.exists()) {
                InputStream stream = context.getAssets().open("tape1a_0.zip");
                try {
                    FileUtils.writeToFile(stream, zipFile);
                    FileUtils.unzip(zipFile, zipFile.getParentFile(), true);
                } finally {
                    stream.close();
                }
            }
            InputStream stream = context.getAssets().open("tape1a_0.json");
            String jsonStr = FileUtils.readString(stream, "utf-8");
            stream.close();
            book = CommonUtils.parseJson(jsonStr, Book2.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    public boolean isDemoBook(String bookId) {
        // True only for the demo id tape1a_0; null or empty ids give false.
        return !TextUtils.isEmpty(bookId) && bookId.equals("tape1a_0");
    }

    /**
     * Every lookup goes through here and creates the directory if it is missing, so even read-only
     * queries such as hasDownloadedFiles leave an empty book directory behind.
     */
    private File getDemoOrBookDir(String bookId) {
        File bookDir;
        if (bookId.equals("tape1a_0")) {//demo和其它书本分开放置
            bookDir = new File(getCacheDir(), "demo_book/" + bookId);
            if (!bookDir.exists()) {
                bookDir.mkdirs();
            }
        } else {
            File booksDir = getBooksDir();
            bookDir = new File(booksDir, bookId);
            if (!bookDir.exists()) {
                bookDir.mkdirs();
            }
        }
        return bookDir;
    }

    public List<String> listDownloadedBookIds() {
        File booksDir = getBooksDir();
        if (booksDir != null && booksDir.exists() && booksDir.isDirectory()) {
            File[] files = booksDir.listFiles();
            if (files != null) {
                List<String> bookIds = new ArrayList<>();
                for (File file : files) {
                    String bookId = file.getName();
                    // Only entries with status 2 are returned, and each one's pending archive is
                    // unpacked on the way; the result is null when the books directory cannot be
                    // listed and empty when nothing qualifies.
                    if (!bookId.equals("tape1a_0") && getBookStatus(bookId) == 2) {
                        unzipDownload(bookId);
                        bookIds.add(bookId);
                    }
                }
                return bookIds;
            }
        }
        return null;
    }

    void unzipDownload(String bookId) {
        if (!bookId.equals("tape1a_0")) {
            File zipFile = getDownloadFile(bookId);
            if (zipFile != null && zipFile.exists()) {
                try {
                    Logger2.info("unzip book download file: " + bookId);
                    FileUtils.unzip(zipFile, zipFile.getParentFile(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The archive is deleted even when unpacking threw, so a failed unpack is not
                // retried from this file.
                zipFile.delete();
            }
        }
    }

    //打开demo书本
    public void openDemoBook(Context context) {
        openClickRead(context, "tape1a_0", false, false, false);
    }

    //打开书本
    public void openClickRead(final Context context, String bookId, boolean experienceMode, boolean eval, boolean showFeedback) {
        // Thumbnails are shown by default when a book is opened through this entry point.
        openClickReadWithThumbnail(context, bookId, experienceMode, eval, showFeedback, true);
    }

    //打开书本并可设置是否可以观察底部缩略图
    public void openClickReadWithThumbnail(final Context context, String bookId, boolean experienceMode, boolean eval, boolean showFeedback, boolean showThumbnail) {
        Intent intent = new Intent(context, ClickReadActivity.class);
        intent.putExtra("book_id", bookId);
        intent.putExtra("show_feedback", showFeedback);
        intent.putExtra("experience_mode", experienceMode);
        intent.putExtra("eval", eval);
        intent.putExtra("show_thumbnail",showThumbnail);
        context.startActivity(intent);
    }

    //打开书本活动
    public void openBookActivity(Context context, String bookFuncMod, String referer, String bookId, boolean experienceMode) {
        Intent intent = new Intent(context, BookActivity.class);
        // NEW_TASK lets this start from a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("book_id", bookId);
        intent.putExtra("section", referer);
        intent.putExtra("mode", bookFuncMod);
        intent.putExtra("experience_mode", experienceMode);
        context.startActivity(intent);
    }

    //暂停下载
    public void stopDownload(String bookId) {
        DownloadManager.getInstance().cancelDownload(bookId);
    }

    //开始下载
    public void startDownload(String bookId, String title, String url) {
        File destFile = getDownloadFile(bookId);
        // The archive is always written to the book's all file, which unzipDownload later unpacks
        // and removes.
        DownloadManager.getInstance().addDownload(title, bookId, url, destFile.getAbsolutePath());
    }

    //删除书本
    public boolean deleteBook(String bookId) {
        // The download record is removed first, then the book's files; the result reflects only
        // the file deletion.
        DownloadManager.getInstance().deleteDownload(bookId);
        return deleteBookDir(bookId);
    }

    private boolean deleteBookDir(String bookId) {
        File rootDir = getDemoOrBookDir(bookId);
        // self is false, so the book directory itself is kept and only its contents are removed.
        return deleteRecursively(rootDir, false);
    }

    private boolean deleteRecursively(File file, boolean self) {
        if (file.isDirectory()) {
            File[] files = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // all.tmp entries are skipped so they survive the delete; a subdirectory that
                    // still holds one cannot be removed, so delete returns false and the whole
                    // walk stops there.
                    return !file.getName().equals("all.tmp");
                }
            });
            if (files != null) {
                for (File f : files) {
                    // Each child is deleted along with itself; the first failure returns false at
                    // once, leaving later entries in place.
                    boolean result = deleteRecursively(f, true);
                    if (!result) {
                        return false;
                    }
                }
            }
            if (!self) {
                return true;
            }
        }
        return file.delete();
    }

    File getDownloadFile(String bookId) {
        File bookDir = getDemoOrBookDir(bookId);
        // The same path is used for demo and other books; for the demo, this is where loadDemoBook
        // copies the bundled archive.
        return new File(bookDir, "all");
    }

    public Book loadBookJson(String bookId) {
        Book book = null;
        File json = getBookJsonFile(bookId);
        if (json != null && json.exists()) {
            book = CommonUtils.readJsonFile(json, Book.class);
        }
        return book;
    }

    File getBookJsonFile(String bookId) {
        File bookDir = getDemoOrBookDir(bookId);
        // Like the other book files, the json is stored under the md5 of its logical name, here
        // book.json.
        return new File(bookDir, FileNameUtils.md5("book.json"));
    }

    //获取书本的图标信息
    public File getTitleImageFile(String bookId) {
        File bookDir = getDemoOrBookDir(bookId);
        return new File(bookDir, FileNameUtils.md5("title.jpg"));
    }

    File getBookShowFile(String bookId, String pageName) {
        // Page display images sit in a bookshow subdirectory, each under the md5 of its page name.
        String relativeShowPath = "bookshow" + File.separator + FileNameUtils.md5(pageName);
        File bookDir = getDemoOrBookDir(bookId);
        return new File(bookDir, relativeShowPath);
    }

    //获取页面的文件路径
    File getPageFile(String bookId, String pageName, boolean highQuality) {
        File bookDir = getDemoOrBookDir(bookId);
        if (highQuality) {//先检测是否有高清版本，没有再读取普通版本
            // For page p1 with highQuality set, hiq/md5(p1) is returned if present; otherwise the
            // result is md5(p1) directly in the book directory, which may not exist either.
            String relativePath = "hiq" + File.separator + FileNameUtils.md5(pageName);
            File f = new File(bookDir, relativePath);
            if (f.exists()) {
                return f;
            }
        }
        String relativePath = FileNameUtils.md5(pageName);
        return new File(bookDir, relativePath);
    }

    public void deleteListedFiles(String bookId) {
        File bookDir = getDemoOrBookDir(bookId);
        File list = new File(bookDir, FileNameUtils.md5("_delete_list_.txt"));
        if (list.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(list);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 1024);
                // Each line names one file to remove; blank lines are skipped in deleteListEntry.
                String line = reader.readLine();
                while (line != null) {
                    deleteListEntry(line.trim(), bookDir);
                    line = reader.readLine();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void deleteListEntry(String entry, File bookDir) {
        if (!TextUtils.isEmpty(entry)) {
            // One part means a file directly in the book directory; two parts mean a plain
            // subdirectory plus a hashed file name, so hiq/p1 maps to hiq/md5(p1); entries with
            // more parts are ignored.
            String[] parts = entry.split("/");
            File f = null;
            if (parts.length == 1) {
                f = new File(bookDir, FileNameUtils.md5(parts[0]));
                f.delete();
                Logger2.debug("del file: " + f);
            } else if (parts.length == 2) {
                f = new File(bookDir, parts[0] + File.separator + FileNameUtils.md5(parts[1]));
                // Two-part entries are removed only when their canonical path stays inside the
                // book directory, so an entry such as ../x is skipped.
                if (isInsideDir(bookDir, f)) {
                    f.delete();
                    Logger2.debug("del file: " + f);
                }
            }
        }
    }

    private boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as /data/book12 from matching a base of
            // /data/book1; an IOException while resolving counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    //获取下载状态
    public int getBookStatus(String bookId) {
        DownloadInfo2 downloadInfo = getBookRecord(bookId);
        if (downloadInfo != null) {
            // Maps each download record state to a status code: 1→5, 2→1, 3→3, 0→4, 5→6, 4→2; any
            // other state falls through to the file check.
            if (downloadInfo.state == 1) {
                return 5;
            } else if (downloadInfo.state == 2) {
                return 1;
            } else if (downloadInfo.state == 3) {
                return 3;
            } else if (downloadInfo.state == 0) {
                return 4;
            } else if (downloadInfo.state == 5) {
                return 6;
            } else if (downloadInfo.state == 4) {
                return 2;
            }
        }
        // Without a matching record, any leftover book files count as status 2; otherwise the
        // status is 0.
        if (hasDownloadedFiles(bookId)) {
            return 2;
        }
        return 0;
    }

    //获取书本下载状态
    public DownloadInfo2 getBookRecord(String bookId) {
        return DownloadManager.getInstance().getDownloadInfo(bookId);
    }

    public boolean hasDownloadedFiles(String bookId) {
        File bookDir = getDemoOrBookDir(bookId);
        if (bookDir.exists() && bookDir.isDirectory()) {
            File[] files = bookDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Entries named all.tmp and all_download are ignored; any other entry,
                    // including the all archive, makes this true.
                    return !file.getName().equals("all.tmp") && !file.getName().equals("all_download");
                }
            });
            if (files != null && files.length > 0) {
                return true;
            }
        }
        return false;
    }

    public String readTimeFile(String bookId) {
        String time = null;
        File booksDir = getDemoOrBookDir(bookId);
        File timeFile = new File(booksDir, FileNameUtils.md5("time.txt"));
        if (timeFile.exists()) {
            try {
                // The whole file content is returned as read; the result is null when the file is
                // missing or reading fails.
                time = FileUtils.readString(new FileInputStream(timeFile), "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    public long getBookTimestamp(String bookId) {
        String timestamp = readTimeFile(bookId);
        // Returns 0 when the book has no time file; otherwise it returns the parsed value of the
        // file's text.
        if (timestamp != null) {
            return CommonUtils.parseTime(timestamp);
        }
        return 0;
    }

    //获取书本信息
    Book2 fetchBookItem(Context context, String bookId) {
        // The demo is read from assets. Other books first try the cached response, which the
        // network result replaces when NetworkUtils.isNetworkAvailable(context) is true. The cache is only
        // rewritten when sections is non-empty.
        Book2 book2 = null;
        if (bookId.equals("tape1a_0")) {//demo就读取assets文件夹下面的文件
            book2 = loadDemoBook(context);
        } else {//其余的网络请求，并保存缓存文件
            // The sign is the md5 of appid and bookid joined as a query, with the secret appended
            // without a separator; appId a and bookId b1 hash appid=a&bookid=b1 followed by the
            // secret.
            String sign = FileNameUtils.md5("appid=" + appId + "&bookid=" + bookId + secret);
            String url = serverUrl + "/api/app/bookurl?bookid=" + bookId + "&appid=" + appId + "&sign=" + sign;
            File cachedFile = getCacheFile(url);
            if (cachedFile.exists()) {
                BookSections sections = CommonUtils.readJsonFile(cachedFile, BookSections.class);
                if (sections != null && sections.sections != null && !sections.sections.isEmpty()) {
                    // Only the first item of the first section is used.
                    book2 = sections.sections.get(0).section.get(0).item.get(0);
                }
            }
            if (NetworkUtils.isNetworkAvailable(context)) {
                Request request = new Request.Builder().url(CommonUtils.formatUrl(url)).build();
                try {
                    Response response = httpClient.newCall(request).execute();
                    // A non-successful response leaves any cached item in book2.
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        BookSections sections = CommonUtils.parseJson(json, BookSections.class);
                        if (sections != null && sections.sections != null && !sections.sections.isEmpty()) {
                            book2 = sections.sections.get(0).section.get(0).item.get(0);
                            FileUtils.writeString(json, cachedFile, "utf-8");
                        }
                    }
                    if (response.body() != null) {
                        response.body().close();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        return book2;
    }

    //发送付费成功广播
    public void sendPaySuccess(Context context, String bookId, String type) {
        // Other components learn of a payment through this broadcast action, which carries the
        // book id and type as extras.
        Intent intent = new Intent("jalrorix.booksdk.action.PAY_SUCCESS");
        intent.putExtra("bookid", bookId);
        intent.putExtra("type", type);
        context.sendBroadcast(intent);
    }

}
