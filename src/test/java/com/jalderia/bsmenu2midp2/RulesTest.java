/*
 * Checks the game's rules on the shared canvas while the menu shows, calling saveState,
 * restoreState, loadLevel, startLevel and render directly, with no game loop running. Each test
 * gets a fresh Gauge to take the progress these calls report.
 */
package com.jalderia.bsmenu2midp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.Phone;

/** The rules under the jobs, on the running MIDlet's canvas while it shows the menu. */
public class RulesTest {

    private ShooterCanvas game;
    private Gauge gauge;

    @Before
    public void toMenu() {
        Phone.toMenu();
        game = (ShooterCanvas) ShooterCanvas.shared;
        gauge = new Gauge(null, false, 100, 0);
    }

    @Test
    public void isqrtRoundsDownAndStopsOnATwoValueCycle() {
        GameLoop loop = new GameLoop(game);
        // Rounds down, so 8 gives 2, while 0 gives 1.
        assertEquals(1, loop.isqrt(0));
        assertEquals(1, loop.isqrt(1));
        assertEquals(10, loop.isqrt(100));
        assertEquals(2, loop.isqrt(8));
        assertEquals(100, loop.isqrt(10000));
    }

    @Test
    public void aSavedGameReadsBackFieldForFieldAndReloadsItsLevel() {
        game.difficulty = 2;
        game.levelNumber = 2;
        game.savedContinues = 1;
        game.savedScore = 1234;
        game.bonusScore = 15000;
        game.savedPower = 4;
        game.savedWeapon = 2;
        game.hintsShown = 3;
        game.themeIndex = -1;
        // The saved* fields are what is written. They come back as continues, score, firePower and
        // weaponType, and level 2 reloads with its 40 rows.
        byte[] data = game.saveState(gauge);
        assertEquals(-1, data[data.length - 1]);
        game.restoreState(data, gauge);
        assertEquals(2, game.difficulty);
        assertEquals(2, game.levelNumber);
        assertEquals(40, game.rowCount);
        assertEquals(1, game.continues);
        assertEquals(1234, game.score);
        assertEquals(15000, game.bonusScore);
        assertEquals(4, game.firePower);
        assertEquals(2, game.weaponType);
        assertEquals(3, game.hintsShown);
    }

    @Test
    public void aShortSavedBufferKeepsWhatWasReadAndLoadsNoLevel() {
        short[][] items = new short[0][];
        game.items = items;
        // Three bytes are enough for difficulty 1 and level 2 but not for a level load, so items
        // keeps the very same array.
        game.restoreState(new byte[] { 1, 3, 0 }, gauge);
        assertEquals(1, game.difficulty);
        assertEquals(2, game.levelNumber);
        assertEquals(0, game.continues);
        assertSame(items, game.items);
    }

    @Test
    public void aMissingLevelFileEndsTheGameAndLevelSixStartsFromFirePowerTwoAndTheFirstWeapon() {
        game.gameOver = false;
        game.levelNumber = 5;
        game.firePower = 4;
        game.weaponType = 2;
        // From level 5 there is no next level file. loadLevel sets gameOver and resets the saved
        // power to 2 and the weapon to 0.
        game.loadLevel(gauge);
        assertTrue(game.gameOver);
        assertEquals(2, game.savedPower);
        assertEquals(0, game.savedWeapon);
    }

    @Test
    public void aFrameDrawsAnEnemyWhereTheLoopPutItAndARedBorderOnceAfterAHit() {
        game.startLevel(0, gauge);
        SpawnNode enemy = new SpawnNode(game, new short[] { 0, 1, 2, 0 });
        enemy.y = game.scrollY + 100;
        enemy.frame = 1;
        game.enemies = enemy;
        game.clouds = null;
        game.redFlash = true;
        Image frame = Image.createImage(game.getWidth(), game.getHeight());
        ShooterCanvas.render(game, frame.getGraphics());
        int[] pixel = new int[1];
        // The enemy's point 12, 12 is read with y measured up from the HUD top, 100 above as it is
        // 100 past scrollY.
        frame.getRGB(pixel, 0, 1, enemy.x + game.offsetX + 12, game.getHeight() - game.hudImage.getHeight() - 100 + 12, 1, 1);
        assertEquals(0xD02020, pixel[0] & 0xFFFFFF);
        frame.getRGB(pixel, 0, 1, game.offsetX, 50, 1, 1);
        // redFlash draws a red border for one frame and is then cleared.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        assertFalse(game.redFlash);
    }

    @Test
    public void onAScreenWiderThanTheFieldTheHealthBarIsDrawnWhereTheFieldSits() {
        game.startLevel(0, gauge);
        int offset = game.offsetX;
        // (480 - 175) >> 1 is 152, which centres the 175-pixel field on a 480-wide image.
        game.offsetX = (480 - 175) >> 1;
        try {
            Image frame = Image.createImage(480, game.getHeight());
            ShooterCanvas.render(game, frame.getGraphics());
            int[] pixel = new int[1];
            frame.getRGB(pixel, 0, 1, game.offsetX + game.hudImage.getWidth() + 2 + 19 + 5, game.getHeight() - 4, 1, 1);
            assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        } finally {
            // Restored because later tests share this canvas.
            game.offsetX = offset;
        }
    }
}
