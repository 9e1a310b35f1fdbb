/*
 * Holds one CredSSP TSRequest as public fields and converts it to and from DER. write collects the
 * set fields in tag order 0 to 5, each inside an explicit context tag, and hands the encoded
 * sequence to a TsOutput. read decodes one ASN.1 object from a TsInput and accepts the tags in any
 * order. It turns decoding failures into IOException. NegoData encodes and decodes the nego token
 * list.
 */
package com.privitra;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * One CredSSP TSRequest (MS-CSSP 2.2.1); null fields and a zero error code are omitted when written.
 */
public class TsRequest {

    public int version = 2;
    public NegoData negoTokens;
    public byte[] authInfo;
    public byte[] pubKeyAuth;
    public byte[] clientNonce;
    /**
     * Kept as a long so unsigned 32-bit status codes stay positive; zero means no error and is
     * never written.
     */
    public long errorCode;

    /** Writes the DER of this request. */
    public void write(TsOutput out) throws IOException {
        ASN1EncodableVector fields = new ASN1EncodableVector();
        fields.add(new DERTaggedObject(true, 0, new ASN1Integer(version)));
        if (negoTokens != null) {
            fields.add(new DERTaggedObject(true, 1, negoTokens.toAsn1()));
        }
        if (authInfo != null) {
            fields.add(new DERTaggedObject(true, 2, new DEROctetString(authInfo)));
        }
        if (pubKeyAuth != null) {
            fields.add(new DERTaggedObject(true, 3, new DEROctetString(pubKeyAuth)));
        }
        if (errorCode != 0) {
            // The mask writes the low 32 bits as an unsigned value, so -1073741712 goes out as
            // 3221225584 (0xC0000070).
            fields.add(new DERTaggedObject(true, 4, new ASN1Integer(errorCode & 0xFFFFFFFFL)));
        }
        if (clientNonce != null) {
            fields.add(new DERTaggedObject(true, 5, new DEROctetString(clientNonce)));
        }
        out.write(new DERSequence(fields).getEncoded(ASN1Encoding.DER));
    }

    /** Reads one request from the input into the fields. */
    public void read(TsInput in) throws IOException {
        // Nothing is cleared first, so a field absent from the input keeps whatever value it held
        // before.
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(in.readTlv()));
            for (ASN1Encodable element : sequence) {
                ASN1TaggedObject field = ASN1TaggedObject.getInstance(element);
                switch (field.getTagNo()) {
                case 0:
                    // intValueExact throws ArithmeticException for a version outside int range;
                    // like a failed getInstance, it becomes the IOException below.
                    version = ASN1Integer.getInstance(field, true).intValueExact();
                    break;
                case 1:
                    negoTokens = NegoData.fromAsn1(field.getExplicitBaseObject());
                    break;
                case 2:
                    authInfo = ASN1OctetString.getInstance(field, true).getOctets();
                    break;
                case 3:
                    pubKeyAuth = ASN1OctetString.getInstance(field, true).getOctets();
                    break;
                case 4:
                    // NTSTATUS codes are sent as unsigned 32-bit numbers
                    errorCode = ASN1Integer.getInstance(field, true).getValue().longValue() & 0xFFFFFFFFL;
                    break;
                case 5:
                    clientNonce = ASN1OctetString.getInstance(field, true).getOctets();
                    break;
                // Unknown tags are skipped rather than rejected.
                default:
                    break;
                }
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new IOException("Invalid TSRequest", e);
        }
    }
}
