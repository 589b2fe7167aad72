/*
 * Hosts the ViewFiles list fragment in R.id.container under a toolbar and navigation drawer.
 * onCreate shows the list only when both storage permissions are held; otherwise it asks for them
 * and shows the list from the permission result. Drawer items reload the list, open
 * FullscreenActivity on a typed stream address, or flip the stored theme and rebuild the list.
 */
package prirenor.nnb.mediadev.videoplayer.views.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import prirenor.nnb.mediadev.videoplayer.R;
import prirenor.nnb.mediadev.videoplayer.player.FullscreenActivity;
import prirenor.nnb.mediadev.videoplayer.utility.Functions;

/**
 * The main screen: the video list, with a drawer for a network stream and the theme.
 */
public class DrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Entries 0 and 1 are checked one by one in onCreate; the request asks for both together.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView nav = (NavigationView) findViewById(R.id.nav);
        nav.setNavigationItemSelectedListener(this);
        // The theme item starts checked when the stored preference equals the dark string.
        nav.getMenu().findItem(R.id.nav_dark).setChecked(isDark());

        if (ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED)
            showList();
        else
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, the read permission, decides. A denial leaves the container
        // empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            showList();
    }

    private boolean isDark() {
        return Functions.getThemePreferance(this).equals(getString(R.string.dark));
    }

    private void showList() {
        // Replaces the fragment with a new ViewFiles each time, so every call rebuilds the list
        // from scratch.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new ViewFiles()).commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_videos:
                showList();
                break;
            case R.id.nav_stream:
                final EditText url = new EditText(this);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.network_stream)
                        .setView(url)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(DrawerActivity.this, FullscreenActivity.class);
                                // The EditText is read when OK is pressed. path carries the typed
                                // text as is, and isNetworkStream is set to true.
                                intent.putExtra("path", url.getText().toString());
                                intent.putExtra("isNetworkStream", true);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case R.id.nav_dark:
                // Stores the opposite theme, reads it back for the check mark, and rebuilds the
                // list so it draws with the new theme.
                Functions.setThemePreferance(this, getString(isDark() ? R.string.light : R.string.dark));
                item.setChecked(isDark());
                showList();
                break;
        }
        // Every item closes the drawer, and returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
