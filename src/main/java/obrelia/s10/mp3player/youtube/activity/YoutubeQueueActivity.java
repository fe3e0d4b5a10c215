/*
 * Hosts QueueFragment in R.id.fragment_container and closes the screen on the toolbar's home
 * button. The fragment is added only on first creation, because the fragment manager restores it
 * after recreation.
 */
package obrelia.s10.mp3player.youtube.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.BaseThemedActivity;
import obrelia.s10.mp3player.youtube.fragment.QueueFragment;

/**
 * Screen of the online play queue (QueueFragment): shows, reorders and removes queued tracks.
 */
public class YoutubeQueueActivity extends BaseThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // QueueFragment installs its own toolbar as the action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before this call and before setContentView, since
        // window features must be set before the content is installed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_queue);

        // Skipped on recreation, where the restored QueueFragment is already attached; adding
        // again would put two queues in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new QueueFragment(), QueueFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled before the fragment sees it, so the screen closes instead of emptying.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Every other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
