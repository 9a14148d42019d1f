/*
 * Runs XRayTransformer over the bytes of the plain SideBlock below and defines the result in a
 * child class loader. It then checks that the patched doesSideBlockRendering follows
 * XRayCore.renderAllSides.
 */
package net.belrivex.loader;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import net.belrivex.XRayCore;
import org.junit.Test;

public class XRayClassVisitorTest {
    @Test
    public void doesSideBlockRenderingAnswersFalseWhileAllSidesRender() throws Exception {
        byte[] original;
        try (InputStream in = getClass().getResourceAsStream("SideBlock.class")) {
            original = in.readAllBytes();
        }
        byte[] patched = new XRayTransformer().transform("net.belrivex.loader.SideBlock", "net.belrivex.loader.SideBlock", original);
        // Defining the name directly in a child loader gives a class separate from the test's
        // SideBlock. XRayCore still resolves through the parent loader, so the static flag set
        // here is the one the patched method reads.
        Class<?> side = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass("net.belrivex.loader.SideBlock", patched, 0, patched.length);
            }
        }.define();
        Method method = side.getMethod("doesSideBlockRendering");
        method.setAccessible(true);
        Constructor<?> constructor = side.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object block = constructor.newInstance();
        XRayCore.renderAllSides = true;
        assertEquals(false, method.invoke(block));
        XRayCore.renderAllSides = false;
        assertEquals(true, method.invoke(block));
    }
}

class SideBlock {
    public boolean doesSideBlockRendering() {
        return true;
    }
}
