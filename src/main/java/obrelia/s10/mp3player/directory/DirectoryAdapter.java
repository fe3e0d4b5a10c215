/*
 * Shows a folder listing in a RecyclerView, where each DirectoryItem becomes a row with a name, an
 * icon and, for folders, a line counting sub-folders and media files. Tapping a row passes its
 * item to MainActivity.openDirectory. On a playable file, the popup button opens a bottom-sheet
 * song menu, and its handler plays, queues, shares, deletes, edits tags or sets a ringtone for the
 * matching media-store song. Both the menu and the handler first look the file up by path. If the
 * media store lacks it, they scan that one file and then run themselves once more. Theme colors
 * are read once in the constructor and applied as each holder is created.
 */
package obrelia.s10.mp3player.directory;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.bottomsheet.BottomSheetMenu;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.delete.DeleteRequest;
import obrelia.s10.mp3player.media.SongQuery;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.scanner.MediaScanner;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.PlaylistBackup;
import obrelia.mp3player.utils.ThemeHelper;

import java.util.Collections;
import java.util.List;

public class DirectoryAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Binding, counting and both menu paths read this list by adapter position. It stays null
     * until setItems is called, and until then getItemCount reports 0.
     */
    private List<DirectoryItem> items;
    private FragmentActivity activity;
    /**
     * Theme key taken from the activity; in this adapter it is used only to choose the song icon
     * in bindItem.
     */
    private String themeKey;

    /**
     * These colors are set only in the constructor and copied into each holder when it is created,
     * so holders keep the colors from construction time.
     */
    private int primaryColor;
    private int textColor;
    private int iconColor;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((DirectoryViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDirectoryViewHolder(parent, viewType);
    }

    public DirectoryAdapter(FragmentActivity activity) {
        super();
        this.activity = activity;
        this.themeKey = ThemeHelper.getThemeKey(activity);

        // The colors below are resolved with this second key, taken from the application context,
        // which shadows the field of the same name.
        String themeKey = ThemeHelper.getThemeKey(AppContext.getInstance().getAppContext());
        primaryColor = Config.n(AppContext.getInstance().getAppContext(), themeKey);
        textColor = Config.p(AppContext.getInstance().getAppContext(), themeKey);
        iconColor = Config.D(AppContext.getInstance().getAppContext(), themeKey);
    }

    /**
     * Keeps the caller's list object itself; every later lookup by position goes through it.
     */
    public void setItems(List<DirectoryItem> items) {
        this.items = items;
    }

    public DirectoryViewHolder createDirectoryViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated unattached (attachToRoot false) because RecyclerView attaches it
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory, parent, false);
        return new DirectoryViewHolder(view);
    }

    /**
     * Visibility and icon are set in both branches because holders are recycled, and a reused row
     * would otherwise keep the previous item's state.
     */
    public void bindItem(DirectoryViewHolder holder, final int i) {
        DirectoryItem item = items.get(i);
        holder.nameView.setText(item.name);

        if (item.hasContents) {
            holder.popupButton.setVisibility(View.GONE);
            holder.songCountView.setVisibility(View.VISIBLE);
            holder.folderIcon.setImageResource(R.drawable.ic_folder_open);

            // Cleared first so that a recycled row never keeps an old count.
            holder.songCountView.setText("");
            if (item.isEmpty) {
                holder.songCountView.setText(R.string.directory_empty);
            } else {
                StringBuilder builder = new StringBuilder();
                // With 2 sub-folders and 1 media file, the text becomes the plural sub-folder
                // string formatted with 2, then ", ", then the singular media-file string
                // formatted with 1. Singular or plural is chosen by whether the count equals 1.
                if (item.subFolderCount > 0) {
                    builder.append(activity.getString(
                            item.subFolderCount == 1 ? R.string.count_sub_folder : R.string.count_sub_folders,
                            item.subFolderCount));
                }
                if (item.mediaFileCount > 0) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(activity.getString(
                            item.mediaFileCount == 1 ? R.string.count_media_file : R.string.count_media_files,
                            item.mediaFileCount));
                }
                // Only a known media count of 0 with no sub-folder text falls back to the singular
                // string formatted with 0. When both counts are still -1, the builder stays empty
                // and the row shows blank text.
                if (builder.length() == 0 && item.mediaFileCount == 0) {
                    builder.append(activity.getString(R.string.count_media_file, 0));
                }

                holder.songCountView.setText(builder);
            }
        } else {
            // A file gets no count line. A playable file gets the themed song icon and the popup
            // button; any other file gets a generic icon and no popup.
            holder.songCountView.setVisibility(View.GONE);
            holder.folderIcon.setImageResource(item.isPlayable ? obrelia.s10.mp3player.model.ThemeHelper.getSongIconRes(activity, themeKey, false) : R.drawable.ic_unknow);
            if (item.isPlayable) {
                holder.popupButton.setVisibility(View.VISIBLE);
            } else {
                holder.popupButton.setVisibility(View.GONE);
            }
        }
        // The tag lets the shared onClick tell which item a row shows.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view can lay out before setItems is called.
        return items != null ? items.size() : 0;
    }

    /**
     * One listener serves every row. The cast requires the hosting activity to be a MainActivity,
     * and views without a DirectoryItem tag are ignored.
     */
    @Override
    public void onClick(View v) {
        if(v.getTag() instanceof DirectoryItem) {
            DirectoryItem item = (DirectoryItem) v.getTag();
            ((MainActivity)activity).openDirectory(item);
        }
    }

    /**
     * Caches the row's views and styles them once with the adapter's colors; its popup button
     * leads to the song menu.
     */
    public class DirectoryViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView songCountView;
        final ImageView folderIcon;
        final ImageView popupButton;

        /**
         * Holds the open bottom sheet until its onDismiss clears the reference.
         */
        private BottomSheetMenu menuHelper;

        DirectoryViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.directory_name);
            songCountView = (TextView) itemView.findViewById(R.id.directory_song_count);

            folderIcon = (ImageView) itemView.findViewById(R.id.directoryImage);

            popupButton = (ImageView) itemView.findViewById(R.id.popup_menu);
            // SRC_ATOP tints only the icon's drawn pixels, so the shape stays and takes the theme
            // color.
            popupButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

            nameView.setTextColor(primaryColor);
            songCountView.setTextColor(textColor);

            // Retry starts enabled, so a song missing from the media store can trigger one scan.
            popupButton.setOnClickListener(v -> showMenu(true));
        }

        /**
         * Looks the song up by path each time the menu is opened, so the result reflects the media
         * store at that moment.
         */
        private void showMenu(boolean retry) {
            // -1 is RecyclerView's NO_POSITION, returned when the holder is not bound to an item,
            // so there is nothing to open.
            if (getAdapterPosition() == -1)
                return;
            int position = getAdapterPosition();
            // The button's own context is used for the lookup and for the bottom sheet.
            final Context activity = popupButton.getContext();
            DirectoryItem item = items.get(position);
            if (!item.isPlayable)
                return;
            Song song = SongQuery.findSongByPath(activity, item.path);
            // Retry allows one scan only: the scan callback calls back with retry false. If the
            // file is still not found after that, the call just returns and no menu appears.
            if (song == null || song.id == -1) {
                // Not in the media store yet: scan the file, then try once more
                if (retry) {
                    MediaScanner.start(Collections.singletonList(item.path), Collections.emptyList(), false, false, new MediaScanner.ScanListener() {
                        @Override
                        public void onFinished() {
                            showMenu(false);
                        }

                        @Override
                        public void onFileScanned(String path) {
                        }
                    });
                }
                return;
            }

            // The five listed items are forced visible on top of whatever popup_song declares.
            // Each selection goes to handleMenuItem with one retry allowed.
            menuHelper = new BottomSheetMenu.Builder(activity, new BottomSheetMenu.Listener() {
                @Override
                public void onCreateMenu(MenuInflater inflater, Menu menu) {
                    inflater.inflate(R.menu.popup_song, menu);
                    menu.findItem(R.id.popup_song_share).setVisible(true);
                    menu.findItem(R.id.edit_tags).setVisible(true);
                    menu.findItem(R.id.set_as_ringtone).setVisible(true);
                    menu.findItem(R.id.popup_song_delete).setVisible(true);
                    menu.findItem(R.id.song_info).setVisible(true);
                }

                @Override
                public void onMenuItemSelected(MenuItem item) {
                    handleMenuItem(item, true);
                }

                @Override
                public void onDismiss() {
                    menuHelper = null;
                }
            }).setTitle(song.title).show();

        }

        /**
         * Repeats the position, playable and path checks of showMenu, because the list or the
         * media store may have changed while the sheet was open. The same single scan-then-retry
         * rule applies.
         */
        private void handleMenuItem(MenuItem item, boolean retry) {
            if (getAdapterPosition() == -1)
                return;
            int position = getAdapterPosition();
            final Activity activity = DirectoryAdapter.this.activity;
            DirectoryItem directory = items.get(position);
            if (!directory.isPlayable)
                return;
            Song song = SongQuery.findSongByPath(activity, directory.path);
            if (song == null || song.id == -1) {
                // Not in the media store yet: scan the file, then try once more
                if (retry) {
                    MediaScanner.start(Collections.singletonList(directory.path), Collections.emptyList(), false, false, new MediaScanner.ScanListener() {
                        @Override
                        public void onFinished() {
                            handleMenuItem(item, false);
                        }

                        @Override
                        public void onFileScanned(String path) {
                        }
                    });
                }
                return;
            }
            // Each action works on this one song's id or path. Every case except song_info first
            // logs an analytics event under the same category label.
            switch (item.getItemId()) {
                case R.id.popup_song_play_next:
                    Analytics2.trackEvent(activity, "文件浏览歌曲更多", "PlayNext");
                    MusicController.enqueueNext(activity,
                            new long[]{song.id},
                            -1, MpUtils.MediaCategory.NA);
                    break;
                case R.id.popup_song_play:
                    Analytics2.trackEvent(activity, "文件浏览歌曲更多", "Play");
                    // Only play is handed to BackgroundExecutor; every other action is called in
                    // place.
                    BackgroundExecutor.execute(() -> MusicController.playTracks(activity, new long[]{song.id}, 0, -1, MpUtils.MediaCategory.NA, false));
                    break;
                case R.id.popup_song_addto_playlist:
                    Analytics2.trackEvent(activity, "文件浏览歌曲更多", "Add to playlist");
                    // Adding to a playlist passes the file path, not the media-store id.
                    PlaylistBackup.showAddToPlaylistDialog(DirectoryAdapter.this.activity, Collections.singletonList(song.path));
                    break;
                case R.id.popup_song_addto_queue:
                    Analytics2.trackEvent(activity, "文件浏览歌曲更多", "Add to queue");
                    MusicController.enqueueEnd(activity,
                            new long[]{song.id},
                            -1, MpUtils.MediaCategory.NA);
                    break;
                case R.id.popup_song_delete:
                    Analytics2.trackEvent(activity, "文件浏览歌曲更多", "Delete from device");
                    // Nothing is deleted here: a DeleteRequest for the song is pushed onto
                    // playerEventSubject for its subscribers to handle.
                    PlayerBroadcasts.playerEventSubject.onNext(new DeleteRequest(activity, Collections.singletonList(song)));
                    break;
                case R.id.popup_song_share:
                    Analytics2.trackEvent(activity, "文件浏览歌曲更多", "Share");
                    MpUtils.shareSong(activity, song.path);
                    break;
                case R.id.edit_tags:
                    Analytics2.trackEvent(activity, "文件浏览歌曲更多", "Edit tags");
                    NavigationHelper.openSongTagEditor((Context) activity, song);
                    break;
                case R.id.set_as_ringtone:
                    Analytics2.trackEvent(activity, "文件浏览歌曲更多", "Set as ringtone");
                    MpUtils.setRingtone(DirectoryAdapter.this.activity, song);
                    break;
                case R.id.song_info:
                    MpUtils.showSongInfoDialog(activity, song).show();
                    break;
            }
        }
    }
}
