/*
 * Pairs the NT proof and blob that make up an NTLM response.
 */
package com.privitra;

final public class NtlmPayload
{
    public byte[] blob;
    public byte[] ntProof;
}
