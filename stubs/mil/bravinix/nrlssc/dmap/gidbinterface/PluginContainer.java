/* Stand-in for the host map program, which loads this plug-in and can't be had here. */
package mil.bravinix.nrlssc.dmap.gidbinterface;

/** The host's plug-in container. */
public class PluginContainer {

    /** Loads and creates the named plug-in; a FileOutputPlugin is handed this container class. */
    public static Object getPluginByClassName(String className) throws ReflectiveOperationException {
        Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
        if (plugin instanceof FileOutputPlugin) {
            ((FileOutputPlugin) plugin).setPluginContainerClass(PluginContainer.class);
        }
        return plugin;
    }
}
