/*
 * Full-screen image pager opened by the detail dialog. It reads the Intent's "bundle" extra, which
 * holds the gallery list under Magazine.key_image_gallery and the tapped position under "index",
 * and opens the pager on that image.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.torsanix.hysteriamagazine.entity.ImageUrls;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.selnoza.hysteriamagazine.R;

import java.util.ArrayList;

public class ImageGalleryActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.fragment_image_gallery);
		Bundle galleryBundle = getIntent().getBundleExtra("bundle");
		int index = galleryBundle.getInt("index");
		ArrayList<ImageUrls> gallery = (ArrayList<ImageUrls>) galleryBundle.getSerializable(Magazine.key_image_gallery);
		// The layout's view_pager is a CustomViewPager, and it is used here through the ViewPager
		// type.
		ViewPager view_pager = (CustomViewPager) findViewById(R.id.view_pager);
		ImageGalleryPagerAdapter adapter = new ImageGalleryPagerAdapter(this, gallery);
		view_pager.setAdapter(adapter);
		view_pager.setCurrentItem(index, true);
	}
	
}
