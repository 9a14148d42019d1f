/*
 * Runs the mod end to end in a child JVM. start lays out a game folder, launches launchwrapper
 * with XRayTweaker, types lines on stdin and returns all output once the process ends. renders
 * splits that output per world reload, so report 0 is the startup render and each later report
 * follows a toggle. The tests check those render lines, the overlay text lines, and the
 * options.txt and config/XRayDLB.json files written into the game folder.
 */
package net.belrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test a job, run from the start as the launcher runs it, with typed lines. */
public class JobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Lays out the game folder, runs the start in it, types the lines and gives back what it printed. */
    static String start(File gameDir, String version, String... lines) throws Exception {
        // The path must match versions/<v>/<v>.jar for MinecraftVersion.detect, so copying the
        // 1.13.2 jar under another version's folder makes the game report that version.
        Path jar = gameDir.toPath().resolve("versions/" + version + "/" + version + ".jar");
        Files.createDirectories(jar.getParent());
        Files.copy(Path.of("game/versions/1.13.2/1.13.2.jar"), jar, StandardCopyOption.REPLACE_EXISTING);
        String classPath = String.join(File.pathSeparator, new File("classes").getAbsolutePath(),
                new File("game/libraries/*").getAbsolutePath(), jar.toString());
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "net.minecraft.launchwrapper.Launch", "--tweakClass", "net.belrivex.loader.XRayTweaker",
                "--version", version, "--gameDir", gameDir.getPath(), "--assetsDir", new File(gameDir, "assets").getPath());
        builder.environment().put("LC_ALL", "C.UTF-8");
        // Running in gameDir puts options.txt and the config there. Merging stderr brings logged
        // lines, such as the SEVERE one, into the same stream.
        Process game = builder.directory(gameDir).redirectErrorStream(true).start();
        for (String line : lines) {
            game.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Closing stdin ends the typed input. readAllBytes then blocks until the child closes its
        // output, so start returns only after the game has stopped.
        game.getOutputStream().close();
        return new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The render reports, one a reload of the world. */
    static List<String> renders(String output) {
        List<String> reports = new ArrayList<>();
        // Each reload line opens a report and each render line joins the newest one. The output
        // must reload before its first render line, or set(-1, ...) throws.
        for (String line : output.split("\n")) {
            if (line.equals("Reloading all chunks")) {
                reports.add("");
            } else if (line.startsWith("render ")) {
                reports.set(reports.size() - 1, reports.get(reports.size() - 1) + line + "\n");
            }
        }
        return reports;
    }

    static String read(File dir, String name) throws IOException {
        return Files.readString(dir.toPath().resolve(name));
    }

    static void write(File dir, String name, String text) throws IOException {
        Files.createDirectories(dir.toPath().resolve(name).getParent());
        Files.writeString(dir.toPath().resolve(name), text);
    }

    @Test
    public void launchRegistersTheTransformerAndHandsTheGameItsArguments() throws Exception {
        File dir = folder.newFolder();
        String output = start(dir, "1.13.2");
        assertTrue(output.contains("XRayTweaker v61-1132\n"));
        assertTrue(output.contains("Detected Minecraft version: 1.13.2\n"));
        int registered = output.indexOf("Registered transformer net.belrivex.loader.XRayTransformer");
        // registered >= 0 rules out a missing line, for which indexOf gives -1. The registration
        // must also print before the game's argument line.
        assertTrue(registered >= 0 && registered < output.indexOf("Game arguments: "));
        // The arguments come back as --gameDir, --assetsDir, --version, not in the order start
        // passed them.
        assertTrue(output.contains("Game arguments: --gameDir " + dir + " --assetsDir " + dir + "/assets --version 1.13.2\n"));

        // A 1.13.2 jar under versions/1.12.2 makes the tweaker look for XRay1122. It logs SEVERE,
        // yet the game still reloads and stops normally.
        String older = start(folder.newFolder(), "1.12.2");
        assertTrue(older.contains("[SEVERE] Unable to locate class XRay1122, XRay will not function correctly!"));
        assertTrue(older.contains("Reloading all chunks") && older.endsWith("Stopping!\n"));
    }

    @Test
    public void hooksFireFromTheGamesOwnCode() throws Exception {
        File dir = folder.newFolder();
        assertTrue(start(dir, "1.13.2", "").contains("text 11 \u00a7aXYZ: -4 / 8 / 2\n"));
        assertTrue(read(dir, "options.txt").contains("key_XRay GUI:89"));
        assertTrue(read(dir, "config/XRayDLB.json").contains("\"overlayText\""));
    }

    @Test
    public void settingsAddTheBindingsAndOptionsRebindThem() throws Exception {
        File dir = folder.newFolder();
        write(dir, "options.txt", "gamma:0.5\nkey_XRay:66\n");
        write(dir, "config/XRayDLB.json", "{broken");
        // XRay is rebound to 66 and the config is unreadable. Two reports mean the startup render
        // plus exactly one toggle from X and B, and stone missing from that report means XRay
        // turned on.
        List<String> renders = renders(start(dir, "1.13.2", "X", "B"));
        assertEquals(2, renders.size());
        assertFalse(renders.get(1).contains("block.minecraft.stone:"));
        // The options keep the rebinding and append the other mod bindings with their default
        // codes, in this order.
        assertTrue(read(dir, "options.txt").endsWith("key_XRay GUI:89\nkey_Fullbright:76\nkey_XRay:66\nkey_Cave Finder:67\n"));
    }

    @Test
    public void xrayHidesTheProfilesBlocksAndDrawsEverySideInFullLight() throws Exception {
        // Typing X twice turns XRay on and then off. Report 1 is the XRay render, and report 2
        // must match the startup report 0.
        List<String> renders = renders(start(folder.newFolder(), "1.13.2", "X", "X"));
        Matcher line = Pattern.compile("render block.minecraft.(\\w+): (\\d+) blocks, (\\d+) faces(.*)").matcher(renders.get(1));
        List<String> shown = new ArrayList<>();
        while (line.find()) {
            shown.add(line.group(1));
            // All six sides of each shown block are drawn, at the one light value 15728880 and
            // shade 1.0.
            assertEquals(6 * Integer.parseInt(line.group(2)), Integer.parseInt(line.group(3)));
            assertEquals(", light 15728880-15728880, shade 1.0-1.0", line.group(4));
        }
        assertEquals(List.of("chest", "coal_ore", "diamond_ore", "gold_ore", "iron_ore", "lava", "torch", "water"), shown);
        assertEquals(renders.get(0), renders.get(2));
    }

    @Test
    public void caveFinderShowsItsBlocksAndCullsTheSidesBetweenThem() throws Exception {
        // One C from startup turns Cave Finder on. The TreeSet sorts the block names and drops
        // repeats.
        String render = renders(start(folder.newFolder(), "1.13.2", "C")).get(1);
        Matcher line = Pattern.compile("render block.minecraft.(\\w+):").matcher(render);
        TreeSet<String> shown = new TreeSet<>();
        while (line.find()) {
            shown.add(line.group(1));
        }
        assertEquals("[chest, lava, stone, torch]", shown.toString());
        // The lone lava block is listed but draws no face, because its sides are culled.
        assertTrue(render.contains("render block.minecraft.lava: 1 blocks, 0 faces\n"));
    }

    @Test
    public void fullbrightLightsEveryFaceAndTurnsTheFogOff() throws Exception {
        String output = start(folder.newFolder(), "1.13.2", "L", "L");
        List<String> renders = renders(output);
        // Once the full-light ranges are removed, no light value may remain, so every face is
        // fully lit.
        assertFalse(renders.get(1).replace("light 15728880-15728880", "").contains("light"));
        assertEquals(renders.get(0), renders.get(2));
        // Fog prints off after the first L and on after the second, so the off line must come
        // first.
        assertTrue(output.contains("frame fog false\n") && output.indexOf("frame fog false") < output.indexOf("frame fog true"));
    }

    @Test
    public void overlayDrawsItsVariablesUnlessTheDebugScreenShows() throws Exception {
        File dir = folder.newFolder();
        write(dir, "config/XRayDLB.json", "{\"overlayText\": \"$a{X} {y} {z} {chunkx} {chunkz} {chunkposx} {chunkposz}\\n"
                + "{clock} {24clock} {x1} {x2} {fps}\\n{compass} {lookingat} {renderedentities}/{totalentities} {biome} "
                + "{skylight} {blocklight}\", \"coordinatesEnabled\": true}");
        String output = start(dir, "1.13.2", "", "/f3");
        // The player's x of -3.5 floors to -4, which is chunk -1 at position 12 in its chunk.
        // After /f3 only the debug screen's line is drawn. Passing output as the message shows all
        // of it when the test fails.
        assertTrue(output, output.matches("(?s).*\ntext 2 \u00a7a-4 8 2 -1 0 12 2\ntext 11 06:00 AM 06:00 -3.5 -3.50 \\d+ fps "
                + "\\(\\d+ chunk updates\\)\ntext 20 north Looking at: -4 7 2 3/4 Plains 15 1\n"
                + "frame fog true\ntext 2 Minecraft 1.13.2 \\([^\n]*\\)\nStopping!\n"));
    }

    @Test
    public void savingKeepsTheConfigForTheNextStart() throws Exception {
        File dir = folder.newFolder();
        start(dir, "1.13.2", "X");
        JsonObject config = JsonParser.parseString(read(dir, "config/XRayDLB.json")).getAsJsonObject();
        JsonObject xray = config.getAsJsonObject("profiles").getAsJsonObject("XRay").getAsJsonObject("visibilityOverrides");
        assertFalse(xray.get("block.minecraft.stone").getAsBoolean());
        assertTrue(config.getAsJsonObject("profiles").has("Cave Finder"));
        assertEquals("Diamond Ore", config.getAsJsonObject("overlayStrings").get("block.minecraft.diamond_ore").getAsString());
        assertEquals("$d{FPS}\n$aXYZ: {X} / {Y} / {Z}", config.get("overlayText").getAsString());
        assertTrue(config.get("xrayEnabled").getAsBoolean() && config.get("coordinatesEnabled").getAsBoolean());

        // Edits to the saved file take effect at the next start: stone now renders under XRay and
        // the overlay uses the new text.
        xray.addProperty("block.minecraft.stone", true);
        config.addProperty("overlayText", "saved {x}");
        write(dir, "config/XRayDLB.json", config.toString());
        String output = start(dir, "1.13.2", "X");
        assertTrue(renders(output).get(1).contains("block.minecraft.stone:"));
        assertTrue(output.contains("text 2 saved -4\n"));
    }

    @Test
    public void crashReportCarriesTheModVersion() throws Exception {
        String output = start(folder.newFolder(), "1.13.2", "/crash");
        assertTrue(output.matches("(?s).*---- Minecraft Crash Report ----\nTime: [^\n]+\nXRay version: 61-1132\n.*"));
    }
}
