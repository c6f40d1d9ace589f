/*
 * Stand-in for the PDF writer library crl.android.pdfwriter, which no package registry serves:
 * the one call PDFExporter makes to its Japanese font helper.
 */
package crl.android.pdfwriter;

import java.nio.charset.Charset;

public class JapaneseFonts {

	/**
	 * The text's Shift_JIS (MS932) bytes as upper-case hex, for PDFWriter.addTextAsHex with a
	 * 90ms-RKSJ-H font.
	 */
	public static String stringToSjisHex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(Charset.forName("MS932"))) {
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}
}
