/*
 * Holds the fields of an NTLM challenge, with an empty target info list by default.
 */
package com.privitra;

/**
 * NTLM challenge message.
 */
public final class NtlmChallengeMessage extends NtlmMessage
{
    public int flags;
    public String targetName;
    public byte[] serverChallenge;
    public AvPairList targetInfo = new AvPairList();
    public long timestamp;
}
