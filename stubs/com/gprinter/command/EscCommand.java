/*
 * Stand-in for the printer SDK's ESC/POS command builder, which no registry serves. Each add call
 * appends the real ESC/POS bytes; the enums hold only the constants that the Gprinter plugin uses,
 * and where no value is given an enum's ordinal is its ESC/POS parameter.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {
    public enum JUSTIFICATION { LEFT, CENTER, RIGHT }

    public enum ENABLE { OFF, ON }

    public enum FONT { FONTA }

    public enum UNDERLINE_MODE {
        OFF(0), UNDERLINE_2DOT(2);

        private final int value;

        UNDERLINE_MODE(int value) {
            this.value = value;
        }
    }

    /** Width multiplier 1 to 6, in the high nibble of GS ! n. */
    public enum WIDTH_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6 }

    /** Height multiplier 1 to 6, in the low nibble of GS ! n. */
    public enum HEIGHT_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6 }

    private static final byte ESC = 0x1B;
    private static final byte FS = 0x1C;
    private static final byte GS = 0x1D;
    private static final byte DLE = 0x10;
    private static final byte EOT = 0x04;
    private static final byte LF = 0x0A;

    private final Vector<Byte> command = new Vector<Byte>();

    private void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(ESC, '@');
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION just) {
        add(ESC, 'a', just.ordinal());
    }

    /** ESC SP n */
    public void addSetRightSideCharacterSpacing(byte n) {
        add(ESC, ' ', n);
    }

    /** ESC - n */
    public void addTurnUnderlineModeOnOrOff(UNDERLINE_MODE underline) {
        add(ESC, '-', underline.value);
    }

    /** FS - n */
    public void addSetKanjiUnderLine(UNDERLINE_MODE underline) {
        add(FS, '-', underline.value);
    }

    /** ESC $ nL nH */
    public void addSetAbsolutePrintPosition(short n) {
        add(ESC, '$', n, n >> 8);
    }

    /** ESC 3 n */
    public void addSetLineSpacing(byte n) {
        add(ESC, '3', n);
    }

    /** ESC E n */
    public void addTurnEmphasizedModeOnOrOff(ENABLE enabled) {
        add(ESC, 'E', enabled.ordinal());
    }

    /** ESC M n */
    public void addSelectCharacterFont(FONT font) {
        add(ESC, 'M', font.ordinal());
    }

    /** GS ! n */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(GS, '!', (width.ordinal() << 4) | height.ordinal());
    }

    /** The text in GBK, the code page of Chinese receipt printers. */
    public void addText(String text) {
        for (byte b : text.getBytes(Charset.forName("GBK"))) {
            command.add(b);
        }
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add(LF);
    }

    /** DLE EOT 1: real-time transmission of the printer status. */
    public void addQueryPrinterStatus() {
        add(DLE, EOT, 1);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
