package com.privitra;

/**
 * Plain holder for one TSRequest; null array fields are omitted when written.
 */
final class TsRequest {



    public int version = 2;
    public byte[] authInfo;
    public byte[][] negoTokens;
    public byte[] pubKeyAuth;
    public int errorCode;
    public byte[] clientNonce;

}
