/*
 * Lists top-chart playlists from YoutubeApi in a RecyclerView under the fragment's own toolbar,
 * with a TipView switching between loading, content and error states. onCreateView binds views,
 * makes the toolbar the action bar and builds the TipView, adapter and divider. onActivityCreated
 * then starts the first load, and the TipView retry button repeats it. Each Playlist row is drawn
 * by TopChartBinder through a MultiTypeAdapter.
 */
package obrelia.s10.mp3player.youtube.fragment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import retrofit2.Response;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.BaseFragment2;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.TipView;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.youtube.binders.TopChartBinder;
import obrelia.s10.mp3player.youtube.dao.YoutubeApi;
import obrelia.s10.mp3player.youtube.model.Playlist;

import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

public class TopChartsFragment extends BaseFragment2
{

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    Unbinder unbinder;

    MultiTypeAdapter adapter;

    /**
     * Wraps recyclerView and the content container; created in onCreateView and used by every load
     * and error path.
     */
    private TipView tipView;

    public TopChartsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.single_recyclerview, container, false);
        unbinder = ButterKnife.bind(this, view);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // This layout's toolbar replaces the activity's action bar, so getSupportActionBar returns
        // it on the next line.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.top_charts);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        tipView = new TipView(recyclerView, (FrameLayout) view.findViewById(R.id.content_container));
        tipView.setIconColor(ThemeHelper.getThemeColor(activity));
        tipView.setButtonBackgroundColor(ThemeHelper.getThemeColor(activity));
        tipView.setTextColor(ThemeHelper.getTextColor(activity));
        // Retry reruns the whole request from the loading state.
        tipView.setRetryListener(v -> loadTopCharts());

        adapter = new MultiTypeAdapter();
        // Only Playlist is registered, so the list is expected to hold Playlist items alone.
        adapter.register(Playlist.class, new TopChartBinder(activity));

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // The divider color follows the theme, one resource for light themes and another for the
        // rest.
        ShapeDrawable drawable = new ShapeDrawable();
        if (ThemeHelper.isLightTheme(activity)) {
            drawable.getPaint().setColor(ContextCompat.getColor(activity, R.color.divider_blur));//底部分割线的颜色
        } else {
            drawable.getPaint().setColor(ContextCompat.getColor(activity, R.color.divider_white));//底部分割线的颜色
        }
        drawable.setIntrinsicHeight(1);//底部线的大小
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(itemDecoration);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The dark_theme preference, false when unset, picks which theme engine key is applied to
        // this fragment.
        boolean isNight = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("dark_theme", false);
        if (isNight) {
            com.afollestad.appthemeengine.ATE.apply(this, "dark_theme");
        } else {
            com.afollestad.appthemeengine.ATE.apply(this, "light_theme");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView has built the tipView and adapter that the
        // callback uses.
        loadTopCharts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops the action_ads item from the options menu while this fragment is shown.
        menu.removeItem(R.id.action_ads);
    }

    private void loadTopCharts()
    {
        // loading state
        tipView.setState(0);
        YoutubeApi.getInstance().getTopCharts(new retrofit2.Callback<List<Playlist>>()
        {
            @Override
            public void onResponse(retrofit2.Call<List<Playlist>> call, Response<List<Playlist>> response)
            {
                // Retrofit gives a null body for non-successful HTTP responses, which is shown as
                // the same error as a network failure.
                List<Playlist> body = response.body();
                if (body == null) {
                    showLoadError();
                    return;
                }

                // content state
                tipView.setState(1);
                // Each successful load replaces the whole list and redraws it.
                adapter.setItems(body);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(retrofit2.Call<List<Playlist>> call, Throwable t)
            {
                ThrowableExtension.printStackTrace(t);
                showLoadError();
            }
        });
    }

    private void showLoadError()
    {
        // Skips the update when the failure arrives after the fragment has been detached.
        if (!isAdded()) return;
        // error state
        tipView.setState(3);
    }

    @Override
    public void onDestroyView()
    {

        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The home arrow pops the back stack immediately; the item is still passed on to super.
        if (id == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
        return super.onOptionsItemSelected(item);
    }
}
