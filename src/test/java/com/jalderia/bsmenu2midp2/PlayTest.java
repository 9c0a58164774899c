/*
 * Drives the running MIDlet through whole jobs. Each test starts from the menu, takes a game
 * through the same commands the menu and LoadingScreen use, then polls with waitFor until the loop
 * thread reaches the state it checks. Fields are changed by hand only inside edit, between
 * hideNotify and showNotify. The loop thread is told apart by identity, so a game or level counts
 * as started only when a different, live thread runs in mode 2.
 */
package com.jalderia.bsmenu2midp2;

import static com.jalderia.bsmenu2midp2.sony.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.Phone;

/** One test a job, each from the menu of the running MIDlet. */
public class PlayTest {

    /**
     * Read again before each test, because MenuCanvas's constructor puts each new canvas in
     * shared.
     */
    private ShooterCanvas game;

    @Before
    public void toMenu() {
        Phone.toMenu();
        game = (ShooterCanvas) ShooterCanvas.shared;
    }

    // Takes a new game at a difficulty and waits until its game loop runs.
    private void newGame(String difficulty) {
        // Taken before the command, so that the loop already running or ended is not mistaken for
        // the new one.
        Thread loop = ShooterCanvas.gameThread(game);
        Phone.newGame(difficulty);
        waitForNewLoop(loop);
    }

    private void waitForNewLoop(Thread loop) {
        // Mode 2 is play, which LoadingScreen.work sets after a new game, Continue or any level
        // load. Checking isAlive as well rules out a new loop that has already ended.
        waitFor(() -> game.mode == 2 && ShooterCanvas.gameThread(game) != loop && ShooterCanvas.gameThread(game).isAlive());
    }

    // Stops the loop as hiding the canvas does, sends what the walk-off sends, and waits for play.
    private void nextLevel() throws InterruptedException {
        Thread loop = ShooterCanvas.gameThread(game);
        game.hideNotify();
        // join waits until the old loop has exited, so the next level is not loaded while that
        // loop still changes the game.
        loop.join();
        // LoadingScreen.work sends any command other than new game, Continue or save to loadLevel,
        // so this loads the next level.
        game.commandListener.commandAction(game.levelCompleteCommand, game);
        waitForNewLoop(loop);
    }

    // Changes the state with the loop stopped, as hideNotify and showNotify stop and start it.
    private void edit(Runnable change) {
        game.hideNotify();
        change.run();
        game.showNotify();
    }

