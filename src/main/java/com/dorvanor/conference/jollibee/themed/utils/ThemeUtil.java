/*
 * Keeps an event's primary and accent colours as strings in shared preferences and applies them to
 * navigation drawers, toolbars, menu items, text and drawables. The getters read a stored colour
 * and fall back to the app's resource colours, while the static setters write those colours. The
 * drawer method rebuilds the NavigationView menu from a feature list, mapping each feature key to
 * an icon tinted with the primary colour. The toolbar and menu helpers read the primary colour per
 * item and catch IllegalArgumentException from a malformed stored colour, so one bad value is
 * logged rather than crashing the screen.
 */
package com.dorvanor.conference.jollibee.themed.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.dorvanor.conference.jollibee.R;
import com.dorvanor.conference.jollibee.helpers.ConstantsHelper;
import com.dorvanor.conference.jollibee.models.FeaturesObject;

import java.util.ArrayList;
import java.util.List;

public class ThemeUtil {
  private static final String TAG = ThemeUtil.class.getSimpleName();

  /**
   * Shared-preference keys. Their values are colour strings that are handed to Color.parseColor
   * when read.
   */
  public static final String PREFS_EVENT_PRIMARY_COLOR = "event_primary_color";
  public static final String PREFS_EVENT_ACCENT_COLOR = "event_accent_color";

  /**
   * Holds the application context rather than the caller's, so keeping a ThemeUtil never keeps an
   * Activity alive.
   */
  private Context mContext;

  private ThemeUtil(Context context) {
    mContext = context.getApplicationContext();
  }

  /**
   * Builds a new instance on every call. Nothing is cached, so each instance reads the preferences
   * afresh.
   */
  public static ThemeUtil getInstance(Context context) {
    return new ThemeUtil(context);
  }

  public int getPrefsEventPrimaryColor() {
    String primaryColor = ConstantsHelper.getPreference(mContext)
        .getString(PREFS_EVENT_PRIMARY_COLOR, "");
    // A missing or empty value falls back to the resource colour. Anything else goes to
    // Color.parseColor, which throws IllegalArgumentException for a string it cannot parse; for
    // example "#FF0000" gives 0xFFFF0000. The try blocks in the toolbar helpers catch that
    // exception.
    if (!primaryColor.isEmpty()) {
      return Color.parseColor(primaryColor);
    }
    return ContextCompat.getColor(mContext, R.color.colorPrimary);
  }

  public static void setPrefsEventPrimaryColor(Context context, String primaryColor) {
    Log.d(TAG, "Setting primary color to: " + primaryColor);
    // commit writes synchronously, so a getter called right afterwards sees the new value. Its
    // boolean result is ignored.
    ConstantsHelper.getPreference(context).edit()
        .putString(PREFS_EVENT_PRIMARY_COLOR, primaryColor)
        .commit();
  }

  public int getPrefsEventAccentColor() {
    String accentColor = ConstantsHelper.getPreference(mContext)
        .getString(PREFS_EVENT_ACCENT_COLOR, "");
    if (!accentColor.isEmpty()) {
      return Color.parseColor(accentColor);
    }
    return ContextCompat.getColor(mContext, R.color.colorAccent);
  }

  public static void setPrefsEventAccentColor(Context context, String accentColor) {
    Log.d(TAG, "Setting accent color to: " + accentColor);
    ConstantsHelper.getPreference(context).edit()
        .putString(PREFS_EVENT_ACCENT_COLOR, accentColor)
        .commit();
  }

  /**
   * Feature keys are matched against the feature key after it is lowercased, so every key here is
   * lowercase. DRAWER_INFO is the exception: it serves only as the Info item's label and is not a
   * case in the switch.
   */
  public static final String DRAWER_SPEAKERS = "speakers";
  public static final String DRAWER_EXHIBITORS = "exhibitors";
  public static final String DRAWER_SPONSORS = "sponsors";
  public static final String DRAWER_GAME_MECHANICS = "game-mechanics";
  public static final String DRAWER_SOCIAL_FEED = "social-feed";
  public static final String DRAWER_MY_AGENDA = "my-agenda";
  public static final String DRAWER_NETWORKING = "networking";
  public static final String DRAWER_PARTY = "party";
  public static final String DRAWER_SCHEDULE = "schedule";
  public static final String DRAWER_POLL = "poll";
  public static final String DRAWER_DOCUMENTS = "documents";
  public static final String DRAWER_TRADE_X = "trade-x";
  public static final String DRAWER_NEWS_FEED = "news-feed";
  public static final String DRAWER_FAQ = "faqs";
  public static final String DRAWER_FEEDBACK_FORM = "feedback-form";
  public static final String DRAWER_CAMERA = "camera-filters";
  public static final String DRAWER_INFO = "Info";

