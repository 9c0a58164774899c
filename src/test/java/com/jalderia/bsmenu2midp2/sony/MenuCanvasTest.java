/*
 * Checks the menu canvas that Phone.start returns after booting the MIDlet headless: cheat
 * matching on key codes fed one by one, wrapping and measuring text with highlight marks, and
 * drawing highlighted text into an off-screen image.
 */
package com.jalderia.bsmenu2midp2.sony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The cheat matcher and the text rules, on the running MIDlet's menu canvas. */
public class MenuCanvasTest {

    private MenuCanvas menu;

    @Before
    public void start() {
        menu = Phone.start();
    }

    /**
     * Returns only the result of the last key, or -1 for an empty string.
     */
    private int type(String keys) {
        int cheat = -1;
        for (int i = 0; i < keys.length(); i++) {
            cheat = menu.matchCheat(keys.charAt(i));
        }
        return cheat;
    }

    @Test
    public void aCheatMatchesOnItsLastKeyAfterAnyOtherKeysAndOnlyThen() {
        assertEquals(6, type("9937663"));
        assertEquals(7, type("35263"));
        assertEquals(-1, type("3526"));
        assertEquals(-1, menu.matchCheat(-6));
        // The extra leading 3 shows a cheat still matches when other keys come first.
        assertEquals(0, type("3" + "27667"));
        assertEquals(-1, type("7"));
    }

    @Test
    public void wrapBreaksAtSpacesToTheWidthAndMeasuringSkipsHighlightMarks() {
        // The width fits "aaa bbb" exactly, so "ccc" wraps alone and the over-long highlighted
        // word stays whole on a third line.
        int width = menu.font.stringWidth("aaa bbb");
        String wrapped = menu.wrap("aaa bbb ccc " + menu.highlight("dddddddddddddddddddd", 0xFF0000), width);
        assertEquals("aaa bbb\nccc\n" + menu.highlight("dddddddddddddddddddd", 0xFF0000), wrapped);
        assertEquals(menu.font.stringWidth("dddddddddddddddddddd"), menu.textWidth(wrapped));
        assertEquals(3 * menu.font.getHeight(), menu.textHeight(wrapped));
    }

    @Test
    public void drawTextDrawsTheHighlightedPartInItsColour() {
        Image image = Image.createImage(100, 40);
        Graphics g = image.getGraphics();
        g.setColor(0x000000);
        menu.drawText(g, menu.highlight("W", 0x00FF00) + "\nW", menu.font, 0, 0, Graphics.LEFT | Graphics.TOP);
        int[] pixels = new int[100 * 40];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 40);
        int green = 0;
        int black = 0;
        int lineHeight = menu.font.getHeight();
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i] & 0xFFFFFF;
            // The image is 100 pixels wide, so i / 100 is the pixel row.
            green += rgb == 0x00FF00 && i / 100 < lineHeight ? 1 : 0;
            black += rgb == 0x000000 && i / 100 >= lineHeight ? 1 : 0;
        }
        assertTrue(green > 0);
        assertTrue(black > 0);
    }
}
