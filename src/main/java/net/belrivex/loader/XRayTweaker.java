/*
 * Launchwrapper tweaker that records launch options as command-line arguments, detects the game
 * version, and registers the XRay bytecode transformer. The version found in injectIntoClassLoader
 * is stored and later used by getLaunchArguments to check that the matching version-specific class
 * exists.
 */
package net.belrivex.loader;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.launchwrapper.ITweaker;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.launchwrapper.LogWrapper;

public class XRayTweaker implements ITweaker {
    private List<String> launchArgs;
    private String minecraftVersion;

    @Override
    public void acceptOptions(List<String> launchArguments, File gameDir, File assetsDir, String profile) {
        // Copies the incoming list and adds each non-null directory or profile as a flag-value
        // pair.
        launchArgs = launchArguments != null ? new ArrayList<String>(launchArguments) : new ArrayList<String>();

        if (gameDir != null) {
            launchArgs.add("--gameDir");
            launchArgs.add(gameDir.getAbsolutePath());
        }

        if (assetsDir != null) {
            launchArgs.add("--assetsDir");
            launchArgs.add(assetsDir.getAbsolutePath());
        }

        if (profile != null) {
            launchArgs.add("--version");
            launchArgs.add(profile);
        }
    }

    public String getLaunchTarget() {
        return "net.minecraft.client.main.Main";
    }

    @Override
    public String[] getLaunchArguments() {
        // initializes the AWT graphics environment before the game starts
        GraphicsEnvironment.getLocalGraphicsEnvironment();

        // Dots are removed from the target version. For example, "1.13.2" yields "XRay1132", the
        // class name that XRayCore instantiates. A missing class is only logged, and launch
        // continues.
        String className = "XRay" + MinecraftVersion.getTargetVersion(minecraftVersion).replace(".", "");

        try {
            Launch.classLoader.findClass(className);
        } catch (ClassNotFoundException ex) {
            LogWrapper.severe("Unable to locate class %s, XRay will not function correctly!", className);
        }

        // The collected arguments are returned only while the shared "ArgumentList" is empty.
        // Otherwise no arguments are added.
        if (((List) Launch.blackboard.get("ArgumentList")).isEmpty()) {
            return launchArgs.toArray(new String[launchArgs.size()]);
        }

        return new String[0];
    }

    @Override
    public void injectIntoClassLoader(LaunchClassLoader classLoader) {
        try {
            LogWrapper.info(toString());
            minecraftVersion = MinecraftVersion.detect();
            LogWrapper.info("Detected Minecraft version: " + minecraftVersion);
            // Keeps classes under this package out of the transformer pipeline. Any failure here
            // is logged, and the launch goes on without the transformer.
            classLoader.addTransformerExclusion("net.belrivex.");
            classLoader.registerTransformer(XRayTransformer.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
            LogWrapper.severe("XRay has been disabled.");
        }
    }

    @Override
    public String toString() {
        return "XRayTweaker v61-1132";
    }
}
