/*
 * Stand-in for com.citizen.jpos.printer.ESCPOSPrinter from the Citizen CM20 printer / card-reader
 * SDK, a device SDK that no registry serves. A plain stand-in with the print calls PrintManager
 * makes. Every call is first recorded in ESCPOSPrinter.printed (one entry per call, in call order,
 * written as "method(arguments):data"), so a test can read what the app asked to print. The call
 * is then turned into ESC/POS bytes and written to the connected BluetoothPort. A call returns
 * SUCCESS (0), or a negative error code when the port is not connected (-1), the write fails (-2)
 * or an argument is not supported (-3); the app does not look at the result.
 */
package com.citizen.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.citizen.port.android.BluetoothPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ESCPOSPrinter {

	/** Every print call made in this process, oldest first. */
	public static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

	private static final int SUCCESS = 0;
	private static final int ERR_NOT_CONNECTED = -1;
	private static final int ERR_WRITE = -2;
	private static final int ERR_PARAM = -3;

	/** The printer's single-byte code page. */
	private static final String CHARSET = "ISO-8859-1";
	/** Print head width of the CM20, in dots. Wider bitmaps are scaled down to it. */
	private static final int MAX_DOTS = 384;

	private static final byte ESC = 0x1b;
	private static final byte GS = 0x1d;

	public ESCPOSPrinter() {
	}

	/**
	 * Prints text that may hold JavaPOS escape sequences (ESC "|cA" centre, "|rA" right, "|lA"
	 * left, "|bC" bold, "|uC" underline, "|1C" to "|4C" character size, "|N" normal). Other
	 * sequences are dropped. Styles are reset at the end of the call.
	 */
	public int printNormal(String data) throws UnsupportedEncodingException {
		printed.add("printNormal:" + data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeJposText(out, data);
		writeReset(out);
		return send(out.toByteArray());
	}

	/**
	 * alignment: 0 left, 1 centre, 2 right. attribute bits: 1 font B, 8 bold, 16 reverse, 128
	 * underline. textSize is the ESC/POS character size byte (0x10 double width, 0x01 double
	 * height).
	 */
	public int printText(String data, int alignment, int attribute, int textSize) throws UnsupportedEncodingException {
		printed.add("printText(" + alignment + "," + attribute + "," + textSize + "):" + data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAlignment(out, alignment);
		write(out, ESC, 'M', (attribute & 1) != 0 ? 1 : 0);
		write(out, ESC, 'E', (attribute & 8) != 0 ? 1 : 0);
		write(out, GS, 'B', (attribute & 16) != 0 ? 1 : 0);
		write(out, ESC, '-', (attribute & 128) != 0 ? 1 : 0);
		write(out, GS, '!', textSize & 0xff);
		byte[] bytes = data.getBytes(CHARSET);
		out.write(bytes, 0, bytes.length);
		writeReset(out);
		return send(out.toByteArray());
	}

	/**
	 * symbology: 101 UPC-A, 102 UPC-E, 103 EAN-8, 104 EAN-13, 105 JAN-8, 106 JAN-13, 107 ITF,
	 * 108 Codabar, 109 Code 39, 110 Code 93, 111 Code 128 (data without a "{A"/"{B"/"{C" code set
	 * prefix gets "{B"). height in dots (1-255). width is the module width (2-6; other values use
	 * 2). textPosition: 0 no text, 1 above, 2 below, 3 both.
	 */
	public int printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition) throws UnsupportedEncodingException {
		printed.add("printBarCode(" + symbology + "," + height + "," + width + "," + alignment + "," + textPosition + "):" + data);
		int type = barcodeType(symbology);
		if (type < 0 || data == null || data.length() == 0) {
			return ERR_PARAM;
		}
		String content = data;
		if (type == 73 && !content.startsWith("{")) {
			content = "{B" + content;
		}
		byte[] bytes = content.getBytes(CHARSET);
		if (bytes.length > 255) {
			return ERR_PARAM;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAlignment(out, alignment);
		write(out, GS, 'h', Math.max(1, Math.min(255, height)));
		write(out, GS, 'w', (width >= 2 && width <= 6) ? width : 2);
		write(out, GS, 'H', Math.max(0, Math.min(3, textPosition)));
		write(out, GS, 'k', type);
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
		out.write('\n');
		writeReset(out);
		return send(out.toByteArray());
	}

	/**
	 * Prints data as a model 2 QR code. size is the number of data bytes to encode, moduleSize the
	 * dot size of one module (1-16), ECLevel the error correction level (0 L, 1 M, 2 Q, 3 H).
	 */
	public int printQRCode(String data, int size, int moduleSize, int ECLevel, int alignment) throws UnsupportedEncodingException {
		printed.add("printQRCode(" + size + "," + moduleSize + "," + ECLevel + "," + alignment + "):" + data);
		if (data == null) {
			return ERR_PARAM;
		}
		byte[] bytes = data.getBytes(CHARSET);
		int length = (size > 0 && size < bytes.length) ? size : bytes.length;
		if (length == 0) {
			return ERR_PARAM;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAlignment(out, alignment);
		// GS ( k: select model 2, module size, error correction, store the data, print it.
		write(out, GS, '(', 'k', 4, 0, 0x31, 0x41, 0x32, 0);
		write(out, GS, '(', 'k', 3, 0, 0x31, 0x43, Math.max(1, Math.min(16, moduleSize)));
		write(out, GS, '(', 'k', 3, 0, 0x31, 0x45, 48 + Math.max(0, Math.min(3, ECLevel)));
		int storeLength = length + 3;
		write(out, GS, '(', 'k', storeLength & 0xff, (storeLength >> 8) & 0xff, 0x31, 0x50, 0x30);
		out.write(bytes, 0, length);
		write(out, GS, '(', 'k', 3, 0, 0x31, 0x51, 0x30);
		out.write('\n');
		writeReset(out);
		return send(out.toByteArray());
	}

	/**
	 * Prints the image file at path as a black and white raster (GS v 0). Throws when the file is
	 * missing or is not an image.
	 */
	public int printBitmap(String path, int alignment) throws IOException {
		printed.add("printBitmap(" + alignment + "):" + path);
		File file = new File(path);
		if (!file.isFile()) {
			throw new FileNotFoundException(path);
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			throw new IOException("Not an image: " + path);
		}
		if (bitmap.getWidth() > MAX_DOTS) {
			int height = Math.max(1, bitmap.getHeight() * MAX_DOTS / bitmap.getWidth());
			bitmap = Bitmap.createScaledBitmap(bitmap, MAX_DOTS, height, true);
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int bytesPerRow = (width + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAlignment(out, alignment);
		write(out, GS, 'v', '0', 0, bytesPerRow & 0xff, (bytesPerRow >> 8) & 0xff, height & 0xff, (height >> 8) & 0xff);
		for (int y = 0; y < height; y++) {
			for (int xByte = 0; xByte < bytesPerRow; xByte++) {
				int b = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = xByte * 8 + bit;
					if (x < width && isDark(bitmap.getPixel(x, y))) {
						b |= 0x80 >> bit;
					}
				}
				out.write(b);
			}
		}
		out.write('\n');
		writeReset(out);
		return send(out.toByteArray());
	}

	/*
	 * ESC/POS helpers
	 */

	private int send(byte[] bytes) {
		BluetoothPort port = BluetoothPort.getInstance();
		if (!port.isConnected()) {
			return ERR_NOT_CONNECTED;
		}
		try {
			OutputStream os = port.getOutputStream();
			synchronized (port) {
				os.write(bytes);
				os.flush();
			}
			return SUCCESS;
		} catch (IOException e) {
			return ERR_WRITE;
		}
	}

	private static void write(ByteArrayOutputStream out, int... bytes) {
		for (int b : bytes) {
			out.write(b);
		}
	}

	private static void writeAlignment(ByteArrayOutputStream out, int alignment) {
		write(out, ESC, 'a', Math.max(0, Math.min(2, alignment)));
	}

	private static void writeReset(ByteArrayOutputStream out) {
		write(out, ESC, 'a', 0);
		write(out, ESC, 'E', 0);
		write(out, ESC, '-', 0);
		write(out, ESC, 'M', 0);
		write(out, GS, 'B', 0);
		write(out, GS, '!', 0);
	}

	/**
	 * Copies text, turning each JavaPOS escape sequence (ESC '|' [digits] [lower case letters]
	 * upper case letter) into its ESC/POS command.
	 */
	private static void writeJposText(ByteArrayOutputStream out, String data) throws UnsupportedEncodingException {
		StringBuilder plain = new StringBuilder();
		int i = 0;
		while (i < data.length()) {
			char c = data.charAt(i);
			if (c == ESC && i + 1 < data.length() && data.charAt(i + 1) == '|') {
				int end = i + 2;
				while (end < data.length() && !Character.isUpperCase(data.charAt(end))) {
					end++;
				}
				if (end >= data.length()) {
					break;
				}
				byte[] text = plain.toString().getBytes(CHARSET);
				out.write(text, 0, text.length);
				plain.setLength(0);
				writeJposSequence(out, data.substring(i + 2, end + 1));
				i = end + 1;
			} else {
				plain.append(c);
				i++;
			}
		}
		byte[] text = plain.toString().getBytes(CHARSET);
		out.write(text, 0, text.length);
	}

	private static void writeJposSequence(ByteArrayOutputStream out, String sequence) {
		if (sequence.equals("lA")) {
			write(out, ESC, 'a', 0);
		} else if (sequence.equals("cA")) {
			write(out, ESC, 'a', 1);
		} else if (sequence.equals("rA")) {
			write(out, ESC, 'a', 2);
		} else if (sequence.equals("bC")) {
			write(out, ESC, 'E', 1);
		} else if (sequence.equals("uC") || sequence.equals("1uC")) {
			write(out, ESC, '-', 1);
		} else if (sequence.equals("1C")) {
			write(out, GS, '!', 0x00);
		} else if (sequence.equals("2C")) {
			write(out, GS, '!', 0x10);
		} else if (sequence.equals("3C")) {
			write(out, GS, '!', 0x01);
		} else if (sequence.equals("4C")) {
			write(out, GS, '!', 0x11);
		} else if (sequence.equals("N")) {
			writeReset(out);
		}
	}

	/** The GS k function B type for a symbology, or -1 when the printer has none. */
	private static int barcodeType(int symbology) {
		switch (symbology) {
		case 101: return 65;	// UPC-A
		case 102: return 66;	// UPC-E
		case 103: return 68;	// EAN-8
		case 104: return 67;	// EAN-13
		case 105: return 68;	// JAN-8
		case 106: return 67;	// JAN-13
		case 107: return 70;	// ITF
		case 108: return 71;	// Codabar
		case 109: return 69;	// Code 39
		case 110: return 72;	// Code 93
		case 111: return 73;	// Code 128
		default: return -1;
		}
	}

	private static boolean isDark(int pixel) {
		if (Color.alpha(pixel) < 128) {
			return false;
		}
		int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
		return luminance < 128;
	}
}
