/*
 * A Swing component that draws text split at newlines as several lines, stacked with no gaps
 * between them. setText splits the text and, through recalculateDimension, caches each line's
 * pixel width, the widest width plus a margin on each side, and the block height from the current
 * font's metrics. The size getters and paintComponent read only these cached values. When
 * painting, horizontalAlignment places the whole block, as wide as the widest line, inside the
 * insets, and textAlignment places each line within that block. LEADING and TRAILING are turned
 * into LEFT or RIGHT from the component orientation.
 */
package com.hp.tis.ewo.clienttools;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class MultiLabel extends JComponent implements SwingConstants {
	int num_lines;
	int line_height;
	int line_ascent;
	/**
	 * -1 means the content has not been measured yet; getMinimumSize measures on demand while
	 * either field still holds it.
	 */
	int max_width = -1;
	int text_height = -1;
	int line_widths[];
	/**
	 * Padding in pixels added on both sides of the widest line in max_width; every line is also
	 * drawn shifted right by this amount.
	 */
	int btnMarginWidth = 1;
	private String[] lines = null;
	private int horizontalAlignment = SwingConstants.LEADING;
	private int textAlignment = SwingConstants.LEADING;
	private int verticalAlignment = SwingConstants.CENTER;
	public MultiLabel() {
		this(null);
	}
	public MultiLabel(String text) {
		this(text, SwingConstants.LEADING, SwingConstants.LEADING, SwingConstants.CENTER);
	}
	public MultiLabel(String text, int horizontalAlignment) {
		this(text, horizontalAlignment, SwingConstants.LEADING, SwingConstants.CENTER);
	}
	public MultiLabel(String text, int horizontalAlignment, int textAlignment) {
		this(text, horizontalAlignment, textAlignment, SwingConstants.CENTER);
	}
	/**
	 * setText runs after setFont because the measuring reads getFont(). The alignment fields are
	 * only read when painting, so assigning them last is harmless.
	 */
	public MultiLabel(String text, int horizontalAlignment, int textAlignment, int verticalAlignment) {
		super();
		setForeground(UIManager.getColor("Label.foreground"));
		setBackground(UIManager.getColor("Label.background"));
		setFont(UIManager.getFont("Label.font"));
		setText(text);
		this.horizontalAlignment = horizontalAlignment;
		this.textAlignment = textAlignment;
		this.verticalAlignment = verticalAlignment;
	}
	public final void setText(String text) {
		String displayText = text;
		if (displayText == null) { displayText = ""; }
		// StringTokenizer returns no empty tokens, so "a\n\nb" gives two lines, not three. A null
		// or empty text gives zero lines and a text_height of 0.
		StringTokenizer tkn = new StringTokenizer(displayText, "\n");
		num_lines = tkn.countTokens();
		lines = new String[num_lines];
		line_widths = new int[num_lines];
		for (int i = 0; i < num_lines; i++) {
			lines[i] = tkn.nextToken();
		}
		recalculateDimension();
	}
	private void recalculateDimension() {
		FontMetrics fontmetrics = getFontMetrics(getFont());
		line_height = fontmetrics.getHeight();
		line_ascent = fontmetrics.getAscent();
		max_width = 0;
		for (int i = 0; i < num_lines; i++) {
			line_widths[i] = fontmetrics.stringWidth(lines[i]);
			max_width = Math.max(max_width, line_widths[i]);
		}
		max_width += 2*btnMarginWidth;
		text_height = num_lines * line_height;
	}
	public Dimension getPreferredSize() {
		// The preferred size is the content size, so a layout never asks for more room than the
		// text needs.
		return getMinimumSize();
	}
	public Dimension getMaximumSize() {
		return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
	}
	public Dimension getMinimumSize() {
		if (max_width == -1 || text_height == -1) { recalculateDimension(); }
		Insets insets = getInsets();
		return new Dimension(max_width + insets.left + insets.right, text_height + insets.top + insets.bottom);
	}
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Dimension d = getSize();
		// This compares the component's size with the content size, so it re-measures on almost
		// every paint. Any font change made since setText therefore takes effect here.
		if (d.width != max_width || d.height != text_height) {
			recalculateDimension();
		}
		Insets insets = getInsets();
		// y is the baseline of the first line, so the ascent is added to the top of the block. For
		// a vertical value other than TOP, CENTER or BOTTOM, y stays 0.
		int y = 0;
		if (verticalAlignment == SwingConstants.TOP) {
			y = insets.top + line_ascent;
		} else if (verticalAlignment == SwingConstants.CENTER) {
			y = insets.top + line_ascent;
			int clientAreaHeight = d.height - insets.top - insets.bottom;
			// Example: with a height of 50, zero insets and a text_height of 32, the block starts
			// 9 pixels down, so the first baseline is at 9 + ascent.
			y += (clientAreaHeight - text_height) / 2;
		} else if (verticalAlignment == SwingConstants.BOTTOM) {
			int clientAreaBottom = d.height - insets.bottom;
			// With BOTTOM, the block ends exactly at the bottom inset, and the baseline then moves
			// down by the ascent.
			y = clientAreaBottom - text_height;
			y += line_ascent;
		}
		for (int i = 0; i < num_lines; i++) {
			int ha = getBidiHorizontalAlignment(horizontalAlignment);
			int x = 0;
			// The outer branch places the block of width max_width, and the inner branch places
			// line i inside that block.
			if (ha == SwingConstants.LEFT) {
				ha = getBidiHorizontalAlignment(textAlignment);
				if (ha == SwingConstants.LEFT) {
					x = insets.left;
				} else if (ha == SwingConstants.RIGHT) {
					x = (max_width - line_widths[i]) + insets.left;
				} else if (ha == SwingConstants.CENTER) {
					x = insets.left + (max_width - line_widths[i]) / 2;
				}
			} else if (ha == SwingConstants.RIGHT) {
				ha = getBidiHorizontalAlignment(textAlignment);
				if (ha == SwingConstants.LEFT) {
					// With RIGHT, the block's left edge is max_width plus the right inset in from
					// the component's right edge.
					x = d.width - max_width - insets.right;
				} else if (ha == SwingConstants.RIGHT) {
					x = d.width - line_widths[i] - insets.right;
				} else if (ha == SwingConstants.CENTER) {
					x = d.width - max_width - insets.right + ((max_width - line_widths[i]) / 2);
				}
			} else if (ha == SwingConstants.CENTER) {
				ha = getBidiHorizontalAlignment(textAlignment);
				int clientAreaWidth = d.width - insets.left - insets.right;
				if (ha == SwingConstants.LEFT) {
					x = insets.left + (clientAreaWidth - max_width) / 2;
				} else if (ha == SwingConstants.RIGHT) {
					x = insets.left + (clientAreaWidth - max_width) / 2 + (max_width - line_widths[i]);
				} else if (ha == SwingConstants.CENTER) {
					// Centering a line in the client area gives the same position, up to rounding,
					// as centering it inside the centered block.
					x = insets.left + (clientAreaWidth - line_widths[i]) / 2;
				}
			}
			x += btnMarginWidth;
			g.drawString(lines[i], x, y);
			y += line_height;
		}
	}
	/**
	 * Only LEADING and TRAILING depend on orientation. LEFT, RIGHT, CENTER and any other value
	 * pass through unchanged.
	 */
	private int getBidiHorizontalAlignment(int ha) {
		int result = ha;
		if (result == SwingConstants.LEADING) {
			if (getComponentOrientation().isLeftToRight()) {
				result = SwingConstants.LEFT;
			} else {
				result = SwingConstants.RIGHT;
			}
		} else if (result == SwingConstants.TRAILING) {
			if (getComponentOrientation().isLeftToRight()) {
				result = SwingConstants.RIGHT;
			} else {
				result = SwingConstants.LEFT;
			}
		}
		return result;
	}
	public int getVerticalAlignment() {
		return verticalAlignment;
	}
	/**
	 * Alignment does not change the measured size, so a repaint is enough.
	 */
	public void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
		repaint();
	}
	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}
	public void setHorizontalAlignment(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
		repaint();
	}
	public int getTextAlignment() {
		return textAlignment;
	}
	public void setTextAlignment(int textAlignment) {
		this.textAlignment = textAlignment;
		repaint();
	}
}
