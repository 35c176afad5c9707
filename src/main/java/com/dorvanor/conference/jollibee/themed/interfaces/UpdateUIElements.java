/*
 * Hook the themed activity, fragment and view holder implement to refresh views.
 */
package com.dorvanor.conference.jollibee.themed.interfaces;

public interface UpdateUIElements {
    void updateUIElements();
}
