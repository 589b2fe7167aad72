/*
 * Loads SubRip captions from a file path into an in-memory list of timed texts, then shows the
 * matching caption's text for each position the player reports. setCaptionsSource replaces the
 * list, parses the file block by block and reports to the optional load listener. show scans that
 * list.
 */
package prirenor.nnb.mediadev.videoplayer.subtitle;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the caption whose time span holds the playback position. Parses SubRip files itself.
 */
public class CaptionsView extends TextView {

    public interface CaptionsViewLoadListener {
        void onCaptionLoadSuccess(@Nullable String path, int timedTextObjectSize);

        void onCaptionLoadFailed(Throwable error, @Nullable String path, int timedTextObjectSize);
    }

    public enum CMime {
        SUBRIP
    }

    /**
     * Groups 1 to 4 are the start's hours, minutes, seconds and milliseconds, and groups 5 to 8
     * the end's. Hours may have any number of digits; the other fields have fixed widths.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d\\d):(\\d\\d),(\\d{3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d),(\\d{3})");
    private static class Caption {
        long start, end;
        String text;
    }

    private ArrayList<Caption> mCaptions = new ArrayList<>();
    private CaptionsViewLoadListener mLoadListener;

    public CaptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaptionsViewLoadListener(CaptionsViewLoadListener listener) {
        mLoadListener = listener;
    }

    /**
     * Reads the file the uri names. Each block is a number line, a time line and one or more text
     * lines; blocks are parted by a blank line.
     */
    public void setCaptionsSource(Uri uri, CMime mime) {
        String path = uri.getPath();
        // The list and text are reset first, so a failed load keeps only the blocks parsed before
        // the failure.
        mCaptions = new ArrayList<>();
        setText("");
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            ArrayList<String> block = new ArrayList<>();
            for (String line = reader.readLine(); ; line = reader.readLine()) {
                // A blank or whitespace-only line, or the end of file, closes the current block.
                // The null line goes through once more, so the last block is kept even without a
                // trailing blank line.
                if (line != null && !line.trim().isEmpty()) {
                    block.add(line);
                    continue;
                }
                if (!block.isEmpty())
                    mCaptions.add(parseBlock(block));
                block.clear();
                if (line == null)
                    break;
            }
            if (mLoadListener != null)
                mLoadListener.onCaptionLoadSuccess(path, mCaptions.size());
        } catch (IOException e) {
            // A malformed block also ends up here, since parseBlock throws IOException. The
            // reported size counts the blocks read before it.
            if (mLoadListener != null)
                mLoadListener.onCaptionLoadFailed(e, path, mCaptions.size());
        }
    }

    private static Caption parseBlock(ArrayList<String> block) throws IOException {
        // A block under three lines is matched against an empty string, so it fails like a bad
        // time line. matches() needs the whole line to fit.
        Matcher m = TIMES.matcher(block.size() < 3 ? "" : block.get(1));
        if (!m.matches())
            throw new IOException("Not a SubRip block: " + block);
        Caption caption = new Caption();
        caption.start = millis(m, 1);
        caption.end = millis(m, 5);
        caption.text = TextUtils.join("\n", block.subList(2, block.size()));
        return caption;
    }

    private static long millis(Matcher m, int group) {
        // For example, 01:02:05,250 gives ((1 * 60 + 2) * 60 + 5) * 1000 + 250 = 3725250 ms.
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
    }

    /**
     * Shows the text of the caption that holds the position, or nothing between captions.
     */
    public void show(long positionMillis) {
        String text = "";
        for (Caption caption : mCaptions) {
            // The start is inclusive and the end exclusive. If captions overlap, the later one in
            // file order wins.
            if (caption.start <= positionMillis && positionMillis < caption.end)
                text = caption.text;
        }
        // setText runs only on a change, since BetterVideoPlayer calls this every 100 ms while
        // playing.
        if (!TextUtils.equals(text, getText()))
            setText(text);
    }
}
