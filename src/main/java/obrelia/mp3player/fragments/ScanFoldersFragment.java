/*
 * Lets the user choose which music folders to scan and returns the choice to the host activity.
 * onAttach prepares the check icons. onCreateView binds the views, and initViews styles them,
 * builds the adapter and starts loadFolders. loadFolders fetches the folders, then unticks either
 * the paths saved at the last confirmation in PlayerBroadcasts.pendingPaths or, when there are
 * none, the exclude list. showFolders then reveals the select-all row and hides the spinner. OK
 * stores the unselected paths and finishes with the selected ones in the "ScanFolders" extra.
 */
package obrelia.mp3player.fragments;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.Config;

import ezy.ui.view.RoundButton;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.adapters.ScanFoldersAdapter;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.ThemeHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScanFoldersFragment extends Fragment {
	@BindView(R.id.folder_recycler_view)
	RecyclerView folderRecyclerView;

	@BindView(R.id.button_ok)
	RoundButton okButton;

	@BindView(R.id.select_all)
	View selectAllView;
	@BindView(R.id.song_title)
	TextView selectAllTitle;

	@BindView(R.id.iv_selection)
	ImageView selectAllImageView;

	@BindView(R.id.waiting_progress)
	ProgressBar waitingProgress;

	private ScanFoldersAdapter folderAdapter;

	private Activity activity;
	/**
	 * Tracks whether every adapter item is selected and decides which icon the select-all row
	 * shows.
	 */
	private boolean allSelected;

	private Drawable checkedIcon;
	private Drawable uncheckedIcon;

	private CompositeDisposable disposables = new CompositeDisposable();

	private Unbinder unbinder;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = getActivity();

		// The icons are fetched in onAttach because both the adapter and updateSelectAllIcon need
		// them once the view exists.
		checkedIcon = obrelia.s10.mp3player.model.ThemeHelper.getCheckedIcon(activity);
		uncheckedIcon = obrelia.s10.mp3player.model.ThemeHelper.getUncheckedIcon(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_scan_folder_selection, container, false);
		unbinder = ButterKnife.bind(this, rootView);

		initViews(rootView);
		return rootView;
	}

	private void initViews(View rootView) {
		// tint the spinner
		com.afollestad.appthemeengine.util.TintHelper.setTintAuto(waitingProgress,
			Config.j(activity, ThemeHelper.getThemeKey(activity)),
			false);

		View songTypeView = rootView.findViewById(R.id.song_type_layout);

		songTypeView.setVisibility(View.GONE);

		String skin = ThemeHelper.getThemeKey(activity);
		int primaryTextColor = Config.n(activity, skin);

		selectAllTitle.setTextColor(primaryTextColor);
		// INVISIBLE rather than GONE keeps the row's space in the layout until showFolders makes
		// it visible.
		selectAllView.setVisibility(View.INVISIBLE);

		okButton.getBackground()
				.setColorFilter(Config.j(activity, skin), PorterDuff.Mode.SRC_IN);
		// throttleFirst lets the first click in each one-second window through and drops the rest,
		// so confirmSelection cannot fire twice in quick succession.
		disposables.add(com.jakewharton.rxbinding2.view.RxView.clicks(okButton)
				.throttleFirst(1, TimeUnit.SECONDS)
				.subscribe(click -> {
					confirmSelection();

				}, Throwable::printStackTrace));

		LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
		folderRecyclerView.setLayoutManager(layoutManager);
		folderAdapter =
				new ScanFoldersAdapter(checkedIcon, uncheckedIcon, () -> {
					// Recomputed after each adapter change by comparing counts. For example, 4
					// selected of 5 items gives false, and 5 of 5 gives true.
					if (folderAdapter.getSelectedPaths().size() == folderAdapter.getItemCount()) {
						allSelected = true;
					} else {
						allSelected = false;
					}
					updateSelectAllIcon();
				});

		folderRecyclerView.setAdapter(folderAdapter);

		loadFolders();
	}

	private void updateSelectAllIcon() {
		if (allSelected) {
			selectAllImageView.setImageDrawable(checkedIcon);
		} else {
			selectAllImageView.setImageDrawable(uncheckedIcon);
		}
	}

	private void loadFolders() {
		Log.e("ScanFoldersFragment", "Load folders");
		disposables.add(DataManager.getInstance()
				.getPlaylists()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(songs -> {
					folderAdapter.setFolders(songs);
					// Paths saved by a previous confirmation take precedence over the stored
					// exclude list.
					if (PlayerBroadcasts.pendingPaths != null) {
						showFolders(PlayerBroadcasts.pendingPaths);
					} else {
						disposables.add(DataManager.getInstance()
								.getExcludeList()
								.map(excludes -> {
									// Each exclude entry is reduced to its path string so that it
									// can be passed to removeSelectedPaths.
									return Stream.of(excludes)
											.mapIndexed((index, item) -> item.path)
											.toList();
								})
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(paths -> {
									showFolders(paths);

								}, Throwable::printStackTrace));

					}
				}, Throwable::printStackTrace));
	}

	private void showFolders(List<String> paths) {
		folderAdapter.removeSelectedPaths(paths);

		if (folderAdapter.getSelectedPaths().size() == folderAdapter.getItemCount()) {
			allSelected = true;
		} else {
			allSelected = false;
		}

		updateSelectAllIcon();

		// The toggle is attached only after the data has loaded. It flips allSelected and applies
		// that value to every folder.
		selectAllView.setOnClickListener(view -> {
			allSelected = !allSelected;
			folderAdapter.selectAll(allSelected);

			updateSelectAllIcon();
		});

		selectAllView.setVisibility(View.VISIBLE);

		waitingProgress.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending loads are disposed before the views are unbound, so their callbacks cannot reach
		// nulled fields.
		disposables.dispose();
		unbinder.unbind();
	}

	public void confirmSelection() {
		if (!isAdded())
			return;

		// The unselected paths are kept in a static field so that the next opening restores the
		// same choice without reading the exclude list.
		PlayerBroadcasts.pendingPaths = folderAdapter.getUnselectedPaths();

		Intent returnIntent = new Intent();
		returnIntent.putStringArrayListExtra("ScanFolders", folderAdapter.getSelectedPaths());
		activity.setResult(Activity.RESULT_OK, returnIntent);
		activity.finish();
	}
}
