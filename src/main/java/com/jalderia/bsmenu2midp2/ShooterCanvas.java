/*
 * Runs the in-game part of a vertically scrolling shooter on top of MenuCanvas. paint, showNotify
 * and keyPressed handle mode 2 here and pass every other mode to the superclass. startLevel or
 * restoreState leads into loadLevel, which loads images, clears play state with resetGame, parses
 * the numbered level resource and scatters clouds. showNotify starts a GameLoop thread that draws
 * through render and renderSafely under lock. The key handlers only set velocity, bomb and cheat
 * fields. saveState writes the snapshot loadLevel took at level start, and world y grows upward,
 * turned into screen y against scrollY and the HUD height.
 */
package com.jalderia.bsmenu2midp2;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds all per-game state in package-visible fields, so GameLoop and SpawnNode or EdgeNode code
 * in the same package can read and change them directly. Images, level tables and object lists are
 * filled by loadLevel and loadImages and dropped by releaseImages and resetGame.
 */
public class ShooterCanvas extends MenuCanvas {

    int[][] exhaustOffsets;
    int[][] bossExhaustOffsets;
    int[][] bossGunOffsets;
    int[][] bossSparkDeltas;
    /**
     * Frame counter kept in the range 0 to 3 by drawScene. Several effects draw only on one or two
     * of these values.
     */
    int animFrame;
    int[][] altExhaustOffsets;
    int[][] spreadPatterns;
    long lastTick;
    /**
     * Milliseconds the last complete drawScene call took. Engine and boss flash lines are drawn
     * only while this is under 100, so slow frames skip them.
     */
    long frameTime;
    short mapRow;
    /**
     * Signed theme byte read from the level resource. It selects the tileRects table and the "/bd"
     * and "/tr" image names. It is set to -1 by startLevel so the first level always reloads those
     * images.
     */
    byte themeIndex;
    /**
     * Player position in world units, with x measured from the left edge of the 175-pixel play
     * field and y growing upward like every other world y here.
     */
    int playerX;
    int playerY;
    int droneX;
    int droneY;
    /**
     * World y of the bottom edge of the visible play field. drawScene subtracts it from object y
     * values to place them on screen.
     */
    int scrollY;
    /**
     * Movement requests of -6, 0 or 6 set by the key handlers. drawScene also uses velX to pick
     * the player's tilt frame.
     */
    int velX;
    int velY;
    int fireCooldown;
    int fireDelay;
    /**
     * Starts at 100 in resetGame. The HUD bar width is health / 5, so 100 gives a 20-pixel bar.
     */
    int health;
    int itemCursor;
    int weaponType;
    int firePower;
    int shieldTime;
    int levelNumber;
    /**
     * Lives left. drawScene and keyPressed read it after death to choose between restarting and
     * leaving, and the HUD shows its last two digits.
     */
    int continues;
    int deathFrames;
    int burstDelay;
    int bossDeathTimer;
    int bossPattern;
    int bossPartCount;
    /**
     * savedScore and savedContinues, with savedPower and savedWeapon below, are the level-start
     * snapshot that loadLevel fills and saveState writes.
     */
    int savedScore;
    int savedContinues;
    /**
     * Set to 7500 by startLevel and saved and restored as a live value.
     */
    int bonusScore;
    int bossHealth;
    int difficulty;
    int clusterBombs;
    int bossType;
    /**
     * Left edge of the 175-pixel play field on screen, computed in loadAudio so the field is
     * centred.
     */
    int offsetX;
    int droneTime;
    /**
     * Counts hints already shown. drawScene shows the warning banner and red outlines only while
     * it is below 5.
     */
    int hintsShown;
    int scrollOffset;
    /**
     * Number of 25-pixel map rows in the current level, read from the level resource. rowCount *
     * 25 is the world height bombs may be dropped below.
     */
    int rowCount;
    int savedPower;
    int savedWeapon;
    int sceneryIndex;
    int pickupIndex;
    int aimTick;
    /**
     * clearScreen starts a two-frame white flash of the play field. drawScene clears it and sets
     * clearPending, which whitens the following frame too.
     */
    boolean clearScreen;
    boolean fullRedraw;
    boolean levelComplete;
    boolean gameOver;
    boolean dying;
    /**
     * Set by loadLevel. renderSafely does nothing while it is false.
     */
    boolean running;
    boolean smartBomb;
    boolean dropBomb;
    boolean fastBombs;
    boolean steeredBombs;
    /**
     * Run flag for the game loop thread. showNotify sets it and hideNotify clears it.
     */
    boolean threadRunning;
    boolean clearPending;
    boolean skipLevel;
    boolean droneActive;
    boolean borderFlash;
    boolean redFlash;
    boolean loaded;
    Image hudImage;
    Image playerImage;
    Image enemyImage;
    Image turretImage;
    Image[] explosionFrames;
    Image shotImage;
    Image enemyShotImage;
    Image pickupImage;
    Image shieldImage;
    Image digitImage;
    Image bossImage;
    Image cloudImage;
    Image bombImage;
    Image mineShotImage;
    Image shadowImage;
    Image wreckImage;
    Image missileImage;
    Image gunImage;
    Image droneImage;
    Image terrainImage;
    Image backdropImage;
    Image bulletImage;
    Image[] dataFrames;
    Image[] digitFrames;
    Image[] fontFrames;
    Image rotorImage;
    /**
     * Realized MIDI players kept as Object. Any slot stays null when its resource fails to load.
     */
    Object winMelody;
    Object deadMelody;
    Object topScoreMelody;
    Object hiNoteMelody;
    Object loNoteMelody;
    /**
     * Monitor held by renderSafely for every draw and repaint request.
     */
    Object lock = new Object();
    /**
     * Level tables parsed by loadLevel: items hold a signed short and three bytes per record,
     * pickupData and tiles hold three unsigned bytes each.
     */
    short[][] items;
    short[][] pickupData;
    short[][] tiles;
    short[][] spriteSizes;
    int[][] gunOffsets;
    short[][][] tileRects;
    /**
     * Heads of doubly linked lists walked through right. cursor, spawnCursor, edgeCursor and
     * nodeCursor are shared walking pointers, so only one walk may use each at a time.
     */
    SpawnNode enemies;
    SpawnNode mines;
    SpawnNode cursor;
    SpawnNode spawnCursor;
    SpawnNode boss;
    SpawnNode wrecks;
    EdgeNode shotList;
    EdgeNode enemyShots;
    EdgeNode explosions;
    EdgeNode pickupList;
    EdgeNode edgeCursor;
    EdgeNode nodeCursor;
    EdgeNode clouds;
    EdgeNode bombs;
    EdgeNode groundExplosions;
    EdgeNode mineShots;
    EdgeNode scenery;
    public Image playerSprite;
    public Image frameSprite;
    private Thread thread;

