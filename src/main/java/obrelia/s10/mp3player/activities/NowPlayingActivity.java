package obrelia.s10.mp3player.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.nowplaying.BaseNowplayingFragment;

/**
 * The full-screen player. Shows the now-playing page of the style the user chose in the style
 * selector (stored as "nowplaying_fragment_id", "timber1".."timber7").
 */
public class NowPlayingActivity extends BaseActivity {

    private static final String STYLE_PREFS = "fragment_id";
    private static final String STYLE_KEY = "nowplaying_fragment_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every style draws its own page; there is no action bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);

        if (savedInstanceState == null) {
            String style = getSharedPreferences(STYLE_PREFS, Context.MODE_PRIVATE).getString(STYLE_KEY, "timber7");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, NavigationHelper.nowPlayingFragment(style))
                    .commit();
        }
    }

    /** Once the player is connected the page shows what it holds. */
    @Override
    public void onPlay() {
        super.onPlay();
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.container);
        if (page instanceof BaseNowplayingFragment) {
            ((BaseNowplayingFragment) page).refresh();
        }
    }
}
