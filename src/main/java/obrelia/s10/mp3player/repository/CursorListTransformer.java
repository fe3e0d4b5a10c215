/*
 * Turns each SqlBrite query emission into a list of rows, as an operator applied through lift.
 * apply wraps the downstream observer in a CursorListSubscriber, which runs the query, maps every
 * cursor row through rowMapper, closes the cursor and emits the list if the subscription is still
 * live. A failure while running or mapping becomes a downstream onError.
 */
package obrelia.s10.mp3player.repository;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.ObservableOperator;
import io.reactivex.Observer;

import android.database.Cursor;

import com.squareup.sqlbrite2.SqlBrite;

import java.util.ArrayList;
import java.util.List;

public final class CursorListTransformer<T> implements ObservableOperator<List<T>, SqlBrite.Query>
{
    private final Function<Cursor, T> rowMapper;

    /**
     * Package-private, so only classes in the repository package can create the operator.
     */
    CursorListTransformer(Function<Cursor, T> rowMapper)
    {
        this.rowMapper = rowMapper;
    }

    @Override
    public Observer<? super SqlBrite.Query> apply(Observer<? super List<T>> observer)
    {
        // Creates a new subscriber for each subscription; the mapper is the only thing
        // subscriptions share.
        return new CursorListSubscriber<>(observer, rowMapper);
    }

    static final class CursorListSubscriber<T> extends io.reactivex.observers.DisposableObserver
    {
        private final Observer<? super List<T>> downstream;
        private final Function<Cursor, T> rowMapper;

        CursorListSubscriber(Observer<? super List<T>> downstream,
                             Function<Cursor, T> rowMapper)
        {
            this.downstream = downstream;
            this.rowMapper = rowMapper;
        }

        /**
         * DisposableObserver calls onStart after storing the upstream Disposable, so passing this
         * to downstream lets a downstream dispose reach the upstream query.
         */
        @Override
        protected void onStart()
        {
            downstream.onSubscribe(this);
        }

        @Override
        public void onNext(Object value)
        {
            onQuery((SqlBrite.Query) value);
        }

        public void onQuery(SqlBrite.Query query)
        {
            try
            {
                Cursor cursor = query.run();
                // A null cursor ends this emission silently, with no list and no error.
                if (cursor == null)
                {
                    return;
                }
                // If isDisposed() already holds, the cursor is closed unread.
                if (isDisposed())
                {
                    cursor.close();
                    return;
                }

                // Presized to the cursor's row count so the list does not grow while rows are
                // added.
                List<T> rows = new ArrayList<>(cursor.getCount());
                // The finally block closes the cursor even when rowMapper throws; that exception
                // then reaches the outer catch and is turned into onError.
                try
                {
                    while (cursor.moveToNext())
                    {
                        T row = rowMapper.apply(cursor);
                        rows.add(row);
                    }
                }
                finally
                {
                    cursor.close();
                }

                // A dispose that arrives while rows are being mapped discards the finished list
                // instead of emitting it.
                if (!isDisposed())
                {
                    downstream.onNext(rows);
                }
            }
            catch (Throwable e)
            {
                // Fatal throwables such as VirtualMachineError are rethrown here; only the others
                // reach onError.
                Exceptions.throwIfFatal(e);
                onError(e);
            }
        }

        @Override
        public void onComplete()
        {
            // Completion is dropped once disposed, so downstream sees no terminal event after it
            // has disposed.
            if (!isDisposed())
            {
                downstream.onComplete();
            }
        }

        @Override
        public void onError(Throwable throwable)
        {
            // Once isDisposed() holds, errors go to RxJavaPlugins.onError instead of downstream.
            if (isDisposed())
            {
                io.reactivex.plugins.RxJavaPlugins.onError(throwable);
            }
            else
            {
                downstream.onError(throwable);
            }
        }
    }
}
