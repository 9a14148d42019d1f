/*
 * Keeps named visibility profiles, overlay variable strings, the overlay template and two on/off
 * switches. Adding or removing a profile through its methods also adds or removes a key binding of
 * the same name on XRayCore.xrayKeyBinding. The template is parsed lazily into per-line arrays of
 * literal and {variable} pieces, cached until setOverlayText replaces the text.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.belrivex.XRayCore;

public class XRayConfig
{
	/**
	 * LinkedHashMap keeps profiles in insertion order, which is the order getProfileNames yields
	 * them.
	 */
	private Map<String, XRayProfile> profiles = new LinkedHashMap<String, XRayProfile>();
	private ConcurrentMap<String, String> overlayStrings = new ConcurrentHashMap<>();

	private String overlayText = "$d{FPS}\n$aXYZ: {X} / {Y} / {Z}";
	private boolean xrayEnabled = true;
	private boolean coordinatesEnabled = true;
	/**
	 * Null means the template must be reparsed; transient keeps it out of Java serialization.
	 */
	private transient String parsedOverlay[][];

	XRayConfig() {}

	public final XRayProfile getProfile(String profileName) {
		return profiles.get(profileName);
	}

	public final Collection<String> getProfileNames() {
		// A read-only view that still reflects later additions and removals.
		return Collections.unmodifiableSet(profiles.keySet());
	}

	public final Map<String, String> getOverlayStrings() {
		// Returns the live map, so callers' writes change this config directly.
		return overlayStrings;
	}

	public final boolean addProfile(String profileName, boolean defaultVisible) {
		// A duplicate name is rejected without replacing the profile or adding a second key
		// binding.
		if (profiles.containsKey(profileName))
			return false;

		XRayProfile profile = new XRayProfile();
		profile.setDefaultVisible(defaultVisible);

		profiles.put(profileName, profile);
		XRayCore.xrayKeyBinding.addKeyBinding(profileName);
		return true;
	}

	public final void removeProfile(String profileName) {
		// The key binding is removed even when no profile of that name exists.
		XRayCore.xrayKeyBinding.removeKeyBinding(profileName);
		profiles.remove(profileName);
	}

	//Creates a new config with all fields set to their default values
	public static XRayConfig createDefault() {

		// Profiles are put straight into the map, so no key bindings are registered for "XRay" or
		// "Cave Finder".
		XRayConfig config = new XRayConfig();

		config.overlayText = "$d{FPS}\n$aXYZ: {X} / {Y} / {Z}";

		//XRay Profile
		config.profiles.put("XRay", new XRayProfile());

		//Cave Finder Profile
		XRayProfile profile = new XRayProfile();
		// Cave Finder hides every name except the ones set visible below.
		profile.setDefaultVisible(false);

		profile.setVisibility("block.minecraft.stone", true);
		profile.setVisibility("block.minecraft.lava", true);
		profile.setVisibility("block.minecraft.netherrack", true);
		profile.setVisibility("block.minecraft.torch", true);
		profile.setVisibility("block.minecraft.chest", true);
		config.profiles.put("Cave Finder", profile);



		return config;
	}

	public final String getOverlayText() {
		return overlayText;
	}

	public final void setOverlayText(String text) {
		overlayText = text;
		// Clearing the cache makes the next getParsedOverlay rebuild from the new text.
		parsedOverlay = null;
	}

	public final String[][] getParsedOverlay() {
		if (parsedOverlay == null) {
			String[] lines = overlayText.split("\\r?\\n");
			parsedOverlay = new String[lines.length][];
			for (int line = 0; line < lines.length; line++) {
				// Example: "$d{FPS}" becomes "§d{FPS}", splits into "§d" and "{FPS}", and the loop
				// lowercases the latter to "{fps}", the form appendVariable compares against;
				// "$$a" is left unconverted by the lookbehind and ends as the literal "$a".
				parsedOverlay[line] = lines[line].replaceAll("(?<!\\$)\\$([0-9a-fklmnor])", "\u00A7$1") //Convert single $ to a section sign (\u00A7)
					.replace("$$", "$") //Convert $$ to $
					.replaceAll("\\s+$", "") //Trim Right
					.split("((?<=\\})|(?=\\{))"); //Split on { & } (lookahead and lookbehind are used to keep the { and } characters)
				for (int part = 0; part < parsedOverlay[line].length; part++)
					if (parsedOverlay[line][part].startsWith("{") && parsedOverlay[line][part].endsWith("}")) //lowercase all {VARS}
						parsedOverlay[line][part] = parsedOverlay[line][part].toLowerCase();
			}
		}
		return parsedOverlay;
	}

	public final void setXRayEnabled(boolean enabled) {
		xrayEnabled = enabled;
	}

	public final boolean isXRayEnabled() {
		return xrayEnabled;
	}

	public final void setCoordinatesEnabled(boolean enabled) {
		coordinatesEnabled = enabled;
	}

	public final boolean isCoordinatesEnabled() {
		return coordinatesEnabled;
	}
}
