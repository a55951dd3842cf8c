/*
 * Wraps Java reflection so that each class, declared method or field, private ones included, is
 * reached in one call. Every reflective failure comes back as an unchecked exception. The two
 * invoke overloads share their lookup through getMethod, and both field getters share
 * getFieldValue, which walks up the class chain.
 */
package org.calrania.major.providers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches classes and members of javac by name, including non-public ones, which are made
 * accessible. Reflection's checked exceptions are rethrown unchecked.
 */
public final class ReflectionProvider {

  private ReflectionProvider() {
  }

  @SuppressWarnings("unchecked")
  public static <T> Class<T> getClass(String name) {
    try {
      // The cast is unchecked: the caller's chosen T is never compared with the loaded class.
      return (Class<T>) Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  public static Method getMethod(Class<?> cls, String name, Class<?>... paramTypes) {
    try {
      // getDeclaredMethod sees only methods declared in cls itself, so an inherited method is not
      // found here, unlike the field lookup below.
      Method m = cls.getDeclaredMethod(name, paramTypes);
      m.setAccessible(true);
      return m;
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
  }

  public static Object invoke(Class<?> cls, String name, Class<?>[] paramTypes, Object target, Object[] args) {
    return invoke(target, getMethod(cls, name, paramTypes), args);
  }

  public static Object invoke(Object target, Method m, Object... args) {
    try {
      return m.invoke(target, args);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      // An unchecked exception or error thrown by the called method is rethrown as itself, and a
      // checked one is wrapped. Callers therefore see the callee's failure rather than the
      // reflection wrapper.
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      } else if (cause instanceof Error) {
        throw (Error) cause;
      }
      throw new IllegalStateException(cause);
    }
  }

  public static Object getField(Object obj, String name) {
    // Lookup starts at the object's runtime class, not at the type the caller declared it as.
    return getFieldValue(obj.getClass(), name, obj);
  }

  public static Object getStaticField(Class<?> cls, String name) {
    return getFieldValue(cls, name, null);
  }

  /** Looks the field up in cls and then in its superclasses. */
  private static Object getFieldValue(Class<?> cls, String name, Object obj) {
    // The first class declaring the name wins, so a subclass field hides a superclass field of the
    // same name.
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
      } catch (NoSuchFieldException e) {
        continue;
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalStateException("No field " + name + " in " + cls.getName());
  }
}
