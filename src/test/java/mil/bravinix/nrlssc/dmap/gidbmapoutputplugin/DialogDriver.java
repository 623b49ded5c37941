/*
 * Runs on its own thread from construction, finding each showing dialog in turn, applying the next
 * step to its first content component on the event thread, and waiting for that dialog to close
 * before seeking another. Option pane titles and messages are recorded before the step runs. Steps
 * pair with dialogs only by order, so the caller must give exactly one step per dialog the code
 * under test opens.
 */
package mil.bravinix.nrlssc.dmap.gidbmapoutputplugin;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helper: answers the plug-in's dialogs from another thread, one step a dialog, in order. */
class DialogDriver extends Thread {

    /** "title: message" of every option pane met. */
    final List<String> messages = new ArrayList<>();
    private final Consumer<JComponent>[] steps;

    @SafeVarargs
    DialogDriver(Consumer<JComponent>... steps) {
        this.steps = steps;
        // Daemon, so a driver still polling for a dialog that never opens can't keep the JVM
        // running.
        setDaemon(true);
        start();
    }

    /** Clicks the named check boxes of the chooser, then saves as the file. */
    static Consumer<JComponent> save(File file, String... checkBoxes) {
        return pane -> {
            for (String text : checkBoxes) {
                checkBox(pane, text).doClick();
            }
            ((JFileChooser) pane).setSelectedFile(file);
            ((JFileChooser) pane).approveSelection();
        };
    }

    static Consumer<JComponent> cancel() {
        return pane -> ((JFileChooser) pane).cancelSelection();
    }

    static Consumer<JComponent> answer(int option) {
        return pane -> ((JOptionPane) pane).setValue(option);
    }

    static JCheckBox checkBox(JComponent chooser, String text) {
        for (Component component : ((JFileChooser) chooser).getAccessory().getComponents()) {
            if (component instanceof JCheckBox && ((JCheckBox) component).getText().equals(text)) {
                return (JCheckBox) component;
            }
        }
        throw new AssertionError("no check box " + text);
    }

    @Override
    public void run() {
        try {
            for (Consumer<JComponent> step : steps) {
                JDialog dialog = showingDialog();
                JComponent pane = (JComponent) dialog.getContentPane().getComponent(0);
                if (pane instanceof JOptionPane) {
                    messages.add(dialog.getTitle() + ": " + ((JOptionPane) pane).getMessage());
                }
                // Swing components are changed on the event thread; waiting below until the dialog
                // stops showing keeps the next search from finding this same dialog again.
                SwingUtilities.invokeAndWait(() -> step.accept(pane));
                while (dialog.isShowing()) {
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JDialog showingDialog() throws InterruptedException {
        while (true) {
            for (Window window : Window.getWindows()) {
                // A dialog with an empty content pane is passed over, since run casts component 0
                // to the chooser or option pane.
                if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponentCount() > 0) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(20);
        }
    }
}
