package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import a.b.u;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.d.c_2;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.a.a.j;
import com.afollestad.appthemeengine.e_2;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.adapters.PlaylistSelectionListAdapter;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.diff.MediaItemDiffCallback;
import obrelia.s10.mp3player.model.FlaggedTrack;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.mp3player.utils.SkinKey;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.widgets.DragReorderCallback;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen for picking playlists to delete and for drag-reordering them. The two favourite playlists
 * are never listed, so row positions do not include them.
 */
public class PlaylistManageFragment extends Fragment {
	@BindView
	RecyclerView recyclerView;
	@BindView
	View bottomLayout;
	@BindView
	ImageView deleteImageView;
	@BindView
	TextView deleteTitleTextView;
	@BindView
	View deleteView;

	@BindView
	View separateLine;
	private PlaylistSelectionListAdapter playlistAdapter;
	private Unbinder binder;
	/**
	 * Ids ticked for deletion. They survive reloads, and loadPlaylists prunes ids whose playlist
	 * is gone.
	 */
	private final ArrayList<Long> selectedIds = new ArrayList<>();

	private CompositeDisposable disposables = new CompositeDisposable();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_playlist_manage, container, false);

		binder = ButterKnife.bind(this, root);

		setupToolbar(root);

		Context context = root.getContext();

		recyclerView.setLayoutManager(new WrapLinearLayoutManager(context));
		recyclerView.getItemAnimator().a(0);
		recyclerView.getItemAnimator().b(0);

		// This callback ignores the clicked position and rebuilds selectedIds from every row's
		// selected flag.
		playlistAdapter = new PlaylistSelectionListAdapter(getActivity(), Collections.emptyList(), position -> {
			// The callback can arrive after the fragment is detached; it stops here so no activity
			// or view is touched.
			if (!isAdded())
				return;

			disposables.a(u.b(() -> {
				List<Long> addList =
					j.a(playlistAdapter.getPlaylists()).a(track -> track.selected && j
						.a(selectedIds).d(id -> id.equals(track.id))).a((index, track) -> track.id).c();

				List<Long> removeList =
					j.a(playlistAdapter.getPlaylists()).a(track -> ! track.selected && j
						.a(selectedIds).c(id -> id.equals(track.id))).a((index, track) -> track.id).c();

				// The delete button only changes when the selection crosses empty/non-empty, so it
				// is restyled only then. The toolbar count is refreshed on every click.
				int oldCount = selectedIds.size();

				selectedIds.addAll(addList);
				selectedIds.removeAll(removeList);

				// Examples: 0 -> 2 is true, 2 -> 0 is true, 2 -> 3 is false. Going from 0 to 0 is
				// also true.
				boolean emptinessChanged = oldCount == 0 || selectedIds.size() == 0;

				return emptinessChanged;
			}).b(Schedulers.single()).a(AndroidSchedulers.mainThread()).a(changed -> {
				if (changed) {
					updateDeleteButton();
				}
				showPlaylistCount(selectedIds.size());

			}, com.google.a.a.a.a.a.a_2::a));
		});

		recyclerView.setAdapter(playlistAdapter);

		DragReorderCallback dragReorderCallback = new DragReorderCallback();

		dragReorderCallback.setDragHandleId(R.id.reorder);

		dragReorderCallback.setOnItemMovedListener((fromPosition, toPosition) -> {
			// Negative or equal positions are not a real move, so the list, adapter and database
			// are left unchanged.
			if (fromPosition < 0 || toPosition < 0 || fromPosition == toPosition) {
				return;
			}
			List<FlaggedTrack> playlists = playlistAdapter.getPlaylists();

			// move item within the list
			playlists.add(toPosition, playlists.remove(fromPosition));

			// The adapter is notified after the list changes, so the move animation matches the
			// data.
			playlistAdapter.notifyItemMoved(fromPosition, toPosition);

			// persist the new order
			disposables
				.a(BackgroundExecutor.execute(() -> PlaylistDatabase.movePlaylist(fromPosition, toPosition)));
		});
		recyclerView.addItemDecoration(dragReorderCallback);
		recyclerView.addOnItemTouchListener(dragReorderCallback);
		recyclerView.addOnScrollListener(dragReorderCallback.getScrollListener());


		loadPlaylists();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		binder.unbind();
		// Disposing here stops pending loads and selection work from delivering results to views
		// that unbind has just nulled.
		disposables.c();
	}

	private void showPlaylistCount(int count) {
		String format = MpUtils.getQuantityText(getActivity(), R.plurals.NPlaylist, count);
		((AppCompatActivity)getActivity()).getSupportActionBar().a(format);
	}

	/**
	 * Builds the rows and a diff against the shown list off the main thread, then applies both on
	 * the main thread.
	 */
	private void loadPlaylists() {
		disposables.a(PlaylistDatabase
			.getPlaylists().e(playlists -> {
				PlaylistDatabase.preparePlaylists(playlists);

				List<FlaggedTrack> flaggedTracks = new ArrayList<>();
				List<Long> keptSelections =
					j.a(selectedIds).a(id -> j.a(playlists).c(playlist -> id
						.equals(playlist.id))).c();

				// drop selected items that no longer exist
				selectedIds.clear();
				selectedIds.addAll(keptSelections);

				String favTitle = getString(R.string.my_favourite_title);
				String favTitleOnline = getString(R.string.my_favourite_online_title);

				for (Playlist playlist : playlists) {
					Log.d("Playlist", playlist.toString());
					// skip the two favourite playlists
					if (favTitle.equals(playlist.name) || favTitleOnline
						.equals(playlist.name)) {
						continue;
					}

					FlaggedTrack flaggedTrack = new FlaggedTrack(playlist);
					// Type 0 rows count songs and take their cover from the first song. Other rows
					// use the first video id's thumbnail. An empty playlist gets coverUrl
					// "Unknown" in either branch.
					if (playlist.type == 0) {
						List<Song> playlistSongs =
							(List<Song>)playlist.getSongs().c(Collections.emptyList());
						flaggedTrack.songCount = playlistSongs.size();
						if (playlistSongs.isEmpty()) {
							flaggedTrack.coverUrl = "Unknown";
						} else {
							flaggedTrack.firstSong = playlistSongs.get(0);
						}
					} else {
						List<String> pathList =
							(List<String>)PlaylistDatabase.getVideoIds(playlist).c(Collections.emptyList());
						if (pathList.isEmpty()) {
							flaggedTrack.coverUrl = "Unknown";
						} else {
							flaggedTrack.coverUrl = ThumbnailUrls.forVideoId(pathList.get(0));
						}
					}

					// Rows whose id survived the pruning above come back ticked.
					flaggedTrack.selected = j.a(selectedIds).c(id -> id.equals(playlist.id));
					flaggedTracks.add(flaggedTrack);
				}
				return flaggedTracks;
			}).b(a.b.i.a_2
			.b()).a(Schedulers.single()).e(playlists -> {
			Log.d("Playlist", "playlist size:" + playlists.size());
			// The diff is taken against the list still in the adapter, so it must run before
			// setPlaylists replaces that list.
			c_2.b_2 diffResult =
				c_2.a(new MediaItemDiffCallback(playlists, playlistAdapter.getPlaylists()));
			return Pair.create(playlists, diffResult);

		}).a(AndroidSchedulers.mainThread()).a(result -> {
			Log.d("Playlist", "playlist size:" + result.first.size());
			// The new list is installed before the updates are dispatched, so rebinding reads the
			// new rows.
			playlistAdapter.setPlaylists(result.first);
			result.second.a(playlistAdapter);

			updateDeleteButton();
			showPlaylistCount(selectedIds.size());
		}, error -> {
			ThrowableExtension.printStackTrace(error);
		}));
	}

	/**
	 * Makes the layout's toolbar the activity's action bar. The title shows a count of zero until
	 * the first load completes.
	 */
	private void setupToolbar(View root) {
		Context context = root.getContext();

		Toolbar mToolbar = (Toolbar)root.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.b(true);
		actionBar.a(MpUtils.getQuantityText(context, R.plurals.NPlaylist, 0));
		updateBackgroundColor();
		// The separator line is shown only in dark themes.
		if (ThemeHelper.isLightTheme(context)) {
			separateLine.setVisibility(View.GONE);
		} else {
			separateLine.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With nothing selected, the icon and title get one fixed colour and the button is disabled.
	 * This is also called from async callbacks, hence the isAdded check.
	 */
	private void updateDeleteButton() {
		if (!isAdded())
			return;

		FragmentActivity context = getActivity();
		String skin = SkinKey.current(context);
		int primaryColor = e_2.n(context, skin);
		int bottomColor = e_2.h(context, skin);

		if (selectedIds.isEmpty()) {
			deleteImageView.setColorFilter(
				new PorterDuffColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN));
			deleteTitleTextView.setTextColor(0xFF888888);
			deleteView.setEnabled(false);
		} else {
			if (ThemeHelper.isLightTheme(context)) {
				deleteImageView.setColorFilter(
					new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
			} else {
				// A white bottom colour leaves the icon's current filter unchanged.
				if (bottomColor != Color.WHITE)
					deleteImageView.setColorFilter(
						new PorterDuffColorFilter(bottomColor, PorterDuff.Mode.SRC_IN));
			}
			deleteTitleTextView.setTextColor(primaryColor);
			deleteView.setEnabled(true);
		}
	}

	/**
	 * Theme values 1 to 7 pick a background colour resource; any other value leaves the bar white.
	 */
	private void updateBackgroundColor() {
		FragmentActivity context = getActivity();
		String skinKey = SkinKey.current(context);
		int theme = e_2.h(getActivity(), skinKey);
		int color = Color.WHITE;
		switch (theme) {
			case 1:
				color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg1);
				break;
			case 2:
				color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg2);
				break;
			case 3:
				color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg3);
				break;
			case 4:
				color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg4);
				break;
			case 5:
				color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg5);
				break;
			case 6:
				color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg6);
				break;
			case 7:
				color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg7);
				break;
		}

		bottomLayout.setBackgroundColor(color);
	}

	@OnClick
	public void onDeleteClicked() {
		// The click can still be delivered after the fragment is detached.
		if (!isAdded())
			return;

		PlaylistBackup.showDeletePlaylistDialog(getContext(), "", selectedIds);
	}
}
