/*
 * Streams the cover for an AlbumArtModel to Glide. The loader only makes a Fetcher per request.
 * The Fetcher's loadData tries the model's art path, then the picture embedded in its audio file,
 * then the media store album art. Each later source is tried only while nothing has opened yet and
 * the request is not cancelled. The opened stream and any HTTP connection stay in fields so
 * cleanup can close them after Glide has decoded the image, and getId joins the three model values
 * into Glide's cache key.
 */
package obrelia.s10.mp3player.glide;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Glide loader for {@link AlbumArtModel}: the picked cover (file, content uri or url) first, then
 * the picture embedded in the audio file, then the media store's album art.
 */
public class AlbumArtLoader implements StreamModelLoader<AlbumArtModel> {

    /**
     * Base for the album art lookup; the album id is appended, so album 42 gives .../albumart/42.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private final Context context;

    public AlbumArtLoader(Context context) {
        // The application context is kept, so a loader built by the factory and held by Glide
        // refers to no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(AlbumArtModel model, int width, int height) {
        return new Fetcher(context, model);
    }

    public static class Factory implements ModelLoaderFactory<AlbumArtModel, InputStream> {
        @Override
        public ModelLoader<AlbumArtModel, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new AlbumArtLoader(context);
        }

        @Override
        public void teardown() {
        }
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final Context context;
        private final AlbumArtModel model;
        private InputStream stream;
        private HttpURLConnection connection;
        /**
         * Written by cancel, which Glide may call from another thread than loadData, hence
         * volatile.
         */
        private volatile boolean cancelled;

        Fetcher(Context context, AlbumArtModel model) {
            this.context = context;
            this.model = model;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            String artPath = model.getArtPath();
            if (!TextUtils.isEmpty(artPath)) {
                try {
                    // A null result (missing file, non-2xx answer) or an IOException leaves stream
                    // null, so the next source is tried.
                    stream = openPath(artPath);
                } catch (IOException ignored) {
                    // picked cover unavailable, fall back to the other sources
                }
            }
            String audioPath = model.getArtAudioPath();
            // The existence check skips the retriever for files that are gone; AlbumArt returns
            // null here, so albums go straight to the media store.
            if (stream == null && !cancelled && !TextUtils.isEmpty(audioPath) && new File(audioPath).exists()) {
                stream = openEmbedded(audioPath);
            }
            // A negative id (-1 when unknown) skips the media store query.
            if (stream == null && !cancelled && model.getArtAlbumId() >= 0) {
                try {
                    stream = context.getContentResolver().openInputStream(
                            ContentUris.withAppendedId(ALBUM_ART_URI, model.getArtAlbumId()));
                } catch (Exception ignored) {
                    // no media store art for this album
                }
            }
            // Glide reports this exception to the target's onLoadFailed.
            if (stream == null) {
                throw new FileNotFoundException("No album art for " + getId());
            }
            return stream;
        }

        private InputStream openPath(String path) throws IOException {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                // Kept in a field so cleanup can disconnect it.
                connection = (HttpURLConnection) new URL(path).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Integer division maps every 2xx code to 2: 200/100 = 2 opens the body, while
                // 404/100 = 4 gives null and the fallback continues.
                return connection.getResponseCode() / 100 == 2 ? connection.getInputStream() : null;
            }
            // Both schemes go through the content resolver; any other string is taken as a plain
            // file path.
            if (path.startsWith("content://") || path.startsWith("file://")) {
                return context.getContentResolver().openInputStream(Uri.parse(path));
            }
            File file = new File(path);
            return file.isFile() ? new FileInputStream(file) : null;
        }

        private InputStream openEmbedded(String audioPath) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(audioPath);
                byte[] picture = retriever.getEmbeddedPicture();
                return picture != null ? new ByteArrayInputStream(picture) : null;
            } catch (RuntimeException e) {
                return null;
            } finally {
                // Runs on every path, so the retriever is released whether or not a picture was
                // found.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // already released
                }
            }
        }

        @Override
        public void cleanup() {
            // Glide calls this once it is done with the stream; it closes whichever source
            // loadData opened.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // nothing left to free
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public String getId() {
            // A song of album 42 with no cover url and file /music/a.mp3 gives
            // "albumart:42:null:/music/a.mp3"; picking a cover changes the key, so the cached
            // image is not reused.
            return "albumart:" + model.getArtAlbumId() + ":" + model.getArtPath() + ":" + model.getArtAudioPath();
        }

        @Override
        public void cancel() {
            // Checked only between sources, so a fetch already under way finishes.
            cancelled = true;
        }
    }
}
