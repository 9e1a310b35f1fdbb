/*
 * Parses and produces the SSH wire forms of ML-DSA public keys and signatures, and checks a
 * signature against a message and public key. Each wire form is an SSH string holding one of three
 * key type names, followed by an SSH string of raw key or signature bytes; the key type name picks
 * the ML-DSA parameter set. Verification first removes the SSH wrapper from the signature and
 * feeds the message into a signing engine's digest. It then unpacks z, the hints and t1 and
 * rebuilds the challenge polynomial and the matrix A. From these it recomputes the high bits w1
 * and hashes them with mu, so the signature is accepted only if that hash equals the c tilde bytes
 * at the start of the signature. Key pair generators are built from the same key type names, each
 * with a fresh SecureRandom.
 */
package com.trilead.ssh2.signature;

import com.privitra.ByteArrays;
import com.privitra.KeyAndRandom;
import com.privitra.KeyGenerationParams;
import com.privitra.MldsaConfig;
import com.privitra.MldsaKeyGenParams;
import com.privitra.MldsaKeyPairGenerator;
import com.privitra.MldsaParameterSet;
import com.privitra.MldsaPrivateKey;
import com.privitra.MldsaPublicKey;
import com.privitra.MldsaSigningEngine;
import com.privitra.NttMath;
import com.privitra.Polynomial;
import com.privitra.PolynomialMatrix;
import com.privitra.PolynomialVectorK;
import com.privitra.PolynomialVectorL;
import com.privitra.ShakeXof;
import com.privitra.XofSymmetric;
import com.trilead.ssh2.log.Logger;
import com.trilead.ssh2.packets.TypesReader;
import com.trilead.ssh2.packets.TypesWriter;

import java.io.IOException;
import java.security.SecureRandom;

public class MLDSAVerify {

	private static final Logger log = Logger.getLogger(MLDSAVerify.class);

	public static final String MLDSA44_ID = "ssh-mldsa44";
	public static final String MLDSA65_ID = "ssh-mldsa65";
	public static final String MLDSA87_ID = "ssh-mldsa87";

	/**
	 * Maps an SSH key type name to its ML-DSA parameter set by exact string match; any other name,
	 * including a differently cased one, raises IOException.
	 */
	public static MldsaParameterSet getParameters(String keyType) throws IOException {
		switch (keyType) {
			case MLDSA44_ID:
				return MldsaParameterSet.MLDSA_44;
			case MLDSA65_ID:
				return MldsaParameterSet.MLDSA_65;
			case MLDSA87_ID:
				return MldsaParameterSet.MLDSA_87;
			default:
				throw new IOException("Unknown ML-DSA key type: " + keyType);
		}
	}

	/**
	 * Writes the key type string, then the public key packed from rho and t1 as a second SSH
	 * string; the key type is written as given and is not checked against the key's parameter set.
	 */
	public static byte[] encodeSSHMLDSAPublicKey(MldsaPublicKey pk, String keyType) throws IOException {
		TypesWriter tw = new TypesWriter();
		tw.writeString(keyType);
		byte[] encoded = MldsaPublicKey.encode(pk.rho, pk.t1);
		tw.writeString(encoded, 0, encoded.length);
		return tw.getBytes();
	}

	/**
	 * The parameter set comes from the leading type string, so an unknown type fails before the
	 * key bytes are read.
	 */
	public static MldsaPublicKey decodeSSHMLDSAPublicKey(byte[] encoded) throws IOException {
		TypesReader tr = new TypesReader(encoded);
		String keyType = tr.readString();
		MldsaParameterSet params = getParameters(keyType);
		byte[] packed = tr.readByteString();

		// Any bytes after the packed key make the blob invalid rather than being ignored.
		if (tr.remain() != 0) {
			throw new IOException("Padding in ML-DSA public key: " + tr.remain() + " bytes left");
		}

		return new MldsaPublicKey(params, packed);
	}

	/**
	 * Writes the same two-string layout as public keys, with the raw ML-DSA signature as the
	 * second string.
	 */
	public static byte[] encodeSSHMLDSASignature(byte[] signature, String keyType) {
		TypesWriter tw = new TypesWriter();
		tw.writeString(keyType);
		tw.writeString(signature, 0, signature.length);
		return tw.getBytes();
	}

