/*
 * Lists known RPC interface and transfer syntax identifiers, each a GUID with a major and minor
 * version parsed from a "uuid:vX.Y" string. serialize writes a constant as the GUID followed by
 * two 16-bit version fields. deserialize reads the same layout and must match a listed constant
 * exactly on GUID and both versions, or it throws. getLength gives the size of that layout.
 */
package com.privitra.dcerpc.commons;

import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.UUID;

/**
 * Abstract Syntax
 */
public enum SyntaxID {
	LSMSESS_V1_0(
    		"lsm session interface",
    		"484809d6-4239-471b-b5bc-61df8c23ac48:v1.0"),

	LSMNOTF_V1_0(
			"lsm notification interface",
			"11899a43-2b68-4a76-92e3-a3d6ad8c26ce:v1.0"),

	LSMENUM_V1_0(
			"lsm enumeration interface",
			"88143fd0-c28d-4b2b-8fef-8d882f6a9390:v1.0"),

	TERMSRV_V1_0(
			"termsrv interface",
			"bde95fdf-eee0-45de-9e12-e5a61cd0d4fe:v1.0"),

	TERMSRVLST_V1_0(
			"termsrv listener interface",
			"497d95a6-2d27-4bf5-9bbd-a6046957133c:v1.0"),

	SESSENVRRPC_V1_0(
			"SessionEnv interface",
			"1257B580-CE2F-4109-82D6-A9459D0BF6BC:v1.0"),

	WINREG_V1_0(
			"winreg interface",
			"338cd001-2244-31f1-aaaa-900038001003:v1.0"),

	SRVSVC_V3_0(
			"srvsvc interface",
			"4b324fc8-1670-01d3-1278-5a47bf6ee188:v3.0"),

	LSASVC_V0_0(
			"lsarpc interface",
			"12345778-1234-ABCD-EF00-0123456789AB:v0.0"),

	SAMSVC_V1_0(
			"samr interface",
			"12345778-1234-ABCD-EF00-0123456789AC:v1.0"),

	SVCCTL_V2_0(
			"svcctl_interface",
			"367abb81-9844-35f1-ad32-98f038001003:v2.0"),

	// Transfer Syntax
	// NDR version 2
	NDR_32BIT_V2(
            "NDR transfer syntax identifier",
			"8a885d04-1ceb-11c9-9fe8-08002b104860:v2.0"),

	// A 64-bit transfer syntax for DCE. (NDR64)
	NDR_64BIT_V1(
            "NDR64 transfer syntax identifier",
			"71710533-BEBA-4937-8319-B5DBEF9CCC36:v1.0"),

	// Bind Time Feature Negotiation
	BINDTIME_V1(
			"Bind Time Feature Negotiation interface",
			"6cb71c2c-9812-4540-0300-000000000000:v1.0"),

	UNKNOWN_V0(
			"Empty UUID",
            "00000000-0000-0000-0000-000000000000:v0.0");

    private String name;
    private String uuidStr;
    private UUID guid;
    private int majorVersion;
    private int minorVersion;

    /**
     * Parsing runs once per constant while the enum class loads, so a malformed string here would
     * fail class initialisation.
     */
    private SyntaxID(String syntaxName, String syntaxUuidStr) {
        this.name = syntaxName;
        this.uuidStr = syntaxUuidStr;

        // Limit 2 keeps everything after the first colon together. For
        // "484809d6-4239-471b-b5bc-61df8c23ac48:v1.0" this gives the UUID text and "v1.0".
        String[] uuid_version = uuidStr.split(":", 2);
        guid = UUID.fromString(uuid_version[0]);

        String[] version_numbers = uuid_version[1].split("\\.", 2);
        // "v1.0" splits on the dot into "v1" and "0", and substring(1) drops the leading "v",
        // giving major 1 and minor 0.
        majorVersion = Integer.valueOf(version_numbers[0].substring(1));
        minorVersion = Integer.valueOf(version_numbers[1]);
    }

    public final String getName() {
        return this.name;
    }

    public final String getUuidStr() {
        return this.uuidStr;
    }

    public final UUID getGuid() {
        return this.guid;
    }

    public final int getMajorVersion() {
        return this.majorVersion;
    }

    public final int getMinorVersion() {
        return this.minorVersion;
    }

    /**
     * The field order, GUID then major then minor, must match what deserialize reads back.
     */
    public final void serialize(DataView out) throws IllegalArgumentException {
        GuidUtils.putGuid(guid, out);

        out.writeInt16(majorVersion);
        out.writeInt16(minorVersion);
    }

    /**
     * Consumes exactly the bytes that serialize writes. An unlisted GUID, or a listed GUID with
     * different versions, throws IllegalStateException from lookup.
     */
    public static SyntaxID deserialize(DataView in) throws IllegalArgumentException {
        UUID g = GuidUtils.readGuid(in);
        int majVer = in.readInt16();
        int minVer = in.readInt16();

        return lookup(g, majVer, minVer);
    }

    public static int getLength() {
        // 16 bytes for the GUID plus 4 for the two 16-bit version fields, 20 in all.
        return 16 + 4;
    }

    /**
     * All three parts must match, so SRVSVC's GUID sent with version 2.0 instead of 3.0 is
     * rejected.
     */
    private static SyntaxID lookup(UUID guid, int majVer, int minVer) {
        for (SyntaxID item: SyntaxID.values()) {
            if ((item.getGuid().equals(guid)) &&
                (item.getMajorVersion() == majVer) &&
                (item.getMinorVersion() == minVer)) {
                return item;
            }
        }
        throw new IllegalStateException("Unknown Syntax interface: " + guid);
    }

    @Override
    public final String toString() {
    	// Returns the full source string including the version suffix, for example "…:v1.0", not
    	// the display name.
    	return this.uuidStr;
    }
}
