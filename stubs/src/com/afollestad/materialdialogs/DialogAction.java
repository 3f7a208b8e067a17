package com.afollestad.materialdialogs;

/**
 * Stand-in for material-dialogs' button kinds (the library is built on the old support library).
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
