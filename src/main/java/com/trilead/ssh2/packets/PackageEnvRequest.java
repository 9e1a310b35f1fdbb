/*
 * Builds the payload of an SSH channel request that sets one environment variable on the given
 * channel, encoding it once and caching the bytes.
 */
package com.trilead.ssh2.packets;

/**
 * A simple environment variable request:
 *  string "env"
 *  boolean want reply
 *  string name of env variable
 *  string value of env variable
 */
public class PackageEnvRequest {
    /**
     * Cached encoding, built on the first getPayload call and returned after that, so later
     * changes to the public fields do not show in it.
     */
    byte[] payload;

    public int recipientChannelID;
    public boolean wantReply;
    public String variableName;
    public String variableValue;

    public PackageEnvRequest(int recipientChannelID, boolean wantReply, String variableName, String variableValue) {
        this.recipientChannelID = recipientChannelID;
        this.wantReply = wantReply;
        this.variableName = variableName;
        this.variableValue = variableValue;
    }

    public byte[] getPayload() {
        if (payload == null) {
            TypesWriter tw = new TypesWriter();
            tw.writeByte(Packets.SSH_MSG_CHANNEL_REQUEST);
            tw.writeUINT32(recipientChannelID);
            tw.writeString("env");
            tw.writeBoolean(wantReply);
            tw.writeString(variableName);
            tw.writeString(variableValue);

            payload = tw.getBytes();
        }

        return payload;
    }
}
