/*
 * Tests AudioCacheMap directly: saving to and loading from a private file, merging another map
 * into it, change reports, and path allocation. They also test how storage state decides whether
 * AudioCacheService may download. Listeners are plain fields set on the map. itemListener records
 * key=status strings in changes, and mapListener records file removals.
 */
package com.mivorio.dev609878.app582424;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules of the cache map: its file, merging two maps, change reports, paths; and the policy gate. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    Application app;
    /**
     * Filled by maps made through listened(). Each entry is key=status.
     */
    final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    AudioCacheMap listened() {
        AudioCacheMap map = new AudioCacheMap();
        map.itemListener = (key, status) -> changes.add(key + "=" + status);
        return map;
    }

    @Test
    public void fileRoundTripAndFailures() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://h/a.mp3", "/x/a.mp3");
        map.setMarked("http://h/a.mp3", true);
        map.setProgressAndStatus("http://h/a.mp3", 1234, CacheItem.CacheState.DOWNLOADED);
        map.setStatus("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        // A flag that is not cancelled lets the save complete.
        map.save(app, "c.dat", new CancelFlag());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "c.dat", new CancelFlag());
        CacheItem a = loaded.getItem("http://h/a.mp3");
        assertEquals("/x/a.mp3", a.fileName);
        assertTrue(a.marked);
        assertEquals(1234, a.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        // An entry with only a status also survives the round trip.
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("http://h/b.mp3"));

        // a cancelled save leaves the old file as it was
        CancelFlag cancelled = new CancelFlag();
        cancelled.cancel();
        // Saving an empty map with a cancelled flag must not overwrite the existing file.
        new AudioCacheMap().save(app, "c.dat", cancelled);
        AudioCacheMap again = new AudioCacheMap();
        // load also accepts a null flag.
        again.load(app, "c.dat", null);
        assertTrue(again.isCached("http://h/a.mp3"));

        try { new AudioCacheMap().load(app, "none.dat", null); fail(); } catch (FileNotFoundException expected) { }
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) { out.write("<html>".getBytes()); }
        // A corrupt file fails with an IOException other than FileNotFoundException, so callers
        // can tell a damaged file from a missing one.
        try { new AudioCacheMap().load(app, "bad.dat", null); fail(); } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
    }

    @Test
    public void mergeTakesMissingFilesAndDropsDuplicates() throws Exception {
        AudioCacheMap mine = listened();
        mine.setStatus("A", CacheItem.CacheState.STOPPED);
        File keep = new File(mine.getCacheDirectory(), "b.mp3");
        File dup = new File(mine.getCacheDirectory(), "b-1.mp3");
        keep.getParentFile().mkdirs();
        // Both files exist, so the merge has a real duplicate file to remove.
        assertTrue(keep.createNewFile() && dup.createNewFile());
        mine.setPath("B", keep.getPath());
        mine.setMarked("B", true);

        AudioCacheMap theirs = new AudioCacheMap();
        theirs.setPath("A", "a.mp3");
        theirs.setMarked("A", true);
        theirs.setStatus("A", CacheItem.CacheState.DOWNLOADED);
        // Both maps hold B under different files. Mine keeps its own, and the other file is
        // deleted and reported as key:file:true.
        theirs.setPath("B", dup.getPath());
        theirs.setMarked("B", true);
        theirs.setStatus("C", CacheItem.CacheState.QUEUED);
        List<String> deleted = new ArrayList<>();
        mine.mapListener = (key, file, ok) -> deleted.add(key + ":" + file + ":" + ok);
        changes.clear();

        mine.mergeFrom(theirs);
        assertTrue(mine.isCached("A"));
        // The other map's relative name "a.mp3" is resolved against the cache directory.
        assertEquals(new File(mine.getCacheDirectory(), "a.mp3").getPath(), mine.getFilePath("A"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, mine.getStatus("A"));
        assertEquals(keep.getPath(), mine.getFilePath("B"));
        assertTrue(keep.exists());
        assertFalse(dup.exists());
        assertEquals(List.of("B:" + dup.getPath() + ":true"), deleted);
        assertEquals(CacheItem.CacheState.QUEUED, mine.getStatus("C"));
        // Only entries whose state changed are reported, in merge order. B kept its state, so it
        // is absent.
        assertEquals(List.of("A=DOWNLOADED", "C=QUEUED"), changes);
    }

    @Test
    public void onlyRealChangesAreReportedAndPathsAreUnique() throws Exception {
        AudioCacheMap map = listened();
        map.setStatus("k", CacheItem.CacheState.PLAYING);
        // setStatus reports on every call, even when the state is the same again. setMarked and
        // setProgress report nothing here.
        map.setStatus("k", CacheItem.CacheState.PLAYING);
        map.setMarked("k", false);
        map.setProgress("k", 5);
        assertEquals(List.of("k=PLAYING", "k=PLAYING"), changes);

        String first = map.allocatePath("http://h/x/song.mp3");
        map.setPath("http://h/x/song.mp3", first);
        String second = map.allocatePath("http://other/y/song.mp3");
        assertNotEquals(first, second);
        // A second URL with the same file name gets a "-1" suffix, so two entries never share a
        // file.
        assertTrue(second.endsWith("song-1.mp3"));
        // Asking again for a URL that already has a path returns that path.
        assertEquals(first, map.allocatePath("http://h/x/song.mp3"));
    }

    @Test
    public void noDownloadWithoutWritableStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage counts as available but forbids downloads. The service then refuses
        // without showing a foreground notification.
        assertTrue(DeviceState.isStorageAvailable());
        assertFalse(CachePolicy.isDownloadAllowed());
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.download("http://127.0.0.1:1/a.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage disables the cache altogether.
        assertFalse(CachePolicy.isCacheEnabled());
    }

    @Test
    public void setItemActionSetsTheState() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // STATUS carries the state's enum name as a string.
        service.onStartCommand(new Intent("com.mivorio.dev609878.app582424.AudioCache.action.SET_ITEM")
                .putExtra("com.mivorio.dev609878.app582424.extra.FROM_URI", "http://h/a.mp3")
                .putExtra("com.mivorio.dev609878.app582424.extra.STATUS", "PAUSED"), 0, 1);
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem("http://h/a.mp3").state);
    }
}
