/*
 * Static helpers, all named m except one, that each perform a single Android platform operation: a
 * cast, a type test, a constructor call, a getter or a field write. Callers pick one by its
 * argument types, and the type test m_2 is meant to guard the cast m(Object).
 */
package androidx.tracing;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.job.JobInfo;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Map;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Unchecked cast: it throws ClassCastException when obj is another type, so test with m_2
     * first. A null obj passes through as null.
     */
    public static /* synthetic */ ForegroundServiceStartNotAllowedException m(Object obj) {
        return (ForegroundServiceStartNotAllowedException) obj;
    }

    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static /* synthetic */ WindowInsets m(DrawerLayout drawerLayout) {
        return drawerLayout.getRootWindowInsets();
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ String m(ForegroundServiceStartNotAllowedException foregroundServiceStartNotAllowedException) {
        return foregroundServiceStartNotAllowedException.getMessage();
    }

    /**
     * Has no effect when called.
     */
    public static /* synthetic */ void m() {
    }

    /**
     * Assigns the caller's array reference directly onto the editor info.
     */
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * Returns false for null, so a true result means the cast in m(Object) succeeds.
     */
    public static /* synthetic */ boolean m_2(Object obj) {
        return obj instanceof ForegroundServiceStartNotAllowedException;
    }
}
