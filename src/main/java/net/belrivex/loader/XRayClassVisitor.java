/*
 * Rewrites loaded classes with ASM, adding static calls into XRayCore where known instruction
 * sequences, string constants or call sites appear. A class whose name starts with "XRay" can
 * declare methods named "rh_" or "rf_". These are stored in static fields as redirect hooks. A
 * class transformed later and named by a hook's target then has its matching instance calls turned
 * into calls to that hook, so the hook class must be transformed first. Every other concrete
 * method is wrapped in a chain of visitors, each a small state machine over the instruction
 * stream. Class and field data come from visit and visitField, which ASM calls before visitMethod.
 */
package net.belrivex.loader;

import java.util.HashMap;
import java.util.Map;

import net.belrivex.XRayCore;

import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.ClassVisitor;

public final class XRayClassVisitor extends ClassVisitor implements Opcodes
{
  private String className;
  private String superClassName;
  private String constructorDesc;
  
  /**
   * Maps each field name of the current class to its descriptor. TickGuiHookVisitor reads the
   * entry for "h" to type the GETFIELD and the call it adds.
   */
  private Map<String, String> fieldDescriptors;
  
  /* Instruction patterns matched by HookPatternVisitor; -2 marks an opcode that may be skipped */
  private static final Object[] noShadowPattern = new Object[]
      {
    IFEQ,
    LDC,
    0.2F,
    GOTO,
    FCONST_1,
    FRETURN,
          };
  
  /**
   * Matched like the pattern above, where IFEQ, LDC 0.2F, GOTO and FCONST_1 move the index to 1,
   * 3, 4 and 5, and FRETURN reaches the length 6. The hook is emitted just before the final
   * return, so renderFullBright receives the ORed int and its result is returned instead.
   */
  private static final Object[] fullBrightPattern = new Object[]
      {
    ILOAD,
    BIPUSH,
    20,
    ISHL,
    ILOAD,
    ICONST_4,
    ISHL,
    IOR,
    IRETURN,
          };
  
  /**
   * Ten repeats of load, load, static call, field store. Completing it emits nothing and only
   * records the owner and name of the last method call seen.
   */
  private static final Object[] fieldStorePattern = new Object[]
      {
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
    ALOAD,
    ALOAD,
    INVOKESTATIC,
    PUTFIELD,
          };
  
  /**
   * Completing it inserts save() between the final ALOAD and GETFIELD. save takes and leaves
   * nothing on the stack, so the field read still works on the loaded reference.
   */
  private static final Object[] gammaSavePattern = new Object[]
      {
    INVOKESPECIAL,
    LDC,
    "gamma:",
    INVOKEVIRTUAL,
    ALOAD,
    GETFIELD,
          };
  
  /**
   * The -2 lets the ALOAD be absent: at index 3 an ALOAD moves to 5, while an INVOKEVIRTUAL moves
   * straight to 6. The final IFEQ gets ALOAD 0 and load(Object) inserted before it; load returns
   * void, so IFEQ still tests the value the call left.
   */
  private static final Object[] gammaLoadPattern = new Object[]
      {
    LDC,
    "gamma",
    -2,
    ALOAD,
    INVOKEVIRTUAL,
    IFEQ,
          };
  
  /**
   * Completing this pattern only resets its index, because no branch in matchOpcode acts on
   * pattern 5.
   */
  private static final Object[] returnPattern = new Object[]
      {
    ALOAD,
    GETFIELD,
    IFNE,
    ICONST_0,
    IRETURN,
    ALOAD,
    DUP,
    GETFIELD,
    ICONST_1,
    ISUB,
    PUTFIELD,
    ICONST_1,
    IRETURN,
          };
  
  /**
   * Internal name of XRayCore, the owner of every static hook and flag the visitors emit.
   */
  private static final String hookClassName = Type.getInternalName(XRayCore.class);
  
  /**
   * These stay null until an "rh_" method is seen, and className.equals(null) is false, so no
   * redirect visitor is attached before then.
   */
  private static String xrayOwner;
  private static String xrayMethod;
  private static String xrayDesc;
  private static String xrayMatchDesc;
  private static String xrayTarget;
  
  private static String secondaryOwner;
  private static String secondaryMethod;
  private static String secondaryDesc;
  private static String secondaryMatchDesc;
  private static String secondaryTarget;
  
