/*
 * Stand-in for Android's media provider and media scanner (host services that Robolectric does not
 * provide). It answers the "media" authority: audio files, artists, albums, genres and playlists,
 * kept in an in-memory SQLite database, and the "scan_file" call that MediaScannerConnection and
 * MediaStore.scanFile make, reading each audio file's tags with jaudiotagger. Register it in a
 * test with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    public static final String UNKNOWN = "<unknown>";

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int GENRES = 3;
    private static final int GENRE_MEMBERS = 4;
    private static final int ARTISTS = 5;
    private static final int ALBUMS = 6;
    private static final int PLAYLISTS = 7;
    private static final int PLAYLIST_MEMBERS = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first path segment is a wildcard, so every volume name (external, internal or any
        // other) reaches the same tables, where Android's media provider keeps the internal and
        // external volumes apart.
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("m4b", "audio/mp4");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("oga", "audio/ogg");
        MIME_TYPES.put("opus", "audio/ogg");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("wma", "audio/x-ms-wma");
        MIME_TYPES.put("amr", "audio/amr");
        MIME_TYPES.put("mid", "audio/midi");
        MIME_TYPES.put("midi", "audio/midi");
        MIME_TYPES.put("ape", "audio/ape");
        MIME_TYPES.put("mka", "audio/x-matroska");
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING);
        // A null database name makes SQLiteOpenHelper keep the database in memory, so the media
        // store starts empty in each provider and is lost once shutdown closes the helper, whereas
        // Android's provider keeps its database on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, title TEXT, title_key TEXT, artist TEXT, artist_key TEXT,"
                        + " artist_id INTEGER, album TEXT, album_key TEXT, album_id INTEGER,"
                        + " duration INTEGER, track INTEGER, year INTEGER, _size INTEGER, mime_type TEXT,"
                        + " date_added INTEGER, date_modified INTEGER, is_music INTEGER, is_ringtone INTEGER,"
                        + " is_notification INTEGER, is_alarm INTEGER, is_podcast INTEGER)");
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, genre_id INTEGER, UNIQUE (audio_id, genre_id))");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio.artist AS artist_name,"
                        + " audio_genres_map.audio_id AS audio_id, audio_genres_map.genre_id AS genre_id"
                        + " FROM audio_genres_map JOIN audio ON audio._id = audio_genres_map.audio_id");
                db.execSQL("CREATE VIEW playlist_members AS SELECT audio.*, audio_playlists_map._id AS member_id,"
                        + " audio_playlists_map.audio_id AS audio_id, audio_playlists_map.playlist_id AS playlist_id,"
                        + " audio_playlists_map.play_order AS play_order"
                        + " FROM audio_playlists_map JOIN audio ON audio._id = audio_playlists_map.audio_id");
                db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio WHERE is_music != 0 GROUP BY artist_id");
                db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album, album_key, artist,"
                        + " artist_id, COUNT(*) AS numsongs, MAX(year) AS maxyear"
                        + " FROM audio WHERE is_music != 0 GROUP BY album_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String id = null;
        // Only these audio uris are answered; any other, such as images, video or a single
        // playlist, throws IllegalArgumentException, whereas Android's provider serves them.
        switch (MATCHER.match(uri)) {
            case AUDIO:
                builder.setTables("audio");
                break;
            case AUDIO_ID:
                builder.setTables("audio");
                builder.appendWhere("_id = ?");
                id = String.valueOf(ContentUris.parseId(uri));
                break;
            case GENRES:
                builder.setTables("genres");
                break;
            case GENRE_MEMBERS:
                builder.setTables("genre_members");
                builder.appendWhere("genre_id = ?");
                id = String.valueOf(Long.parseLong(uri.getPathSegments().get(3)));
                break;
            case ARTISTS:
                builder.setTables("artist_info");
                break;
            case ALBUMS:
                builder.setTables("album_info");
                break;
            case PLAYLISTS:
                builder.setTables("playlists");
                break;
            case PLAYLIST_MEMBERS:
                builder.setTables("playlist_members");
                builder.appendWhere("playlist_id = ?");
                id = String.valueOf(Long.parseLong(uri.getPathSegments().get(3)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (id != null) { // the id's ? comes first in the query, before the selection's
            selectionArgs = DatabaseUtils.appendSelectionArgs(new String[]{id},
                    selectionArgs != null ? selectionArgs : new String[0]);
        }
        String limit = uri.getQueryParameter("limit");
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder, limit);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri has a null type here, while Android's provider answers MIME types for its
        // uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        // Only playlists and playlist members can be inserted, and audio rows come only from the
        // scan_file call, whereas Android's provider also takes inserted audio rows.
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                id = helper.getWritableDatabase().insert("playlists", null, values);
                break;
            case PLAYLIST_MEMBERS:
                ContentValues member = new ContentValues(values);
                member.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = helper.getWritableDatabase().insert("audio_playlists_map", null, member);
                break;
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
        notifyChange(uri);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        // Only audio rows can be deleted here; playlists and their members, which Android's
        // provider deletes, throw UnsupportedOperationException.
        switch (MATCHER.match(uri)) {
            case AUDIO:
                count = db.delete("audio", selection, selectionArgs);
                break;
            case AUDIO_ID:
                count = db.delete("audio", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                throw new UnsupportedOperationException("Delete not supported on " + uri);
        }
        // Genre and playlist entries of removed files go with them.
        db.execSQL("DELETE FROM audio_genres_map WHERE audio_id NOT IN (SELECT _id FROM audio)");
        db.execSQL("DELETE FROM audio_playlists_map WHERE audio_id NOT IN (SELECT _id FROM audio)");
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        // Updates reach only the audio table; Android's provider also updates playlists and moves
        // playlist members.
        switch (MATCHER.match(uri)) {
            case AUDIO:
                count = helper.getWritableDatabase().update("audio", values, selection, selectionArgs);
                break;
            case AUDIO_ID:
                count = helper.getWritableDatabase().update("audio", values, "_id = ?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                throw new UnsupportedOperationException("Update not supported on " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * "scan_file" with the absolute path as arg: the scanner. The result holds the file's uri
     * under Intent.EXTRA_STREAM, null when the path is not an audio file.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
        return result;
    }

    private Uri scanFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    scanFile(child);
                }
            }
            return null;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String path = file.getAbsolutePath();
        String mimeType = MIME_TYPES.get(extension(file.getName()));
        if (!file.exists() || mimeType == null) {
            // A file that is gone (or no longer audio) leaves the media store.
            if (db.delete("audio", "_data = ?", new String[]{path}) > 0) {
                db.execSQL("DELETE FROM audio_genres_map WHERE audio_id NOT IN (SELECT _id FROM audio)");
                notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            }
            return null;
        }

        String name = file.getName();
        String title = name.substring(0, name.length() - extension(name).length() - 1);
        String artist = null;
        String album = null;
        String genre = null;
        int track = 0;
        int year = 0;
        long duration = 0;
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            AudioHeader header = audioFile.getAudioHeader();
            if (header != null) {
                duration = Math.round(header.getPreciseTrackLength() * 1000);
            }
            Tag tag = audioFile.getTag();
            if (tag != null) {
                title = valueOr(tag.getFirst(FieldKey.TITLE), title);
                artist = emptyToNull(tag.getFirst(FieldKey.ARTIST));
                album = emptyToNull(tag.getFirst(FieldKey.ALBUM));
                genre = emptyToNull(tag.getFirst(FieldKey.GENRE));
                track = leadingNumber(tag.getFirst(FieldKey.TRACK));
                year = leadingNumber(tag.getFirst(FieldKey.YEAR));
            }
        } catch (Exception e) {
            // Unreadable or untagged: the file still counts, named after itself.
        }
        if (artist == null) artist = UNKNOWN;
        if (album == null) album = file.getParentFile() != null ? file.getParentFile().getName() : UNKNOWN;

        String folders = path.toLowerCase(Locale.US);
        boolean ringtone = folders.contains("/ringtones/");
        boolean notification = folders.contains("/notifications/");
        boolean alarm = folders.contains("/alarms/");
        boolean podcast = folders.contains("/podcasts/");

        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", title);
        values.put("title_key", title.toLowerCase(Locale.US));
        values.put("artist", artist);
        values.put("artist_key", artist.toLowerCase(Locale.US));
        values.put("artist_id", idOf(db, "artists", "artist", artist));
        values.put("album", album);
        values.put("album_key", album.toLowerCase(Locale.US));
        values.put("album_id", idOf(db, "albums", "album", album));
        values.put("duration", duration);
        values.put("track", track);
        values.put("year", year);
        values.put("_size", file.length());
        values.put("mime_type", mimeType);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("is_music", ringtone || notification || alarm || podcast ? 0 : 1);
        values.put("is_ringtone", ringtone ? 1 : 0);
        values.put("is_notification", notification ? 1 : 0);
        values.put("is_alarm", alarm ? 1 : 0);
        values.put("is_podcast", podcast ? 1 : 0);

        long id = -1;
        Cursor cursor = db.query("audio", new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        if (id == -1) {
            values.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("audio", null, values);
        } else {
            db.update("audio", values, "_id = ?", new String[]{String.valueOf(id)});
            db.delete("audio_genres_map", "audio_id = ?", new String[]{String.valueOf(id)});
        }
        if (genre != null) {
            ContentValues member = new ContentValues();
            member.put("audio_id", id);
            member.put("genre_id", idOf(db, "genres", "name", genre));
            db.insertWithOnConflict("audio_genres_map", null, member, SQLiteDatabase.CONFLICT_IGNORE);
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        notifyChange(uri);
        return uri;
    }

    private static long idOf(SQLiteDatabase db, String table, String column, String value) {
        Cursor cursor = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{value}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return db.insert(table, null, values);
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value.trim();
    }

    private static String valueOr(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value.trim();
    }

    /**
     * "3/12" gives 3, "2019-05-01" gives 2019, anything else 0.
     */
    private static int leadingNumber(String value) {
        if (value == null) return 0;
        int end = 0;
        String text = value.trim();
        while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
        try {
            return end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
