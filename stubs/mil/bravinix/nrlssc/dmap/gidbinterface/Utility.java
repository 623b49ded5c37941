/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

import java.util.prefs.Preferences;

/** User preferences, kept in the user node of the given class's package. */
public class Utility {

    public static String loadPreference(Class owner, String key, String defaultValue) {
        return Preferences.userNodeForPackage(owner).get(key, defaultValue);
    }

    public static void savePreference(Class owner, String key, String value) {
        Preferences.userNodeForPackage(owner).put(key, value);
    }
}
