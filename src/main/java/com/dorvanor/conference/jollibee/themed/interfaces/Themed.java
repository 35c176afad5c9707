/*
 * Contract for objects that restyle themselves from a passed ThemeUtil.
 */
package com.dorvanor.conference.jollibee.themed.interfaces;

import com.dorvanor.conference.jollibee.themed.utils.ThemeUtil;

public interface Themed {
    void refreshTheme(ThemeUtil themeUtil);
}
