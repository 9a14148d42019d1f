/*
 * Runs every class's bytes once through XRayClassVisitor and returns the rewritten bytes, passing
 * null unchanged. Flags 0 mean ASM computes neither frames nor stack sizes, so the added code
 * writes its own frames.
 */
package net.belrivex.loader;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class XRayTransformer
  implements IClassTransformer
{
  public byte[] transform(String name, String transformedName, byte[] basicClass)
  {
    if (basicClass != null)
    {
      ClassReader reader = new ClassReader(basicClass);
      ClassWriter writer = new ClassWriter(reader, 0);
      XRayClassVisitor visitor = new XRayClassVisitor(writer);
      reader.accept(visitor, 0);
      basicClass = writer.toByteArray();
    }
    return basicClass;
  }
}
