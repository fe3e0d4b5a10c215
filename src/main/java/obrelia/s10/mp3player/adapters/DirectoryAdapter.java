/*
 * Lists music folders followed by three fixed action rows in one RecyclerView: hidden folders,
 * folder search and library scan. Folder rows sit at positions below directories.size(). The
 * action rows take the next three positions and are told apart only by their offset from that
 * size, so any change to directories has to be matched by a notify call. Each folder row has a
 * bottom-sheet menu. Its play and queue actions find the folder's songs on an io thread by
 * filtering the whole library by directory, then pass ids or paths to MusicController or the
 * playlist dialog on the main thread. Some folder rows also host a banner ad, chosen by position
 * and the current tab.
 */
package obrelia.s10.mp3player.adapters;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.annimon.stream.Stream;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.ads.BannerAdManager;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.ads2.AdConfig;
import obrelia.mp3player.fragments.PlaylistFragment;
import obrelia.s10.mp3player.model.InclExclItem;
import obrelia.s10.mp3player.model.SimpleItem;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.provider.ExcludeStore;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.FileUtils2;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.s10.mp3player.widgets.SectionIndexer2;
import obrelia.s10.mp3player.widgets.indexScroller.SectionItem;

import java.util.Collections;
import java.util.List;

public class DirectoryAdapter extends SectionedAdapter<RecyclerView.ViewHolder> implements SectionIndexer2 {
    private List<SimpleItem> directories;
    private Activity activity;
    private String themeName;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int accentColor;
    /**
     * Read once at construction; it sets how many folder rows apart the banner slots are.
     */
    private final int adInterval;

