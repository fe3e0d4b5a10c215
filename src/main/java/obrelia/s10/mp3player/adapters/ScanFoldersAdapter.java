/*
 * Lists music folders with a check mark each and tracks which folder paths are selected.
 * setFolders loads the folders and selects all of them. Row taps, selectAll and
 * removeSelectedPaths then edit selectedPaths, and getSelectedPaths and getUnselectedPaths read
 * the result. Each row renders its check state from selectedPaths when it is bound, so any change
 * followed by a notify call redraws the rows.
 */
package obrelia.s10.mp3player.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.folder.MusicFolder;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class ScanFoldersAdapter extends RecyclerView.Adapter<ScanFoldersAdapter.FolderSelectionViewHolder> {

    private final List<MusicFolder> folders = new ArrayList<>();
    /**
     * Selection is keyed by folder path rather than by position, and getSelectedPaths hands out
     * this live list itself.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    private final int nameColor, pathColor, countColor;
    private SelectionChangeListener listener;
    private Drawable checkedIcon;
    private Drawable uncheckedIcon;

    public ScanFoldersAdapter(Drawable checkedIcon, Drawable uncheckedIcon, SelectionChangeListener listener) {
        this.listener = listener;

        this.checkedIcon = checkedIcon;
        this.uncheckedIcon = uncheckedIcon;

        Context context = AppContext.getInstance().getAppContext();
        String themeName = ThemeHelper.getThemeKey(context);
        nameColor = Config.n(context, themeName);
        pathColor = Config.p(context, themeName);
        countColor = Config.j(context, themeName);
    }

    @Override
    public FolderSelectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_folder_selection, viewGroup, false);
        return new FolderSelectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FolderSelectionViewHolder holder, int i) {
        holder.bind(folders.get(i));
    }



    @Override
    public int getItemCount() {
        return folders.size();
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Walks the folders in display order and keeps each path absent from selectedPaths; with
     * folders A, B, C and only B selected, it returns [A, C].
     */
    public List<String> getUnselectedPaths() {
        List<String> unSelectedPaths = new ArrayList<>();
        for (MusicFolder folder : folders) {
            if (selectedPaths.contains(folder.path)) continue;
            unSelectedPaths.add(folder.path);
        }
        return unSelectedPaths;
    }

    /**
     * Rebuilds the selection from scratch and redraws every row; the selection listener is not
     * called here.
     */
    public void selectAll(boolean selected) {
        selectedPaths.clear();
        if (selected) {
            for (MusicFolder folder : folders) {
                selectedPaths.add(folder.path);
            }
        }
        notifyItemRangeChanged(0, folders.size());
    }

    /**
     * Replaces the folder list and marks every new folder selected, so loading A and B yields
     * selectedPaths [A, B]; the index passed to mapIndexed is unused.
     */
    public void setFolders(List<MusicFolder> folders) {
        if (!this.folders.isEmpty()) {
            this.folders.clear();
            selectedPaths.clear();
        }
        this.folders.addAll(folders);
        selectedPaths.addAll(Stream.of(folders).mapIndexed((index, folder) -> folder.path).toList());
        notifyDataSetChanged();
    }

    /**
     * removeAll drops every occurrence of each given path; the folders stay listed but are redrawn
     * unchecked.
     */
    public void removeSelectedPaths(List<String> paths) {
        selectedPaths.removeAll(paths);
        notifyItemRangeChanged(0, folders.size());
    }

    class FolderSelectionViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.folder_name)
        TextView folderNameTextView;
        @BindView(R.id.folder_path)
        TextView folderPathTextView;
        @BindView(R.id.songs_count)
        TextView songsCount;
        @BindView(R.id.iv_selection)
        ImageView checkImageView;

        public FolderSelectionViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            folderNameTextView.setTextColor(nameColor);
            folderPathTextView.setTextColor(pathColor);
            songsCount.setTextColor(countColor);
        }

        public void bind(MusicFolder folder) {
            folderNameTextView.setText(folder.name);
            folderPathTextView.setText(folder.path);
            // Appending an empty string turns the count into text, so setText does not treat the
            // int as a string resource id.
            songsCount.setText(folder.songCount + "");

            updateCheckState(folder);

        }

        /**
         * Sets the icon and re-installs the click listener on each call so the next tap does the
         * opposite. Tapping a checked row removes its path, recurses to show the row unchecked and
         * installs a listener that adds the path back.
         */
        private void updateCheckState(MusicFolder folder) {
            if (selectedPaths.contains(folder.path)) {
                checkImageView.setImageDrawable(checkedIcon);
                itemView.setOnClickListener((view) -> {
                    selectedPaths.remove(folder.path);
                    updateCheckState(folder);
                    // The listener receives no arguments, and a null listener is allowed.
                    if (listener != null) listener.onSelectionChanged();
                });
            } else {
                checkImageView.setImageDrawable(uncheckedIcon);

                itemView.setOnClickListener((view) -> {
                    selectedPaths.add(folder.path);
                    updateCheckState(folder);
                    if (listener != null) listener.onSelectionChanged();
                });

            }
        }
    }

    public interface SelectionChangeListener {
        void onSelectionChanged();
    }
}
