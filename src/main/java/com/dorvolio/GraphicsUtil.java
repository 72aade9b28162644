package com.dorvolio;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and key helpers shared by the screens: a cache of the images, region and digit
 * drawing, the fonts and the key bits.
 */
public final class GraphicsUtil {
	/** Font of labels and messages. */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** Font of the text panels. */
	public static Font panelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Images by name, kept until clearCache(). */
	private static Hashtable cache = new Hashtable();

	/** The image /name.png; a missing image throws an unchecked exception. */
	public static Image loadImage(String name) {
		Image image = (Image) cache.get(name);
		if (image == null) {
			try {
				image = Image.createImage("/" + name + ".png");
			} catch (Exception e) {
				throw new RuntimeException("/" + name + ".png: " + e);
			}
			cache.put(name, image);
		}
		return image;
	}

	public static void clearCache() {
		cache.clear();
	}

	/** Graphics.drawRegion anchored top-left. */
	public static void drawRegion(Graphics g, Image img, int xSrc, int ySrc, int w, int h, int transform, int x, int y) {
		g.drawRegion(img, xSrc, ySrc, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** The decimal digits of value left to right from x, cut from a strip of w by h digits. */
	public static void drawDigits(Graphics g, Image img, int w, int h, int gap, int value, int x, int y) {
		String digits = String.valueOf(value);
		for (int i = 0; i < digits.length(); i++) {
			drawRegion(g, img, (digits.charAt(i) - '0') * w, 0, w, h, 0, x + i * (w + gap), y);
		}
	}

	public static void printError(Exception e) {
		ErrorLogger.logException(e);
	}

	/**
	 * The bit latched for a key: arrows and select 1..16, digits 1 << (code - 40), '*' and '#'
	 * 262144 and 524288, the soft keys 1048576 and 2097152; 0 for any other key.
	 */
	public static int keyMask(int keyCode) {
		switch (keyCode) {
		case -1:
			return 1;
		case -2:
			return 2;
		case -3:
			return 4;
		case -4:
			return 8;
		case -5:
			return 16;
		case -6:
			return 1048576;
		case -7:
			return 2097152;
		case 42:
			return 262144;
		case 35:
			return 524288;
		default:
			if (keyCode >= 48 && keyCode <= 57) {
				return 1 << (keyCode - 40);
			}
			return 0;
		}
	}
}
