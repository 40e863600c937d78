// Stand-in for OpenCV's Android loader, whose native library loads only on Android. It hands on to
// the served org.openpnp:opencv package, which loads its own natives for this machine.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        nu.pattern.OpenCV.loadLocally();
        // Always true here, while OpenCV's own initDebug returns false when its library fails to
        // load.
        return true;
    }
}
