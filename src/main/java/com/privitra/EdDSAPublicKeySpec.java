/*
 * Builds an Edwards public key spec from 32 encoded bytes, decoding the point and deriving its
 * negation once at construction, so both are stored in final fields next to the parameters.
 */
package com.privitra;

import java.security.spec.KeySpec;

import net.i2p.crypto.eddsa.math.GroupElement;

/**
 * Java language specific specification for an Edwards public key.
 */
public final class EdDSAPublicKeySpec implements KeySpec {

	public final EdDSAParameterSpec spec;
	public final GroupElement publicPoint;
	public final GroupElement negatedPoint;

	public EdDSAPublicKeySpec(byte[] pk, EdDSAParameterSpec spec) {
		// Only 32-byte encodings are accepted; any other length throws IllegalArgumentException.
		if (pk.length != 32)
			throw new IllegalArgumentException("public-key length is wrong");

		publicPoint = new GroupElement(spec.curve, pk);
		
		GroupElement ge = publicPoint;
		  // Building the negation needs the decoded point in P3 representation; otherwise
		  // UnsupportedOperationException is thrown.
		  if (ge.a_3 != GroupElement.Representation.P3) {
		    throw new UnsupportedOperationException();
		  }
		  // negation: zero point minus the public point
		  GroupElement ge_p3 = ge.a.getZero(GroupElement.Representation.P3);
		  GroupElement ge_cached = ge.a(GroupElement.Representation.CACHED);
		  
		  GroupElement ge_p1p1 = ge_p3;
		  if (ge_p3.a_3 != GroupElement.Representation.P3) {
		    throw new UnsupportedOperationException();
		  }
		  if (ge_cached.a_3 != GroupElement.Representation.CACHED) {
		    throw new IllegalArgumentException();
		  }

		  // Sums and differences of the zero element's fields are multiplied with the matching
		  // fields of ge_cached, and A−B, A+B, E−C, E+C are passed to GroupElement.b.
		  FieldElement YpX = ge_p3.b.add(ge_p3.a_4);
		  FieldElement YmX = ge_p3.b.subtract(ge_p3.a_4);
		  FieldElement A = YpX.multiply(ge_cached.b);
		  FieldElement B = YmX.multiply(ge_cached.a_4);
		  FieldElement C = ge_cached.d.multiply(ge_p3.d);
		  FieldElement D = ge_p3.c.multiply(ge_cached.c);
		  FieldElement E = D.add(D);

		  ge_p1p1 = GroupElement.b(ge_p3.a, A.subtract(B), A.add(B), E.subtract(C), E.add(C));
		  negatedPoint = ge_p1p1.a(GroupElement.Representation.P3);
		
		 negatedPoint.a(false);
		this.spec = spec;
	}

}
