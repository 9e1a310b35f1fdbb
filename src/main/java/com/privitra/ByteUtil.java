package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ByteUtil {
  /**
   * Writes the big-endian value 28 into bytes 6 and 7. The message must be at least 8 bytes long.
   */
  public static void writeLengthField(byte[] message) {
    message[6] = 0;
    message[7] = 28;
  }

  /**
   * Writes an integer to a buffer location.
   *
   * @param value the integer
   * @param data the buffer
   * @param offset the offset relative to the start of the buffer
   * @param isBe big endian or not, byte order
   */
  public static void writeInt(int value, byte[] data, int offset, boolean isBe) {
    if (isBe) {
      // For 0x12345678, big-endian gives 12 34 56 78 and little-endian gives 78 56 34 12.
      data[offset + (0)] = (byte) ((value >>> (32 - 8 * (0 + 1))) & 0xFF);
      data[offset + (1)] = (byte) ((value >> (32 - 8 * (1 + 1))) & 0xFF);
      data[offset + (2)] = (byte) ((value >> (32 - 8 * (2 + 1))) & 0xFF);
      data[offset + (3)] = (byte) (value & 0xFF);
    } else {
      data[offset + (3)] = (byte) ((value >>> (32 - 8 * (0 + 1))) & 0xFF);
      data[offset + (2)] = (byte) ((value >> (32 - 8 * (1 + 1))) & 0xFF);
      data[offset + (1)] = (byte) ((value >> (32 - 8 * (2 + 1))) & 0xFF);
      data[offset + (0)] = (byte) (value & 0xFF);
    }
  }
  /**
   * Reads a big-endian integer from a buffer location.
   *
   * @param data the buffer
   * @param offset the offset relative to the start of the buffer
   * @return the int read
   */
  public static int readInt(byte[] data, int offset) {
    int ret = 0;
    // This is always big-endian, matching writeInt(..., true).
    ret += (data[offset + (0)] & 0xFF) << 24;
    ret += (data[offset + (1)] & 0xFF) << 16;
    ret += (data[offset + (2)] & 0xFF) << 8;
    ret += (data[offset + (3)] & 0xFF);
    return ret;
  }

  /**
   * Returns the bytes representing the input int as a byte array in the given byte order
   */
  public static byte[] intToBytes(int v, boolean isBe) {
    byte[] data = new byte[4];
    writeInt(v, data, 0, isBe);
    return data;
  }

  /**
   * Reads an short from a buffer location.
   *
   * @param data the buffer
   * @param offset the offset relative to the start of the buffer
   * @param isBe big-endian or not, byte order
   * @return the short read
   */
  public static short readShort(byte[] data, int offset, boolean isBe) {
    short ret = 0;
    if (isBe) {
      // The compound assignment narrows to short, so FF FF reads as -1.
      ret += (data[offset + (0)] & 0xFF) << 8;
      ret += (data[offset + (1)] & 0xFF);
    } else {
      ret += (data[offset + (1)] & 0xFF) << 8;
      ret += (data[offset + (0)] & 0xFF);
    }
    return ret;
  }

  /**
   * Reads a big-endian long from the first 8 bytes.
   */
  public static long readLong(byte[] data) {
    long ret = 0;
    int shift = 56;
    for (int i = 0; i < 8; i++) {
      // The cast to long comes before the shift. An int shift by 56 would shift by only 24.
      ret |= ((long) (data[i] & 0xFF)) << shift;
      shift -= 8;
    }
    return ret;
  }

  public static byte[] padToBlockSize(byte[] input) {
    final int originalLength = input.length;
    // This rounds the length up to a multiple of 8, so 13 bytes become 16 with zero fill.
    final int amountToPad =
        originalLength % 8 == 0
            ? 0
            : 8 - (originalLength % 8);
    if (amountToPad == 0) {
      // Input that is already aligned is returned as the same array, not a copy.
      return input;
    }
    byte[] output = new byte[originalLength + amountToPad];
    System.arraycopy(input, 0, output, 0, originalLength);
    // the padding bytes stay zero
    return output;
  }

  public static int paddingNeeded(int dataSize, int alignBytesSize) {
    // For example, dataSize 13 with alignment 8 gives 3.
    return dataSize % alignBytesSize == 0 ? 0 : alignBytesSize - (dataSize % alignBytesSize);
  }

  public static byte[] copyOf(byte[] data) {
    byte[] result = new byte[data.length];
    System.arraycopy(data, 0, result, 0, result.length);
    return result;
  }

  public static void xorBlocks(byte[] sourceBuffer, int sourceOffset, byte[] destination) {
    // XOR 4 bytes at a time
    for (int i = 0; i < destination.length / 4; i++) {
      // Only whole 4-byte groups of destination are XORed, and any trailing bytes stay unchanged.
      // The source needs at least that many bytes after sourceOffset.
      int sourceInt = readInt(sourceBuffer, sourceOffset + (i << 2));
      int destinationInt = readInt(destination, (i << 2));
      writeInt(sourceInt ^ destinationInt, destination, (i << 2), true);
    }
  }

  /**
   * The loop length comes from a, so b and destination must be at least as long. Bytes past the
   * last full group of 4 are not written.
   */
  public static void xorInto(byte[] a, byte[] b, byte[] destination) {
    // XOR 4 bytes at a time
    for (int i = 0; i < a.length / 4; i++) {
      writeInt(
          readInt(a, (i << 2)) ^ readInt(b, (i << 2)),
          destination,
          (i << 2),
          true);
    }
  }

  /**
   * The throws clause comes from OutputStream.write(byte[]).
   */
  public static byte[] concat(byte[] a, byte[] b) throws IOException {
    ByteArrayOutputStream ms = new ByteArrayOutputStream(a.length + b.length);
    ms.write(a);
    ms.write(b);
    return ms.toByteArray();
  }
}
