/*
 * Shows SelectedSong rows with a check icon each, plus a shared header view holding a select-all
 * toggle that is placed inside the first row. A row tap flips that song's marked flag, and the
 * select-all toggle flips every flag. Either path then calls updateSelection, which brings
 * selectedIds in line with the marked flags on a background single-thread scheduler. Back on the
 * main thread it refreshes the header icon and reports the old and new selection counts to the
 * listener. The marked flags are changed on the main thread, while selectedIds is changed only
 * inside updateSelection's background task.
 */
package obrelia.s10.mp3player.adapters;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.function.IndexedFunction;
import com.annimon.stream.function.Predicate;
import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.SelectedSong;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.ViewUtils;
import obrelia.s10.mp3player.widgets.SectionIndexer2;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

import java.util.ArrayList;
import java.util.List;

public class SongSelectionListAdapter extends SectionedAdapter implements SectionIndexer2 {
	/**
	 * Ids of the songs counted as selected. Only updateSelection keeps this in step with the
	 * marked flags, and getSelectedIds returns this same list.
	 */
	private final ArrayList<Long> selectedIds = new ArrayList<>();
	private View headerView;
	private List<SelectedSong> songs;
	private FragmentActivity activity;
	private String themeKey;
	private SelectionListener selectionListener;
	private Drawable unselectedIcon, selectedIcon, placeholderIcon;
	private int titleColor, artistColor;
	/**
	 * True when every song's id is in selectedIds. The select-all click flips it before copying it
	 * to every song.
	 */
	private boolean allSelected = false;
	/**
	 * When false, bindHolder never puts the header into a row.
	 */
	private boolean showHeader = true;

