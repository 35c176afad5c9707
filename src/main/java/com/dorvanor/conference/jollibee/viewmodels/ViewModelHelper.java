/*
 * Returns a ViewModelProvider scoped to the given activity, using the supplied factory when there
 * is one.
 */
package com.dorvanor.conference.jollibee.viewmodels;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

public class ViewModelHelper {

    /**
     * With a null factory the provider uses the default factory. That works for these ViewModels
     * because they have no-argument constructors and receive their repositories through init.
     */
    public static ViewModelProvider getViewModelProvider(FragmentActivity activity, @Nullable ViewModelProvider.Factory factory) {
        if (factory != null) {
            return ViewModelProviders.of(activity, factory);
        } else {
            return ViewModelProviders.of(activity);
        }
    }

}
