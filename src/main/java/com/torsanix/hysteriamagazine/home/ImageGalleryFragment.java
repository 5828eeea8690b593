/*
 * Fragment form of the image gallery. onCreate hides the action bar and the navigationTabs view
 * and builds the pager adapter from the "index" and Magazine.key_image_gallery arguments.
 * onCreateView opens the pager on that index. onDestroy shows the action bar and tabs again, so
 * hiding and restoring are tied to this fragment's life.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsanix.hysteriamagazine.entity.ImageUrls;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.selnoza.hysteriamagazine.R;

import java.util.ArrayList;

public class ImageGalleryFragment extends Fragment{
	public static String TAG =  "ImageGalleryFragment";
	private int index;
	private ImageGalleryPagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();
		activity.getActionBar().hide();
		// The tabs view is looked up in the host activity and may not exist in its layout, so its
		// visibility changes only when it is found.
		if(activity.findViewById(R.id.navigationTabs) != null){
			activity.findViewById(R.id.navigationTabs).setVisibility(View.GONE);
		}
		Bundle bundle = getArguments();
		index = bundle.getInt("index");
		ArrayList<ImageUrls> gallery = (ArrayList<ImageUrls>) bundle.getSerializable(Magazine.key_image_gallery);
		adapter = new ImageGalleryPagerAdapter(getActivity(), gallery);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_gallery, container, false);
		ViewPager viewPager = (CustomViewPager) view.findViewById(R.id.view_pager);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(index, true);
		return viewPager;	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// This restores what onCreate hid. It runs before super.onDestroy, while getActivity()
		// still refers to the host.
		Activity activity = getActivity();
		activity.getActionBar().show();
		if(activity.findViewById(R.id.navigationTabs) != null){
			activity.findViewById(R.id.navigationTabs).setVisibility(View.VISIBLE);
		}
		super.onDestroy();
	}
	
}
