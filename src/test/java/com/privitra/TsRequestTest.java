/*
 * Checks that TsRequest writes the DER of an MS-CSSP TSRequest with version, negoTokens,
 * pubKeyAuth, errorCode and clientNonce set, and reads each field back.
 */
package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class TsRequestTest {
	@Test
	void writesAndReadsTheDerOfMsCssp() throws Exception {
		TsRequest request = new TsRequest();
		request.version = 6;
		request.negoTokens = new NegoData(new byte[][] { { 1, 2 } });
		request.pubKeyAuth = new byte[] { 7 };
		// Its top bit is set, so the positive DER integer needs a leading zero and takes five
		// content bytes.
		request.errorCode = 0xC000006DL;
		request.clientNonce = new byte[] { 9 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.write(new TsOutput(out));
		byte[] der = out.toByteArray();
		assertEquals("3024a003020106a10a30083006a00404020102a303040107a407020500c000006da503040109",
				Hex.toHexString(der));
		TsRequest back = new TsRequest();
		back.read(new TsInput(der));
		assertEquals(6, back.version);
		assertArrayEquals(new byte[] { 1, 2 }, back.negoTokens.tokens[0]);
		assertArrayEquals(new byte[] { 7 }, back.pubKeyAuth);
		assertEquals(0xC000006DL, back.errorCode);
		assertArrayEquals(new byte[] { 9 }, back.clientNonce);
	}

	@Test
	void readsAnErrorCodeSentInFourBytesAsUnsigned() throws Exception {
		TsRequest request = new TsRequest();
		// Here the code comes in four bytes, which as signed DER would be -1073741715; the reader
		// must still give 0xC000006D.
		request.read(new TsInput(Hex.decode("300da003020106a4060204c000006d")));
		assertEquals(0xC000006DL, request.errorCode);
	}
}
