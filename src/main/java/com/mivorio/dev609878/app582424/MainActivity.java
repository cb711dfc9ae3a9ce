/*
 * Makes the dashboard the launcher screen, keeping its action bar and turning ads off.
 */
package com.mivorio.dev609878.app582424;

/** The launcher: the dashboard, with its action bar and no ads. */
public class MainActivity extends DashboardActivity {
	@Override
	protected boolean shouldHideActionBar() {
		return false;
	}

	@Override
	protected boolean shouldShowAds() {
		return false;
	}
}
