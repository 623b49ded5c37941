/*
 * Drives the map output plug-in through its save dialogs and checks the zip it leaves: entry names
 * and their order, the text metadata, deserialized drawing properties and features, and decoded
 * images. Every job goes through writeLayers, which starts a DialogDriver with the answers and
 * then calls the plug-in on the event thread, so each test lists its steps in the order the
 * plug-in opens its dialogs. MapHost.map supplies the data, a vector layer of three ports and a 40
 * by 30 image over a 4 by 3 degree box, which fixes most expected numbers below.
 */
package mil.bravinix.nrlssc.dmap.gidbmapoutputplugin;

import static mil.bravinix.nrlssc.dmap.gidbmapoutputplugin.DialogDriver.answer;
import static mil.bravinix.nrlssc.dmap.gidbmapoutputplugin.DialogDriver.cancel;
import static mil.bravinix.nrlssc.dmap.gidbmapoutputplugin.DialogDriver.checkBox;
import static mil.bravinix.nrlssc.dmap.gidbmapoutputplugin.DialogDriver.save;
import static org.junit.Assert.*;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mil.bravinix.nrlssc.dmap.gidbinterface.DrawingPlugin;
import mil.bravinix.nrlssc.dmap.gidbinterface.FileOutputPlugin;
import mil.bravinix.nrlssc.dmap.gidbinterface.ImageLayer;
import mil.bravinix.nrlssc.dmap.gidbinterface.Layer;
import mil.bravinix.nrlssc.dmap.gidbinterface.MapHost;
import mil.bravinix.nrlssc.dmap.gidbinterface.PluginContainer;
import mil.bravinix.nrlssc.dmap.gidbinterface.Utility;
import mil.bravinix.nrlssc.dmap.gidbinterface.VectorFeature;
import mil.bravinix.nrlssc.dmap.gidbinterface.VectorLayer;

/** Each job of the plug-in, run as the host runs it: dialogs answered, the written zip read back. */
public class GIDBMapOutputPluginTest {

    private static final int OK = JOptionPane.OK_OPTION;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DialogDriver driver;

    @SafeVarargs
    private void writeLayers(Layer[] layers, Consumer<JComponent>... steps) throws Exception {
        driver = new DialogDriver(steps);
        // Loaded through the container as the host loads it, so the plug-in is handed the
        // container class before use.
        FileOutputPlugin plugin = (FileOutputPlugin) PluginContainer.getPluginByClassName(GIDBMapOutputPlugin.class.getName());
        // Blocks until writeLayers returns; the dialogs it opens meanwhile are answered from the
        // driver thread.
        SwingUtilities.invokeAndWait(() -> plugin.writeLayers(new JFrame(), layers));
        driver.join(5000);
        // Read before interrupting: a driver still alive after five seconds is waiting for a
        // dialog that never came, meaning fewer dialogs opened than steps were given; the
        // interrupt then ends its polling.
        boolean unanswered = driver.isAlive();
        driver.interrupt();
        assertFalse("dialogs left unanswered", unanswered);
    }

    /** The zip's entries by name, in order. */
    private static Map<String, byte[]> entries(File zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // A LinkedHashMap keeps the archive order, and readAllBytes stops at the end of the
        // current entry.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    private static Object deserialize(byte[] bytes) throws Exception {
        return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }

