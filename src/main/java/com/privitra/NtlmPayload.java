package com.privitra;

final public class NtlmPayload
{
    public byte[] first;
    public byte[] second;
}
