package com.mivorio.dev609878.app582424;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio623135, 37, 38 and 42: each opens with its playlist listed, plays its first track through
 * AudioService from the play button, and shows the track-info dialog from the context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroupDTest {
	private static final Class<?>[] SCREENS = { Audio623135.class, Audio623137.class, Audio623138.class, Audio623142.class };

	@Before
	public void everyTrackPlays() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	@Test
	public void eachScreenListsPlaysAndShowsTrackInfo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<?> screen : SCREENS) {
			String name = screen.getSimpleName();
			AudioService service = Robolectric.buildService(AudioService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
			RecyclerView list = activity.findViewById(R.id.recycler);
			assertEquals(name + " lists its tracks", titles.length, list.getAdapter().getItemCount());

			activity.findViewById(R.id.play).performClick();
			Intent play = nextServiceIntent(app, AudioService.ACTION_PLAY);
			assertNotNull(name + " asks the service to play", play);
			service.onStartCommand(play, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(name + " plays", service.isPlaying());
			assertEquals(name + " plays its first track", titles[0], service.getCurrentItem().title);

			RoboMenuItem trackInfo = new RoboMenuItem(0);
			trackInfo.setGroupId(6);
			activity.onContextItemSelected(trackInfo);
			TextView title = waitForTrackInfoTitle();
			assertNotNull(name + " shows track info", title);
			assertEquals(name + " names the track", titles[0], title.getText().toString());

			ShadowDialog.reset();
			service.onDestroy();
		}
	}

	private static Intent nextServiceIntent(Application app, String action) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (action.equals(intent.getAction()))
				return intent;
		}
		return null;
	}

	/** The track-info tasks run in the background: wait for the dialog they end with. */
	private static TextView waitForTrackInfoTitle() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView title = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
			if (title != null)
				return title;
			Thread.sleep(20);
		}
		return null;
	}
}
