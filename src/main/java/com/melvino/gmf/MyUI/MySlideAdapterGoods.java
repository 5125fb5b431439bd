/*
 * List adapter for goods rows in a SlideListView: it fills each row's text fields from a map and
 * loads the row's picture asynchronously. The first time a row view is created, getView finds the
 * content views by id and lets the base class add the slide-menu views through setRightSlide. It
 * then stores the array as the view's tag, and recycled views reuse it. When binding, the last
 * content slot is treated as the image and the other slots as text, with the second text prefixed
 * by a price label.
 */
package com.melvino.gmf.MyUI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.R;
import com.melvino.gmf.syncView.SyncImageLoader;
import com.roamer.slidelistview.SlideListView;

import java.util.List;
import java.util.Map;

public class MySlideAdapterGoods extends MySlideAdapter {
	public MySlideAdapterGoods(Context context,
			List<Map<String, String>> data, int resource, String[] from,
			int[] to, String[] menuNames, String idField) {
		super(context, data, resource, from, to, menuNames, idField);
	}
	SlideListView slideListView;
	public void SetSlideListView(SlideListView slideListView){
		this.slideListView=slideListView;
	}
	SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {
		@Override
		public void onImageLoad(ImageView iv, Drawable drawable) {
			iv.setBackgroundDrawable(drawable);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onError(ImageView iv) {
			iv.setBackgroundResource(R.drawable.rc_item_bg);
		}
	};
	/**
	 * One loader per adapter, shared by every row it binds.
	 */
	SyncImageLoader syncImageLoader = new SyncImageLoader();
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null){
			v = createConvertView(position);
			// The to.length content views come first, followed by rightMenuNum menu slots that
			// setRightSlide fills.
			View[] views = new View[to.length + rightMenuNum];
			for(int i=0;i<to.length;i++){
				View tv = (View) v.findViewById(to[i]);
				views[i] = tv;
			}
			setRightSlide(views, v);
			v.setTag(views);
		}
		View[] holders = (View[]) v.getTag();
		int len = holders.length;
		for(int i=0;i<len - rightMenuNum;i++){
			// Every content slot except the last is cast to TextView; the last one, at index len -
			// rightMenuNum - 1, must be an ImageView.
			if(i<len - rightMenuNum-1){
				// Index 1 is the second from field, shown after the price label.
				if(i==1) {
					((TextView) holders[i]).setText("价格："+mData.get(position).get(from[i]));
				} else {
					((TextView) holders[i]).setText(mData.get(position).get(from[i]));
				}
				((TextView) holders[i]).setTag(mData.get(position).get(idField));
			}
			else{
				ImageView iv = (ImageView) holders[i];
				iv.setAdjustViewBounds(true);
				// The placeholder is set before loading, so a recycled row does not keep the
				// previous row's picture while the new one loads.
				iv.setBackgroundResource(R.drawable.rc_item_bg);
					String imgUrl = mData.get(position).get(from[i]);
				   // relative paths are resolved against the file server
				   if(imgUrl.indexOf("http")<0){
					   imgUrl=MyApp.getInstance().getFileUrl()+imgUrl;
				   }
					// imageLoadListener sets the loaded drawable as the background, or restores
					// the placeholder on error.
					syncImageLoader.loadImage(iv, position, imgUrl, imageLoadListener);
			}

		}
		setClickListener(holders);

		return v;
	}

}
