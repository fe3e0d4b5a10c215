package obrelia.s10.mp3player.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.QueueFragment;

/**
 * Screen of the playing queue (QueueFragment): lists, plays, reorders and removes queued songs and
 * switches the play order.
 */
public class QueueActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // QueueFragment installs its own toolbar as the action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);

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
        return super.onOptionsItemSelected(item);
    }
}
