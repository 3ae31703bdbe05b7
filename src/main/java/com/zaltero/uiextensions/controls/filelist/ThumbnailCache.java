/*
 * Produces small first-page thumbnails for PDF paths in three tiers: weak references in memory,
 * PNG files in a cache folder, and rendering through the Zaltero PDF SDK. loadBitmap checks the
 * failed set, then memory, then disk, and on a miss queues a RenderTask. Only one task runs at a
 * time: startNextTask sets loading and runs the head of the queue on a new thread. When the task
 * ends it stores or cleans up its result, calls its callback on that worker thread, and sends
 * message 1 to the main-thread handler, which clears loading and starts the next task.
 */
package com.zaltero.uiextensions.controls.filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaltero.sdk.common.PDFException;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.pdf.PDFDoc;
import com.zaltero.sdk.pdf.PDFPage;
import com.zaltero.sdk.pdf.Renderer;
import com.zaltero.uiextensions.utils.AppDisplay;
import com.zaltero.uiextensions.utils.AppFileUtil;
import com.zaltero.uiextensions.utils.AppStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ThumbnailCache {
	/**
	 * Memory cache.
	 */
	private Map<String, WeakReference<Bitmap>> memoryCache;

	/**
	 * Disk cache.
	 */
 	private DiskCache diskCache;

	/**
	 * Failed paths.
	 */
	private Set<String> failedPaths;

	/**
	 * Task queue.
	 */
	private Vector<RenderTask> taskQueue;


	/**
	 * True from the moment a task's thread starts until the main handler receives that task's
	 * message 1.
	 */
	private boolean loading;
	private Context context;
	private Handler handler = new Handler (Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage (msg);
			if (msg.what == 1) {
				loading = false;
				startNextTask ();
			}
		}
	};

	/**
	 * Created lazily on the first getInstance call and kept with the first context passed in.
	 */
	private static ThumbnailCache instance = null;

	private ThumbnailCache(Context context) {
		this.context = context;

		diskCache = new DiskCache ();
		memoryCache = new ConcurrentHashMap<String, WeakReference<Bitmap>>();
		taskQueue = new Vector<RenderTask> ();
		failedPaths = new HashSet<String>(10);
	}
	
	public static boolean isPdfFile(String path) {
		// Only the suffix is checked, ignoring case, so "a.PDF" matches, and so does any path
		// ending in "pdf" without a dot.
		return path.toLowerCase().endsWith("pdf");
	}

	/**
	 * Synchronized on the instance. A null result means the path was not eligible (empty, not PDF,
	 * or marked failed) or a render has just been queued.
	 */
	public synchronized Bitmap loadBitmap(String pdfPath, LoadCallback callback) {
		if (pdfPath == null || pdfPath.length() == 0) return null;
		if (!isPdfFile(pdfPath)) return null;

		if (failedPaths.contains(pdfPath)) {
			return null;
		}
		Bitmap bitmap = null;
		// The garbage collector may have cleared a weak reference, and then lookup falls through
		// to the disk cache.
		WeakReference<Bitmap> ref = memoryCache.get(pdfPath);
		if (ref != null) {
			bitmap = ref.get();
		}
		if (bitmap == null) {
			bitmap = diskCache.readBitmap(pdfPath);
			if(bitmap != null) {
				WeakReference<Bitmap> weakRef = new WeakReference<Bitmap>(bitmap);
				memoryCache.put(pdfPath, weakRef);
			} else {
				// startNextTask starts this task at once only if no other render is running.
				enqueueTask(pdfPath, callback);
				startNextTask();
			}
		}
		return bitmap;
	}

	private void enqueueTask(String path, LoadCallback callback) {
		RenderTask task = new RenderTask (path, callback);
		// Duplicates are judged by RenderTask.equals (same callback object, path equal ignoring
		// case), so repeated loads of one row do not pile up tasks.
		if (!taskQueue.contains (task)) {
			taskQueue.add (task);
		}
	}

	public synchronized void retryLoad(String path, LoadCallback callback) {
		failedPaths.remove (path);
		enqueueTask (path, callback);
		startNextTask ();
	}

    public synchronized void startNextTask() {
		// Tasks run first in, first out, each on its own new thread.
		if (!loading && taskQueue.size() > 0) {
			loading = true;
			RenderTask task = taskQueue.remove (0);
			if (task != null) {
				new Thread (task).start ();
			}
		}
	}
    
    private int toPx (int dp) {
    	return AppDisplay.getInstance(context).dp2px(dp);
    }
    
    public static ThumbnailCache getInstance(Context context) {
		if(instance == null)
			instance = new ThumbnailCache(context);
		return instance;
	}
	
	/*
	 * Disk cache.
	 */

	class DiskCache {
		/**
		 * A file that exists but cannot be decoded is deleted, so the next load renders again.
		 */
		public Bitmap readBitmap(String path) {
			if(path == null || path.equals(""))
				return null;
			Bitmap bitmap = null;
			File file = new File(getCacheDir(), toCacheFileName(path));
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					// Set the disk cache's last access time to be update.
					touchFile(file);
				} else {
					file.delete();
				}
			}
			return bitmap;
		}

		public void writeBitmap(Bitmap bitmap, String path) {
			if(bitmap == null || path == null || path.equals(""))
				return;
			File parentFile = getCacheDir();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}

			// Trim the cache once it exceeds 2 MB.
			if(AppFileUtil.getFolderSize(parentFile.getPath()) > 2097152L) {
				// Trimming happens before the new file is written, so the folder can exceed the
				// limit by the files written since the last trim.
				trimCache(parentFile);
			}
			File file = new File(parentFile, toCacheFileName(path));
			try {
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();			
			}
		}
		
		@SuppressWarnings("rawtypes")
		private boolean trimCache(File cacheDir) {
			// A null listing, for example because the folder is missing, counts as nothing to
			// trim.
			File[] files = cacheDir.listFiles();
			if(files == null)
				return true;
			long directorySize = AppFileUtil.getFolderSize(cacheDir.getPath());
			if (directorySize > 2097152L) {
				// Remove the oldest 40% of the cache files.
				int removeFactor = (int) ((0.40 * files.length) + 1);
				// Sorted by lastModified ascending, oldest first; touchFile on each read keeps
				// recently used thumbnails out of the deleted range.
				Arrays.sort(files, new Comparator() {
							@Override
							public int compare(Object arg1, Object arg2) {
									return compareLastModified((File) arg1, (File) arg2); 
							}

							public int compareLastModified(File w1, File w2) {
								return w1.lastModified() > w2.lastModified() ? 1 : (w1
										.lastModified() < w2.lastModified() ? -1 : 0);
							}
						});
				for (int i = 0; i < removeFactor; i++) {
					// Files without ".cache" in the name count toward the quota but are not
					// deleted.
					if(files[i].getName().contains(".cache"))
						files[i].delete();
				}
			}
			return true;
		}
		
		private void touchFile(File file) {
			long lastModified = System.currentTimeMillis();
			file.setLastModified(lastModified);
		}
		
		/**
		 * File separators are stripped, so "/sdcard/a/b.pdf" becomes "sdcardab.pdf.cache" where
		 * the separator is "/".
		 */
		private String toCacheFileName(String path) {
			String path2 = path.replace(File.separator, "");
			return path2 + ".cache";
		}
		
		private File getCacheDir() {
			File cacheDir = new File(AppStorageManager.getInstance(context).getCacheDir() , "FMThumbnailCache");
			return cacheDir;
		}

		public void removeBitmap(String path) {
			File file = new File(getCacheDir(), toCacheFileName(path));
			if (file.exists()) {
				file.delete();
			}
		}

	}

	/**
	 * Render task.
	 */
	class RenderTask implements Runnable {
		public RenderTask(String path, LoadCallback callback)	 {
			this.path = path;
			this.callback = callback;
		}
		
		private String path;
		private LoadCallback callback;
		
		@Override
		public void run() {
			boolean success = true;
			Bitmap bitmap = null;
			try
			{
				// The thumbnail is 38 by 44 dp, and page 0 is drawn to fill it.
				bitmap = Bitmap.createBitmap(toPx(38), toPx(44), Bitmap.Config.ARGB_8888);
				int result = renderPage (path, 0, bitmap,
						new Point(0, 0), new Point(toPx(38), toPx(44)), 0);
				success = result == 0;
			}
			catch (OutOfMemoryError error)
			{
				error.printStackTrace();
				success = false;
			}
			
			if (success) {
				diskCache.writeBitmap (bitmap, path);
				memoryCache.put (path, new WeakReference<Bitmap>(bitmap));
			} else {
				// On failure the path is marked failed, so loadBitmap stops queueing it until
				// retryLoad; any stale disk or memory entry is removed and the bitmap is recycled.
				failedPaths.add (path);
				diskCache.removeBitmap(path);
				memoryCache.remove (path);
				if (bitmap != null) {
					bitmap.recycle ();
				}
			}
			
			if (callback != null) {
				callback.onLoadComplete(success, path);
			}
			// Sent after the callback, so the next task starts only after this one has reported.
			handler.sendEmptyMessage(1);
		}
		
		@Override
		public boolean equals (Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || !(o instanceof RenderTask)) {
				return false;
			}
			// A task whose path or callback is null never equals another task, so such tasks are
			// always queued.
			if (((RenderTask) o).path == null || ((RenderTask) o).callback == null) {
				return false;
			}
			if (((RenderTask) o).callback != callback) {
				return false;
			}
			return ((RenderTask) o).path.equalsIgnoreCase(path);
		}

		private synchronized int renderPage (String path, int pageIndex, Bitmap bitmap, Point startPos, 
				Point size, int rotation) {
			synchronized (AppFileUtil.getInstance().isOOMHappened) {
				// While the shared out-of-memory flag is set, no document is opened and -1 is
				// returned.
				if (AppFileUtil.getInstance().isOOMHappened) {
					return -1;
				}
				try {
					PDFDoc doc = new PDFDoc(path);
					doc.load(null);
					// An index outside the document's page range falls through to -1.
					if(pageIndex >= 0 && pageIndex < doc.getPageCount()) {
						PDFPage page = doc.getPage(pageIndex);
						if (!page.isParsed()) {
							Progressive progressive = page.startParse(0L, null, false);
							// Keep going while the progress reports more work to do.
							int state = Progressive.e_ToBeContinued;
							while (state == Progressive.e_ToBeContinued) {
								state = progressive.continueProgress();
							}
							progressive.release();
						}

						// The matrix maps the page onto a size.x by size.y area shifted by
						// -startPos; with origin (0, 0) the page fills the whole bitmap.
						int left = -startPos.x;
						int top = -startPos.y;
						Matrix mtMatrix = page.getDisplayMatrix(left, top, size.x, size.y, rotation);
						// Pages with transparency start from a fully transparent bitmap, and all
						// others from opaque white.
						if (page.hasTransparency()) {
							bitmap.eraseColor(0x00000000);
						} else {
							bitmap.eraseColor(0xFFFFFFFF);
						}
						Renderer renderer = new Renderer(bitmap);
						Progressive progressive = renderer.startRender(page, mtMatrix, null);
						int state = Progressive.e_ToBeContinued;
						while (state == Progressive.e_ToBeContinued) {
							state = progressive.continueProgress();
						}
		                progressive.release();
		                renderer.release();
						doc.closePage(pageIndex);
						doc.release();
						return 0;
					}
				} catch (PDFException e) {
					// A failure reported by the SDK while loading, parsing or rendering becomes
					// -1, the same code as a bad page index.
					return -1;
				}
				return -1;
			}
		}
	}
	
	/**
	 * Called from the render thread, not the main thread, with the path the task rendered.
	 */
	public interface LoadCallback {
		void onLoadComplete(boolean succeed, String path);
	}
}