    /**
     * Fills the fixed drawing tables. The player and "f.png" images are loaded here too, and a
     * failure leaves them null without stopping construction.
     */
    public ShooterCanvas() {
        // exhaustOffsets is indexed by enemy type and lists x, y pairs where short flash lines are
        // drawn relative to the sprite.
        this.exhaustOffsets = new int[][] { { 6, -20, 24, -20 + -4, 25, -20 + -4, 43, -20 }, new int[0], { 12, -20 + -4 }, { 12, -20 + -4 }, new int[0], new int[0], new int[0], new int[0] };
        // bossExhaustOffsets and bossGunOffsets hold x, y pairs relative to the boss image. bossSparkDeltas
        // holds four line-end offsets per animFrame.
        this.bossExhaustOffsets = new int[][] { { 6, 0, 18, 0, 56, 0, 68, 0 }, { 6, -18, 18, -18, 56, -18, 68, -18, 106, -18, 118, -18, 6, -56, 18, -56, 56, -56, 68, -56, 106, -56, 118, -56 }, new int[0], { 6, 0, 18, 0, 56, 0, 68, 0, 106, 0, 118, 0, 156, 0, 168, 0 } };
        // Pairs of x, y points on the boss image where type 2 draws rotors and type 4 draws
        // sparks.
        this.bossGunOffsets = new int[][] { new int[0], { 37, -37, 87, -37 }, new int[0], { 12, -21, 12, -20 + -30, 162, -21, 162, -20 + -30 } };
        this.bossSparkDeltas = new int[][] { new int[0], { 3, 1, 8, 5, 1, -3, 5, -8, -3, -1, -8, -5, -1, 3, -5, 8 }, new int[0], { 2, 1, 4, 2, 1, -2, 2, -4, -2, -1, -4, -2, -1, 2, -2, 4 } };
        this.altExhaustOffsets = new int[][] { { 9, -20, 24, -20 + -4, 25, -20 + -4, 40, -20 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0] };
        // Each row lists triples of three numbers, one triple per shot in a spread pattern.
        this.spreadPatterns = new int[][] { { 0, 20 + -4, 0 }, { 0, 20 + -4, 9, 0, 20 + -4, -10 }, { -2, 20 + -6, -7, 2, 20 + -6, 6, 0, 20 + -4, 0 } };
        // Indexed by object type, each entry is {width, height, srcX, srcY}. drawScene clips to
        // the width and height and shifts the sheet back by the source x and y, so type 4 shows
        // the 50x50 cell at x 125, y 0.
        this.spriteSizes = new short[][] { { 50, 25, 0, 0 }, { 25, 25, 50, 0 }, { 25, 25, 75, 0 }, { 25, 25, 100, 0 }, { 50, 50, 125, 0 }, { 50, 50, 125, 50 }, { 50, 50, 175, 0 }, { 50, 50, 175, 50 }, { 25, 25, 225, 0 }, { 25, 25, 0, 0 }, { 25, 50, 0, 25 }, { 25, 75, 25, 0 }, { 50, 50, 50, 0 }, { 50, 25, 50, 50 }, { 25, 25, 100, 0 }, { 25, 50, 100, 25 }, { 25, 25, 125, 0 }, { 25, 25, 125, 25 }, { 25, 25, 125, 50 }, { 25, 25, 150, 0 }, { 25, 25, 150, 25 }, { 25, 25, 150, 50 } };
        this.gunOffsets = new int[][] { { 0, 0 }, { 0, 25 + -13 }, { 0, 5, 0, 25 + 20 }, new int[0], new int[0], { 0, 0 }, new int[0], new int[0], new int[0], new int[0], { -2, 0 }, { 2, 0 }, { 0, -2 } };
        // tileRects is indexed by theme, then frame, with entries {width, height, srcX,
        // srcY}. themeIndex must be 0 or 1 while the scenery list has entries.
        this.tileRects = new short[][][] { { { 25, 50, 0, 0 }, { 25, 25, 25, 0 }, { 25, 25, 25, 25 }, { 25, 25, 0, 50 }, { 25, 25, 25, 50 }, { 50, 25, 0, 75 }, { 50, 50, 50, 0 }, { 50, 50, 50, 50 } }, { { 25, 50, 0, 0 }, { 25, 50, 25, 0 }, { 50, 25, 0, 50 }, { 50, 25, 0, 75 }, { 25, 25, 50, 0 }, { 25, 25, 75, 0 }, { 25, 25, 50, 25 }, { 25, 25, 75, 25 }, { 50, 50, 50, 50 } } };
        // Both image loads share one try, so a failure on the first skips the second.
        try {
            this.playerSprite = Image.createImage("/player.png");
            this.frameSprite = Image.createImage("/f.png");
        } catch (Exception ex) {}
    }

    
    /**
     * Registers eight cheat words with the superclass, in the order keyPressed's cheat branch
     * numbers its effects from 0 to 7. It then centres the play field and creates the five MIDI
     * players.
     */
    public void loadAudio(Gauge gauge) {
        this.addCheat("armor");
        this.addCheat("round");
        this.addCheat("smart");
        this.addCheat("multi");
        this.addCheat("legit");
        this.addCheat("itall");
        this.addCheat("drone");
        this.addCheat("flame");
        // Example: a 240-pixel-wide screen gives (240 - 175) >> 1 = 32, leaving 32 pixels on the
        // left and 33 on the right.
        this.offsetX = (this.getWidth() - 175) >> 1;
        final String[] names = { "/hiNote.mid", "/loNote.mid", "/wonMelody.mid", "/deadMelody.mid", "/topscoreMelody.mid" };
        final Object[] players = new Object[5];
        for (int i = 0; i < players.length; ++i) {
            try {
                // realize is called right after creation so the player is ready before first use.
                // Any failure leaves that slot null.
                players[i] = Manager.createPlayer(this.getClass().getResourceAsStream(names[i]), "audio/midi");
                ((Player) players[i]).realize();
            } catch (Exception ex) {}
        }
        this.hiNoteMelody = players[0];
        this.loNoteMelody = players[1];
        this.winMelody = players[2];
        this.deadMelody = players[3];
        this.topScoreMelody = players[4];
        // Hands the top-score melody to the shared menu instance so the menu can play it too.
        MenuCanvas.shared.scoreMelody = this.topScoreMelody;
    }

    
    /**
     * In game mode it requests a full redraw and waits 200 ms. It then either starts a new
     * GameLoop thread, when none is alive, or sets threadRunning again for the live one. While
     * paused it only asks for a repaint.
     */
    public void showNotify() {
        if (this.mode != 2) {
            super.showNotify();
            return;
        }
        this.fullRedraw = true;
        try {
            Thread.sleep(200L);
        } catch (Exception ex) {}
        if (!this.paused) {
            // A new Thread object is needed once the old one has ended, because a finished thread
            // cannot be started again.
            if (this.thread == null || !this.thread.isAlive()) {
                this.thread = new Thread(new GameLoop(this));
                this.threadRunning = true;
                this.thread.start();
            } else if (this.thread.isAlive()) {
                this.threadRunning = true;
            }
        } else {
            // renderSafely with null graphics only calls repaint, so the paused frame is redrawn
            // without running the loop.
            this.renderSafely(null);
        }
    }

    
    /**
     * Stops the loop by clearing threadRunning and gives it 100 ms to notice before the superclass
     * runs. Velocity is zeroed so a key held while the canvas was hidden does not keep moving the
     * player.
     */
    public void hideNotify() {
        this.threadRunning = false;
        try { Thread.sleep(100L); } catch (Exception ignored) {}
        super.hideNotify();
        this.velX = 0;
        this.velY = 0;
    }

    /**
     * Resets the per-level game state: position, fire power, weapon, timers,
     * flags and object lists.
     */
    
    public void resetGame() {
        // Start position in world units: 75 across the 175-pixel field and 33 up from the bottom.
        this.playerX = 75;
        this.playerY = 33;
        this.scrollOffset = 0;
        this.scrollY = 0;
        this.velX = 0;
        this.velY = 0;
        this.mapRow = 0;
        this.health = 100;
        this.fireCooldown = 0;
        this.itemCursor = 0;
        this.weaponType = 0;
        // loadLevel overwrites firePower and weapon again from its snapshot after this reset.
        this.firePower = 2;
        this.fireDelay = 20;
        this.shieldTime = 0;
        this.burstDelay = 0;
        this.bossDeathTimer = 0;
        this.bossPartCount = 0;
        this.clusterBombs = 0;
        this.sceneryIndex = 0;
        this.pickupIndex = 0;
        this.aimTick = 0;
        this.clearScreen = false;
        this.droneActive = false;
        this.fastBombs = false;
        this.steeredBombs = false;
        this.levelComplete = false;
        this.gameOver = false;
        this.dying = false;
        this.clearPending = false;
        this.borderFlash = false;
        this.redFlash = false;
        // Every object list and walking pointer is dropped. clouds and the level tables are kept,
        // so a restart after death replays the same level data.
        this.enemies = null;
        this.mines = null;
        this.groundExplosions = null;
        this.mineShots = null;
        this.shotList = null;
        this.wrecks = null;
        this.bombs = null;
        this.enemyShots = null;
        this.explosions = null;
        this.pickupList = null;
        this.scenery = null;
        this.boss = null;
        this.edgeCursor = null;
        this.nodeCursor = null;
        this.spawnCursor = null;
        this.cursor = null;
        // Clearing the references before gc lets the old object lists be collected before a new
        // level loads.
        System.gc();
    }

    /**
     * Restores a saved game state and loads the saved level.
     * Reads difficulty, progress, score, fire power, weapon and theme.
     * @param binary the serialized game state.
     * @param gauge the progress gauge to update.
     */
    
    public void restoreState(final byte[] binary, final Gauge gauge) {
        try {
            final ByteArrayInputStream arrin = new ByteArrayInputStream(binary);
            final DataInputStream in = new DataInputStream(arrin);
            // Fields are read in exactly the order saveState writes them: a byte for difficulty,
            // unsigned bytes for level and continues, four ints for score, bonus score, fire power and weapon,
            // then unsigned bytes for hintsShown and theme. Changing either side alone shifts
            // every later field.
            this.difficulty = in.readByte();
            this.levelNumber = in.readUnsignedByte();
            // loadLevel increments levelNumber, so one is taken off first. A saved 3 becomes 2
            // here and 3 again in loadLevel.
            --this.levelNumber;
            this.savedContinues = (this.continues = in.readUnsignedByte());
            this.savedScore = (this.score = in.readInt());
            this.bonusScore = in.readInt();
            this.savedPower = (this.firePower = in.readInt());
            this.savedWeapon = (this.weaponType = in.readInt());
            this.hintsShown = in.readUnsignedByte();
            this.themeIndex = (byte) in.readUnsignedByte();
            in.close();
            arrin.close();
            // A null hudImage makes loadLevel call loadImages, which is needed because saveState
            // released every image.
            this.hudImage = null;
            this.skipLevel = false;
            this.loadLevel(gauge);
        } catch (Exception ex) {}
    }

