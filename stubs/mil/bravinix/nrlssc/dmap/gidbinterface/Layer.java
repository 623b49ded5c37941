/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

/** A named map layer; a plain Layer holds no data an output plug-in writes. */
public class Layer {

    private final String layerName;
    private final String classification;

    public Layer(String layerName, String classification) {
        this.layerName = layerName;
        this.classification = classification;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getClassification() {
        return classification;
    }
}
