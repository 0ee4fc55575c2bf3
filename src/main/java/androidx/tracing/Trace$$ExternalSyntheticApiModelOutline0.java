/*
 * Static helpers that build platform objects from their arguments or set one property on a given
 * object; they keep no state, so calls may come in any order.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaCodecInfo;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Width, height and frame rate pass through unchanged and in the same order.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    public static void m_2() {
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        // A null options object throws here before anything is set.
        options.inPreferredColorSpace = colorSpace;
    }

    public static void m(DefaultTimeBar defaultTimeBar, List rects) {
        // The list reaches the time bar unchanged.
        defaultTimeBar.setSystemGestureExclusionRects(rects);
    }

    public static void m$1() {
    }
}
