/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

import java.util.HashMap;

/** Draws a vector layer; holds the layer's drawing properties. */
public class DrawingPlugin {

    private final HashMap properties;

    public DrawingPlugin(HashMap properties) {
        this.properties = properties;
    }

    public HashMap getDrawingPluginProperties() {
        return properties;
    }
}
