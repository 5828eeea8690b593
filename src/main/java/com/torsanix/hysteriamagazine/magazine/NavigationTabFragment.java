/*
 * Inflates the row of tab buttons and sets the hosting activity as the click listener of each
 * direct child. The host must therefore implement View.OnClickListener, or the cast throws
 * ClassCastException.
 */
package com.torsanix.hysteriamagazine.magazine;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnoza.hysteriamagazine.R;

/**
 * The main screen's tab buttons over the reader; a click goes to the activity.
 */
public class NavigationTabFragment extends Fragment {

	public static String TAG = "NavigationTabFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		ViewGroup tabs = (ViewGroup) inflater.inflate(R.layout.navigation_tabs, container, false);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Only direct children get the listener, so nested views inside a tab do not.
			tabs.getChildAt(i).setOnClickListener((View.OnClickListener) getActivity());
		}
		return tabs;
	}
}
