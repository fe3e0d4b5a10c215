/*
 * Hosts ScanFoldersFragment below a toolbar titled with the folders string, whose up arrow acts as
 * the back key; with the light theme the system bars are restyled too.
 */
package obrelia.s10.mp3player.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.ScanFoldersFragment;
import obrelia.s10.mp3player.model.ThemeHelper;

/**
 * Lets the user pick the folders to scan. ScanFoldersFragment finishes it with the chosen paths
 * under "ScanFolders".
 */
public class ScanFoldersActivity extends BaseThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_folders);
        if (ThemeHelper.isLightTheme(this)) {
            applySystemBars(this);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.folders);

        // Only on first creation: after a configuration change the fragment manager restores the
        // fragment itself, and replacing it again would discard its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.scan_folders_container, new ScanFoldersFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
