/*
 * Names the tag format found in an audio file. jaudiotagger reads the file, and the concrete class
 * of its tag object is mapped to a TagType value. Missing, empty or unreadable tags all give NONE,
 * so callers only get back an enum and never an exception. The constructor also lowers
 * jaudiotagger's logging for the whole process.
 */
package obrelia.s10.mp3player.repository;

import android.content.Context;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.asf.AsfTag;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;
import org.jaudiotagger.tag.wav.WavTag;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells which kind of tag an audio file carries, read with jaudiotagger.
 */
public class TagReader {

    /**
     * OTHER is a tag class not listed below; NONE is no tag, an empty tag, or a read failure.
     */
    public enum TagType {
        ID3V1, ID3V2, MP4, VORBIS, FLAC, ASF, WAV, OTHER, NONE
    }

    private final Context context;

    public TagReader(Context context) {
        this.context = context;
        // jaudiotagger logs every frame it reads at INFO.
        Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING);
    }

    /**
     * NONE for a file without a tag or one that cannot be read.
     */
    public TagType readType(String path) {
        try {
            AudioFile audioFile = AudioFileIO.read(new File(path));
            Tag tag = audioFile.getTag();
            // An empty tag object is treated the same as no tag.
            if (tag == null || tag.isEmpty()) {
                return TagType.NONE;
            }
            // The classes are checked in this order and the first match wins; any other class is
            // OTHER.
            if (tag instanceof AbstractID3v2Tag) return TagType.ID3V2;
            if (tag instanceof ID3v1Tag) return TagType.ID3V1;
            if (tag instanceof Mp4Tag) return TagType.MP4;
            if (tag instanceof FlacTag) return TagType.FLAC;
            if (tag instanceof VorbisCommentTag) return TagType.VORBIS;
            if (tag instanceof AsfTag) return TagType.ASF;
            if (tag instanceof WavTag) return TagType.WAV;
            return TagType.OTHER;
        } catch (Exception e) {
            // Any exception, whether a missing file, an unsupported format or a corrupt header,
            // gives NONE, the same as a file with no tag.
            return TagType.NONE;
        }
    }
}
