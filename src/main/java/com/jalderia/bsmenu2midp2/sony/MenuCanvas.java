package com.jalderia.bsmenu2midp2.sony;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The menu the game canvas extends. Mode 2 is play, drawn by the subclass; the other modes are
 * the menu's own screens: 0 the main menu, 1 the difficulty, 3 help, 4 a new top score. What is
 * chosen goes to the MIDlet as a command through commandListener.
 */
public abstract class MenuCanvas extends Canvas {

    public static MenuCanvas shared;

    public int mode;
    public boolean paused;
    public int score;
    // 0 paused, 1 game over, 2 and 3 around the level number, 4 the win text, 5 the warning.
    public String[] messages = { "Paused", "Game over", "Level", "complete", "You won!", "Warning!" };
    // 0 help and 1 the difficulty prompt are wrapped to the 175-pixel field, 4 and 6 to the
    // screen; 2, 3, 5 and 7 are the menu items, 8 to 10 the difficulties, 11 leads the top score.
    public String[] labels = {
        "Destroy the enemies as the map scrolls by. Move with the arrows or 2, 4, 6 and 8; "
            + "5 or fire drops a bomb, and your guns fire by themselves. Pick-ups give weapons, "
            + "lives, health, shields, homing bombs and a drone. The left soft key pauses; "
            + "while paused the right soft key saves the game.",
        "Choose a difficulty", "Continue", "New game", "New top score!", "Help", "Loading",
        "Exit", "Easy", "Normal", "Hard", "Top score " };
    public int softKey = -6;
    public Object scoreMelody;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int highlightColor;
    public CommandListener commandListener;
    public Command exitCommand = new Command("Exit", Command.EXIT, 1);
    public Command gameOverCommand = new Command("Game over", Command.STOP, 1);
    public Command levelCompleteCommand = new Command("Next level", Command.OK, 1);
    Command newGameCommand = new Command("New game", Command.OK, 1);
    Command continueCommand = new Command("Continue", Command.OK, 1);
    Command saveCommand = new Command("Save", Command.OK, 1);
    Command quitCommand = new Command("Quit", Command.EXIT, 1);

    // Set by the MIDlet: the display, its sound and vibration flags, the background and text
    // colours, the top score and whether a saved game exists.
    Display display;
    boolean sound;
    boolean vibration;
    int[] colors;
    int topScore;
    boolean canContinue;
    // The highlighted menu item; on the difficulty screen it is the difficulty chosen.
    int selected;

    // The phone key of each letter from a to z.
    private static final String KEYPAD = "22233344455566677778889999";
    // Each cheat word as the keys that type it; typed holds the last keys pressed.
    private final Vector cheats = new Vector();
    private final StringBuffer typed = new StringBuffer();
    private final Random generator = new Random();

    protected MenuCanvas() {
        shared = this;
        setFullScreenMode(true);
    }

    public abstract void loadAudio(Gauge gauge);

    public abstract void startLevel(int difficulty, Gauge gauge);

    public abstract void restoreState(byte[] data, Gauge gauge);

    public abstract byte[] saveState(Gauge gauge);

    public abstract void loadLevel(Gauge gauge);

    public abstract boolean isPlaying();

