/* Stand-in for the host map program's shapefile output plug-in, which can't be had here. */
package mil.bravinix.nrlssc.dmap.shapefileoutputplugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.swing.JFrame;

import mil.bravinix.nrlssc.dmap.gidbinterface.FileOutputPlugin;
import mil.bravinix.nrlssc.dmap.gidbinterface.Layer;
import mil.bravinix.nrlssc.dmap.gidbinterface.VectorFeature;
import mil.bravinix.nrlssc.dmap.gidbinterface.VectorLayer;

/** Writes a vector layer's point features as a shapefile: .shp, .shx and a .dbf of feature IDs. */
public class ShapefileOutputPlugin implements FileOutputPlugin {

    private static final int POINT_RECORD = 28;
    private static final int ID_WIDTH = 10;

    public void setPluginContainerClass(Class pluginContainerClass) {
    }

    public void writeLayers(JFrame frame, Layer[] layers) {
    }

    /** Writes filepathPrefix + ".shp", ".shx" and ".dbf". */
    public void writeLayer(Layer layer, String filepathPrefix) {
        VectorFeature[] features = ((VectorLayer) layer).getFeatures();
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (VectorFeature feature : features) {
            box[0] = Math.min(box[0], feature.getLongitude());
            box[1] = Math.min(box[1], feature.getLatitude());
            box[2] = Math.max(box[2], feature.getLongitude());
            box[3] = Math.max(box[3], feature.getLatitude());
        }
        ByteBuffer shp = header(100 + POINT_RECORD * features.length, box);
        ByteBuffer shx = header(100 + 8 * features.length, box);
        int headerLength = 32 + 32 + 1;
        ByteBuffer dbf = ByteBuffer.allocate(headerLength + (1 + ID_WIDTH) * features.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        LocalDate today = LocalDate.now();
        dbf.put((byte) 3).put((byte) (today.getYear() - 1900)).put((byte) today.getMonthValue()).put((byte) today.getDayOfMonth());
        dbf.putInt(features.length).putShort((short) headerLength).putShort((short) (1 + ID_WIDTH));
        dbf.position(32);
        dbf.put("ID".getBytes()).position(32 + 11);
        dbf.put((byte) 'N').position(32 + 16);
        dbf.put((byte) ID_WIDTH).put((byte) 0).position(headerLength - 1);
        dbf.put((byte) 0x0D);
        for (int i = 0; i < features.length; i++) {
            shx.order(ByteOrder.BIG_ENDIAN).putInt((100 + POINT_RECORD * i) / 2).putInt((POINT_RECORD - 8) / 2);
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt((POINT_RECORD - 8) / 2);
            shp.order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(features[i].getLongitude()).putDouble(features[i].getLatitude());
            dbf.put(String.format(" %" + ID_WIDTH + "d", i + 1).getBytes());
        }
        dbf.put((byte) 0x1A);
        try {
            Files.write(Path.of(filepathPrefix + ".shp"), shp.array());
            Files.write(Path.of(filepathPrefix + ".shx"), shx.array());
            Files.write(Path.of(filepathPrefix + ".dbf"), dbf.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The 100-byte main file header, shared by .shp and .shx; the buffer is left after it. */
    private static ByteBuffer header(int length, double[] box) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.putInt(9994).position(24);
        buffer.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(1);
        for (double value : box) {
            buffer.putDouble(value);
        }
        return buffer.position(100);
    }
}
