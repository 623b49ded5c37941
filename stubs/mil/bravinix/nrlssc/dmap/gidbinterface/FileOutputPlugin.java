/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

import javax.swing.JFrame;

/** A plug-in that writes map layers to files. */
public interface FileOutputPlugin {

    void setPluginContainerClass(Class pluginContainerClass);

    void writeLayer(Layer layer, String filepathPrefix);

    void writeLayers(JFrame frame, Layer[] layers);
}
