/*
 * Fragment version of the themed activity: it gets a ThemeUtil for its host activity in onCreate,
 * refreshes every child of its root view through ViewUtil on each resume, and tints the menu
 * whenever options are prepared. Subclasses overriding updateUIElements must call super so the
 * view refresh still runs.
 */
package com.dorvanor.conference.jollibee.themed;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorvanor.conference.jollibee.themed.interfaces.UpdateUIElements;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;
import com.dorvanor.conference.jollibee.themed.utils.ViewUtil;

/**
 * Class that represents a Themed fragment that handles the theme across the app
 */
public abstract class ThemedFragment extends Fragment implements UpdateUIElements{

    private static final String TAG = ThemedFragment.class.getSimpleName();
    protected ThemeUtil mThemeUtil;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The fragment is already attached by onCreate, so getActivity() supplies the host
        // activity here.
        mThemeUtil = ThemeUtil.getInstance(getActivity());

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        updateUIElements();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ThemeUtil.tintFragmentToolbarMenu(mThemeUtil, menu);
    }


    @CallSuper
    @Override
    public void updateUIElements() {
        Log.d(TAG, "In updateUIElements()");
        // getView() is null until a view has been created, and then the refresh is skipped.
        if (getView() != null) {
            ViewUtil.refreshAllChildren(getView(), mThemeUtil);
        }
    }
}
