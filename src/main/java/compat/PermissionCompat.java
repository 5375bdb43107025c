/*
 * Passes permission checks and requests straight to the framework; the request's answer comes back
 * to the activity's permission-result callback under the same request code.
 */
package compat;

import android.app.Activity;
import android.content.Context;

/** Permission checks and requests, handed on to the framework. */
public final class PermissionCompat {

    private PermissionCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
