/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** A raster layer: an image placed over bounds in longitude and latitude. */
public class ImageLayer extends Layer {

    private final BufferedImage image;
    private final Rectangle2D imageBounds;

    public ImageLayer(String layerName, String classification, BufferedImage image, Rectangle2D imageBounds) {
        super(layerName, classification);
        this.image = image;
        this.imageBounds = imageBounds;
    }

    public BufferedImage getImage() {
        return image;
    }

    public Rectangle2D getImageBounds() {
        return imageBounds;
    }

    /** The image drawn onto an opaque white RGB image, for formats without alpha such as JPEG. */
    public BufferedImage getNoAlphaImage() {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        return rgb;
    }
}
