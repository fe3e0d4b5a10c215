package obrelia.s10.mp3player.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;
import android.widget.Toast;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.s10.mp3player.ads.RewardVideoAd;

/**
 * Plays a rewarded video to unlock the skin chosen in the skin chooser (its id is left in
 * PlayerBroadcasts.rewardSkinId). The skin is unlocked only when the video has played to its
 * end; a closed, failed or timed-out video unlocks nothing. The screen closes with the video.
 */
public class RewardAdActivity extends AppCompatActivity {

    private RewardVideoAd rewardVideoAd;
    private int skinId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(0x7F000000);
        setContentView(container);

        skinId = PlayerBroadcasts.rewardSkinId;
        rewardVideoAd = new RewardVideoAd(this, new RewardVideoAd.RewardAdListener() {
            @Override
            public void onTimeout() {
                Toast.makeText(RewardAdActivity.this, R.string.reward_ad_not_available, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onClosed() {
                finish();
            }

            @Override
            public void onLoadFailed() {
                Toast.makeText(RewardAdActivity.this, R.string.reward_ad_not_available, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onCompleted() {
                AppPreferences.getInstance(RewardAdActivity.this).setSkinPremium(skinId);
                Analytics2.trackEvent(RewardAdActivity.this, "激励视频", "解锁皮肤");
                Toast.makeText(RewardAdActivity.this, R.string.reward_ad_unlocked, Toast.LENGTH_SHORT).show();
            }
        });
        rewardVideoAd.show(this, container);
    }

    @Override
    protected void onDestroy() {
        if (rewardVideoAd != null) {
            rewardVideoAd.destroy();
            rewardVideoAd = null;
        }
        super.onDestroy();
    }
}
