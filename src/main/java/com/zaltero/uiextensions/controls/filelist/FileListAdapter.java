/*
 * Binds FileItem entries from the config's item list into list rows and shows a check box, an icon
 * or thumbnail, and text for each one. getView inflates a pad or phone layout for new rows and
 * keeps the child views in a ViewHolder stored on the row's tag. Check box clicks go through a
 * position-aware listener that asks config.onCheckChange whether to accept the new state. File
 * icons come from the shared ThumbnailCache; when a background render succeeds, the callback posts
 * config.onItemUpdated(path) to the main thread so the list can refresh that row.
 */
package com.zaltero.uiextensions.controls.filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltero.uiextensions.R;
import com.zaltero.uiextensions.utils.AppDisplay;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

class FileListAdapter extends FileListBaseAdapter {
	private Context context;
	/**
	 * Only rows of type 65537 and 65552 read this flag, and there it replaces whatever check box
	 * visibility the edit state chose.
	 */
	private boolean showCheckBox = true;

	protected FileListAdapter(AdapterConfig config) {
		super(config);
		this.context = config.getContext();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public void setShowCheckBox(boolean show){
		showCheckBox = show;
	}

	@Override
    public int getCount() {
		// A null list yields zero rows instead of an exception.
		return (config.getItems() == null) ? 0 : config.getItems().size();
    }

    /**
     * Any Throwable from the lookup is printed and swallowed, so this returns null for a null
     * list, an index out of range or a non-FileItem element.
     */
    public FileItem getItemAt(int index) {
		FileItem item = null;
		try {
			item = (FileItem) config.getItems().get(index);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return item;
    }

	@Override
    public long getItemId(int position) {
	    // The id is just the position, so ids follow the list order rather than the items.
	    return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unlike getItemAt, this lookup is not guarded, so a bad position throws here; a null
		// element is rejected explicitly.
		final FileItem item = (FileItem) config.getItems().get(position);
		if (item == null) {
			throw new NullPointerException("item == null");
		}
		View contentView = null;
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			if (AppDisplay.getInstance(context).isPad()) {
				contentView = View.inflate(context, R.layout.fb_file_item_pad, null);
			} else {
				contentView = View.inflate(context, R.layout.fb_file_item_phone, null);
			}
			holder.searchLayout = contentView.findViewById(R.id.fb_item_search_layout);
			holder.searchPath = (TextView) contentView.findViewById(R.id.fb_item_search_path);
			holder.commonLayout = contentView.findViewById(R.id.fb_item_common_layout);
			holder.checkBox = (CheckBox) contentView.findViewById(R.id.fb_item_checkbox);
			holder.icon = (ImageView) contentView.findViewById(R.id.fb_item_icon);
			holder.name = (TextView) contentView.findViewById(R.id.fb_item_name);
			holder.date = (TextView) contentView.findViewById(R.id.fb_item_date);
			holder.size = (TextView) contentView.findViewById(R.id.fb_item_size);
			holder.fileCount = (TextView) contentView.findViewById(R.id.fb_item_filecount);
			// The listener is kept in the check box tag so the recycled-row branch below can find
			// it again and point it at the new position.
			holder.checkBox.setTag(new PositionClickListener(holder.checkBox, position) {
				@Override
				@SensorsDataInstrumented
				public void onClick(View v) {
					// The item is looked up by the listener's current position at click time,
					// because the row may since have been reused for another item.
					FileItem item = getItemAt(getPosition());
					boolean isChecked = ((CompoundButton) v).isChecked();
					// isChecked is treated as the state the user asked for; if
					// config.onCheckChange refuses, the box is reset to item.checked, so refusing
					// to check an unchecked item leaves it unchecked.
					if (isChecked) {
						if (config.onCheckChange(true, getPosition(), item)) {
							((CompoundButton) v).setChecked(true);
						} else {
							((CompoundButton) v).setChecked(item.checked);
						}
					} else {
						if (config.onCheckChange(false, getPosition(), item)) {
							((CompoundButton) v).setChecked(false);
						} else {
							((CompoundButton) v).setChecked(item.checked);
						}
					}
					SensorsDataAutoTrackHelper.trackViewOnClick(v);
				}
			});
			contentView.setTag(holder);
		} else {
			contentView = convertView;
			// A reused row keeps its holder and listener; only the listener's position changes.
			holder = (ViewHolder) contentView.getTag();
			PositionClickListener listener = (PositionClickListener) holder.checkBox.getTag();
			listener.setPosition(position);
		}

		// The edit state sets the default check box visibility; the 65537 and 65552 cases below
		// override it.
		if (!config.isEditState()) {
			holder.checkBox.setVisibility(View.GONE);
		} else {
			// 256: search result header, which has no check box
			if (item.type != 256) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(item.checked);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
		}
		// loadThumbnail may put a background behind a thumbnail, so it is cleared first; otherwise
		// a recycled icon would keep the previous row's background.
		holder.icon.setBackgroundDrawable(null);
		// Types 0, 16, 65552 and 1048592 show the folder icon with item.count, 256 shows only the
		// search path header, and every other type shows the size plus an icon or thumbnail from
		// loadThumbnail.
		switch (item.type) {
			case 0:
				setViewVisible(holder.searchLayout, false);
				setViewVisible(holder.commonLayout, true);
				setViewVisible(holder.size, false);
				setViewVisible(holder.fileCount, true);
				holder.fileCount.setText(item.count + "");
				holder.icon.setImageResource(R.drawable.fb_file_dir);
				break;
			case 16:
				setViewVisible(holder.searchLayout, false);
				setViewVisible(holder.commonLayout, true);
				setViewVisible(holder.size, false);
				setViewVisible(holder.fileCount, true);
				holder.fileCount.setText(item.count + "");
				holder.icon.setImageResource(R.drawable.fb_file_dir);
				break;
			case 256:
				setViewVisible(holder.searchLayout, true);
				setViewVisible(holder.commonLayout, false);
				holder.searchPath.setText((item.path == null) ? "" : item.path);
				setViewVisible(holder.fileCount, false);
				break;
			case 257:
				setViewVisible(holder.searchLayout, false);
				setViewVisible(holder.commonLayout, true);
				setViewVisible(holder.size, true);
				loadThumbnail(holder.icon, item.path);
				setViewVisible(holder.fileCount, false);
				break;
			case 65537:
				setViewVisible(holder.searchLayout, false);
				setViewVisible(holder.commonLayout, true);
				setViewVisible(holder.size, true);
				setViewVisible(holder.fileCount, false);
				holder.checkBox.setVisibility(showCheckBox?View.VISIBLE:View.GONE);
				loadThumbnail(holder.icon, item.path);
				break;
			case 65552:
				setViewVisible(holder.searchLayout, false);
				setViewVisible(holder.commonLayout, true);
				setViewVisible(holder.size, false);
				setViewVisible(holder.fileCount, true);
				holder.fileCount.setText(item.count + "");
				// INVISIBLE hides the box but keeps its space in the layout, unlike GONE.
				holder.checkBox.setVisibility(showCheckBox? View.INVISIBLE: View.GONE);
				holder.icon.setImageResource(R.drawable.fb_file_dir);
				break;
			case 1048577:
				setViewVisible(holder.searchLayout, false);
				setViewVisible(holder.commonLayout, true);
				setViewVisible(holder.size, true);
				setViewVisible(holder.fileCount, false);
				loadThumbnail(holder.icon, item.path);
				break;
			case 1048592:
				setViewVisible(holder.searchLayout, false);
				setViewVisible(holder.commonLayout, true);
				setViewVisible(holder.size, false);
				setViewVisible(holder.fileCount, true);
				holder.fileCount.setText(item.count + "");
				holder.icon.setImageResource(R.drawable.fb_file_dir);
				break;
			default:
				setViewVisible(holder.searchLayout, false);
				setViewVisible(holder.commonLayout, true);
				setViewVisible(holder.size, true);
				setViewVisible(holder.fileCount, false);
				loadThumbnail(holder.icon, item.path);
				break;
        }

		// Null fields become empty text so that a recycled row never keeps the previous item's
		// name, size or date.
		String name = (item.name == null) ? "" : item.name;
		holder.name.setText(name);
		holder.size.setText((item.size == null) ? "" : item.size);
		holder.date.setText((item.date == null) ? "" : item.date);
		return contentView;
	}

    public static boolean isOfdFile(String path){
        // The extension is the text after the last dot, lowercased, so "docs/a.OFD" gives "ofd"; a
        // path without a dot is compared whole.
        String prexName = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
        if (prexName==null || prexName.length()== 0)
            return false;

        if (prexName.equals("ofd")) {
            return true;
        }
        return false;
    }

	/**
	 * OFD paths return early and never reach getFileIconRes. Until a cached bitmap comes back the
	 * generic PDF icon is shown.
	 */
	private void loadThumbnail(ImageView icon, String filePath) {
	    if (isOfdFile(filePath)){
            Bitmap bitmap = ThumbnailCache.getInstance(context).loadBitmap(filePath, thumbnailCallback);
            if (bitmap != null) {
                icon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fb_file_pdf_bg));
                icon.setImageBitmap(bitmap);
            } else {
                icon.setImageResource(R.drawable.fb_file_pdf);
            }
            return;
        }
		// A result of -1 sends the path to the thumbnail cache; any other value is used directly
		// as the icon resource.
		int res = getFileIconRes(filePath);
		if (res == -1) {
            // On a cache miss the render is queued and null comes back, so the PDF placeholder
            // shows until the callback triggers a refresh.
            Bitmap bitmap = ThumbnailCache.getInstance(context).loadBitmap(filePath, thumbnailCallback);
            if (bitmap == null) {
                icon.setImageResource(R.drawable.fb_file_pdf);
            } else {
                icon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fb_file_pdf_bg));
                icon.setImageBitmap(bitmap);
            }
		} else {
			icon.setImageResource(res);
		}
	}

	/**
	 * The cache calls this on its render thread. A success is posted to the main looper so
	 * config.onItemUpdated runs on the UI thread; failures notify nobody.
	 */
	private ThumbnailCache.LoadCallback thumbnailCallback = new ThumbnailCache.LoadCallback() {
		@Override
		public void onLoadComplete(boolean success, final String path) {
			if (success) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						config.onItemUpdated(path);
					}
				});
			}
		}
	};

	private void setViewVisible(View view, boolean visibility) {
		view.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

    /**
     * Clears the path's failed mark and queues a fresh render with the caller's callback, even if
     * a cached bitmap exists.
     */
    public void requestThumbnail(String path, ThumbnailCache.LoadCallback callback) {
        ThumbnailCache.getInstance(context).retryLoad(path, callback);
    }
}
