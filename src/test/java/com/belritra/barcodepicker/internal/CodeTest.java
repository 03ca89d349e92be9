/*
 * Robolectric unit tests of Code, which wraps a Barcode. One test checks that the data, raw bytes,
 * location and decoded flag pass through. The other pins the symbology name strings with and
 * without the GS1 flag.
 */
package com.belritra.barcodepicker.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.Quadrilateral;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeTest {

  /**
   * Builds a recognized Code with only the symbology and the GS1 flag set, since name lookups need
   * nothing else.
   */
  private static Code code(int symbology, boolean gs1) {
    return new Code(new Barcode(symbology, gs1, null, null, null, true));
  }

  @Test
  public void readsARecognizedBarcode() {
    Quadrilateral location = new Quadrilateral(new Point(0, 0), new Point(9, 0), new Point(0, 4), new Point(9, 4));
    byte[] raw = {0x34, 0x30};
    Code code = new Code(new Barcode(Barcode.SYMBOLOGY_EAN8, false, "40", raw, location, true));
    assertEquals("EAN8", code.getSymbologyString());
    assertEquals("40", code.getData());
    assertArrayEquals(raw, code.getRawByteData());
    // Uses assertSame, not assertEquals, because Code must hand back the very same Quadrilateral
    // object.
    assertSame(location, code.getLocation());
    assertTrue(code.isDecoded());
    // A barcode built with isRecognized false must read as not decoded.
    assertFalse(new Code(new Barcode(Barcode.SYMBOLOGY_QR, false, null, null, location, false)).isDecoded());
  }

  @Test
  public void symbologyNamesTakeTheGs1FlagOnlyWhereAGs1NameExists() {
    assertEquals("GS1-128", code(Barcode.SYMBOLOGY_CODE128, true).getSymbologyString());
    assertEquals("CODE128", code(Barcode.SYMBOLOGY_CODE128, false).getSymbologyString());
    assertEquals("GS1-QR", code(Barcode.SYMBOLOGY_QR, true).getSymbologyString());
    assertEquals("GS1-DATAMATRIX", code(Barcode.SYMBOLOGY_DATA_MATRIX, true).getSymbologyString());
    // EAN13 has no GS1 name, so the flag changes nothing, and UPCA is named UPC12.
    assertEquals("EAN13", code(Barcode.SYMBOLOGY_EAN13, true).getSymbologyString());
    assertEquals("UPC12", code(Barcode.SYMBOLOGY_UPCA, false).getSymbologyString());
    assertEquals("UNKNOWN", code(Barcode.SYMBOLOGY_UNKNOWN, false).getSymbologyString());
  }
}
