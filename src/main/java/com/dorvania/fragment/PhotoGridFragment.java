/*
 * Shows every saved snapshot image as a thumbnail grid, optionally limited to the one device
 * passed in the host activity's intent under "deviceInfo". On the first activity creation, a
 * one-shot background task walks the snapshot folder on external storage, fills mImageInfos, sorts
 * it newest first, then refreshes the adapter and the empty-state label. The adapter reads that
 * same list, so deleting from the context menu and opening an image in PhotoViewActivity both
 * index into it by grid position. Thumbnails come from the universal image loader and fade in only
 * the first time a URI is shown.
 */
package com.dorvania.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.AntsApplication;
import com.dorvania.PhotoViewActivity;
import com.dorvania.base.BaseFragment;
import com.dorvania.bean.DeviceInfo;
import com.dorvania.camera.R;
import com.dorvania.widget.MyProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PhotoGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private static final int MENU_DELETE = 0;
	private GridView mGridView;
	private ImageAdapter mAdapter;
	private TextView tvEmpty;
	private List<ImageInfo> mImageInfos = new ArrayList<ImageInfo>();
	private ViewGroup mRootView;
	private DeviceInfo deviceInfo;
	private Map<String, DeviceInfo> deviceMap = new HashMap<String, DeviceInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the activity was started without a device; getAllImages then scans the folders
		// of all devices.
		deviceInfo = (DeviceInfo) getActivity().getIntent().getSerializableExtra("deviceInfo");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.grid, null);
		mRootView = (ViewGroup) v;
		mGridView = (GridView) v.findViewById(R.id.grid);
		// The adapter keeps a reference to mImageInfos rather than a copy, so later changes to
		// that list only need notifyDataSetChanged.
		mAdapter = new ImageAdapter(getActivity(), mImageInfos);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		tvEmpty = (TextView) v.findViewById(R.id.empty);
		tvEmpty.setText(R.string.no_photo);

		registerForContextMenu(mGridView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!getHelper().isSDCardValid()) {
			getHelper().showMessage(R.string.sdcard_not_mounted);
		} else {
			// An AsyncTask instance may run only once, so this flag keeps a recreated view from
			// executing loadDataTask again; instead the empty label is just re-synced with the
			// list already loaded.
			if (!mDataLoaded) {
				loadDataTask.execute();
				mDataLoaded = true;
			} else {
				if (mImageInfos.size() == 0) {
					tvEmpty.setVisibility(View.VISIBLE);
				} else {
					tvEmpty.setVisibility(View.GONE);
				}

			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_DELETE, 0, getString(R.string.menu_delete));
		menu.setHeaderTitle(R.string.title_operation);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int p = menuInfo.position;
		ImageInfo info = mImageInfos.get(p);
		switch (item.getItemId()) {
		case MENU_DELETE:
			File f = new File(info.path);
			// A failed delete on a file that still exists leaves the grid unchanged; if the file
			// is already gone, the entry is dropped anyway so the stale item disappears.
			if (!f.delete() && f.exists()) {
				break;
			}
			mImageInfos.remove(p);
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterForContextMenu(mGridView);
	}

	protected void sortImages() {
		Collections.sort(mImageInfos, new ImageInfoComparator());
	}

	private void getAllImages() {
		mImageInfos.clear();
		// Maps each known device by UID so folder names found on disk can be matched back to a
		// DeviceInfo.
		for (DeviceInfo deviceInfo : AntsApplication.myDeviceList) {
			deviceMap.put(deviceInfo.UID, deviceInfo);
		}
		if (getHelper().isSDCardValid()) {
			// Snapshots are stored one subfolder per device UID under this directory.
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ants/home/snapshot/");
			if (dir.exists()) {
				if (deviceInfo != null) {
					getDeviceImages(dir, deviceInfo.UID, deviceInfo);
				} else {
					// Every subfolder name is treated as a UID; one with no match in deviceMap
					// still contributes its images, with a null device.
					String[] deviceUids = dir.list();
					for (String deviceUid : deviceUids) {
						DeviceInfo deviceInfo = deviceMap.get(deviceUid);
						getDeviceImages(dir, deviceUid, deviceInfo);
					}
				}
			}
		}
	}

	private void getDeviceImages(File dir, String deviceUid, DeviceInfo deviceInfo) {
		File deviceDir = new File(dir.getAbsolutePath() + "/" + deviceUid);
		if (deviceDir.isDirectory()) {
			// Every entry of the device folder is listed as an image, without filtering by file
			// type.
			File[] files = deviceDir.listFiles();
			for (File file : files) {
				ImageInfo fileInfo = new ImageInfo();
				fileInfo.name = file.getName();
				fileInfo.path = file.getAbsolutePath();
				// The image loader takes URIs, so the local path gets the file scheme prefix.
				fileInfo.uri = "file://" + fileInfo.path;
				fileInfo.lastModifed = file.lastModified();
				fileInfo.device = deviceInfo;
				mImageInfos.add(fileInfo);
			}
		}
	}

	/**
	 * Shows progress on the UI thread, fills and sorts the list on a worker thread, then updates
	 * the empty label and the grid back on the UI thread.
	 */
	private AsyncTask<Void, Void, Void> loadDataTask = new AsyncTask<Void, Void, Void>() {
		MyProgressBar mProgressBar = null;

		@Override
		protected void onPreExecute() {
			mProgressBar = new MyProgressBar(getActivity(), mRootView);
			mProgressBar.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			getAllImages();
			sortImages();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressBar.dismiss();
			if (mImageInfos.size() == 0) {
				tvEmpty.setVisibility(View.VISIBLE);
			} else {
				tvEmpty.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	private class ImageAdapter extends BaseAdapter {
		private Context context;
		private List<ImageInfo> imageInfos;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private DisplayImageOptions options;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ImageAdapter(Context context, List<ImageInfo> imageInfos) {
			this.context = context;
			this.imageInfos = imageInfos;
			// The same thumbnail drawable stands in while loading, for an empty URI and on
			// failure; bitmaps are cached in memory only.
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.camera_thumbnail).showImageForEmptyUri(R.drawable.camera_thumbnail).showImageOnFail(R.drawable.camera_thumbnail)
					.cacheInMemory().build();
		}

		@Override
		public int getCount() {
			return imageInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return imageInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageInfo imageInfo = imageInfos.get(position);
			ViewHolder holder;
			// Recycled cells reuse the ViewHolder stored in their tag, which avoids another
			// findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.photo_grid_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.cuepointListItemThumbnail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			imageLoader.displayImage(imageInfo.uri, holder.imageView, options, animateFirstListener);
			return convertView;
		}

		class ViewHolder {
			public ImageView imageView;
		}
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so the record of shown URIs is shared by all listener instances and outlives the
		 * fragment.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URI seen for the first time fades in over 500 ms; afterwards the bitmap is set
				// directly, so scrolling back does not replay the animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
				} else {
					imageView.setImageBitmap(loadedImage);
				}
				displayedImages.add(imageUri);
			}
		}
	}

	// Newest images first; null entries are placed after the others
	private class ImageInfoComparator implements Comparator<ImageInfo> {

		public int compare(ImageInfo lhs, ImageInfo rhs) {
			int result = 1;
			if (rhs == null) {
				result = -1;
			} else if (lhs == null) {
				result = 1;
			} else {
				// With lhs modified at 100 and rhs at 200, l is 100, so the result is 1 and rhs,
				// the newer file, sorts first.
				long l = rhs.lastModifed - lhs.lastModifed;
				if (l == 0) {
					result = 0;
				} else if (l > 0) {
					result = 1;
				} else {
					result = -1;
				}
			}
			return result;
		}
	}

	private class ImageInfo {
		public String path;
		public String name;
		public String uri;
		/**
		 * Milliseconds since the epoch, as returned by File.lastModified.
		 */
		public long lastModifed;
		public DeviceInfo device;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the URI is passed on; the viewer is not told which device the image came from.
		ImageInfo imageInfo = mImageInfos.get(position);
		Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
		intent.putExtra("uri", imageInfo.uri);
		startActivity(intent);
	}

	private boolean mDataLoaded = false;
}