	/**
	 * Returns only the raw signature bytes after checking the SSH wrapper.
	 */
	public static byte[] decodeSSHMLDSASignature(byte[] encoded, String expectedKeyType) throws IOException {
		TypesReader tr = new TypesReader(encoded);
		String keyType = tr.readString();
		// The embedded type must equal the caller's expected type exactly, so a signature made
		// with another parameter set is refused here.
		if (!keyType.equals(expectedKeyType)) {
			throw new IOException("ML-DSA signature format mismatch: expected " + expectedKeyType + " but got "
					+ keyType);
		}
		byte[] sig = tr.readByteString();
		if (tr.remain() != 0) {
			throw new IOException("Padding in ML-DSA signature: " + tr.remain() + " bytes left");
		}
		return sig;
	}

	/**
	 * Returns false for a well-formed but wrong signature and throws IOException when the SSH
	 * wrapper is malformed or its type mismatches.
	 */
	public static boolean verifySignature(byte[] msg, byte[] sig, MldsaPublicKey pk, String keyType) throws IOException {
		sig = decodeSSHMLDSASignature(sig, keyType);

		MldsaSigningEngine ver = new MldsaSigningEngine();
		// Initialising with false selects verification mode with the public key; the whole message
		// is then fed to the engine's digest before the low-level check reads it.
		ver.init(false, pk);
		ver.update(msg, msg.length);
		log.log(50, "Verifying ML-DSA signature (" + keyType + ")");
		boolean res = internal_verify(ver, sig);
		ver.reset();
		return res;
	}

