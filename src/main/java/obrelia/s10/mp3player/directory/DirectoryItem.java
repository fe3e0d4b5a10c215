/*
 * Plain mutable record for one folder-listing entry; DirectoryAdapter reads it to choose the row's
 * icon, count text and menu.
 */
package obrelia.s10.mp3player.directory;

import obrelia.s10.mp3player.repository.TagReader;

public class DirectoryItem {
    public String path;
    public String name;
    public boolean hasContents;
    public boolean isEmpty;
    /**
     * -1 means the count is unknown, and bindItem then shows no count for it.
     */
    public int subFolderCount = -1;
    public int mediaFileCount = -1;
    public boolean isPlayable;

    public TagReader.TagType type;

    /**
     * Shallow copy, field by field; the strings and type are shared references.
     */
    public DirectoryItem copy() {
        DirectoryItem item = new DirectoryItem();
        item.path = path;
        item.name = name;
        item.hasContents = hasContents;
        item.isEmpty = isEmpty;
        item.subFolderCount = subFolderCount;
        item.mediaFileCount = mediaFileCount;
        item.isPlayable = isPlayable;
        item.type = type;
        return item;
    }
}
