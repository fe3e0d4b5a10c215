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

import com.a.a.j;
import com.afollestad.appthemeengine.e_2;

import ezy.ui.view.RoundButton;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.adapters.ScanFoldersAdapter;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.SkinKey;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Folder picker for scanning. On OK the activity finishes with the selected paths, and the
 * unselected paths are kept in PlayerBroadcasts.pendingPaths.
 */
public class ScanFoldersFragment extends Fragment {
	@BindView
	RecyclerView folderRecyclerView;

	@BindView
	RoundButton okButton;

	@BindView
	View selectAllView;
	@BindView
	TextView selectAllTitle;

	@BindView
	ImageView selectAllImageView;

	@BindView
	ProgressBar waitingProgress;

	private ScanFoldersAdapter folderAdapter;

	private Activity activity;
	private boolean allSelected;

	private Drawable checkedIcon;
	private Drawable uncheckedIcon;

	private CompositeDisposable disposables = new CompositeDisposable();

	private Unbinder unbinder;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The icons are read at attach because the adapter is built with them in onCreateView.
		activity = getActivity();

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
		com.afollestad.appthemeengine.c.b_2.a(waitingProgress,
			e_2.j(activity, SkinKey.current(activity)),
			false);

		View songTypeView = rootView.findViewById(R.id.song_type_layout);

		songTypeView.setVisibility(View.GONE);

		String skin = SkinKey.current(activity);
		int primaryTextColor = e_2.n(activity, skin);

		selectAllTitle.setTextColor(primaryTextColor);
		// Select-all stays hidden until showFolders has applied the exclusions.
		selectAllView.setVisibility(View.INVISIBLE);

		okButton.getBackground()
				.setColorFilter(e_2.j(activity, skin), PorterDuff.Mode.SRC_IN);
		disposables.a(com.c.a.b.b_2.a(okButton)
				.c(1, TimeUnit.SECONDS)
				.a(click -> {
					confirmSelection();

				}, com.google.a.a.a.a.a.a_2::a));

		LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
		folderRecyclerView.setLayoutManager(layoutManager);
		folderAdapter =
				new ScanFoldersAdapter(checkedIcon, uncheckedIcon, () -> {
					// With no folders, 0 == 0, so the list counts as all selected.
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
		disposables.a(DataManager.getInstance()
				.getPlaylists()
				.b(Schedulers.io())
				.a(AndroidSchedulers.mainThread())
				.a(songs -> {
					folderAdapter.setFolders(songs);
					// Unselected paths from an earlier confirm in this process take precedence
					// over the stored exclude list.
					if (PlayerBroadcasts.pendingPaths != null) {
						showFolders(PlayerBroadcasts.pendingPaths);
					} else {
						disposables.a(DataManager.getInstance()
								.getExcludeList()
								.e(excludes -> {
									return j.a(excludes)
											.a((index, item) -> item.path)
											.c();
								})
								.b(Schedulers.io())
								.a(AndroidSchedulers.mainThread())
								.a(paths -> {
									showFolders(paths);

								}, com.google.a.a.a.a.a.a_2::a));

					}
				}, com.google.a.a.a.a.a.a_2::a));
	}

	private void showFolders(List<String> paths) {
		// Only the given paths are deselected; every other folder keeps the state the adapter gave
		// it.
		folderAdapter.removeSelectedPaths(paths);

		if (folderAdapter.getSelectedPaths().size() == folderAdapter.getItemCount()) {
			allSelected = true;
		} else {
			allSelected = false;
		}

		updateSelectAllIcon();

		// Select-all responds only after folders are shown. It flips the flag and applies it to
		// every folder.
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
		disposables.a();
		unbinder.unbind();
	}

	public void confirmSelection() {
		// A delayed click can arrive after the fragment is detached.
		if (!isAdded())
			return;

		// Kept statically, so the next visit to this screen starts from this choice instead of the
		// exclude list.
		PlayerBroadcasts.pendingPaths = folderAdapter.getUnselectedPaths();

		Intent returnIntent = new Intent();
		returnIntent.putStringArrayListExtra("ScanFolders", folderAdapter.getSelectedPaths());
		activity.setResult(Activity.RESULT_OK, returnIntent);
		activity.finish();
	}
}
