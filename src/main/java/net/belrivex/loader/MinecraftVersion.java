/*
 * Reads the game version from the URL the launch class was loaded from, and resolves a missing
 * result through getTargetVersion.
 */
package net.belrivex.loader;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells which game version runs, from where the launcher keeps its jar.
 */
public final class MinecraftVersion {
    /**
     * The backreference makes the jar's name repeat its folder's name, and !/ matches the inside
     * of a jar URL, so .../versions/1.12.2/1.12.2.jar!/ yields 1.12.2.
     */
    private static final Pattern versionJar = Pattern.compile("/versions/([^/]+)/\\1\\.jar!/");

    /**
     * The launcher keeps the game's jar as versions/<version>/<version>.jar; that jar holds the
     * launch target. Returns null when the launch target does not come from such a jar.
     */
    public static String detect() {
        URL url = MinecraftVersion.class.getClassLoader().getResource("net/minecraft/client/main/Main.class");
        // If the class is not found, url is null and String.valueOf gives "null", which never
        // matches.
        Matcher matcher = versionJar.matcher(String.valueOf(url));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The version whose XRay class serves the game; this build is for 1.13.2.
     */
    public static String getTargetVersion(String version) {
        return version != null ? version : "1.13.2";
    }
}
