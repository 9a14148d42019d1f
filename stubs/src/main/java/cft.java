import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game client 1.13.2's main class (cft), which no registry serves. It opens a
 * hidden GLFW window with a GL context, reads the options, renders the world once, then takes each
 * line of standard input as one tick and one frame: its letters are the keys pressed before the
 * tick (A to Z are the codes 65 to 90), "/f3" flips the debug screen, "/crash" crashes the game and
 * "/quit" or the end of input stops it. The names the mod uses are the game's obfuscated ones.
 */
public class cft implements Runnable {
    private static cft instance;
    final World g = new World();
    final WorldRenderer h = new WorldRenderer();
    final Font l = new Font();
    final Settings t;
    private final Entity player = new Entity();
    private final k profiler = new k();
    /** What the crosshair is on. */
    RayTrace s;
    /** The frame rate line of the debug screen. */
    String z = "0 fps (0 chunk updates)";
    private String typed = "";
    private int pendingTicks, frames;
    private long fpsTime = System.currentTimeMillis();

    public cft(File gameDir) {
        instance = this;
        t = new Settings(new File(gameDir, "options.txt"));
        s = player.lookingAt(g);
    }

    public static cft s() {
        return instance;
    }

    /** The entity the camera is on. */
    public Entity S() {
        return player;
    }

    @Override
    public void run() {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Unable to initialize GLFW");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwMakeContextCurrent(GLFW.glfwCreateWindow(320, 240, "Minecraft 1.13.2", 0, 0));
        GL.createCapabilities();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        try {
            t.loadOptions();
            h.a();
            while ((typed = input.readLine()) != null && !typed.equals("/quit")) {
                pendingTicks++;
                runGameLoop();
            }
            t.saveOptions();
        } catch (IOException | RuntimeException e) {
            // The report is only printed here; the game also saves it under crash-reports in the
            // game folder.
            System.out.println(crashReport(e));
            System.exit(-1);
        }
        System.out.println("Stopping!");
        System.exit(0);
    }

    private void runGameLoop() {
        profiler.a("root");
        profiler.c("scheduledExecutables");
        profiler.a("tick");
        for (int j = 0; j < pendingTicks; ++j) {
            runTick();
        }
        pendingTicks = 0;
        profiler.c("render");
        profiler.a("prepareterrain");
        GL11.glEnable(GL11.GL_FOG);
        profiler.c("terrain");
        System.out.println("frame fog " + GL11.glIsEnabled(GL11.GL_FOG));
        profiler.b();
        profiler.a("gui");
        renderGui(1.0F);
        profiler.b();
        profiler.b();
        frames++;
        if (System.currentTimeMillis() - fpsTime >= 1000) {
            z = frames + " fps (" + h.updates + " chunk updates)";
            fpsTime = System.currentTimeMillis();
            frames = 0;
        }
    }

    /** Applies the typed line: its commands, then its keys. */
    void runTick() {
        g.time++;
        if (typed.equals("/crash")) {
            throw new IllegalStateException("Manually triggered debug crash");
        }
        if (typed.equals("/f3")) {
            t.aB = !t.aB;
        } else {
            for (char key : typed.toUpperCase().toCharArray()) {
                if (key >= 'A' && key <= 'Z') {
                    KeyMapping.press(key);
                }
            }
        }
        while (t.forward.wasPressed()) {
            player.s--;
        }
        while (t.back.wasPressed()) {
            player.s++;
        }
        while (t.left.wasPressed()) {
            player.q--;
        }
        while (t.right.wasPressed()) {
            player.q++;
        }
        s = player.lookingAt(g);
    }

    private void renderGui(float partialTicks) {
        if (t.aB) {
            // This one line is the whole debug screen in this stub; the game draws many lines down
            // both sides.
            l.a("Minecraft 1.13.2 (" + z + ")", 2, 2, 0xE0E0E0);
        }
    }

    private static String crashReport(Throwable cause) {
        StringWriter trace = new StringWriter();
        cause.printStackTrace(new PrintWriter(trace));
        StringBuilder builder = new StringBuilder();
        // The game's report also carries a comment line, and a details section after the trace.
        builder.append("---- Minecraft Crash Report ----\n");
        builder.append("Time: ");
        builder.append(new SimpleDateFormat("yy-MM-dd HH:mm").format(new Date()));
        builder.append("\n");
        builder.append("Description: Unexpected error\n\n");
        builder.append(trace);
        return builder.toString();
    }
}

/** The profiler (k): the path of the named sections it is in. */
class k {
    private final ArrayDeque<String> sections = new ArrayDeque<String>();

    public void a(String name) {
        sections.push(name);
    }

    public void b() {
        sections.pop();
    }

    public void c(String name) {
        b();
        a(name);
    }
}

/** The font renderer: it prints each line it draws, with its y, and gives back its width. */
class Font {
    public int a(String text, float x, float y, int color) {
        System.out.println("text " + (int) y + " " + text);
        // Width here is six per character; the game's font adds up each glyph's own width.
        return text.length() * 6;
    }
}

/** The camera's entity: q and s are its x and z. It stands on the grass, facing north. */
class Entity {
    public double q = -3.5, s = 2.5;

    /** Its bounding box. */
    public Box bD() {
        return new Box(World.HEIGHT);
    }

    /** Its horizontal facing. */
    public String bA() {
        return "north";
    }

    /** The first block below it. */
    RayTrace lookingAt(World world) {
        // The stub looks straight down the entity's column; the game traces along the camera's
        // look direction.
        for (int y = World.HEIGHT - 1; y >= 0; y--) {
            el pos = new el((int) Math.floor(q), y, (int) Math.floor(s));
            if (world.a_(pos).d() == bza.c) {
                return new RayTrace(RayTrace.Type.BLOCK, pos);
            }
        }
        return new RayTrace(RayTrace.Type.MISS, null);
    }
}

/** A bounding box: b is its lowest y. */
class Box {
    public final double b;

    Box(double b) {
        this.b = b;
    }
}

/** A ray trace result: what it hit, and the block position of a block. */
class RayTrace {
    enum Type {
        MISS, BLOCK, ENTITY
    }

    final Type a;
    private final el pos;

    RayTrace(Type type, el pos) {
        this.a = type;
        this.pos = pos;
    }

    public el a() {
        return pos;
    }
}
