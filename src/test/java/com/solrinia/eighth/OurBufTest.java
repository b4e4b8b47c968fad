/*
 * Checks that OurBuf.convert re-encodes bytes from one named charset to another, and gives null
 * for a charset name that does not exist.
 */
package com.solrinia.eighth;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OurBufTest {

  @Test
  public void convertGivesExactlyTheTargetCharsetsBytes() {
    OurBuf buf = new OurBuf();
    String text = "héllo wörld";
    assertArrayEquals(text.getBytes(UTF_8), buf.convert(text.getBytes(ISO_8859_1), "ISO-8859-1", "UTF-8"));
    // Java's UTF_16 encoder writes a big-endian byte-order mark, so the expected 8 bytes are two
    // for the mark and two for each letter.
    assertArrayEquals("abc".getBytes(UTF_16), buf.convert("abc".getBytes(UTF_8), "UTF-8", "UTF-16"));
    assertNull(buf.convert("abc".getBytes(UTF_8), "UTF-8", "no-such-charset"));
  }
}
