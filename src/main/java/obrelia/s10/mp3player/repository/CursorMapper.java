/*
 * Wraps cursor reading in RxJava types so callers can subscribe instead of looping over cursors.
 * Live SqlBrite queries go through CursorListTransformer. One-off content resolver queries are
 * deferred into a Single over QueryHelper.queryList, and map only changes that Single into an
 * Observable. Each mapper function turns the current cursor row into one item.
 */
package obrelia.s10.mp3player.repository;

import android.content.Context;
import android.database.Cursor;

import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import obrelia.s10.mp3player.model.SongQuery;

import java.util.List;

/**
 * Turns database and content resolver queries into streams of row lists.
 */
public class CursorMapper {

    /**
     * Only has static methods; the private constructor stops instances.
     */
    private CursorMapper() {
    }

    /**
     * Maps every emission of a SqlBrite query to the list of its rows, so the list is sent again
     * each time the table changes.
     */
    public static <T> Observable<List<T>> mapToList(Observable<SqlBrite.Query> query, Function<Cursor, T> mapper) {
        // The mapping is left to CursorListTransformer, attached through lift.
        return query.lift(new CursorListTransformer<>(mapper));
    }

    /**
     * Reads the rows of a content resolver query once, when subscribed.
     */
    public static <T> Single<List<T>> query(Context context, Function<Cursor, T> mapper, SongQuery query) {
        // fromCallable defers the query until subscription and runs it again for each subscriber,
        // on the subscribing thread; any exception from the mapper arrives as an error.
        return Single.fromCallable(() -> QueryHelper.queryList(context, mapper, query));
    }

    /**
     * Same as {@link #query} as an Observable with one list.
     */
    public static <T> Observable<List<T>> map(Context context, Function<Cursor, T> mapper, SongQuery query) {
        // The Observable emits the one list and then completes.
        return query(context, mapper, query).toObservable();
    }
}
