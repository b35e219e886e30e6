/*
 * Seeds the external storage root with two mp3 files and puts a one-byte file in tempCache. It
 * then opens the message tone setting and drives the picker, its options dialog and its sort
 * dialog, each fetched as Robolectric's latest dialog. order flattens the list into a string, so
 * both name order and size order can be checked by substring. clickSetting finds a Settings row by
 * its key.
 */
package com.pelvino.triton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ListView;

import com.pelvino.triton.filecache.FileItem;
import com.pelvino.triton.filecache.FilePickerDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The message tone setting opens the in-app file picker; its settings sort the files by size,
 * largest first, and clear the thumbnail cache.
 */
public class FilePickerTest extends AppTestBase {

    @Test
    public void sortsTheFilesBySizeAndClearsTheThumbnailCache() throws Exception {
        // A spinner reports its selection on layout, as on a device, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        File music = Environment.getExternalStorageDirectory();
        music.mkdirs();
        // The sizes of 10 and 5000 bytes are chosen so that name order (alarm, zen) and descending
        // size order (zen, alarm) are opposite. That is how the test tells the two sorts apart.
        Files.write(new File(music, "alarm.mp3").toPath(), new byte[10]);
        Files.write(new File(music, "zen.mp3").toPath(), new byte[5000]);
        signIn();
        // The file sits under getExternalFilesDir(null)/tempCache, and the cache option is
        // expected to delete it.
        File thumbnail = new File(main.getExternalFilesDir(null), "tempCache/old.png");
        thumbnail.getParentFile().mkdirs();
        Files.write(thumbnail.toPath(), new byte[1]);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        waitFor("the settings", SettingsFragment::isSettingsVisible);
        clickSetting(ChatHelper.SettingsKey.Notifications);
        clickSetting(ChatHelper.SettingsKey.Notifications_MsgNotificationTone);
        waitFor("the file picker", () -> FilePickerDialog.getInstance() != null && FilePickerDialog.getInstance().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(R.id.xfpevLvFileList);
        // endsWith checks only the tail of the list, so any entries listed before the two files do
        // not affect the result.
        waitFor("the files by name", () -> files.getAdapter() != null && order(files).endsWith("alarm.mp3 zen.mp3 "));
        picker.findViewById(R.id.xfpevBtnFilter).performClick();
        picker.findViewById(R.id.xfpevBtnFilter).performClick(); // off again: the spinner's filter applies
        waitFor("the audio files again", () -> order(files).endsWith("alarm.mp3 zen.mp3 "));

        picker.findViewById(R.id.xfpevIvSetting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.xfpoTvSortBy).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        // Choosing Size and then the descending button sets the sort that the next wait checks.
        sort.findViewById(R.id.xfpsdRlCtvSize).performClick();
        sort.findViewById(R.id.xfpspwDesBtn).performClick();
        waitFor("the files by size", () -> order(files).contains("zen.mp3 alarm.mp3 "));

        picker.findViewById(R.id.xfpevIvSetting).performClick();
        // Clearing the cache is checked at once, with no idle: the file must be gone and the toast
        // shown by the time performClick returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.xfpoTvCache).performClick();
        assertFalse(thumbnail.exists());
        assertTrue(ShadowToast.showedToast("Cache cleared successfully."));
    }

    /** The names the list shows, in order, each followed by a space. */
    private static String order(ListView list) {
        // For the seeded files in name order this yields "alarm.mp3 zen.mp3 ", with a trailing
        // space after each name.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((FileItem) list.getAdapter().getItem(i)).getFile().getName()).append(' ');
        }
        return names.toString();
    }

    /**
     * Looks up the Settings list on MainActivity's instance and clicks the first row whose key
     * matches, passing the position as the id, then idles 300 ms. If no row matches, it throws an
     * AssertionError that names the key.
     */
    private static void clickSetting(ChatHelper.SettingsKey key) {
        ListView list = MainActivity.getInstance().findViewById(R.id.settingsfLvContacts);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ChatHelper.SettingsItem) list.getAdapter().getItem(i)).key == key) {
                list.performItemClick(null, i, i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }
}
