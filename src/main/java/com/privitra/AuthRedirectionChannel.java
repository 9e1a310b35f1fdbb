/*
 * Receives messages on an authentication-redirection virtual channel, has a RemoteGuardService
 * decrypt each payload, decodes the single call it carries and sends back an encrypted reply.
 * handleData checks the 24-byte channel header and gets the payload decrypted. It then walks the
 * DER fields into an AuthRedirectPayload and switches on the call ID read from the buffer body.
 * Each Kerberos call reads its arguments from a DataView in a fixed order, checks the supplied key
 * with validateKey, asks remoteGuard to encrypt, decrypt or checksum, and lays out a little-endian
 * response. Replies leave through sendResponse, which wraps and encrypts them, and then
 * sendPayload, which adds the channel header. remoteGuard and context are the shared state handed
 * to every remoteGuard call.
 */
package com.privitra;

import com.privitra.tools.DateUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.kerberos.internal.KerbLogonSubmitType;
import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.RemoteGuardCallId;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.rdp.RemoteGuardCallbackOperation;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Handles the auth redirection virtual channel. Each inbound message is a 24-byte header plus a
 * payload that remoteGuard decrypts. That payload is a DER sequence whose buffer holds one call.
 * Every handled call is answered through sendResponse, encrypted again by remoteGuard.
 */
public class AuthRedirectionChannel extends VirtualChannelHandler {
    /**
     * Shared by all instances. It carries FINE traces for the negotiate and checksum calls and
     * WARNING entries for rejected keys, failed calls and unknown call IDs, while the per-case
     * banners go to System.out instead.
     */
    private static final Logger logger = Logger.getLogger(AuthRedirectionChannel.class.getName());
    /**
     * Both directions start every message with these 4 bytes; handleData rejects anything else.
     */
    private static byte[] magic = new byte[]{(byte) 0xc8, (byte) 0xc3, (byte) 0xac, 0x4e};
    /**
     * Assigned only in the constructor. handleData tests it for null before doing anything else,
     * and sendResponse and validateKey are reached only from inside that test, so they use it
     * without a check of their own.
     */
    private RemoteGuardService remoteGuard;
    /**
     * Passed unchanged to every remoteGuard call in this class; nothing in this class assigns it.
     */
    public SecurityContext context;

    /**
     * A null service is accepted and turns handleData into a no-op. A non-null one serves every
     * decrypt, encrypt, checksum and key check in this class.
     */
    public AuthRedirectionChannel(RemoteGuardService remoteGuard) {
        this.remoteGuard = remoteGuard;
    }

    /**
     * Being final, the method cannot be overridden, so every instance and subclass reports this
     * same constant name.
     */
    @Override
    public final String getChannelName() {
        return "Microsoft::Windows::RDS::AuthRedirection";
    }

