/*
 * Keeps text split into lines that fit a width and height, and draws them. setText and setFont
 * rebuild the lines through layout; setColor, show and hide only change painting, and clear
 * empties text and lines without a layout. paint sets each line one font height plus gap below the
 * last.
 */
package com.dorvolio;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text: broken at '\n', wrapped to its width and cut at its height.
 */
public final class TextPanel {
	private Vector lines = new Vector();
	private String text = "";
	private int x;
	private int y;
	private int width;
	private int height;
	private int gap;
	private int color;
	private Font font = Font.getDefaultFont();
	private boolean visible = true;

	public void setText(String text, int x, int y, int w, int h, int gap) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.gap = gap;
		layout();
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setFont(Font font) {
		this.font = font;
		layout();
	}

	public void show() {
		visible = true;
	}

	public void hide() {
		visible = false;
	}

	public void clear() {
		text = "";
		lines.removeAllElements();
	}

	public void paint(Graphics g) {
		if (!visible) {
			return;
		}
		g.setColor(color);
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x, y + i * (font.getHeight() + gap), 0);
		}
	}

	private void layout() {
		lines.removeAllElements();
		int lineStep = font.getHeight() + gap;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			boolean end = i == text.length() || text.charAt(i) == '\n';
			if (!end && font.substringWidth(text, start, i + 1 - start) <= width) {
				continue;
			}
			// Layout stops before the first line that would pass height: with font height 10, gap
			// 2 and height 30, lines at 0 and 12 fit, but 24 + 10 > 30.
			if (lines.size() * lineStep + font.getHeight() > height) {
				return;
			}
			lines.addElement(text.substring(start, i));
			// A '\n' is skipped, while after a width break the character at i opens the next line.
			start = end ? i + 1 : i;
		}
	}
}
