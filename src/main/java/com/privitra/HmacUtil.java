package com.privitra;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacUtil {
  /** Parses hex; the "10" prefix keeps leading zero bytes and is dropped afterwards. */
  public static final byte[] hexToBytes(String s) {
    // For example, "00ff" becomes 0x1000ff, whose bytes 10 00 ff lose the first byte and give 00
    // ff.
    byte[] b = new BigInteger("10" + s, 16).toByteArray();
    byte[] d = new byte[b.length - 1];
    System.arraycopy(b, 1, d, 0, d.length);
    return d;
  }

  /** Computes HMAC-SHA1. */
  public static final byte[] hmacSha1(byte[] key, byte[] message) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      // An empty key makes SecretKeySpec throw IllegalArgumentException, which is not caught here.
      mac.init(new SecretKeySpec(key, "RAW"));
      return mac.doFinal(message);
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }
}
