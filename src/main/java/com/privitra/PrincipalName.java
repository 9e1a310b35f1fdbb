/*
 * Holds a Kerberos principal as a name type, slash-separated name strings and an optional realm.
 * It converts that principal between a plain string, a DER sequence ([0] name type, [1] sequence
 * of GeneralStrings) and a display form. decode fills the fields from a parsed sequence, and
 * encode and toDerSequence write them back out.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

public final class PrincipalName {

	private int nameType;// ASN1Integer
	private String[] nameStrings;// sequence of DERGeneralStrings
	public Realm realm;// extension

	public PrincipalName() {
	}
	
	public PrincipalName(String name) throws KerberosException{
		this(1, name);
	}

	// for name type 10 the whole name, realm suffix included, is split into the name strings
	public PrincipalName(int type, String name) throws KerberosException {
		this.nameType = type;
		int indexOf = name.indexOf('@');
		if (indexOf != -1)
			realm = new Realm(name.substring(indexOf + 1));
		String sub = 10 == type || indexOf == -1 ? name : name.substring(0, indexOf);
		nameStrings = sub.split("\\/");
	}

	public PrincipalName copy() {
		PrincipalName principalName = new PrincipalName();
		principalName.nameType = nameType;
		if (nameStrings != null)
			principalName.nameStrings = nameStrings.clone();
		if (realm != null)
			principalName.realm = realm;
		return principalName;
	}

	public String format() {
		String string = "";
		boolean first = true;

		// nameStrings must be non-null here, so a bare new PrincipalName() cannot be formatted.
		for (String name : nameStrings) {
			if (first)
				first = false;
			else
				string += "/";
			string += name;
		}

		// The realm is appended only when no name string already contains '@', so a type 10 name
		// that kept its suffix does not get it twice.
		if (!string.contains("@") && realm != null)
			string += "@" + realm.toString();

		return string;
	}

	public byte[] encode() throws IOException {
		return toDerSequence().getEncoded();
	}

	public DERSequence toDerSequence() throws IOException {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(new DERTaggedObject(0, new ASN1Integer(this.nameType)));
		if (this.nameStrings != null && this.nameStrings.length > 0) {
			ASN1EncodableVector vector2 = new ASN1EncodableVector();
			for (int i = 0; i < this.nameStrings.length; i++) {
				vector2.add(new DERGeneralString(this.nameStrings[i]));
			}
			vector.add(new DERTaggedObject(1, new DERSequence(vector2)));
		}
		return new DERSequence(vector);
	}

	public void decode(ASN1Sequence sequence) {
		int value = -1;
		List<String> names = new ArrayList<>();

		for (Enumeration<?> e1 = sequence.getObjects(); e1.hasMoreElements();) {
			// Each element of the given sequence must itself be a sequence of tagged fields;
			// otherwise getInstance throws.
			ASN1Sequence mainObj = DLSequence.getInstance(e1.nextElement());

			for (Enumeration<?> e2 = mainObj.getObjects(); e2.hasMoreElements();) {
				ASN1TaggedObject obj = DERTaggedObject.getInstance(e2.nextElement());
				switch (obj.getTagNo()) {
					case 0:
						value = ASN1Integer.getInstance(obj, true).getValue().intValue();
						break;
					case 1:
						// Tag 1 is read as implicitly tagged, and each of its elements is read as
						// a sequence of GeneralStrings whose texts are all collected. An empty tag
						// 1 or any tag other than 0 and 1 throws RuntimeException.
						ASN1Sequence sequence1 = DLSequence.getInstance(obj, false);
						if (!sequence1.getObjects().hasMoreElements())
							throw new RuntimeException("NameString of Cname is needed");

						for (Enumeration<?> e3 = sequence1.getObjects(); e3.hasMoreElements();) {
							ASN1Sequence seq = DLSequence.getInstance(e3.nextElement());
							for (Enumeration<?> e4 = seq.getObjects(); e4.hasMoreElements();)
								names.add(DERGeneralString.getInstance(e4.nextElement()).toString());
						}
						break;
					default:
						throw new RuntimeException("Unknown Cname field, tagNo is " + obj.getTagNo());
				}
			}
		}
		// Fields change only if a name type was found. Input without tag 0 leaves this object
		// unchanged, even when name strings were read.
		if (value != -1) {
			this.nameType = value;
			this.nameStrings = names.toArray(new String[0]);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public static String toRealmPrefixedString(PrincipalName value) {
		StringBuilder builder = new StringBuilder();

		if (value.realm != null)
			builder.append(value.realm.toString());

		// Realm and name strings are joined with no separators. For example, realm EX.COM with
		// [host, srv] gives "EX.COMhostsrv".
		String[] values = value.nameStrings.clone();
		for (String s : values)
			builder.append(s);

		return builder.toString();
	}

}
