/*
 * Converts between legacy symbology and checksum encodings and the constants of the recognition
 * library. The two checksum methods map the seven legacy codes 1 to 7 one-to-one onto
 * SymbologySettings constants and back. oldToNewSymbology turns legacy enum values into Barcode
 * symbology constants, whose names Code.symbologyToString can then produce.
 */
package com.belritra.barcodepicker.internal;

import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.SymbologySettings;

public class ScanSettingsHelper {
	
	// Maps the legacy numeric checksum values (1-7) to the SymbologySettings constants.
	public static int oldToNewChecksum(int checksum) {
		// Each legacy number is checked in turn; 0, negatives and anything above 7 all fall
		// through to CHECKSUM_NONE.
		if (checksum == 1) {
			return SymbologySettings.CHECKSUM_MOD_10;
		}
		if (checksum == 2) {
			return SymbologySettings.CHECKSUM_MOD_11;
		}
		if (checksum == 3) {
			return SymbologySettings.CHECKSUM_MOD_1010;
		}
		if (checksum == 4) {
			return SymbologySettings.CHECKSUM_MOD_1110;
		}
		if (checksum == 5) {
			return SymbologySettings.CHECKSUM_MOD_103;
		}
		if (checksum == 6) {
			return SymbologySettings.CHECKSUM_MOD_47;
		}
		if (checksum == 7) {
			return SymbologySettings.CHECKSUM_MOD_43;
		}
		return SymbologySettings.CHECKSUM_NONE;		
	}
	
	/**
	 * Reverses oldToNewChecksum: 3 becomes CHECKSUM_MOD_1010 there, and CHECKSUM_MOD_1010 becomes
	 * 3 here. A round trip returns the starting code for every value from 1 to 7.
	 */
	public static int newToOldChecksum(int checksum) {
		if (checksum == SymbologySettings.CHECKSUM_MOD_10) {
			return 1;
		}
		if (checksum == SymbologySettings.CHECKSUM_MOD_11) {
			return 2;
		}
		if (checksum == SymbologySettings.CHECKSUM_MOD_1010) {
			return 3;
		}
		if (checksum == SymbologySettings.CHECKSUM_MOD_1110) {
			return 4;
		}
		if (checksum == SymbologySettings.CHECKSUM_MOD_103) {
			return 5;
		}
		if (checksum == SymbologySettings.CHECKSUM_MOD_47) {
			return 6;
		}
		if (checksum == SymbologySettings.CHECKSUM_MOD_43) {
			return 7;
		}
		// Any constant not listed above, CHECKSUM_NONE included, returns the
		// SymbologySettings.CHECKSUM_NONE value.
		return SymbologySettings.CHECKSUM_NONE;
	}
	
	
	/**
	 * Translates the legacy BelritraSDK.Symbology enum into Barcode symbology constants. A null
	 * argument makes the switch throw NullPointerException.
	 */
	public static int oldToNewSymbology(BelritraSDK.Symbology sym) {
		switch (sym) {
			case EAN13:
				return Barcode.SYMBOLOGY_EAN13;
				
			case UPC12:
				// Legacy and library names differ here: UPC12 maps to SYMBOLOGY_UPCA, which
				// Code.symbologyToString reports again as "UPC12".
				return Barcode.SYMBOLOGY_UPCA;
				
			case UPCE:
				return Barcode.SYMBOLOGY_UPCE;
				
			case CODE39:
				return Barcode.SYMBOLOGY_CODE39;
				
			case PDF417:
				return Barcode.SYMBOLOGY_PDF417;
				
			case MICRO_PDF417:
				return Barcode.SYMBOLOGY_MICRO_PDF417;
				
			case DATAMATRIX:
				return Barcode.SYMBOLOGY_DATA_MATRIX;
				
			case QR:
				return Barcode.SYMBOLOGY_QR;
				
			// The legacy ITF value maps to the interleaved 2 of 5 constant, which
			// symbologyToString names "ITF".
			case ITF:
				return Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5;
				
			case CODE11:
				return Barcode.SYMBOLOGY_CODE11;
				
			case CODE128:
				return Barcode.SYMBOLOGY_CODE128;
				
			case CODE25:
				return Barcode.SYMBOLOGY_CODE25;
				
			case CODE93:
				return Barcode.SYMBOLOGY_CODE93;
				
			case MSI_PLESSEY:
				return Barcode.SYMBOLOGY_MSI_PLESSEY;
				
			case GS1_DATABAR:
				return Barcode.SYMBOLOGY_GS1_DATABAR;
				
			case GS1_DATABAR_EXPANDED:
				return Barcode.SYMBOLOGY_GS1_DATABAR_EXPANDED;
				
			case GS1_DATABAR_LIMITED:
				return Barcode.SYMBOLOGY_GS1_DATABAR_LIMITED;
				
			case CODABAR:
				return Barcode.SYMBOLOGY_CODABAR;
				
			case EAN8:
				return Barcode.SYMBOLOGY_EAN8;
				
			case AZTEC:
				return Barcode.SYMBOLOGY_AZTEC;
				
			case MAXICODE:
				return Barcode.SYMBOLOGY_MAXICODE;
				
			case TWO_DIGIT_ADD_ON:
				return Barcode.SYMBOLOGY_TWO_DIGIT_ADD_ON;
				
			case FIVE_DIGIT_ADD_ON:
				return Barcode.SYMBOLOGY_FIVE_DIGIT_ADD_ON;
				
			case KIX:
				return Barcode.SYMBOLOGY_KIX;
				
			case RM4SCC:
				return Barcode.SYMBOLOGY_RM4SCC;
				
			// Any enum value without a case above yields SYMBOLOGY_UNKNOWN instead of throwing.
			default:
				return Barcode.SYMBOLOGY_UNKNOWN;
		}
	}
}
