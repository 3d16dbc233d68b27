/*
 * Holds only a log tag built from the class's simple name.
 */
package eu.seldevex.photoprints.utils;

public class FileUtil {
    public static final String TAG = FileUtil.class.getSimpleName();
}
