/*
 * Checks MainActivity, the launcher: its recycler shows one row per class named in
 * R.array.activity_000_classes, each titled with the string <name>_activity_title, and its share
 * option hands a send intent to a chooser.
 */
package com.mivorio.dev609878.app582424;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	@Test
	public void launcherListsEveryScreenOfTheBuildByTitle() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] screens = activity.getResources().getStringArray(R.array.activity_000_classes);
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// The recycler is laid out by hand, 720 px wide and 100000 px tall, so every row is bound
		// and findViewByPosition finds each one, not only those that fit on a screen.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 720, 100000);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
		assertEquals(screens.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < screens.length; i++) {
			// Each row view is itself the TextView, as the cast at the comparison requires.
			View row = recycler.getLayoutManager().findViewByPosition(i);
			int titleId = activity.getResources().getIdentifier(screens[i] + "_activity_title", "string", activity.getPackageName());
			// getIdentifier returns 0 when no such string exists, so a listed screen without a
			// title fails here with its name.
			assertTrue(screens[i] + " has a title", titleId != 0);
			assertEquals(activity.getString(titleId), ((TextView) row).getText().toString());
		}
	}

	@Test
	public void shareFromTheOptionsMenuGivesAShareIntent() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.share) != null);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent travels inside the chooser as its EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_name)));
	}
}
