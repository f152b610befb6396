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
  public static <T> T firstNonNull(T first, T second) {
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
  public static ToStringHelper toStringHelper(Object self) {
    return new ToStringHelper(simpleName(self.getClass()));
  }

  /**
   * Creates a {@link ToStringHelper} named after {@code clazz}.
   */
  public static ToStringHelper toStringHelper(Class<?> clazz) {
    return new ToStringHelper(simpleName(clazz));
  }

  /**
   * Returns the part of the class name after the last '$' or, failing that, the last '.',
   * with anonymous class numbers removed.
   */
  private static String simpleName(Class<?> clazz) {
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
    private final String className;
    // head of the value list (a sentinel)
    private ValueHolder holderHead = new ValueHolder();
    // tail of the value list
    private ValueHolder holderTail = holderHead;
    // whether null values are left out
    private boolean omitNullValues = false;

    private ToStringHelper(String className) {
      this.className = Preconditions.checkNotNull(className);
    }

    /**
     * Adds an unnamed value to be rendered in the {@code toString} output.
     */
    public ToStringHelper addValue(Object value) {
      // The holder's name stays null, so toString prints the value with no "name=" prefix.
      addHolder().value = value;
      return this;
    }

    /**
     * Adds a name/value pair to be rendered in the {@code toString} output
     * as {@code ClassName{name=value}}.
     */
    public ToStringHelper add(String name, Object value) {
      ValueHolder valueHolder = addHolder();
      valueHolder.value = value;
      valueHolder.name = Preconditions.checkNotNull(name);
      return this;
    }

    /**
     * Adds a name/value pair to be rendered in the {@code toString} output.
     */
    public ToStringHelper add(String name, int value) {
      // The value is stored as its string form, so the output matches String.valueOf.
      return add(name, String.valueOf(value));
    }

    /**
     * Adds a name/value pair to be rendered in the {@code toString} output.
     */
    public ToStringHelper add(String name, long value) {
      return add(name, String.valueOf(value));
    }

    @Override
    public String toString() {
      // create a copy to keep it consistent in case value changes
      boolean omitNullValuesSnapshot = omitNullValues;
      // Empty before the first printed entry, so there is no leading comma. For example, Foo{x=1,
      // 2}.
      String nextSeparator = "";
      StringBuilder builder = new StringBuilder(32).append(className).append('{');
      // Starts after holderHead, which is a sentinel that holds no value.
      for (ValueHolder valueHolder = holderHead.next;
          valueHolder != null;
          valueHolder = valueHolder.next) {
        if (!omitNullValuesSnapshot || (valueHolder.value != null)) {
          builder.append(nextSeparator);
          nextSeparator = ", ";

          if (valueHolder.name != null) {
            builder.append(valueHolder.name).append('=');
          }
          // StringBuilder prints a null value as "null".
          builder.append(valueHolder.value);
        }
      }
      return builder.append('}').toString();
    }

    // appends a new holder to the end of the list
    private ValueHolder addHolder() {
      ValueHolder valueHolder = new ValueHolder();
      // Assignment runs right to left: the old tail's next link is set first, then the tail moves
      // to the new holder.
      holderTail = holderTail.next = valueHolder;
      return valueHolder;
    }

    private static final class ValueHolder {
      String name;
      Object value;
      ValueHolder next;
    }
  }
}
