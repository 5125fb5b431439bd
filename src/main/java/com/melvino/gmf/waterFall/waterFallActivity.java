package com.melvino.gmf.waterFall;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Waterfall (瀑布流) image wall helper, not an Activity: it fills the given container with columns of
 * images from an assets folder, a page at a time, loading the next page when the ScrollView nears
 * its bottom. Images are decoded off the UI thread; the progress bar and load text show while a
 * page loads.
 */
public class waterFallActivity {

	static final int COLUMN_COUNT = 3;
	static final int PAGE_SIZE = 12;
	/** Load the next page when less than this many pixels are left below the visible part. */
	static final int BOTTOM_DISTANCE_DP = 200;

	private final Activity activity;
	private final String assetDir;
	private final int scrollViewId, containerId, progressBarId, loadTextId;

	private ScrollView scrollView;
	private LinearLayout container;
	private ProgressBar progressBar;
	private TextView loadText;

	private final List<LinearLayout> columns = new ArrayList<LinearLayout>();
	private int[] columnHeights = new int[COLUMN_COUNT];
	private final List<String> imageNames = new ArrayList<String>();
	private int nextIndex = 0;
	private boolean loading = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public waterFallActivity(Activity activity, String assetDir, int scrollViewId, int containerId,
			int progressBarId, int loadTextId) {
		this.activity = activity;
		this.assetDir = assetDir;
		this.scrollViewId = scrollViewId;
		this.containerId = containerId;
		this.progressBarId = progressBarId;
		this.loadTextId = loadTextId;
	}

	/** Finds the views, builds the columns and watches the scroll position. */
	public void initView() {
		scrollView = (ScrollView) activity.findViewById(scrollViewId);
		container = (LinearLayout) activity.findViewById(containerId);
		progressBar = (ProgressBar) activity.findViewById(progressBarId);
		loadText = (TextView) activity.findViewById(loadTextId);

		container.setOrientation(LinearLayout.HORIZONTAL);
		container.removeAllViews();
		columns.clear();
		columnHeights = new int[COLUMN_COUNT];
		for (int i = 0; i < COLUMN_COUNT; i++) {
			LinearLayout col = new LinearLayout(activity);
			col.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			container.addView(col, lp);
			columns.add(col);
		}
		showLoading(false);

		scrollView.getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						checkBottom();
					}
				});
	}

	/** Lists the images in the assets folder and loads the first page. */
	public void initImage() {
		imageNames.clear();
		nextIndex = 0;
		try {
			String[] names = activity.getAssets().list(assetDir);
			if (names != null) {
				for (String n : names) {
					String lower = n.toLowerCase();
					if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
							|| lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".bmp")) {
						imageNames.add(n);
					}
				}
			}
		} catch (Exception e) {
		}
		if (imageNames.isEmpty()) {
			loadText.setText("没有图片");
			loadText.setVisibility(View.VISIBLE);
			return;
		}
		loadNextPage();
	}

	/** Loads the next page when the visible part of the scroll view is close to its end. */
	void checkBottom() {
		if (loading || nextIndex >= imageNames.size() || scrollView.getChildCount() == 0) {
			return;
		}
		int contentHeight = scrollView.getChildAt(0).getHeight();
		int visibleBottom = scrollView.getScrollY() + scrollView.getHeight();
		int distance = (int) (BOTTOM_DISTANCE_DP * activity.getResources().getDisplayMetrics().density);
		if (contentHeight - visibleBottom <= distance) {
			loadNextPage();
		}
	}

	void loadNextPage() {
		if (loading || nextIndex >= imageNames.size()) {
			return;
		}
		loading = true;
		showLoading(true);
		final int from = nextIndex;
		final int to = Math.min(imageNames.size(), from + PAGE_SIZE);
		final List<String> page = new ArrayList<String>(imageNames.subList(from, to));
		final int columnWidth = columnWidth();
		final AssetManager assets = activity.getAssets();

		executor.execute(new Runnable() {
			@Override
			public void run() {
				final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				for (String name : page) {
					Bitmap b = decode(assets, assetDir + "/" + name, columnWidth);
					if (b != null) {
						bitmaps.add(b);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						nextIndex = to;
						if (!activity.isFinishing()) {
							for (Bitmap b : bitmaps) {
								addImage(b, columnWidth);
							}
						}
						loading = false;
						showLoading(false);
						// a short first page may not fill the screen: check again once laid out
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								checkBottom();
							}
						});
					}
				});
			}
		});
	}

	/** Decodes an asset image scaled down to about the column width; null when it can't be read. */
	static Bitmap decode(AssetManager assets, String path, int reqWidth) {
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			in = assets.open(path);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			while (reqWidth > 0 && opts.outWidth / (sample * 2) >= reqWidth) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = assets.open(path);
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Adds the image to the currently shortest column, scaled to the column width. */
	void addImage(Bitmap bmp, int columnWidth) {
		int shortest = 0;
		for (int i = 1; i < columnHeights.length; i++) {
			if (columnHeights[i] < columnHeights[shortest]) {
				shortest = i;
			}
		}
		int height = bmp.getWidth() > 0 ? columnWidth * bmp.getHeight() / bmp.getWidth() : columnWidth;
		int margin = (int) (2 * activity.getResources().getDisplayMetrics().density);

		ImageView iv = new ImageView(activity);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageBitmap(bmp);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lp.setMargins(margin, margin, margin, margin);
		columns.get(shortest).addView(iv, lp);
		columnHeights[shortest] += height + 2 * margin;
	}

	int columnWidth() {
		int w = container.getWidth();
		if (w <= 0) {
			w = activity.getResources().getDisplayMetrics().widthPixels;
		}
		return Math.max(1, w / COLUMN_COUNT);
	}

	void showLoading(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		loadText.setText(show ? "正在加载..." : "");
		loadText.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
