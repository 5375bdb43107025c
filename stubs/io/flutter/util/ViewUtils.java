// Stand-in for Flutter's embedding (no registry here serves it): only what this app calls.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    public interface ViewVisitor {
        boolean run(View view);
    }

    /** Whether the view is an instance of one of the classes. */
    public static boolean isViewOfType(Class<?>[] viewTypes, View view) {
        for (Class<?> viewType : viewTypes) {
            if (viewType.isInstance(view)) return true;
        }
        return false;
    }
}
