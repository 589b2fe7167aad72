/*
 * Saves and reads one theme name string under a fixed key in a private shared-preferences file;
 * the setter writes it asynchronously through apply.
 */
package prirenor.nnb.mediadev.videoplayer.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class Functions {

    private static String THEMES="themes";
    private static String ColTheme="themecolumn";


    public static void setThemePreferance(Context con, String theme_col){
        SharedPreferences pref=con.getSharedPreferences(THEMES,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString(ColTheme,theme_col);
        editor.apply();
    }

    public  static String getThemePreferance(Context con){
        SharedPreferences pref=con.getSharedPreferences(THEMES,Context.MODE_PRIVATE);
        // Gives an empty string when no theme was saved, so callers can compare the result
        // directly.
        return pref.getString(ColTheme,"");
    }


}
