/*
 * Sets up every screen in a fixed order: onCreate sets the content view, then the title from
 * getActivityTitle, then fills ads when shouldShowAds allows; onPostCreate then applies colors
 * with none given. Screens change behavior by overriding these hooks, which here do nothing or
 * return defaults.
 */
package com.mivorio.dev609878.app582424;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen. onCreate sets the screen's content layout and title, then fills its ad
 * layout when the screen shows ads; the hooks below are what a screen overrides.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Decides whether a screen may show ads. A screen names its ad provider; "none" keeps the
	 * gate closed.
	 */
	public static class AdGate {
		public boolean isAllowed(Context context, String provider) {
			// Any provider name but "none" opens the gate once a context is given; a null provider
			// keeps it closed.
			return context != null && provider != null && !provider.equals("none");
		}
	}

	/** The title shown in the action bar. */
	protected String getActivityTitle() {
		return String.valueOf(getTitle());
	}

	/** The kind of screen ("Audio", "HTML", ...). */
	protected String getActivityType() {
		// Taken from the runtime class, so each subclass gets its own simple name without
		// overriding this.
		return getClass().getSimpleName();
	}

	/** The screens of the app, by simple class name. */
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Sets the content view; called first in onCreate. */
	protected void setContentLayout() {
	}

	protected boolean shouldShowAds() {
		return false;
	}

	/** Fills the screen's ad layout; called from onCreate when the screen shows ads. */
	public void refreshAds() {
	}

	/**
	 * Applies the screen's colors once its views exist. -1 stands for "no color given": the screen
	 * keeps or resolves its own.
	 */
	protected void applyColors(int backgroundColor, int foregroundColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes before title and ads, since refreshAds fills the ad layout that the
		// content view holds.
		setContentLayout();
		setTitle(getActivityTitle());
		if (shouldShowAds()) {
			refreshAds();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has finished and the views exist; the two -1 values leave each
		// screen to choose its own colors.
		applyColors(-1, -1);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its own menu with inflater; the
	 * result is what onCreateOptionsMenu returns (true shows the menu).
	 */
	public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Shows the string resource titleId as the screen's title. */
	protected void setActivityTitle(int titleId) {
		setTitle(titleId);
		ActionBar actionBar = getSupportActionBar();
		// A screen without an action bar only gets the window title.
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}
}