    /**
     * Clears all image and sprite frame references, then runs the
     * garbage collector and waits briefly.
     */
    
    public void releaseImages() {
        this.bossImage = null;
        this.hudImage = null;
        this.playerImage = null;
        this.enemyImage = null;
        this.turretImage = null;
        this.explosionFrames = null;
        this.shotImage = null;
        this.enemyShotImage = null;
        this.pickupImage = null;
        this.shieldImage = null;
        this.digitImage = null;
        this.cloudImage = null;
        this.bombImage = null;
        this.mineShotImage = null;
        this.shadowImage = null;
        this.wreckImage = null;
        this.missileImage = null;
        this.gunImage = null;
        this.droneImage = null;
        this.terrainImage = null;
        this.backdropImage = null;
        this.dataFrames = null;
        this.digitFrames = null;
        this.fontFrames = null;
        this.bulletImage = null;
        this.rotorImage = null;
        System.gc();
        try {
            Thread.sleep(500L);
        } catch (Exception ex) {}
    }

    /**
     * Draws the game while in game mode, otherwise the menu.
     * @param graphics the Graphics context to draw with.
     */
    
    public void paint(final Graphics graphics) {
        if (this.mode != 2) {
            super.paint(graphics);
            return;
        }
        this.paintGame(graphics);
    }

    /**
     * Clears the screen when a full redraw is pending, then draws the frame.
     * @param graphics the Graphics context.
     */
    public void paintGame(final Graphics graphics) {
        if (this.fullRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.fullRedraw = false;
        }
        this.renderSafely(graphics);
    }

    /**
     * Does nothing until loadLevel has set running. A null graphics only requests a repaint, and a
     * real one draws the scene, both under lock.
     */
    private void renderSafely(final Graphics graphics) {
        if (!this.running) {
            return;
        }
        if (graphics == null) {
            synchronized (this.lock) {
                this.repaint();
            }
        } else {
            synchronized (this.lock) {
                this.drawScene(graphics);
            }
        }
    }

