/*
 * Turns a MediaStore video query cursor into MediaObject values, one per row, looking each column
 * up by name.
 */
package prirenor.nnb.mediadev.videoplayer.views.utils;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import prirenor.nnb.mediadev.videoplayer.views.model.MediaObject;

public class Utils {

    /**
     * Reads every row of the cursor, from the first, into a MediaObject.
     */
    public static ArrayList<MediaObject> extractMediaList(Cursor cursor, MediaType type)
    {
        ArrayList<MediaObject> list=new ArrayList<>();
        // moveToFirst is false on an empty cursor, which gives an empty list. The cursor is left
        // open after its last row for the caller to close.
        for(boolean row=cursor.moveToFirst();row;row=cursor.moveToNext())
        {
            // getColumnIndexOrThrow throws IllegalArgumentException if the query's projection
            // lacks any of these five columns.
            list.add(new MediaObject(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION)),
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.RESOLUTION))));
        }
        return list;
    }
}
