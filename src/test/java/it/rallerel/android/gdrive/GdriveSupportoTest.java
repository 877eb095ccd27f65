/*
 * Pins two quota conversions. Byte counts become text in the largest binary unit not above the
 * count, with one decimal. Byte strings become gigabytes, giving 0 for null, unparseable or
 * non-positive input.
 */
package it.rallerel.android.gdrive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GdriveSupportoTest {

	@Test
	public void quotaTextTakesTheLargestUnitNotAboveTheCount() {
		// 16106127360 = 15 × 1024³ reads as 15.0 GB, 1536 = 1.5 × 1024 as 1.5 KB, and 2 << 40 = 2
		// × 1024⁴ as 2.0 TB.
		assertEquals("15.0 GB", GdriveSupporto.getAsString(16106127360L));
		assertEquals("1.5 KB", GdriveSupporto.getAsString(1536));
		assertEquals("2.0 TB", GdriveSupporto.getAsString(2L << 40));
		assertEquals("1.0 KB", GdriveSupporto.getAsString(1024));
		assertEquals("0 bytes", GdriveSupporto.getAsString(0));
	}

	@Test
	public void gigabytesAreZeroForNullJunkAndNonPositiveCounts() {
		// 5368709120 = 5 × 1024³, so gigabytes here are binary too.
		assertEquals(5.0f, GdriveSupporto.converti_in_giga("5368709120"), 0);
		assertEquals(0f, GdriveSupporto.converti_in_giga(null), 0);
		assertEquals(0f, GdriveSupporto.converti_in_giga("junk"), 0);
		assertEquals(0f, GdriveSupporto.converti_in_giga("0"), 0);
		assertEquals(0f, GdriveSupporto.converti_in_giga("-1073741824"), 0);
	}
}
