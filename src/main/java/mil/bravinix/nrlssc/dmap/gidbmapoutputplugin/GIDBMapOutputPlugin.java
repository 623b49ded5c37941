/*
 * Saves a set of map layers into one zip archive whose name the user picks in a save dialog.
 * writeLayers builds that dialog with checkbox options, and actionPerformed keeps the GeoTIFF box
 * usable only while lossless rasters are chosen. It then writes entries named by layer index: a
 * .meta text entry for every vector or image layer; serialized drawing properties plus either
 * serialized features or shapefile parts for vectors; and a PNG, GeoTIFF or JPEG for images.
 * Shapefile and GeoTIFF output come from other plugins found through the class given to
 * setPluginContainerClass; those plugins write into a temp folder from createTempFolder, and
 * getFilesForPrefix and writeFileToStream copy their files into the archive.
 */
package mil.bravinix.nrlssc.dmap.gidbmapoutputplugin;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mil.bravinix.nrlssc.dmap.gidbinterface.FileOutputPlugin;
import mil.bravinix.nrlssc.dmap.gidbinterface.GenericFileFilter;
import mil.bravinix.nrlssc.dmap.gidbinterface.ImageLayer;
import mil.bravinix.nrlssc.dmap.gidbinterface.Layer;
import mil.bravinix.nrlssc.dmap.gidbinterface.Utility;
import mil.bravinix.nrlssc.dmap.gidbinterface.VectorFeature;
import mil.bravinix.nrlssc.dmap.gidbinterface.VectorLayer;

public class GIDBMapOutputPlugin implements FileOutputPlugin, ActionListener {

    /**
     * Class whose static getPluginByClassName(String) is found by reflection and invoked with a
     * null receiver. It must be set before a save that uses shapefile or GeoTIFF output; while it
     * is null, such a save ends in the catch block.
     */
    Class pluginContainerClass;
    /**
     * Both boxes are created anew on each writeLayers call, and actionPerformed and writeLayers
     * read them from these shared fields.
     */
    JCheckBox jcbLossless, jcbGeoTIFF;
    /**
     * Shared by all instances and changed only through the synchronized getUnique.
     */
    static int uniqueNumber = 0;

    @Override
    public void setPluginContainerClass(Class pluginContainerClass) {
        this.pluginContainerClass = pluginContainerClass;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only the lossless box registers this listener, so GeoTIFF is enabled exactly while
        // lossless is selected. A disabled GeoTIFF box keeps its tick, but writeLayers reads it
        // only when lossless is selected.
        if (event.getSource() == jcbLossless) {
            if (jcbLossless.isSelected()) {
                jcbGeoTIFF.setEnabled(true);
            } else {
                jcbGeoTIFF.setEnabled(false);
            }
        }
    }

    public void writeLayer(Layer layer, String filepathPrefix) {
    }

