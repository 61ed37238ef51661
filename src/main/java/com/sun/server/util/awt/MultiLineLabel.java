/*
 * An AWT canvas that draws several text lines, each aligned left, centered or right, with the
 * block centered vertically. calculateLabelSize reads the current font's metrics and caches line
 * height, per-line widths and the widest width. preferredSize, minimumSize and paint read those
 * cached values. The constructors only store lines and margins, so sizes stay zero until
 * addNotify, setLabel or setFont measures them.
 */
package com.sun.server.util.awt;

import com.sun.server.util.TypeUtil;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class MultiLineLabel extends Canvas {

    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    public static final int DEFAULT_MARGIN = 10;

    /**
     * lines and lineWidths keep the same length, because getLabelLines always replaces both
     * together.
     */
    protected String lines[];
    protected int marginWidth;
    protected int marginHeight;
    protected int lineHeight;
    protected int lineAscent;
    protected int lineWidths[];
    protected int maxWidth;

    /**
     * Each constructor overwrites this default. Any value other than the three constants is
     * painted like CENTER.
     */
    protected int alignment = LEFT;

    public MultiLineLabel(String label) {
        this(label, DEFAULT_MARGIN, DEFAULT_MARGIN, CENTER);
    }

    public MultiLineLabel(String label, int MarginWidth, int MarginHeight) {
        this(label, MarginWidth, MarginHeight, CENTER);
    }

    public MultiLineLabel(String label, int alignment) {
        this(label, DEFAULT_MARGIN, DEFAULT_MARGIN, alignment);
    }

    public MultiLineLabel(String label, int MarginWidth, 
			  int MarginHeight, int alignment) {
        // No font may exist yet, so this only splits the text and leaves measuring to addNotify.
        getLabelLines(label);
        marginWidth = MarginWidth;
        marginHeight = MarginHeight;
        this.alignment = alignment;
    }

    public void setLabel(String label) {
        getLabelLines(label);
        calculateLabelSize();
        repaint();
    }

    public void setLabel(String[] lines) {
        getLabelLines(lines);
        calculateLabelSize();
        repaint();
    }

    public void setFont(Font f) {
        super.setFont(f);
        calculateLabelSize();
        repaint();
    }

    public void setForeground(Color color) {
        super.setForeground(color);
        repaint();
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int newAlignment) {
        alignment = newAlignment;
        repaint();
    }

    public int getMarginWidth() {
        return marginWidth;
    }

    public void setMarginWidth(int w) {
        marginWidth = w;
        repaint();
    }

    public int getMarginHeight() {
        return marginHeight;
    }

    public void setMarginHeight(int h) {
        marginHeight = h;
        repaint();
    }

    /**
     * The new lineWidths array is all zero until calculateLabelSize runs, which is why the setters
     * measure before repainting.
     */
    protected void getLabelLines(String label) {
        lines = TypeUtil.stringToArray(label, "\n");
        lineWidths = new int[lines.length];
    }

    protected void getLabelLines(String[] lines) {
        // Copies the caller's array, so later changes to it do not alter the label.
        this.lines = new String[lines.length];
        System.arraycopy(lines, 0, this.lines, 0, lines.length);
        lineWidths = new int[this.lines.length];
    }

    protected void calculateLabelSize() {
        Font font = getFont();
        // Without a font the cached metrics keep their old values; addNotify measures again once
        // the peer exists.
        if (font == null)
            return;
        FontMetrics fm = getFontMetrics(font);
        lineHeight = fm.getLeading() + fm.getMaxAscent() + fm.getMaxDescent();
        lineAscent = fm.getAscent();
        maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            lineWidths[i] = fm.stringWidth(lines[i]);
            maxWidth = Math.max(maxWidth, lineWidths[i]);
        }
    }

    /**
     * Font metrics become available once the peer is created here, so this is the first point
     * where the label can be measured.
     */
    public void addNotify() {
        super.addNotify();
        calculateLabelSize();
    }

    public Dimension preferredSize() {
        // Keeps the width above the total text height. With 2 lines of height 15 and a widest line
        // of 20, maxWidth becomes 35 and the preferred width is 35 + 2*10 = 55. Because maxWidth
        // itself changes, minimumSize reports the widened value afterwards.
        if (maxWidth <= lines.length * lineHeight) {
            maxWidth = lines.length * lineHeight + 5;
        }
        return new Dimension(maxWidth + 2*marginWidth, 
			     lines.length * lineHeight + 2 * marginHeight);
    }

    public Dimension minimumSize() {
        return new Dimension(maxWidth, 
			     lines.length * lineHeight);
    }

    public void paint(Graphics g) {
        Dimension size = size();
        // Places the first baseline so the block is vertically centered: height 100, 3 lines of 15
        // and ascent 12 give y = 12 + (100-45)/2 = 39.
        int y = lineAscent + (size.height - lines.length * lineHeight)/2;
        for (int i = 0; i < lines.length; i++, y += lineHeight) {
            int x = 0;
            switch (alignment) {
              case LEFT:
                x = marginWidth;
                break;
              case CENTER:
              default:
                // Centering uses the full width and ignores marginWidth, while LEFT and RIGHT are
                // inset by the margin.
                x = (size.width - lineWidths[i])/2;
                break;
              case RIGHT:
                x = size.width - marginWidth - lineWidths[i];
                break;
            }
            g.drawString(lines[i], x, y);
        }
    }

}
