/*
 * Reports a finished download's file, or the exception that ended it.
 */
package prirenor.nnb.mediadev.videoplayer.subtitle;

import java.io.File;

public interface DownloadCallback {

    public void onDownload(File path);
    public void onFail(Exception e);

}