    // The label indexes of the items on the current screen.
    int[] items() {
        if (mode == 1) {
            return new int[] { 8, 9, 10 };
        }
        return canContinue ? new int[] { 2, 3, 5, 7 } : new int[] { 3, 5, 7 };
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(colors[0]);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(colors[1]);
        if (mode == 3 || mode == 4) {
            drawText(g, mode == 3 ? labels[0] : labels[4] + "\n" + score, font, getWidth() / 2, 4, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        int y = 4;
        if (mode == 1) {
            drawText(g, labels[1], font, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += textHeight(labels[1]) + 8;
        }
        int[] items = items();
        for (int i = 0; i < items.length; i++) {
            String item = labels[items[i]];
            drawText(g, i == selected ? highlight(item, highlightColor) : item, font, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += font.getHeight() + 4;
        }
        drawText(g, labels[11] + topScore, font, getWidth() / 2, getHeight() - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * In play only the soft keys count: softKey pauses and resumes, and while paused the other
     * one saves. On the menu, up and down (or 2 and 8) choose and fire (or 5) takes.
     */
    public void keyPressed(int keyCode) {
        if (mode == 2) {
            if (keyCode == softKey && (paused || isPlaying())) {
                paused = !paused;
                if (paused) {
                    hideNotify();
                }
                showNotify();
            } else if (paused && (keyCode == -6 || keyCode == -7)) {
                commandListener.commandAction(saveCommand, this);
            }
            return;
        }
        if (mode == 3 || mode == 4) {
            mode = 0;
            repaint();
            return;
        }
        int[] items = items();
        int action = getGameAction(keyCode);
        if (action == UP || keyCode == KEY_NUM2) {
            selected = (selected + items.length - 1) % items.length;
        } else if (action == DOWN || keyCode == KEY_NUM8) {
            selected = (selected + 1) % items.length;
        } else if (action == FIRE || keyCode == KEY_NUM5) {
            if (mode == 1) {
                commandListener.commandAction(newGameCommand, this);
                return;
            }
            int item = items[selected];
            selected = 0;
            if (item == 2) {
                commandListener.commandAction(continueCommand, this);
            } else if (item == 3) {
                mode = 1;
            } else if (item == 5) {
                mode = 3;
            } else {
                commandListener.commandAction(quitCommand, this);
            }
        }
        repaint();
    }

    public void addCheat(String word) {
        StringBuffer keys = new StringBuffer();
        for (int i = 0; i < word.length(); i++) {
            keys.append(KEYPAD.charAt(word.charAt(i) - 'a'));
        }
        cheats.addElement(keys.toString());
    }

    /**
     * Returns the index of the cheat word that the last keys spelled, else -1. A match starts
     * the typing over.
     */
    public int matchCheat(int keyCode) {
        if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
            return -1;
        }
        typed.append((char) keyCode);
        if (typed.length() > 16) {
            typed.deleteCharAt(0);
        }
        for (int i = 0; i < cheats.size(); i++) {
            if (typed.toString().endsWith((String) cheats.elementAt(i))) {
                typed.setLength(0);
                return i;
            }
        }
        return -1;
    }

    public int randomInt(int n) {
        return generator.nextInt(n);
    }

    public void playMelody(Object melody) {
        if (sound && melody != null) {
            try {
                Player player = (Player) melody;
                player.stop();
                player.setMediaTime(0);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    // MIDP vibrates for a length only; the strength and repeat a phone's own API takes are unused.
    public void vibrate(int millis, int strength, boolean repeat) {
        if (vibration) {
            display.vibrate(millis);
        }
    }

    /**
     * Marks text to be drawn in a colour: a \u0001 and six hex digits start the colour, and a
     * \u0002 goes back to the colour drawText began with.
     */
    public String highlight(String text, int colour) {
        return "\u0001" + Integer.toHexString(0x1000000 | colour).substring(1) + text + "\u0002";
    }

    // Width of one line of text, highlight marks left out.
    private static int lineWidth(String line, Font f) {
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\u0001') {
                i += 6;
            } else if (c != '\u0002') {
                width += f.charWidth(c);
            }
        }
        return width;
    }

    // Breaks text into lines no wider than width at its spaces; a longer word keeps its own line.
    public String wrap(String text, int width) {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(c);
            if (c == '\n') {
                lineStart = out.length();
            } else if (c == ' ') {
                space = out.length() - 1;
            }
            if (space > lineStart && lineWidth(out.toString().substring(lineStart), font) > width) {
                out.setCharAt(space, '\n');
                lineStart = space + 1;
            }
        }
        return out.toString();
    }

    public int textWidth(String text) {
        int width = 0;
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            width = Math.max(width, lineWidth(text.substring(start, end), font));
        }
        return Math.max(width, lineWidth(text.substring(start), font));
    }

    private static int lines(String text) {
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        return lines;
    }

    public int textHeight(String text) {
        return lines(text) * font.getHeight();
    }

    // How far left of x, or above y, a box of this size starts under the anchor.
    private static int offset(int anchor, int size, int centre, int far) {
        return (anchor & centre) != 0 ? size / 2 : (anchor & far) != 0 ? size : 0;
    }

    /**
     * Draws wrapped text as a block anchored at x, y; each line is aligned on x, and highlighted
     * parts are drawn in their colour.
     */
    public void drawText(Graphics g, String text, Font f, int x, int y, int anchor) {
        int colour = g.getColor();
        int top = y - offset(anchor, lines(text) * f.getHeight(), Graphics.VCENTER, Graphics.BOTTOM);
        g.setFont(f);
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int left = x - offset(anchor, lineWidth(line, f), Graphics.HCENTER, Graphics.RIGHT);
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\u0001') {
                    g.setColor(Integer.parseInt(line.substring(i + 1, i + 7), 16));
                    i += 6;
                } else if (c == '\u0002') {
                    g.setColor(colour);
                } else {
                    g.drawChar(c, left, top, Graphics.TOP | Graphics.LEFT);
                    left += f.charWidth(c);
                }
            }
            top += f.getHeight();
            start = end + 1;
        }
        g.setColor(colour);
    }

    /**
     * Draws text in a box framed in the current colour. No frame pieces ship with the game, so
     * frames is null and the box is plain.
     */
    public void drawFrame(Graphics g, String text, Image[] frames, int x, int y, int anchor) {
        int width = textWidth(text) + 8;
        int height = textHeight(text) + 8;
        int left = x - offset(anchor, width, Graphics.HCENTER, Graphics.RIGHT);
        int top = y - offset(anchor, height, Graphics.VCENTER, Graphics.BOTTOM);
        int colour = g.getColor();
        g.setColor(0);
        g.fillRect(left, top, width, height);
        g.setColor(colour);
        g.drawRect(left, top, width - 1, height - 1);
        drawText(g, text, font, left + width / 2, top + 4, Graphics.HCENTER | Graphics.TOP);
    }
}
