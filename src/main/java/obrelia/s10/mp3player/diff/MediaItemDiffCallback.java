/*
 * Compares two Playlist lists for DiffUtil, matching entries by playlistId and then checking their
 * content with equals.
 */
package obrelia.s10.mp3player.diff;

import obrelia.s10.mp3player.model.Playlist;

import java.util.List;

public class MediaItemDiffCallback extends android.support.v7.util.DiffUtil.Callback {
        private List<? extends Playlist> newItems;
        private List<? extends Playlist> oldItems;

        /**
         * The wildcard accepts lists of any Playlist subtype. The second argument is read as the
         * old list and the first as the new list.
         */
        public MediaItemDiffCallback(List<? extends Playlist> oldItems, List<? extends Playlist> items) {
            this.newItems = items;
            this.oldItems = oldItems;
        }

        @Override
        public int getOldListSize() {
            // A null list counts as empty, so every entry on the other side shows up as an insert
            // or a removal.
            return newItems!=null ? newItems.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return oldItems!=null ? oldItems.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return newItems.get(oldItemPosition).playlistId == oldItems.get(newItemPosition).playlistId;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return newItems.get(oldItemPosition).equals(oldItems.get(newItemPosition));
        }
    }
