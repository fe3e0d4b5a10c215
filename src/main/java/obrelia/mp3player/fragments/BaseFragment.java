/*
 * Base fragment that keeps the attached Context in a field and sets viewAlive to true in
 * onViewCreated and false in onDestroyView, so subclasses can check it before touching views.
 */
package obrelia.mp3player.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {

    protected Context context;
    public boolean viewAlive = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewAlive = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewAlive = false;
    }

}