    private static BufferedImage image(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    @Test(timeout = 30000)
    public void savesVectorAndLosslessImageLayersAndSkipsOthers() throws Exception {
        Layer[] map = MapHost.map();
        // A plain Layer such as Grid has no data to write, so only layers 0 and 1 appear; the
        // steps answer the save chooser, then the success message.
        writeLayers(new Layer[] {map[0], map[1], new Layer("Grid", "UNCLASSIFIED")}, save(new File(folder.getRoot(), "gulf")), answer(OK));

        // The typed name gulf gets the .GIDBMap.zip suffix added.
        File zip = new File(folder.getRoot(), "gulf.GIDBMap.zip");
        Map<String, byte[]> entries = entries(zip);
        assertEquals(List.of("layer0.meta", "layer0.drawingproperties", "layer0.vector", "layer1.meta", "layer1.png"), new ArrayList<>(entries.keySet()));
        VectorLayer vectors = (VectorLayer) map[0];
        assertEquals("Layer Name = Ports\nVisualization Plugin Class Name = " + DrawingPlugin.class.getName() + "\nClassification = UNCLASSIFIED\n",
                new String(entries.get("layer0.meta")));
        assertEquals(vectors.getDrawingPlugin().getDrawingPluginProperties(), deserialize(entries.get("layer0.drawingproperties")));
        VectorFeature[] features = (VectorFeature[]) deserialize(entries.get("layer0.vector"));
        assertEquals(vectors.getFeatures().length, features.length);
        for (int i = 0; i < features.length; i++) {
            assertEquals(vectors.getFeatures()[i].getLongitude(), features[i].getLongitude(), 0);
            assertEquals(vectors.getFeatures()[i].getLatitude(), features[i].getLatitude(), 0);
        }
        // Corner values are origin plus size: -91 + 4 = -87 and 29 + 3 = 32.
        assertEquals("Layer Name = Gulf Chart\nOrigin Longitude = -91.0\nOrigin Latitude = 29.0\nCorner Longitude = -87.0\nCorner Latitude = 32.0\nClassification = UNCLASSIFIED\n",
                new String(entries.get("layer1.meta")));
        BufferedImage png = image(entries.get("layer1.png"));
        assertEquals(40, png.getWidth());
        assertEquals(30, png.getHeight());
        assertEquals(List.of("Save Successful: Map saved as " + zip.getPath()), driver.messages);
        // The folder of the saved file is kept as a preference.
        assertEquals(folder.getRoot().getPath(), Utility.loadPreference(GIDBMapOutputPlugin.class, "SaveMapAsImageFolder", null));

        // An image that can't be encoded: the user is told and no partial archive stays.
        File failed = new File(folder.getRoot(), "failed.GIDBMap.zip");
        // An image layer with no image and empty bounds can't be encoded.
        writeLayers(new Layer[] {map[0], new ImageLayer("Blank", "UNCLASSIFIED", null, new Rectangle2D.Double())}, save(failed), answer(OK));
        assertTrue(driver.messages.get(0).startsWith("Save Failed: "));
        assertFalse(failed.exists());
    }

    @Test(timeout = 30000)
    public void lossyRastersAreJpegAndDisableGeoTIFF() throws Exception {
        // An array, since the lambda can't assign locals; it holds the GeoTIFF box's enabled state
        // before and after the click.
        boolean[] geoTIFFEnabled = new boolean[2];
        // The name already ends in the suffix, in another case, so no second suffix is added.
        File zip = new File(folder.getRoot(), "lossy.gidbmap.zip");
        writeLayers(MapHost.map(), pane -> {
            geoTIFFEnabled[0] = checkBox(pane, "GeoTIFF").isEnabled();
            // Lossless Rasters starts ticked (the default save gives PNG); unticking it writes
            // JPEG and greys out GeoTIFF.
            checkBox(pane, "Lossless Rasters").doClick();
            geoTIFFEnabled[1] = checkBox(pane, "GeoTIFF").isEnabled();
            save(zip).accept(pane);
        }, answer(OK));

        assertArrayEquals(new boolean[] {true, false}, geoTIFFEnabled);
        Map<String, byte[]> entries = entries(zip);
        assertEquals(List.of("layer0.meta", "layer0.drawingproperties", "layer0.vector", "layer1.meta", "layer1.jpg"), new ArrayList<>(entries.keySet()));
        assertEquals(40, image(entries.get("layer1.jpg")).getWidth());
    }

    @Test(timeout = 30000)
    public void existingFileIsOverwrittenOnlyAfterYes() throws Exception {
        File zip = folder.newFile("old.GIDBMap.zip");
        Files.writeString(zip.toPath(), "old");
        // Typed without the suffix, so the plug-in adds it and finds the existing file.
        File typed = new File(folder.getRoot(), "old");

        // No to the overwrite question brings the chooser back, which is then cancelled, so
        // nothing is written.
        writeLayers(MapHost.map(), save(typed), answer(JOptionPane.NO_OPTION), cancel());
        assertEquals(List.of("Confirm Overwrite: File already exists, overwrite?"), driver.messages);
        assertEquals("old", Files.readString(zip.toPath()));

        writeLayers(MapHost.map(), save(typed), answer(JOptionPane.YES_OPTION), answer(OK));
        // Yes replaces the three-byte file with the same five entries as a fresh save.
        assertEquals(5, entries(zip).size());
    }

    @Test(timeout = 30000)
    public void unserializableDrawingPropertiesAreWarnedAndSkipped() throws Exception {
        Layer[] map = MapHost.map();
        ((VectorLayer) map[0]).getDrawingPlugin().getDrawingPluginProperties().put("symbol", new Object());
        File zip = new File(folder.getRoot(), "unserializable.GIDBMap.zip");
        // Two message boxes: the warning, then the success message.
        writeLayers(map, save(zip), answer(OK), answer(OK));

        assertTrue(driver.messages.get(0).startsWith("Drawing Properties Not Saved: "));
        // Only the drawing properties entry is dropped; the features and the image are still
        // saved.
        assertEquals(List.of("layer0.meta", "layer0.vector", "layer1.meta", "layer1.png"), new ArrayList<>(entries(zip).keySet()));
    }

    @Test(timeout = 30000)
    public void geoTIFFRastersCarryTheirTiePoint() throws Exception {
        Layer[] map = MapHost.map();
        File zip = new File(folder.getRoot(), "geotiff.GIDBMap.zip");
        writeLayers(map, save(zip, "GeoTIFF"), answer(OK));

        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(entries(zip).get("layer1.tiff"))));
        BufferedImage tiff = reader.read(0);
        assertEquals(40, tiff.getWidth());
        assertEquals(30, tiff.getHeight());
        // The tie point holds raster I, J, K then model X, Y, Z, so values 3 and 4 place pixel
        // (0,0) at the image's top-left corner, longitude -91 and latitude 32.
        TIFFField tiePoint = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0)).getTIFFField(GeoTIFFTagSet.TAG_MODEL_TIE_POINT);
        Rectangle2D bounds = ((ImageLayer) map[1]).getImageBounds();
        assertEquals(bounds.getMinX(), tiePoint.getAsDouble(3), 0);
        assertEquals(bounds.getMaxY(), tiePoint.getAsDouble(4), 0);
    }

    @Test(timeout = 30000)
    public void vectorsAsShapefilesReplaceTheVectorEntry() throws Exception {
        Layer[] map = MapHost.map();
        File zip = new File(folder.getRoot(), "shapefile.GIDBMap.zip");
        writeLayers(map, save(zip, "Vectors as Shapefiles"), answer(OK));

        Map<String, byte[]> entries = entries(zip);
        // A Set, so the order of the shapefile parts isn't checked.
        assertEquals(Set.of("layer0.meta", "layer0.drawingproperties", "layer0.shp", "layer0.shx", "layer0.dbf", "layer1.meta", "layer1.png"), entries.keySet());
        VectorFeature[] features = ((VectorLayer) map[0]).getFeatures();
        ByteBuffer shp = ByteBuffer.wrap(entries.get("layer0.shp"));
        // A 100-byte header plus one 28-byte point record per feature: 100 + 28 × 3 = 184 bytes.
        assertEquals(100 + 28 * features.length, shp.capacity());
        // Byte 24 holds the file length, big-endian and counted in 16-bit words: 184 / 2 = 92.
        assertEquals(shp.capacity() / 2, shp.getInt(24));
        shp.order(ByteOrder.LITTLE_ENDIAN);
        // From here fields are little-endian; shape type 1 is a point.
        assertEquals(1, shp.getInt(32));
        // Bounding box min X, min Y, max X, max Y over the three ports.
        assertArrayEquals(new double[] {-90.1, 29.9, -88.0, 30.7}, new double[] {shp.getDouble(36), shp.getDouble(44), shp.getDouble(52), shp.getDouble(60)}, 0);
        // The first record starts at 100: an 8-byte record header and a 4-byte shape type put X at
        // 112 and Y at 120.
        assertEquals(features[0].getLongitude(), shp.getDouble(112), 0);
        assertEquals(features[0].getLatitude(), shp.getDouble(120), 0);
    }

    @Test
    public void staticHelpers() throws Exception {
        File dir = folder.newFolder("parts");
        File part = new File(dir, "LAYER1.shp");
        Files.writeString(part.toPath(), "shape");
        Files.writeString(new File(dir, "layer2.shp").toPath(), "other");
        // The upper-case LAYER1.shp matches the prefix layer1, while layer2.shp does not.
        assertArrayEquals(new File[] {part}, GIDBMapOutputPlugin.getFilesForPrefix(dir, "layer1"));

        // Given null, a new empty folder is created.
        File temp = GIDBMapOutputPlugin.createTempFolder(null);
        assertTrue(temp.isDirectory() && temp.list().length == 0);
        assertTrue(temp.delete());
        File given = new File(dir, "never made");
        // A given folder is handed back unchanged and not created.
        assertSame(given, GIDBMapOutputPlugin.createTempFolder(given));
        assertFalse(given.exists());

        // Records close calls, to show writeFileToStream leaves the stream open.
        var out = new ByteArrayOutputStream() {
            boolean closed;

            @Override
            public void close() {
                closed = true;
            }
        };
        GIDBMapOutputPlugin.writeFileToStream(part, out);
        assertEquals("shape", out.toString());
        assertFalse(out.closed);
    }
}
