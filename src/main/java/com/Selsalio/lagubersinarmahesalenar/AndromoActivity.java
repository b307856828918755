/*
 * Base activity that runs a subclass's setContentView hook during onCreate, then hides the support
 * action bar or shows it, with the Up arrow only when isParentReachable allows it. An Up press
 * finds the parent through ParentChecker.findParent, which walks getParentClassNamesArray in order
 * and takes the first class that the package manager knows in this app. After creation,
 * onPostCreate reports an unknown toolbar colour and queues onDelayedAdLoad, so subclasses
 * override these defaults.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, shows the title in the
 * action bar and navigates Up to the first reachable parent named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether one of an activity's parents can be opened, for Up navigation. */
	public static class ParentChecker {
		/**
		 * The theme argument is not used, so the answer depends only on whether findParent finds a
		 * parent.
		 */
		public boolean isReachable(Activity activity, String theme) {
			return findParent(activity) != null;
		}

		static ComponentName findParent(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
				// The ComponentName takes this app's package, so each name is looked up as an
				// activity of this app.
				ComponentName parent = new ComponentName(activity, className);
				try {
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				} catch (PackageManager.NameNotFoundException e) {
					// not in this app: try the next one
				}
			}
			// Also reached when the array is empty, which is what getParentClassNamesArray returns
			// by default.
			return null;
		}
	}

	/** Sets the screen's layout; called from onCreate before the screen looks up its views. */
	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hook runs after super.onCreate and before the action bar is set up, so the
		// subclass's layout is in place when the bar is read.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// With the default isParentReachable of false, the Up arrow stays hidden.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/** Runs after the screen's own onCreate has inflated its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette is taken from an image here, so no swatch colour is known (-1).
		onToolbarSwatchReady(-1, -1);
		// Posting to the decor view runs the ad hook on a later pass of the main looper, after the
		// creation callbacks have returned.
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	/** Called once the toolbar colours are known; -1 means unknown. */
	protected void onToolbarSwatchReady(int toolbarBackColor, int iconColor) {
	}

	/** Called after the screen has shown, when ads may load. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The screen inflates its own items first; the base adds none. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ComponentName parent = ParentChecker.findParent(this);
			if (parent != null) {
				// CLEAR_TOP brings an existing instance of the parent forward and drops the
				// activities above it.
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// The screen finishes even when no parent was found, so Up still closes it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