  public static void updateDrawerUI(
      ThemeUtil themeUtil, Context context, NavigationView navigationView, List<FeaturesObject> featureList) {
    Menu menu = navigationView.getMenu();
    List<MenuItem> list = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      MenuItem menuItem = menu.getItem(i);
      menuItem.setCheckable(true);
      list.add(menuItem);
    }
    // The drawer is rebuilt from scratch on each call, so any items from the layout or an earlier
    // call are removed before Info and the features are added.
    menu.clear();
    // ColorStateList takes the first matching state set, so order matters: a checked item gets the
    // primary colour even though it is also enabled, and other enabled items get the accent
    // colour.
    int[][] states = new int[][] {
        new int[] { android.R.attr.state_checked }, // checked
        new int[] { android.R.attr.state_enabled} // enabled
    };
    int primaryColor = themeUtil.getPrefsEventPrimaryColor();
    int[] colors = new int[] {
        primaryColor,
        themeUtil.getPrefsEventAccentColor()
    };
    // The same state list drives both label colour and icon tint, so a selected entry's text and
    // icon change colour together.
    navigationView.setItemTextColor(new ColorStateList(states, colors));
    navigationView.setItemIconTintList(new ColorStateList(states, colors));
    // Add info icon
    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.tab_info);
    ThemeUtil.tintDrawableColor(drawable, primaryColor);
    // Info is always the first entry, with group 1, id 0 and order 0, and it is added whatever the
    // feature list holds. A feature's id is its index in the list plus one, so no feature shares
    // Info's id.
    MenuItem infoMenuItem = menu.add(1, 0, 0, DRAWER_INFO);
    Log.d(TAG, "Menu item Info id is " + infoMenuItem.getItemId());
    infoMenuItem.setIcon(drawable);
    // Add menu items from the features list
    for (int i = 0; i < featureList.size(); i++) {
      FeaturesObject featuresObject = featureList.get(i);
      Drawable featuresIcon = null;
      // A key with no case, and trade-x, leaves the icon null. Such a feature is logged below and
      // gets no drawer entry.
      switch (featuresObject.getFeatureKey().toLowerCase()) {
        case DRAWER_SPEAKERS:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.ic_speaker_active);
          break;
        case DRAWER_EXHIBITORS:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.ic_booths_active);
          break;
        case DRAWER_SPONSORS:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.tab_sponsors);
          break;
        case DRAWER_GAME_MECHANICS:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.ic_game_mechanics_active);
          break;
        case DRAWER_SOCIAL_FEED:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.ic_social_feed_active);
          break;
        case DRAWER_MY_AGENDA:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.ic_my_agency_active);
          break;
        case DRAWER_NETWORKING:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.ic_networking_active);
          break;
        case DRAWER_PARTY:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.ic_booths_active);
          break;
        case DRAWER_SCHEDULE:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.tab_schedule);
          break;
        case DRAWER_POLL:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.tab_poll);
          break;
        case DRAWER_DOCUMENTS:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.tab_downloadables);
          break;
        case DRAWER_TRADE_X:
          break;
        case DRAWER_NEWS_FEED:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.ic_news_feed_active);
          break;
        case DRAWER_FAQ:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.tab_faqs);
          break;
        case DRAWER_FEEDBACK_FORM:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.ic_faqs);
          break;
        case DRAWER_CAMERA:
          featuresIcon = ContextCompat.getDrawable(context, R.drawable.tab_camera);
          break;
      }
      if (featuresIcon != null) {
        ThemeUtil.tintDrawableColor(featuresIcon, primaryColor);
        // A feature without an order is given the last index. For example, with 5 features it gets
        // order 4, and it writes that value back into the FeaturesObject.
        if (featuresObject.getOrder() == null) {
          Log.d(TAG, "Features object order is null");
          featuresObject.setOrder((long)featureList.size() - 1);
        }
        MenuItem item;
        // The label comes from the title, matched case-insensitively, not from the key. A title
        // equal to "camera-filters" is shown as "Camera" and "feedback-form" as "Evaluation Form";
        // otherwise the title is used as is. The item id is i + 1, which keeps feature ids apart
        // from Info's 0.
        if (featuresObject.getFeatureTitle().equalsIgnoreCase(DRAWER_EXHIBITORS)) {
          item = menu.add(1, i + 1, featuresObject.getOrder().intValue(), featuresObject.getFeatureTitle());
        } else if (featuresObject.getFeatureTitle().equalsIgnoreCase(DRAWER_CAMERA)) {
          item = menu.add(1, i + 1, featuresObject.getOrder().intValue(), "Camera");
        } else if (featuresObject.getFeatureTitle().equalsIgnoreCase(DRAWER_FEEDBACK_FORM)) {
          item = menu.add(1, i + 1, featuresObject.getOrder().intValue(), "Evaluation Form");
        } else {
          item = menu.add(1, i + 1, featuresObject.getOrder().intValue(), featuresObject.getFeatureTitle());
        }
        item.setCheckable(true);
        item.setIcon(featuresIcon);
      } else {
        Log.w(TAG, "Feature isn't from drawer: " + featuresObject.getFeatureTitle());
      }
    }
    // Marks group 1 exclusive, so checking one drawer entry unchecks the one that was checked
    // before.
    menu.setGroupCheckable(1, true, true);
    navigationView.invalidate();
  }

  /**
   * Builds its own ThemeUtil from the context, unlike the other helpers, which take one as a
   * parameter.
   */
  public static void tintToolbarNavigationIcon(Context context, Toolbar toolbar) {
    ThemeUtil themeUtil = ThemeUtil.getInstance(context);
    try {
      int primaryEventColor = themeUtil.getPrefsEventPrimaryColor();
      // Returns before tinting when the toolbar has no navigation icon, so only a bad colour
      // string can reach the catch.
      if (toolbar.getNavigationIcon() == null) {
        return;
      }
      ThemeUtil.tintDrawableColor(
          toolbar.getNavigationIcon(), primaryEventColor);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Unknown color for toolbar navigation icon");
    }
  }

  public static void tintActivityToolbarMenu(final Activity activity, ThemeUtil themeUtil, @NonNull Toolbar toolbar) {
    final Menu menu = toolbar.getMenu();
    // tintDrawableColor throws NullPointerException when the toolbar has no navigation icon, and a
    // malformed stored color throws IllegalArgumentException. This catch lets the menu below still
    // run.
    try {
      ThemeUtil.tintDrawableColor(toolbar.getNavigationIcon(), themeUtil.getPrefsEventPrimaryColor());
    } catch (NullPointerException | IllegalArgumentException e) {
      Log.e(TAG, "Error changing color of navigation icon");
    }
    Log.d(TAG, "Toolbar menu size: " + menu.size());
    // The colour is read inside the per-item try, so a malformed colour is logged once per item
    // and the loop goes on.
    for (int i = 0; i < menu.size(); i++) {
      boolean isTitleMissingForMenu = false;
      try {
        int primaryEventColor = themeUtil.getPrefsEventPrimaryColor();
        // findItem returns the first item with this id, which is item i unless an earlier item
        // shares the id.
        final MenuItem currentMenuItem = menu.findItem(menu.getItem(i).getItemId());
        if (currentMenuItem.getIcon() != null) {
          ThemeUtil.tintDrawableColor(currentMenuItem.getIcon(), primaryEventColor);
        } else {
          Log.w(TAG, "Icon for menu item " + i + " is null");
          isTitleMissingForMenu = true;
        }
        // Only items without an icon get a themed text button as their action view, so the title
        // still shows in the primary colour.
        if (isTitleMissingForMenu && currentMenuItem.getTitle() != null) {
          currentMenuItem.setActionView(R.layout.menu_title_action_template);
          Button button = (Button) currentMenuItem.getActionView().findViewById(R.id.button_action);
          button.setText(currentMenuItem.getTitle());
          button.setTextColor(primaryEventColor);
          // Clicking the button does not go through the normal menu dispatch, so it calls
          // onOptionsItemSelected itself: first on each visible fragment, then on the activity.
          // The activity must be an AppCompatActivity, or the cast fails when the button is
          // clicked.
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
              if (fragmentManager != null) {
                List<Fragment> fragments = fragmentManager.getFragments();
                for (Fragment fragment : fragments) {
                  if (fragment.isVisible()) {
                    fragment.onOptionsItemSelected(currentMenuItem);
                  }
                }
              }
              activity.onOptionsItemSelected(currentMenuItem);
            }
          });
        }
      } catch (IllegalArgumentException e) {
        Log.e(TAG, "Unknown color code for item " + i + " of toolbar menu", e);
      }
    }
  }

  /**
   * Handles menus a fragment inflates. Items with an icon get the icon tinted; items without one
   * get a coloured title instead of an action view.
   */
  public static void tintFragmentToolbarMenu(ThemeUtil themeUtil, @NonNull Menu menu) {
    for (int i = 0; i < menu.size(); i++) {
      try {
        int primaryEventColor = themeUtil.getPrefsEventPrimaryColor();
        MenuItem currentMenuItem = menu.getItem(i);
        if (currentMenuItem.getIcon() != null) {
          ThemeUtil.tintDrawableColor(currentMenuItem.getIcon(), primaryEventColor);
        } else {
          Log.w(TAG, "Icon for menu item " + i + " is null");
        }
        if (currentMenuItem.getIcon() == null && currentMenuItem.getTitle() != null) {
          currentMenuItem.setTitle(changeCharSequenceColor(currentMenuItem.getTitle(), primaryEventColor));
        }
      } catch (IllegalArgumentException e) {
        Log.e(TAG, "Unknown color code for item " + i + " of toolbar menu", e);
      }
    }
  }

  /**
   * Replaces the view's text with a copy whose whole length carries the primary colour. A
   * malformed stored colour throws IllegalArgumentException here, since nothing catches it.
   */
  public static void changeTextViewColor(ThemeUtil themeUtil, @NonNull TextView textView) {
    int primaryEventColor = themeUtil.getPrefsEventPrimaryColor();
    textView.setText(changeCharSequenceColor(textView.getText(), primaryEventColor));
  }

  public static CharSequence changeCharSequenceColor(@NonNull CharSequence charSequence, int primaryEventColor) {
    SpannableString spannableString = new SpannableString(charSequence);
    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(primaryEventColor);
    // The span runs from 0 to the full length, so every character is coloured; an empty sequence
    // gets an empty span.
    spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), 0);
    // subSequence over the full range returns a new spanned CharSequence that carries the colour
    // span.
    return spannableString.subSequence(0, spannableString.length());
  }

  /**
   * Sets the tint through the compat wrapper and returns nothing, so callers keep using the
   * drawable they passed in.
   */
  public static void tintDrawableColor(@NonNull Drawable drawable, @ColorInt int primaryEventColor) throws IllegalArgumentException {
    Drawable wrap = DrawableCompat.wrap(drawable);
    DrawableCompat.setTint(wrap, primaryEventColor);
  }

  @SuppressLint("ResourceAsColor")
  public static void tintTextViewDrawableLeft(
      @NonNull Context context, @NonNull TextView textView, @DrawableRes int id, @ColorInt int primaryEventColor) {
    Drawable drawable = ContextCompat.getDrawable(context, id);
    if (drawable != null) {
      ThemeUtil.tintDrawableColor(drawable, primaryEventColor);
      // Above Jelly Bean (API 17+) the relative setter puts the drawable on the start side, which
      // is the left in left-to-right layouts and the right in right-to-left ones; older versions
      // set the left drawable directly.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
      } else {
        textView.setCompoundDrawables(drawable, null, null, null);
      }
    } else {
      Log.w(TAG, "Drawable retrieved is null");
    }
  }

}
