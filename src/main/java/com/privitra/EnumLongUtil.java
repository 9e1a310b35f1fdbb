package com.privitra;

import java.math.BigInteger;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public final class EnumLongUtil {

  /**
   * ORs the values of all entries. An empty collection gives 0, and an entry that is not a
   * LongValueEnum throws.
   */
  public static <E extends Enum<E>> long toLongValue(Collection<E> list) {
    long result = 0L;
    for (E entry : list) {
      if (entry instanceof LongValueEnum) {
        LongValueEnum<?> entityWithLongValue = (LongValueEnum<?>) entry;
        result |= entityWithLongValue.getLongValue();
      } else {
        throw new IllegalArgumentException(
            "Can only convert EnumWithLongValue type enums to a long.");
      }
    }
    return result;
  }

  public static <E extends Enum<E>> UnsignedValue toUnsignedValue(Collection<E> list) {
    long result = 0L;
    for (E entry : list) {
      if (entry instanceof LongValueEnum) {
        LongValueEnum<?> entityWithLongValue = (LongValueEnum<?>) entry;
        result |= entityWithLongValue.getLongValue();
      } else {
        throw new IllegalArgumentException(
            "Can only convert EnumWithLongValue type enums to a long.");
      }
    }

    // A zero byte is always prepended to the minimal two's complement bytes. For example, 128
    // gives 00 00 80.
    byte[] longBytes = BigInteger.valueOf(result).toByteArray();
    byte[] data = new byte[longBytes.length + 1];
    data[0] = 0;
    System.arraycopy(longBytes, 0, data, 1, longBytes.length);
    UnsignedValue v = new UnsignedValue(data);
    return v;
  }

  public static <E extends Enum<E>> EnumSet<E> toEnumSet(long value, Class<E> clazz) {
    if (!LongValueEnum.class.isAssignableFrom(clazz)) {
      throw new IllegalArgumentException("Can only build set for EnumWithLongValue type enums.");
    }

    EnumSet<E> result = EnumSet.noneOf(clazz);

    // Every constant whose bits overlap the value is added. A constant whose value is 0 is never
    // added.
    for (E entry : clazz.getEnumConstants()) {
      if (hasFlag(value, (LongValueEnum<?>) entry)) {
        result.add(entry);
      }
    }

    return result;
  }

  public static <E extends LongValueEnum<?>> boolean hasFlag(long value, E flag) {
    return (value & flag.getLongValue()) > 0;
  }

  public static <E extends LongValueEnum<?>> E fromLongValue(
      long longValue, Class<E> c, E defaultValue) {
    // Returns the first constant whose value matches exactly, otherwise defaultValue.
    for (E entry : c.getEnumConstants()) {
      if (entry.getLongValue() == longValue) {
        return entry;
      }
    }

    return defaultValue;
  }

  public static <E extends Enum<E>> Set<E> nullToEmptySet(Set<E> set, Class<E> clazz) {
    // A non-null set is returned as the same instance.
    if (set == null) {
      return EnumSet.noneOf(clazz);
    }
    return set;
  }
}
