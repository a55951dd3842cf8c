/*
 * Calls javac's ConstFold through reflection, with the class looked up by name on each call. Every
 * method first gets the ConstFold instance tied to the given Context through its static
 * instance(Context) method. fold1 and fold2 then invoke the matching fold method on that instance
 * with an opcode and one or two operand types.
 */
package org.calrania.major.mutation.comp;

import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.util.Context;

import java.lang.reflect.Method;

import org.calrania.major.providers.ReflectionProvider;

public class ConstFoldWrapper {

  /**
   * Returns the per-Context ConstFold instance, cast to whatever T the caller expects.
   */
  public static <T> T instance(Context ctx) {
    Class<T> cfClass = ReflectionProvider.getClass("com.sun.tools.javac.comp.ConstFold");
    Object result = ReflectionProvider.invoke(
        cfClass, "instance",
        new Class[]{ Context.class }, null, new Object[]{ ctx });
    return cfClass.cast(result);
  }

  public static Type fold1(Context ctx, int opcode, Type arg) {
    Class cf = ReflectionProvider.getClass("com.sun.tools.javac.comp.ConstFold");
    Object inst = ReflectionProvider.invoke(cf, "instance", new Class[]{Context.class}, null, new Object[]{ctx});

    // The method is looked up on the runtime class of the instance and made accessible, so it can
    // be called even if it is not public.
    Method foldMeth = ReflectionProvider.getMethod(
        inst.getClass(), "fold1",  int.class, Type.class);
    foldMeth.setAccessible(true);

    // The Type returned by the reflective call is passed back to the caller as is.
    return (Type) ReflectionProvider.invoke(inst, foldMeth, opcode, arg);
  }

  public static Type fold2(Context ctx, int opcode, Type left, Type right) {
    Class cf = ReflectionProvider.getClass("com.sun.tools.javac.comp.ConstFold");
    Object inst = ReflectionProvider.invoke(cf, "instance", new Class[]{Context.class}, null, new Object[]{ctx});

    Method foldMeth = ReflectionProvider.getMethod(
        inst.getClass(), "fold2", int.class, Type.class, Type.class);
    foldMeth.setAccessible(true);
    return (Type) ReflectionProvider.invoke(inst, foldMeth, opcode, left, right);
  }

}