    public DirectoryAdapter(Activity activity, List<SimpleItem> directoryFiles) {
        this.directories = directoryFiles;
        this.activity = activity;
        this.themeName = obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity);
        this.primaryTextColor = Config.n(this.activity, this.themeName);
        this.secondaryTextColor = Config.p(this.activity, this.themeName);
        // accentColor is filled from Config.D, the value AlbumSongAdapter stores as its popup
        // tint, and here only tints the popup button.
        this.accentColor = Config.D(this.activity, this.themeName);
        adInterval = AdConfig.getBannerInterval(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // getItemViewType yields only 0 and 1, so those two cases cover every row.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_directory, parent, false);
                return new DirectoryHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_bottom_button, parent, false);
                return new BottomButtonHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof DirectoryHolder) {
            SimpleItem item = directories.get(position);

            DirectoryHolder directoryHolder = (DirectoryHolder) holder;
            directoryHolder.nameText.setText(item.name);

            // item.position supplies the quantity for the Nsongs plural text.
            String songText = MpUtils.getQuantityText(activity, R.plurals.Nsongs, item.position);
            directoryHolder.songCountText.setText(songText);
            // The transition name includes the position so onClick can pair the same view with the
            // same name; setTransitionName needs Lollipop or later.
            if (MpUtils.isLollipopOrLater()) {
                ((DirectoryHolder) holder).artImage.setTransitionName("transition_directory_art" + position);
            }

            // A banner is shown on every adInterval-th folder row starting at 0, for example rows
            // 0, 5 and 10 with an interval of 5. It shows only while currentTab is 2, or 3 when
            // playerTypeListening is set. Every other row calls hideAd so a recycled holder drops
            // the banner from its previous position.
            if (position % adInterval == 0 && PlayerBroadcasts.currentTab == (PlayerBroadcasts.playerTypeListening ? 1 : 0) + 2/*2or3*/) {
                directoryHolder.showAd();
            } else {
                directoryHolder.hideAd();
            }
        } else {
            BottomButtonHolder buttonHolder = ((BottomButtonHolder) holder);

            // The action rows are told apart by offset. directories.size() is the hidden-folder
            // row and the only one with a visible separator, size + 1 is the folder-search row,
            // and anything after it is the scan row. Each branch sets the text, icon and separator
            // because holders are recycled.
            if (position == directories.size()) {
                buttonHolder.nameView.setText(R.string.hidden_directory);
                buttonHolder.iconView.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_icon_hidden_folders));
                buttonHolder.separatorLine.setVisibility(View.VISIBLE);
            } else if (position == directories.size() + 1) {
                buttonHolder.nameView.setText(R.string.directories);
                buttonHolder.iconView.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_directory_search));
                buttonHolder.separatorLine.setVisibility(View.GONE);
            } else {
                buttonHolder.nameView.setText(R.string.scan_library);
                buttonHolder.separatorLine.setVisibility(View.GONE);
                buttonHolder.iconView.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_scan));
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // A null list, or any position past the folders, gives the action-row type.
        if (directories != null && position < directories.size()) return 0;
        return 1;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (directories != null) {
            count = directories.size();
        }
        // The three action rows are always counted, so a null or empty folder list still shows
        // them. For example, 4 folders give 7 items.
        count += 3/* 1 for hidden, 1 for search, 1 for scan*/;
        return count;
    }

    @Override
    public String getSectionName(int position) {
        if (directories != null && position < directories.size()) {
            // Folder rows give the first character of their name for the fast-scroll index; action
            // rows give an empty string.
            return Character.toString(directories.get(position).name.charAt(0));
        }
        return "";
    }

    public void setDirectories(List<SimpleItem> directories) {
        // Only the reference is replaced; no notify method is called.
        this.directories = directories;
    }

    public class DirectoryHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        protected TextView nameText;
        protected TextView songCountText;
        protected ImageView artImage;
        private final ImageView popupButton;
        private BottomSheetMenu popupMenu;
        protected View footer;
        private LinearLayout adLayout;


        public DirectoryHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.directory_name);
            songCountText = (TextView) view.findViewById(R.id.directory_song_count);
            artImage = (ImageView) view.findViewById(R.id.directoryImage);
            // Holds the banner view while an ad is shown in this row.
            adLayout = (LinearLayout) view.findViewById(R.id.ad_layout);
            footer = view.findViewById(R.id.footer);
            view.setOnClickListener(this);

            nameText.setTextColor(primaryTextColor);
            songCountText.setTextColor(secondaryTextColor);

            popupButton = (ImageView) itemView.findViewById(R.id.popup_menu);
            popupButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

            setupPopupMenu();
        }


        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // The shared-element pair uses the same transition name that onBindViewHolder set for
            // this position, so the names match.
            NavigationHelper.showFolderDetail(activity, directories.get(getAdapterPosition()),
                    new Pair<View, String>(artImage, "transition_directory_art" + getAdapterPosition()));
        }


        private void setupPopupMenu() {
            popupButton.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                // A non-null popupMenu means a sheet is already open; onDismiss clears it, so each
                // row opens at most one sheet at a time.
                if (popupMenu != null) return;

                SimpleItem folder = directories.get(position);
                popupMenu = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);
                        // Of the shared popup_song menu, only the ignore entry is switched visible
                        // explicitly here.
                        menu.findItem(R.id.popup_ignore).setVisible(true);
                    }

                    @Override
                    public void onMenuItemSelected(MenuItem item) {
                        onPopupItemSelected(item);
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                }).setTitle(folder.name)
                        .show();
            });
        }

        private void onPopupItemSelected(MenuItem item) {
            // Captured as final so the async callbacks below use the position from the moment of
            // selection.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            final SimpleItem folder = directories.get(position);

            switch (item.getItemId()) {
                case R.id.popup_ignore: {
                    Analytics2.trackEvent(activity, "Folder更多", "Ignore");
                    io.reactivex.Completable.fromAction(() -> {
                        // folder.subtitle is used as the folder path. The exclusion entry is built
                        // with flag 1 and written to ExcludeStore on an io thread.
                        final InclExclItem exclItem = new InclExclItem(folder.subtitle, 1);
                        ExcludeStore.getInstance().add(activity, exclItem);
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                // Back on the main thread after the write: a playlist update with
                                // -1 is sent, then the folder is removed and its row at the
                                // captured position is animated out. If the write fails, only the
                                // stack trace is printed and the row stays.
                                PlaylistFragment.sendPlaylistUpdate(activity, -1L);
                                directories.remove(folder);
                                notifyItemRemoved(position);
                            },
                            Throwable::printStackTrace);
                    break;
                }
                case R.id.popup_song_play_next: {
                    Analytics2.trackEvent(activity, "Folder更多", "PlayNext");
                    // querySongIds already runs on io; observeOn moves the enqueue call to the
                    // main thread.
                    querySongIds(folder.subtitle).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(ls -> MusicController.enqueueNext(activity, ls, -1, MpUtils.MediaCategory.NA),
                                    Throwable::printStackTrace);
                    break;
                }
                case R.id.popup_song_play: {
                    Analytics2.trackEvent(activity, "Folder更多", "Play");
                    // Once the ids arrive on the main thread, playTracks is handed to
                    // BackgroundExecutor again and starts at index 0 of the folder's songs.
                    querySongIds(folder.subtitle).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(ls -> BackgroundExecutor.execute(() -> MusicController.playTracks(activity, ls, 0, -1, MpUtils.MediaCategory.NA, false)),
                                    Throwable::printStackTrace);
                    break;
                }
                case R.id.popup_song_addto_queue: {
                    Analytics2.trackEvent(activity, "Folder更多", "Add to queue");
                    querySongIds(folder.subtitle).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(ls -> MusicController.enqueueEnd(activity, ls, -1, MpUtils.MediaCategory.NA),
                                    Throwable::printStackTrace);
                    break;
                }
                case R.id.popup_song_addto_playlist: {
                    Analytics2.trackEvent(activity, "Folder更多", "Add to playlist");
                    // Adding to a playlist needs file paths rather than ids, hence querySongPaths.
                    DirectoryAdapter.this.querySongPaths(folder.subtitle).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(list -> PlaylistBackup.showAddToPlaylistDialog((FragmentActivity) activity, list),
                                    Throwable::printStackTrace);
                    break;
                }
            }
        }

        public void showAd() {
            // With a banner available, the container is made visible before the manager fills it;
            // without one the row falls back to hideAd.
            if (BannerAdManager.getInstance().hasBanner()) {
                if (!adLayout.isShown()) {
                    adLayout.setVisibility(View.VISIBLE);
                }
                BannerAdManager.getInstance().showBanner(activity, adLayout);
            } else {
                hideAd();
            }
        }

        public void hideAd() {
            if (adLayout.isShown()) {
                adLayout.setVisibility(View.GONE);
            }
            // Removing the children keeps a recycled row from carrying an old banner view.
            if (adLayout.getChildCount() > 0) {
                adLayout.removeAllViews();
            }
        }
    }

    private class BottomButtonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View directoryButton;
        final ImageView iconView;
        final TextView nameView;
        final View separatorLine;

        BottomButtonHolder(View v) {
            super(v);
            TextView title = (TextView) v.findViewById(R.id.name);
            // title and nameView both look up R.id.name, so this colour also applies to nameView.
            title.setTextColor(Config.n(activity, themeName));
            separatorLine = v.findViewById(R.id.seperate_line);
            iconView = (ImageView) v.findViewById(R.id.icon);
            nameView = (TextView) v.findViewById(R.id.name);

            // A light theme gets the dark separator colour, and any other theme gets the light
            // one.
            separatorLine.setBackgroundColor(v.getContext().getResources().getColor(ThemeHelper.isLightTheme(v.getContext()) ? R.color.seperate_dark : R.color.seperate_light));
            directoryButton = v.findViewById(R.id.directory_btn);
            // The click listener sits on the directory_btn view, not on the whole row.
            directoryButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // Same offset scheme as binding: pos == size calls showLibraryFragment, size + 1 calls
            // showHomeFragment, and anything else opens the scan screen.
            if (pos == directories.size()) {//hide
                NavigationHelper.showLibraryFragment(activity);
            } else if (pos == directories.size() + 1) {//dir
                NavigationHelper.showHomeFragment(activity);
            } else {//scan
                NavigationHelper.openScanMusic(activity);
            }
        }
    }

    @Override
    protected List<? extends SectionItem> getItems() {
        return directories;
    }

    /**
     * On an io thread, blocks for the first emission of the library's song list, using an empty
     * list if the source completes without one. It keeps songs whose path is in the same directory
     * as path and returns their ids in library order; a folder with no matching songs gives an
     * empty array.
     */
    private io.reactivex.Single<long[]> querySongIds(String path) {
        return io.reactivex.Single.fromCallable(() -> Stream.of(DataManager.getInstance().getSongs().blockingFirst(Collections.emptyList()))
                .filter(song -> FileUtils2.isInSameDirectory(song.path, path))
                .mapToLong(song -> song.id)
                .toArray())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same filter as querySongIds, but returns file paths for the playlist dialog.
     */
    private io.reactivex.Single<List<String>> querySongPaths(String path) {
        return io.reactivex.Single.fromCallable(() -> Stream.of(DataManager.getInstance().getSongs().blockingFirst(Collections.emptyList()))
                .filter(song -> FileUtils2.isInSameDirectory(song.path, path))
                .map(song -> song.path)
                .toList())
                .subscribeOn(Schedulers.io());
    }

}
