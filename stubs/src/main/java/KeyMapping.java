import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game client 1.13.2's key binding class, which no registry serves. Each binding
 * registers itself by its description; a key press adds a press to every binding on its code, and
 * wasPressed() uses one up.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<String, KeyMapping>();
    /**
     * This stub ranks only movement; the 1.13.2 client also ranks gameplay, inventory, creative,
     * multiplayer, interface and misc.
     */
    private static final Map<String, Integer> CATEGORY_ORDER = new HashMap<String, Integer>();
    final String description;
    final String category;
    int keyCode;
    private int presses;

    static {
        CATEGORY_ORDER.put("key.categories.movement", 1);
    }

    public KeyMapping(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        this.category = category;
        ALL.put(description, this);
    }

    static void press(int keyCode) {
        for (KeyMapping binding : ALL.values()) {
            if (binding.keyCode == keyCode) {
                binding.presses++;
            }
        }
    }

    public boolean wasPressed() {
        if (presses == 0) {
            return false;
        }
        --presses;
        return true;
    }
}
