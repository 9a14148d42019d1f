/*
 * Runs KeyBinding against the game's real Settings object, built reflectively from options.txt,
 * and reads its public keyBindings array after bindings are added and removed. It also checks that
 * removing a feature's binding switches that feature off in XRayCore's static state.
 */
package net.belrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import unnamed.XRayConfig;

public class KeyBindingTest {
    /** The game's settings, which hold its key binding array. */
    static Object settings() throws Exception {
        Constructor<?> constructor = Class.forName("Settings").getDeclaredConstructor(File.class);
        constructor.setAccessible(true);
        return constructor.newInstance(new File("options.txt"));
    }

    private static List<Object> array(Object settings) throws Exception {
        return List.of((Object[]) settings.getClass().getField("keyBindings").get(settings));
    }

    /**
     * Two public arrays of different lengths. KeyBinding must pick the longer one and grow it by
     * one, leaving the shorter one alone.
     */
    public static class Target {
        public Object[] small = new Object[1];
        public Object[] large = new Object[2];
    }

    @Test
    public void theLargestPublicArrayHoldsTheBindings() {
        Target target = new Target();
        new KeyBinding(target).addKeyBinding("XRay");
        assertEquals(1, target.small.length);
        assertEquals(3, target.large.length);
    }

    @Test
    public void addingGivesTheDefaultKeysInTheXRayCategory() throws Exception {
        Object settings = settings();
        KeyBinding binding = new KeyBinding(settings);
        // The repeated XRay is added only once, so five entries result. Ores has no default key
        // and gets -1.
        binding.addKeyBindings(List.of("XRay", "Cave Finder", "Fullbright", "XRay GUI", "Ores", "XRay"));
        List<Integer> codes = new ArrayList<>();
        for (KeyBindingEntry entry : binding.getEntries()) {
            codes.add(binding.getEntryInteger(entry));
        }
        assertEquals(List.of(88, 67, 76, 89, -1), codes);
        // The mod entries follow the four bindings Settings already holds, at indexes 4 to 8, in
        // the order they were added.
        assertEquals(new ArrayList<>(binding.getEntries()), array(settings).subList(4, 9));
        Field order = Class.forName("KeyMapping").getDeclaredField("CATEGORY_ORDER");
        order.setAccessible(true);
        // Adding registers the XRay category in KeyMapping's private CATEGORY_ORDER map with the
        // order 99.
        assertEquals(99, ((Map<?, ?>) order.get(null)).get("XRay"));
    }

    @Test
    public void removingFromTheMiddleOrTheEndKeepsTheOthersInOrder() throws Exception {
        Object settings = settings();
        KeyBinding binding = new KeyBinding(settings);
        binding.addKeyBindings(List.of("A", "B", "C"));
        List<KeyBindingEntry> entries = new ArrayList<>(binding.getEntries());
        binding.removeKeyBinding("B");
        // Removing B shifts C down to index 5 instead of leaving a gap.
        assertEquals(List.of(entries.get(0), entries.get(2)), array(settings).subList(4, 6));
        binding.removeKeyBinding("C");
        assertEquals(List.of(entries.get(0)), array(settings).subList(4, 5));
        assertEquals(List.of(entries.get(0)), new ArrayList<>(binding.getEntries()));
    }

    @Test
    public void removingTheActiveProfileOrFullbrightSwitchesItOffFirst() throws Exception {
        // XRayCore's fields are static and shared with other tests, so they are reset before
        // toggling.
        XRayCore.config = XRayConfig.createDefault();
        XRayCore.renderXRay = XRayCore.fullBrightToggled = false;
        KeyBinding binding = new KeyBinding(settings());
        binding.addKeyBindings(List.of("XRay", "Cave Finder", "Fullbright"));
        XRayCore.toggleFeature("XRay");
        XRayCore.toggleFeature("Fullbright");
        // Cave Finder is not the active profile, so removing it leaves XRay on. Removing the
        // active XRay binding then turns rendering off.
        binding.removeKeyBinding("Cave Finder");
        assertTrue(XRayCore.renderXRay);
        binding.removeKeyBinding("XRay");
        assertFalse(XRayCore.renderXRay);
        binding.removeKeyBinding("Fullbright");
        assertFalse(XRayCore.fullBrightToggled);
    }
}
