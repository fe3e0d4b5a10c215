/*
 * Wires an OnlineHomeFragment to its inflated layout. The constructor finds the ad container and
 * the grouped heading, divider and "more" views, and attaches debounced click listeners to
 * eighteen card and title views; these forward to the fragment's five click handlers. The chart
 * views share one handler and the genre views share another, and each passes the clicked view so
 * the handler can branch on its id. unbind clears the fragment's fields, detaches every listener,
 * and may be called only once.
 */
package obrelia.s10.mp3player.youtube.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class OnlineHomeFragment_ViewBinding implements Unbinder {
  private OnlineHomeFragment target;

  /**
   * Each of the eighteen View fields holds a clicked view only so unbind can detach its listener;
   * none of them is exposed to the fragment.
   */
  private View viewTopTrackerLayout;

  private View viewLatestTrackerLayout;

  private View viewAllChartTitle;

  private View viewChartBillboard;

  private View viewChartUk;

  private View viewChartSpotify;

  private View viewGenrePop;

  private View viewGenreRb;

  private View viewGenreEdm;

  private View viewGenreCountry;

  private View viewGenreLatin;

  private View viewGenreRock;

  private View viewGenreElectronic;

  private View viewGenreAlternative;

  private View viewGenreIndie;

  private View viewGenreChristian;

  private View viewGenreMetal;

  private View viewGenreRegionalMexican;

  public OnlineHomeFragment_ViewBinding(final OnlineHomeFragment target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if the id is missing or has the wrong type, so a layout change that
    // drops any of these views fails at bind time.
    target.adContainer = Utils.findRequiredViewAsType(source,R.id.ad_container, "field 'adContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source,R.id.top_tracker_layout, "method 'topTrackersClicked'");
    viewTopTrackerLayout = view;
    // Debouncing ignores a repeat tap that arrives before the previous click has been processed,
    // so a double tap opens the details screen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.topTrackersClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.latest_tracker_layout, "method 'latestTrackersClicked'");
    viewLatestTrackerLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.latestTrackersClicked(v);
      }
    });
    // allChartsClicked takes no arguments, so the clicked view is not forwarded.
    view = Utils.findRequiredView(source,R.id.all_chart_title, "method 'allChartsClicked'");
    viewAllChartTitle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.allChartsClicked();
      }
    });
    // The three chart views below all call chartClicked with the tapped view, and its id selects
    // the chart.
    view = Utils.findRequiredView(source,R.id.chart_billboard, "method 'chartClicked'");
    viewChartBillboard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.chartClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.chart_uk, "method 'chartClicked'");
    viewChartUk = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.chartClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.chart_spotify, "method 'chartClicked'");
    viewChartSpotify = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.chartClicked(v);
      }
    });
    // Twelve genre views share genreClicked. Adding a genre needs a lookup here, a field for
    // unbinding, a detach step in unbind, and a matching case in the fragment's switch.
    view = Utils.findRequiredView(source,R.id.genre_pop, "method 'genreClicked'");
    viewGenrePop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_rb, "method 'genreClicked'");
    viewGenreRb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_edm, "method 'genreClicked'");
    viewGenreEdm = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_country, "method 'genreClicked'");
    viewGenreCountry = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_latin, "method 'genreClicked'");
    viewGenreLatin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_rock, "method 'genreClicked'");
    viewGenreRock = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_electronic, "method 'genreClicked'");
    viewGenreElectronic = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_alternative, "method 'genreClicked'");
    viewGenreAlternative = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_indie, "method 'genreClicked'");
    viewGenreIndie = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_christian, "method 'genreClicked'");
    viewGenreChristian = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_metal, "method 'genreClicked'");
    viewGenreMetal = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source,R.id.genre_regional_mexican, "method 'genreClicked'");
    viewGenreRegionalMexican = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    // Each list keeps the order of its ids, which is the index order ButterKnife.apply passes to
    // the fragment's tinting actions. Every element is a required lookup, so a missing heading
    // fails the binding.
    target.primaryTextViews = Utils.listOf(Utils.findRequiredViewAsType(source,R.id.top_chart_title, "field 'primaryTextViews'", TextView.class), Utils.findRequiredViewAsType(source,R.id.latest_tracker_tv, "field 'primaryTextViews'", TextView.class), Utils.findRequiredViewAsType(source,R.id.recommend_tv, "field 'primaryTextViews'", TextView.class), Utils.findRequiredViewAsType(source,R.id.top_tracker_tv, "field 'primaryTextViews'", TextView.class), Utils.findRequiredViewAsType(source,R.id.genre_title, "field 'primaryTextViews'", TextView.class));
    // Dividers are looked up as plain Views, because the fragment only sets their background
    // colour.
    target.dividers = Utils.listOf(Utils.findRequiredView(source,R.id.divider_1, "field 'dividers'"), Utils.findRequiredView(source,R.id.divider_2, "field 'dividers'"));
    // A one-element list, so the fragment can tint it with the same ButterKnife.apply pattern used
    // for the other groups.
    target.moreTextViews = Utils.listOf(Utils.findRequiredViewAsType(source,R.id.top_chart_more, "field 'moreTextViews'", TextView.class));
  }

  @Override
  public void unbind() {
    OnlineHomeFragment target = this.target;
    // Guards against a second call, whose listener removal would otherwise hit the View fields
    // that the first call already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releasing these fields lets the fragment outlive its destroyed view without holding on to
    // the old hierarchy.
    target.adContainer = null;
    target.primaryTextViews = null;
    target.dividers = null;
    target.moreTextViews = null;

    // Every listener captures the fragment, so each one is removed to keep the detached views from
    // referencing it.
    viewTopTrackerLayout.setOnClickListener(null);
    viewTopTrackerLayout = null;
    viewLatestTrackerLayout.setOnClickListener(null);
    viewLatestTrackerLayout = null;
    viewAllChartTitle.setOnClickListener(null);
    viewAllChartTitle = null;
    viewChartBillboard.setOnClickListener(null);
    viewChartBillboard = null;
    viewChartUk.setOnClickListener(null);
    viewChartUk = null;
    viewChartSpotify.setOnClickListener(null);
    viewChartSpotify = null;
    viewGenrePop.setOnClickListener(null);
    viewGenrePop = null;
    viewGenreRb.setOnClickListener(null);
    viewGenreRb = null;
    viewGenreEdm.setOnClickListener(null);
    viewGenreEdm = null;
    viewGenreCountry.setOnClickListener(null);
    viewGenreCountry = null;
    viewGenreLatin.setOnClickListener(null);
    viewGenreLatin = null;
    viewGenreRock.setOnClickListener(null);
    viewGenreRock = null;
    viewGenreElectronic.setOnClickListener(null);
    viewGenreElectronic = null;
    viewGenreAlternative.setOnClickListener(null);
    viewGenreAlternative = null;
    viewGenreIndie.setOnClickListener(null);
    viewGenreIndie = null;
    viewGenreChristian.setOnClickListener(null);
    viewGenreChristian = null;
    viewGenreMetal.setOnClickListener(null);
    viewGenreMetal = null;
    viewGenreRegionalMexican.setOnClickListener(null);
    viewGenreRegionalMexican = null;
  }
}
