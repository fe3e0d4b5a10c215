/*
 * Plain holder with public fields and no constructor logic; they stay null or 0 until assigned.
 */
package obrelia.s10.mp3player.model.folder;

/**
 * A folder that directly holds audio files, with the number of those files.
 */
public class MusicFolder {
    public String name;
    public String path;
    public int songCount;
}
