/*
 * Tests how XRayProfile decides a block key's visibility from its default, its built-in hidden
 * blocks and its overrides.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class XRayProfileTest {
    @Test
    public void defaultVisibilityHidesTheCommonBlocksUnderBothPrefixes() {
        XRayProfile profile = new XRayProfile();
        // The common blocks are hidden under both the block. and the item. prefixes.
        for (String hidden : List.of("block.minecraft.stone", "item.minecraft.dirt", "block.minecraft.oak_log",
                "block.minecraft.birch_leaves", "item.minecraft.spruce_sapling", "block.minecraft.grass_block")) {
            assertFalse(hidden, profile.lookupVisible(hidden));
        }
        // A longer name such as stone_bricks, and a key with another prefix, stay shown, so the
        // match is on the whole key.
        for (String shown : List.of("block.minecraft.diamond_ore", "block.minecraft.stone_bricks", "other.minecraft.stone")) {
            assertTrue(shown, profile.lookupVisible(shown));
        }
        // With the default off, even blocks that the built-in list does not hide are hidden.
        profile.setDefaultVisible(false);
        assertFalse(profile.lookupVisible("block.minecraft.diamond_ore"));
    }

    @Test
    public void overridesWinAndOnlyIsVisibleStoresItsAnswer() {
        XRayProfile profile = new XRayProfile();
        // The override shows stone even though it is hidden by default.
        profile.setVisibility("block.minecraft.stone", true);
        assertTrue(profile.isVisible("block.minecraft.stone"));
        assertTrue(profile.isVisible("block.minecraft.iron_ore"));
        assertTrue(profile.lookupVisible("block.minecraft.gold_ore"));
        profile.setDefaultVisible(false);
        // iron_ore keeps the answer that isVisible stored before the default turned off. gold_ore,
        // asked only through lookupVisible, follows the new default.
        assertTrue(profile.isVisible("block.minecraft.iron_ore"));
        assertFalse(profile.lookupVisible("block.minecraft.gold_ore"));
    }
}
