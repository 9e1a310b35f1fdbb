package com.privitra;

/**
 * The decrypted part of a TGS reply (EncKDCRepPart, as the AS reply's).
 */
public class TgsRepPart extends AsRepPart {
}
