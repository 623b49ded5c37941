/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

/** A layer of vector features, drawn by its drawing plug-in. */
public class VectorLayer extends Layer {

    private final VectorFeature[] features;
    private final DrawingPlugin drawingPlugin;

    public VectorLayer(String layerName, String classification, VectorFeature[] features, DrawingPlugin drawingPlugin) {
        super(layerName, classification);
        this.features = features;
        this.drawingPlugin = drawingPlugin;
    }

    public VectorFeature[] getFeatures() {
        return features;
    }

    public DrawingPlugin getDrawingPlugin() {
        return drawingPlugin;
    }
}
