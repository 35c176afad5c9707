package com.dorvanor.conference.jollibee.themed.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvanor.conference.jollibee.themed.interfaces.Themed;

/**
 * Applies the event theme to a whole view tree.
 */
public class ViewUtil {

    /**
     * Walks the view and all its descendants: a Themed view refreshes itself, and a scrolling
     * container gets its overscroll glow in the event's primary colour.
     */
    public static void refreshAllChildren(View view, ThemeUtil themeUtil) {
        if (view instanceof Themed) {
            ((Themed) view).refreshTheme(themeUtil);
        }
        if (view instanceof ScrollView) {
            EdgeChangerUtil.setEdgeGlowColor((ScrollView) view, themeUtil.getPrefsEventPrimaryColor());
        } else if (view instanceof NestedScrollView) {
            EdgeChangerUtil.setEdgeGlowColor((NestedScrollView) view, themeUtil.getPrefsEventPrimaryColor());
        } else if (view instanceof RecyclerView) {
            EdgeChangerUtil.setEdgeGlowColor((RecyclerView) view, themeUtil.getPrefsEventPrimaryColor());
        } else if (view instanceof ViewPager) {
            EdgeChangerUtil.setEdgeGlowColor((ViewPager) view, themeUtil.getPrefsEventPrimaryColor());
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                refreshAllChildren(viewGroup.getChildAt(i), themeUtil);
            }
        }
    }
}
