package net.minecraft.client.main;

import java.io.File;

/**
 * Stand-in for the game client 1.13.2's launch target, which no registry serves: it takes the game
 * folder from its arguments and runs the game class cft. That class lives in the default package,
 * which a named package cannot import, so it is reached by name.
 */
public class Main {
    public static void main(String[] args) throws ReflectiveOperationException {
        System.out.println("Game arguments: " + String.join(" ", args));
        File gameDir = new File(".");
        // Only --gameDir is read here; the game's Main parses its options with joptsimple.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = new File(args[i + 1]);
            }
        }
        ((Runnable) Class.forName("cft").getConstructor(File.class).newInstance(gameDir)).run();
    }
}
