package com.jalderia.bsmenu2midp2.sony;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet base. It shows a loading canvas, drawn by paintRise at the gauge's value, while the
 * menu canvas's hooks run on a thread, then the menu canvas; it listens to the canvas's commands
 * and keeps the top score and the saved game in record stores.
 */
public abstract class LoadingScreen extends MIDlet implements CommandListener {

    private static final String TOP_SCORE = "topscore";
    private static final String SAVED_GAME = "savedgame";

    protected MenuCanvas canvas;
    // The highlight colour updateColors hands to the canvas.
    protected int color;
    // 1 on a display without colour.
    protected int monochrome;
    // The frame pieces drawFrame gets; none ship.
    protected Image[] dataFrames;
    private Display display;
    // What the loading screen is up for: see load.
    private Command job;
    private final Canvas loading = new Canvas() {
        {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            paintRise(g, gauge.getValue());
        }

        // The work starts once this screen is up, so that the screen it replaced is hidden before
        // the work shows another.
        protected void showNotify() {
            new Thread() {
                public void run() {
                    work(job);
                }
            }.start();
        }
    };
    private final Gauge gauge = new Gauge(null, false, 100, 0) {
        public void setValue(int value) {
            super.setValue(value);
            loading.repaint();
        }
    };

    public LoadingScreen(MenuCanvas canvas, boolean sound, boolean vibration, int[] colours) {
        this.canvas = canvas;
        canvas.commandListener = this;
        canvas.sound = sound;
        canvas.vibration = vibration;
        canvas.colors = colours;
    }

    public abstract void paintRise(Graphics g, int riseLevel);

    public abstract void updateLabels(Gauge gauge);

    public void updateColors() {
        canvas.highlightColor = color;
    }

    protected void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            canvas.display = display;
            monochrome = display.isColor() ? 0 : 1;
            load(null);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == canvas.exitCommand || c == canvas.gameOverCommand) {
            // The menu, shown before any game, holds the stored top score.
            boolean best = canvas.score > canvas.topScore;
            if (best) {
                write(TOP_SCORE, String.valueOf(canvas.score).getBytes());
                canvas.playMelody(canvas.scoreMelody);
            }
            showMenu(best ? 4 : 0);
        } else if (c == canvas.quitCommand) {
            notifyDestroyed();
        } else {
            load(c);
        }
    }

    // Shows the loading canvas, which then runs what the command asks.
    private void load(Command command) {
        job = command;
        display.setCurrent(loading);
    }

    /**
     * With no command the first load, then the menu; a save, then the menu; a new game, Continue
     * or the next level, then play.
     */
    private void work(Command command) {
        gauge.setValue(0);
        if (command == null) {
            canvas.loadAudio(gauge);
            gauge.setValue(50);
            updateLabels(gauge);
            updateColors();
            gauge.setValue(100);
        } else if (command == canvas.saveCommand) {
            byte[] data = canvas.saveState(gauge);
            if (data != null) {
                write(SAVED_GAME, data);
            }
            canvas.paused = false;
        } else {
            if (command == canvas.newGameCommand) {
                canvas.startLevel(canvas.selected, gauge);
            } else if (command == canvas.continueCommand) {
                canvas.restoreState(read(SAVED_GAME), gauge);
            } else {
                canvas.loadLevel(gauge);
            }
            canvas.mode = 2;
            display.setCurrent(canvas);
            return;
        }
        showMenu(0);
    }

    private void showMenu(int mode) {
        canvas.topScore = topScore();
        canvas.canContinue = read(SAVED_GAME) != null;
        canvas.selected = 0;
        canvas.mode = mode;
        display.setCurrent(canvas);
        canvas.repaint();
    }

    private int topScore() {
        byte[] data = read(TOP_SCORE);
        return data == null ? 0 : Integer.parseInt(new String(data));
    }

    // The first record of a store, or null.
    private static byte[] read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
