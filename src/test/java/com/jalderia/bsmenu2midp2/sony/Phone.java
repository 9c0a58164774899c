package com.jalderia.bsmenu2midp2.sony;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import com.jalderia.bsmenu2midp2.ShooterCanvas;

/**
 * Starts the MIDlet once, as the phone does, in MicroEmulator's Headless host, and drives the menu
 * canvas through its own key handling.
 */
public final class Phone {

    public interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** The game canvas, once loading has ended in the menu. */
    public static synchronized MenuCanvas start() {
        if (MenuCanvas.shared == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "com.jalderia.bsmenu2midp2.AttackMissionBS" });
        }
        waitFor(() -> MenuCanvas.shared != null && MenuCanvas.shared.isShown());
        return MenuCanvas.shared;
    }

    public static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    public static void press(int gameAction) {
        MenuCanvas canvas = MenuCanvas.shared;
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /**
     * Stops any game loop as hiding the canvas does, leaves play as a finished game does, then goes
     * from any menu screen to the main menu.
     */
    public static void toMenu() {
        final MenuCanvas canvas = start();
        ((ShooterCanvas) canvas).hideNotify();
        if (canvas.mode == 2) {
            canvas.commandListener.commandAction(canvas.exitCommand, canvas);
        }
        if (canvas.mode == 3 || canvas.mode == 4) {
            press(Canvas.FIRE);
        }
        waitFor(() -> canvas.mode == 0 && canvas.isShown());
    }

    /** Moves the highlight down to the item with this label and takes it. */
    public static void take(String label) {
        MenuCanvas canvas = MenuCanvas.shared;
        int[] items = canvas.items();
        for (int i = 0; i < items.length && !canvas.labels[items[canvas.selected]].equals(label); i++) {
            press(Canvas.DOWN);
        }
        if (!canvas.labels[items[canvas.selected]].equals(label)) {
            fail(label + " is not on the menu");
        }
        press(Canvas.FIRE);
    }

    /** New game at a difficulty, from the main menu. */
    public static void newGame(String difficulty) {
        take("New game");
        take(difficulty);
    }

    public static boolean canContinue() {
        return MenuCanvas.shared.canContinue;
    }
}
