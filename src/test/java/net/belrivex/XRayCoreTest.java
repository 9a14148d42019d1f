/*
 * Calls XRayCore's static feature toggles and render hooks directly. It drives drawOverlay through
 * a subclass that fixes the world time, prints ? for each variable passed to appendVariable, and
 * records each drawn line with its y position. The static state is reset to the default config
 * before every test.
 */
package net.belrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import unnamed.XRayConfig;

public class XRayCoreTest {
    private long time;
    private final List<String> drawn = new ArrayList<>();
    private final XRayCore overlay = new XRayCore() {
        protected long getWorldTime() {
            return time;
        }

        protected void appendVariable(StringBuilder builder, String variable, int x, int y, int z) {
            builder.append('?');
        }

        protected int drawLine(String text, int line) {
            drawn.add(line + " " + text);
            return text.length();
        }

        protected void renderOverlay() {
        }
    };

    @Before
    public void defaults() {
        XRayCore.config = XRayConfig.createDefault();
        XRayCore.renderXRay = XRayCore.renderAllSides = XRayCore.fullBrightToggled = false;
    }

    @Test
    public void xrayDrawsAllSidesInFullLightWithoutShadowAndCaveFinderDoesNot() {
        XRayCore.toggleFeature("XRay");
        // With the XRay profile on, the side hook answers false so that all sides draw, light
        // becomes 15728880 and shade becomes 1.0.
        assertFalse(XRayCore.renderAllSides(true));
        assertEquals(15728880, XRayCore.renderFullBright(5));
        assertEquals(1.0F, XRayCore.renderNoShadow(0.2F), 0);
        XRayCore.toggleFeature("Cave Finder");
        XRayCore.toggleFeature("Cave Finder");
        // Under Cave Finder, rendering is still on, but all three hooks pass their argument
        // through.
        assertTrue(XRayCore.renderXRay && XRayCore.renderAllSides(true));
        assertEquals(5, XRayCore.renderFullBright(5));
        assertEquals(0.2F, XRayCore.renderNoShadow(0.2F), 0);
    }

    @Test
    public void fullbrightStaysOnWhileEitherToggleWantsItAndKeepsTheShadows() {
        XRayCore.toggleFeature("Fullbright");
        assertEquals(0.2F, XRayCore.renderNoShadow(0.2F), 0);
        XRayCore.toggleFeature("XRay");
        XRayCore.toggleFeature("XRay");
        // Fullbright stays on while either Fullbright or XRay holds it. Only when both are off
        // does the hook pass 5 through.
        assertEquals(15728880, XRayCore.renderFullBright(5));
        XRayCore.toggleFeature("XRay");
        XRayCore.toggleFeature("Fullbright");
        assertEquals(15728880, XRayCore.renderFullBright(5));
        XRayCore.toggleFeature("XRay");
        assertEquals(5, XRayCore.renderFullBright(5));
    }

    @Test
    public void visibilityCacheIsClearedOnlyForAnotherProfile() {
        XRayCore.toggleFeature("XRay");
        XRayCore.visibilityCache.put(1, true);
        XRayCore.toggleFeature("XRay");
        // Turning the same profile off keeps its cache; only switching to Cave Finder empties it.
        assertEquals(Boolean.TRUE, XRayCore.visibilityCache.get(1));
        XRayCore.toggleFeature("Cave Finder");
        assertTrue(XRayCore.visibilityCache.isEmpty());
    }

    @Test
    public void withXRayDisabledTheFeatureKeysChangeNothing() {
        XRayCore.config.setXRayEnabled(false);
        XRayCore.toggleFeature("XRay");
        XRayCore.toggleFeature("Fullbright");
        assertFalse(XRayCore.renderXRay || XRayCore.fullBrightToggled);
    }

    @Test
    public void clocksShowMidnightAndNoonAsTwelve() {
        XRayCore.config.setOverlayText("{clock} {24clock}");
        for (long ticks : new long[] {18000, 6000, 13500, 5999}) {
            time = ticks;
            overlay.drawOverlay(0, 0, 0);
        }
        // 18000 ticks shows midnight and 6000 shows noon, both as 12 on the 12-hour clock. The
        // expected 07:29 for 13500 and 11:59 for 5999 pin the exact minute arithmetic.
        assertEquals(List.of("2 12:00 AM 00:00", "2 12:00 PM 12:00", "2 07:29 PM 19:29", "2 11:59 AM 11:59"), drawn);
    }

    @Test
    public void overlayFloorsNegativeCoordinatesAndAdvancesOnlyPastNarrowLines() {
        XRayCore.config.setOverlayText("{x} {chunkx} {chunkposx} {z} {z2}\n\n{y}\n{biome} {y1}");
        overlay.drawOverlay(-0.5, 3, -2.0);
        assertEquals(List.of("2 -1 -1 15 -2 -2.00", "20 3", "20 ? 3.0"), drawn);
    }

    @Test
    public void loadFallsBackToDefaultsForAMissingOrBrokenFile() throws Exception {
        File file = new File("config/XRayDLB.json");
        file.getParentFile().mkdirs();
        // null deletes the file without rewriting it, so missing, empty and malformed configs are
        // each covered, and each falls back to defaults with the Cave Finder profile.
        for (String content : new String[] {null, "", "{broken"}) {
            file.delete();
            if (content != null) {
                Files.writeString(file.toPath(), content);
            }
            XRayCore.config = null;
            XRayCore.load(KeyBindingTest.settings());
            assertNotNull(XRayCore.config.getProfile("Cave Finder"));
        }
        file.delete();
    }
}
