/*
 * Holds the curve, hash algorithm name, scalar operations and base point that make up an EdDSA
 * parameter set, and accepts only hashes with a 64-byte output.
 */
package com.privitra;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import net.i2p.crypto.eddsa.math.GroupElement;

public class EdDSAParameterSpec implements Serializable, AlgorithmParameterSpec {

	final public EdDSACurve curve;
	final public String hashAlgorithm;
	final public ScalarOps scalarOps;
	final public GroupElement base;

	public EdDSAParameterSpec(EdDSACurve curve, String hashAlgorithm, ScalarOps scalarOps, GroupElement base) {
		// The hash must exist and give 64 bytes, otherwise IllegalArgumentException; SHA-512
		// passes, while SHA-256 with 32 bytes fails, and an unknown name fails too.
		try {
			if (64 != MessageDigest.getInstance(hashAlgorithm).getDigestLength())
				throw new IllegalArgumentException("Hash output is not 2b-bit");
			
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Unsupported hash algorithm");
		}
		
		this.curve = curve;
		this.hashAlgorithm = hashAlgorithm;
		this.scalarOps = scalarOps;
		this.base = base;
	}

	@Override
	public int hashCode() {
		// scalarOps is left out here as in equals, so specs that are equal always get the same
		// hash code.
		return hashAlgorithm.hashCode() ^ curve.hashCode() ^ base.hashCode();
	}

	/**
	 * Two {@code EdDSAParameterSpec}s are the same if they use the same hash
	 * algorithm and curve and base point.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;

		if (o instanceof EdDSAParameterSpec) {
			EdDSAParameterSpec y = (EdDSAParameterSpec) o;
			if (!(hashAlgorithm.equals(y.hashAlgorithm)))
				return false;
			if (!(curve.equals(y.curve)))
				return false;
			if (!(base.equals(y.base)))
				return false;
			return true;
		}

		return false;
	}

}
