/*
 * Tests XRayTweaker's launch arguments and MinecraftVersion's detection. The tweaker test fills
 * Launch's static class loader and blackboard first, because the tweaker's arguments depend on the
 * shared ArgumentList. The version test loads a second copy of MinecraftVersion next to a game jar
 * and calls it by reflection.
 */
package net.belrivex.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;
import org.junit.Test;

public class XRayTweakerTest {
    @Test
    @SuppressWarnings("unchecked")
    public void optionsAreCopiedAndGivenOnlyWhileTheArgumentListIsEmpty() throws Exception {
        // A fresh blackboard with an empty ArgumentList, as Launch.main sets one up before any
        // tweaker runs.
        Launch.blackboard = new HashMap<>();
        Launch.blackboard.put("ArgumentList", new ArrayList<String>());
        Launch.classLoader = new LaunchClassLoader(new URL[] {new File("classes").toURI().toURL()});
        List<String> options = new ArrayList<>(List.of("--username", "player"));
        XRayTweaker tweaker = new XRayTweaker();
        tweaker.acceptOptions(options, new File("/game"), new File("/game/assets"), "1.13.2");
        // The caller's list is left as it was, so the tweaker keeps its own copy of the options.
        assertEquals(List.of("--username", "player"), options);
        assertArrayEquals(new String[] {"--username", "player", "--gameDir", "/game", "--assetsDir", "/game/assets",
                "--version", "1.13.2"}, tweaker.getLaunchArguments());
        // Null options and null folders give no arguments at all, not even the flags.
        tweaker.acceptOptions(null, null, null, null);
        assertArrayEquals(new String[0], tweaker.getLaunchArguments());
        tweaker.acceptOptions(options, null, null, null);
        ((List<String>) Launch.blackboard.get("ArgumentList")).add("--demo");
        assertArrayEquals(new String[0], tweaker.getLaunchArguments());
    }

    @Test
    public void versionComesFromTheGamesJarOrDefaultsToThisBuilds() throws Exception {
        // The test's own class path holds no game jar, so nothing is detected.
        assertNull(MinecraftVersion.detect());
        assertEquals("1.13.2", MinecraftVersion.getTargetVersion(null));
        assertEquals("1.12.2", MinecraftVersion.getTargetVersion("1.12.2"));
        // The loader has no parent, so it sees only the game jar and the built classes. Its
        // MinecraftVersion is therefore a different class and is reached by reflection.
        URL[] launcher = {new File("game/versions/1.13.2/1.13.2.jar").toURI().toURL(), new File("classes").toURI().toURL()};
        Class<?> version = new URLClassLoader(launcher, null).loadClass(MinecraftVersion.class.getName());
        assertEquals("1.13.2", version.getMethod("detect").invoke(null));
    }
}
