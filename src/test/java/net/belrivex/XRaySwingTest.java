/*
 * Builds a fresh XRayListModel before each test through its private constructor and installs it in
 * XRaySwing's static field, which FilterListModel wraps. Both views therefore share one model that
 * edits the default XRay profile.
 */
package net.belrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ListModel;
import org.junit.Before;
import org.junit.Test;
import unnamed.XRayConfig;
import unnamed.XRayProfile;

public class XRaySwingTest {
    private final XRayProfile profile = XRayConfig.createDefault().getProfile("XRay");
    private XRaySwing.XRayListModel model;

    @Before
    public void newModel() throws Exception {
        Constructor<XRaySwing.XRayListModel> constructor = XRaySwing.XRayListModel.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        model = constructor.newInstance();
        Field shared = XRaySwing.class.getDeclaredField("xRayListModel");
        shared.setAccessible(true);
        shared.set(null, model);
        model.setProfile(profile);
    }

    private static List<Object> names(ListModel<?> list) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getSize(); i++) {
            names.add(list.getElementAt(i));
        }
        return names;
    }

    @Test
    public void addEntryKeepsDisplayNamesSortedAndTellsEqualOnesApart() {
        model.addEntry("block.minecraft.stone", "Stone");
        model.addEntry("block.minecraft.coal_ore", "Coal Ore");
        model.addEntry("block.minecraft.granite", "Stone");
        // Re-adding coal_ore replaces its name instead of adding a row, and the two Stone entries
        // are told apart by their keys.
        model.addEntry("block.minecraft.coal_ore", "Coal");
        assertEquals(List.of("Coal", "Stone (block.minecraft.granite)", "Stone (block.minecraft.stone)"), names(model));
    }

    @Test
    public void filterShowsTheAcceptedRowsAndMapsThemToTheSource() {
        for (String name : List.of("Andesite", "Coal Ore", "Stone", "Iron Ore")) {
            model.addEntry(name, name);
        }
        XRaySwing.FilterListModel filtered = new XRaySwing.FilterListModel();
        // A FilterListModel built with no arguments already sees the four shared entries, and
        // after setFilter it follows entries added to the source.
        assertEquals(4, filtered.getSize());
        filtered.setFilter(element -> ((String) element).endsWith("Ore"));
        model.addEntry("Gold Ore", "Gold Ore");
        assertEquals(List.of("Coal Ore", "Gold Ore", "Iron Ore"), names(filtered));
        // The source order is Andesite, Coal Ore, Gold Ore, Iron Ore, Stone, so filtered row 2,
        // Iron Ore, is source row 3.
        assertEquals(3, filtered.toSourceIndex(2));
    }

    @Test
    public void togglingFlipsTheRowsAndClearsTheVisibilityCache() {
        model.addEntry("block.minecraft.stone", "Stone");
        model.addEntry("block.minecraft.diamond_ore", "Diamond Ore");
        XRayCore.visibilityCache.put(1, true);
        // Rows sort by name, so row 0 is Diamond Ore, which is visible by default in XRay;
        // toggling it hides it and clears the cache. Toggling rows 1 and 0 then flips the hidden
        // Stone and Diamond Ore to visible.
        model.toggleBlock(0);
        assertFalse(profile.lookupVisible("block.minecraft.diamond_ore"));
        assertTrue(XRayCore.visibilityCache.isEmpty());
        model.toggleBlocks(new int[] {1, 0});
        assertTrue(profile.lookupVisible("block.minecraft.stone") && profile.lookupVisible("block.minecraft.diamond_ore"));
    }
}
