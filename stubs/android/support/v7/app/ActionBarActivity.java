/*
 * Stand-in for appcompat-v7's ActionBarActivity (android.support.v7.app), which no registry
 * serves here. It is support-v4's FragmentActivity with the platform action bar as its
 * support action bar: only the member the app calls.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