	public SongSelectionListAdapter(final FragmentActivity activity, List<SelectedSong> songs, View headerView,
									SelectionListener selectionListener) {
		this.songs = songs;
		this.activity = activity;
		this.themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
		this.selectionListener = selectionListener;

		unselectedIcon = ThemeHelper.getUncheckedIcon(activity);
		selectedIcon = ThemeHelper.getCheckedIcon(activity);

		// Album art placeholder icon
		placeholderIcon = AppCompatResources.getDrawable(this.activity,
				ThemeHelper.getSongIconRes(this.activity, this.themeKey, false));
		titleColor = Config.n(this.activity, this.themeKey);
		artistColor = Config.p(this.activity, this.themeKey);

		this.headerView = headerView;

		// setupViews needs headerView to be assigned first. updateSelection then builds the
		// initial selectedIds from songs that arrive already marked.
		setupViews();
		updateSelection();

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		ItemHolder songHolder = (ItemHolder) holder;
		bindHolder(songHolder, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0, int viewType) {
		return createHolder(arg0, viewType);
	}


	@Override
	public String getSectionName(int i) {
		if (songs == null || songs.size() == 0)
			return "";

		// Digits share one "#" section. For example, "7 Rings" gives "#" and "abba" gives "a".
		SelectedSong song = songs.get(i);
		Character c = song.title.charAt(0);
		if (Character.isDigit(c)) {
			return "#";
		}
		return Character.toString(c);
	}

	private void setupViews() {
		headerView.findViewById(R.id.select_all_layout).setOnClickListener(v -> {
			// The first click (allSelected false) marks every song and the next click unmarks them
			// all. notifyDataSetChanged redraws every row's check icon.
			allSelected = !allSelected;
			for (SelectedSong song : songs) {
				song.marked = allSelected;
			}
			updateSelection();
			notifyDataSetChanged();
		});

		TextView title = (TextView) headerView.findViewById(R.id.song_title);
		title.setTextColor(this.titleColor);
		// The header may lack song_type_title, hence the null check. song_title is used without
		// one.
		title = (TextView) headerView.findViewById(R.id.song_type_title);
		if (title != null)
			title.setTextColor(this.titleColor);
	}

	public List<SelectedSong> getSongs() {
		return songs;
	}

	public void setSongs(List<SelectedSong> list) {
		// The adapter is not notified here; only the selection state is recomputed.
		this.songs = list;
		updateSelection();
	}

	public boolean getShowHeader() {
		return this.showHeader;
	}

	public void setShowHeader(boolean value) {
		// Only rows bound after this call see the new value.
		this.showHeader = value;
	}


	public ItemHolder createHolder(ViewGroup arg0, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		View v = LayoutInflater.from(arg0.getContext()).inflate(R.layout.item_song_selection, arg0, false);
		return new ItemHolder(v, viewType);
	}

	public void bindHolder(ItemHolder songHolder, int i) {
		SelectedSong song = songs.get(i);
		songHolder.title.setText(song.title);
		songHolder.artist.setText(song.artistName);

		// load albumart
		Glide
				.with(activity.getApplicationContext())
				.load(song)
				.placeholder(placeholderIcon)
				.error(placeholderIcon)
				.centerCrop().dontAnimate().into(songHolder.albumArt);

		song.bindArtwork(songHolder.bitRate);
		if (song.marked) {
			songHolder.selection.setImageDrawable(selectedIcon);
		} else {
			songHolder.selection.setImageDrawable(unselectedIcon);
		}

		// The header lives in the row at position 0. A recycled holder bound at any other position
		// drops it, so the header appears in one row only.
		if (i == 0 && showHeader) {
			addHeader(songHolder.headerLayout);
		} else if (songHolder.headerLayout.getChildCount() > 0) {
			songHolder.headerLayout.removeAllViews();
		}
	}

	private void updateSelectIcon() {
		if (allSelected) {
			((ImageView) headerView.findViewById(R.id.iv_selection)).setImageDrawable(selectedIcon);
		} else {
			((ImageView) headerView.findViewById(R.id.iv_selection)).setImageDrawable(unselectedIcon);
		}
	}

	public void addHeader(LinearLayout header) {
		// A view can have only one parent, so headerView is detached from whichever row held it
		// before it is added here.
		ViewUtils.removeFromParent(headerView);
		if (header.getChildCount() > 0)
			header.removeAllViews();

		header.addView(headerView);
	}

	@Override
	public int getItemCount() {
		return songs != null ? songs.size() : 0;
	}

	@Override
	protected List<? extends SectionItem> getItems() {
		return songs;
	}

	public ArrayList<Long> getSelectedIds() {
		return selectedIds;
	}

	private void updateSelection() {
		// Schedulers.single runs these recalculations one at a time, in call order.
		io.reactivex.Single.fromCallable(() -> {
			// The count before any change is kept for the listener.
			int previous = selectedIds.size();
			// With no songs, nothing is added or removed, and select-all is reset.
			if (songs.isEmpty()) {
				allSelected = false;
			} else {
				// ids of marked songs that are not selected yet
				List<Long> selected = com.annimon.stream.Stream.of(songs)
						.filter((Predicate<SelectedSong>) song ->
								song.marked && com.annimon.stream.Stream.of(selectedIds).noneMatch((Predicate<Long>) id -> id.equals(song.id)))
						.mapIndexed((IndexedFunction<SelectedSong, Long>) (i, song) -> song.id)
						.toList();
				// ids of unmarked songs that are still selected
				List<Long> unselected = com.annimon.stream.Stream.of(songs)
						.filter((Predicate<SelectedSong>) song ->
								!song.marked && com.annimon.stream.Stream.of(selectedIds).anyMatch((Predicate<Long>) id -> id.equals(song.id)))
						.mapIndexed((IndexedFunction<SelectedSong, Long>) (i, song) -> song.id)
						.toList();

				selectedIds.addAll(selected);
				// removeAll drops every copy of each id listed in unselected.
				selectedIds.removeAll(unselected);

				// all selected when no song is missing from the selected ids
				allSelected = !com.annimon.stream.Stream.of(songs).anyMatch(
						(Predicate<SelectedSong>) song -> com.annimon.stream.Stream.of(selectedIds).noneMatch((Predicate<Long>) id -> id == song.id));
			}
			// For example, with two songs selected, tapping a third unmarked row yields (2, 3).
			return Pair.create(previous, selectedIds.size());
		}).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(p -> {
					updateSelectIcon();
					if (selectionListener != null) {
						selectionListener.onSelectionChanged(p.first, p.second);
					}
				}, e -> ThrowableExtension.printStackTrace(e));
	}

	public interface SelectionListener {
		/**
		 * Both arguments are sizes of selectedIds, taken before and after one recalculation.
		 */
		void onSelectionChanged(int previous, int selected);
	}

	public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		@BindView(R.id.song_title)
		protected TextView title;
		@BindView(R.id.song_artist)
		protected TextView artist;
		@BindView(R.id.albumArt)
		protected ImageView albumArt;
		@BindView(R.id.iv_bitrate)
		protected ImageView bitRate;
		@BindView(R.id.iv_selection)
		protected ImageView selection;
		@BindView(R.id.header_layout)
		protected LinearLayout headerLayout;
		@BindView(R.id.song_layout)
		protected View songLayout;

		public ItemHolder(View v, int i) {
			super(v);
			ButterKnife.bind(this, v);
			title.setTextColor(titleColor);
			// The artist color is applied only for view type 0; other types keep the color set in
			// the layout.
			if (i == 0) {
				artist.setTextColor(artistColor);
			}
			songLayout.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// A holder not currently tied to an adapter position ignores the tap.
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

			int i = getAdapterPosition();
			// This guards against a stale position after setSongs replaced the list with a shorter
			// one.
			if (i >= songs.size()) return;

			SelectedSong song = songs.get(i);
			song.marked = !song.marked;
			// The icon changes at once, while selectedIds catches up later through
			// updateSelection.
			if (song.marked) {
				selection.setImageDrawable(selectedIcon);
			} else {
				selection.setImageDrawable(unselectedIcon);
			}
			updateSelection();
		}
	}
}
