/*
 * Runs every numbered playlist manager intent service through expand, save, load, 404,
 * unreadable-file and cancel cases, and checks the local broadcasts and stored status each one
 * gives. open() sets the shared fields manager and prefix, registers the receiver and installs an
 * unexpanded playlist, and call(), run(), expandIntent() and actions() all read those fields, so
 * open() must come before them and close() must unregister before the next manager is opened. The
 * receiver fills received, and run() idles the main looper after each handled intent so the
 * broadcasts have arrived before the assertions read them. Static helpers are found through
 * call(), which matches the return type and the parameter types.
 */
package com.mivorio.dev609878.app582424;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives each of the 66 playlist managers through EXPAND of Audio623104's arrays (their last entry
 * an M3U list on this machine), SAVE and LOAD, and reads their broadcasts. Each manager names its
 * static playlist, status and load-intent helpers its own way, so they are found by signature.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   /**
    * Extra names share this one fixed prefix for every manager, unlike the action prefix, which
    * open() reads per manager.
    */
   private static final String EXTRA = "com.mivorio.dev609878.app582424.PlaylistManager.extra.";

   private final Application app = RuntimeEnvironment.getApplication();
   private final List<Intent> received = new ArrayList<>();
   /**
    * Set by open() and read by every helper below, so the tests only work on one manager at a
    * time.
    */
   private Class<? extends IntentService> manager;
   private String prefix;

   @Test
   public void everyManagerExpandsTheM3uEntrySavesAndLoadsItBack() throws Exception {
      // The server binds port 8000, the host of the remote entry, and the finally stops it so the
      // next test can bind the same port.
      HttpServer server = ScreenServices.serveAudio(app);
      try {
         for (Class<? extends IntentService> type : managers()) {
            String name = open(type);
            // With save set, the manager sends two broadcasts in order, expanded then saved, which
            // actions() joins as "PLAYLIST_EXPANDED PLAYLIST_SAVED".
            run(expandIntent(true));
            assertEquals(name, "PLAYLIST_EXPANDED PLAYLIST_SAVED", actions());
            // The id given to the unexpanded playlist in open() has to survive the expansion into
            // the broadcast.
            assertEquals(name, name + "/playlist", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertExpanded(name);

            received.clear();
            // The static method taking a Playlist sets the manager's current playlist; passing
            // null clears it, so the check after the load proves the tracks came from the saved
            // file.
            call(void.class, new Class<?>[] {Playlist.class}, (Object)null);
            // The static (Context, String) method builds the load intent; name + ".json" is the
            // file that expandIntent told the manager to save.
            run((Intent)call(Intent.class, new Class<?>[] {Context.class, String.class}, app, name + ".json"));
            assertEquals(name, "PLAYLIST_LOADED", actions());
            assertExpanded(name);

            received.clear();
            // A name that was never written gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
            run((Intent)call(Intent.class, new Class<?>[] {Context.class, String.class}, app, "missing.json"));
            assertEquals(name, "PLAYLIST_NOT_LOADED", actions());
            assertEquals(name, "NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
            close();
         }
      } finally {
         server.stop(0);
      }
   }

   @Test
   public void everyManagerReportsA404OfTheM3uEntryAsAnError() throws Exception {
      // A server with no context answers 404 to every request.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
      server.start();
      try {
         for (Class<? extends IntentService> type : managers()) {
            String name = open(type);
            run(expandIntent(false));
            assertEquals(name, "ERROR", actions());
            assertEquals(name, "ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            // The static method taking a ContextWrapper reads the status the manager stored, which
            // must agree with the one it broadcast.
            assertEquals(name, PlaylistStatus.ERROR_EXPANDING,
                  call(PlaylistStatus.class, new Class<?>[] {ContextWrapper.class}, app));
            close();
         }
      } finally {
         server.stop(0);
      }
   }

   @Test
   public void everyManagerReportsAnUnreadableFileAndACancelOnce() throws Exception {
      // Failures are collected rather than asserted at once, so one run reports every manager that
      // differs.
      List<String> wrong = new ArrayList<>();
      try (java.io.OutputStream out = app.openFileOutput("unreadable.json", Context.MODE_PRIVATE)) {
         out.write("not a playlist".getBytes("UTF-8"));
      }
      for (Class<? extends IntentService> type : managers()) {
         String name = open(type);
         run((Intent)call(Intent.class, new Class<?>[] {Context.class, String.class}, app, "unreadable.json"));
         // outcome() joins the broadcast actions, the first broadcast's STATUS and the stored
         // status, so an unreadable file must give one PLAYLIST_NOT_LOADED and ERROR_LOADING in
         // both places.
         if (!"PLAYLIST_NOT_LOADED ERROR_LOADING ERROR_LOADING".equals(outcome())) {
            wrong.add(name + " unreadable file");
         }

         received.clear();
         // One instance is built so that the cancel, delivered through onStartCommand, and the
         // expand that follows run on the same service.
         IntentService service = Robolectric.buildIntentService(manager).create().get();
         service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
         ScreenServices.handle(service, expandIntent(false));
         shadowOf(Looper.getMainLooper()).idle();
         // The expand after the cancel must end in a single ERROR broadcast, with
         // CANCELLED_EXPANDING broadcast and stored.
         if (!"ERROR CANCELLED_EXPANDING CANCELLED_EXPANDING".equals(outcome())) {
            wrong.add(name + " cancel");
         }
         close();
      }
      assertEquals(new ArrayList<String>(), wrong);
   }

   /** Audio6231NN_PlaylistManager for every number that has one. */
   private static List<Class<? extends IntentService>> managers() {
      List<Class<? extends IntentService>> found = new ArrayList<>();
      // Numbers 4 to 72 give 69 candidates; %02d pads them, so 4 looks up
      // Audio623104_PlaylistManager.
      for (int n = 4; n <= 72; n++) {
         try {
            found.add(Class.forName(String.format("com.mivorio.dev609878.app582424.Audio6231%02d_PlaylistManager", n))
                  .asSubclass(IntentService.class));
         } catch (ClassNotFoundException e) {
            // no manager of that number
         }
      }
      // Guards against a lookup that silently found fewer managers than exist.
      assertEquals(66, found.size());
      return found;
   }

   /**
    * Takes the manager on: listens to its broadcasts (its prefix read from its load intent) and
    * hands it an unexpanded playlist. Returns the manager's screen name, Audio6231NN.
    */
   private String open(Class<? extends IntentService> type) throws Exception {
      manager = type;
      // A load intent for a throwaway name is built only to read its action; that action ends in
      // "action.LOAD", and cutting that suffix off leaves the manager's own prefix.
      String action = ((Intent)call(Intent.class, new Class<?>[] {Context.class, String.class}, app, "x")).getAction();
      prefix = action.substring(0, action.length() - "action.LOAD".length());
      IntentFilter filter = new IntentFilter();
      for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
         filter.addAction(prefix + "broadcast." + b);
      }
      // An IntentFilter rejects an intent that carries a category it does not list, so the default
      // category is added for broadcasts that carry it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
      // Drops anything left over from the previous manager.
      received.clear();
      // For example, Audio623104_PlaylistManager gives Audio623104.
      String name = type.getSimpleName().replace("_PlaylistManager", "");
      Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander(app);
      unexpanded.id = name + "/playlist";
      // The playlist is built with only an id and no tracks, and EXPAND then fills it from the
      // arrays in expandIntent.
      call(void.class, new Class<?>[] {Playlist.class}, unexpanded.build());
      return name;
   }

   private void close() {
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
   }

   /**
    * Kept in a field so close() unregisters the same instance that open() registered.
    */
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         received.add(intent);
      }
   };

   private Intent expandIntent(boolean save) {
      Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
      // Every manager gets Audio623104's arrays, so one expected result in assertExpanded holds
      // for all of them.
      expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio623104_track_files);
      expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio623104_track_titles);
      expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio623104_track_descriptions);
      expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio623104_track_types);
      // The filename is built from the class name in the same way as name + ".json" in the load
      // step.
      expand.putExtra(EXTRA + "FILENAME", manager.getSimpleName().replace("_PlaylistManager", ".json"));
      expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
      return expand;
   }

   /** The M3U entry, the fifth, gave way to the list's one track. */
   private void assertExpanded(String name) throws Exception {
      // The no-argument static method that returns a Playlist reads the manager's current
      // playlist.
      Playlist playlist = (Playlist)call(Playlist.class, new Class<?>[0]);
      // The size stays at five because the M3U entry at index 4 is replaced by the single track
      // its list holds.
      assertEquals(name, 5, playlist.size());
      assertEquals(name, "http://127.0.0.1:8000/audio/track1.wav", playlist.getItem(4).uri);
      assertEquals(name, "Playlist track", playlist.getItem(4).title);
   }

   private void run(Intent intent) throws Exception {
      // handle() builds a new service for each intent, so anything kept between intents has to
      // live in the manager's static state.
      ScreenServices.handle(manager, intent);
      shadowOf(Looper.getMainLooper()).idle();
   }

   private String actions() {
      StringBuilder names = new StringBuilder();
      for (Intent i : received) {
         // For example, an action of prefix + "broadcast.ERROR" is listed as ERROR.
         names.append(names.length() > 0 ? " " : "").append(i.getAction().substring((prefix + "broadcast.").length()));
      }
      return names.toString();
   }

   /** The broadcasts' actions, the first one's status and the status the manager stored. */
   private String outcome() throws Exception {
      // With no broadcast, the middle word is the text "null".
      return actions() + " " + (received.isEmpty() ? null : received.get(0).getStringExtra(EXTRA + "STATUS"))
            + " " + call(PlaylistStatus.class, new Class<?>[] {ContextWrapper.class}, app);
   }

   /** Calls the manager's static method of that return and parameter types. */
   private Object call(Class<?> returns, Class<?>[] params, Object... args) throws Exception {
      // The first match is returned, and getDeclaredMethods has no fixed order, so each manager
      // needs exactly one static method for each signature used; synthetic methods are skipped.
      for (Method m : manager.getDeclaredMethods()) {
         if (Modifier.isStatic(m.getModifiers()) && !m.isSynthetic() && m.getReturnType() == returns
               && Arrays.equals(m.getParameterTypes(), params)) {
            m.setAccessible(true);
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(manager.getSimpleName() + " " + returns + " " + Arrays.toString(params));
   }
}