    /**
     * Handles one complete inbound message. The header check, decryption and DER parsing must
     * succeed in that order, and a failure in any of them leaves as IOException before a call is
     * dispatched. Each handled case sends one response and returns, so a message produces at most
     * one reply.
     */
    @Override
    public final void handleData(DataView view) throws IOException, CryptoException {
        // With no remoteGuard, incoming data is dropped with neither a reply nor an error.
        if (this.remoteGuard != null) {
            // Inbound messages carry a 24-byte header matching what sendPayload writes: 4 magic
            // bytes, two 32-bit words, 4 bytes and 8 bytes. Only the magic is checked. The length
            // word is ignored, and everything after byte 24 is taken as the encrypted payload.
            byte[] header = view.getBytes(4);
            // Arrays.equals compares contents, so all 4 bytes must match magic in the same order.
            if (!Arrays.equals(magic, header)) {
                throw new IOException("Unmatched protocol magic");
            }

            // The two words and the 12 bytes after them are read only to move the position to byte
            // 24, and their values are dropped.
            view.getLittleEndian32();
            view.getLittleEndian32();
            view.getBytes(4);
            view.getBytes(8);
            // getEnd minus getPosition is the rest of the message, so a 124-byte message leaves
            // 100 bytes for decryption.
            byte[] encryptedPayload = view.getBytes(view.getEnd() - view.getPosition());
            byte[] payloadData;
            // A null or empty decryption result ends the message with an IOException before any
            // parsing.
            if ((payloadData = this.remoteGuard.processRemoteGuardData(encryptedPayload, this.context, RemoteGuardCallbackOperation.RG_CB_OPT_DEC_PAYLOAD, null, null, null)) == null || payloadData.length == 0) {
                throw new IOException("Failed to decrypt the payload received within auth redirection channel");
            }

            // Its fields are filled only by the tags found below. A tag that is absent from the
            // sequence leaves its field as AuthRedirectPayload sets it.
            AuthRedirectPayload payload = new AuthRedirectPayload();

            try {
                // Top-level fields are context tags. Tag 2 carries the call buffer and tag 3 the
                // ticket data, and tags above 3 are skipped. A repeated tag overwrites the earlier
                // value.
                Enumeration elements = AsnSequence.parse(payloadData).elements();

                while (elements.hasMoreElements()) {
                    AsnTagged tag;
                    // Each handled case ends with continue, except tag 1, whose break leaves the
                    // switch and runs the two name-decoding lines after it. Tag 1 is the only path
                    // to those lines.
                    switch ((tag = AsnTaggedFactory.from(elements.nextElement())).tagNo) {
                        case 0:
                            // Tag 0 sets packageType, which nothing later in this method reads.
                            // The catch below turns UnknownValueException into IOException.
                            payload.packageType = KerbLogonSubmitType.fromValue(AsnInteger.from(tag).getValue().intValue());
                            continue;
                        case 1:
                            // Here break is used instead of continue, and that is what sends tag 1
                            // to the UTF-16LE decoding after the switch.
                            break;
                        case 2: {
                            byte[] bufferData = ((AsnOctetString) AsnTaggedContent.unwrap(tag)).octets;
                            // A fresh PayloadBuffer replaces any buffer built from an earlier tag
                            // 2, so only the last one is dispatched.
                            payload.buffer = new PayloadBuffer();
                            PayloadBuffer buffer = payload.buffer;
                            DataView bufferView = new DataView(bufferData);
                            // Buffer layout: a 16-byte header that must equal HEADER_MAGIC, an
                            // 8-byte client time, an 8-byte server time, then the body from byte
                            // 32 to the end.
                            buffer.header = bufferView.getBytes(16);
                            // The IOException thrown on a mismatch is caught below and wrapped in
                            // another IOException, so the message is dropped before dispatch.
                            if (!Arrays.equals(buffer.header, PayloadBuffer.HEADER_MAGIC)) {
                                throw new IOException("Failed to parse received payload buffer header");
                            }

                            // Both times are stored on the buffer, but nothing later in handleData
                            // reads them; only body drives the call.
                            buffer.clientTime = new ClientTime(bufferView.getBytes(8));
                            buffer.serverTime = new ServerTime(bufferView.getBytes(8));
                            // The body is everything after byte 32. A 40-byte buffer yields an
                            // 8-byte body, and a buffer of exactly 32 bytes gives an empty one.
                            buffer.body = bufferView.getAvailableBytes();
                            continue;
                        }
                        case 3:
                            payload.ticketData = ((AsnOctetString) AsnTaggedContent.unwrap(tag)).octets;
                            continue;
                        default:
                            continue;
                    }

                    // Only tag 1 arrives here. UTF-16LE uses two bytes per character here, so 16
                    // bytes decode to an 8-character name such as Kerberos.
                    byte[] nameData = ((AsnOctetString) AsnTaggedContent.unwrap(tag)).octets;
                    payload.packageName = new String(nameData, StandardCharsets.UTF_16LE);
                }
            } catch (IOException | UnknownValueException e) {
                // Parse failures and the buffer header mismatch both leave as a single
                // IOException, with the original exception kept as its cause.
                throw new IOException(e);
            }

            // Without a name the payload is treated as Kerberos. This name picks the body layout
            // below and is echoed in every response, so the reply goes back under the package it
            // came from.
            if (payload.packageName == null) {
                payload.packageName = "Kerberos";
            }

            String packageName = payload.packageName;
            // Because equalsIgnoreCase is used, "kerberos" and "KERBEROS" also count, and the
            // defaulted name always counts. isKerberos only decides how many prefix bytes come
            // before the call ID.
            boolean isKerberos = "Kerberos".equalsIgnoreCase(packageName);
            PayloadBuffer payloadBuffer;
            // A payload without tag 2 has nothing to dispatch and ends with an IOException.
            if ((payloadBuffer = payload.buffer) == null) {
                throw new IOException("Buffer missed in the payload of RDPEAR message");
            } else {
                byte[] body = payloadBuffer.body;
                DataView input;
                (input = new DataView(body)).getBytes(4);
                // Every body starts with 4 skipped bytes, and Kerberos bodies have 4 more. The
                // call ID therefore sits at offset 8 for Kerberos and at offset 4 for any other
                // package.
                if (isKerberos) {
                    input.getBytes(4);
                }

                int callIdValue;
                // The raw callIdValue and callFlags are kept so that every response echoes exactly
                // what arrived.
                RemoteGuardCallId callId = RemoteGuardCallId.fromValue(callIdValue = input.getLittleEndian16());
                // The flags follow the 16-bit call ID. When a case starts reading its own
                // arguments, input is at offset 12 for Kerberos and offset 8 otherwise.
                int callFlags = input.getLittleEndian16();
                // Each Kerberos case catches its own IOException, logs it and returns without a
                // reply. Failures before this switch, and CryptoException from sendResponse, reach
                // the caller instead.
                switch (callId) {
                    // Sends a fixed 24-byte reply: 4 + 2 + 2 + 4 + 2 + 2 + 4 + 4 bytes. maxVersion
                    // is only logged and does not shape the reply.
                    case NTLM_NEGOTIATE_VERSION: {
                        System.out.println("==== Process RDPEAR NTLM_NEGOTIATE_VERSION");
                        long maxVersion = input.getLittleEndian32();
                        logger.fine(new StringBuilder("Process RDPEAR negotiate version with package name").append(packageName).append(", maxVersion = ").append(maxVersion).toString());
                        // The trailing word is optional and is read only when at least 4 bytes
                        // remain.
                        if (input.getAvailableLen() >= 4) {
                            // This optional word is consumed and dropped; nothing reads input
                            // after it.
                            input.getBytes(4);
                        }

                        DataView response;
                        (response = new DataView(24)).setLittleEndian32(131072);
                        // In this reply the call ID comes right after the first word, whereas the
                        // Kerberos replies below put a zero word between the two.
                        response.setLittleEndian16(callIdValue);
                        response.setLittleEndian16(0);
                        response.setLittleEndian32(0);
                        response.setLittleEndian16(callFlags);
                        response.setLittleEndian16(0);
                        response.setLittleEndian32(0);
                        response.setLittleEndian32(0);
                        response.markEnd();
                        this.sendResponse(response, packageName);
                        // Every case returns after sending, so control never reaches a later case.
                        return;
                    }
                    // The single 32-bit argument is read and dropped. The reply is again 24 bytes,
                    // 4 + 4 + 2 + 2 + 4 + 2 + 2 + 4, and every value in it is constant except the
                    // echoed call ID and flags.
                    case KERB_NEGOTIATE_VERSION: {
                        input.getLittleEndian32();
                        System.out.println("==== Process RDPEAR KERB_NEGOTIATE_VERSION");
                        DataView response;
                        (response = new DataView(24)).setLittleEndian32(131072);
                        response.setLittleEndian32(0);
                        response.setLittleEndian16(callIdValue);
                        response.setLittleEndian16(0);
                        response.setLittleEndian32(0);
                        response.setLittleEndian16(callFlags);
                        response.setLittleEndian16(0);
                        response.setLittleEndian32(0);
                        response.markEnd();
                        this.sendResponse(response, packageName);
                        return;
                    }
                    // Builds an authenticator from the request's names, realm and optional blocks
                    // and returns it encrypted under the supplied key. An IOException from
                    // parsing, from building a name or realm, or from the key check ends the call
                    // with a log entry and no reply.
                    case KERB_CREATE_AP_REQ_AUTHENTICATOR:
                        System.out.println("==== Process RDPEAR KERB_CREATE_AP_REQ_AUTHTICATOR");

                        try {
                            // The 4 bytes before version and the 12 bytes after it are skipped
                            // unread; only version is kept.
                            input.getBytes(4);
                            long version = input.getLittleEndian32();
                            input.getBytes(4);
                            input.getBytes(4);
                            input.getBytes(4);
                            // These three flags decide which optional blocks follow the realm. The
                            // blocks are read in the order subkey, auth data, extra data; reading
                            // them in any other order misaligns every later field.
                            boolean hasSubkey = (int) input.getLittleEndian32() != 0;
                            boolean hasAuthData = (int) input.getLittleEndian32() != 0;
                            boolean hasExtraData = (int) input.getLittleEndian32() != 0;
                            // The key usage for the encryption below comes from the request here.
                            KeyUsage keyUsage = KeyUsage.fromValue((int) input.getLittleEndian32());
                            input.getBytes(4);
                            // Key type and length are 32-bit words cast to int, and the length
                            // decides how many key bytes are read next.
                            int keyType = (int) input.getLittleEndian32();
                            int keyLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            // Padding after a variable-length field is skipped only when enough
                            // bytes remain, so a field that ends the body needs no padding.
                            byte[] keyData = input.getBytes(keyLength);
                            // The key object is built before validation, but validateKey receives
                            // only the raw keyData bytes and never the key type.
                            KerberosKey key = new KerberosKey(KeyType.fromValue(keyType), keyData);
                            int keyPadding;
                            if ((keyPadding = ByteUtil.paddingNeeded(keyLength, 4)) > 0 && input.getAvailableLen() >= keyPadding) {
                                input.getBytes(keyPadding);
                            }

                            // Every Kerberos call checks its key with remoteGuard before using it.
                            // On rejection it logs and returns, and no reply is sent for that
                            // call.
                            if (!this.validateKey(keyData)) {
                                logger.warning("WARNING: received TGT key was changed, authRedirection channel is closed for security reason.");
                                return;
                            }

                            // All names share the one nameType read here. nameCount is 16-bit, so
                            // at most 65535 names. A count of zero leaves the request without a
                            // principal.
                            int nameType = input.getLittleEndian16();
                            int nameCount = input.getLittleEndian16();
                            // After the count come 4 skipped bytes and a skipped word, and then
                            // the first name entry.
                            input.getBytes(4);
                            input.getLittleEndian32();
                            // The array is sized from the count before any entry is read. Every
                            // slot is therefore filled by the loop, or the call aborts.
                            KerberosName[] names = new KerberosName[nameCount];
                            int index = 0;

                            // index advances only after a name is built, so one failing
                            // KerberosName aborts the whole call through IOException.
                            while (index < nameCount) {
                                // Every name entry has the same shape: a skipped 16-bit field, a
                                // 16-bit length, 4 skipped bytes and three skipped words, then a
                                // string of that length.
                                input.getLittleEndian16();
                                int nameLength = input.getLittleEndian16();
                                input.getBytes(4);
                                input.getLittleEndian32();
                                input.getLittleEndian32();
                                input.getLittleEndian32();
                                String name = input.getUnicodeString(nameLength);

                                try {
                                    names[index] = new KerberosName(nameType, name);
                                    ++index;
                                } catch (ForwardDvcException e) {
                                    throw new IOException(e);
                                }
                            }

                            // The realm is encoded like a single name entry, with its own 16-bit
                            // length in front of the string.
                            input.getLittleEndian16();
                            int realmLength = input.getLittleEndian16();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            input.getLittleEndian32();
                            input.getLittleEndian32();
                            String realmName = input.getUnicodeString(realmLength);
                            KerberosRealm realm;

                            try {
                                // A failing KerberosRealm is wrapped in IOException just like a
                                // failing name, so it also ends the call without a reply.
                                realm = new KerberosRealm(realmName);

                                // Every name gets the same realm object.
                                for (int nameIndex = 0; nameIndex < names.length; ++nameIndex) {
                                    names[nameIndex].realm = realm;
                                }
                            } catch (ForwardDvcException e) {
                                throw new IOException(e);
                            }

                            // This 64-bit value sits between the realm and the optional blocks. It
                            // is read and dropped, but it must be consumed before any of those
                            // blocks.
                            input.getLittleEndian64();
                            KerberosKey subkey = null;
                            if (hasSubkey) {
                                // The subkey block repeats the main key's layout: 4 skipped bytes,
                                // type, length, 4 skipped bytes, a skipped word, then the data and
                                // optional padding.
                                input.getBytes(4);
                                KeyType subkeyType = KeyType.fromValue((int) input.getLittleEndian32());
                                int subkeyLength = (int) input.getLittleEndian32();
                                input.getBytes(4);
                                input.getLittleEndian32();
                                byte[] subkeyData = input.getBytes(subkeyLength);
                                int subkeyPadding;
                                if ((subkeyPadding = ByteUtil.paddingNeeded(subkeyLength, 4)) > 0 && input.getAvailableLen() >= subkeyPadding) {
                                    input.getBytes(subkeyPadding);
                                }

                                subkey = new KerberosKey(subkeyType, subkeyData);
                            }

                            AuthDataList authData = null;
                            if (hasAuthData) {
                                // The auth data bytes are preceded by a skipped word, the 32-bit
                                // length, 4 skipped bytes and another skipped word.
                                input.getLittleEndian32();
                                int authDataLength = (int) input.getLittleEndian32();
                                input.getBytes(4);
                                input.getLittleEndian32();
                                byte[] authDataBytes = input.getBytes(authDataLength);
                                authData = new AuthDataList();
                                // Auth data is a DER SEQUENCE of entries, each a SEQUENCE holding
                                // [0] type and [1] value. Other tags are ignored, and missing
                                // fields keep their defaults. Padding is skipped only after all
                                // entries are parsed, since authDataLength already took the bytes.
                                AsnSequence authDataSequence = AsnSequence.parse(authDataBytes);
                                Enumeration entries = authDataSequence.elements();

                                while (entries.hasMoreElements()) {
                                    // Each element must itself be a sequence, because
                                    // AsnSequence.from is applied to it directly.
                                    AsnSequence entrySequence = AsnSequence.from(entries.nextElement());
                                    AuthDataEntry entry = new AuthDataEntry();
                                    Enumeration fields = entrySequence.elements();

                                    while (fields.hasMoreElements()) {
                                        AsnTagged fieldTag;
                                        switch ((fieldTag = AsnTaggedFactory.from(fields.nextElement())).tagNo) {
                                            case 0:
                                                entry.type = AsnInteger.from(fieldTag).getValue().intValue();
                                                break;
                                            case 1:
                                                entry.value = ((AsnOctetString) AsnTaggedContent.unwrap(fieldTag)).octets;
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // An entry is added even when it had neither tag, so it keeps
                                    // whatever defaults AuthDataEntry gives it.
                                    authData.entries.add(entry);
                                }

                                int authDataPadding;
                                if ((authDataPadding = ByteUtil.paddingNeeded(authDataLength, 4)) > 0 && input.getAvailableLen() >= authDataPadding) {
                                    input.getBytes(authDataPadding);
                                }
                            }

                            Checksum extraData = null;
                            if (hasExtraData) {
                                // The extra data block has the same four-field prefix as the auth
                                // data before its bytes.
                                input.getLittleEndian32();
                                int extraDataLength = (int) input.getLittleEndian32();
                                input.getBytes(4);
                                input.getLittleEndian32();
                                byte[] extraDataBytes = input.getBytes(extraDataLength);
                                // At most one Checksum is built per request, since extra data
                                // holds a single sequence.
                                extraData = new Checksum();
                                // Extra data is a single SEQUENCE holding [0] type and [1] value;
                                // other tags are ignored.
                                Enumeration fields = (AsnSequence.parse(extraDataBytes)).elements();

                                while (fields.hasMoreElements()) {
                                    AsnTagged fieldTag;
                                    switch ((fieldTag = AsnTaggedFactory.from(fields.nextElement())).tagNo) {
                                        case 0:
                                            extraData.type = AsnInteger.from(fieldTag).getValue().intValue();
                                            break;
                                        case 1:
                                            extraData.value = ((AsnOctetString) AsnTaggedContent.unwrap(fieldTag)).octets;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                int extraDataPadding;
                                if ((extraDataPadding = ByteUtil.paddingNeeded(extraDataLength, 4)) > 0 && input.getAvailableLen() >= extraDataPadding) {
                                    input.getBytes(extraDataPadding);
                                }
                            }

                            AuthRequest request;
                            (request = new AuthRequest()).messageType = 5;
                            // version was read with getLittleEndian32 and is narrowed to int here.
                            request.version = (int) version;
                            // principal, subkey, authData and extraData are set only when present,
                            // so absent ones keep the AuthRequest defaults.
                            if (names.length > 0) {
                                // Only the first name becomes the principal. Any further names
                                // were given the realm above but are not put on the request.
                                request.principal = names[0];
                            }

                            // realm is always parsed, so it is set even when nameCount is zero.
                            request.realm = realm;
                            CurrentTime now;
                            // The response header carries this 64-bit timestamp, converted from
                            // the same now that goes into the request.
                            long timestamp = DateUtil.convertToWin32EpochTime((now = CurrentTime.now()).seconds);
                            // The same now supplies request.time, the microseconds field and the
                            // response timestamp, so all three agree.
                            request.time = now;
                            // Worked example: seconds 1234567 and micros 89 give 567 * 1000 + 89 =
                            // 567089.
                            request.microseconds = (int) (now.seconds % 1000L * 1000L) + now.micros;
                            if (subkey != null) {
                                request.subkey = subkey;
                            }

                            if (authData != null) {
                                request.authData = authData;
                            }

                            if (extraData != null) {
                                request.extraData = extraData;
                            }

                            byte[] encrypted;
                            // dataPadding depends on the encrypted length, so it can only be
                            // computed after encryption.
                            int dataPadding = ByteUtil.paddingNeeded((encrypted = this.remoteGuard.processRemoteGuardData(request.toBytes(), this.context, RemoteGuardCallbackOperation.RG_CB_OPT_ENC_DATA_WITH_KEY, key, keyUsage, null)).length, 4);
                            // For example, 100 encrypted bytes with a dataPadding of 0 give length
                            // 52 + 100 + 0 + 4 = 156 before alignPadding is added.
                            int length;
                            // Size works out as the 20-byte Kerberos header, a zero word (24), an
                            // 8-byte timestamp (32), and five 32-bit words (52). Then come the
                            // encrypted data, its dataPadding, and a trailing zero word (+4).
                            // alignPadding is then computed on that total with a multiple of 8.
                            int alignPadding = ByteUtil.paddingNeeded(length = 52 + encrypted.length + dataPadding + 4, 8);
                            DataView response;
                            (response = new DataView(length + alignPadding)).setLittleEndian32(131072);
                            // With this zero word, the first 8 bytes match every other Kerberos
                            // reply in this class.
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callIdValue);
                            response.setLittleEndian16(0);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callFlags);
                            response.setLittleEndian16(0);
                            response.setLittleEndian32(0);
                            // The timestamp fills bytes 24 to 31. No other reply in this class has
                            // a time field.
                            response.setLittleEndian64(timestamp);
                            // From here the view holds a fixed 6, the encrypted length, a fixed
                            // 131076, a zero word and the length again; these are the five words
                            // counted in the 52.
                            response.setLittleEndian32(6);
                            response.setLittleEndian32(encrypted.length);
                            response.setLittleEndian32(131076);
                            response.setLittleEndian32(0);
                            response.setLittleEndian32(encrypted.length);
                            // The encrypted bytes start at offset 52 and are written exactly as
                            // remoteGuard returned them.
                            response.setBytes(encrypted);
                            // Padding is skipped rather than written; the buffer size computed
                            // above already counts it.
                            response.skipPosition(dataPadding);
                            // This trailing zero word is the +4 in length.
                            response.setLittleEndian32(0);
                            response.skipPosition(alignPadding);
                            response.markEnd();
                            this.sendResponse(response, packageName);
                            return;
                        } catch (IOException e) {
                            // The exception is logged with its stack trace, and handleData then
                            // returns normally to its caller.
                            logger.log(Level.WARNING, "Create AP Request Authenticator", e);
                            return;
                        }
                    // Computes a checksum over the raw request body, using the supplied key and
                    // the requested checksum type, and returns it. In this call the request comes
                    // before the key in the body.
                    case KERB_COMPUTE_TGS_CHECKSUM:
                        System.out.println("==== Process RDPEAR KERB_COMPUTE_TGS_CHECKSUM");

                        try {
                            // Two 4-byte fields come before the checksum type and are skipped.
                            input.getBytes(4);
                            input.getBytes(4);
                            ChecksumType checksumType = ChecksumType.fromValue((int) input.getLittleEndian32());
                            logger.fine("Process RDPEAR ComputeTgsChecksum, checksumType = " + checksumType);
                            // The word after the checksum type is dropped, and the request length
                            // follows it.
                            input.getLittleEndian32();
                            // The request body is kept as raw bytes and is not parsed.
                            int requestLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] requestBody = input.getBytes(requestLength);
                            int requestPadding;
                            if ((requestPadding = ByteUtil.paddingNeeded(requestLength, 4)) > 0 && input.getAvailableLen() >= requestPadding) {
                                input.getBytes(requestPadding);
                            }

                            input.getBytes(4);
                            int keyType = (int) input.getLittleEndian32();
                            int keyLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] keyData = input.getBytes(keyLength);
                            // The key block has the same layout in every Kerberos call: a skipped
                            // word, type, length, a skipped word and a skipped 32-bit value, then
                            // the key bytes and optional padding.
                            KerberosKey key = new KerberosKey(KeyType.fromValue(keyType), keyData);
                            int keyPadding;
                            if ((keyPadding = ByteUtil.paddingNeeded(keyLength, 4)) > 0 && input.getAvailableLen() >= keyPadding) {
                                input.getBytes(keyPadding);
                            }

                            // The key check comes after the whole body has been read, so malformed
                            // input fails with IOException before remoteGuard ever sees the key.
                            if (!this.validateKey(keyData)) {
                                logger.warning("WARNING: received TGT key was changed, authRedirection channel is closed for security reason.");
                                return;
                            }

                            byte[] checksum;
                            // The checksum covers the raw request body and uses the requested
                            // checksum type; no key usage is passed.
                            int dataPadding = ByteUtil.paddingNeeded((checksum = this.remoteGuard.processRemoteGuardData(requestBody, this.context, RemoteGuardCallbackOperation.RG_CB_OPT_COMP_TGS_CHSUM, key, null, checksumType)).length, 4);
                            // For example, a 12-byte checksum with a dataPadding of 0 gives length
                            // 36 + 12 + 0 = 48 before alignPadding.
                            int length;
                            // 36 = the 20-byte header (4+4+2+2+4+2+2) plus four 32-bit words.
                            // Unlike the authenticator reply, there is no timestamp and no
                            // trailing zero word.
                            int alignPadding = ByteUtil.paddingNeeded(length = 36 + checksum.length + dataPadding, 8);
                            DataView response;
                            (response = new DataView(length + alignPadding)).setLittleEndian32(131072);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callIdValue);
                            response.setLittleEndian16(0);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callFlags);
                            response.setLittleEndian16(0);
                            // This is a fixed 8, where the authenticator and auth data replies
                            // write 6. It is followed by the checksum length, the fixed 131076 and
                            // the length again.
                            response.setLittleEndian32(8);
                            response.setLittleEndian32(checksum.length);
                            response.setLittleEndian32(131076);
                            response.setLittleEndian32(checksum.length);
                            // The checksum starts at byte 36, right after the four words.
                            response.setBytes(checksum);
                            response.skipPosition(dataPadding);
                            response.skipPosition(alignPadding);
                            response.markEnd();
                            this.sendResponse(response, packageName);
                            return;
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "Compute TGS checksum", e);
                            return;
                        }
                    // Decrypts the cipher of an encrypted KDC reply with the supplied key and the
                    // key usage given in the request, and returns the plaintext. The body type
                    // read first is echoed back in the reply.
                    case KERB_UNPACK_KDC_REPLY_BODY:
                        System.out.println("==== Process RDPEAR KERB_UNPACK_KDC_REPLY_BODY");

                        try {
                            // Two 4-byte fields lead the arguments, and then comes the
                            // optional-data flag.
                            input.getBytes(4);
                            input.getBytes(4);
                            // hasOptionalData only controls whether an optional block after the
                            // key is consumed; its contents are discarded.
                            boolean hasOptionalData = (int) input.getLittleEndian32() != 0;
                            int bodyType = (int) input.getLittleEndian32();
                            KeyUsage keyUsage = KeyUsage.fromValue((int) input.getLittleEndian32());
                            // A skipped word comes before the reply length.
                            input.getLittleEndian32();
                            int replyLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] replyData = input.getBytes(replyLength);
                            EncryptedData reply;
                            (reply = new EncryptedData()).parse(replyData);
                            // Only reply.cipher is used later. Because parsing happens before the
                            // padding and the key are read, a malformed reply ends the call before
                            // any key is built.
                            int replyPadding;
                            if ((replyPadding = ByteUtil.paddingNeeded(replyLength, 4)) > 0 && input.getAvailableLen() >= replyPadding) {
                                input.getBytes(replyPadding);
                            }

                            // Here the key block comes after the reply and has the same layout as
                            // in the other calls.
                            input.getBytes(4);
                            int keyType = (int) input.getLittleEndian32();
                            int keyLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] keyData = input.getBytes(keyLength);
                            KerberosKey key = new KerberosKey(KeyType.fromValue(keyType), keyData);
                            int keyPadding;
                            if ((keyPadding = ByteUtil.paddingNeeded(keyLength, 4)) > 0 && input.getAvailableLen() >= keyPadding) {
                                input.getBytes(keyPadding);
                            }

