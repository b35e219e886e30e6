/*
 * Checks ExtensionFilter and CacheClearer. The filter accepts folders and names ending in a listed
 * extension whatever their case, and clearing deletes thumbnails from the external tempCache
 * folder.
 */
package com.pelvino.triton.filecache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The file picker's type filter and the clearing of its thumbnail cache. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerRulesTest {

    @Test
    public void filterKeepsFoldersAndMatchingFilesWhateverTheCaseOfTheirName() throws Exception {
        File dir = Files.createTempDirectory("picker").toFile();
        new File(dir, "albums").mkdir();
        ExtensionFilter audio = new ExtensionFilter(new String[]{".mp3", ".wav"});

        // "albums" exists as a folder, so it is accepted even though it has no listed extension.
        assertTrue(audio.accept(dir, "albums"));
        // Uppercase "SONG.MP3" still matches ".mp3".
        assertTrue(audio.accept(dir, "SONG.MP3"));
        assertFalse(audio.accept(dir, "notes.txt"));
    }

    @Test
    public void clearingTheCacheRemovesItsThumbnailsAndNeedsNoCacheFolder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The first clear runs before tempCache exists and must not throw.
        new CacheClearer(activity).clearCache();

        // tempCache under the activity's external files dir is where the cleared thumbnails are
        // kept.
        File cache = new File(activity.getExternalFilesDir(null), "tempCache");
        File thumbnail = new File(cache, "0a1b.png");
        cache.mkdirs();
        Files.write(thumbnail.toPath(), new byte[3]);
        new CacheClearer(activity).clearCache();

        assertFalse(thumbnail.exists());
    }
}
