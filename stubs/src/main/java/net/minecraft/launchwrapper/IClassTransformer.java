package net.minecraft.launchwrapper;

/**
 * Stand-in for LaunchWrapper's IClassTransformer, which no registry serves: LaunchClassLoader runs
 * each registered one over a class's bytes before it defines the class.
 */
public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
