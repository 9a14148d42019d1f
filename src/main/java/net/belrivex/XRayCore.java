/*
 * Switches and lighting hooks for an X-ray view, together with JSON config persistence, key
 * handling and a text overlay. Static hooks such as renderXRay, renderAllSides, renderNoShadow and
 * renderFullBright return either the caller's value or an override, depending on flags that
 * toggleFeature sets when tick sees a bound key pressed. load must run first: it reads or creates
 * config and builds the key bindings that tick polls, and tick does nothing until then. The
 * overlay is drawn by a single reflectively created subclass instance, which supplies world time,
 * custom variables and line drawing.
 */
package net.belrivex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL11;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import unnamed.XRayConfig;
import unnamed.XRayProfile;

/**
 * Holds only static state plus one instance from a subclass. The subclass implements the four
 * abstract hooks used by drawOverlay and ui.
 */
public abstract class XRayCore {
    public static final int version = 61;

    public static boolean renderXRay;
    public static boolean renderAllSides;
    private static boolean fullBright;

    private static boolean noShadow;
    static boolean fullBrightToggled;
    public static boolean worldDirty;

    /**
     * Emptied in toggleFeature whenever a key selects a profile object other than the current one.
     */
    public static final Map<Integer, Boolean> visibilityCache = new ConcurrentHashMap<>(256);
    public static KeyBinding xrayKeyBinding;
    public static XRayConfig config;
    private static XRayProfile activePreset;
    private static String activePresetName;
    private static final File configFile = new File("config", "XRayDLB.json");
    private static final Gson gson = new Gson();
    private StringBuilder textBuilder = new StringBuilder(64);
    private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    /**
     * Created in the static block. If the named class cannot be loaded or instantiated, a
     * RuntimeException is thrown during class initialization, so the first use of XRayCore fails.
     */
    private static final XRayCore instance;

    static {
        try {
            instance = (XRayCore) XRayCore.class.getClassLoader().loadClass("XRay1132").newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException("XRay initialization failed", e);
        }
    }

    // returns condition ? false : bool
    public static boolean renderXRay(boolean b) {
        return renderXRay ? false : b;
    }

    public static boolean renderAllSides(boolean b) {
        return renderAllSides ? false : b;
    }

    /**
     * Returns 1 in place of the caller's value while noShadow is set. noShadow is true only while
     * both fullBright and renderAllSides are true.
     */
    public static float renderNoShadow(float f) {
        return noShadow ? 1 : f;
    }

    /**
     * Returns a fixed value in place of the caller's value while fullBright is set.
     */
    public static int renderFullBright(int i) {
        return fullBright ? 15728880 : i;
    }

    public static void fog() {
        if (fullBright) {
            GL11.glDisable(GL11.GL_FOG);
        }
    }

