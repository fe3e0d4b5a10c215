/*
 * Connects PlaylistManageFragment's bound view fields to views found in the inflated layout and
 * sends clicks on the delete layout to onDeleteClicked. unbind reverses this by clearing the
 * fields and the click listener, and it may be called only once per binding.
 */
package obrelia.mp3player.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class PlaylistManageFragment_ViewBinding implements Unbinder {
	private PlaylistManageFragment target;

	/**
	 * Kept here so that unbind can detach the click listener after the fragment's deleteView field
	 * has been nulled.
	 */
	private View deleteViewRef;

	public PlaylistManageFragment_ViewBinding(PlaylistManageFragment target, View source) {
		this.target = target;

		// A required lookup throws when the id is missing or the view has the wrong type, and the
		// quoted text names the field in that error.
		target.recyclerView = Utils
			.findRequiredViewAsType(source, R.id.playlist_recycler, "field 'recyclerView'", RecyclerView.class);
		target.bottomLayout = Utils.findRequiredView(source, R.id.bottom_layout, "field 'bottomLayout'");
		target.deleteImageView = Utils
			.findRequiredViewAsType(source, R.id.delete_icon, "field 'deleteImageView'", ImageView.class);
		target.deleteTitleTextView = Utils
			.findRequiredViewAsType(source, R.id.delete_title, "field 'deleteTitleTextView'", TextView.class);
		View view;
		view = Utils.findRequiredView(source, R.id.delete_layout, "field 'deleteView' and method 'onDeleteClicked'");
		target.deleteView = view;
		deleteViewRef = view;
		// DebouncingOnClickListener drops rapid repeat clicks before they reach onDeleteClicked.
		view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onDeleteClicked();
			}
		});
		target.separateLine = Utils.findRequiredView(source, R.id.seporator_line, "field 'separateLine'");
	}

	@Override
	public void unbind() {
		PlaylistManageFragment oldTarget = this.target;
		// A null target means unbind already ran, so a second call fails here instead of silently
		// doing nothing.
		if (oldTarget == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		oldTarget.recyclerView = null;
		oldTarget.bottomLayout = null;
		oldTarget.deleteImageView = null;
		oldTarget.deleteTitleTextView = null;
		oldTarget.deleteView = null;
		oldTarget.separateLine = null;

		deleteViewRef.setOnClickListener(null);
		deleteViewRef = null;
	}
}
