import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * Stand-in for the game client 1.13.2's settings, which no registry serves: options.txt, with the
 * gamma and a key_<description>:<code> line for each key binding, and the debug screen flag aB.
 */
public class Settings {
    final KeyMapping forward = new KeyMapping("key.forward", 87, "key.categories.movement");
    final KeyMapping left = new KeyMapping("key.left", 65, "key.categories.movement");
    final KeyMapping back = new KeyMapping("key.back", 83, "key.categories.movement");
    final KeyMapping right = new KeyMapping("key.right", 68, "key.categories.movement");
    public KeyMapping[] keyBindings = {forward, left, back, right};
    public boolean aB;
    private float gamma = 0.5F;
    private final File file;

    Settings(File file) {
        this.file = file;
    }

    /** Writes the defaults first when options.txt is missing. */
    void loadOptions() throws IOException {
        if (!file.exists()) {
            saveOptions();
        }
        for (String line : Files.readAllLines(file.toPath())) {
            String[] option = line.split(":", 2);
            String name = option[0];
            if ("gamma".equals(name)) {
                gamma = Float.parseFloat(option[1]);
            }
            for (KeyMapping binding : keyBindings) {
                if (name.equals("key_" + binding.description)) {
                    // Keys are numeric codes here and a bad number throws; the 1.13.2 client
                    // writes key names such as key.keyboard.w and skips a bad option line.
                    binding.keyCode = Integer.parseInt(option[1]);
                }
            }
        }
    }

    void saveOptions() throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("gamma:" + gamma);
            for (KeyMapping binding : keyBindings) {
                writer.println("key_" + binding.description + ":" + binding.keyCode);
            }
        }
    }
}
