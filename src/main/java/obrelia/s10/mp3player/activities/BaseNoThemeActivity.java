/*
 * Plain AppCompat base, without theme engine support, that binds the music player service and
 * passes player events on to listeners. onCreate binds the service and creates the handler only
 * when storage permission is held; otherwise it finishes and opens MainActivity instead. Events
 * arrive through handleMessage, which maps action strings to onPause2, onStop2 or onComplete, and
 * each of these calls every non-null listener. onPlay does nothing here. onDestroy unbinds the
 * service and empties the listener list.
 */
package obrelia.s10.mp3player.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import obrelia.mp3player.R;
import obrelia.mp3player.MusicController;
import obrelia.mp3player.fragments.ToastView;
import obrelia.s10.mp3player.helpers.WeakHandler;
import obrelia.s10.mp3player.listener.PlaybackListener;
import obrelia.mp3player.utils.Analytics;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.DeviceUtils;
import obrelia.mp3player.utils.LocaleUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PermissionUtils;

import java.util.ArrayList;

public class BaseNoThemeActivity extends AppCompatActivity
		implements ServiceConnection, WeakHandler.HandlerCallback, PlaybackListener {

	/**
	 * Non-null while bound; it guards against binding or unbinding twice.
	 */
	private MusicController.ServiceBinding serviceToken;
	/**
	 * Created only when the permission check in onCreate passes, so it stays null otherwise.
	 */
	private WeakHandler<BaseNoThemeActivity> handler;
	private final ArrayList<PlaybackListener> listeners = new ArrayList<>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without storage permission the activity is replaced by MainActivity, and no binding,
		// handler or volume stream is set up.
		if (PermissionUtils.hasStoragePermission((Context) this)) {
			connectToPlayer();
			handler = new WeakHandler<>(this);

			if (!DeviceUtils.skipVolumeStream()) {
				// Let the volume buttons control the music stream
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
			}
		} else {
			finish();
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	private void connectToPlayer() {
		if (serviceToken==null)
			serviceToken = MusicController.bind(this, this);
	}

	@Override
	protected void attachBaseContext(final Context newBase) {
		// Applies the saved language before resources load, so strings use the chosen locale.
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
		// Binding is retried on resume to pick up a permission granted since creation; listeners
		// are then refreshed at once through onPause2.
		if (PermissionUtils.hasStoragePermission((Context) this)) {
			connectToPlayer();
		}
		onPause2();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// On connect only onPause2 is sent; there is no onPlay fan-out here.
		onPause2();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	protected void onDestroy() {
		disconnectFromPlayer();
		listeners.clear();
		super.onDestroy();
	}

	private void disconnectFromPlayer() {
		if (serviceToken != null) {
			MusicController.unbind(serviceToken);
			serviceToken = null;
		}
	}

	@Override
	public void onPlay(){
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			case R.id.action_search:
				NavigationHelper.openSearch(this);
				return true;

			default:
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// For what 256, obj is a Bundle whose "MSG_ACTION_WHAT" string picks the callback;
			// other what values are ignored.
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
						// The toast text includes the track name taken from the bundle.
						ToastView.createWithChecker(this, getString(R.string.error_playing_track,data.getString("trackname")),
								false,0).show2();
						break;
				}
				break;

			default:
		}
	}
}
