/*
 * Keeps one static set of AWT fonts derived from a base point size and hands them out through
 * static getters. setBaseSize and adjustBaseSize change the base and rebuild every font, and the
 * getters return those same Font objects until the next rebuild.
 */
package com.sun.server.util.awt;

import java.awt.Font;

public class StandardFonts {

    private static int baseSize = 12;

    /**
     * The initial fonts all use the base size as is. After any rebuild, the system, user and
     * monospace fonts are two points larger, and the system font is bold Helvetica.
     */
    static Font statusFont = new Font("DialogInput", 0, baseSize);
    static Font statusFontBold = new Font("Dialog", Font.BOLD, baseSize);

    static Font systemFont = new Font("Helvetica", 0, baseSize);
    static Font userFont = new Font("Dialog", 0, baseSize);
    static Font monospaceFont = new Font("DialogInput", 0, baseSize);
    static Font monospaceFontBold = new Font("DialogInput", Font.BOLD, baseSize);

    public static void adjustBaseSize (int a) {
	// A relative change: from 12, adjustBaseSize(2) gives 14, so the status fonts become 14 point
	// and the rest 16.
	baseSize += a;
	rebuildFonts();
    }

    public static int getBaseSize () {
	return baseSize;
    }

    public static void setBaseSize (int b) {
	baseSize = b;
	rebuildFonts();
    }

    private static void rebuildFonts () {
	statusFont = new Font("DialogInput", 0, baseSize);
	statusFontBold = new Font("Dialog", Font.BOLD, baseSize);

	systemFont = new Font("Helvetica", Font.BOLD, baseSize+2);
	userFont = new Font("Helvetica", 0, baseSize+2);
	monospaceFont = new Font("DialogInput", 0, baseSize+2);
	monospaceFontBold = new Font("DialogInput", Font.BOLD, baseSize+2);
    }

    public static Font resizeFont (Font oldFont, int adjust) {
	// Keeps the name and style, adds adjust to the point size, and leaves oldFont unchanged.
	return new Font(oldFont.getName(), oldFont.getStyle(),
			oldFont.getSize() + adjust);
    }

    public static Font getStatusFont () {
	return statusFont;
    }
    
    public static Font getStatusFontBold () {
	return statusFontBold;
    }

    public static Font getSystemFont() {
	return systemFont;
    }

    public static Font getUserFont() {
	return userFont;
    }

    public static Font getMonospaceFont() {
	return monospaceFont;
    }

    public static Font getMonospaceFontBold() {
	return monospaceFontBold;
    }

}