    /**
     * Draws one frame in layers from back to front: backdrop, terrain, ground objects, shadows,
     * effects, clouds, enemies, boss, shots, player, overlays and HUD. Every exception is caught,
     * so a missing image ends the frame early and frameTime keeps its old value.
     */
    protected void drawScene(final Graphics g) {
        try {
            final long drawStart = System.currentTimeMillis();
            // animFrame cycles through 0, 1, 2 and 3. Reaching 4 sets bit 2 and it wraps to 0.
            // Flash lines, drone sparks and boss effects all key off these four values.
            ++this.animFrame;
            if ((this.animFrame & 0x4) != 0x0) {
                this.animFrame = 0;
            }
            // The clip limits drawing to the 175-pixel play field. Later steps narrow it to one
            // sprite cell and reset it afterwards.
            g.setClip(0 + this.offsetX, 0, 175, this.getHeight());
            if (!this.gameOver) {
                int warningShown = 0;
                // scrollY is in world units and rows are 25 high. Example: scrollY 130 gives row
                // 5, and pickups are drawn only while this row is below rowCount.
                final int firstRow = this.scrollY / 25;
                Math.min((this.scrollY + this.getHeight() - this.hudImage.getHeight() + 25) / 25, this.rowCount);
                // The backdrop is drawn twice, one image height apart, so the scroll position
                // wraps without a gap. Example: height 200 and scrollOffset 250 give copies at 50
                // and -150.
                g.drawImage(this.backdropImage, this.offsetX, this.scrollOffset % this.backdropImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.backdropImage, this.offsetX, this.scrollOffset % this.backdropImage.getHeight() - this.backdropImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                // Screen y is getHeight() - HUD height - (y - scrollY). Example: a 208-pixel
                // screen, an 18-pixel HUD, y 120 and scrollY 100 give 208 - 18 - 20 = 170.
                this.nodeCursor = this.scenery;
                while (this.nodeCursor != null) {
                    // Sheet drawing: clip to the frame's width and height, then draw the whole
                    // sheet shifted back by the frame's source x and y. tileRects entries are
                    // chosen by theme, then by lifetime.
                    g.setClip(this.nodeCursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY), this.tileRects[this.themeIndex][this.nodeCursor.lifetime][0], this.tileRects[this.themeIndex][this.nodeCursor.lifetime][1]);
                    g.drawImage(this.terrainImage, this.nodeCursor.x + this.offsetX - this.tileRects[this.themeIndex][this.nodeCursor.lifetime][2], this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY) - this.tileRects[this.themeIndex][this.nodeCursor.lifetime][3], Graphics.TOP | Graphics.LEFT);
                    this.nodeCursor = this.nodeCursor.right;
                }
                g.setClip(0 + this.offsetX, 0, 175, this.getHeight());
                // Enemies with flag 0x100 first get bulletImage drawn under them, clipped to their
                // sprite size. Their body is drawn in the later enemy pass.
                this.cursor = this.enemies;
                while (this.cursor != null) {
                    if ((this.cursor.flags & 0x100) > 0) {
                        g.setClip(this.cursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY), this.spriteSizes[this.cursor.type][0], this.spriteSizes[this.cursor.type][1]);
                        g.drawImage(this.bulletImage, this.cursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY), Graphics.TOP | Graphics.LEFT);
                    }
                    this.cursor = this.cursor.right;
                }
                // Wrecks use the same spriteSizes cells on wreckImage. Type 10 is drawn 25 pixels
                // higher.
                this.cursor = this.wrecks;
                while (this.cursor != null) {
                    g.setClip(this.cursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY), this.spriteSizes[this.cursor.type][0], this.spriteSizes[this.cursor.type][1]);
                    g.drawImage(this.wreckImage, this.cursor.x - this.spriteSizes[this.cursor.type][2] + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - ((this.cursor.type == 10) ? 25 : 0), Graphics.TOP | Graphics.LEFT);
                    this.cursor = this.cursor.right;
                }
                // Mines draw their turret cell, then one gun tile per pair in their gunOffsets
                // entry.
                this.cursor = this.mines;
                while (this.cursor != null) {
                    g.setClip(this.cursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY), this.spriteSizes[this.cursor.type][0], this.spriteSizes[this.cursor.type][1]);
                    g.drawImage(this.turretImage, this.cursor.x - this.spriteSizes[this.cursor.type][2] + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.spriteSizes[this.cursor.type][3], Graphics.TOP | Graphics.LEFT);
                    // gunOffsets is indexed by type - 9, so entries here have type 9 or above.
                    // Each pair places one 25x25 tile.
                    for (int col = 0; col < this.gunOffsets[this.cursor.type - 9].length; col += 2) {
                        g.setClip(this.cursor.x + this.offsetX + this.gunOffsets[this.cursor.type - 9][col], this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) + this.gunOffsets[this.cursor.type - 9][col + 1], 25, 25);
                        // gunFrame picks a cell of a three-column tile sheet: column gunFrame % 3,
                        // row gunFrame / 3. gunFrame 4 draws the cell 25 right and 25 down.
                        g.drawImage(this.gunImage, this.cursor.x - this.cursor.gunFrame % 3 * 25 + this.gunOffsets[this.cursor.type - 9][col] + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.cursor.gunFrame / 3 * 25 + this.gunOffsets[this.cursor.type - 9][col + 1], Graphics.TOP | Graphics.LEFT);
                    }
                    this.cursor = this.cursor.right;
                }
                // Shadows are drawn 25 pixels right and 12 up from the sprite. Type 8 and flagged
                // enemies get none.
                this.cursor = this.enemies;
                while (this.cursor != null) {
                    if (this.cursor.type != 8 && (this.cursor.flags & 0x100) == 0x0) {
                        g.setClip(this.cursor.x + 25 + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - 25 + 13, this.spriteSizes[this.cursor.type][0], this.spriteSizes[this.cursor.type][1]);
                        g.drawImage(this.shadowImage, this.cursor.x - this.spriteSizes[this.cursor.type][2] + 25 + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - 25 + 13, Graphics.TOP | Graphics.LEFT);
                    }
                    this.cursor = this.cursor.right;
                }
                // While dying, the player and drone shadows disappear once deathFrames reaches 0.
                // The same test guards drawing the player and drone themselves.
                if (!this.dying || this.deathFrames != 0) {
                    g.setClip(this.playerX + 25 + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY) - 25 + 13, 25, 25);
                    // The shadow sheet is shifted by type 3's source x of 100 while the clip sits
                    // 25 right of the player, so the cell at 125 on the sheet lands there. The
                    // drone's shadow uses the cell 25 further on.
                    g.drawImage(this.shadowImage, this.playerX - this.spriteSizes[3][2] + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY) - 25 + 13, Graphics.TOP | Graphics.LEFT);
                    if (this.droneActive) {
                        g.setClip(this.droneX + 25 + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) - 25 + 13, 25, 25);
                        g.drawImage(this.shadowImage, this.droneX - this.spriteSizes[3][2] - 25 + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) - 25 + 13, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // speed selects one of the two explosion sheets and span selects a 25-pixel
                // column. Example: span 2 draws the sheet at x - 62, so column 50 to 75 lands at x
                // - 12 to x + 13, centred on x.
                this.nodeCursor = this.groundExplosions;
                while (this.nodeCursor != null) {
                    g.setClip(this.nodeCursor.x + this.offsetX - 25 / 2, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY) - 25 / 2, 25, 25);
                    g.drawImage(this.explosionFrames[this.nodeCursor.speed], this.nodeCursor.x + this.offsetX - this.nodeCursor.span * 25 - 12, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY) - 25 / 2, Graphics.TOP | Graphics.LEFT);
                    this.nodeCursor = this.nodeCursor.right;
                }
                // Bomb cells are squares as wide as bombImage is high.
                this.nodeCursor = this.bombs;
                while (this.nodeCursor != null) {
                    // Bombs whose low span byte is 0 or 1 are not drawn.
                    if ((this.nodeCursor.span & 0xFF) > 1) {
                        g.setClip(this.nodeCursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY), this.bombImage.getHeight(), this.bombImage.getHeight());
                        // The column shrinks from 0 to 2 as span counts down: span 20 gives 0, 10
                        // gives 1 and 2 gives 18 * 3 / 20 = 2. Lifetime bit 0x100 forces column 3.
                        g.drawImage(this.bombImage, this.nodeCursor.x + this.offsetX - (((this.nodeCursor.lifetime & 0x100) != 0x0) ? 3 : (20 - (this.nodeCursor.span & 0xFF)) * 3 / 20) * this.bombImage.getHeight(), this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY), Graphics.TOP | Graphics.LEFT);
                    }
                    this.nodeCursor = this.nodeCursor.right;
                }
                // Lifetime bit 0x400 marks a missile, drawn from the 3x3 missileImage grid. Other
                // shots are animated from mineShotImage.
                this.nodeCursor = this.mineShots;
                while (this.nodeCursor != null) {
                    if ((this.nodeCursor.lifetime & 0x400) != 0x0) {
                        g.setClip(this.nodeCursor.x + this.offsetX - (this.missileImage.getHeight() / 3 >> 1), this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y + (this.missileImage.getHeight() / 3 >> 1) - this.scrollY), this.missileImage.getHeight() / 3, this.missileImage.getHeight() / 3);
                        // n is a cell of a 3x3 grid in missileImage; each cell is a square one third
                        // of the image height. It starts at the centre, 4. Adding or subtracting 1
                        // moves a column and 3 moves a row; column n % 3 and row n / 3 are drawn.
                        // Example: 4 - 3 + 1 = 2 is column 2, row 0.
                        int n = 4;
                        if (this.nodeCursor.span > -1) {
                            if (Math.abs(this.nodeCursor.speed) / Math.max(this.nodeCursor.span << 1, 1) < 1) {
                                ++n;
                            }
                        } else if (Math.abs(this.nodeCursor.speed) / Math.max(this.nodeCursor.span << 1, 1) > -1) {
                            --n;
                        }
                        // Example: span 3 and speed 1 give 1 / 6 = 0, so n becomes 5. Then 3 / 2 =
                        // 1 is not below 1, so n stays 5: column 2, row 1.
                        if (this.nodeCursor.speed > -1) {
                            if (Math.abs(this.nodeCursor.span) / Math.max(this.nodeCursor.speed << 1, 1) < 1) {
                                n -= 3;
                            }
                        }
                        else if (Math.abs(this.nodeCursor.span) / Math.max(this.nodeCursor.speed << 1, 1) > -1) {
                            n += 3;
                        }
                        g.drawImage(this.missileImage, this.nodeCursor.x + this.offsetX - n % 3 * (this.missileImage.getHeight() / 3) - (this.missileImage.getHeight() / 3 >> 1), this.getHeight() - this.hudImage.getHeight() - n / 3 * (this.missileImage.getHeight() / 3) - (this.nodeCursor.y - this.scrollY) - (this.missileImage.getHeight() / 3 >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        g.setClip(this.nodeCursor.x + this.offsetX - (this.mineShotImage.getHeight() >> 1), this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y + (this.mineShotImage.getHeight() >> 1) - this.scrollY), this.mineShotImage.getHeight(), this.mineShotImage.getHeight());
                        // The frame column is ((lifetime & 0xFF) - 2) / 6. Example: a low byte of
                        // 14 gives column 2.
                        g.drawImage(this.mineShotImage, this.nodeCursor.x + this.offsetX - ((this.nodeCursor.lifetime & 0xFF) - 2) / 6 * this.mineShotImage.getHeight() - (this.mineShotImage.getHeight() >> 1), this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY) - (this.mineShotImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    this.nodeCursor = this.nodeCursor.right;
                }
                g.setClip(0 + this.offsetX, 0, 175, this.getHeight());
                // Clouds are drawn clipped only to the play field and are not hidden by shadows or
                // enemies, so they pass over ground objects.
                this.nodeCursor = this.clouds;
                while (this.nodeCursor != null) {
                    g.drawImage(this.cloudImage, this.nodeCursor.x + this.offsetX - this.nodeCursor.span * 25, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY), Graphics.TOP | Graphics.LEFT);
                    this.nodeCursor = this.nodeCursor.right;
                }
                this.cursor = this.enemies;
                while (this.cursor != null) {
                    if (this.cursor.type != 8) {
                        g.setClip(this.cursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY), this.spriteSizes[this.cursor.type][0], this.spriteSizes[this.cursor.type][1]);
                        // Unflagged enemies shift the sheet up by frame * 25 to pick an animation
                        // row. Flagged ones always use row 0 of their cell.
                        g.drawImage(this.enemyImage, this.cursor.x + this.offsetX - this.spriteSizes[this.cursor.type][2], this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - ((this.cursor.flags & 0x100) > 0 ? 0 : (this.cursor.frame * 25)) - this.spriteSizes[this.cursor.type][3], Graphics.TOP | Graphics.LEFT);
                        // Flash lines appear only on animFrame 0 and 2, each a 4-pixel line.
                        // Example: an offset of 6 draws from x + 1 to x + 5 on frame 0 and from x
                        // + 11 to x + 7 on frame 2.
                        if (this.animFrame % 2 == 0 && this.frameTime < 100L) {
                            for (int col = 0; col < this.exhaustOffsets[this.cursor.type].length; col += 2) {
                                // Type 0 enemies with a nonzero dirX take their points from
                                // altExhaustOffsets, but the loop length comes from exhaustOffsets.
                                // altExhaustOffsets[0] must therefore be at least as long as
                                // exhaustOffsets[0].
                                if (this.cursor.type == 0 && this.cursor.dirX != 0) {
                                    if (this.animFrame == 0) {
                                        g.drawLine(this.cursor.x + this.offsetX + this.altExhaustOffsets[this.cursor.type][col] - 5, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.altExhaustOffsets[this.cursor.type][col + 1], this.cursor.x + this.offsetX + this.altExhaustOffsets[this.cursor.type][col] - 1, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.altExhaustOffsets[this.cursor.type][col + 1]);
                                    }
                                    else {
                                        if (this.animFrame != 2) {
                                            continue;
                                        }
                                        g.drawLine(this.cursor.x + this.offsetX + this.altExhaustOffsets[this.cursor.type][col] + 5, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.altExhaustOffsets[this.cursor.type][col + 1], this.cursor.x + this.offsetX + this.altExhaustOffsets[this.cursor.type][col] + 1, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.altExhaustOffsets[this.cursor.type][col + 1]);
                                    }
                                }
                                else if (this.animFrame == 0) {
                                    g.drawLine(this.cursor.x + this.offsetX + this.exhaustOffsets[this.cursor.type][col] - 5, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.exhaustOffsets[this.cursor.type][col + 1], this.cursor.x + this.offsetX + this.exhaustOffsets[this.cursor.type][col] - 1, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.exhaustOffsets[this.cursor.type][col + 1]);
                                }
                                else {
                                    if (this.animFrame != 2) {
                                        continue;
                                    }
                                    g.drawLine(this.cursor.x + this.offsetX + this.exhaustOffsets[this.cursor.type][col] + 5, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.exhaustOffsets[this.cursor.type][col + 1], this.cursor.x + this.offsetX + this.exhaustOffsets[this.cursor.type][col] + 1, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY) - this.exhaustOffsets[this.cursor.type][col + 1]);
                                }
                            }
                        }
                        // While hintsShown is below 5, a flagged enemy gets a red outline on even frames
                        // and raises the messages[5] banner.
                        if (this.hintsShown < 5 && (this.cursor.flags & 0x100) > 0) {
                            warningShown = 1;
                            if (this.animFrame % 2 == 0) {
                                g.setColor(16711680);
                                g.drawRect(this.cursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.cursor.y - this.scrollY), this.spriteSizes[this.cursor.type][0] - 1, this.spriteSizes[this.cursor.type][1] - 1);
                            }
                        }
                    }
                    this.cursor = this.cursor.right;
                }
                // Pickups stop being drawn once the first visible row passes the end of the map.
                if (firstRow < this.rowCount) {
                    this.nodeCursor = this.pickupList;
                    while (this.nodeCursor != null) {
                        g.setClip(this.nodeCursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY), 25, 25);
                        g.drawImage(this.pickupImage, this.nodeCursor.x + this.offsetX - this.nodeCursor.span * 25, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY), Graphics.TOP | Graphics.LEFT);
                        this.nodeCursor = this.nodeCursor.right;
                    }
                }
                // The clip is widened to the right screen edge so a boss wider than what remains
                // of the field is not cut at 175 pixels.
                g.setClip(0 + this.offsetX, 0, this.getWidth(), this.getHeight());
                if (this.boss != null) {
                    // The boss's y marks a point 25 above the bottom of its image, so the image is
                    // drawn its full height up from there.
                    g.drawImage(this.bossImage, this.boss.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.boss.y - this.scrollY) - this.bossImage.getHeight() + 25, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(16777215);
                if (this.boss != null && this.animFrame % 2 == 0 && this.frameTime < 100L) {
                    // bossExhaustOffsets, bossGunOffsets and bossSparkDeltas are indexed by bossType - 1, so
                    // while a boss is present bossType must be 1 to 4.
                    for (int col = 0; col < this.bossExhaustOffsets[this.bossType - 1].length; col += 2) {
                        if (this.animFrame == 0) {
                            g.drawLine(this.boss.x + this.offsetX + this.bossExhaustOffsets[this.bossType - 1][col] - 5, this.getHeight() - this.hudImage.getHeight() - (this.boss.y - this.scrollY) - this.bossExhaustOffsets[this.bossType - 1][col + 1] - this.bossImage.getHeight() + 25, this.boss.x + this.offsetX + this.bossExhaustOffsets[this.bossType - 1][col] - 1, this.getHeight() - this.hudImage.getHeight() - (this.boss.y - this.scrollY) - this.bossExhaustOffsets[this.bossType - 1][col + 1] - this.bossImage.getHeight() + 25);
                        }
                        else {
                            if (this.animFrame != 2) {
                                continue;
                            }
                            g.drawLine(this.boss.x + this.offsetX + this.bossExhaustOffsets[this.bossType - 1][col] + 5, this.getHeight() - this.hudImage.getHeight() - (this.boss.y - this.scrollY) - this.bossExhaustOffsets[this.bossType - 1][col + 1] - this.bossImage.getHeight() + 25, this.boss.x + this.offsetX + this.bossExhaustOffsets[this.bossType - 1][col] + 1, this.getHeight() - this.hudImage.getHeight() - (this.boss.y - this.scrollY) - this.bossExhaustOffsets[this.bossType - 1][col + 1] - this.bossImage.getHeight() + 25);
                        }
                    }
                }
                if (this.boss != null && this.bossType == 4) {
                    for (int col = 0; col < this.bossGunOffsets[this.bossType - 1].length; col += 2) {
                        // bossSparkDeltas holds four line-end offsets per animFrame, read from
                        // animFrame * 4. Each row therefore needs 16 entries for frames 0 to 3.
                        g.drawLine(this.boss.x + this.offsetX + this.bossGunOffsets[this.bossType - 1][col] + this.bossSparkDeltas[this.bossType - 1][this.animFrame * 4 + 0], this.getHeight() - this.hudImage.getHeight() - (this.boss.y - this.scrollY) - this.bossGunOffsets[this.bossType - 1][col + 1] - this.bossImage.getHeight() + 25 - this.bossSparkDeltas[this.bossType - 1][this.animFrame * 4 + 1], this.boss.x + this.offsetX + this.bossGunOffsets[this.bossType - 1][col] + this.bossSparkDeltas[this.bossType - 1][this.animFrame * 4 + 2], this.getHeight() - this.hudImage.getHeight() - (this.boss.y - this.scrollY) - this.bossGunOffsets[this.bossType - 1][col + 1] - this.bossImage.getHeight() + 25 - this.bossSparkDeltas[this.bossType - 1][this.animFrame * 4 + 3]);
                    }
                }
                // Type 2 bosses draw a rotor centred on each bossGunOffsets point, sized as a
                // square of rotorImage's height.
                if (this.boss != null && this.bossType == 2) {
                    for (int col = 0; col < this.bossGunOffsets[this.bossType - 1].length; col += 2) {
                        g.setClip(this.boss.x + this.offsetX + this.bossGunOffsets[this.bossType - 1][col] - (this.rotorImage.getHeight() >> 1), this.getHeight() - this.hudImage.getHeight() - (this.boss.y - this.scrollY) - this.bossGunOffsets[this.bossType - 1][col + 1] - this.bossImage.getHeight() + 25 - (this.rotorImage.getHeight() >> 1), this.rotorImage.getHeight(), this.rotorImage.getHeight());
                        // rotorImage holds two square frames side by side. Odd animFrame shows the
                        // first, even the second.
                        g.drawImage(this.rotorImage, this.boss.x + this.offsetX + this.bossGunOffsets[this.bossType - 1][col] - (this.rotorImage.getHeight() >> 1) - (((this.animFrame & 0x1) == 0x1) ? 0 : this.rotorImage.getHeight()), this.getHeight() - this.hudImage.getHeight() - (this.boss.y - this.scrollY) - this.bossGunOffsets[this.bossType - 1][col + 1] - this.bossImage.getHeight() + 25 - (this.rotorImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(0 + this.offsetX, 0, 175, this.getHeight());
                // Player shots are drawn centred on their position with no sprite clip.
                for (this.nodeCursor = this.shotList; this.nodeCursor != null; this.nodeCursor = this.nodeCursor.right) {
                    g.drawImage(this.shotImage, this.nodeCursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY), Graphics.HCENTER | Graphics.VCENTER);
                }
                if (!this.dying || this.deathFrames != 0) {
                    if (this.droneActive) {
                        // The drone sprite is 25x25. A white spark line changes each animFrame.
                        g.setClip(this.droneX + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY), 25, 25);
                        g.drawImage(this.droneImage, this.droneX + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY), Graphics.TOP | Graphics.LEFT);
                        g.setColor(16777215);
                        if (this.animFrame == 0) {
                            g.drawLine(this.droneX + this.offsetX + 13, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) + 14, this.droneX + this.offsetX + 15, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) + 11);
                        }
                        else if (this.animFrame == 1) {
                            g.drawLine(this.droneX + this.offsetX + 11, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) + 14, this.droneX + this.offsetX + 8, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) + 13);
                        }
                        else if (this.animFrame == 2) {
                            g.drawLine(this.droneX + this.offsetX + 11, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) + 16, this.droneX + this.offsetX + 10, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) + 19);
                        }
                        else if (this.animFrame == 3) {
                            g.drawLine(this.droneX + this.offsetX + 13, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) + 16, this.droneX + this.offsetX + 16, this.getHeight() - this.hudImage.getHeight() - (this.droneY - this.scrollY) + 17);
                        }
                    }
                    g.setClip(this.playerX + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY), 25, 25);
                    // The player sheet has three 25-pixel tilt frames picked by velX. Example:
                    // velX 6 gives a shift of 50 (column 2), 0 gives column 1 and -6 gives column
                    // 0.
                    g.drawImage(this.playerImage, this.playerX + this.offsetX - 25 - this.velX * 25 / 6, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0 + this.offsetX, 0, this.getWidth(), this.getHeight());
                    g.setColor(16777215);
                    // An engine flash under the player alternates 3-pixel lines left and right of
                    // centre on frames 0 and 2.
                    if (this.animFrame == 0) {
                        g.drawLine(this.playerX + this.offsetX + 25 / 2 - 4, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY) + 25 - 1, this.playerX + this.offsetX + 25 / 2 - 1, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY) + 25 - 1);
                    }
                    else if (this.animFrame == 2) {
                        g.drawLine(this.playerX + this.offsetX + 25 / 2 + 4, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY) + 25 - 1, this.playerX + this.offsetX + 25 / 2 + 1, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY) + 25 - 1);
                    }
                    // The shield shows steadily while shieldTime is above 20 and on even values
                    // otherwise. It is hidden at 0.
                    if (this.shieldTime != 0 && (this.shieldTime > 20 || this.shieldTime % 2 == 0)) {
                        g.setClip(this.playerX + this.offsetX - 1, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY) - 1, 27, 27);
                        // The shield uses the same tilt rule with 27-pixel cells, drawn one pixel
                        // up and left of the player.
                        g.drawImage(this.shieldImage, this.playerX - 1 + this.offsetX - 27 - this.velX * 27 / 6, this.getHeight() - this.hudImage.getHeight() - (this.playerY - this.scrollY) - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Air explosions use the same column scheme as ground explosions but are drawn
                // above the player.
                for (this.nodeCursor = this.explosions; this.nodeCursor != null; this.nodeCursor = this.nodeCursor.right) {
                    g.setClip(this.nodeCursor.x + this.offsetX - 25 / 2, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY) - 25 / 2, 25, 25);
                    g.drawImage(this.explosionFrames[this.nodeCursor.speed], this.nodeCursor.x + this.offsetX - this.nodeCursor.span * 25 - 12, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY) - 25 / 2, Graphics.TOP | Graphics.LEFT);
                }
                // Enemy shots use the missile grid when lifetime bit 0x400 is set. Otherwise they
                // draw enemyShotImage centred with a field-wide clip.
                this.nodeCursor = this.enemyShots;
                while (this.nodeCursor != null) {
                    if ((this.nodeCursor.lifetime & 0x400) != 0x0) {
                        g.setClip(this.nodeCursor.x + this.offsetX - (this.missileImage.getHeight() / 3 >> 1), this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y + (this.missileImage.getHeight() / 3 >> 1) - this.scrollY), this.missileImage.getHeight() / 3, this.missileImage.getHeight() / 3);
                        int n = 4;
                        if (this.nodeCursor.span > -1) {
                            if (Math.abs(this.nodeCursor.speed) / Math.max(this.nodeCursor.span << 1, 1) < 1) {
                                ++n;
                            }
                        }
                        else if (Math.abs(this.nodeCursor.speed) / Math.max(this.nodeCursor.span << 1, 1) > -1) {
                            --n;
                        }
                        if (this.nodeCursor.speed > -1) {
                            if (Math.abs(this.nodeCursor.span) / Math.max(this.nodeCursor.speed << 1, 1) < 1) {
                                n -= 3;
                            }
                        }
                        else if (Math.abs(this.nodeCursor.span) / Math.max(this.nodeCursor.speed << 1, 1) > -1) {
                            n += 3;
                        }
                        g.drawImage(this.missileImage, this.nodeCursor.x + this.offsetX - n % 3 * (this.missileImage.getHeight() / 3) - (this.missileImage.getHeight() / 3 >> 1), this.getHeight() - this.hudImage.getHeight() - n / 3 * (this.missileImage.getHeight() / 3) - (this.nodeCursor.y - this.scrollY) - (this.missileImage.getHeight() / 3 >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        g.setClip(0 + this.offsetX, 0, this.getWidth(), this.getHeight());
                        g.drawImage(this.enemyShotImage, this.nodeCursor.x + this.offsetX, this.getHeight() - this.hudImage.getHeight() - (this.nodeCursor.y - this.scrollY), Graphics.HCENTER | Graphics.VCENTER);
                    }
                    this.nodeCursor = this.nodeCursor.right;
                }
                g.setClip(0 + this.offsetX, 0, this.getWidth(), this.getHeight());
                if (this.boss != null) {
                    g.setColor(16719904);
                    // Boss bars sit at both field edges. Height is bossHealth * playHeight /
                    // (health + bossPartCount * 5), capped at playHeight. Example: 10 * 200 /
                    // (40 + 2 * 5) = 40 pixels.
                    g.fillRect(0 + this.offsetX, 0, 2, Math.min(this.bossHealth * (this.getHeight() - this.hudImage.getHeight()) / (this.boss.health + this.bossPartCount * 5), this.getHeight() - this.hudImage.getHeight()));
                    g.fillRect(175 + this.offsetX - 2, 0, 2, Math.min(this.bossHealth * (this.getHeight() - this.hudImage.getHeight()) / (this.boss.health + this.bossPartCount * 5), this.getHeight() - this.hudImage.getHeight()));
                }
                // borderFlash and redFlash each show one frame of an outline, blue and red, and
                // are cleared as soon as they are drawn.
                if (this.borderFlash) {
                    this.borderFlash = false;
                    g.setColor(255);
                    g.drawRect(this.offsetX, 0, 174, this.getHeight() - this.hudImage.getHeight() - 1);
                }
                if (this.redFlash) {
                    this.redFlash = false;
                    g.setColor(16711680);
                    g.drawRect(this.offsetX, 0, 174, this.getHeight() - this.hudImage.getHeight() - 1);
                }
                g.setColor(16777215);
                g.fillRect(175 + this.offsetX, 0, this.getWidth() - 175, this.getHeight());
                // Banner text sits on a black box 2 pixels wider on each side, centred at x 87,
                // half of the field.
                if (warningShown != 0) {
                    g.setColor(0);
                    g.fillRect((175 - textWidth(this.messages[5]) >> 1) - 2 + this.offsetX, 25 - textHeight(this.messages[5]) - 2, textWidth(this.messages[5]) + 5, textHeight(this.messages[5]) + 5);
                    g.setColor(16777215);
                    this.drawText(g, this.messages[5], MenuCanvas.shared.font, 87 + this.offsetX, 25, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // clearPending is tested before clearScreen, so a new clearScreen whitens this
                // frame and the next, not two steps in one frame.
                if (this.clearPending) {
                    this.clearPending = false;
                    g.setColor(16777215);
                    g.fillRect(0 + this.offsetX, 0, 175, this.getHeight() - this.hudImage.getHeight());
                }
                if (this.clearScreen) {
                    this.clearScreen = false;
                    g.setColor(16777215);
                    g.fillRect(0 + this.offsetX, 0, 175, this.getHeight() - this.hudImage.getHeight());
                    this.clearPending = true;
                }
                // The paused banner is drawn over the field at mid-screen height.
                if (this.paused) {
                    g.setColor(0);
                    g.fillRect((175 - textWidth(this.messages[0]) >> 1) - 2 + this.offsetX, (this.getHeight() >> 1) - textHeight(this.messages[0]) - 2, textWidth(this.messages[0]) + 5, textHeight(this.messages[0]) + 5);
                    g.setColor(16777215);
                    this.drawText(g, this.messages[0], MenuCanvas.shared.font, 87 + this.offsetX, this.getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // With continues at or below zero, keyPressed's dying branch exits
                // instead of restarting.
                if (this.dying && this.continues <= 0 && this.deathFrames == 0) {
                    this.continues = -100;
                    g.setColor(0);
                    g.fillRect((175 - textWidth(this.messages[1]) >> 1) - 2 + this.offsetX, (this.getHeight() >> 1) - textHeight(this.messages[1]) - 2, textWidth(this.messages[1]) + 5, textHeight(this.messages[1]) + 5);
                    g.setColor(16777215);
                    this.drawText(g, this.messages[1], MenuCanvas.shared.font, 87 + this.offsetX, this.getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // The message is wrapped to the 175-pixel field width and the level number is
                // highlighted in the shared highlight colour.
                if (this.levelComplete) {
                    final String s = wrap(this.messages[2] + highlight(" " + this.levelNumber + " ", MenuCanvas.shared.highlightColor) + this.messages[3], 175);
                    g.setColor(0);
                    g.fillRect((175 - textWidth(s) >> 1) - 2 + this.offsetX, (this.getHeight() >> 1) - textHeight(s) - 2, textWidth(s) + 5, textHeight(s) + 5);
                    g.setColor(16777215);
                    this.drawText(g, s, MenuCanvas.shared.font, 87 + this.offsetX, this.getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }
                g.setColor(16777215);
                g.fillRect(0 + this.offsetX, this.getHeight() - this.hudImage.getHeight(), 175, this.hudImage.getHeight());
                int x = 0;
                // softKey -6 puts the HUD image on the left, so the counters start 2 pixels past
                // its width. Example: an image 30 wide gives x = 32 + offsetX.
                if (this.softKey == -6) {
                    x = this.hudImage.getWidth() + 2;
                }
                x += this.offsetX;
                // Draws pixels 40 to 79 of digitImage into a 40x6 box as the backdrop for the
                // counters.
                g.setClip(0 + x, this.getHeight() - 7, 40, 6);
                g.drawImage(this.digitImage, x - 40, this.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                g.setClip(0 + 7 + x, this.getHeight() - 7, 4, 6);
                // digitImage is a strip of 4-pixel-wide digits, with digit d at x = 4d. Only the
                // last two digits of continues are shown.
                g.drawImage(this.digitImage, 0 + 7 - this.continues / 10 % 10 * 4 + x, this.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                g.setClip(0 + 12 + x, this.getHeight() - 7, 4, 6);
                g.drawImage(this.digitImage, 0 + 12 - this.continues % 10 * 4 + x, this.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 0, 0);
                g.setClip(0 + this.offsetX, 0, 175, this.getHeight());
                // The health bar starts 19 pixels into the counters. At health 100 it is 20 pixels
                // wide.
                g.fillRect(0 + 19 + x, this.getHeight() - 6, this.health / 5, 4);
                // Seven score digits, drawn right to left from the digit strip.
                int divisor = 1;
                for (int digit = 0; digit < 7; ++digit) {
                    // Each digit's offset in the strip is digit * 4. Example: score 1234567 gives
                    // 7 for digit 0, drawn in the rightmost slot. Higher digits past seven are not
                    // shown.
                    final int n2 = this.score / divisor % 10 << 2;
                    g.setClip(0 + 43 + x + (6 - digit) * 5, this.getHeight() - 7, 4, 6);
                    g.drawImage(this.digitImage, 0 + 43 - n2 + x + (6 - digit) * 5, this.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                    divisor *= 10;
                }
                g.setClip(0 + this.offsetX, 0, 175, this.getHeight());
                // The HUD image goes right for softKey -7 and left for -6. Other values draw no
                // HUD image.
                if (this.softKey == -7) {
                    g.drawImage(this.hudImage, 175 + this.offsetX - this.hudImage.getWidth(), this.getHeight() - this.hudImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                else if (this.softKey == -6) {
                    g.drawImage(this.hudImage, 0 + this.offsetX, this.getHeight() - this.hudImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // Black bars fill the screen on both sides of the play field.
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0);
                g.fillRect(0, 0, this.offsetX, this.getHeight());
                g.fillRect(this.offsetX + 175, 0, this.getWidth() - this.offsetX - 175, this.getHeight());
            }
            else {
                try {
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    // After the game ends, positive continues show the win picture and
                    // messages[4]. The images are released on every frame of this branch.
                    if (this.continues > 0) {
                        g.drawImage(Image.createImage("/win.png"), 0, 0, 0);
                        g.setColor(0);
                        g.fillRect((this.getWidth() - textWidth(this.messages[4]) >> 1) - 2, this.getHeight() - 3 - textHeight(this.messages[4]) - 2, textWidth(this.messages[4]) + 5, textHeight(this.messages[4]) + 5);
                        g.setColor(16777215);
                        this.drawText(g, this.messages[4], MenuCanvas.shared.font, this.getWidth() / 2, this.getHeight() - 3, Graphics.HCENTER | Graphics.BOTTOM);
                        this.releaseImages();
                    }
                    this.releaseImages();
                } catch (Exception ex2) {}
                System.gc();
            }
            // Time is measured only when the frame ends without an exception.
            this.frameTime = System.currentTimeMillis() - drawStart;
        }
        catch (Exception ex3) {}
    }

    
    /**
     * True only during active play, not after game over, during death or on a finished level.
     */
    public boolean isPlaying() {
        return !this.gameOver && !this.dying && !this.levelComplete;
    }

    /**
     * Handles key presses: leaves or restarts after the game ends, reads
     * cheat codes while paused, and sets movement and bomb state in play.
     * @param keyCode the code of the pressed key.
     */
    
    public void keyPressed(final int keyCode) {
        super.keyPressed(keyCode);
        if (this.mode != 2) {
            return;
        }
        if (this.gameOver) {
            // Any key after game over releases images and sends exitCommand to the command
            // listener.
            this.releaseImages();
            commandListener.commandAction(exitCommand, this);
        }
        else if (this.dying) {
            // Keys are ignored while deathFrames runs. After that, positive continues restart
            // play on the loaded level data, and zero or less exits.
            if (this.deathFrames != 0) {
                return;
            }
            if (this.continues > 0) {
                // The loop is stopped before resetGame so it does not run on half-reset state,
                // then showNotify starts it again.
                this.hideNotify();
                try { Thread.sleep(500L); } catch (Exception ignored) {}
                this.resetGame();
                this.showNotify();
            }
            else {
                this.hideNotify();
                this.releaseImages();
                commandListener.commandAction(exitCommand, this);
            }
        }
        else if (this.paused) {
            final int cheat = this.matchCheat(keyCode);
            if (cheat == 0) {
                // A negative shieldTime passes the nonzero test in drawScene, and -10 % 2 is 0, so
                // the shield is drawn.
                this.shieldTime = -10;
            }
            else if (cheat == 1) {
                this.firePower = 5;
            }
            else if (cheat == 2) {
                this.smartBomb = true;
            }
            else if (cheat == 3) {
                this.weaponType = 2;
            }
            else if (cheat == 4) {
                this.levelComplete = true;
                // Moves the player two screen heights plus 25 above the scroll line, past the
                // visible field.
                this.playerY = this.scrollY + this.getHeight() * 2 + 25;
            }
            else if (cheat == 5) {
                this.skipLevel = true;
            }
            else if (cheat == 6) {
                // The drone is placed at the player's column and the scroll line only the
                // first time. Repeats just refresh droneTime.
                if (!this.droneActive) {
                    this.droneX = this.playerX;
                    this.droneY = this.scrollY;
                }
                this.droneActive = true;
                this.droneTime = 100;
            }
            else if (cheat == 7) {
                this.clusterBombs += 5;
            }
        }
        else if (this.getGameAction(keyCode) != 0) {
            // UP sets a positive velY because world y grows upward.
            switch (this.getGameAction(keyCode)) {
                case UP: {
                    this.velY = 6;
                    break;
                }
                case DOWN: {
                    this.velY = -6;
                    break;
                }
                case RIGHT: {
                    this.velX = 6;
                    break;
                }
                case LEFT: {
                    this.velX = -6;
                    break;
                }
                case FIRE: {
                    // A bomb is requested only before scrolling past the map. Example: 40 rows
                    // allow bombs while scrollY is below 1000.
                    if (!this.levelComplete && this.rowCount * 25 > this.scrollY) {
                        this.dropBomb = true;
                        break;
                    }
                    break;
                }
            }
        }
        else {
            // Keys with no game action fall back to the keypad: 2 up, 4 left, 5 fire, 6 right, 8
            // down.
            switch (keyCode) {
                case KEY_NUM2: {
                    this.velY = 6;
                    break;
                }
                case KEY_NUM8: {
                    this.velY = -6;
                    break;
                }
                case KEY_NUM4: {
                    this.velX = -6;
                    break;
                }
                case KEY_NUM6: {
                    this.velX = 6;
                    break;
                }
                case KEY_NUM5: {
                    if (!this.levelComplete && this.rowCount * 25 > this.scrollY) {
                        this.dropBomb = true;
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles key release events by stopping movement in the released direction.
     * @param keyCode the code of the released key.
     */
    
    public void keyReleased(final int keyCode) {
        if (this.getGameAction(keyCode) != 0) {
            switch (this.getGameAction(keyCode)) {
                case UP: {
                    if (this.velY == 6) {
                        this.velY = 0;
                        break;
                    }
                    break;
                }
                case DOWN: {
                    if (this.velY == -6) {
                        this.velY = 0;
                        break;
                    }
                    break;
                }
                case RIGHT: {
                    if (this.velX == 6) {
                        this.velX = 0;
                        break;
                    }
                    break;
                }
                case LEFT: {
                    if (this.velX == -6) {
                        this.velX = 0;
                        break;
                    }
                    break;
                }
            }
        }
        else {
            switch (keyCode) {
                case KEY_NUM2: {
                    if (this.velY == 6) {
                        this.velY = 0;
                        break;
                    }
                    break;
                }
                case KEY_NUM8: {
                    if (this.velY == -6) {
                        this.velY = 0;
                        break;
                    }
                    break;
                }
                case KEY_NUM4: {
                    if (this.velX == -6) {
                        this.velX = 0;
                        break;
                    }
                    break;
                }
                case KEY_NUM6: {
                    if (this.velX == 6) {
                        this.velX = 0;
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Begins a new game by resetting progress and loading the first level.
     * @param difficulty the difficulty chosen in the menu.
     * @param gauge the progress gauge to update.
     */
    
    public void startLevel(final int difficulty, final Gauge gauge) {
        this.skipLevel = false;
        this.difficulty = difficulty;
        this.levelNumber = 0;
        this.continues = 3;
        this.score = 0;
        // With -1, any other theme byte in the level makes loadLevel load the backdrop and terrain.
        this.themeIndex = -1;
        this.firePower = 2;
        this.weaponType = 0;
        this.hudImage = null;
        this.bonusScore = 7500;
        this.hintsShown = 0;
        this.loadLevel(gauge);
    }

    /**
     * Serializes the current game state and releases the images.
     * @param gauge the progress gauge to update.
     * @return a byte array containing the saved state, or null on failure.
     */
    
    public byte[] saveState(final Gauge gauge) {
        try {
            gauge.setValue(50);
            final ByteArrayOutputStream arrout = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(arrout);
            out.writeByte(this.difficulty);
            // write keeps only the low eight bits, matching readUnsignedByte in restoreState.
            out.write(this.levelNumber);
            // These are the snapshot fields loadLevel fills when a level starts. A restore replays
            // the current level from its start, with the score, fire power and weapon it began with.
            // bonusScore and hintsShown are the live values.
            out.write(this.savedContinues);
            out.writeInt(this.savedScore);
            out.writeInt(this.bonusScore);
            out.writeInt(this.savedPower);
            out.writeInt(this.savedWeapon);
            // hintsShown and themeIndex are written as single bytes. The theme is read back
            // unsigned and cast to byte, so -1 survives the round trip.
            out.writeByte(this.hintsShown);
            out.writeByte(this.themeIndex);
            out.close();
            final byte[] data = arrout.toByteArray();
            gauge.setValue(99);
            this.releaseImages();
            return data;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads every game image, moving the gauge up 5 after each group. Example: a start value of 10
     * ends at 55. A failure stops loading there and leaves the remaining images null.
     */
    private void loadImages(final Gauge loadingGauge) {
        int value = loadingGauge.getValue();
        int step = 5;
        try {
            this.hudImage = Image.createImage("/options.png");
            (this.explosionFrames = new Image[2])[0] = Image.createImage("/e.png");
            this.explosionFrames[1] = Image.createImage("/f.png");
            loadingGauge.setValue(value += step);
            this.enemyImage = Image.createImage("/a.png");
            loadingGauge.setValue(value += step);
            this.turretImage = Image.createImage("/gt.png");
            loadingGauge.setValue(value += step);
            this.pickupImage = Image.createImage("/p.png");
            loadingGauge.setValue(value += step);
            this.playerImage = Image.createImage("/player.png");
            this.shieldImage = Image.createImage("/shield.png");
            loadingGauge.setValue(value += step);
            this.shotImage = Image.createImage("/shot.png");
            this.enemyShotImage = Image.createImage("/ashot.png");
            loadingGauge.setValue(value += step);
            this.digitImage = Image.createImage("/sb.png");
            this.cloudImage = Image.createImage("/cloud.png");
            loadingGauge.setValue(value += step);
            this.bombImage = Image.createImage("/d.png");
            this.mineShotImage = Image.createImage("/agshot.png");
            this.wreckImage = Image.createImage("/r.png");
            loadingGauge.setValue(value += step);
            this.shadowImage = Image.createImage("/s.png");
            this.missileImage = Image.createImage("/m.png");
            this.gunImage = Image.createImage("/t.png");
            loadingGauge.setValue(value += step);
            this.droneImage = Image.createImage("/dr.png");
            this.bulletImage = Image.createImage("/b.png");
            this.rotorImage = Image.createImage("/ro.png");
        }
        catch (Exception ex) {}
    }

    /**
     * Advances to the next level: loads the images if needed, then parses
     * the level resource (tiles, items, pickups, boss and theme) and
     * scatters the clouds.
     * @param gauge the progress gauge to update.
     */
    
    public void loadLevel(final Gauge gauge) {
        this.loaded = true;
        // The gauge moves 10 per step, or 5 when loadImages already used part of it.
        int step = 10;
        int value = 10;
        ++this.levelNumber;
        // On reaching level 6, fire power and weapon drop back to their starting values before the
        // snapshot.
        if (this.levelNumber == 6) {
            this.firePower = 2;
            this.weaponType = 0;
        }
        gauge.setValue(value);
        // The snapshot is taken before resetGame overwrites fire power and weapon. saveState writes
        // these values, and they are put back after the level data is read.
        this.savedScore = this.score;
        this.savedContinues = this.continues;
        this.savedPower = this.firePower;
        this.savedWeapon = this.weaponType;
        if (this.hudImage == null) {
            step = 5;
            this.loadImages(gauge);
            value = gauge.getValue();
        }
        else {
            this.fullRedraw = true;
        }
        // Drops the previous boss image before the new level's is loaded.
        this.bossImage = null;
        gauge.setValue(value += step);
        this.resetGame();
        this.running = true;
        // The fire delay drops by one every two levels: level 1 gives 20, level 5 gives 18.
        this.fireDelay = 20 - (this.levelNumber >> 1);
        System.gc();
        try {
            // The level resource is named by its number alone, for example "/3". Layout: an
            // unsigned byte row count; then tiles, items and pickups, each an unsigned short
            // count followed by fixed-size records; then an unsigned byte, the boss type and the
            // theme byte.
            final InputStream in = this.getClass().getResourceAsStream("/" + this.levelNumber);
            final DataInputStream din = new DataInputStream(in);
            gauge.setValue(value += step);
            this.rowCount = din.readUnsignedByte();
            this.tiles = new short[din.readUnsignedShort()][3];
            for (int col = 0; col < this.tiles.length; ++col) {
                this.tiles[col][0] = (short)din.readUnsignedByte();
                this.tiles[col][1] = (short)din.readUnsignedByte();
                this.tiles[col][2] = (short)din.readUnsignedByte();
            }
            this.items = new short[din.readUnsignedShort()][4];
            for (int col = 0; col < this.items.length; ++col) {
                this.items[col][0] = din.readShort();
                this.items[col][1] = (short)din.readUnsignedByte();
                this.items[col][2] = (short)din.readUnsignedByte();
                this.items[col][3] = (short)din.readUnsignedByte();
            }
            this.pickupData = new short[din.readUnsignedShort()][3];
            for (int col = 0; col < this.pickupData.length; ++col) {
                this.pickupData[col][0] = (short)din.readUnsignedByte();
                this.pickupData[col][1] = (short)din.readUnsignedByte();
                this.pickupData[col][2] = (short)din.readUnsignedByte();
            }
            this.bossPattern = din.readUnsignedByte();
            // read returns one byte as 0 to 255. A nonzero type loads "/b" plus the number, for
            // example "/b2.png".
            this.bossType = din.read();
            gauge.setValue(value += step);
            if (this.bossType != 0) {
                try {
                    this.bossImage = Image.createImage("/b" + this.bossType + ".png");
                    gauge.setValue(value += step);
                }
                catch (Exception ex) {}
            }
            // The theme is read as a signed byte, so it compares directly with themeIndex.
            final byte newTheme = din.readByte();
            in.close();
            // Backdrop and terrain reload only when the theme changes or the terrain image is missing.
            if (newTheme != this.themeIndex || this.terrainImage == null) {
                this.themeIndex = newTheme;
                try {
                    this.backdropImage = Image.createImage("/bd" + this.themeIndex + ".png");
                    gauge.setValue(value += step);
                }
                catch (Exception ex2) {}
                try {
                    this.terrainImage = Image.createImage("/tr" + this.themeIndex + ".png");
                    gauge.setValue(value += step);
                }
                catch (Exception ex3) {}
            }
            this.firePower = this.savedPower;
            this.weaponType = this.savedWeapon;
            // Starting fire power and weapon come from the snapshot, plus any pickup whose third byte
            // is 0. Type 0 adds fire power; types 2 and 3 set the weapon to 1 or 2.
            for (int col = 0; col < this.pickupData.length; ++col) {
                if (this.pickupData[col][2] == 0) {
                    if (this.pickupData[col][0] == 0) {
                        ++this.firePower;
                    }
                    else if (this.pickupData[col][0] == 2) {
                        this.weaponType = 1;
                    }
                    else if (this.pickupData[col][0] == 3) {
                        this.weaponType = 2;
                    }
                }
            }
            gauge.setValue(value += step);
            this.clouds = null;
            // Clouds are scattered over screen rows from the HUD height to past the bottom. A row
            // gets a cloud when randomInt returns 0, and its x runs from one cloud width left of
            // the screen across it.
            for (int row = 0 + this.hudImage.getHeight(); row < this.getHeight() - this.hudImage.getHeight() + this.cloudImage.getHeight(); ++row) {
                if (this.randomInt(this.cloudImage.getHeight() >> 1) == 0) {
                    this.edgeCursor = new EdgeNode(this, this.randomInt(this.getWidth() + this.cloudImage.getWidth()) - this.cloudImage.getWidth(), row, 0, 0, 0);
                    // New clouds are pushed at the head, and the old head's left link is pointed
                    // back at the new node.
                    this.edgeCursor.right = this.clouds;
                    this.clouds = this.edgeCursor;
                    if (this.clouds.right != null) {
                        this.clouds.right.left = this.clouds;
                    }
                }
            }
        }
        catch (Exception ex4) {
            this.gameOver = true;
        }
        gauge.setValue(100);
    }

    // Used by the game loop thread.
    static void render(ShooterCanvas canvas, Graphics graphics) {
        canvas.renderSafely(graphics);
    }

    /**
     * Lets GameLoop reach the thread that showNotify started.
     */
    static Thread gameThread(ShooterCanvas canvas) {
        return canvas.thread;
    }

}
