/*
 * Defines every class outside the fixed exclusion prefixes itself, running registered transformers
 * over its bytes, and offers no way to add class-loader exclusions, unlike LaunchWrapper.
 */
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for LaunchWrapper's LaunchClassLoader, which no registry serves. It defines the game's
 * and the mods' classes itself, running each registered transformer over their bytes, and hands
 * the JDK, its own package and the libraries to the class loader that loaded it.
 */
public class LaunchClassLoader extends URLClassLoader {
    private final ClassLoader parent = getClass().getClassLoader();
    private final List<String> classLoaderExceptions = Arrays.asList("java.", "javax.", "sun.", "jdk.",
            "net.minecraft.launchwrapper.", "org.lwjgl.", "org.objectweb.asm.", "com.google.");
    private final List<String> transformerExceptions = new ArrayList<String>();
    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, null);
    }

    public void registerTransformer(String transformerClassName) throws ReflectiveOperationException {
        // A failed load or instantiation propagates here, whereas LaunchWrapper's version logs the
        // error and carries on.
        transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
        LogWrapper.info("Registered transformer %s", transformerClassName);
    }

    public void addTransformerExclusion(String toExclude) {
        transformerExceptions.add(toExclude);
    }

    @Override
    public synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        for (String exception : classLoaderExceptions) {
            if (name.startsWith(exception)) {
                return parent.loadClass(name);
            }
        }

        Class<?> defined = findLoadedClass(name);
        if (defined != null) {
            return defined;
        }

        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null) {
            throw new ClassNotFoundException(name);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = resource.openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }

        byte[] basicClass = bytes.toByteArray();
        boolean excluded = false;
        for (String exclusion : transformerExceptions) {
            excluded |= name.startsWith(exclusion);
        }
        if (!excluded) {
            for (IClassTransformer transformer : transformers) {
                // Both names are the same here, while LaunchWrapper passes the name given by its
                // rename transformer as the second.
                basicClass = transformer.transform(name, name, basicClass);
            }
        }
        return defineClass(name, basicClass, 0, basicClass.length);
    }
}
