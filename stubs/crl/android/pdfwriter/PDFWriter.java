/*
 * Stand-in for the PDF writer library crl.android.pdfwriter, which no package registry serves.
 * Written for this project from the calls PDFExporter makes, with only those members. It keeps
 * one content stream a page and writes a real PDF: catalog, page tree, shared resources (CID
 * fonts with Shift_JIS encoding, not embedded, and images from bitmaps), content streams,
 * cross-reference table and trailer. asString() gives the document one char a byte.
 */
package crl.android.pdfwriter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public class PDFWriter {

	/** Control point factor for drawing a quarter circle with one cubic Bezier curve. */
	private static final double KAPPA = 0.5522847498;

	private final int pageWidth;
	private final int pageHeight;
	private final List<StringBuilder> pages = new ArrayList<StringBuilder>();
	/** Font resource name (F1, F2, ...) for each BaseFont name given to setFont. */
	private final Map<String, String> fonts = new LinkedHashMap<String, String>();
	/** Image XObject resource name (Im1, Im2, ...) and its parts, as imageObject gives them. */
	private final Map<String, String[]> images = new LinkedHashMap<String, String[]>();
	private String currentFont;

	public PDFWriter(int pageWidth, int pageHeight) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		newPage();
	}

	public void newPage() {
		pages.add(new StringBuilder());
	}

	private StringBuilder page() {
		return pages.get(pages.size() - 1);
	}

	/**
	 * Selects the CID font with the given BaseFont name for the following text.
	 */
	public void setFont(String baseFont) {
		String resource = fonts.get(baseFont);
		if (resource == null) {
			resource = "F" + (fonts.size() + 1);
			fonts.put(baseFont, resource);
		}
		currentFont = resource;
	}

	public void addRawContent(String content) {
		page().append(content);
	}

	public void addRectangle(int x, int y, int width, int height, boolean fill) {
		page().append(String.format("%d %d %d %d re %s\n", x, y, width, height, fill ? "f" : "S"));
	}

	public void addLine(int fromX, int fromY, int toX, int toY) {
		page().append(String.format("%d %d m %d %d l S\n", fromX, fromY, toX, toY));
	}

	public void addCircle(int x, int y, int radius, boolean fill) {
		double k = radius * KAPPA;
		StringBuilder p = page();
		p.append(String.format("%d %d m\n", x + radius, y));
		p.append(curve(x + radius, y + k, x + k, y + radius, x, y + radius));
		p.append(curve(x - k, y + radius, x - radius, y + k, x - radius, y));
		p.append(curve(x - radius, y - k, x - k, y - radius, x, y - radius));
		p.append(curve(x + k, y - radius, x + radius, y - k, x + radius, y));
		p.append(fill ? "f\n" : "S\n");
	}

	/**
	 * Strokes one cubic Bezier curve: start point, two control points, end point.
	 */
	public void addOval(int startX, int startY, int control1X, int control1Y,
			int control2X, int control2Y, int endX, int endY) {
		page().append(String.format("%d %d m\n", startX, startY))
				.append(curve(control1X, control1Y, control2X, control2Y, endX, endY))
				.append("S\n");
	}

	private static String curve(double x1, double y1, double x2, double y2, double x3, double y3) {
		return String.format("%s %s %s %s %s %s c\n", num(x1), num(y1), num(x2), num(y2), num(x3), num(y3));
	}

	private static String num(double value) {
		return String.format("%.2f", value);
	}

	/**
	 * Shows the hex string (bytes in the current font's encoding) with its baseline at x, y.
	 */
	public void addTextAsHex(int x, int y, int size, String hex) {
		page().append(String.format("BT /%s %d Tf %d %d Td <%s> Tj ET\n", currentFont, size, x, y, hex));
	}

	/**
	 * Places the bitmap with its lower left corner at x, y, scaled to fit width by height while
	 * keeping its ratio.
	 */
	public void addImageKeepRatio(int x, int y, int width, int height, Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		double scale = Math.min((double) width / w, (double) height / h);
		String name = "Im" + (images.size() + 1);
		images.put(name, imageObject(bitmap, w, h));
		page().append(String.format("q %s 0 0 %s %d %d cm /%s Do Q\n",
				num(w * scale), num(h * scale), x, y, name));
	}

	/**
	 * The parts of an image XObject: the colour image's dictionary (without its soft mask and
	 * closing ">>") and deflated RGB pixels, and the soft mask object of its alpha channel.
	 * asString joins the first two once it knows the mask's object number.
	 */
	private static String[] imageObject(Bitmap bitmap, int w, int h) {
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] rgb = new byte[w * h * 3];
		byte[] alpha = new byte[w * h];
		for (int i = 0; i < pixels.length; i++) {
			rgb[i * 3] = (byte) Color.red(pixels[i]);
			rgb[i * 3 + 1] = (byte) Color.green(pixels[i]);
			rgb[i * 3 + 2] = (byte) Color.blue(pixels[i]);
			alpha[i] = (byte) Color.alpha(pixels[i]);
		}
		String head = "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
				+ " /BitsPerComponent 8 /Filter /FlateDecode";
		return new String[] { head + " /ColorSpace /DeviceRGB", deflate(rgb),
				stream(head + " /ColorSpace /DeviceGray", deflate(alpha)) };
	}

	private static String deflate(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
			deflater.write(data);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder s = new StringBuilder();
		for (byte b : out.toByteArray()) {
			s.append((char) (b & 0xff));
		}
		return s.toString();
	}

	/** A stream object body: dictionary (without its closing ">>") and data. */
	private static String stream(String dictionary, String data) {
		return dictionary + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
	}

	/**
	 * The whole document, one char a byte.
	 */
	public String asString() {
		List<String> objects = new ArrayList<String>();
		// 1: catalog, 2: page tree, 3: shared resources; the rest is numbered as it is added.
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add(null);
		objects.add(null);

		StringBuilder fontRefs = new StringBuilder();
		for (Map.Entry<String, String> font : fonts.entrySet()) {
			String name = font.getKey();
			int descriptor = objects.size() + 1;
			objects.add("<< /Type /FontDescriptor /FontName /" + name + " /Flags 4"
					+ " /FontBBox [0 -141 1000 859] /ItalicAngle 0 /Ascent 859 /Descent -141"
					+ " /CapHeight 700 /StemV 80 >>");
			objects.add("<< /Type /Font /Subtype /CIDFontType2 /BaseFont /" + name
					+ " /CIDSystemInfo << /Registry (Adobe) /Ordering (Japan1) /Supplement 2 >>"
					+ " /FontDescriptor " + descriptor + " 0 R /DW 1000 /W [231 632 500] >>");
			objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /" + name + "-90ms-RKSJ-H"
					+ " /Encoding /90ms-RKSJ-H /DescendantFonts [" + objects.size() + " 0 R] >>");
			fontRefs.append(" /").append(font.getValue()).append(' ').append(objects.size()).append(" 0 R");
		}
		StringBuilder imageRefs = new StringBuilder();
		for (Map.Entry<String, String[]> image : images.entrySet()) {
			String[] parts = image.getValue();
			int imageNumber = objects.size() + 1;
			objects.add(stream(parts[0] + " /SMask " + (imageNumber + 1) + " 0 R", parts[1]));
			objects.add(parts[2]);
			imageRefs.append(" /").append(image.getKey()).append(' ').append(imageNumber).append(" 0 R");
		}
		objects.set(2, "<< /ProcSet [/PDF /Text /ImageC] /Font <<" + fontRefs
				+ " >> /XObject <<" + imageRefs + " >> >>");

		StringBuilder kids = new StringBuilder();
		for (StringBuilder content : pages) {
			objects.add(stream("<<", content.toString()));
			objects.add("<< /Type /Page /Parent 2 0 R /Contents " + objects.size() + " 0 R >>");
			kids.append(objects.size()).append(" 0 R ");
		}
		objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size()
				+ " /MediaBox [0 0 " + pageWidth + " " + pageHeight + "] /Resources 3 0 R >>");

		StringBuilder pdf = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return pdf.toString();
	}
}
