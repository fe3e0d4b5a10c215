/*
 * Compares two song lists for DiffUtil, matching entries by id and then checking their content
 * with equals.
 */
package obrelia.s10.mp3player.diff;

import obrelia.s10.mp3player.model.Song;

import java.util.List;

public class FolderDiffCallback extends android.support.v7.util.DiffUtil.Callback {
        private List<Song> newFolders;
        private List<Song> oldFolders;

        /**
         * The sizes and lookups read the second argument as the old list and the first as the new
         * list. A null list on either side counts as empty.
         */
        public FolderDiffCallback(List<Song> oldFolders, List<Song> songs) {
            this.newFolders = songs;
            this.oldFolders = oldFolders;
        }

        @Override
        public int getOldListSize() {
            return newFolders!=null ? newFolders.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return oldFolders!=null ? oldFolders.size() : 0;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // oldItemPosition indexes the second-argument list and newItemPosition indexes the
            // first-argument list.
            return newFolders.get(oldItemPosition).id == oldFolders.get(newItemPosition).id;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return newFolders.get(oldItemPosition).equals(oldFolders.get(newItemPosition));
        }
    }
