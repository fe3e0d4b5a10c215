/*
 * Hosts the portrait online player fragment in R.id.container and handles the toolbar's home
 * button. The fragment is added only on a fresh start, because after recreation the fragment
 * manager restores it on its own. Home pops the fragment back stack when something has been
 * stacked over the player, and closes the screen when nothing has.
 */
package obrelia.s10.mp3player.youtube.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.Window;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.BaseThemedActivity;
import obrelia.s10.mp3player.youtube.fragment.MiniPlayerFragment;

/**
 * Screen of the portrait online player (MiniPlayerFragment). The full-screen player and the
 * power-saving player are stacked over it in the same container.
 */
public class YoutubePlayerActivity extends BaseThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The player fragment installs its own toolbar as the action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature is requested above, before super and setContentView, because a window
        // feature can only be requested before the content is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        // Only on a fresh start: on recreation the restored fragment is already in the container,
        // and adding again would stack a second player.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MiniPlayerFragment.newInstance(), MiniPlayerFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pushed entries are removed one at a time, so each home press goes back one level;
            // only with an empty back stack does the activity finish.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
