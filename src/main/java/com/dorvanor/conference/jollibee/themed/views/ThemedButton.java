package com.dorvanor.conference.jollibee.themed.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.dorvanor.conference.jollibee.themed.interfaces.Themed;
import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

/**
 * The view that layouts use where they show the event colour: toolbar titles and main buttons.
 * Its text takes the event's primary colour on every theme refresh. It is a Button, so code may
 * look it up as a Button or a TextView; as a title it is styled with @style/ThemedTitle.
 */
public class ThemedButton extends AppCompatButton implements Themed {

    public ThemedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refreshTheme(ThemeUtil themeUtil) {
        setTextColor(themeUtil.getPrefsEventPrimaryColor());
    }
}
