/*
 * Answers per-name visibility from a map of overrides, falling back to a default rule. With
 * defaultVisible false every unmapped name is hidden; with it true, unmapped names are visible
 * except a fixed set of common terrain names under the block.minecraft. and item.minecraft.
 * prefixes. isVisible stores each fallback answer into the map, so a later setDefaultVisible does
 * not change names already asked about, while lookupVisible computes without storing.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class XRayProfile
{
	//Whether blocks should be visible by default or not. When true, all blocks are visible unless set otherwise, when false all blocks are invisible unless set otherwise.
	private boolean defaultVisible = true;

	/**
	 * Holds both explicit settings and fallback answers cached by isVisible.
	 */
	private ConcurrentMap<String, Boolean> visibilityOverrides = new ConcurrentHashMap<>();

	XRayProfile() {}

	public final void setDefaultVisible(boolean visible) {
		defaultVisible = visible;
	}

	public final boolean isVisible(String blockString) {
		Boolean visible = visibilityOverrides.get(blockString);
		if (visible == null) {
			visible = isDefaultVisible(blockString);
			// Caching the fallback here freezes it for this name.
			visibilityOverrides.put(blockString, visible);
		}
		return visible;
	}

	public final void setVisibility(String blockString, Boolean visibility) {
		// ConcurrentHashMap rejects a null visibility with a NullPointerException.
		visibilityOverrides.put(blockString, visibility);
	}

	public final boolean lookupVisible(String blockString) {
		Boolean visible = visibilityOverrides.get(blockString);
		return visible == null ? isDefaultVisible(blockString) : visible;
	}

	private boolean isDefaultVisible(String blockString) {

		if (!defaultVisible) {
			return false;
		}

		// Names outside both prefixes are always visible when defaultVisible is true.
		if (blockString.startsWith("block.minecraft.") || blockString.startsWith("item.minecraft.")) {
			// "item.minecraft." is one character shorter than "block.minecraft.", whose length the
			// names below are cut at.
			if (blockString.startsWith("item."))
				blockString = "block" + blockString.substring(4);

			// substring(16) drops "block.minecraft.", so "item.minecraft.dirt" becomes
			// "block.minecraft.dirt" and then "dirt", which is hidden; the suffix checks test the
			// whole name, so "block.minecraft.oak_log" is also hidden.
			if (    blockString.substring(16).equals("cobblestone") ||
					blockString.substring(16).equals("stone") ||
					blockString.substring(16).equals("granite") ||
					blockString.substring(16).equals("diorite") ||
					blockString.substring(16).equals("andesite") ||
					blockString.substring(16).equals("dirt") ||
					blockString.substring(16).equals("grass") ||
					blockString.substring(16).equals("sand") ||
					blockString.substring(16).equals("sandstone") ||
					blockString.endsWith("_log") ||
					blockString.endsWith("_leaves") ||
					blockString.endsWith("_sapling") ||
					blockString.substring(16).equals("bedrock") ||
					blockString.substring(16).equals("gravel") ||
					blockString.substring(16).equals("grass") ||
					blockString.substring(16).equals("grass_block") ||
					blockString.substring(16).equals("seagrass") ||
					blockString.substring(16).equals("clay") ||
					blockString.substring(16).equals("netherrack") ||
					blockString.substring(16).equals("soul_sand") ||
					blockString.substring(16).equals("snow") ||
					blockString.substring(16).equals("vine") ||
					blockString.substring(16).equals("ice") ||
					blockString.substring(16).equals("kelp")) {
				return false;
			}

		}

		return true;

	}
}
