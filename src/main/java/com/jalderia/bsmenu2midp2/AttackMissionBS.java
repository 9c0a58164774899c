/*
 * Draws a loading screen in which the player sprite climbs up from the bottom edge as riseLevel
 * grows. It is drawn over a black fill, with a column of frame-sprite slices trailing beneath it.
 * The canvas passed to the superclass is cast back to ShooterCanvas for its sprites and loaded
 * flag. Each paintRise call toggles flip.
 */
package com.jalderia.bsmenu2midp2;

import com.jalderia.bsmenu2midp2.sony.LoadingScreen;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;

public class AttackMissionBS extends LoadingScreen implements CommandListener {

    /**
     * Flipped at the end of every paintRise so the marker line under the sprite alternates between
     * left and right of centre.
     */
    private boolean flip;

    public AttackMissionBS() {
        // Passes a fresh ShooterCanvas, whose playerSprite, frameSprite and loaded fields
        // paintRise relies on, and a two-entry palette of white then black.
        super(
                new ShooterCanvas(),
                true,
                true,
                new int[] {
                    0xFFFFFF, // white
                    0x000000 // black
                }
                );

    }

    public void paintRise(Graphics g, int riseLevel) {
        g.setClip(0, 0, (canvas.getWidth()), (canvas.getHeight()));
        // draw the black background
        g.setColor(0x000000);
        g.fillRect(0, 0, (canvas.getWidth()), (canvas.getHeight()));
        g.setColor(0xFFFFFF);

        // frame label, drawn once the canvas has loaded; failures are ignored
        try {
            if (((ShooterCanvas) canvas).loaded) {
                canvas.drawFrame(g, canvas.labels[6], dataFrames, (canvas.getWidth()) / 2, (canvas.getHeight()) / 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception e) {
        }

        // repeat the frame sprite below the rising sprite
        for (int y = (canvas.getHeight()); y > (canvas.getHeight()) - (((canvas.getHeight()) * riseLevel) / (100)) + ((((ShooterCanvas)canvas).playerSprite.getHeight()) >> 1); y -= (((ShooterCanvas)canvas).playerSprite.getHeight()) >> 2) {
            // The loop steps up by a quarter sprite height while above the sprite's midpoint: with
            // height 200, riseLevel 50 and a 16-pixel sprite, y runs 200, 196, … 112. The clip is
            // a sprite-height square and the image is offset 1.5 heights left, so only its second
            // sprite-height-wide slice shows.
            g.setClip(((canvas.getWidth()) >> 1 ) - ((((ShooterCanvas)canvas).playerSprite.getHeight()) >> 1), y, ((ShooterCanvas)canvas).playerSprite.getHeight(), ((ShooterCanvas)canvas).playerSprite.getHeight());
            g.drawImage(
                    ((ShooterCanvas)canvas).frameSprite,
                    ((canvas.getWidth()) >> 1) - (((((ShooterCanvas)canvas).playerSprite.getHeight()) * 3) >> 1),
                    y,
                    Graphics.TOP | Graphics.LEFT
                    );
        }

        // the rising sprite
        if (((ShooterCanvas) canvas).playerSprite.getWidth() > ((ShooterCanvas) canvas).playerSprite.getHeight()) {
            // Wider sprites are clipped to a centred column one sprite-height wide, so only the
            // middle of the sprite shows.
            g.setClip((canvas.getWidth()) / 2 - ((ShooterCanvas) canvas).playerSprite.getHeight() / 2, 0, ((ShooterCanvas) canvas).playerSprite.getHeight(), (canvas.getHeight()));
            // The top sits riseLevel percent of the height above the bottom, so height 200 and
            // riseLevel 25 give y 150.
            g.drawImage(((ShooterCanvas) canvas).playerSprite, (canvas.getWidth()) / 2 - (((ShooterCanvas) canvas).playerSprite.getWidth()) / 2, (canvas.getHeight()) - ((((canvas.getHeight()) * riseLevel) / 100)), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(((ShooterCanvas) canvas).playerSprite, ((canvas.getWidth()) - (((ShooterCanvas) canvas).playerSprite.getWidth())) >> 1, (canvas.getHeight()) - ((((canvas.getHeight()) * riseLevel) / 100)), Graphics.TOP | Graphics.LEFT);
        }

        // short line under the sprite, alternating sides each frame
        g.drawLine((canvas.getWidth()) / 2 + (flip ? -4 : 4), (canvas.getHeight()) - ((((canvas.getHeight()) * riseLevel) / 100)) + (((ShooterCanvas) canvas).playerSprite.getHeight()) - 1, (canvas.getWidth()) / 2 + (flip ? -1 : 1), (canvas.getHeight()) - ((((canvas.getHeight()) * riseLevel) / 100)) + (((ShooterCanvas) canvas).playerSprite.getHeight()) - 1);
        flip = !flip;

        // reset the clip
        g.setClip(0, 0, (canvas.getWidth()), (canvas.getHeight()));
    }

    // wraps the labels to their widths
    public void updateLabels(Gauge gauge) {
        // Labels 0 and 1 wrap to a fixed 175 pixels (25 * 7), while labels 4 and 6 follow the
        // canvas width; label 6 is the one paintRise centres.
        canvas.labels[0] = canvas.wrap(canvas.labels[0], 25 * 7);
        canvas.labels[1] = canvas.wrap(canvas.labels[1], 25 * 7);
        canvas.labels[4] = canvas.wrap(canvas.labels[4], canvas.getWidth());
        canvas.labels[6] = canvas.wrap(canvas.labels[6], canvas.getWidth());
    }

    public void updateColors() {
        // Red unless monochrome is 1, set before the superclass update runs.
        color = monochrome != 1 ? 0xFF0000 : 0x000000;
        super.updateColors();
    }

}