    /**
     * Does nothing before load has created config. Creates the config directory when it is
     * missing. Every exception is caught and dropped, so a failed write leaves the old file or a
     * partial one, with no message.
     */
    public static synchronized void save() {
        if (config == null) {
            return;
        }

        File pathToConfig = configFile.getParentFile();
        if (!pathToConfig.exists()) {
            pathToConfig.mkdirs();
        }

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8)) {
            // serializes the config through its type adapter, restoring the writer settings afterwards
            try {
                JsonWriter jsonWriter = new JsonWriter(writer);
                jsonWriter.setSerializeNulls(false);
                TypeAdapter<XRayConfig> adapter = gson.getAdapter(TypeToken.get(XRayConfig.class));
                boolean lenient = jsonWriter.isLenient();
                jsonWriter.setLenient(true);
                boolean htmlSafe = jsonWriter.isHtmlSafe();
                jsonWriter.setHtmlSafe(true);
                boolean serializeNulls = jsonWriter.getSerializeNulls();
                jsonWriter.setSerializeNulls(false);
                try {
                    adapter.write(jsonWriter, config);
                } catch (IOException e) {
                    throw new JsonIOException(e);
                } finally {
                    jsonWriter.setLenient(lenient);
                    jsonWriter.setHtmlSafe(htmlSafe);
                    jsonWriter.setSerializeNulls(serializeNulls);
                }
            } catch (Throwable t) {
                throw new JsonIOException(t);
            }
        } catch (Exception ex) {
            // don't log these errors
        }
    }

    /**
     * The file is read only while config is null, so repeated calls keep the in-memory config. A
     * missing file, a parse failure or a JSON null all lead to XRayConfig.createDefault().
     */
    public static synchronized void load(Object gameSettings) {
        if (config == null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
                config = gson.fromJson(reader, XRayConfig.class);
                if (config == null) {
                    config = XRayConfig.createDefault();
                }
            } catch (Exception ex) {
                // don't log these errors
                config = XRayConfig.createDefault();
            }

            // Copies the overlay strings already stored in config into the Swing list, so that
            // blocks seen in earlier sessions appear there.
            for (Map.Entry<String, String> entry : config.getOverlayStrings().entrySet()) {
                XRaySwing.addListEntry(entry.getKey(), entry.getValue());
            }
        }

        // Bindings are registered once, in this order: the GUI key, Fullbright, then one key per
        // profile name. tick passes each entry's name to toggleFeature.
        if (xrayKeyBinding == null) {
            xrayKeyBinding = new KeyBinding(gameSettings);
            xrayKeyBinding.addKeyBinding("XRay GUI");
            xrayKeyBinding.addKeyBinding("Fullbright");
            xrayKeyBinding.addKeyBindings(config.getProfileNames());
        }
    }

    public static void tick() {
        if (xrayKeyBinding == null) {
            return;
        }

        // Every pressed entry is handled in the same tick, so two keys pressed together toggle
        // twice.
        for (KeyBindingEntry keybinding : xrayKeyBinding.getEntries()) {
            if (keybinding.isPressed()) {
                toggleFeature(xrayKeyBinding.getEntryName(keybinding));
            }
        }
    }

    public static void ui() {
        if (config == null) {
            return;
        }

        if (config.isCoordinatesEnabled()) {
            instance.renderOverlay();
        }
    }

    /**
     * "XRay GUI" always opens the window. Every other key acts only while isXRayEnabled() is
     * true.
     */
    protected static void toggleFeature(String name) {
        if ("XRay GUI".equals(name)) {
            XRaySwing.show();
        } else if (config.isXRayEnabled()) {
            if ("Fullbright".equals(name)) {
                fullBrightToggled = !fullBrightToggled;
                worldDirty = true;
            } else {
                // Reference comparison. Pressing the same profile key again keeps the cache, while
                // switching to a different profile clears it.
                if (activePreset != config.getProfile(name)) {
                    visibilityCache.clear();
                }

                activePreset = config.getProfile(name);
                activePresetName = name;
                // Any profile key flips renderXRay. So pressing a second profile key while one is
                // active turns X-ray off but still records the new profile. For example, from
                // all-off, pressing "Ores" gives renderXRay, renderAllSides, fullBright and
                // noShadow all true. Pressing it again gives all four false unless Fullbright was
                // toggled on.
                renderXRay = !renderXRay;
                renderAllSides = renderXRay && !name.equalsIgnoreCase("Cave Finder");
                worldDirty = true;
            }

            // Recomputed after both branches. Fullbright stays on while renderAllSides is true,
            // even when fullBrightToggled is false.
            fullBright = fullBrightToggled || renderAllSides;
            noShadow = fullBright && renderAllSides;
        }
    }

    /**
     * Needs config loaded and activePreset set. activePreset is only assigned by a profile key in
     * toggleFeature.
     */
    public static boolean isBlockVisible(String block, String displayName) {
        // Map.put returns the previous value. The list entry is added only when the block is new
        // or its display name changed.
        if (!displayName.equals(config.getOverlayStrings().put(block, displayName))) {
            XRaySwing.addListEntry(block, displayName);
        }

        return activePreset.isVisible(block);
    }

    protected final void drawOverlay(double x, double y, double z) {
        // Starts at 2 and advances by 9 for each empty line in the parsed overlay, and for each
        // line whose drawLine result exceeds 3. Lines that draw no wider than 3 take no vertical
        // space.
        int line = 2;
        int xi = floorInt(x);
        int yi = floorInt(y);
        int zi = floorInt(z);

        for (String[] textList : config.getParsedOverlay()) {
            // An empty first element marks a blank spacer line. Otherwise, empty elements are
            // skipped, elements starting with '{' are placeholders, and all other text is appended
            // literally.
            if (!textList[0].isEmpty()) {
                textBuilder.setLength(0);

                for (String s : textList) {
                    if (s.isEmpty()) {
                        continue;
                    }

                    if (s.charAt(0) == '{') {
                        switch (s) {
                        case "{x}":
                            textBuilder.append(xi);
                            break;
                        case "{y}":
                            textBuilder.append(yi);
                            break;
                        case "{z}":
                            textBuilder.append(zi);
                            break;
                        case "{chunkx}":
                            // Arithmetic shift and mask split a block coordinate into chunk and
                            // offset, with correct results for negatives. For example, xi = -17
                            // gives chunk -2 and offset 15.
                            textBuilder.append(xi >> 4);
                            break;
                        case "{chunky}":
                            textBuilder.append(yi >> 4);
                            break;
                        case "{chunkz}":
                            textBuilder.append(zi >> 4);
                            break;
                        case "{chunkposx}":
                            textBuilder.append(xi & 0xf);
                            break;
                        case "{chunkposy}":
                            textBuilder.append(yi & 0xf);
                            break;
                        case "{chunkposz}":
                            textBuilder.append(zi & 0xf);
                            break;
                        case "{clock}": {
                            // 12 hour clock
                            long time = (getWorldTime() + 6000) % 24000;
                            long hours = time / 1000;
                            long minutes = (long) (time % 1000 / 16.67);
                            textBuilder.append(String.format("%02d:%02d", hours % 12 == 0 ? 12 : hours % 12, minutes));
                            textBuilder.append(hours >= 12 ? " PM" : " AM");
                            break;
                        }
                        // 24 hour clock
                        case "{24clock}": {
                            long time = (getWorldTime() + 6000) % 24000;
                            long hours = time / 1000;
                            long minutes = (long) (time % 1000 / 16.67);
                            textBuilder.append(String.format("%02d:%02d", hours, minutes));
                            break;
                        }
                        case "{x1}":
                            textBuilder.append(oneDecimalFormat.format(x));
                            break;
                        case "{y1}":
                            textBuilder.append(oneDecimalFormat.format(y));
                            break;
                        case "{z1}":
                            textBuilder.append(oneDecimalFormat.format(z));
                            break;
                        case "{x2}":
                            textBuilder.append(twoDecimalFormat.format(x));
                            break;
                        case "{y2}":
                            textBuilder.append(twoDecimalFormat.format(y));
                            break;
                        case "{z2}":
                            textBuilder.append(twoDecimalFormat.format(z));
                            break;
                        default:
                            // Any placeholder not listed above is passed to the subclass, along
                            // with the floored coordinates.
                            appendVariable(textBuilder, s, xi, yi, zi);
                            break;
                        }
                    } else {
                        textBuilder.append(s);
                    }
                }

                if (drawLine(textBuilder.toString(), line) > 3) {
                    line += 9;
                }
            } else {
                line += 9;
            }
        }
    }

    /**
     * A cast truncates toward zero, so negative fractions need one subtracted. For example, -1.5
     * casts to -1, and since -1.5 < -1 the result is -2. For 2.7 the result is 2.
     */
    protected static int floorInt(double n) {
        int i = (int) n;
        return n < i ? i - 1 : i;
    }

    static String getCurrentPreset() {
        return activePresetName;
    }

    protected abstract long getWorldTime();
    protected abstract void appendVariable(StringBuilder textBuilder, String s, int x, int y, int z);
    protected abstract int drawLine(String s, int line);
    protected abstract void renderOverlay();
}
