/*
 * Immutable holder of the five arguments a content resolver query takes. The Builder collects them
 * with chained setters, and build copies them into final fields. Unset parts stay null, which the
 * resolver reads as its defaults, such as all columns or no filter.
 */
package obrelia.s10.mp3player.model;

import android.net.Uri;

/**
 * The parts of a content resolver query: uri, projection, selection with its arguments and sort
 * order. Built with {@link Builder}.
 */
public class SongQuery {

    public final Uri uri;
    public final String[] projection;
    public final String selection;
    public final String[] selectionArgs;
    public final String sortOrder;

    private SongQuery(Builder builder) {
        uri = builder.uri;
        // Arrays are stored as given, so changing one after build changes this query too.
        projection = builder.projection;
        selection = builder.selection;
        selectionArgs = builder.selectionArgs;
        sortOrder = builder.sortOrder;
    }

    public static class Builder {
        private Uri uri;
        private String[] projection;
        private String selection;
        private String[] selectionArgs;
        private String sortOrder;

        /**
         * Each setter returns the builder for chaining; calling one twice keeps the last value.
         */
        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setProjection(String[] projection) {
            this.projection = projection;
            return this;
        }

        public Builder setSelection(String selection) {
            this.selection = selection;
            return this;
        }

        public Builder setSelectionArgs(String[] selectionArgs) {
            this.selectionArgs = selectionArgs;
            return this;
        }

        public Builder setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public SongQuery build() {
            return new SongQuery(this);
        }
    }
}