    private void pressKeys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // A digit character stands for its number key, since MIDP's KEY_NUM0 to KEY_NUM9 are
            // the codes of '0' to '9'.
            game.keyPressed(keys.charAt(i));
        }
    }

    @Test
    public void loadingEndsInTheMenuAfterTheAudioHooks() {
        assertEquals(0, game.mode);
        // The colour reached highlightColor through updateColors during the first load.
        assertEquals(0xFF0000, game.highlightColor);
        assertTrue(game.labels[0].indexOf('\n') > 0);
        int cheat = -1;
        // Only the last key's result is kept: matchCheat gives -1 until the whole word ends the
        // typed keys, then the cheat's index.
        for (char key : "37663".toCharArray()) {
            cheat = game.matchCheat(key);
        }
        assertEquals(6, cheat);
    }

    @Test
    public void aNewGameReadsLevelOneAndSpawnsEnemiesFromItsItems() {
        newGame("Hard");
        // Difficulties are the selected index on the Easy, Normal, Hard screen, so Hard is 2.
        assertEquals(2, game.difficulty);
        assertEquals(1, game.levelNumber);
        assertEquals(48, game.rowCount);
        // Waits for the item cursor to move and enemies to appear as the map scrolls.
        waitFor(() -> game.itemCursor > 0 && game.enemies != null);
        assertTrue(game.scrollY > 0);
    }

    @Test
    public void keysMoveTheShipFireDropsABombAndVolleysWearEnemiesDown() {
        newGame("Easy");
        int x = game.playerX;
        Phone.press(Canvas.RIGHT);
        waitFor(() -> game.playerX > x);
        game.keyReleased(game.getKeyCode(Canvas.RIGHT));
        assertEquals(0, game.velX);
        Phone.press(Canvas.FIRE);
        waitFor(() -> game.bombs != null);

        // A hand-built enemy in the ship's column, pushed on the head of the doubly linked enemies
        // list by fixing both the left and right links.
        SpawnNode enemy = new SpawnNode(game, new short[] { 0, 1, 0, 0 });
        int score = game.score;
        edit(() -> {
            game.shieldTime = -10;
            enemy.x = game.playerX;
            enemy.y = game.playerY + 120;
            enemy.right = game.enemies;
            if (enemy.right != null) {
                enemy.right.left = enemy;
            }
            game.enemies = enemy;
        });
        // The two waits show it was hurt and then destroyed. Other scoring may add more than the
        // 103 asserted below.
        waitFor(() -> enemy.health < 5);
        waitFor(() -> enemy.health < 1);
        assertTrue(game.score >= score + 100 + 3);
    }

    @Test
    public void aShotRightBehindOneThatHitsAnEnemyHitsItToo() {
        newGame("Easy");
        SpawnNode enemy = new SpawnNode(game, new short[] { 2, 1, 5, 0 });
        edit(() -> {
            // Every other source of damage is shut off: no items left to spawn, a long fire
            // cooldown, no mines or bombs.
            game.itemCursor = game.items.length;
            game.fireCooldown = 1000;
            game.mines = null;
            game.bombs = null;
            enemy.y = game.scrollY + 150;
            enemy.health = 100;
            game.enemies = enemy;
            game.shotList = null;
            // Two shots at the same spot, the second pushed ahead of the first in shotList.
            for (int i = 0; i < 2; i++) {
                EdgeNode shot = new EdgeNode(game, enemy.x + 5, enemy.y - 32, 0, 30, 3);
                shot.right = game.shotList;
                if (shot.right != null) {
                    shot.right.left = shot;
                }
                game.shotList = shot;
            }
        });
        waitFor(() -> game.shotList == null);
        // Health goes from 100 to 94, 6 lower, which shows that the second shot landed as well.
        assertEquals(94, enemy.health);
    }

    @Test
    public void pickupsChangeWhatTheirKindSays() {
        newGame("Easy");
        edit(() -> {
            game.weaponType = 1;
            game.firePower = 2;
            game.health = 50;
            // All six pickups sit on the ship, so all are taken. The drone wait then marks that
            // they have been used.
            for (int kind : new int[] { 0, 2, 4, 5, 7, 10 }) {
                EdgeNode pickup = new EdgeNode(game, game.playerX, game.playerY, kind, 0, 0);
                pickup.right = game.pickupList;
                if (pickup.right != null) {
                    pickup.right.left = pickup;
                }
                game.pickupList = pickup;
            }
        });
        waitFor(() -> game.droneActive);
        assertEquals(4, game.firePower);
        assertEquals(1, game.weaponType);
        assertEquals(60, game.health);
        assertTrue(game.shieldTime > 90);
        assertEquals(5, game.clusterBombs);
    }

    @Test
    public void theBossLosesItsTotalThroughItsPartsAndItsDefeatScores1000() throws InterruptedException {
        newGame("Easy");
        nextLevel();
        assertEquals(2, game.levelNumber);
        edit(() -> {
            game.shieldTime = -10;
            game.scrollY = 32 * 25 - 235;
            game.playerY = game.scrollY + 33;
        });
        // The boss and its three parts are chained through right, and each part's left link must
        // be set before the count is trusted.
        waitFor(() -> game.boss != null && game.boss.right.left != null && game.boss.right.right.left != null && game.boss.right.right.right.left != null);
        assertEquals(3, game.bossPartCount);
        // An array, so that the lambda can store the first total seen below 1000. The next wait
        // needs the total to fall further.
        int[] total = new int[1];
        waitFor(() -> (total[0] = game.bossHealth) < 1000);
        waitFor(() -> game.bossHealth < total[0]);
        int score = game.score;
        edit(() -> game.boss.health = 0);
        waitFor(() -> game.boss == null);
        assertTrue(game.score >= score + 1000);
    }

    @Test
    public void aClearedLevelWalksOffAndTheNextLevelLoads() {
        newGame("Easy");
        edit(() -> {
            // With no items left and all moving lists empty the level clears. The loop then ends
            // the level itself, and the next one, with 40 rows, loads.
            game.itemCursor = game.items.length;
            game.enemies = null;
            game.mines = null;
            game.explosions = null;
            game.groundExplosions = null;
            game.shotList = null;
            game.bombs = null;
        });
        waitFor(() -> game.levelComplete);
        Thread loop = ShooterCanvas.gameThread(game);
        waitForNewLoop(loop);
        assertEquals(2, game.levelNumber);
        assertEquals(40, game.rowCount);
        assertFalse(game.levelComplete);
    }

    @Test
    public void deathUsesAContinueAndTheLastOneEndsTheGameWithANewTopScore() {
        newGame("Easy");
        edit(() -> game.health = 0);
        // Dying spends a continue, leaving 2, and recovery restores full health.
        waitFor(() -> game.dying);
        assertEquals(2, game.continues);
        waitFor(() -> !game.dying);
        assertEquals(100, game.health);
        edit(() -> {
            game.continues = 1;
            game.score = 9000000;
            game.bonusScore = game.score + 7000;
            game.health = 0;
        });
        // Losing the last continue with a score over the stored top ends in mode 4. Any key there
        // goes back to mode 0.
        waitFor(() -> game.mode == 4);
        Phone.press(Canvas.FIRE);
        assertEquals(0, game.mode);
        game.commandListener.commandAction(game.exitCommand, game);
        assertEquals(0, game.mode);
    }

    @Test
    public void theSoftKeyPausesAndResumesAndACheatTypedWhilePausedWorks() throws InterruptedException {
        newGame("Easy");
        game.keyPressed(game.softKey);
        assertTrue(game.paused);
        // Pausing calls hideNotify, so join waits for the loop to stop before the cheat digits are
        // typed and scrollY is sampled.
        ShooterCanvas.gameThread(game).join();
        int scroll = game.scrollY;
        pressKeys("76863");
        assertEquals(5, game.firePower);
        game.keyPressed(game.softKey);
        assertFalse(game.paused);
        waitFor(() -> game.scrollY > scroll);
    }

    @Test
    public void savingWhilePausedAndContinuingRestoresTheLevelAsItBegan() throws InterruptedException {
        newGame("Normal");
        // With the loop stopped, these values are the ones the level ends with and the next level
        // starts from. The values set in edit come after that level began.
        game.hideNotify();
        game.score = 300;
        game.firePower = 3;
        game.weaponType = 1;
        nextLevel();
        edit(() -> {
            game.score = 999;
            game.firePower = 5;
            game.weaponType = 2;
        });
        game.keyPressed(game.softKey);
        // While paused, the other soft key sends saveCommand. LoadingScreen.work then saves,
        // clears paused and shows the menu.
        game.keyPressed(game.softKey == -6 ? -7 : -6);
        waitFor(() -> game.mode == 0 && game.isShown());
        assertFalse(game.paused);
        Thread saved = ShooterCanvas.gameThread(game);
        Phone.take("Continue");
        waitForNewLoop(saved);
        assertEquals(2, game.levelNumber);
        assertEquals(1, game.difficulty);
        // Continue gives back 300, 3 and 1 as they were when level 2 began, not the 999, 5 and 2
        // set during it.
        assertEquals(300, game.score);
        assertEquals(3, game.firePower);
        assertEquals(1, game.weaponType);
    }

    @Test
    public void afterTheLastLevelTheWinPictureShowsAndAKeyGoesBack() throws InterruptedException {
        newGame("Easy");
        nextLevel();
        nextLevel();
        // The third level load finds no level and sets gameOver with continues still left. A fire
        // key then leaves play.
        assertTrue(game.gameOver);
        assertTrue(game.continues > 0);
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        assertTrue(game.mode != 2);
    }
}
