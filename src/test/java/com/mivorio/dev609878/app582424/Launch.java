/*
 * Boots either MainActivity or the screen named by -Dscreen, with native graphics at 360x640 dp
 * xhdpi. First it registers binders for AudioService and AudioCacheService, so the screen's
 * bindService calls reach live instances. runStartedServices then does the system's part for
 * whatever the screen started. The decor is measured and laid out at 720x1280, and print walks the
 * visible view tree, writing each non-empty text. The screenshot, when asked for, is drawn from
 * that same laid-out decor.
 */
package com.mivorio.dev609878.app582424;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the launcher, or with -Dscreen=NAME that screen, and prints
 * the text it shows. -Dscreenshot=FILE also writes a PNG of the screen. Run with
 * `mvn -q test -Dtest=Launch`; plain `mvn test` skips it (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
	@Test
	public void start() throws Exception {
		// An empty value, the default, selects the launcher.
		String screen = System.getProperty("screen", "");
		// As the host would, start the services the screens bind to and hand over their binders.
		Application app = RuntimeEnvironment.getApplication();
		Service audioService = Robolectric.buildService(AudioService.class).create().get();
		// AudioService is matched by component alone, while AudioCacheService is also matched by
		// the intent; each gets the binder its onBind returns for a null intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
		Service cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		Activity activity;
		if (screen.isEmpty()) {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		} else {
			// The name is resolved in MainActivity's package, so -Dscreen takes a simple class
			// name such as Audio623104; asSubclass throws if the class is not an Activity.
			Class<? extends Activity> type = Class.forName(MainActivity.class.getPackage().getName() + "." + screen)
					.asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, new Intent()).setup().get();
		}
		runStartedServices(app, (AudioService) audioService, (AudioCacheService) cacheService);
		View decor = activity.getWindow().getDecorView();
		// 720x1280 px is the configured 360x640 dp at xhdpi's factor of 2, measured exactly so the
		// printed size and the screenshot match that configuration.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		System.out.println("== screen of " + activity.getClass().getSimpleName() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
		print(decor);
		String screenshot = System.getProperty("screenshot", "");
		if (!screenshot.isEmpty()) {
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File file = new File(screenshot).getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screenshot " + file + " (" + file.length() + " bytes)");
		}
	}

	/** Runs the services the screen started, as the system would: the intent services' work, the others' start commands. */
	private static void runStartedServices(Application app, AudioService audioService, AudioCacheService cacheService) throws Exception {
		// onHandleIntent is protected, so it is called by reflection; the one Method taken from
		// IntentService serves every subclass.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		shadowOf(Looper.getMainLooper()).idle();
		// At most 50 intents are handled, so services that keep starting one another cannot loop
		// forever; an intent queued while one is handled is picked up in a later round.
		for (int round = 0; round < 50; round++) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				break;
			}
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Intents for any other service class, and AudioCacheService intents without an
			// action, are taken off the queue and dropped.
			if (IntentService.class.isAssignableFrom(type)) {
				handle.invoke(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get(), intent);
			} else if (type == AudioService.class) {
				// round + 1 gives each start a distinct, positive startId.
				audioService.onStartCommand(intent, 0, round + 1);
			} else if (type == AudioCacheService.class && intent.getAction() != null) {
				cacheService.onStartCommand(intent, 0, round + 1);
			}
			// Idling after each job delivers what it posted before the next intent is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields also print, being TextViews; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