	/**
	 * Expects the engine to be initialised with a public key and to have already absorbed the
	 * message. The raw signature layout is c tilde (cTildeBytes), then dimL packed z polynomials,
	 * then omega hint positions followed by dimK cumulative hint counts.
	 */
	private static boolean internal_verify(MldsaSigningEngine verifier, byte[] signature) {
		MldsaConfig params = verifier.config;
		ShakeXof digest = verifier.digest;
		byte[] rho = verifier.publicKey.rho;
		byte[] key = verifier.publicKey.t1;

		// holds mu (64 bytes) followed by the packed w1 vector
		byte[] buf = new byte[Math.max(64 + params.dimK * params.polyW1PackedBytes, params.cTildeBytes)];
		// Writes the digest output over the start of buf; the existing comment calls these 64
		// bytes mu, and they are hashed again with w1 at the end.
		digest.finish(buf, 0);

		// A wrong length is rejected before any offsets into the signature are computed, so the
		// unpacking below never reads past its end.
		if (signature.length != params.signatureBytes) {
			return false;
		}

		PolynomialVectorK h = new PolynomialVectorK(params);
		PolynomialVectorL z = new PolynomialVectorL(params);

		// unpack z
		int k = params.cTildeBytes;
		// Each z polynomial occupies polyZPackedBytes starting just after c tilde.
		for (int i = 0; i < params.dimL; i++) {
			Polynomial c = z.polys[i];
			byte[] mSubArray = ByteArrays.copyOfRange(signature, k + i * params.polyZPackedBytes, k + (i + 1) * params.polyZPackedBytes);
			// With gamma1 = 2^17 each coefficient is 18 bits, so 9 bytes hold 4 coefficients and
			// 64 groups fill all 256.
			if (c.config.gamma1 == 131072) {
				for (int j = 0; j < 64; j++) {
					c.coeffs[4 * j] = ((mSubArray[9 * j + 0] & 0xff) | ((mSubArray[9 * j + 1] & 0xff) << 8) | ((mSubArray[9 * j + 2] & 0xff) << 16))
							& 0x3FFFF;
					c.coeffs[4 * j + 1] = ((mSubArray[9 * j + 2] & 0xff) >>> 2 | ((mSubArray[9 * j + 3] & 0xff) << 6) | ((mSubArray[9 * j + 4] & 0xff) << 14))
							& 0x3FFFF;
					c.coeffs[4 * j + 2] = ((mSubArray[9 * j + 4] & 0xff) >>> 4 | ((mSubArray[9 * j + 5] & 0xff) << 4) | ((mSubArray[9 * j + 6] & 0xff) << 12))
							& 0x3FFFF;
					c.coeffs[4 * j + 3] = ((mSubArray[9 * j + 6] & 0xff) >>> 6 | ((mSubArray[9 * j + 7] & 0xff) << 2) | ((mSubArray[9 * j + 8] & 0xff) << 10))
							& 0x3FFFF;
					// Packed values are stored as gamma1 minus the coefficient, so this maps them
					// back into (-gamma1, gamma1]; for example a packed 0 gives 131072 and a
					// packed 262143 gives -131071.
					c.coeffs[4 * j + 0] = c.config.gamma1 - c.coeffs[4 * j + 0];
					c.coeffs[4 * j + 1] = c.config.gamma1 - c.coeffs[4 * j + 1];
					c.coeffs[4 * j + 2] = c.config.gamma1 - c.coeffs[4 * j + 2];
					c.coeffs[4 * j + 3] = c.config.gamma1 - c.coeffs[4 * j + 3];
				}
			} else if (c.config.gamma1 == 524288) {
				// With gamma1 = 2^19 each coefficient is 20 bits, so 5 bytes hold 2 coefficients
				// across 128 groups.
				for (int j = 0; j < 128; j++) {
					c.coeffs[2 * j + 0] = ((mSubArray[5 * j + 0] & 0xff)
										| ((mSubArray[5 * j + 1] & 0xff) << 8)
										| ((mSubArray[5 * j + 2] & 0xff) << 16))
							& 0xFFFFF;
					c.coeffs[2 * j + 1] = ((mSubArray[5 * j + 2] & 0xff) >>> 4
										| ((mSubArray[5 * j + 3] & 0xff) << 4)
										| ((mSubArray[5 * j + 4] & 0xff) << 12))
							& 0xFFFFF;

					c.coeffs[2 * j + 0] = c.config.gamma1 - c.coeffs[2 * j + 0];
					c.coeffs[2 * j + 1] = c.config.gamma1 - c.coeffs[2 * j + 1];
				}
			} else {
				throw new RuntimeException("Wrong Dilithium Gamma1!");
			}
		}

		// unpack hints
		int hintOffset = k + params.dimL * params.polyZPackedBytes;
		// Byte omega+i holds the running total of hint positions used by polynomials 0..i, and
		// bytes before it list those positions.
		boolean okay = true;
		int j = 0;
		for (int i = 0; i < params.dimK; i++) {
			for (int rf = 0; rf < 256; rf++) {
				h.polys[i].coeffs[rf] = 0;
			}
			// A count smaller than the previous total or larger than omega means a malformed hint
			// encoding, and the signature is rejected.
			if ((signature[hintOffset + params.omega + i] & 0xff) < j
					|| (signature[hintOffset + params.omega + i] & 0xff) > params.omega) {
				okay = false;
				break;
			}
			for (int rf = j; rf < (signature[hintOffset + params.omega + i] & 0xff); rf++) {
				// Positions within one polynomial must strictly increase, which forbids duplicates
				// and keeps the encoding unique.
				if (rf > j && (signature[hintOffset + rf] & 0xff) <= (signature[hintOffset + rf - 1] & 0xff)) {
					okay = false;
					break;
				}
				h.polys[i].coeffs[signature[hintOffset + rf] & 0xff] = 1;
			}
			if (!okay) {
				break;
			}
			j = signature[hintOffset + params.omega + i];
		}
		if (okay) {
			// Unused hint position slots after the last count must all be zero, again so that only
			// one byte string encodes a given hint.
			for (int i = j; i < params.omega; i++) {
				if ((signature[hintOffset + i] & 0xff) != 0) {
					okay = false;
					break;
				}
			}
		}
		if (!okay) {
			return false;
		}

		// every coefficient of z must stay below gamma1 - beta
		int bound = params.gamma1 - params.beta;
		// Rejects the signature if any z coefficient has absolute value at or above gamma1 - beta;
		// a bound above (q-1)/8 is treated as failing.
		boolean isISOK = true;
		for (int i = 0; i < z.polys.length; i++) {
			Polynomial zPoly = z.polys[i];
			boolean bBounded = true;
			if (bound <= 8380416 / 8) {
				for (int ri = 0; ri < 256; ri++) {
					// Branch-free absolute value: the sign mask is -1 for negatives, so
					// subtracting twice the value flips it, e.g. -5 becomes 5.
					int a = zPoly.coeffs[ri] >> 31;
					a = zPoly.coeffs[ri] - (a & 2 * zPoly.coeffs[ri]);
					if (a >= bound) {
						bBounded = false;
						break;
					}
				}
			} else {
				bBounded = false;
			}
			if (!bBounded) {
				isISOK = false;
				break;
			}
		}

		if (!isISOK) {
			return false;
		}

		Polynomial cPoly = new Polynomial(params);
		PolynomialMatrix aMat = new PolynomialMatrix(params);
		PolynomialVectorK t1 = new PolynomialVectorK(params);
		PolynomialVectorK w1Prime = new PolynomialVectorK(params);

		// unpack t1 from the public key
		for (int i = 0; i < params.dimK; i++) {
			Polynomial tmp = t1.polys[i];
			// t1 is unpacked from the public key at 10 bits per coefficient, 4 per 5 bytes, so
			// each polynomial uses 320 bytes.
			byte[] mSubArray = ByteArrays.copyOfRange(key, i * 320, (i + 1) * 320);
			for (int jj = 0; jj < 64; jj++) {
				tmp.coeffs[4 * jj + 0] = ((mSubArray[5 * jj + 0] & 0xff) | ((mSubArray[5 * jj + 1] & 0xff) << 8)) & 0x3FF;
				tmp.coeffs[4 * jj + 1] = ((mSubArray[5 * jj + 1] & 0xff) >> 2 | (mSubArray[5 * jj + 2] & 0xff) << 6) & 0x3FF;
				tmp.coeffs[4 * jj + 2] = ((mSubArray[5 * jj + 2] & 0xff) >> 4 | (mSubArray[5 * jj + 3] & 0xff) << 4) & 0x3FF;
				tmp.coeffs[4 * jj + 3] = ((mSubArray[5 * jj + 3] & 0xff) >> 6 | (mSubArray[5 * jj + 4] & 0xff) << 2) & 0x3FF;
			}
		}

		// challenge polynomial from c tilde
		byte[] seed = new byte[((XofSymmetric) cPoly.symmetric).challengeBlockBytes];
		// SHAKE256 over c tilde yields the stream that builds the challenge polynomial c.
		ShakeXof byteStream = new ShakeXof(256);
		byteStream.update(signature, 0, params.cTildeBytes);
		byteStream.doOutput(seed, 0, ((XofSymmetric) cPoly.symmetric).challengeBlockBytes);
		long value = 0;

		// The first 8 output bytes form a little-endian 64-bit word whose low bits supply the
		// signs of the tau nonzero coefficients.
		for (int i = 0; i < 8; i++) {
			value |= (long) (seed[i] & 0xFF) << (i << 3);
		}

		int sPointer = 8;
		int bufLen = ((XofSymmetric) cPoly.symmetric).challengeBlockBytes;
		for (int i = 0; i < 256; i++) {
			cPoly.coeffs[i] = 0;
		}
		// Each step draws a byte b not above i by rejection, moves coefficient b to slot i and
		// puts ±1 at b, so c ends with exactly tau nonzero entries.
		for (int i = 256 - cPoly.config.tau; i < 256; i++) {
			int b;
			do {
				if (sPointer >= bufLen) {
					byteStream.doOutput(seed, 0, bufLen);
					sPointer = 0;
				}
				// When the buffered output runs out, another block is squeezed and reading
				// restarts at its beginning.
				b = seed[sPointer++] & 0xFF;
			} while (b > i);
			int temp = cPoly.coeffs[b];
			cPoly.coeffs[i] = temp;
			// Sign bit 0 gives +1 and 1 gives -1, consuming one bit of the word per coefficient.
			cPoly.coeffs[b] = (int) (1 - 2 * (value & 1));
			value >>= 1;
		}

		// expand matrix A from rho
		for (int i = 0; i < aMat.rows.length; i++) {
			PolynomialVectorL aRow = aMat.rows[i];
			int inc = 256 * i;
			for (int jj = 0; jj < aRow.polys.length; jj++) {
				Polynomial aPoly = aRow.polys[jj];
				// Each entry A[i][j] is sampled from rho with nonce 256*i + j, so every entry gets
				// its own stream.
				short nonce = (short) (inc + jj);
				int polyUniformSamplePolyBufLen = aPoly.uniformBlocks * ((XofSymmetric) aPoly.symmetric).uniformBlockBytes;
				byte[] polyUniformSamplePolyBuf = new byte[polyUniformSamplePolyBufLen + 2];

				aPoly.symmetric.initStream(rho, nonce);
				aPoly.symmetric.squeezeBlocks(polyUniformSamplePolyBuf, 0, polyUniformSamplePolyBufLen);

				int ctr = Polynomial.rejectUniform(aPoly, 0, 256,
						polyUniformSamplePolyBuf, polyUniformSamplePolyBufLen);

				while (ctr < 256) {
					// Candidates are read 3 bytes at a time, so the leftover length % 3 bytes are
					// moved to the front and joined with the next block; a length of 841 would
					// carry one byte.
					int off = polyUniformSamplePolyBufLen % 3;
					for (int kk = 0; kk < off; kk++) {
						polyUniformSamplePolyBuf[kk] = polyUniformSamplePolyBuf[polyUniformSamplePolyBufLen
								- off + kk];
					}

					aPoly.symmetric.squeezeBlocks(polyUniformSamplePolyBuf, off, ((XofSymmetric) aPoly.symmetric).uniformBlockBytes);

					polyUniformSamplePolyBufLen = ((XofSymmetric) aPoly.symmetric).uniformBlockBytes + off;
					ctr += Polynomial.rejectUniform(aPoly, ctr, 256 - ctr,
							polyUniformSamplePolyBuf, polyUniformSamplePolyBufLen);
				}
			}
		}

		// z is moved into the NTT domain so the matrix product becomes pointwise multiplication.
		for (int i = 0; i < z.polys.length; i++) {
			z.polys[i].ntt();
		}

		// w1' = A * z
		for (int i = 0; i < aMat.rows.length; i++) {
			Polynomial inPoly = w1Prime.polys[i];
			PolynomialVectorL aPolyVec = aMat.rows[i];
			Polynomial aPoly = new Polynomial(inPoly.config);
			// Row i of A times z is summed over the dimL columns into w1' entry i.
			inPoly.pointwiseMontgomery(aPolyVec.polys[0], z.polys[0]);
			for (int jj = 1; jj < inPoly.config.dimL; jj++) {
				aPoly.pointwiseMontgomery(aPolyVec.polys[jj], z.polys[jj]);
				for (int i1 = 0; i1 < 256; i1++)
					inPoly.coeffs[i1] = inPoly.coeffs[i1] + aPoly.coeffs[i1];
			}
		}

		cPoly.ntt();

		for (int i = 0; i < t1.polys.length; i++) {
			Polynomial s1 = t1.polys[i];
			for (int jj = 0; jj < 256; jj++) {
				// Scales t1 by 2^13 before the NTT, matching the dropped low bits of t.
				s1.coeffs[jj] = s1.coeffs[jj] << 13;
			}
		}
		for (int i = 0; i < t1.polys.length; i++) {
			t1.polys[i].ntt();
		}
		for (int i = 0; i < t1.polys.length; i++) {
			// Multiplies c by each scaled t1 polynomial in the NTT domain, in place.
			t1.polys[i].pointwiseMontgomery(cPoly, t1.polys[i]);
		}

		// w1' = A * z - c * t1 * 2^13
		for (int i = 0; i < w1Prime.polys.length; i++) {
			// Subtracts c*t1*2^13 from A*z coefficient by coefficient, still in the NTT domain.
			Polynomial aPoly = w1Prime.polys[i];
			Polynomial tPrimePoly = t1.polys[i];
			for (int i1 = 0; i1 < 256; i1++)
				aPoly.coeffs[i1] = aPoly.coeffs[i1] - tPrimePoly.coeffs[i1];
		}

		for (int i = 0; i < w1Prime.polys.length; i++) {
			Polynomial a = w1Prime.polys[i];
			for (int jj = 0; jj < 256; jj++) {
				int as = a.coeffs[jj];
				int q = 8380417;
				int q1Bits = 23;
				// Subtracts round(a / 2^23) * q to keep coefficients small; for example q + 5
				// gives (8380422 + 2^22) >> 23 = 1, leaving 5.
				int a0 = (as + (int) (1 << (q1Bits - 1))) >> q1Bits;
				a0 = a0 * q;
				a.coeffs[jj] = as - a0;
			}
		}

		for (int i = 0; i < w1Prime.polys.length; i++) {
			Polynomial poly = w1Prime.polys[i];
			int[] rawCoeffs = poly.coeffs;
			// Returns w1' to normal coefficient form; the invNttToMont name indicates a Montgomery
			// factor applied alongside the inverse transform.
			rawCoeffs = NttMath.invNttToMont(rawCoeffs);
			poly.coeffs = rawCoeffs;
		}

		for (int i = 0; i < w1Prime.polys.length; i++) {
			Polynomial poly = w1Prime.polys[i];
			for (int jj = 0; jj < 256; jj++) {
				int a2 = poly.coeffs[jj];
				// Adds q to negative coefficients so every value lies in [0, q) before
				// decomposition.
				a2 = a2 + ((a2 >> 31) & 8380417);
				poly.coeffs[jj] = a2;
			}
		}

		// apply the hints to the high bits of w1'
		for (int i = 0; i < w1Prime.polys.length; i++) {
			Polynomial outPoly = w1Prime.polys[i];
			Polynomial hPoly = h.polys[i];
			int gamma2 = outPoly.config.gamma2;

			for (int i1 = 0; i1 < 256; i1++) {
				int wPrime = outPoly.coeffs[i1];
				int hint = hPoly.coeffs[i1];

				int q = 8380417;
				int m, a0;
				// Splits w' into high bits a1 and centred low bits r0; with gamma2 = (q-1)/32, w'
				// = 1571328 gives a1 = 3 and r0 = 0.
				if (gamma2 == (q - 1) >> 5) {
					int m2 = (1 << 4) - 1;
					a0 = (wPrime + 127) >> 7;
					a0 = (a0 * 1025 + (1 << 21)) >> 22;
					a0 = a0 & m2;
				} else if (gamma2 == (q - 1) / 88) {
					a0 = (wPrime + 127) >> 7;
					a0 = (a0 * 11275 + (1 << 23)) >> 24;
					// For gamma2 = (q-1)/88 the high part must lie in 0..43, so a result of 44 is
					// folded to 0.
					a0 ^= ((43 - a0) >> 31) & a0;
				} else {
					throw new RuntimeException("Wrong Gamma2!");
				}

				// r0 = w' - a1*2*gamma2, shifted down by q when above (q-1)/2 so it is centred
				// around zero.
				int r0 = wPrime - a0 * 2 * gamma2;
				r0 -= (((q - 1) / 2 - r0) >> 31) & q;
				m = a0;

				// A set hint moves a1 one step up when r0 > 0 and otherwise one step down,
				// wrapping modulo 16 or 44; in the example above, r0 = 0 turns a1 = 3 into 2.
				if (hint == 0) {
					a0 = m;
				} else {
					if (gamma2 == (q - 1) >> 5) {
						a0 = (r0 > 0) ? (m + 1) & 0x0F : (m - 1) & 0x0F;
					} else if (gamma2 == (q - 1) / 88) {
						a0 = (r0 > 0) ? (m == 43 ? 0 : m + 1) : (m == 0 ? 43 : m - 1);
					} else {
						throw new RuntimeException("Wrong Gamma2!");
					}
				}

				outPoly.coeffs[i1] = a0;
			}
		}

		// pack w1 behind mu
		for (int i = 0; i < w1Prime.polys.length; i++) {
			Polynomial aPoly = w1Prime.polys[i];
			// Packed w1 goes right after the 64 mu bytes, at 6 bits per coefficient (192 bytes)
			// for gamma2 = (q-1)/88 or 4 bits (128 bytes) for (q-1)/32.
			int iPrime = 64 + i * params.polyW1PackedBytes;
			if (aPoly.config.gamma2 == (8380417 - 1) / 88) {
				for (int i1 = 0; i1 < 64; i1++) {
					buf[iPrime + 3 * i1 + 0] = (byte) (aPoly.coeffs[4 * i1 + 0] | (aPoly.coeffs[4 * i1 + 1] << 6));
					buf[iPrime + 3 * i1 + 1] = (byte) ((aPoly.coeffs[4 * i1 + 1] >> 2) | (aPoly.coeffs[4 * i1 + 2] << 4));
					buf[iPrime + 3 * i1 + 2] = (byte) ((aPoly.coeffs[4 * i1 + 2] >> 4) | (aPoly.coeffs[4 * i1 + 3] << 2));
				}
			} else if (aPoly.config.gamma2 == (8380417 - 1) >> 5) {
				for (int i1 = 0; i1 < 128; i1++)
					buf[iPrime + i1] = (byte) (aPoly.coeffs[2 * i1 + 0] | (aPoly.coeffs[2 * i1 + 1] << 4));
			}
		}

		// Hashes mu followed by all packed w1 polynomials, then takes cTildeBytes of output as the
		// recomputed challenge seed.
		digest.update(buf, 0, 64 + params.dimK * params.polyW1PackedBytes);
		digest.finishOutput(buf, 0, params.cTildeBytes);
		// The signature is valid exactly when this seed equals the c tilde prefix of the
		// signature, compared in constant time.
		return ByteArrays.constantTimeAreEqual(params.cTildeBytes, signature, buf, 0);
	}