  /**
   * Written whenever the field-store pattern completes; the last match across all transformed
   * classes wins.
   */
  private static String patchedOwner;
  private static String patchedName;
  
  public XRayClassVisitor(ClassVisitor visitor)
  {
    super(ASM5, visitor);
    fieldDescriptors = new HashMap<String, String>();
  }
  
  public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    // Kept for the hook-target tests in visitMethod and for the owner checks in
    // TickGuiHookVisitor.
    className = name;
    superClassName = superName;
    super.visit(version, access, name, signature, superName, interfaces);
  }
  
  public final FieldVisitor visitField(int access, String name, String desc, String signature, Object value)
  {
    // A later field with the same name overwrites the earlier entry.
    fieldDescriptors.put(name, desc);
    return super.visitField(access, name, desc, signature, value);
  }
  
  public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    // Obtained first so the writer's visitor is innermost and every wrapper forwards to it.
    // Abstract methods have no code, so they get no wrappers.
    MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
    if ((access & ACC_ABSTRACT) != 0)
    {
      return visitor;
    }
    if ((name.startsWith("rh_")) && (className.startsWith("XRay")))
    {
      xrayOwner = className;
      xrayMethod = name;
      xrayDesc = desc;
      
      // Drops the first parameter. For a desc "(La/B;I)Z", indexOf(';') lands just past "La/B",
      // giving "(I)Z", the shape of the instance call being replaced; a/B becomes its owner.
      xrayMatchDesc = ("(" + desc.substring(desc.indexOf(';') + 1));
      
      // The text after the three-character prefix names the class whose calls are redirected.
      xrayTarget = name.substring(3);
      return visitor;
    }
    if ((name.startsWith("rf_")) && (className.startsWith("XRay")))
    {
      secondaryOwner = className;
      secondaryMethod = name;
      secondaryDesc = desc;
      
      secondaryMatchDesc = ("(" + desc.substring(desc.indexOf(';') + 1));
      
      secondaryTarget = name.substring(3);
      return visitor;
    }
    // Matches the target class or a direct subclass. Only the rh_ target is checked here, although
    // the redirect visitor also handles the rf_ hook.
    if ((className.equals(xrayTarget)) || (superClassName.equals(xrayTarget)))
    {
      visitor = new InvokeRedirectVisitor(visitor);
    }
    if (name.equals("doesSideBlockRendering"))
    {
      visitor = new RenderAllSidesVisitor(visitor);
    }
    if (name.equals("<init>"))
    {
      constructorDesc = desc;
    }
    // Each wrapper forwards to the one made before it. Events therefore reach TickGuiHookVisitor
    // first, and the calls it adds pass through the fog, crash and pattern visitors below it.
    visitor = new HookPatternVisitor(this, visitor, name);
    visitor = new CrashReportVisitor(visitor);
    visitor = new FogHookVisitor(visitor);
    visitor = new TickGuiHookVisitor(this, visitor);
    return visitor;
  }
  
  /**
   * Replaces a non-static call with a static call to a hook when the call's owner and descriptor
   * fit the hook's first parameter and remaining signature. The method name is not compared, and
   * the receiver already on the stack becomes the hook's first argument.
   */
  final class InvokeRedirectVisitor
    extends MethodVisitor
  {
    InvokeRedirectVisitor(MethodVisitor visitor)
    {
      super(ASM5, visitor);
    }
    
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
    {
      if ((opcode != INVOKESTATIC) && (desc.equals(XRayClassVisitor.xrayMatchDesc)) && (owner.equals(XRayClassVisitor.xrayDesc.substring(2, XRayClassVisitor.xrayDesc.indexOf(';')))))
      {
        mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.xrayOwner, XRayClassVisitor.xrayMethod, XRayClassVisitor.xrayDesc, false);
      }
      else if ((opcode != INVOKESTATIC) && (desc.equals(XRayClassVisitor.secondaryMatchDesc)) && (owner.equals(XRayClassVisitor.secondaryDesc.substring(2, XRayClassVisitor.secondaryDesc.indexOf(';')))))
      {
        mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.secondaryOwner, XRayClassVisitor.secondaryMethod, XRayClassVisitor.secondaryDesc, false);
      }
      else
      {
        mv.visitMethodInsn(opcode, owner, name, desc, itf);
      }
    }
  }
  
  final class RenderAllSidesVisitor
    extends MethodVisitor
  {
    RenderAllSidesVisitor(MethodVisitor visitor)
    {
      super(ASM5, visitor);
    }
    
    /**
     * Prepends a guard: when XRayCore.renderAllSides is true the method returns false at once;
     * otherwise it jumps to the original body. The ClassWriter computes no frames, so the F_SAME
     * frame at the label is written by hand.
     */
    public final void visitCode()
    {
      mv.visitCode();
      Label label = new Label();
      mv.visitFieldInsn(GETSTATIC, XRayClassVisitor.hookClassName, "renderAllSides", "Z");
      mv.visitJumpInsn(IFEQ, label);
      mv.visitInsn(ICONST_0);
      mv.visitInsn(IRETURN);
      mv.visitLabel(label);
      mv.visitFrame(F_SAME, 0, null, 0, null);
    }
  }
  
  /**
   * Keeps one index per pattern, advances or resets each index on every instruction, and emits a
   * hook when a pattern completes. Labels, frames and line numbers never reach the matchers, so
   * they never break a match.
   */
  final class HookPatternVisitor
    extends MethodVisitor
  {
    private final Object[][] patterns;
    private int[] matchIndices;
    private boolean pendingSave;
    private String lastOwner;
    private String lastName;
    private String methodName;
    private XRayClassVisitor outer;
    
    HookPatternVisitor(XRayClassVisitor outer, MethodVisitor visitor, String name)
    {
      super(ASM5, visitor);
      this.outer = outer;
      methodName = name;
      patterns = new Object[][] { 
        XRayClassVisitor.noShadowPattern, XRayClassVisitor.fullBrightPattern, XRayClassVisitor.fieldStorePattern, XRayClassVisitor.gammaSavePattern, XRayClassVisitor.gammaLoadPattern, XRayClassVisitor.returnPattern };
      matchIndices = new int[6];
    }
    
    /**
     * A mismatching opcode resets the index to 0 without being tried again as the pattern's first
     * element.
     */
    private void matchOpcode(int opcode)
    {
      int i = 0;
      while (i < 6)
      {
        if (((Integer)patterns[i][matchIndices[i]]).intValue() == opcode)
        {
          matchIndices[i] += 1;
          if (matchIndices[i] == patterns[i].length)
          {
            matchIndices[i] = 0;
            if (i == 0)
            {
              mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.hookClassName, "renderNoShadow", "(F)F", false);
            }
            else if (i == 1)
            {
              mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.hookClassName, "renderFullBright", "(I)I", false);
            }
            else if (i == 2)
            {
              XRayClassVisitor.patchedOwner = lastOwner;
              XRayClassVisitor.patchedName = lastName;
            }
            else if (i == 3)
            {
              mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.hookClassName, "save", "()V", false);
            }
            else if (i == 4)
            {
              mv.visitVarInsn(ALOAD, 0);
              mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.hookClassName, "load", "(Ljava/lang/Object;)V", false);
            }
          }
        }
        else if ((((Integer)patterns[i][matchIndices[i]]).intValue() == -1) && ((((Integer)patterns[i][(matchIndices[i] + 1)]).intValue() == opcode) || (((Integer)patterns[i][(matchIndices[i] + 2)]).intValue() == opcode)))
        {
          matchIndices[i] += 3;
        }
        else if (((Integer)patterns[i][matchIndices[i]]).intValue() == -2)
        {
          // Prefer the required next entry; failing that, accept the entry after it, skipping the
          // optional one.
          if (((Integer)patterns[i][(matchIndices[i] + 1)]).intValue() == opcode)
          {
            matchIndices[i] += 2;
          }
          else if (((Integer)patterns[i][(matchIndices[i] + 2)]).intValue() == opcode)
          {
            matchIndices[i] += 3;
          }
          else
          {
            matchIndices[i] = 0;
          }
        }
        else
        {
          matchIndices[i] = 0;
        }
        i++;
      }
    }
    
    /**
     * Handles instructions with a constant operand. The opcode must match, and for the listed
     * opcodes so must the following pattern entry, compared with equals. So 20 matches only an
     * Integer 20, and "gamma" only an equal String. A pattern completed here is reset without
     * emitting a hook.
     */
    private void matchOperand(int opcode, Object operand)
    {
      int i = 0;
      while (i < 6)
      {
        if (((Integer)patterns[i][matchIndices[i]]).intValue() == opcode)
        {
          matchIndices[i] += 1;
          switch (opcode)
          {
          case BIPUSH: 
          case SIPUSH: 
          case LDC: 
          case NEWARRAY: 
            if (operand.equals(patterns[i][matchIndices[i]]))
            {
              matchIndices[i] += 1;
              break;
            }
            matchIndices[i] = 0;
            break;
          }
          if (matchIndices[i] == patterns[i].length)
          {
            matchIndices[i] = 0;
          }
        }
        else
        {
          matchIndices[i] = 0;
        }
        i++;
      }
    }
    
    public final void visitInsn(int opcode)
    {
      matchOpcode(opcode);
      super.visitInsn(opcode);
    }
    
    public final void visitIntInsn(int opcode, int operand)
    {
      matchOperand(opcode, Integer.valueOf(operand));
      super.visitIntInsn(opcode, operand);
    }
    
    public final void visitVarInsn(int opcode, int var)
    {
      matchOpcode(opcode);
      super.visitVarInsn(opcode, var);
    }
    
    public final void visitTypeInsn(int opcode, String type)
    {
      matchOpcode(opcode);
      super.visitTypeInsn(opcode, type);
    }
    
    public final void visitFieldInsn(int opcode, String owner, String name, String desc)
    {
      matchOpcode(opcode);
      super.visitFieldInsn(opcode, owner, name, desc);
    }
    
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
    {
      matchOpcode(opcode);
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      
      // Remembered after every call so the field-store pattern can record the static call just
      // before its final PUTFIELD.
      lastOwner = owner;
      lastName = name;
      // After the "Stopping!" constant, the first later call that takes one String and returns
      // void gets save() appended, once.
      if ((pendingSave) && (desc.equals("(Ljava/lang/String;)V")))
      {
        mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.hookClassName, "save", "()V", false);
        pendingSave = false;
      }
      // The boolean this call returns is passed through renderXRay in the redirect target class or
      // its subclass, and through renderAllSides elsewhere. Both hooks map Z to Z, so the stack
      // shape is unchanged.
      if ((owner.equals("blc")) && (name.equals("p")) && (desc.equals("()Z"))) {
        mv.visitMethodInsn(
        

          INVOKESTATIC, 
          XRayClassVisitor.hookClassName, 
          ((outer.className.equals(XRayClassVisitor.xrayTarget)) || (outer.superClassName.equals(XRayClassVisitor.xrayTarget))) ? "renderXRay" : "renderAllSides", 
          "(Z)Z", 
          false);
      }
    }
    
    @Override
    public final void visitInvokeDynamicInsn(String name, String desc, Handle handle, Object... bsmArgs)
    {
      matchOpcode(INVOKEDYNAMIC);
      super.visitInvokeDynamicInsn(name, desc, handle, bsmArgs);
    }
    
    @Override
    public final void visitJumpInsn(int opcode, Label label)
    {
      matchOpcode(opcode);
      super.visitJumpInsn(opcode, label);
    }
    
    public final void visitLdcInsn(Object value)
    {
      if (value.equals("Stopping!")) {
        pendingSave = true;
      }
      matchOperand(LDC, value);
      super.visitLdcInsn(value);
    }
    
    public final void visitIincInsn(int var, int increment)
    {
      matchOpcode(IINC);
      super.visitIincInsn(var, increment);
    }
  }
  
  /**
   * Watches for the header, "Time: " and newline constants in that order, then repeats the next
   * append(String) with an extra constant. append returns the builder, so the second call chains
   * on the value the first left.
   */
  final class CrashReportVisitor
    extends MethodVisitor
  {
    private int crashState;
    
    public CrashReportVisitor(MethodVisitor visitor)
    {
      super(ASM5, visitor);
    }
    
    public final void visitLdcInsn(Object value)
    {
      mv.visitLdcInsn(value);
      if ((crashState == 0) && (value.equals("---- Minecraft Crash Report ----\n"))) {
        crashState = 1;
      } else if ((crashState == 1) && (value.equals("Time: "))) {
        crashState = 2;
      } else if ((crashState == 2) && (value.equals("\n"))) {
        crashState = 3;
      }
    }
    
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
    {
      mv.visitMethodInsn(opcode, owner, name, desc, itf);
      if ((crashState == 3) && (name.equals("append")) && (desc.equals("(Ljava/lang/String;)Ljava/lang/StringBuilder;")))
      {
        mv.visitLdcInsn("XRay version: 61-1132\n");
        mv.visitMethodInsn(opcode, owner, name, desc, itf);
        crashState = 0;
      }
    }
  }
  
  /**
   * A call to k.c sets state 1. From there, "tick" leads to 2, the next jump to 3, ALOAD 0 to 4,
   * and an INVOKEVIRTUAL on the current class then gets the tick hook. "gui" instead leads to 22,
   * where the next call with descriptor (FZII)V or (F)V gets the ui hook.
   */
  final class TickGuiHookVisitor
    extends MethodVisitor
  {
    private int state;
    private XRayClassVisitor outer;
    
    public TickGuiHookVisitor(XRayClassVisitor outer, MethodVisitor visitor)
    {
      super(ASM5, visitor);
      this.outer = outer;
      state = 0;
    }
    
    public final void visitVarInsn(int opcode, int var)
    {
      if ((state == 3) && (opcode == ALOAD) && (var == 0))
      {
        state = 4;
      }
      else if ((state == 4) && (var != 0))
      {
        state = 3;
      }
      mv.visitVarInsn(opcode, var);
    }
    
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
    {
      super.visitMethodInsn(opcode, owner, name, desc, itf);
      // Checked before the state tests, so a k.c call restarts the machine even in the middle of a
      // sequence.
      if ((owner.equals("k")) && (name.equals("c"))) {
        state = 1;
      }
      if ((state == 4) && (opcode == INVOKEVIRTUAL) && (owner.equals(outer.className)))
      {
        state = 0;
        mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.hookClassName, "tick", "()V", false);
        
        // If XRayCore.worldDirty is set, the added code calls a() on this.h and clears the flag.
        // The writer computes no frames, so the F_SAME frame at the label is written by hand.
        Label label = new Label();
        mv.visitFieldInsn(GETSTATIC, XRayClassVisitor.hookClassName, "worldDirty", "Z");
        mv.visitJumpInsn(IFEQ, label);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, outer.className, "h", outer.fieldDescriptors.get("h"));
        mv.visitMethodInsn(INVOKEVIRTUAL, Type.getType(
          outer.fieldDescriptors.get("h")).getInternalName(), "a", "()V", false);
        
        mv.visitInsn(ICONST_0);
        mv.visitFieldInsn(PUTSTATIC, XRayClassVisitor.hookClassName, "worldDirty", "Z");
        mv.visitLabel(label);
        mv.visitFrame(F_SAME, 0, null, 0, null);
      }
      if ((state == 22) && ((desc.equals("(FZII)V")) || (desc.equals("(F)V"))))
      {
        state = 0;
        mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.hookClassName, "ui", "()V", false);
      }
    }
    
    @Override
    public final void visitJumpInsn(int opcode, Label label)
    {
      // Only the first jump after the "tick" constant advances the state.
      if (state == 2) {
        state = 3;
      }
      mv.visitJumpInsn(opcode, label);
    }
    
    public final void visitLdcInsn(Object value)
    {
      if ((state == 1) && (value.equals("tick"))) {
        state = 2;
      }
      if ((state == 1) && (value.equals("gui"))) {
        state = 22;
      }
      mv.visitLdcInsn(value);
    }
  }
  
  /**
   * After "prepareterrain" and then "terrain" appear as constants, the next method call gets fog()
   * added after it. A later "prepareterrain" arms the sequence again.
   */
  final class FogHookVisitor
    extends MethodVisitor
    implements Opcodes
  {
    private int fogState = 0;
    
    public FogHookVisitor(MethodVisitor visitor)
    {
      super(ASM5, visitor);
    }
    
    public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
    {
      mv.visitMethodInsn(opcode, owner, name, desc, itf);
      if (fogState == 1)
      {
        fogState = 0;
        mv.visitMethodInsn(INVOKESTATIC, XRayClassVisitor.hookClassName, "fog", "()V", false);
      }
    }
    
    public final void visitLdcInsn(Object value)
    {
      mv.visitLdcInsn(value);
      if (value.equals("prepareterrain"))
      {
        fogState = 2;
      }
      else if ((fogState == 2) && (value.equals("terrain")))
      {
        fogState = 1;
      }
    }
  }
}
