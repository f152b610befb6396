package com.google.common.base;

import com.google.common.annotations.GwtCompatible;

import java.util.Arrays;

/**
 * Helper functions that operate on any {@code Object}.
 */
@GwtCompatible
public final class Objects {
  private Objects() {}

  /**
   * Returns {@code true} if {@code first} and {@code second} are equal to each other
   * or are both {@code null}. Returns {@code false} if only one of them is
   * {@code null}.
   */
  public static boolean equal(Object first, Object second) {
    // The identity check handles both-null and same-instance cases without calling equals. equals
    // is only called on a non-null first.
    return (first == second) || (first != null && first.equals(second));
  }

  /**
   * Returns {@code first} if it is not {@code null}, otherwise {@code second},
   * which must not be {@code null}.
   */
  public static <T> T b(T first, T second) {
    // Throws a NullPointerException only when both arguments are null. second is not checked when
    // first is non-null.
    return (first != null) ? first : Preconditions.checkNotNull(second);
  }

  /**
   * Generates a hash code for multiple values by calling
   * {@link Arrays#hashCode(Object[])}.
   */
  public static int hashCode(Object... objects) {
    return Arrays.hashCode(objects);
  }

  /**
   * Creates a {@link ToStringHelper} named after the class of {@code self}.
   */
  public static ToStringHelper a(Object self) {
    return new ToStringHelper(b(self.getClass()));
  }

  /**
   * Creates a {@link ToStringHelper} named after {@code clazz}.
   */
  public static ToStringHelper a(Class<?> clazz) {
    return new ToStringHelper(b(clazz));
  }

  /**
   * Returns the part of the class name after the last '$' or, failing that, the last '.',
   * with anonymous class numbers removed.
   */
  private static String b(Class<?> clazz) {
    // Anonymous class numbers are collapsed. For example, a.Outer$1$Inner becomes a.Outer$$Inner,
    // which yields Inner, and a.Outer$1 yields an empty name. java.lang.String yields String, and
    // a class in the default package keeps its whole name.
    String name = clazz.getName().replaceAll("\\$[0-9]+", "\\$");
    int start = name.lastIndexOf('$');

    if (start == -1) {
      start = name.lastIndexOf('.');
    }
    return name.substring(start + 1);
  }

  /**
   * Helper class for {@link Object#toString} methods.
   */
  public static final class ToStringHelper {
    // class name
    private final String a;
    // head of the value list (a sentinel)
    private ValueHolder b = new ValueHolder();
    // tail of the value list
    private ValueHolder c = b;
    // whether null values are left out
    private boolean d = false;

    private ToStringHelper(String className) {
      this.a = Preconditions.checkNotNull(className);
    }

    /**
     * Adds an unnamed value to be rendered in the {@code toString} output.
     */
    public ToStringHelper a(Object value) {
      // The holder's name stays null, so toString prints the value with no "name=" prefix.
      a().b = value;
      return this;
    }

    /**
     * Adds a name/value pair to be rendered in the {@code toString} output
     * as {@code ClassName{name=value}}.
     */
    public ToStringHelper a(String name, Object value) {
      ValueHolder valueHolder = a();
      valueHolder.b = value;
      valueHolder.a = Preconditions.checkNotNull(name);
      return this;
    }

    /**
     * Adds a name/value pair to be rendered in the {@code toString} output.
     */
    public ToStringHelper a(String name, int value) {
      // The value is stored as its string form, so the output matches String.valueOf.
      return a(name, String.valueOf(value));
    }

    /**
     * Adds a name/value pair to be rendered in the {@code toString} output.
     */
    public ToStringHelper a(String name, long value) {
      return a(name, String.valueOf(value));
    }

    @Override
    public String toString() {
      // create a copy to keep it consistent in case value changes
      boolean omitNullValuesSnapshot = d;
      // Empty before the first printed entry, so there is no leading comma. For example, Foo{x=1,
      // 2}.
      String nextSeparator = "";
      StringBuilder builder = new StringBuilder(32).append(a).append('{');
      // Starts after b, which is a sentinel that holds no value.
      for (ValueHolder valueHolder = b.c;
          valueHolder != null;
          valueHolder = valueHolder.c) {
        if (!omitNullValuesSnapshot || (valueHolder.b != null)) {
          builder.append(nextSeparator);
          nextSeparator = ", ";

          if (valueHolder.a != null) {
            builder.append(valueHolder.a).append('=');
          }
          // StringBuilder prints a null value as "null".
          builder.append(valueHolder.b);
        }
      }
      return builder.append('}').toString();
    }

    // appends a new holder to the end of the list
    private ValueHolder a() {
      ValueHolder valueHolder = new ValueHolder();
      // Assignment runs right to left: the old tail's next link is set first, then the tail moves
      // to the new holder.
      c = c.c = valueHolder;
      return valueHolder;
    }

    private static final class ValueHolder {
      // name
      String a;
      // value
      Object b;
      // next holder
      ValueHolder c;
    }
  }
}
