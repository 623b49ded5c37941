/* Stand-in for the host map program's GeoTIFF output plug-in, which can't be had here. */
package mil.bravinix.nrlssc.dmap.geotiffoutputplugin;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.ImageWriteParam;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;

import mil.bravinix.nrlssc.dmap.gidbinterface.FileOutputPlugin;
import mil.bravinix.nrlssc.dmap.gidbinterface.ImageLayer;
import mil.bravinix.nrlssc.dmap.gidbinterface.Layer;

/** Writes an image layer as a GeoTIFF placed in WGS 84 longitude and latitude. */
public class GeoTIFFOutputPlugin implements FileOutputPlugin {

    /** GeoKeyDirectory: version 1.1.0, 3 keys; model type geographic, raster pixel is area, WGS 84. */
    private static final char[] GEO_KEYS = {1, 1, 0, 3, 1024, 0, 1, 2, 1025, 0, 1, 1, 2048, 0, 1, 4326};

    public void setPluginContainerClass(Class pluginContainerClass) {
    }

    public void writeLayers(JFrame frame, Layer[] layers) {
    }

    /** Writes filepathPrefix + ".tiff". */
    public void writeLayer(Layer layer, String filepathPrefix) {
        BufferedImage image = ((ImageLayer) layer).getImage();
        Rectangle2D bounds = ((ImageLayer) layer).getImageBounds();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(filepathPrefix + ".tiff"))) {
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(
                    writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param));
            addField(directory, GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE, TIFFTag.TIFF_DOUBLE, new double[] {
                bounds.getWidth() / image.getWidth(), bounds.getHeight() / image.getHeight(), 0});
            addField(directory, GeoTIFFTagSet.TAG_MODEL_TIE_POINT, TIFFTag.TIFF_DOUBLE, new double[] {
                0, 0, 0, bounds.getMinX(), bounds.getMaxY(), 0});
            addField(directory, GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY, TIFFTag.TIFF_SHORT, GEO_KEYS);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, directory.getAsMetadata()), param);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
    }

    private static void addField(TIFFDirectory directory, int tagNumber, int type, Object values) {
        TIFFTag tag = GeoTIFFTagSet.getInstance().getTag(tagNumber);
        directory.addTIFFField(new TIFFField(tag, type, Array.getLength(values), values));
    }
}
