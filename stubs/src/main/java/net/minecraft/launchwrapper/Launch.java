package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for LaunchWrapper's Launch, which no registry serves. It reads the launcher's arguments,
 * runs the tweakers and starts the first tweaker's launch target through a LaunchClassLoader over
 * the JVM's class path.
 */
public class Launch {
    public static LaunchClassLoader classLoader;
    public static Map<String, Object> blackboard;

    public static void main(String[] args) throws Exception {
        List<String> tweakClasses = new ArrayList<String>();
        List<String> otherArgs = new ArrayList<String>();
        File gameDir = null;
        File assetsDir = null;
        String version = null;
        // Arguments are split by hand here; the real Launch parses them with joptsimple.
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
            case "--tweakClass":
                tweakClasses.add(value);
                i++;
                break;
            case "--version":
                version = value;
                i++;
                break;
            case "--gameDir":
                gameDir = new File(value);
                i++;
                break;
            case "--assetsDir":
                assetsDir = new File(value);
                i++;
                break;
            default:
                otherArgs.add(args[i]);
            }
        }

        String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] sources = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++) {
            sources[i] = new File(classPath[i]).toURI().toURL();
        }
        classLoader = new LaunchClassLoader(sources);
        blackboard = new HashMap<String, Object>();
        List<String> argumentList = new ArrayList<String>();
        blackboard.put("ArgumentList", argumentList);
        Thread.currentThread().setContextClassLoader(classLoader);

        List<ITweaker> tweakers = new ArrayList<ITweaker>();
        for (String tweakClass : tweakClasses) {
            ITweaker tweaker = (ITweaker) classLoader.loadClass(tweakClass).newInstance();
            tweaker.acceptOptions(otherArgs, gameDir, assetsDir, version);
            tweaker.injectIntoClassLoader(classLoader);
            tweakers.add(tweaker);
        }
        for (ITweaker tweaker : tweakers) {
            argumentList.addAll(Arrays.asList(tweaker.getLaunchArguments()));
        }

        // With no --tweakClass this stub has no tweaker to ask; the real Launch defaults to its
        // VanillaTweaker.
        Class<?> target = Class.forName(tweakers.get(0).getLaunchTarget(), false, classLoader);
        target.getMethod("main", String[].class).invoke(null, (Object) argumentList.toArray(new String[0]));
    }
}
