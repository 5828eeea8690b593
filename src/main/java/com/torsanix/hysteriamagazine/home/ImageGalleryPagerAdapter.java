/*
 * Feeds a ViewPager with one ImageView per gallery entry. Each view loads the large image scaled
 * to the screen size, with the placeholder drawable from the shared ImageLoader. Each page is its
 * own key: isViewFromObject compares by identity, and destroyItem removes that same view from the
 * container.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torsanix.hysteriamagazine.entity.ImageUrls;
import com.torsanix.hysteriamagazine.utils.Display;
import com.torsanix.hysteriamagazine.utils.ImageLoader;
import com.selnoza.hysteriamagazine.R;

import java.util.ArrayList;

/**
 * One page a gallery image, loaded with ImageLoader.
 */
public class ImageGalleryPagerAdapter extends PagerAdapter {

	private Activity activity;
	private ArrayList<ImageUrls> gallery;
	private ImageLoader downloader;

	public ImageGalleryPagerAdapter(Activity activity, ArrayList<ImageUrls> gallery) {
		this.activity = activity;
		this.gallery = gallery;
		downloader = new ImageLoader(activity, R.drawable.no_image_placeholder);
	}

	@Override
	public int getCount() {
		// A null gallery yields zero pages instead of throwing.
		return gallery == null ? 0 : gallery.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		String url = gallery.get(position).getLarge();
		// Concatenating with "" turns a null URL into the text "null", so the tag is never null.
		imageView.setTag("" + url);
		// The screen's full pixel width and height are passed as the target size of the decoded
		// image.
		downloader.DisplayImage(url, activity, imageView, Display.getWidthPixels(activity), Display.getHeightPixels(activity));
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
