/*
 * Recolors the overscroll glow of ScrollView, NestedScrollView, RecyclerView and ViewPager by
 * reading their private edge-effect fields through reflection. A static block looks up the field
 * and method handles once, in a fixed order. Each public overload fetches the two edge objects for
 * its widget and hands them to setEdgeEffectColor, which unwraps EdgeEffectCompat and then colors
 * the EdgeEffect with setColor or, before Lollipop, by tinting its internal drawables. A handle
 * left null by a failed lookup makes the matching call fail inside its try and only be logged.
 */
package com.dorvanor.conference.jollibee.themed.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import androidx.core.widget.EdgeEffectCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EdgeChangerUtil {
    private static final String TAG = EdgeChangerUtil.class.getSimpleName();
    private static final Class<?> CLASS_SCROLL_VIEW = ScrollView.class;
    /**
     * Non-final because they are assigned inside the static try block, and any of them may stay
     * null after a failed lookup.
     */
    private static Field SCROLL_VIEW_FIELD_EDGE_GLOW_TOP;
    private static Field SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM;

    private static final Class<?> CLASS_LIST_VIEW = AbsListView.class;
    private static Field LIST_VIEW_FIELD_EDGE_GLOW_TOP;
    private static Field LIST_VIEW_FIELD_EDGE_GLOW_BOTTOM;

    private static final Class<?> CLASS_NESTED_SCROLL_VIEW = NestedScrollView.class;
    private static Field NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_TOP;
    private static Field NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM;


    private static final Class<?> CLASS_RECYCLER_VIEW = RecyclerView.class;
    private static Field RECYCLER_VIEW_FIELD_EDGE_GLOW_TOP;
    private static Field RECYCLER_VIEW_FIELD_EDGE_GLOW_BOTTOM;

    private static Method RECYCLER_VIEW_METHOD_ENSURE_GLOW_TOP;
    private static Method RECYCLER_VIEW_METHOD_ENSURE_GLOW_BOTTOM;

    private static final Class<?> CLASS_VIEW_PAGER = ViewPager.class;
    private static Field VIEW_PAGER_FIELD_EDGE_GLOW_LEFT;
    private static Field VIEW_PAGER_FIELD_EDGE_GLOW_RIGHT;

    static {
        // All lookups share one try, so the first missing name skips every later one. For example,
        // if mTopGlow is absent, the RecyclerView bottom field, both ensure methods and both
        // ViewPager fields also stay null.
        try {
            SCROLL_VIEW_FIELD_EDGE_GLOW_TOP = CLASS_SCROLL_VIEW.getDeclaredField("mEdgeGlowTop");
            SCROLL_VIEW_FIELD_EDGE_GLOW_TOP.setAccessible(true);
            SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM = CLASS_SCROLL_VIEW.getDeclaredField("mEdgeGlowBottom");
            SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM.setAccessible(true);


            NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_TOP = CLASS_NESTED_SCROLL_VIEW.getDeclaredField("mEdgeGlowTop");
            NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_TOP.setAccessible(true);
            NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM = CLASS_NESTED_SCROLL_VIEW.getDeclaredField("mEdgeGlowBottom");
            NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM.setAccessible(true);

            RECYCLER_VIEW_FIELD_EDGE_GLOW_TOP = CLASS_RECYCLER_VIEW.getDeclaredField("mTopGlow");
            RECYCLER_VIEW_FIELD_EDGE_GLOW_TOP.setAccessible(true);
            RECYCLER_VIEW_FIELD_EDGE_GLOW_BOTTOM = CLASS_RECYCLER_VIEW.getDeclaredField("mBottomGlow");
            RECYCLER_VIEW_FIELD_EDGE_GLOW_BOTTOM.setAccessible(true);


            RECYCLER_VIEW_METHOD_ENSURE_GLOW_TOP = CLASS_RECYCLER_VIEW.getDeclaredMethod("ensureTopGlow");
            RECYCLER_VIEW_METHOD_ENSURE_GLOW_TOP.setAccessible(true);
            RECYCLER_VIEW_METHOD_ENSURE_GLOW_BOTTOM = CLASS_RECYCLER_VIEW.getDeclaredMethod("ensureBottomGlow");
            RECYCLER_VIEW_METHOD_ENSURE_GLOW_BOTTOM.setAccessible(true);

            VIEW_PAGER_FIELD_EDGE_GLOW_LEFT = CLASS_VIEW_PAGER.getDeclaredField("mLeftEdge");
            VIEW_PAGER_FIELD_EDGE_GLOW_LEFT.setAccessible(true);
            VIEW_PAGER_FIELD_EDGE_GLOW_RIGHT = CLASS_VIEW_PAGER.getDeclaredField("mRightEdge");
            VIEW_PAGER_FIELD_EDGE_GLOW_RIGHT.setAccessible(true);

        } catch (NoSuchFieldException e) {
            Log.e(TAG, "One or more of the edge glow fields is/are incorrect", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "One or more of the edge glow methods is/are incorrect", e);
        }
    }


    public static void setEdgeGlowColor(ScrollView scrollView, int color) {
        try {
            // Any failure, including a NullPointerException from a null Field handle, is caught
            // and printed. If the top call throws, the bottom edge is never attempted and the view
            // keeps its default glow.
            setEdgeEffectColor(SCROLL_VIEW_FIELD_EDGE_GLOW_TOP.get(scrollView), color);
            setEdgeEffectColor(SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM.get(scrollView), color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setEdgeGlowColor(ViewPager viewPager, int color) {
        try {
            setEdgeEffectColor(VIEW_PAGER_FIELD_EDGE_GLOW_LEFT.get(viewPager), color);
            setEdgeEffectColor(VIEW_PAGER_FIELD_EDGE_GLOW_RIGHT.get(viewPager), color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setEdgeGlowColor(NestedScrollView scrollView, int color) {
        try {
            setEdgeEffectColor(NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_TOP.get(scrollView), color);
            setEdgeEffectColor(NESTED_SCROLL_VIEW_FIELD_EDGE_GLOW_BOTTOM.get(scrollView), color);
        } catch (Exception | NoClassDefFoundError e) {
            Log.e(TAG, "Error in changing glow color of nested scroll view");
        }
    }

    public static void setEdgeGlowColor(RecyclerView recyclerView, int color) {
        try {
            // The ensure methods run first so that the glow objects exist before the fields are
            // read. Without them a glow not yet created would read as null and be skipped by
            // setEdgeEffectColor.
            RECYCLER_VIEW_METHOD_ENSURE_GLOW_TOP.invoke(recyclerView);
            RECYCLER_VIEW_METHOD_ENSURE_GLOW_BOTTOM.invoke(recyclerView);
            setEdgeEffectColor(RECYCLER_VIEW_FIELD_EDGE_GLOW_TOP.get(recyclerView), color);
            setEdgeEffectColor(RECYCLER_VIEW_FIELD_EDGE_GLOW_BOTTOM.get(recyclerView), color);
        } catch (Exception | NoClassDefFoundError e) {
            Log.e(TAG, "Error in changing edge color", e);
        }
    }

    /**
     * Takes Object because the widget fields hold either a platform EdgeEffect or an
     * EdgeEffectCompat wrapper. Exceptions are logged, not thrown.
     */
    @SuppressWarnings("deprecation")
    private static void setEdgeEffectColor(Object edgeEffect, int color) {
        try {
            EdgeEffect edge = null;
            if (edgeEffect instanceof EdgeEffectCompat) {
                // EdgeEffectCompat doesn't have an exposed edge effect, so get the
                // field via reflection which might not work.
                Field edgeField = edgeEffect.getClass().getDeclaredField("mEdgeEffect");
                edgeField.setAccessible(true);
                edge = ((EdgeEffect)edgeField.get(edgeEffect));
            } else if (edgeEffect instanceof EdgeEffect) {
                edge = (EdgeEffect)edgeEffect;
            }

            // Also reached when the object is neither EdgeEffectCompat nor EdgeEffect, since edge
            // then stays null.
            if (edge == null) {
                Log.w(TAG, "Edge effect is null. Skipping setting of edge glow color");
                return;
            }

            // From API 21 EdgeEffect has a public setColor. Older versions are colored by tinting
            // the private mEdge and mGlow drawables instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                edge.setColor(color);
            } else {
                String[] fieldNames = {"mEdge", "mGlow"};
                for (String fieldName : fieldNames) {
                    Field field = EdgeEffect.class.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Drawable drawable = (Drawable)field.get(edge);
                    // SRC_IN keeps each drawable's alpha shape and replaces its color, so the glow
                    // keeps its outline but takes the new color.
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    drawable.setCallback(null);
                }
            }
        } catch (Exception | NoClassDefFoundError e) {
            // A reflection failure on mEdge ends the loop here, so mGlow is left untinted in that
            // case.
            Log.e(TAG, "Error in setting edge color", e);
        }
    }
}
