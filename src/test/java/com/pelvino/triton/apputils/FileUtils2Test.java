/*
 * Exercises the file helpers on real files in a temporary folder. It covers size validation
 * against MessageHelper.maxFileSizeBytes, readable sizes and durations, and deletion of a
 * picture's custom thumbnail from the temp dir.
 */
package com.pelvino.triton.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import com.pelvino.triton.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file checks and labels the attachment, voicemail and video screens show. */
@RunWith(RobolectricTestRunner.class)
public class FileUtils2Test {

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so no files carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        MainActivity.setAppName("Triton", false);
    }

    /**
     * An attachment is refused when empty or over the account's limit; the bubble shows its size.
     * Deleting a picture's custom thumbnail deletes that picture's own, not another one.
     */
    @Test
    public void attachmentSizeIsCheckedAgainstTheLimitAndShown() throws Exception {
        File empty = folder.newFile("empty.pdf");
        File doc = folder.newFile("doc.pdf");
        // 1536 bytes is 1.5 × 1024, which formatSize shows below as "1.5 KB". It also passes
        // validation under the default limit.
        Files.write(doc.toPath(), new byte[1536]);
        assertEquals("Invalid file", FileUtils2.validateFileSize(empty.getPath()));
        assertNull(FileUtils2.validateFileSize(doc.getPath()));
        // maxFileSizeBytes is shared static state, so the limit is restored in finally; otherwise
        // a failed assertion would leave the 1000-byte limit in place for later tests.
        int limit = MessageHelper.maxFileSizeBytes;
        try {
            MessageHelper.maxFileSizeBytes = 1000;
            assertEquals("File size is higher than limits", FileUtils2.validateFileSize(doc.getPath()));
        } finally {
            MessageHelper.maxFileSizeBytes = limit;
        }
        assertEquals("1.5 KB", FileUtils2.formatSize(doc.length()));
        // Below 1024 the size stays in plain bytes.
        assertEquals("999 B", FileUtils2.formatSize(999));

        File thumbs = new File(FileUtils2.getTempDir());
        // mkdirs makes sure the temp dir exists before the thumbnails are written into it.
        thumbs.mkdirs();
        File otherThumb = new File(thumbs, "thumb_custompicb1.png");
        File ownThumb = new File(thumbs, "thumb_custompicb2.png");
        Files.write(otherThumb.toPath(), new byte[16]);
        Files.write(ownThumb.toPath(), new byte[16]);
        // The picture sits in a different folder from the thumbnails. Only its file name,
        // custompicb2, ties it to thumb_custompicb2.png.
        String picture = new File(folder.getRoot(), "custompicb2.jpg").getPath();
        assertTrue(FileUtils2.deleteFoundCustomThumb(picture));
        assertFalse(ownThumb.exists());
        // A second call finds nothing left and returns false, and the thumbnail for custompicb1 is
        // never touched.
        assertFalse(FileUtils2.deleteFoundCustomThumb(picture));
        assertTrue(otherThumb.exists());
    }

    @Test
    public void durationsShowMinutesAndSecondsAndHoursOnlyWhenReached() {
        // Durations are in milliseconds. 5,400 ms truncates to 5 s ("0:05"), and 3,723,000 ms is 1
        // h 2 min 3 s ("1:02:03").
        assertEquals("0:05", FileUtils2.formatDuration(5_400));
        assertEquals("2:03", FileUtils2.formatDuration(123_000));
        assertEquals("1:02:03", FileUtils2.formatDuration(3_723_000));
        // Zero gets its own "00:00" form, unlike the "0:05" shown for other short durations.
        assertEquals("00:00", FileUtils2.formatDuration(0));
    }
}
