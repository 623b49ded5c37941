/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Accepts folders and files whose names end in the extension, ignoring case. */
public class GenericFileFilter extends FileFilter {

    private final String extension;
    private final String description;

    public GenericFileFilter(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(extension.toLowerCase());
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getExtension() {
        return extension;
    }
}
