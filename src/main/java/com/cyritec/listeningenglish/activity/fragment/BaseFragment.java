package com.cyritec.listeningenglish.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyritec.listeningenglish.callback.Marker;

/**
 * Base for the app's fragments: routes onActivityCreated into first-time init, state restore or
 * reload, and passes a restored bundle through unchanged if the fragment is saved again before
 * being rebuilt.
 */
public abstract class BaseFragment extends Fragment {

    private boolean restored = false;
    private Bundle savedState;
    private boolean initialized = false;

    protected Marker listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so onSaveInstanceState can hand the same data back when the fragment is saved again
        // before onActivityCreated runs.
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
            restored = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // From here on the fragment holds live state, so later saves go through saveState()
        // instead of replaying the old bundle.
        restored = false;
        super.onActivityCreated(savedInstanceState);

        // Set only after the first pass, so a fragment whose view is recreated in the same
        // instance reloads instead of reinitialising.
        if (initialized) {
            onReload();
        } else {
            if (savedInstanceState == null) {
                onInitialize();
            } else {
                restoreState(savedInstanceState);
            }
        }
        // Set before onAfterCreate so any later onActivityCreated on this instance takes the
        // reload path.
        initialized = true;
        onAfterCreate();
    }

    /**
     * It is executed during onActivityCreated(), allowing to restore
     * the state of the Fragment.
     *
     * @param savedInstanceState The bundle which contains the data to be
     *                           restored.
     */
    protected void restoreState(Bundle savedInstanceState) {

    }

    /**
     * It is executed during onActivityCreated(), only if the Fragment
     * has not been initialized yet and there is no saved state.
     */
    protected void onInitialize() {

    }

    /**
     * It is executed during onActivityCreated(), only if the Fragment
     * has already been initialized before.
     * <p/>
     * In other words, is an alternative to onInitialize() and restoreState().
     */
    protected void onReload() {

    }

    /**
     * It is executed at the end of every onActivityCreated().
     */
    protected void onAfterCreate() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the root tag are not applied against
        // the container.
        View view = inflater.inflate(getLayoutId(), null);
        setupViews(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only true between onCreate with a bundle and onActivityCreated; replaying the bundle
        // avoids losing state that was never restored into fields.
        if (restored && savedState != null) {
            outState.putAll(savedState);

        } else {
            saveState(outState);
        }
    }

    /**
     * It is executed during onSaveInstanceState(), allowing to
     * save the state of the Fragment.
     *
     * @param outState The bundle which contains the data to be saved in order
     *                 to restore the state of the current Fragment.
     */
    public void saveState(Bundle outState) {

    }


    public void showToast(String message) {
        // getActivity() may be null once detached; any failure is only logged and no toast is
        // shown.
        try {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Marker, otherwise attaching throws ClassCastException.
        listener = (Marker) activity;
    }

    /**
     * Define the elements from the current layout.
     *
     * @param view Root view which contains the Views to define.
     */
    protected abstract void setupViews(View view);

    protected abstract int getLayoutId();
}
