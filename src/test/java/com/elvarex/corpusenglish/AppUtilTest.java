/*
 * Checks AppUtil helpers and AesCrypto under Robolectric: an encryption round trip, literal string
 * splitting, Hangul and Latin detection, and reading the OS major version.
 */
package com.elvarex.corpusenglish;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
	@Test
	public void aesRoundTripsOneLineOfBase64AndRefusesForeignText() throws Exception {
		// The plain text mixes newlines, an empty value and Hangul, so the round trip covers
		// multi-line UTF-8 input.
		String plain = "key=patternsound\nparam1=p101\nparam2=\n한글";
		String sealed = AesCrypto.encrypt(plain);
		// NO_WRAP keeps the Base64 on one line, and none of the plain words may show through it.
		assertFalse(sealed.contains("\n"));
		assertFalse(sealed.contains("patternsound"));
		assertEquals(plain, AesCrypto.decrypt(sealed));
		try {
			// Base64 text that encrypt did not produce must make decrypt throw.
			AesCrypto.decrypt("bm90IGVuY3J5cHRlZA==");
			fail("foreign text decrypted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void splitStringKeepsEmptyAndTrailingPiecesAndTakesTheDividerLiterally() {
		assertArrayEquals(new String[] { "a", "", "b", "" }, AppUtil.splitString("a,,b,", ","));
		assertArrayEquals(new String[] { "" }, AppUtil.splitString("", "\r\n"));
		// A divider at the very start gives an empty first piece.
		assertArrayEquals(new String[] { "", "PAY" }, AppUtil.splitString("\r\nPAY", "\r\n"));
		// The dot is matched as a plain character, not as a regex wildcard.
		assertArrayEquals(new String[] { "a", "b" }, AppUtil.splitString("a.b", "."));
	}

	@Test
	public void scriptDetectionCountsSyllablesAndAsciiLettersOnly() {
		assertTrue(AppUtil.containsHangul("abc 가"));
		assertTrue(AppUtil.containsHangul("힣"));
		assertFalse(AppUtil.containsHangul("ㄱㄴ"));
		assertFalse(AppUtil.containsHangul("hello"));
		assertTrue(AppUtil.containsLatinLetter("안녕 Z"));
		assertFalse(AppUtil.containsLatinLetter("안녕 123 é"));
	}

	@Test
	public void osMajorAboveTwoReadsTheNumberBeforeTheFirstDotOrTheWholeRelease() {
		// "x.1" fails to parse and gives false. "10" has no dot, so the whole release is read.
		String[] releases = { "4.4.2", "2.3.6", "10", "x.1", "3.0" };
		boolean[] expected = { true, false, true, false, true };
		for (int i = 0; i < releases.length; i++) {
			ShadowBuild.setVersionRelease(releases[i]);
			assertEquals(releases[i], expected[i], AppUtil.isOsMajorAboveTwo(RuntimeEnvironment.getApplication()));
		}
	}
}
