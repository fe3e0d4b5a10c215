/*
 * Compares two NamedItem lists for DiffUtil, matching entries by itemId and then checking their
 * content with equals.
 */
package obrelia.s10.mp3player.diff;

import obrelia.s10.mp3player.model.NamedItem;

import java.util.List;

public class SongDiffCallback extends android.support.v7.util.DiffUtil.Callback {
        private List<NamedItem> newSongs;
        private List<NamedItem> oldSongs;

        /**
         * The sizes and lookups read the second argument as the old list and the first as the new
         * list. A null list on either side counts as empty.
         */
        public SongDiffCallback(List<NamedItem> oldSongs, List<NamedItem> songs) {
            this.newSongs = songs;
            this.oldSongs = oldSongs;
        }

        @Override
        public int getOldListSize() {
            return newSongs != null ? newSongs.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return oldSongs != null ? oldSongs.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // oldItemPosition indexes the second-argument list and newItemPosition indexes the
            // first-argument list.
            return newSongs.get(oldItemPosition).itemId == oldSongs.get(newItemPosition).itemId;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return newSongs.get(oldItemPosition).equals(oldSongs.get(newItemPosition));
        }
    }