                            // This block has one more leading field than the others: 4 skipped
                            // bytes and a skipped word, then the length.
                            if (hasOptionalData) {
                                input.getBytes(4);
                                input.getLittleEndian32();
                                int optionalLength = (int) input.getLittleEndian32();
                                input.getBytes(4);
                                input.getLittleEndian32();
                                // These bytes are read only to move the position forward, and
                                // nothing keeps them.
                                input.getBytes(optionalLength);
                                int optionalPadding;
                                if ((optionalPadding = ByteUtil.paddingNeeded(optionalLength, 4)) > 0 && input.getAvailableLen() >= optionalPadding) {
                                    input.getBytes(optionalPadding);
                                }
                            }

                            // In this call the key is checked only after the optional block is
                            // consumed, so a short optional block ends the call before validation.
                            if (!this.validateKey(keyData)) {
                                logger.warning("WARNING: received TGT key was changed, authRedirection channel is closed for security reason.");
                                return;
                            }

                            byte[] decrypted;
                            // keyUsage is the value read from the request, unlike the AP reply
                            // decryption below, which uses a fixed usage.
                            int dataPadding = ByteUtil.paddingNeeded((decrypted = this.remoteGuard.processRemoteGuardData(reply.cipher, this.context, RemoteGuardCallbackOperation.RG_CB_OPT_DEC_DATA_WITH_KEY, key, keyUsage, null)).length, 4);
                            // For example, a 64-byte plaintext with a dataPadding of 0 gives
                            // length 40 + 64 + 0 = 104 before alignPadding.
                            int length;
                            // 40 = the 20-byte header, a zero word, then bodyType echoed from the
                            // request, the length, a fixed word and the length again.
                            int alignPadding = ByteUtil.paddingNeeded(length = 40 + decrypted.length + dataPadding, 8);
                            DataView response;
                            (response = new DataView(length + alignPadding)).setLittleEndian32(131072);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callIdValue);
                            response.setLittleEndian16(0);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callFlags);
                            response.setLittleEndian16(0);
                            response.setLittleEndian32(0);
                            // bodyType goes back unchanged at offset 24, where the other replies
                            // have a constant.
                            response.setLittleEndian32(bodyType);
                            response.setLittleEndian32(decrypted.length);
                            response.setLittleEndian32(131076);
                            response.setLittleEndian32(decrypted.length);
                            response.setBytes(decrypted);
                            response.skipPosition(dataPadding);
                            response.skipPosition(alignPadding);
                            response.markEnd();
                            this.sendResponse(response, packageName);
                            return;
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "Compute TGS checksum", e);
                            return;
                        }
                    // Encrypts the supplied auth data bytes with the key and the key usage given
                    // in the request, and returns the ciphertext. Here the key comes before the
                    // data.
                    case KERB_BUILD_ENCRYPTED_AUTH_DATA:
                        System.out.println("==== Process RDPEAR KERB_BUILD_ENCRYPTED_AUTH_DATA");

                        try {
                            // In this call the key usage comes first in the body, ahead of the
                            // key.
                            int keyUsageValue = (int) input.getLittleEndian32();
                            // Three 4-byte fields separate the key usage from the key type.
                            input.getBytes(4);
                            input.getBytes(4);
                            input.getBytes(4);
                            int keyType = (int) input.getLittleEndian32();
                            int keyLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] keyData = input.getBytes(keyLength);
                            KerberosKey key = new KerberosKey(KeyType.fromValue(keyType), keyData);
                            int keyPadding;
                            if ((keyPadding = ByteUtil.paddingNeeded(keyLength, 4)) > 0 && input.getAvailableLen() >= keyPadding) {
                                input.getBytes(keyPadding);
                            }

                            // Validation happens before the auth data block is read, so a rejected
                            // key leaves that block unread.
                            if (!this.validateKey(keyData)) {
                                logger.warning("WARNING: received TGT key was changed, authRedirection channel is closed for security reason.");
                                return;
                            }

                            // No padding is consumed after the auth data, because nothing else is
                            // read from the body.
                            input.getLittleEndian32();
                            int authDataLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            // The auth data is encrypted as received, without ASN.1 parsing.
                            byte[] authDataBytes = input.getBytes(authDataLength);
                            byte[] encrypted;
                            // The raw usage value read at the start of the body is converted only
                            // here, after the key check.
                            int dataPadding = ByteUtil.paddingNeeded((encrypted = this.remoteGuard.processRemoteGuardData(authDataBytes, this.context, RemoteGuardCallbackOperation.RG_CB_OPT_ENC_DATA_WITH_KEY, key, KeyUsage.fromValue(keyUsageValue), null)).length, 4);
                            int length;
                            // 36 is the 20-byte header plus four words: 6, the length, the fixed
                            // word and the length again. For example, 48 encrypted bytes with a
                            // dataPadding of 0 give 84.
                            int alignPadding = ByteUtil.paddingNeeded(length = 36 + encrypted.length + dataPadding, 8);
                            DataView response;
                            (response = new DataView(length + alignPadding)).setLittleEndian32(131072);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callIdValue);
                            response.setLittleEndian16(0);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callFlags);
                            response.setLittleEndian16(0);
                            response.setLittleEndian32(6);
                            response.setLittleEndian32(encrypted.length);
                            response.setLittleEndian32(131076);
                            response.setLittleEndian32(encrypted.length);
                            response.setBytes(encrypted);
                            response.skipPosition(dataPadding);
                            response.skipPosition(alignPadding);
                            response.markEnd();
                            this.sendResponse(response, packageName);
                            return;
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "Build Encrypted AuthData", e);
                            return;
                        }
                    // Decrypts the cipher of an AP reply with the supplied key and returns the
                    // plaintext. Unlike the KDC case, there is no body type, no optional block and
                    // no usage argument.
                    case KERB_DECRYPT_AP_REPLY:
                        System.out.println("==== Process RDPEAR KERB_DECRYPT_AP_REPLY");

                        try {
                            // Two 4-byte fields and a skipped word come before the reply length.
                            input.getBytes(4);
                            input.getBytes(4);
                            input.getLittleEndian32();
                            int replyLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] replyData = input.getBytes(replyLength);
                            EncryptedData reply;
                            (reply = new EncryptedData()).parse(replyData);
                            int replyPadding;
                            if ((replyPadding = ByteUtil.paddingNeeded(replyLength, 4)) > 0 && input.getAvailableLen() >= replyPadding) {
                                input.getBytes(replyPadding);
                            }

                            // The key block follows the reply, laid out as in the other calls.
                            input.getBytes(4);
                            int keyType = (int) input.getLittleEndian32();
                            int keyLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] keyData = input.getBytes(keyLength);
                            KerberosKey key = new KerberosKey(KeyType.fromValue(keyType), keyData);
                            int keyPadding;
                            if ((keyPadding = ByteUtil.paddingNeeded(keyLength, 4)) > 0 && input.getAvailableLen() >= keyPadding) {
                                input.getBytes(keyPadding);
                            }

                            if (!this.validateKey(keyData)) {
                                logger.warning("WARNING: received TGT key was changed, authRedirection channel is closed for security reason.");
                                return;
                            }

                            byte[] decrypted;
                            // Key usage is fixed at AP_REP_ENCPART here rather than read from the
                            // request.
                            int dataPadding = ByteUtil.paddingNeeded((decrypted = this.remoteGuard.processRemoteGuardData(reply.cipher, this.context, RemoteGuardCallbackOperation.RG_CB_OPT_DEC_DATA_WITH_KEY, key, KeyUsage.AP_REP_ENCPART, null)).length, 4);
                            int length;
                            // 36 is the 20-byte header plus four words: 50, the length, the fixed
                            // word and the length again. For example, 32 decrypted bytes with a
                            // dataPadding of 0 give 68.
                            int alignPadding = ByteUtil.paddingNeeded(length = 36 + decrypted.length + dataPadding, 8);
                            DataView response;
                            (response = new DataView(length + alignPadding)).setLittleEndian32(131072);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callIdValue);
                            response.setLittleEndian16(0);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callFlags);
                            response.setLittleEndian16(0);
                            // A fixed 50 sits where the KDC reply case writes the echoed body
                            // type.
                            response.setLittleEndian32(50);
                            response.setLittleEndian32(decrypted.length);
                            response.setLittleEndian32(131076);
                            response.setLittleEndian32(decrypted.length);
                            response.setBytes(decrypted);
                            response.skipPosition(dataPadding);
                            response.skipPosition(alignPadding);
                            response.markEnd();
                            this.sendResponse(response, packageName);
                            return;
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "Compute TGS checksum", e);
                            return;
                        }
                    // Takes an AP reply and a plaintext part and encrypts the part with the
                    // supplied key. The result becomes the reply's enc-part, and the reply is
                    // returned re-encoded in DER.
                    case KERB_PACK_AP_REPLY:
                        System.out.println("==== Process RDPEAR KERB_PACK_AP_REPLY");

                        try {
                            // Three 4-byte fields and a skipped word lead to the reply length.
                            input.getBytes(4);
                            input.getBytes(4);
                            input.getBytes(4);
                            input.getLittleEndian32();
                            int replyLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] replyData = input.getBytes(replyLength);
                            KerberosApReply apReply = new KerberosApReply();
                            try {
                                // decodeBody provides the protocolVersion and messageType used
                                // when re-encoding. A KerberosException becomes IOException so
                                // that the catch below handles it.
                                apReply.decodeBody(replyData);
                            } catch (KerberosException e) {
                                throw new IOException(e);
                            }

                            int replyPadding;
                            if ((replyPadding = ByteUtil.paddingNeeded(replyLength, 4)) > 0 && input.getAvailableLen() >= replyPadding) {
                                input.getBytes(replyPadding);
                            }

                            // The part block has a skipped word, its length, 4 skipped bytes and
                            // another skipped word before the data.
                            input.getLittleEndian32();
                            int partLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] partData = input.getBytes(partLength);
                            int partPadding;
                            if ((partPadding = ByteUtil.paddingNeeded(partLength, 4)) > 0 && input.getAvailableLen() >= partPadding) {
                                input.getBytes(partPadding);
                            }

                            // In this call the key comes last, after both data blocks.
                            input.getBytes(4);
                            int keyType = (int) input.getLittleEndian32();
                            int keyLength = (int) input.getLittleEndian32();
                            input.getBytes(4);
                            input.getLittleEndian32();
                            byte[] keyData = input.getBytes(keyLength);
                            KerberosKey key = new KerberosKey(KeyType.fromValue(keyType), keyData);
                            int keyPadding;
                            if ((keyPadding = ByteUtil.paddingNeeded(keyLength, 4)) > 0 && input.getAvailableLen() >= keyPadding) {
                                input.getBytes(keyPadding);
                            }

                            if (!this.validateKey(keyData)) {
                                logger.warning("WARNING: received TGT key was changed, authRedirection channel is closed for security reason.");
                                return;
                            }

                            // The part is encrypted under AP_REP_ENCPART and the result parsed as
                            // an EncryptedData. That EncryptedData then replaces the enc-part parsed from the
                            // request before re-encoding.
                            byte[] encryptedPart = this.remoteGuard.processRemoteGuardData(partData, this.context, RemoteGuardCallbackOperation.RG_CB_OPT_ENC_DATA_WITH_KEY, key, KeyUsage.AP_REP_ENCPART, null);
                            EncryptedData reply;
                            (reply = new EncryptedData()).parse(encryptedPart);
                            // The enc-part decoded from the request is dropped here, while pvno
                            // and msgType keep their decoded values.
                            apReply.encryptedAuthPart = reply;
                            byte[] encodedReply;
                            try {
                                // [APPLICATION msgType] SEQUENCE { [0] pvno, [1] msgType, [2] enc-part }
                                DerWriter versionWriter;
                                (versionWriter = new DerWriter()).writeInteger(BigInteger.valueOf(apReply.protocolVersion));
                                // Each field is first written as a DER INTEGER and then wrapped in
                                // an explicit tag. The byte -128 is 0x80, the DER context-specific
                                // class bits.
                                DerWriter fieldsWriter;
                                (fieldsWriter = new DerWriter()).writeTagged(DerTag.build((byte) -128, true, (byte) 0), versionWriter);
                                DerWriter typeWriter;
                                (typeWriter = new DerWriter()).writeInteger(BigInteger.valueOf(apReply.messageType));
                                fieldsWriter.writeTagged(DerTag.build((byte) -128, true, (byte) 1), typeWriter);
                                // Always true here, since the enc-part was set to a new EncryptedData just
                                // above, so [2] is always written.
                                if (apReply.encryptedAuthPart != null) {
                                    fieldsWriter.writeTagged(DerTag.build((byte) -128, true, (byte) 2), apReply.encryptedAuthPart.encode());
                                }

                                // The three tagged fields are wrapped in a universal SEQUENCE, tag
                                // byte 48 (0x30), and then in an application-class tag, 64 (0x40),
                                // whose number is messageType.
                                DerWriter sequenceWriter;
                                (sequenceWriter = new DerWriter()).writeTagged((byte) 48, fieldsWriter);
                                DerWriter applicationWriter;
                                (applicationWriter = new DerWriter()).writeTagged(DerTag.build((byte) 64, true, (byte) apReply.messageType), sequenceWriter);
                                encodedReply = applicationWriter.toByteArray();
                            } catch (Exception e) {
                                throw new IOException(e);
                            }

                            // Here the padding is computed on the DER encoding itself, because the
                            // reply carries no remoteGuard output directly.
                            int dataPadding = ByteUtil.paddingNeeded(encodedReply.length, 4);
                            int length;
                            // 32 = the 20-byte header plus three 32-bit words: the size, a fixed
                            // word and the size again.
                            int alignPadding = ByteUtil.paddingNeeded(length = 32 + encodedReply.length + dataPadding, 8);
                            // For example, a 100-byte encoded reply with a dataPadding of 0 gives
                            // length 32 + 100 + 0 = 132 before alignPadding.
                            DataView response;
                            (response = new DataView(length + alignPadding)).setLittleEndian32(131072);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callIdValue);
                            response.setLittleEndian16(0);
                            response.setLittleEndian32(0);
                            response.setLittleEndian16(callFlags);
                            response.setLittleEndian16(0);
                            // This reply has no type word, so the length comes straight after the
                            // 20-byte header.
                            response.setLittleEndian32(encodedReply.length);
                            response.setLittleEndian32(131076);
                            response.setLittleEndian32(encodedReply.length);
                            response.setBytes(encodedReply);
                            response.skipPosition(dataPadding);
                            response.skipPosition(alignPadding);
                            response.markEnd();
                            this.sendResponse(response, packageName);
                            return;
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "Compute TGS checksum", e);
                            return;
                        }
                    // Unknown call IDs get no reply; the body is logged at WARNING instead.
                    default:
                        // callIdValue is logged because it is the raw number read from the body.
                        logger.warning(new StringBuilder("WARNING: Received a RDPEAR message with an unsupported callID \"").append(callIdValue).append("\"").toString());
                        // After logging, handleData returns normally, so the caller sees no
                        // exception for an unsupported call.
                        input.logContent(logger, Level.WARNING, "Payload Input");
                }
            }
        }
    }

    /**
     * Wraps the response in a PayloadBuffer and an AuthRedirectPayload carrying packageName.
     * remoteGuard then encrypts it, and sendPayload adds the 24-byte channel header.
     */
    private void sendResponse(DataView view, String packageName) throws IOException, CryptoException {
        // The response view's data becomes the payload body. packageName is attached so the reply
        // goes back under the package the request came from.
        PayloadBuffer buffer = new PayloadBuffer(view.getData());
        byte[] payload = new AuthRedirectPayload(buffer, packageName).toBytes();
        // Encryption uses RG_CB_OPT_ENC_PAYLOAD with no key, usage or checksum type, which mirrors
        // the RG_CB_OPT_DEC_PAYLOAD decryption at the start of handleData.
        this.sendPayload(this.remoteGuard.processRemoteGuardData(payload, this.context, RemoteGuardCallbackOperation.RG_CB_OPT_ENC_PAYLOAD, null, null, null));
    }

    /**
     * Asks remoteGuard to check a received key. Exactly one result byte is expected: 0 and 2
     * accept the key, 1 rejects it, and any other byte throws IOException. A null result, or one
     * of any other length, rejects the key.
     */
    private boolean validateKey(byte[] keyData) throws IOException {
        byte[] result;
        if ((result = this.remoteGuard.processRemoteGuardData(keyData, this.context, RemoteGuardCallbackOperation.RG_CB_OPT_VALID_ENCED_KEY, null, null, null)) != null && result.length == 1) {
            // result[0] is a signed byte, so a value such as 0xFF arrives as -1 and falls to the
            // default case.
            switch (result[0]) {
                case 0:
                    return true;
                case 1:
                    return false;
                case 2:
                    return true;
                default:
                    throw new IOException("Unknown result of Validating Encryption Key");
            }
        } else {
            return false;
        }
    }

    /**
     * The header mirrors what handleData reads. It holds the magic, the payload length as 32 bits,
     * two zero words and a zero 64-bit value: 4+4+4+4+8 = 24 bytes, hence the 24 + payload.length
     * buffer.
     */
    private void sendPayload(byte[] payload) throws IOException, CryptoException {
        // For example, a 100-byte encrypted payload gives a 124-byte view whose length word is
        // 100.
        DataView view;
        (view = new DataView(24 + payload.length)).setBytes(magic);
        // Only the payload length is recorded, and handleData ignores this word when a message is
        // received.
        view.setLittleEndian32(payload.length);
        view.setLittleEndian32(0);
        view.setLittleEndian32(0);
        view.setLittleEndian64(0L);
        view.setBytes(payload);
        view.markEnd();
        // The finished view is handed to sendViaManager, which this class inherits from
        // VirtualChannelHandler.
        this.sendViaManager(view);
    }
}
