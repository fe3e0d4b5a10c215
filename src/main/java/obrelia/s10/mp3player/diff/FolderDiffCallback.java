package obrelia.s10.mp3player.diff;

import obrelia.s10.mp3player.model.Song;

import java.util.List;

/**
 * Compares Song lists by id for identity and by equals for contents. A null list counts as size 0.
 */
public class FolderDiffCallback extends android.support.v7.d.c_2.a_2 {
        private List<Song> newFolders;
        private List<Song> oldFolders;

        /**
         * The first argument is stored as oldFolders and the second as newFolders.
         */
        public FolderDiffCallback(List<Song> oldFolders, List<Song> songs) {
            this.newFolders = songs;
            this.oldFolders = oldFolders;
        }

        @Override
        public int a() {
            return newFolders!=null ? newFolders.size() : 0;
        }

        @Override
        public int b() {
            return oldFolders!=null ? oldFolders.size() : 0;
        }

        @Override
        public boolean a(int oldItemPosition, int newItemPosition) {
            return newFolders.get(oldItemPosition).id == oldFolders.get(newItemPosition).id;
        }

        @Override
        public boolean b(int oldItemPosition, int newItemPosition) {
            return newFolders.get(oldItemPosition).equals(oldFolders.get(newItemPosition));
        }
    }
