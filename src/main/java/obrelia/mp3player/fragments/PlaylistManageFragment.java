/*
 * Shows the saved playlists as a selectable list that can be reordered by dragging, with a delete
 * bar whose look follows the current selection. loadPlaylists reads the playlists and skips the
 * two favourites. It fills each row's count and cover data, diffs the rows against the adapter's
 * list on Schedulers.single() and applies the result on the main thread. Each adapter callback
 * merges the rows' selected flags into selectedIds on the same single scheduler, then refreshes
 * the delete bar and the title count on the main thread. All Rx work shares one
 * CompositeDisposable, which is cleared when the view is destroyed.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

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
import android.support.v7.util.DiffUtil;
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

import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.Config;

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
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.widgets.DragReorderCallback;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistManageFragment extends Fragment {
	@BindView(R.id.playlist_recycler)
	RecyclerView recyclerView;
	@BindView(R.id.bottom_layout)
	View bottomLayout;
	@BindView(R.id.delete_icon)
	ImageView deleteImageView;
	@BindView(R.id.delete_title)
	TextView deleteTitleTextView;
	@BindView(R.id.delete_layout)
	View deleteView;

	@BindView(R.id.seporator_line)
	View separateLine;
	private PlaylistSelectionListAdapter playlistAdapter;
	private Unbinder binder;
	/**
	 * Ids of the ticked playlists, kept apart from the adapter rows so that a reload can restore
	 * each row's selected flag. The list itself is handed to the delete dialog.
	 */
	private final ArrayList<Long> selectedIds = new ArrayList<>();

	/**
	 * Cleared rather than disposed in onDestroyView, so the same container can still accept
	 * subscriptions if the view is created again.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_playlist_manage, container, false);

		binder = ButterKnife.bind(this, root);

		setupToolbar(root);

		Context context = root.getContext();

		recyclerView.setLayoutManager(new WrapLinearLayoutManager(context));
		// Zero move and add durations make drag moves and diff inserts show at once, without
		// animation.
		recyclerView.getItemAnimator().setMoveDuration(0);
		recyclerView.getItemAnimator().setAddDuration(0);

		// The callback ignores position and rebuilds the selection from every row's selected flag,
		// so any toggle is picked up however it was made.
		playlistAdapter = new PlaylistSelectionListAdapter(getActivity(), Collections.emptyList(), position -> {
			if (!isAdded())
				return;

			disposables.add(Single.fromCallable(() -> {
				// addList holds flagged rows not yet in selectedIds, and removeList holds
				// unflagged rows still in it. For example, selectedIds [3] with row 3 off and row
				// 5 on gives add [5] and remove [3], leaving [5].
				List<Long> addList =
					Stream.of(playlistAdapter.getPlaylists()).filter(track -> track.selected && Stream
						.of(selectedIds).noneMatch(id -> id.equals(track.playlistId))).mapIndexed((index, track) -> track.playlistId).toList();

				List<Long> removeList =
					Stream.of(playlistAdapter.getPlaylists()).filter(track -> ! track.selected && Stream
						.of(selectedIds).anyMatch(id -> id.equals(track.playlistId))).mapIndexed((index, track) -> track.playlistId).toList();

				int oldCount = selectedIds.size();

				selectedIds.addAll(addList);
				selectedIds.removeAll(removeList);

				// True when the list was empty before or is empty after. For example, [] to [5] or
				// [5] to [] gives true, while [3] to [5] gives false.
				boolean emptinessChanged = oldCount == 0 || selectedIds.size() == 0;

				return emptinessChanged;
			}).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(changed -> {
				// The delete bar is restyled only when it may switch between enabled and disabled,
				// but the count in the title is refreshed after every toggle.
				if (changed) {
					updateDeleteButton();
				}
				showPlaylistCount(selectedIds.size());

			}, ThrowableExtension::printStackTrace));
		});

		recyclerView.setAdapter(playlistAdapter);

		DragReorderCallback dragReorderCallback = new DragReorderCallback();

		dragReorderCallback.setDragHandleId(R.id.reorder);

		dragReorderCallback.setOnItemMovedListener((fromPosition, toPosition) -> {
			// Negative positions and moves onto the same slot are dropped before the list is
			// touched.
			if (fromPosition < 0 || toPosition < 0 || fromPosition == toPosition) {
				return;
			}
			// The adapter's own list is changed in place by removing and then inserting, which
			// matches notifyItemMoved. For example, moving 0 to 2 in [A,B,C] gives [B,C,A]. The
			// same two positions are then passed to PlaylistDatabase.movePlaylist.
			List<FlaggedTrack> playlists = playlistAdapter.getPlaylists();

			// move item within the list
			playlists.add(toPosition, playlists.remove(fromPosition));

			playlistAdapter.notifyItemMoved(fromPosition, toPosition);

			// persist the new order
			disposables
				.add(BackgroundExecutor.execute(() -> PlaylistDatabase.movePlaylist(fromPosition, toPosition)));
		});
		// One DragReorderCallback acts as item decoration, touch listener and scroll listener, so
		// it has to be registered in all three roles.
		recyclerView.addItemDecoration(dragReorderCallback);
		recyclerView.addOnItemTouchListener(dragReorderCallback);
		recyclerView.addOnScrollListener(dragReorderCallback.getScrollListener());


		// Runs after the adapter is attached, because both the diff and the result handler read
		// playlistAdapter.
		loadPlaylists();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		binder.unbind();
		disposables.clear();
	}

	/**
	 * Casts the host to AppCompatActivity and relies on the support action bar that setupToolbar
	 * installed.
	 */
	private void showPlaylistCount(int count) {
		String format = MpUtils.getQuantityText(getActivity(), R.plurals.NPlaylist, count);
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(format);
	}

	private void loadPlaylists() {
		// The load and the building of the rows run on the io scheduler, the diff runs on the
		// single scheduler, and the adapter is updated on the main thread.
		disposables.add(PlaylistDatabase
			.loadAllPlaylists().map(playlists -> {
				PlaylistDatabase.fillPlaylistCounts(playlists);

				List<FlaggedTrack> flaggedTracks = new ArrayList<>();
				// Keeps only the selected ids that still match a loaded playlist. For example, [3,
				// 9] with only playlist 3 present becomes [3].
				List<Long> keptSelections =
					Stream.of(selectedIds).filter(id -> Stream.of(playlists).anyMatch(playlist -> id
						.equals(playlist.playlistId))).toList();

				// drop selected items that no longer exist
				selectedIds.clear();
				selectedIds.addAll(keptSelections);

				// The favourites are recognised by matching their names against these localised
				// strings, not by id.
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
					// For type 0, the songs are fetched synchronously on this worker thread to set
					// songCount and firstSong. For any other type, the first track path becomes a
					// thumbnail URL. In both branches an empty result sets coverUrl to "Unknown".
					if (playlist.type == 0) {
						List<Song> playlistSongs =
							(List<Song>)playlist.getSongs().blockingFirst(Collections.emptyList());
						flaggedTrack.songCount = playlistSongs.size();
						if (playlistSongs.isEmpty()) {
							flaggedTrack.coverUrl = "Unknown";
						} else {
							flaggedTrack.firstSong = playlistSongs.get(0);
						}
					} else {
						List<String> pathList =
							(List<String>)PlaylistDatabase.loadFirstTrackPath(playlist).blockingFirst(Collections.emptyList());
						if (pathList.isEmpty()) {
							flaggedTrack.coverUrl = "Unknown";
						} else {
							flaggedTrack.coverUrl = ThumbnailUrls.getDefaultThumbnailUrl(pathList.get(0));
						}
					}

					// Restores the tick from the pruned selectedIds, so selections survive a
					// reload.
					flaggedTrack.selected = Stream.of(selectedIds).anyMatch(id -> id.equals(playlist.playlistId));
					flaggedTracks.add(flaggedTrack);
				}
				return flaggedTracks;
			}).subscribeOn(Schedulers
			.io()).observeOn(Schedulers.single()).map(playlists -> {
			Log.d("Playlist", "playlist size:" + playlists.size());
			// The new rows are compared with the adapter's current list, and the Pair carries both
			// the rows and the diff to the main thread.
			DiffUtil.DiffResult diffResult =
				DiffUtil.calculateDiff(new MediaItemDiffCallback(playlists, playlistAdapter.getPlaylists()));
			return Pair.create(playlists, diffResult);

		}).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
			Log.d("Playlist", "playlist size:" + result.first.size());
			// The adapter takes the new list before the diff is dispatched, so the notified
			// positions match its data.
			playlistAdapter.setPlaylists(result.first);
			result.second.dispatchUpdatesTo(playlistAdapter);

			// Both refreshes run after each load, because pruning may have emptied the selection.
			updateDeleteButton();
			showPlaylistCount(selectedIds.size());
		}, error -> {
			ThrowableExtension.printStackTrace(error);
		}));
	}

	/**
	 * Installs the layout's toolbar as the action bar, shows the up arrow and starts the title at
	 * a count of zero. The separator is hidden on a light theme.
	 */
	private void setupToolbar(View root) {
		Context context = root.getContext();

		Toolbar mToolbar = (Toolbar)root.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(MpUtils.getQuantityText(context, R.plurals.NPlaylist, 0));
		updateBackgroundColor();
		if (ThemeHelper.isLightTheme(context)) {
			separateLine.setVisibility(View.GONE);
		} else {
			separateLine.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With no selection, the icon and text turn grey 0xFF888888 and the delete view is disabled.
	 * Otherwise the text takes primaryColor and the icon is tinted with primaryColor on a light
	 * theme. On a dark theme it takes bottomColor, unless that is white, in which case the earlier
	 * tint stays.
	 */
	private void updateDeleteButton() {
		if (!isAdded())
			return;

		FragmentActivity context = getActivity();
		String skin = obrelia.mp3player.utils.ThemeHelper.getThemeKey(context);
		int primaryColor = Config.n(context, skin);
		int bottomColor = Config.h(context, skin);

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
				if (bottomColor != Color.WHITE)
					deleteImageView.setColorFilter(
						new PorterDuffColorFilter(bottomColor, PorterDuff.Mode.SRC_IN));
			}
			deleteTitleTextView.setTextColor(primaryColor);
			deleteView.setEnabled(true);
		}
	}

	private void updateBackgroundColor() {
		FragmentActivity context = getActivity();
		String skinKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(context);
		// Values 1 to 7 pick the matching bottom_player_theme_bg colour, and any other value
		// leaves the background white.
		int theme = Config.h(getActivity(), skinKey);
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

	@OnClick(R.id.delete_layout)
	public void onDeleteClicked() {
		if (!isAdded())
			return;

		// The live selectedIds list is passed to the dialog as it is.
		PlaylistBackup.showDeletePlaylistDialog(getContext(), "", selectedIds);
	}
}