    public void writeLayers(JFrame frame, Layer[] layers) {
        String filename = null;
        ZipOutputStream zos = null;
        File tempFolder = null;
        try {
            JFileChooser jfc = new JFileChooser();
            JPanel jpAccessory = new JPanel();
            // With a null layout, each checkbox's setSize and setLocation place it absolutely
            // inside the 170 by 100 panel.
            jpAccessory.setLayout(null);
            jpAccessory.setPreferredSize(new Dimension(170, 100));
            jcbLossless = new JCheckBox("Lossless Rasters", true);
            jcbLossless.setSize(160, 20);
            jcbLossless.setLocation(5, 10);
            jcbLossless.addActionListener(this);
            jpAccessory.add(jcbLossless);
            jcbGeoTIFF = new JCheckBox("GeoTIFF", false);
            jcbGeoTIFF.setSize(140, 20);
            jcbGeoTIFF.setLocation(25, 35);
            jpAccessory.add(jcbGeoTIFF);

            JCheckBox jcbZipShapefile = new JCheckBox("Vectors as Shapefiles", false);
            jcbZipShapefile.setSize(160, 20);
            jcbZipShapefile.setLocation(5, 60);
            jpAccessory.add(jcbZipShapefile);
            jfc.setAccessory(jpAccessory);

            // Opens in the folder stored after the last successful choice, with "." passed as the
            // default.
            jfc.setCurrentDirectory(new File(Utility.loadPreference(this.getClass(), "SaveMapAsImageFolder", ".")));
            jfc.setDialogTitle("Save Map As...");
            jfc.setAcceptAllFileFilterUsed(false);
            jfc.addChoosableFileFilter(new GenericFileFilter(".GIDBMap.zip", "GIDB Map Files"));
            // With accept-all turned off, the one added filter is the only choosable one, so index
            // 0 selects it; the later casts to GenericFileFilter rely on this.
            jfc.setFileFilter(jfc.getChoosableFileFilters()[0]);
            // ask before overwriting an existing file

            int answer = JOptionPane.NO_OPTION;
            // Repeats until the user picks a name for which neither the bare path nor the path
            // plus extension exists, or confirms overwriting. Answering No reopens the dialog, and
            // cancelling returns without writing anything. For example, choosing "map" while
            // map.GIDBMap.zip exists brings up the prompt.
            while (answer != JOptionPane.YES_OPTION) {
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    if ((!jfc.getSelectedFile().exists())
                            && (!(new File(jfc.getSelectedFile().toString() + ((GenericFileFilter) jfc.getFileFilter()).getExtension())).exists())) {
                        answer = JOptionPane.YES_OPTION;
                    } else {
                        answer = JOptionPane.showConfirmDialog(frame, "File already exists, overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    // The accessory is removed on both exits because the panel and its boxes are
                    // rebuilt on every call.
                    jfc.setAccessory(null);
                    return; //cancel
                }
            }
            jfc.setAccessory(null);
            //save the current directory to the preference file
            String currentFolder = jfc.getCurrentDirectory().toString();
            Utility.savePreference(this.getClass(), "SaveMapAsImageFolder", currentFolder);

            //if there is no extension add it
            String ext = ((GenericFileFilter) jfc.getFileFilter()).getExtension();
            filename = jfc.getSelectedFile().getPath();

            // The check ignores case, so "Map.gidbmap.zip" is kept as typed while "Map" becomes
            // "Map.GIDBMap.zip".
            if (!filename.toLowerCase().endsWith(ext.toLowerCase())) {
                filename += ext;
            }
            //open zip file
            zos = new ZipOutputStream(new FileOutputStream(filename));
            // A null argument makes createTempFolder pick a new, unused folder under the user's
            // home directory.
            tempFolder = createTempFolder(null);

            //for every layer...
            for (int a = 0; a < layers.length; a++) {
                if (layers[a] instanceof VectorLayer) {
                    VectorFeature[] vectorFeatures = ((VectorLayer) layers[a]).getFeatures();

                    //write text metadata file
                    ZipEntry ze = new ZipEntry("layer" + a + ".meta");
                    ze.setMethod(ZipEntry.DEFLATED);
                    zos.putNextEntry(ze);
                    // The writer is flushed and never closed, because closing it would close the
                    // zip stream itself; the other stream wrappers below follow the same rule.
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(zos));
                    bw.write("Layer Name = " + layers[a].getLayerName());
                    bw.newLine();
                    bw.write("Visualization Plugin Class Name = " + ((VectorLayer) layers[a]).getDrawingPlugin().getClass().getName());
                    bw.newLine();
                    bw.write("Classification = " + layers[a].getClassification());
                    bw.newLine();
                    bw.flush();
                    zos.closeEntry();

                    //write drawing properties serialized class
                    HashMap properties = ((VectorLayer) layers[a]).getDrawingPlugin().getDrawingPluginProperties();
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The properties are serialized into memory first, so a
                        // NotSerializableException is thrown before any entry is opened. The
                        // archive then simply lacks that .drawingproperties entry, and the layer's
                        // other entries are still written.
                        ObjectOutputStream oos = new ObjectOutputStream(baos);
                        oos.writeObject(properties);
                        oos.flush();
                        oos.close();

                        //   add properties as object serialized entry
                        ZipEntry zeDrawProp = new ZipEntry("layer" + a + ".drawingproperties");
                        zeDrawProp.setMethod(ZipEntry.DEFLATED);
                        zos.putNextEntry(zeDrawProp);
                        DataOutputStream dos = new DataOutputStream(zos);
                        dos.write(baos.toByteArray());
                        dos.flush();
                        zos.closeEntry();
                    }
                    catch (NotSerializableException nse) {
                        JOptionPane.showMessageDialog(frame, "GIDBVectorOutputPlugin, unable to save drawing plugin properties,\nproperty object was not serializable:\n" + nse.toString(), "Drawing Properties Not Saved", JOptionPane.WARNING_MESSAGE);
                    }

                    if (jcbZipShapefile.isSelected()) {
                        //write shapefile files to the temp folder
                        FileOutputPlugin shapefileOutputPlugin = (FileOutputPlugin) pluginContainerClass.getMethod("getPluginByClassName",
                                String.class
                                ).invoke(null,
                                        "mil.bravinix.nrlssc.dmap.shapefileoutputplugin.ShapefileOutputPlugin");
                        // The shapefile plugin gets a path prefix such as <temp>/layer2, and the
                        // files it creates are then collected by that same prefix.
                        shapefileOutputPlugin.writeLayer(layers[a], tempFolder.toString() + System.getProperty("file.separator") + "layer" + a);
                        File[] layerParts = getFilesForPrefix(tempFolder, "layer" + a);
                        // An empty result is only logged; the save goes on without shapefile
                        // entries for this layer.
                        if (layerParts.length < 1) {
                            System.out.println("GIDBMapOutputPlugin: unable to read temp layer file: " + tempFolder.toString() + System.getProperty("file.separator") + "layer" + a);
                        } else {
                            //add shapefile files as zip entries
                            for (int b = 0; b < layerParts.length; b++) {
                                // Each entry takes the temp file's own name, for example
                                // layer0.shp or layer0.dbf. putNextEntry closes the previous
                                // part's entry, and the zos.closeEntry() below closes the last one.
                                ZipEntry zeShapefile = new ZipEntry(layerParts[b].getName());
                                zeShapefile.setMethod(ZipEntry.DEFLATED);
                                zos.putNextEntry(zeShapefile);
                                writeFileToStream(layerParts[b], zos);
                            }
                        }
                    } else {
                        //   add all model data as binary serialized entry
                        ZipEntry zeVector = new ZipEntry("layer" + a + ".vector");
                        zeVector.setMethod(ZipEntry.DEFLATED);
                        zos.putNextEntry(zeVector);
                        // This stream is never closed, since that would close the zip. Each layer
                        // gets its own ObjectOutputStream, so every .vector entry begins with its
                        // own stream header and can be read on its own.
                        ObjectOutputStream oosVector = new ObjectOutputStream(zos);
                        oosVector.writeObject(vectorFeatures);
                        oosVector.flush();
                        //    note*** this should leave the stream open, we close at the end
                    }
                    // Closes whichever entry is still open: the .vector entry or the last
                    // shapefile part.
                    zos.closeEntry();
                } else if (layers[a] instanceof ImageLayer) {
                    //write text metadata file
                    ZipEntry ze = new ZipEntry("layer" + a + ".meta");
                    ze.setMethod(ZipEntry.DEFLATED);
                    zos.putNextEntry(ze);
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(zos));
                    bw.write("Layer Name = " + layers[a].getLayerName());
                    bw.newLine();
                    // The bounds' minimum x and y are written as the origin longitude and
                    // latitude, and the maxima as the corner, so the image's geographic extent can
                    // be rebuilt from the metadata.
                    bw.write("Origin Longitude = " + ((ImageLayer) layers[a]).getImageBounds().getMinX());
                    bw.newLine();
                    bw.write("Origin Latitude = " + ((ImageLayer) layers[a]).getImageBounds().getMinY());
                    bw.newLine();
                    bw.write("Corner Longitude = " + ((ImageLayer) layers[a]).getImageBounds().getMaxX());
                    bw.newLine();
                    bw.write("Corner Latitude = " + ((ImageLayer) layers[a]).getImageBounds().getMaxY());
                    bw.newLine();
                    bw.write("Classification = " + layers[a].getClassification());
                    bw.newLine();
                    bw.flush();
                    zos.closeEntry();

                    if (jcbLossless.isSelected()) {
                        if (jcbGeoTIFF.isSelected()) {
                            // The entry is opened before the GeoTIFF plugin runs. Only the first
                            // temp file whose name starts with the layer prefix is copied into it.
                            ZipEntry zeTiff = new ZipEntry("layer" + a + ".tiff");
                            zeTiff.setMethod(ZipEntry.DEFLATED);
                            zos.putNextEntry(zeTiff);
                            //write to the temp file
                            FileOutputPlugin geotiffOutputPlugin = (FileOutputPlugin) pluginContainerClass.getMethod("getPluginByClassName",
                                    String.class
                                    ).invoke(
                                            null,
                                            "mil.bravinix.nrlssc.dmap.geotiffoutputplugin.GeoTIFFOutputPlugin");
                            geotiffOutputPlugin.writeLayer(layers[a], tempFolder.toString() + System.getProperty("file.separator") + "layer" + a);
                            File[] layerParts = getFilesForPrefix(tempFolder, "layer" + a);
                            if (layerParts.length < 1) {
                                System.out.println("GIDBMapOutputPlugin: unable to read temp layer file: " + tempFolder.toString() + System.getProperty("file.separator") + "layer" + a);
                            } else {
                                //copy the tiff into the zip entry
                                writeFileToStream(layerParts[0], zos);
                            }
                        } else {
                            ZipEntry zePng = new ZipEntry("layer" + a + ".png");
                            zePng.setMethod(ZipEntry.DEFLATED);
                            zos.putNextEntry(zePng);
                            // PNG is lossless and keeps the image exactly as getImage returns it,
                            // including any alpha.
                            ImageIO.write(((ImageLayer) layers[a]).getImage(), "png", zos);
                        }
                    } else {
                        //   add jpeg
                        ZipEntry zeJpeg = new ZipEntry("layer" + a + ".jpg");
                        zeJpeg.setMethod(ZipEntry.DEFLATED);
                        zos.putNextEntry(zeJpeg);
                        // JPEG is lossy and has no alpha channel, so the image without alpha is
                        // written instead.
                        ImageIO.write(((ImageLayer) layers[a]).getNoAlphaImage(), "jpg", zos);
                    }
                    zos.closeEntry();
                }
            }
            // finish writes the zip's central directory; readers need it to list the entries.
            zos.finish();
            zos.close();

