package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for the view-binding runtime (not served): a generated binding's root view.
 */
public interface ViewBinding {
    View getRoot();
}
