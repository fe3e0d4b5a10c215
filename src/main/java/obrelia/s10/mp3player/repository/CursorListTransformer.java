package obrelia.s10.mp3player.repository;

import a.b.c.b_2;
import a.b.e.g;
import a.b.p;
import a.b.s;

import android.database.Cursor;

import com.squareup.a.e_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each query emission to a list of rows built by rowMapper, closing every cursor it reads.
 */
public final class CursorListTransformer<T> implements p<List<T>, e_2.c_2>
{
    private final g<Cursor, T> rowMapper;

    CursorListTransformer(g<Cursor, T> rowMapper)
    {
        this.rowMapper = rowMapper;
    }

    @Override
    public s<? super e_2.c_2> a(s<? super List<T>> observer)
    {
        return new CursorListSubscriber<>(observer, rowMapper);
    }

    static final class CursorListSubscriber<T> extends a.b.g.a_2
    {
        private final s<? super List<T>> downstream;
        private final g<Cursor, T> rowMapper;

        CursorListSubscriber(s<? super List<T>> downstream,
                             g<Cursor, T> rowMapper)
        {
            this.downstream = downstream;
            this.rowMapper = rowMapper;
        }

        @Override
        protected void c()
        {
            downstream.a(this);
        }

        @Override
        public void a_(Object value)
        {
            onQuery((e_2.c_2) value);
        }

        public void onQuery(e_2.c_2 query)
        {
            try
            {
                Cursor cursor = query.a();
                // A null cursor emits nothing for that query, and the stream continues.
                if (cursor == null)
                {
                    return;
                }
                // If v_() already holds, the cursor is closed unread.
                if (v_())
                {
                    cursor.close();
                    return;
                }

                // Sized to the row count, so adding rows never grows the list.
                List<T> rows = new ArrayList<>(cursor.getCount());
                try
                {
                    while (cursor.moveToNext())
                    {
                        T row = rowMapper.a(cursor);
                        rows.add(row);
                    }
                }
                finally
                {
                    cursor.close();
                }

                if (!v_())
                {
                    downstream.a_(rows);
                }
            }
            catch (Throwable e)
            {
                b_2.b(e);
                a(e);
            }
        }

        @Override
        public void t_()
        {
            if (!v_())
            {
                downstream.t_();
            }
        }

        @Override
        public void a(Throwable throwable)
        {
            // Once v_() holds, errors go to a.b.h.a_2.a instead of downstream.
            if (v_())
            {
                a.b.h.a_2.a(throwable);
            }
            else
            {
                downstream.a(throwable);
            }
        }
    }
}
