/*
 * Tests XRayConfig's overlay parsing and its profile naming.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class XRayConfigTest {
    @Test
    public void parsedOverlaySplitsLinesIntoTextAndLowerCasedVariablesUntilTheTextChanges() {
        XRayConfig config = XRayConfig.createDefault();
        config.setOverlayText("$a{X} $$b {Biome}  \r\n\n$z{y}");
        String[][] parsed = config.getParsedOverlay();
        assertArrayEquals(new String[][] {{"\u00a7a", "{x}", " $b ", "{biome}"}, {""}, {"$z", "{y}"}}, parsed);
        // The same array comes back until the text changes.
        assertSame(parsed, config.getParsedOverlay());
        config.setOverlayText("{X}");
        assertArrayEquals(new String[][] {{"{x}"}}, config.getParsedOverlay());
    }

    @Test
    public void addProfileRefusesATakenName() {
        XRayConfig config = XRayConfig.createDefault();
        XRayProfile profile = config.getProfile("XRay");
        // A taken name is refused and the existing profile is kept.
        assertFalse(config.addProfile("XRay", false));
        assertSame(profile, config.getProfile("XRay"));
    }
}