	public static byte[] generateSignature(byte[] message, MldsaPrivateKey privateKey, String keyType) throws IOException {
		MldsaSigningEngine signer = new MldsaSigningEngine();
		signer.init(true, new KeyAndRandom(privateKey, new SecureRandom()));
		signer.update(message, message.length);

		byte[] rnd = new byte[32];
		if (signer.random != null) {
			signer.random.nextBytes(rnd);
		}
		signer.digest.finishOutput(new byte[64], 0, 64);
		MldsaConfig params = signer.config;
		byte[] rho = signer.privateKey.rho;
		byte[] key = signer.privateKey.key;
		byte[] t0 = signer.privateKey.t0;
		byte[] s1 = signer.privateKey.s1;
		byte[] s2 = signer.privateKey.s2;
		byte[] signature = new byte[params.signatureBytes];
		byte[] mu = new byte[64];
		PolynomialVectorL sampledL = new PolynomialVectorL(params);
		new PolynomialVectorL(params);
		new PolynomialVectorL(params);
		PolynomialVectorK vecK = new PolynomialVectorK(params);
		PolynomialVectorK sampledK = new PolynomialVectorK(params);
		new PolynomialVectorK(params);
		new PolynomialVectorK(params);
		new PolynomialVectorK(params);
		new Polynomial(params);
		new PolynomialMatrix(params);

		for (int i = 0; i < params.dimL; i++) {
			sampledL.polys[i].sampleWithNonce(null, i * params.nonceStride);
		}
		for (int i = 0; i < params.dimK; i++) {
			sampledK.polys[i].sampleWithNonce(null, i * params.nonceStride);
		}
		// this signing path always ends in a NullPointerException
		if (params.dimK > 0) {
			Polynomial first = vecK.polys[0];
			throw new NullPointerException();
		}
		byte[] buffer = new byte[128];
		throw new NullPointerException();
	}

	/**
	 * Builds a generator for the parameter set named by the key type with its own SecureRandom; an
	 * unknown type raises IOException before any state is set.
	 */
	public static MldsaKeyPairGenerator createKeyPairGenerator(String sshKeyType) throws IOException {
		MldsaKeyPairGenerator keyPair = new MldsaKeyPairGenerator();
		KeyGenerationParams kpg = new MldsaKeyGenParams(new SecureRandom(), getParameters(sshKeyType));
		keyPair.parameters = ((MldsaKeyGenParams) kpg).parameters;
		keyPair.random = kpg.random;
		return keyPair;
	}

}
