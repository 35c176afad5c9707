/*
 * RecyclerView holder base that keeps its item root as a ViewGroup and re-applies the theme to all
 * of its children through ViewUtil each time an item is bound. Subclasses pass the ThemeUtil to
 * the constructor and must call super.bindViewHolderItem from their own binding so the refresh
 * runs after every rebind.
 */
package com.dorvanor.conference.jollibee.themed;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.jollibee.themed.interfaces.UpdateUIElements;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;
import com.dorvanor.conference.jollibee.themed.utils.ViewUtil;

/**
 * Class that represents a Themed view holder that refreshes the theme of its views
 */
public abstract class ThemedViewHolder extends RecyclerView.ViewHolder implements UpdateUIElements{

    private static final String TAG = ThemedViewHolder.class.getSimpleName();
    private ViewGroup mRootView;
    private ThemeUtil mThemeUtil;



    public  ThemedViewHolder(View itemView, ThemeUtil themeUtil) {
        super(itemView);

        try {
            // A plain View root fails this cast, and the constructor turns that into a
            // RuntimeException stating the ViewGroup requirement.
            mRootView = (ViewGroup)itemView;
        } catch (ClassCastException e) {
            throw new RuntimeException("Child extending " + ThemedViewHolder.class.getSimpleName() + " should use a ViewGroup " +
                    "as its root view");
        }
        mThemeUtil = themeUtil;
    }



    @CallSuper
    protected <T> void bindViewHolderItem(T item) {
        updateUIElements();
    }

    @Override
    public void updateUIElements() {
        ViewUtil.refreshAllChildren(mRootView, mThemeUtil);
    }
}
