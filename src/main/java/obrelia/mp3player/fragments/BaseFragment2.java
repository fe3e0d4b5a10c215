/*
 * Tracks whether the fragment is attached and whether it is stopped, so subclasses can check
 * before doing UI work. stopped becomes true in onStop and onSaveInstanceState and false in
 * onStart and onResume, so after state is saved isStopped returns true until the next start or
 * resume.
 */
package obrelia.mp3player.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment2 extends Fragment {
    private boolean detached;
    private boolean stopped = false;
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        detached = false;
        this.context = context;
    }

    @Override
    public void onDetach() {
        detached = true;
        super.onDetach();
    }

    public boolean isActive() {
        // True only while attached and while the host activity exists and is not finishing.
        return !detached && getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    public void onResume() {
        stopped = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        stopped = true;
        super.onSaveInstanceState(outState);
    }

    protected boolean isStopped() {
        return stopped;
    }
}
