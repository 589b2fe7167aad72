/*
 * Checks the app's standalone helpers on fixed inputs: duration text, the remote-path rule, two
 * file-size formats and turning a MediaStore cursor into MediaObject items. Each test compares
 * exact strings or fields, so any change in rounding, digit grouping or choice of unit fails here.
 */
package prirenor.nnb.mediadev.videoplayer;

import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import prirenor.nnb.mediadev.videoplayer.views.model.MediaObject;
import prirenor.nnb.mediadev.videoplayer.views.utils.MediaType;
import prirenor.nnb.mediadev.videoplayer.views.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static prirenor.nnb.mediadev.videoplayer.player.HelperMethods.isRemotePath;
import static prirenor.nnb.mediadev.videoplayer.player.HelperMethods.secondsToDuration;
import static prirenor.nnb.mediadev.videoplayer.views.activity.ViewFiles.bytes2kb;
import static prirenor.nnb.mediadev.videoplayer.views.activity.ViewFiles.getFileSize;

/**
 * Robolectric supplies Uri and MatrixCursor, which these helpers take as input.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void durationsKeepHoursUnwrapped() {
        // 3725 s is 1 h 2 min 5 s; 90000 s is 25 hours, so the hours are not wrapped at 24.
        assertEquals("00:00:00", secondsToDuration(0));
        assertEquals("01:02:05", secondsToDuration(3725));
        assertEquals("25:00:00", secondsToDuration(90000));
    }

    @Test
    public void onlyLowerCaseHttpSchemesAreRemote() {
        assertTrue(isRemotePath(Uri.parse("http://host/a.mp4")));
        assertTrue(isRemotePath(Uri.parse("https://host/a.mp4")));
        // Only lower-case http and https count: HTTP, rtsp and a bare path are all local.
        assertFalse(isRemotePath(Uri.parse("HTTP://host/a.mp4")));
        assertFalse(isRemotePath(Uri.parse("rtsp://host/a")));
        assertFalse(isRemotePath(Uri.parse("/sdcard/a.mp4")));
    }

    @Test
    public void fileSizeTakesTheUnitBelowTheSize() {
        // Zero and negative sizes give plain "0"; 1023 stays in bytes with grouping, 1536 is 1.5 ×
        // 1024, 1048576 is exactly 1024², and 2L << 30 is 2 × 1024³.
        assertEquals("0", getFileSize(0));
        assertEquals("0", getFileSize(-1));
        assertEquals("1,023 B", getFileSize(1023));
        assertEquals("1.5 KB", getFileSize(1536));
        assertEquals("1 MB", getFileSize(1048576));
        assertEquals("2 GB", getFileSize(2L << 30));
    }

    @Test
    public void bytes2kbGivesMegabytesOnlyAboveOne() {
        // Megabytes only above 1024 KB: 1048576 bytes stays 1024.0 KB, while one byte more gives
        // 1.01 MB and a single byte 0.01 KB, both rounded up at two decimals.
        assertEquals("2.0 MB", bytes2kb(2097152));
        assertEquals("1024.0 KB", bytes2kb(1048576));
        assertEquals("1.01 MB", bytes2kb(1048577));
        assertEquals("0.01 KB", bytes2kb(1));
        assertEquals("0.0 KB", bytes2kb(0));
    }

    @Test
    public void extractMediaListReadsEveryRowFromTheFirst() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_size", "duration", "resolution"});
        cursor.addRow(new Object[]{1, "/v/a.mp4", 10, 2000, "640x480"});
        cursor.addRow(new Object[]{2, "/v/b.mp4", 20, 3000, null});
        // Leaving the cursor on its last row shows that extractMediaList moves back to the first
        // row itself.
        cursor.moveToLast();
        List<MediaObject> list = Utils.extractMediaList(cursor, MediaType.VIDEO);
        assertEquals(2, list.size());
        MediaObject a = list.get(0);
        assertEquals(1, a.getId());
        assertEquals("/v/a.mp4", a.getPath());
        assertEquals(10, a.getSize());
        assertEquals(2000, a.getDuration());
        assertEquals("640x480", a.getResolution());
        // A null resolution comes through as null.
        assertNull(list.get(1).getResolution());
        // An empty cursor gives an empty list, even though it lacks all columns but _id.
        assertTrue(Utils.extractMediaList(new MatrixCursor(new String[]{"_id"}), MediaType.VIDEO).isEmpty());
    }
}
