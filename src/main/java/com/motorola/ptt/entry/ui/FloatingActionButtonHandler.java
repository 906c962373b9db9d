/*
 * Tabs that implement this return a string resource id for the description and a drawable id for
 * the icon, and handle the button's clicks themselves.
 */
package com.motorola.ptt.entry.ui;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/** A tab that gives the main screen's floating action button its icon, description and action. */
public interface FloatingActionButtonHandler {

    void onFloatingActionButtonClicked();

    @StringRes
    int getFloatingActionButtonDescription();

    @DrawableRes
    int getFloatingActionButtonIcon();
}
