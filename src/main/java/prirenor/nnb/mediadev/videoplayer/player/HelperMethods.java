/*
 * Static helpers for URI scheme checks and duration formatting.
 */
package prirenor.nnb.mediadev.videoplayer.player;

import android.net.Uri;

public class HelperMethods {


    public static boolean isRemotePath(Uri path)
    {
        boolean retval=false;
        try
        {
            // A null Uri or scheme throws here; the exception is printed and false is returned.
            if(path.getScheme().equals("http")||path.getScheme().equals("https"))
                retval=true;

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return retval;
    }


public static String secondsToDuration(int seconds)
{
    // Example: 3725 seconds formats as 01:02:05.
    return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
}
}
