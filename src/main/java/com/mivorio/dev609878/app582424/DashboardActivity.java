/*
 * Abstract base for dashboard screens in which subclasses decide whether to hide the action bar
 * and whether to show banner ads. On creation it either hides the action bar or finds its own
 * position among the dashboard activity class names, then loads a banner if wanted and refreshes
 * ads. The options menu adds a share action, which is handled here; other items go to
 * MenuActionHandler before the superclass.
 */
package com.mivorio.dev609878.app582424;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity {
	/**
	 * Stays -1 when the action bar is hidden or no listed name matches this class.
	 */
	int dashboardIndex = -1;
	private ImageView headerImageView;

	protected abstract boolean shouldHideActionBar();

	protected abstract boolean shouldShowAds();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (shouldHideActionBar()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} else {
			// determine index of this activity among the dashboard activities, -1 if not found
			if (dashboardIndex == -1) {
				String[] dashboardActivityClassNames = getDashboardActivityClassNames();
				String className = getClass().getName();
				// Listed names are relative to the package: with package a.b, a listed "Main"
				// matches only class a.b.Main.
				String moduleName = getPackageName() + ".";
				dashboardIndex = -1;
				for (int n = 0, cnt = dashboardActivityClassNames.length; n < cnt; ++n) {
					String classPath = moduleName + dashboardActivityClassNames[n];
					if (className.equals(classPath)) {
						dashboardIndex = n;
						break;
					}
				}
			}
		}

		if (shouldShowAds()) {
			// fill the content ad layout with ads
			LinearLayout layout = findViewById(R.id.contentAdLayout);
			AdManager.loadBanner(this, layout);
		}

		// Called whether or not this screen shows ads.
		AdManager.refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (inflater != null) {
			inflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// Added in code after the menu resource is inflated, with a fixed icon and always shown in
		// the bar.
		MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (menuItem != null) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the image drawables and the reference after the activity is destroyed.
		if (headerImageView != null) {
			headerImageView.setImageDrawable(null);
			headerImageView.setBackgroundDrawable(null);
			headerImageView = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Share is handled first, then MenuActionHandler; returning true marks the item as
		// consumed.
		if (itemId == R.id.share) {
			Intent shareIntent = IntentHelper.createShareIntent(this);
			startActivity(shareIntent);
			return true;
		}
		if (MenuActionHandler.handleOptionsItem(this, item)) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
