/*
 * Base activity that gets a ThemeUtil from ThemeUtil.getInstance in onCreate and, on every resume,
 * runs ViewUtil.refreshAllChildren over the content view so its children take the current theme.
 * The toolbar menu is tinted each time the options menu is prepared, but only when a subclass has
 * set mToolbar, and subclasses overriding updateUIElements must call super.
 */
package com.dorvanor.conference.jollibee.themed;

import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvanor.conference.jollibee.themed.interfaces.UpdateUIElements;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;
import com.dorvanor.conference.jollibee.themed.utils.ViewUtil;

public abstract class ThemedActivity extends AppCompatActivity implements UpdateUIElements {
    private static final String TAG = "ThemedActivity";
    protected ThemeUtil mThemeUtil;
    /**
     * Never assigned here, so it stays null and menu tinting is skipped unless a subclass sets it.
     */
    protected Toolbar mToolbar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mThemeUtil = ThemeUtil.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update the elements

        updateUIElements();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown, so onPrepareOptionsMenu gets its chance to tint
        // it.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mToolbar != null) {
            ThemeUtil.tintActivityToolbarMenu(this, mThemeUtil, mToolbar);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @CallSuper
    @Override
    public void updateUIElements() {

        ViewUtil.refreshAllChildren(findViewById(android.R.id.content), mThemeUtil);
    }
}
