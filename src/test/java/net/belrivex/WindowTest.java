/*
 * Runs the game inside the test JVM on a daemon thread so that its Swing frames and dialogs can be
 * reached. stdin becomes a pipe the test writes typed lines into, and stdout is captured in a
 * buffer. type writes a line and waits for a frame's output, window opens the XRay window with Y,
 * and answer drives modal dialogs. gameBindings reads the descriptions of the game's key bindings
 * through the launch class loader. The one running game and its state persist across both tests.
 */
package net.belrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import net.minecraft.launchwrapper.Launch;
import org.junit.BeforeClass;
import org.junit.Test;

/** The window's jobs, the XRay window and "Enable XRay" off: the start runs in this JVM, so that the test finds its window. */
public class WindowTest {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static OutputStream keys;

    @BeforeClass
    public static void start() throws Exception {
        Pipe pipe = Pipe.open();
        keys = Channels.newOutputStream(pipe.sink());
        // The game reads typed lines from System.in, so System.in must be replaced before the game
        // thread starts.
        System.setIn(Channels.newInputStream(pipe.source()));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        String gameDir = Files.createTempDirectory("game").toString();
        Thread game = new Thread(() -> {
            try {
                Launch.main(new String[] {"--tweakClass", "net.belrivex.loader.XRayTweaker", "--version", "1.13.2",
                        "--gameDir", gameDir, "--assetsDir", gameDir + "/assets"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so the still-running game does not keep the JVM alive after the tests.
        game.setDaemon(true);
        game.start();
    }

    private static String printed() {
        // ByteArrayOutputStream's own writes lock the buffer, so reading under the same lock never
        // sees a half-written chunk.
        synchronized (printed) {
            return printed.toString(StandardCharsets.UTF_8);
        }
    }

    /** Types a line and gives back what the game printed for its tick and frame. */
    private static String type(String line) throws Exception {
        String before = printed();
        keys.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // A frame fog line ends each frame's output. Polling only the text after the snapshot
        // ignores earlier frames, and the extra 200 ms lets trailing lines arrive.
        while (!printed().substring(before.length()).contains("frame fog")) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return printed().substring(before.length());
    }

    private static void edt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    private static <T extends Component> List<T> find(Container parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private static AbstractButton button(Container parent, String text) {
        return find(parent, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static JFrame window() throws Exception {
        type("Y");
        // Polls without limit until the titled frame shows; the tests' 60-second timeout bounds
        // the wait.
        while (true) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.getTitle().equals("XRay v61-1132") && frame.isShowing()) {
                    return (JFrame) frame;
                }
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the dialog, fills in its text field when given a text, presses the button and gives back its message. */
    private static String answer(String title, String text, String pressed) throws Exception {
        while (true) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    // The message is read before the click, because pressing the button closes the
                    // dialog.
                    Object message = find((JDialog) window, JOptionPane.class).get(0).getMessage();
                    edt(() -> {
                        if (text != null) {
                            find((JDialog) window, JTextField.class).get(0).setText(text);
                        }
                        button((JDialog) window, pressed).doClick();
                    });
                    // An empty task run and waited for on the event thread lets events queued by
                    // the click, such as a follow-up dialog, be handled first.
                    edt(() -> {});
                    return String.valueOf(message);
                }
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static JCheckBox row(JList list, int index) {
        // The renderer hands back a JCheckBox whose checked state shows the row's setting for the
        // selected profile.
        return (JCheckBox) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false);
    }

    /** The descriptions of the key bindings in the game's array. */
    private static List<String> gameBindings() throws Exception {
        // Game classes live in Launch.classLoader, not the test's own loader, so reflection must
        // go through it to reach the statics the running game uses.
        Object game = Launch.classLoader.loadClass("cft").getMethod("s").invoke(null);
        Field settings = game.getClass().getDeclaredField("t");
        Field description = Launch.classLoader.loadClass("KeyMapping").getDeclaredField("description");
        settings.setAccessible(true);
        description.setAccessible(true);
        List<String> names = new ArrayList<>();
        Object options = settings.get(game);
        for (Object binding : (Object[]) options.getClass().getField("keyBindings").get(options)) {
            names.add((String) description.get(binding));
        }
        return names;
    }

    @Test(timeout = 60000)
    public void windowListsTheSeenBlocksAndEditsTheProfiles() throws Exception {
        type("X");
        JFrame frame = window();
        JList<?> list = find(frame, JList.class).get(0);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            names.add(list.getModel().getElementAt(i));
        }
        // The list shows the display names of the seen blocks, sorted.
        assertEquals(List.of("Chest", "Coal Ore", "Diamond Ore", "Dirt", "Gold Ore", "Grass Block", "Gravel", "Iron Ore",
                "Lava", "Stone", "Torch", "Water"), names);

        edt(() -> find(frame, JTextField.class).get(0).setText("ore"));
        // Four rows match although each reads Ore with a capital O, so the filter ignores case.
        assertEquals(4, list.getModel().getSize());
        assertEquals("Diamond Ore", list.getModel().getElementAt(1));
        edt(() -> {
            Rectangle cell = list.getCellBounds(1, 1);
            // A press on row 1, Diamond Ore, toggles that block in the XRay profile.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 3, cell.y + 3, 1, false));
        });
        type("X");
        // The first X turns XRay off and the second turns it on again, giving a fresh render that
        // reflects the change.
        assertFalse(type("X").contains("diamond_ore"));
        edt(() -> {
            list.setSelectedIndex(1);
            list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
        });
        type("X");
        assertTrue(type("X").contains("diamond_ore"));

        JComboBox<?> profiles = find(frame, JComboBox.class).get(0);
        AbstractButton plus = button(frame, "+");
        // invokeLater, because the click opens a modal dialog, and waiting for it here would leave
        // no thread to answer it.
        SwingUtilities.invokeLater(plus::doClick);
        answer("New Profile", "Ores", "OK");
        // A second dialog titled Message confirms the new profile.
        answer("Message", null, "OK");
        assertEquals("Ores", profiles.getSelectedItem());
        // A new profile also gets a key binding in the game's array, and deleting it below removes
        // that binding again.
        assertTrue(gameBindings().contains("Ores"));
        SwingUtilities.invokeLater(plus::doClick);
        answer("New Profile", "Ores", "OK");
        assertEquals("A profile with that name already exists!", answer("Message", null, "OK"));
        SwingUtilities.invokeLater(button(frame, "-")::doClick);
        answer("Delete Profile", null, "Yes");
        assertFalse(gameBindings().contains("Ores"));
        assertEquals(2, profiles.getItemCount());
        edt(() -> profiles.setSelectedItem("XRay"));
        // The filter text ore is still set, so row 0 is Coal Ore: checked under XRay and unchecked
        // under Cave Finder.
        assertTrue(row(list, 0).isSelected());
        edt(() -> profiles.setSelectedItem("Cave Finder"));
        assertFalse(row(list, 0).isSelected());
        edt(() -> profiles.setSelectedItem("XRay"));

        JCheckBox coordinates = (JCheckBox) button(frame, "Enable Coordinates");
        edt(coordinates::doClick);
        // With coordinates off, a tick prints no overlay text lines.
        assertFalse(type("").contains("text "));
        edt(coordinates::doClick);
        edt(() -> find(frame, JTextArea.class).get(0).setText("edited {x}"));
        assertTrue(type("").contains("text 2 edited -4\n"));
    }

    @Test(timeout = 60000)
    public void withXRayDisabledOnlyTheWindowKeyActs() throws Exception {
        JFrame frame = window();
        AbstractButton enable = button(frame, "Enable XRay");
        // XRay is disabled and the window hidden. The fog state seen next is the one every later
        // frame must keep.
        edt(enable::doClick);
        edt(() -> frame.setVisible(false));
        String fog = type("").contains("frame fog true") ? "frame fog true" : "frame fog false";
        for (String key : List.of("X", "C", "L")) {
            String printed = type(key);
            // X, C and L now reload nothing and leave the fog as it was.
            assertFalse(printed.contains("Reloading"));
            assertTrue(printed.contains(fog));
        }
        // Y still reopens the same frame. XRay is enabled again because the other test shares this
        // running game.
        assertSame(frame, window());
        edt(enable::doClick);
    }
}
