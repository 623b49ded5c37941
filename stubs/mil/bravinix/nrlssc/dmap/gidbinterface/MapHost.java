/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.JFrame;

/** The start: does the host's part, handing a small map to the map output plug-in. */
public class MapHost {

    /** One vector layer of point features and one half-transparent image layer. */
    public static Layer[] map() {
        HashMap properties = new HashMap();
        properties.put("color", Color.RED);
        properties.put("size", 6);
        VectorFeature[] ports = {new VectorFeature(-89.1, 30.4), new VectorFeature(-88.0, 30.7), new VectorFeature(-90.1, 29.9)};
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0, 0, 255, 128));
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        return new Layer[] {
            new VectorLayer("Ports", "UNCLASSIFIED", ports, new DrawingPlugin(properties)),
            new ImageLayer("Gulf Chart", "UNCLASSIFIED", image, new Rectangle2D.Double(-91.0, 29.0, 4.0, 3.0))};
    }

    public static void main(String[] args) throws Exception {
        FileOutputPlugin plugin = (FileOutputPlugin) PluginContainer.getPluginByClassName(
                "mil.bravinix.nrlssc.dmap.gidbmapoutputplugin.GIDBMapOutputPlugin");
        plugin.writeLayers(new JFrame("Map Host"), map());
        System.exit(0);
    }
}