            //clean up temp
            File[] tempFiles = tempFolder.listFiles();
            for (int a = 0; a < tempFiles.length; a++) {
                tempFiles[a].delete();
            }
            tempFolder.delete();

            // Shown only after every layer and the archive have been written without an exception.
            JOptionPane.showMessageDialog(frame, "Map saved as " + filename, "Save Successful", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A failed save closes and deletes the partial archive and the temp files, and says so.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ioe) {
                }
                // filename is non-null here because zos is assigned only after filename has been
                // set.
                new File(filename).delete();
            }
            if (tempFolder != null) {
                File[] tempFiles = tempFolder.listFiles();
                // listFiles can return null, for example if the folder is already gone, so the
                // loop checks for that.
                for (int a = 0; tempFiles != null && a < tempFiles.length; a++) {
                    tempFiles[a].delete();
                }
                tempFolder.delete();
            }
            JOptionPane.showMessageDialog(frame, "Unable to save map:\n" + e, "Save Failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Synchronized so that concurrent callers each receive a distinct value; the first value
     * returned is 1.
     */
    public static synchronized int getUnique() {
        uniqueNumber++;
        return uniqueNumber;
    }

    public static File createTempFolder(File dir) {
        if (dir == null) {
            // Tries MapOutputPluginTemp1, MapOutputPluginTemp2 and so on under user.home until a
            // name is free. Because the counter persists, later calls skip numbers already used;
            // for example, after one earlier call the next attempt starts at MapOutputPluginTemp2.
            while ((dir == null) || dir.exists()) {
                dir = new File(System.getProperty("user.home") + System.getProperty("file.separator") + "MapOutputPluginTemp" + getUnique() + System.getProperty("file.separator"));
            }
            dir.mkdirs();
            return dir;
        } else {
            // A non-null dir is returned unchanged, without being checked or created.
            return dir;
        }
    }

    /**
     * Matches names directly in dir against the prefix, ignoring case, and keeps the order given
     * by listFiles. For example, the prefix "layer1" matches LAYER1.SHP and layer1.dbf.
     */
    public static File[] getFilesForPrefix(File dir, String prefix) {
        File[] currentFiles = dir.listFiles();
        Vector files = new Vector();
        for (int a = 0; a < currentFiles.length; a++) {
            if (currentFiles[a].getName().toUpperCase().startsWith(prefix.toUpperCase())) {
                files.addElement(currentFiles[a]);
            }
        }
        File[] filteredList = new File[files.size()];
        files.copyInto(filteredList);
        return filteredList;
    }

    public static void writeFileToStream(File file, OutputStream os) throws FileNotFoundException, IOException {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        // Copies in chunks of up to 1 MiB until read returns -1, writing only the bytes actually
        // read each time.
        byte[] buff = new byte[1024 * 1024];
        int bytesRead;
        while ((bytesRead = bis.read(buff)) != -1) {
            os.write(buff, 0, bytesRead);
        }
        bis.close();
        //flush the entry but leave it open
        os.flush();
    }
}
