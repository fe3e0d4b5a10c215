/*
 * Base for themed screens that bind to the music player service and pass player events on to
 * registered PlaybackListeners. onCreate binds the service (on Marshmallow and later only once
 * storage read permission is held), creates the handler and subscribes to PlayerBroadcasts' intent
 * stream. Both that stream and handleMessage map action strings to onPause2, onStop2 or
 * onComplete, and each of these calls every non-null listener. onDestroy unbinds the service,
 * disposes the subscription and empties the listener list. addListener refuses the activity
 * itself, so subclasses override these callbacks instead.
 */
package obrelia.s10.mp3player.activities;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import obrelia.mp3player.R;
import obrelia.mp3player.MusicController;
import obrelia.mp3player.fragments.ToastView;
import obrelia.s10.mp3player.helpers.WeakHandler;
import obrelia.s10.mp3player.listener.PlaybackListener;
import obrelia.s10.mp3player.permission.PermissionRequester;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import obrelia.mp3player.utils.Analytics;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.LocaleUtils;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.ads.AlbumCardAdManager;
import obrelia.s10.mp3player.ads.BannerAdManager;
import obrelia.s10.mp3player.ads.InterstitialAdManager;

import java.util.ArrayList;

public class BaseActivity extends BaseThemedActivity
        implements ServiceConnection, WeakHandler.HandlerCallback, PlaybackListener {
    private final static String TAG = "BaseActivity";
    /**
     * Listeners are called in the order they were added. Duplicates are kept, so a listener added
     * twice is called twice, and each removeListener call removes only one occurrence.
     */
    private final ArrayList<PlaybackListener> listeners = new ArrayList<>();
    /**
     * Non-null while bound; connectToPlayer and disconnectFromPlayer use it to avoid binding or
     * unbinding twice.
     */
    private MusicController.ServiceBinding serviceToken;
    private Messenger serviceMessenger;
    /**
     * Stays null when onCreate returns early, and postMessageDelayed checks for that case.
     */
    private WeakHandler<BaseActivity> handler = null;
    /**
     * Holds the broadcast subscription so that onDestroy can dispose of it with a single clear
     * call.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Marshmallow on, storage permission is granted at run time, so binding waits for it;
        // older versions hold it from install.
        if (MpUtils.isMarshmallowOrLater()) {
            if (PermissionRequester.hasPermission((Context) this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                connectToPlayer();
            } else if (savedInstanceState != null) {
                Log.d(TAG, "restart activity due to recreate without permission");
                finish();
                startActivity(new Intent(this, MainActivity.class));
                return;
            }
        } else {
            connectToPlayer();
        }

        handler = new WeakHandler<>(this);

        // Messages sent through this Messenger are delivered to the handler created just above.
        serviceMessenger = new Messenger(handler);
        subscribeToBroadcasts();
    }

    protected void connectToPlayer() {
        // Binding happens only when no token exists, so repeat calls from onCreate and onResume do
        // nothing extra.
        if (serviceToken==null)
            serviceToken = MusicController.bind(this, this);
    }

    private void subscribeToBroadcasts(){
        PlayerBroadcasts.registerBroadcastReceivers();
        // observeOn moves delivery to the main thread, so listener callbacks and the toast run
        // there.
        disposables.add(PlayerBroadcasts.intentSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                    String action = intent.getAction();
                    Log.d(TAG,"receive action:" + action);
                    // Meta and play-state changes both go to onPause2, refresh goes to onStop2 and
                    // playlist changes go to onComplete, the same mapping handleMessage uses.
                    if (action.equals("obrelia.s10.mp3player.metachanged")) {
                        onPause2();
                    } else if (action.equals("obrelia.s10.mp3player.playstatechanged")) {
                        onPause2();
                    } else if (action.equals("obrelia.s10.mp3player.refresh")) {
                        onStop2();
                    } else if (action.equals("obrelia.s10.mp3player.playlistchanged")) {
                        onComplete();
                    } else if (action.equals("obrelia.s10.mp3player.trackerror")) {
                        ToastView.createWithChecker(this, getString(R.string.error_playing_track,intent.getStringExtra("trackname")),
                                false,0).show2();
                    }
                }, e-> Logger.error(TAG,"PlayerPresenter: Error sending broadcast",e)));
    }

    /**
     * Sends the message to this activity's handler after delay milliseconds. When no handler
     * exists, the message is recycled and dropped, so callers must not use it after this call.
     */
    public void postMessageDelayed(final Message message, long delay) {
        if (handler!=null)
            handler.sendMessageDelayed(message,delay);
        else {
            message.recycle();
            Log.d(TAG, "msg dropped");
        }
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Wraps the base context in the saved language before resources load, so strings come out
        // in the chosen locale.
        super.attachBaseContext(LocaleUtils.applyLocale(newBase, AppPreferences.getInstance(newBase).getLanguage()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreen(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding is tried again here, so a permission granted while the activity was in the
        // background takes effect on return.
        if (PermissionUtils.hasStoragePermission((Context) this)) {
            connectToPlayer();
        }
        // Schedules a listener refresh through onPause2, 100 ms after resume, on the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPause2();
            }
        }, 100);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // On connect, listeners get onPause2 first and then onPlay.
        onPause2();
        onPlay();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Dropping the token lets the next connectToPlayer bind again.
        disconnectFromPlayer();
    }

    @Override
    public void onPlay() {
        // Iterates the live list, so a listener must not add or remove listeners from inside the
        // callback, or the iterator throws ConcurrentModificationException.
        for (PlaybackListener listener : listeners) {
            if (listener!=null)
                listener.onPlay();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is unbound and the subscription and listeners are cleared before
        // super.onDestroy; requestGc runs last.
        disconnectFromPlayer();
        disposables.clear();
        listeners.clear();
        super.onDestroy();
        MpUtils.requestGc();
    }

    private void disconnectFromPlayer() {
        if (serviceToken != null) {
            MusicController.unbind(serviceToken);
            serviceToken = null;
        }
    }

    @Override
    public void onPause2() {
        for (PlaybackListener listener : listeners) {
            if (listener!=null)
                listener.onPause2();
        }
    }

    @Override
    public void onStop2() {
        for (PlaybackListener listener : listeners) {
            if (listener!=null)
                listener.onStop2();
        }
    }

    @Override
    public void onComplete() {
        for (PlaybackListener listener : listeners) {
            if (listener!=null)
                listener.onComplete();
        }
    }

    public void addListener(PlaybackListener listener) {
        // If the activity were its own listener, each fan-out method would call itself without
        // end, so that is refused; null is ignored silently.
        if (listener==this)
            throw new UnsupportedOperationException(
                    "Override the method, don't add a listener");
        if (listener!=null) {
            listeners.add(listener);
        }
    }

    public void removeListener(PlaybackListener listener) {
        if (listener!=null) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Tints the inflated menu using the key returned by a().
        com.afollestad.appthemeengine.ATE.applyMenu(this, a(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.action_search:
                Analytics2.trackEvent(this,"首页","Search");// 统计搜索点击量
                NavigationHelper.openSearch(this);
                return true;
            default:
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public String a() {
        return ThemeHelper.getThemeKey(this);
    }

    /**
     * Set up your activity's sliding panel.
     */
    public void setupSlidingPanel(SlidingUpPanelLayout slidingPanel) {
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // The offset is inverted to match the fixed values sent below, where collapsed
                // sends 1 and expanded sends 0; for example, a slideOffset of 0.3 sends 0.7.
                PlayerBroadcasts.panelSlideSubject.onNext(1f - slideOffset);
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                PlayerBroadcasts.panelSlideSubject.onNext(1f);
            }

            @Override
            public void onPanelExpanded(View panel) {
                PlayerBroadcasts.panelSlideSubject.onNext(0f);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // For what 256, obj is a Bundle whose "MSG_ACTION_WHAT" string picks the callback,
            // mirroring the broadcast mapping; other what values are ignored.
            case 256:
                Bundle data = (Bundle) msg.obj;
                String action = data.getString("MSG_ACTION_WHAT");
                switch (action) {
                    case "obrelia.s10.mp3player.metachanged":
                        onPause2();
                        break;
                    case "obrelia.s10.mp3player.playstatechanged":
                        onPause2();
                        break;
                    case "obrelia.s10.mp3player.refresh":
                        onStop2();
                        break;
                    case "obrelia.s10.mp3player.playlistchanged":
                        onComplete();
                        break;
                    case "obrelia.s10.mp3player.trackerror":
                        ToastView.createWithChecker(this, getString(R.string.error_playing_track,data.getString("trackname")),
                                false,0).show2();
                        break;
                }
                break;

            default:
        }
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        // Clears Glide's memory cache and releases the banner, album card and interstitial ad
        // managers to free memory.
        com.bumptech.glide.Glide.get(this).clearMemory();
        BannerAdManager.getInstance().destroy(this);
        AlbumCardAdManager.getInstance().destroy(this);
        InterstitialAdManager.getInstance().release(this);
    }
}
