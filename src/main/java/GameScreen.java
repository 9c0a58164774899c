/*
 * Runs the playing screen of a vertically scrolling shooter on a MIDP canvas. Levels, images and
 * MIDI players come from jar resources, and all game state sits in the fields below. Enemies,
 * turrets, wrecks, shots, explosions and scenery are doubly linked lists of Unit and Sprite,
 * walked through the shared unitCursor and spriteCursor fields. Call loadAudio once, then newGame
 * or restore, which both call loadLevel. showNotify starts a ReplayTask thread, paintGame draws
 * one frame under paintLock, and the key handlers only set moveX, moveY, firing and cheat flags.
 * save writes the start-of-level values that restore reads back.
 */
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

import com.jalderia.bsmenu2midp2.siemens.MenuCanvas;

/**
 * Extends the menu canvas: when mode is 2 the painting and the key handling below take over, and
 * in any other mode they go back to MenuCanvas.
 */
public class GameScreen extends MenuCanvas {

    /**
     * Exhaust flicker points for each enemy type, as (dx, dy) pairs from the unit's top-left
     * corner, with dy measured upward; an empty row draws no exhaust. paintGame indexes this by
     * unit type, so it covers types 0 to 7.
     */
    int[][] exhaustOffsets = new int[][]{
            new int[]{4, -13, 16, -16, 17, -16, 29, -13},
            new int[0],
            new int[]{8, -16},
            new int[]{8, -16},
            new int[0],
            new int[0],
            new int[0],
            new int[0]};
    /**
     * Exhaust flicker points for each boss, indexed by bossType - 1. The dy values are measured
     * upward from a baseline the boss image height minus 17 above the boss's screen y.
     */
    int[][] bossExhaustOffsets = new int[][]{
            new int[]{4, 0, 12, 0, 38, 0, 46, 0},
            new int[]{4, -12, 12, -12, 38, -12, 46, -12, 72, -12, 80, -12,
                    4, -38, 12, -38, 38, -38, 46, -38, 72, -38, 80, -38},
            new int[0],
            new int[]{4, 0, 12, 0, 38, 0, 46, 0, 72, 0, 80, 0, 106, 0, 114, 0}};
    /**
     * Attachment points on the boss, indexed by bossType - 1. Boss type 2 draws a rotor at each
     * point and boss type 4 draws a spark line at each point; the other types have no points.
     */
    int[][] bossGunOffsets = new int[][]{
            new int[0],
            new int[]{25, -25, 59, -25},
            new int[0],
            new int[]{8, -15, 8, -34, 110, -15, 110, -34}};
    /**
     * Spark line ends for boss type 4, four values per animFrame (x1, y1, x2, y2 added to each gun
     * point). Example: animFrame 1 reads entries 4 to 7, giving a line from (+1, -2) to (+2, -4)
     * before the upward y flip.
     */
    int[][] bossSparkDeltas = new int[][]{
            new int[0],
            new int[0],
            new int[0],
            new int[]{2, 1, 4, 2, 1, -2, 2, -4, -2, -1, -4, -2, -1, 2, -2, 4}};
    /**
     * Cycles 0, 1, 2, 3: paintGame increments it and resets it to 0 as soon as bit 4 is set.
     * Exhaust, drone and player flames pick their line from it.
     */
    int animFrame;
    /**
     * Exhaust points used instead of exhaustOffsets for type-0 enemies whose state is non-zero.
     */
    int[][] altExhaustOffsets = new int[][]{
            new int[]{7, -13, 16, -16, 17, -16, 26, -13},
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0]};
    int[][] spreadPatterns = new int[][]{
            new int[]{0, 12, 0},
            new int[]{0, 12, 6, 0, 12, -7},
            new int[]{-2, 10, -5, 2, 10, 4, 0, 12, 0}};
    long tickTime;
    /**
     * Milliseconds the last paintGame took. Exhaust lines are skipped whenever a frame took 100 ms
     * or more, which lightens the next frames on slow devices.
     */
    long frameDuration;
    short stepCounter;
    /**
     * Selects the tileRects row and the "/bd" and "/tr" image suffixes. newGame sets it to -1 so
     * that loadLevel always loads the tileset images for the first level.
     */
    byte tileset;
    /**
     * World position of the player's top-left. World y grows upward; a world y is drawn at screen
     * y playHeight - (y - scrollY), where playHeight is the canvas height minus the options image
     * height.
     */
    int playerX;
    int playerY;
    int droneX;
    int droneY;
    /**
     * World y shown at the bottom edge of the play area. resetState starts it at -17, one 17-pixel
     * row below the level's first row.
     */
    int scrollY;
    /**
     * Set to -4, 0 or +4 by the keys; a positive moveY means up. moveX also picks the player's
     * tilt frame in paintGame.
     */
    int moveX;
    int moveY;
    int fireCooldown;
    int levelDelay;
    /**
     * 0 to 100 after resetState; the status bar draws it as a red bar health / 5 pixels wide, so
     * 100 gives 20 pixels.
     */
    int health;
    int enemyIndex;
    int weaponType;
    int firePower;
    /**
     * The shield is drawn while this is non-zero: every frame above 20, only on even values at 20
     * or below, so it blinks as it runs out. The armor cheat sets it to -10, an even value, so
     * that shield stays drawn.
     */
    int shieldTime;
    int level;
    /**
     * Also drawn as two status digits. After the game-over text is drawn it becomes -100, which
     * keeps it at or below zero and shows as 00.
     */
    int lives;
    int dyingTimer;
    int hitCount;
    int spawnTimer;
    int scrollSpeed;
    /**
     * Raises the boss bar's full-scale value by 5 per point: the denominator is maxHealth +
     * bossExtraHealth * 5.
     */
    int bossExtraHealth;
    int startScore;
    int startLives;
    int bonusScore;
    int bossHealth;
    int difficulty;
    int powerBonus;
    int bossType;
    /**
     * Left edge of the fixed 119-pixel play column, centred on the canvas; loadAudio sets it.
     * Every x drawn in paintGame adds this offset.
     */
    int offsetX;
    int droneTime;
    /**
     * Bonus-marked units get a blinking red frame and a hint text only while this is below 5.
     */
    int hintsShown;
    int backgroundY;
    /**
     * Level height in 17-pixel rows, read as the first byte of the level resource. Firing is
     * refused once scrollY reaches levelLength * 17.
     */
    int levelLength;
    int startPower;
    int startWeapon;
    /**
     * Level-start values copied in loadLevel and written by save. A restored game therefore
     * restarts the saved level with the score, lives and weapon it began with.
     */
    int spawnCounter;
    int groundSpawnCounter;
    int bonusCounter;
    /**
     * Together with flashEnd, makes a white flash that lasts two frames: paintGame turns
     * flashStart into flashEnd for the following frame.
     */
    boolean flashStart;
    /**
     * Makes paintFrame fill the whole canvas with black once, including the area outside the play
     * column.
     */
    boolean clearScreen;
    boolean levelComplete;
    boolean finished;
    boolean gameOver;
    /**
     * Set by loadLevel. Until it is true paintIfLoaded neither paints nor asks for repaints.
     */
    boolean loaded;
    boolean invincible;
    boolean firing;
    boolean bossActive;
    boolean bossKilled;
    boolean running;
    boolean flashEnd;
    boolean bonusCheat;
    boolean droneActive;
    boolean blueBorder;
    boolean redBorder;
    boolean levelStarted;
    Image optionsImage;
    Image playerImage;
    Image enemyImage;
    Image turretImage;
    Image[] explosionImages;
    Image shotImage;
    Image enemyShotImage;
    Image pickupImage;
    Image shieldImage;
    Image statusImage;
    Image bossImage;
    Image cloudImage;
    Image debrisImage;
    Image groundShotImage;
    Image shadowImage;
    Image wreckImage;
    Image missileImage;
    Image gunImage;
    Image droneImage;
    Image terrainImage;
    Image backgroundImage;
    Image bonusImage;
    Image[] enemyFrames;
    Image[] bossFrames;
    Image[] effectFrames;
    Image rotorImage;
    /**
     * Realized MIDI players, kept as Object and cast to Player where used. Any of them stays null
     * if its resource could not be opened.
     */
    Object wonMelody;
    Object deadMelody;
    Object topScoreMelody;
    Object hiNote;
    Object loNote;
    /**
     * Monitor held while a frame is painted or a repaint is requested, so that code synchronizing
     * on it does not change the lists mid-frame.
     */
    Object paintLock = new Object();
    /**
     * Level contents read by loadLevel. enemyData rows are {signed short, three unsigned bytes};
     * groundData and bonusData rows are three unsigned bytes each.
     */
    short[][] enemyData;
    short[][] bonusData;
    short[][] groundData;
    /**
     * For each unit type: {width, height, source x, source y} in its sprite sheet. A unit is drawn
     * by clipping to width x height at its position and shifting the sheet left and up by the
     * source offsets. Rows 0 to 21 cover every type paintGame can index.
     */
    short[][] unitRects = new short[][]{
            new short[]{34, 17, 0, 0},
            new short[]{17, 17, 34, 0},
            new short[]{17, 17, 51, 0},
            new short[]{17, 17, 68, 0},
            new short[]{34, 34, 85, 0},
            new short[]{34, 34, 85, 34},
            new short[]{34, 34, 119, 0},
            new short[]{34, 34, 119, 34},
            new short[]{17, 17, 153, 0},
            new short[]{17, 17, 0, 0},
            new short[]{17, 34, 0, 17},
            new short[]{17, 51, 17, 0},
            new short[]{34, 34, 34, 0},
            new short[]{34, 17, 34, 34},
            new short[]{17, 17, 68, 0},
            new short[]{17, 34, 68, 17},
            new short[]{17, 17, 85, 0},
            new short[]{17, 17, 85, 17},
            new short[]{17, 17, 85, 34},
            new short[]{17, 17, 102, 0},
            new short[]{17, 17, 102, 17},
            new short[]{17, 17, 102, 34}};
    /**
     * Gun positions on turrets, as (dx, dy) pairs from the turret's corner, indexed by unit type -
     * 9. The turret types therefore run from 9 to 21.
     */
    int[][] gunOffsets = new int[][]{
            new int[]{0, 0},
            new int[]{0, 8},
            new int[]{0, 5, 0, 29},
            new int[0],
            new int[0],
            new int[]{0, 0},
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[]{-2, 0},
            new int[]{2, 0},
            new int[]{0, -2}};
    /**
     * Terrain tiles for the two tilesets: per tile type {width, height, source x, source y} in
     * terrainImage, used just like unitRects.
     */
    short[][][] tileRects = new short[][][]{
            new short[][]{
                    new short[]{17, 34, 0, 0},
                    new short[]{17, 17, 17, 0},
                    new short[]{17, 17, 17, 17},
                    new short[]{17, 17, 0, 34},
                    new short[]{17, 17, 17, 34},
                    new short[]{34, 17, 0, 51},
                    new short[]{34, 34, 34, 0},
                    new short[]{34, 34, 34, 34}},
            new short[][]{
                    new short[]{17, 34, 0, 0},
                    new short[]{17, 34, 17, 0},
                    new short[]{34, 17, 0, 34},
                    new short[]{34, 17, 0, 51},
                    new short[]{17, 17, 34, 0},
                    new short[]{17, 17, 51, 0},
                    new short[]{17, 17, 34, 17},
                    new short[]{17, 17, 51, 17},
                    new short[]{34, 34, 34, 34}}};
    /**
     * Heads of doubly linked lists (next and prev). loadLevel prepends new nodes and relinks prev
     * on the old head.
     */
    Unit enemies;
    Unit turrets;
    /**
     * Shared iteration cursors: every list walk in paintGame overwrites them, so they do not keep
     * a position between calls.
     */
    Unit unitCursor;
    Unit spareUnit;
    Unit boss;
    Unit wrecks;
    Sprite shots;
    Sprite enemyShots;
    Sprite explosions;
    Sprite pickups;
    Sprite newSprite;
    Sprite spriteCursor;
    Sprite clouds;
    Sprite debris;
    Sprite groundExplosions;
    Sprite groundShots;
    Sprite tiles;
    /**
     * Reference to this instance.
     */
    GameScreen screen = this;
    public Image menuPlayerImage;
    public Image frameImage;
    /**
     * Thread running a ReplayTask. showNotify creates a new one only when none is alive.
     */
    private Thread gameThread;

    /**
     * Loads the two images the menu needs before any game starts. A failed load is swallowed and
     * leaves the field null.
     */
    public GameScreen() {
        try {
            menuPlayerImage = Image.createImage("/player.png");
            frameImage = Image.createImage("/f.png");
        } catch (Exception e) {
        }
    }

    /**
     * Prepares the game once: it registers eight cheat words with MenuCanvas, centres the play
     * column, and opens the five MIDI players. The gauge argument is not touched here.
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
        // Example: a 132-pixel canvas gives (132 - 119) >> 1 = 6, leaving 6 pixels on the left and
        // 7 on the right.
        this.offsetX = this.getWidth() - 119 >> 1;
        String[] names = new String[]{"/hiNote.mid", "/loNote.mid", "/wonMelody.mid", "/deadMelody.mid", "/topscoreMelody.mid"};
        Object[] players = new Object[5];

        // Each player is created and realized on its own, so one missing or unplayable file leaves
        // only that slot null.
        for (int index = 0; index < players.length; ++index) {
            try {
                players[index] = Manager.createPlayer(this.getClass().getResourceAsStream(names[index]), "audio/midi");
                ((Player) players[index]).realize();
            } catch (Exception e) {
            }
        }

        this.hiNote = players[0];
        this.loNote = players[1];
        this.wonMelody = players[2];
        this.deadMelody = players[3];
        this.topScoreMelody = players[4];
        // The menu plays the same top-score player, so it is created only once.
        MenuCanvas.menu.topScoreMelody = this.topScoreMelody;
    }

    /**
     * In game mode this resumes play: the screen is cleared, and the game thread is started or, if
     * one is still alive, told to run again. While paused it only asks for a repaint so the pause
     * text shows.
     */
    public void showNotify() {
        if (this.mode != 2) {
            super.showNotify();
        } else {
            this.clearScreen = true;
            try {
                // The 200 ms wait comes before the thread checks, giving a thread stopped by
                // hideNotify time to see running == false before the flag is changed again.
                Thread.sleep(200L);
            } catch (Exception e) {
            }

            if (!this.paused) {
                if (this.gameThread != null && this.gameThread.isAlive()) {
                    if (this.gameThread.isAlive()) {
                        this.running = true;
                    }
                } else {
                    // A fresh thread is created only when none exists or the previous one has
                    // ended, so resuming never runs two ReplayTasks at once.
                    this.gameThread = new Thread(new ReplayTask(this, null));
                    this.running = true;
                    this.gameThread.start();
                }
            } else {
                // A null Graphics makes paintIfLoaded request a repaint instead of drawing.
                this.paintIfLoaded(null);
            }
        }
    }

    /**
     * Stops the game loop by clearing running, then waits 100 ms before handing over to
     * MenuCanvas. Movement is zeroed so a key held while the screen was hidden does not keep the
     * player drifting, since its release may never arrive.
     */
    public void hideNotify() {
        this.running = false;

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        super.hideNotify();
        this.moveX = 0;
        this.moveY = 0;
    }

    /**
     * Starts a level or a new life: the player returns to (51, 25), health to 100, weapon to type
     * 0 with fire power 2, and every entity list and cursor is dropped before System.gc. Score,
     * lives, level, tileset and the loaded images are left alone.
     */
    public void resetState() {
        this.playerX = 51;
        this.playerY = 25;
        this.backgroundY = 0;
        // -17 puts the first level row one row above the bottom of the play area when play begins.
        this.scrollY = -17;
        this.moveX = 0;
        this.moveY = 0;
        this.stepCounter = 0;
        this.health = 100;
        this.fireCooldown = 0;
        this.enemyIndex = 0;
        this.weaponType = 0;
        this.firePower = 2;
        this.levelDelay = 20;
        this.shieldTime = 0;
        this.hitCount = 0;
        this.spawnTimer = 0;
        this.bossExtraHealth = 0;
        this.powerBonus = 0;
        this.spawnCounter = 0;
        this.groundSpawnCounter = 0;
        this.bonusCounter = 0;
        this.flashStart = false;
        this.droneActive = false;
        this.bossActive = false;
        this.bossKilled = false;
        this.levelComplete = false;
        this.finished = false;
        this.gameOver = false;
        this.flashEnd = false;
        this.blueBorder = false;
        this.redBorder = false;
        this.enemies = null;
        this.turrets = null;
        this.groundExplosions = null;
        this.groundShots = null;
        this.shots = null;
        this.wrecks = null;
        this.debris = null;
        this.enemyShots = null;
        this.explosions = null;
        this.pickups = null;
        this.tiles = null;
        this.boss = null;
        this.newSprite = null;
        this.spriteCursor = null;
        this.spareUnit = null;
        this.unitCursor = null;
        System.gc();
    }

    /**
     * Reads the fields in the exact order and widths that save writes them, then loads that level.
     * Any read or load exception is swallowed, which leaves the game only partly restored.
     */
    public void restore(byte[] data, Gauge gauge) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            this.difficulty = in.readByte();
            this.level = in.readUnsignedByte();
            // loadLevel always increments level, so it is lowered here first and the saved level
            // is the one that loads.
            --this.level;
            this.startLives = this.lives = in.readUnsignedByte();
            this.startScore = this.score = in.readInt();
            this.bonusScore = in.readInt();
            this.startPower = this.firePower = in.readInt();
            this.startWeapon = this.weaponType = in.readInt();
            this.hintsShown = in.readUnsignedByte();
            // save wrote tileset as a signed byte; reading it unsigned and casting back returns
            // the same value, so -1 survives as -1.
            this.tileset = (byte) in.readUnsignedByte();
            in.close();
            bytes.close();
            // A null optionsImage tells loadLevel to load every image again.
            this.optionsImage = null;
            this.bonusCheat = false;
            this.loadLevel(gauge);
        } catch (Exception e) {
        }
    }

    /**
     * Drops every game image so memory can be reclaimed. The 500 ms sleep after System.gc gives
     * the collector time before the caller loads something new.
     */
    public void releaseImages() {
        this.bossImage = null;
        this.optionsImage = null;
        this.playerImage = null;
        this.enemyImage = null;
        this.turretImage = null;
        this.explosionImages = null;
        this.shotImage = null;
        this.enemyShotImage = null;
        this.pickupImage = null;
        this.shieldImage = null;
        this.statusImage = null;
        this.shadowImage = null;
        this.wreckImage = null;
        this.cloudImage = null;
        this.debrisImage = null;
        this.groundShotImage = null;
        this.missileImage = null;
        this.gunImage = null;
        this.droneImage = null;
        this.terrainImage = null;
        this.backgroundImage = null;
        this.enemyFrames = null;
        this.bossFrames = null;
        this.effectFrames = null;
        this.bonusImage = null;
        this.rotorImage = null;
        System.gc();

        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
    }

    /**
     * Modes other than 2 belong to the menu, so only game mode draws the frame here.
     */
    public void paint(Graphics g) {
        if (this.mode != 2) {
            super.paint(g);
        } else {
            paintFrame(g);
        }
    }

    /**
     * Blanks the whole canvas once when clearScreen was set, then draws the game.
     */
    public void paintFrame(Graphics g) {
        if (this.clearScreen) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.clearScreen = false;
        }

        this.paintIfLoaded(g);
    }

    // a null Graphics only requests a repaint
    private void paintIfLoaded(Graphics g) {
        // Nothing is drawn before loadLevel has set loaded, since the images the frame needs may
        // still be null.
        if (this.loaded) {
            if (g == null) {
                synchronized (this.paintLock) {
                    this.repaint();
                }
            } else {
                synchronized (this.paintLock) {
                    this.paintGame(g);
                }
            }
        }
    }

    /**
     * Draws one frame from back to front: background, terrain tiles, bonus markers, wrecks,
     * turrets, shadows, ground effects, clouds, aircraft, boss, shots, player, explosions, enemy
     * shots, overlays and the status bar. Once finished is set it shows the win or lose picture
     * instead. Any exception ends the frame quietly.
     */
    protected void paintGame(Graphics graphics) {
        try {
            long startTime = System.currentTimeMillis();
            ++this.animFrame;
            // Resetting on bit 4 keeps animFrame in 0..3; the four drone positions and the spark
            // table both depend on that range.
            if ((this.animFrame & 4) != 0) {
                this.animFrame = 0;
            }

            // Everything below is clipped to the 119-pixel play column unless a step widens the
            // clip on purpose.
            graphics.setClip(0 + this.offsetX, 0, 119, this.getHeight());
            if (!this.finished) {
                int showHint = 0;
                // Index of the level row at the bottom of the screen. Example: scrollY 40 gives
                // row 2.
                int firstRow = this.scrollY / 17;
                Math.min((this.scrollY + this.getHeight() - this.optionsImage.getHeight() + 17) / 17, this.levelLength);
                // The background is drawn twice, one image height apart, so it tiles vertically.
                // Example: image height 100 and backgroundY 130 draw it at y 30 and y -70.
                graphics.drawImage(this.backgroundImage, this.offsetX, this.backgroundY % this.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.backgroundImage, this.offsetX, this.backgroundY % this.backgroundImage.getHeight() - this.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                this.spriteCursor = this.tiles;
                while (this.spriteCursor != null) {
                    // Screen y is playHeight - (tile.y - scrollY). Example: canvas height 160,
                    // options image height 20, tile y 34 and scrollY 17 give 140 - 17 = 123.
                    graphics.setClip(this.spriteCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY),
                            this.tileRects[this.tileset][this.spriteCursor.type][0], this.tileRects[this.tileset][this.spriteCursor.type][1]);
                    graphics.drawImage(this.terrainImage, this.spriteCursor.x + this.offsetX - this.tileRects[this.tileset][this.spriteCursor.type][2],
                            this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY) - this.tileRects[this.tileset][this.spriteCursor.type][3], Graphics.TOP | Graphics.LEFT);
                    this.spriteCursor = this.spriteCursor.next;
                }

                graphics.setClip(0 + this.offsetX, 0, 119, this.getHeight());

                this.unitCursor = this.enemies;
                while (this.unitCursor != null) {
                    // Units whose flags contain 0x100 are bonus carriers. They are drawn here from
                    // bonusImage at the sheet origin, in the ground layer under aircraft.
                    if ((this.unitCursor.flags & 0x100) > 0) {
                        graphics.setClip(this.unitCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY),
                                this.unitRects[this.unitCursor.type][0], this.unitRects[this.unitCursor.type][1]);
                        graphics.drawImage(this.bonusImage, this.unitCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY), Graphics.TOP | Graphics.LEFT);
                    }
                    this.unitCursor = this.unitCursor.next;
                }

                this.unitCursor = this.wrecks;
                while (this.unitCursor != null) {
                    graphics.setClip(this.unitCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY),
                            this.unitRects[this.unitCursor.type][0], this.unitRects[this.unitCursor.type][1]);
                    // Wrecks use only the unit's source x. Type 10 is raised 17 pixels in the
                    // sheet, matching its source y of 17 in unitRects.
                    graphics.drawImage(this.wreckImage, this.unitCursor.x - this.unitRects[this.unitCursor.type][2] + this.offsetX,
                            this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - (this.unitCursor.type == 10 ? 17 : 0), Graphics.TOP | Graphics.LEFT);
                    this.unitCursor = this.unitCursor.next;
                }

                this.unitCursor = this.turrets;
                while (this.unitCursor != null) {
                    graphics.setClip(this.unitCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY),
                            this.unitRects[this.unitCursor.type][0], this.unitRects[this.unitCursor.type][1]);
                    graphics.drawImage(this.turretImage, this.unitCursor.x - this.unitRects[this.unitCursor.type][2] + this.offsetX,
                            this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.unitRects[this.unitCursor.type][3], Graphics.TOP | Graphics.LEFT);

                    // Each gun is a 17 x 17 cell of gunImage; gunFrame selects column gunFrame % 3
                    // and row gunFrame / 3. Example: gunFrame 4 shifts the sheet 17 left and 17
                    // up, which shows column 1, row 1.
                    for (int gun = 0; gun < this.gunOffsets[this.unitCursor.type - 9].length; gun += 2) {
                        graphics.setClip(this.unitCursor.x + this.offsetX + this.gunOffsets[this.unitCursor.type - 9][gun],
                                this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) + this.gunOffsets[this.unitCursor.type - 9][gun + 1], 17, 17);
                        graphics.drawImage(this.gunImage, this.unitCursor.x - this.unitCursor.gunFrame % 3 * 17 + this.gunOffsets[this.unitCursor.type - 9][gun] + this.offsetX,
                                this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.unitCursor.gunFrame / 3 * 17
                                        + this.gunOffsets[this.unitCursor.type - 9][gun + 1], Graphics.TOP | Graphics.LEFT);
                    }
                    this.unitCursor = this.unitCursor.next;
                }

                this.unitCursor = this.enemies;
                while (this.unitCursor != null) {
                    // Shadows are offset 17 right and 8 down from the unit. Type 8 and bonus
                    // carriers get no shadow.
                    if (this.unitCursor.type != 8 && (this.unitCursor.flags & 0x100) == 0) {
                        graphics.setClip(this.unitCursor.x + 17 + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - 8,
                                this.unitRects[this.unitCursor.type][0], this.unitRects[this.unitCursor.type][1]);
                        graphics.drawImage(this.shadowImage, this.unitCursor.x - this.unitRects[this.unitCursor.type][2] + 17 + this.offsetX,
                                this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - 8, Graphics.TOP | Graphics.LEFT);
                    }
                    this.unitCursor = this.unitCursor.next;
                }

                // The player and drone are drawn while the game is running and, after game over,
                // until dyingTimer reaches 0.
                if (!this.gameOver || this.dyingTimer != 0) {
                    graphics.setClip(this.playerX + 17 + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY) - 8, 17, 17);
                    graphics.drawImage(this.shadowImage, this.playerX - this.unitRects[3][2] + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY) - 8,
                            Graphics.TOP | Graphics.LEFT);
                    if (this.droneActive) {
                        graphics.setClip(this.droneX + 17 + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) - 8, 17, 17);
                        // The drone's shadow comes from the cell one column left of the player's
                        // shadow cell.
                        graphics.drawImage(this.shadowImage, this.droneX - this.unitRects[3][2] - 17 + this.offsetX,
                                this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) - 8, Graphics.TOP | Graphics.LEFT);
                    }
                }

                this.spriteCursor = this.groundExplosions;
                while (this.spriteCursor != null) {
                    graphics.setClip(this.spriteCursor.x - 8 + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY) - 8, 17, 17);
                    // Explosions are centred on x, y (hence the -8). frame picks a 17-pixel
                    // column, and variant picks the image: 0 is "/e.png", 1 is "/f.png".
                    graphics.drawImage(this.explosionImages[this.spriteCursor.variant], this.spriteCursor.x + this.offsetX - this.spriteCursor.frame * 17 - 8,
                            this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY) - 8, Graphics.TOP | Graphics.LEFT);
                    this.spriteCursor = this.spriteCursor.next;
                }

                this.spriteCursor = this.debris;
                while (this.spriteCursor != null) {
                    // Only the low byte of frame counts as the debris life; debris is drawn while
                    // it is above 1.
                    if ((this.spriteCursor.frame & 0xff) > 1) {
                        graphics.setClip(this.spriteCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY), this.debrisImage.getHeight(),
                                this.debrisImage.getHeight());
                        graphics.drawImage(this.debrisImage,
                                this.spriteCursor.x + this.offsetX
                                        - ((this.spriteCursor.type & 0x100) != 0 ? 3 : 0 + (20 - (this.spriteCursor.frame & 0xff)) * 3 / 20) * this.debrisImage.getHeight(),
                                this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY), Graphics.TOP | Graphics.LEFT);
                    }
                    this.spriteCursor = this.spriteCursor.next;
                }

                this.spriteCursor = this.groundShots;
                while (this.spriteCursor != null) {
                    // Type bit 0x400 marks a missile. Missiles come from a 3 x 3 grid of square
                    // cells, each a third of the missile image height, centred on the shot.
                    if ((this.spriteCursor.type & 0x400) != 0) {
                        graphics.setClip(this.spriteCursor.x + this.offsetX - (this.missileImage.getHeight() / 3 >> 1),
                                this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y + (this.missileImage.getHeight() / 3 >> 1) - this.scrollY),
                                this.missileImage.getHeight() / 3, this.missileImage.getHeight() / 3);
                        // Cell 4 is the grid centre. A non-negative frame moves one column right
                        // when |variant| / max(2 * frame, 1) < 1, and a negative frame always
                        // moves one column left. variant moves the row the same way, by 3 cells.
                        // Example: frame 3 and variant 2 give 4 + 1 - 3 = 2, which is column 2,
                        // row 0.
                        int direction = 4;
                        if (this.spriteCursor.frame > -1) {
                            if (Math.abs(this.spriteCursor.variant) / Math.max(this.spriteCursor.frame << 1, 1) < 1) {
                                direction++;
                            }
                        } else if (Math.abs(this.spriteCursor.variant) / Math.max(this.spriteCursor.frame << 1, 1) > -1) {
                            direction--;
                        }
                        if (this.spriteCursor.variant > -1) {
                            if (Math.abs(this.spriteCursor.frame) / Math.max(this.spriteCursor.variant << 1, 1) < 1) {
                                direction -= 3;
                            }
                        } else if (Math.abs(this.spriteCursor.frame) / Math.max(this.spriteCursor.variant << 1, 1) > -1) {
                            direction += 3;
                        }
                        graphics.drawImage(this.missileImage,
                                this.spriteCursor.x + this.offsetX - direction % 3 * (this.missileImage.getHeight() / 3) - (this.missileImage.getHeight() / 3 >> 1),
                                this.getHeight() - this.optionsImage.getHeight() - direction / 3 * (this.missileImage.getHeight() / 3) - (this.spriteCursor.y - this.scrollY)
                                        - (this.missileImage.getHeight() / 3 >> 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(this.spriteCursor.x + this.offsetX - (this.groundShotImage.getHeight() >> 1),
                                this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y + (this.groundShotImage.getHeight() >> 1) - this.scrollY),
                                this.groundShotImage.getHeight(), this.groundShotImage.getHeight());
                        // Plain ground shots use square cells the height of the image; the column
                        // is ((type & 0xff) - 2) / 6. Example: type 14 gives column 2.
                        graphics.drawImage(this.groundShotImage,
                                this.spriteCursor.x + this.offsetX - ((this.spriteCursor.type & 0xff) - 2) / 6 * this.groundShotImage.getHeight() - (this.groundShotImage.getHeight() >> 1),
                                this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY) - (this.groundShotImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    this.spriteCursor = this.spriteCursor.next;
                }

                graphics.setClip(0 + this.offsetX, 0, 119, this.getHeight());

                this.spriteCursor = this.clouds;
                while (this.spriteCursor != null) {
                    // Clouds use the play-column clip alone and pick a 17-pixel column by frame.
                    graphics.drawImage(this.cloudImage, this.spriteCursor.x + this.offsetX - this.spriteCursor.frame * 17,
                            this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY), Graphics.TOP | Graphics.LEFT);
                    this.spriteCursor = this.spriteCursor.next;
                }

                this.unitCursor = this.enemies;
                while (this.unitCursor != null) {
                    // Aircraft: bonus carriers use the sheet row as stored in unitRects, and all
                    // other units move down frame * 17 rows for animation. Type 8 is skipped here.
                    if (this.unitCursor.type != 8) {
                        graphics.setClip(this.unitCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY),
                                this.unitRects[this.unitCursor.type][0], this.unitRects[this.unitCursor.type][1]);
                        graphics.drawImage(this.enemyImage, this.unitCursor.x + this.offsetX - this.unitRects[this.unitCursor.type][2],
                                this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY)
                                        - ((this.unitCursor.flags & 0x100) > 0 ? 0 : this.unitCursor.frame * 17) - this.unitRects[this.unitCursor.type][3], Graphics.TOP | Graphics.LEFT);
                        // Exhaust is drawn only on animFrame 0 and 2, and only when the last frame
                        // took under 100 ms. Frame 0 draws a short line left of each point and
                        // frame 2 draws one to its right, so the flame flickers.
                        if (this.animFrame % 2 == 0 && this.frameDuration < 100L) {
                            for (int point = 0; point < this.exhaustOffsets[this.unitCursor.type].length; point += 2) {
                                if (this.unitCursor.type == 0 && this.unitCursor.state != 0) {
                                    if (this.animFrame == 0) {
                                        graphics.drawLine(this.unitCursor.x + this.offsetX + this.altExhaustOffsets[this.unitCursor.type][point] - 3,
                                                this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.altExhaustOffsets[this.unitCursor.type][point + 1],
                                                this.unitCursor.x + this.offsetX + this.altExhaustOffsets[this.unitCursor.type][point] - 1,
                                                this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.altExhaustOffsets[this.unitCursor.type][point + 1]);
                                    } else if (this.animFrame == 2) {
                                        graphics.drawLine(this.unitCursor.x + this.offsetX + this.altExhaustOffsets[this.unitCursor.type][point] + 3,
                                                this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.altExhaustOffsets[this.unitCursor.type][point + 1],
                                                this.unitCursor.x + this.offsetX + this.altExhaustOffsets[this.unitCursor.type][point] + 1,
                                                this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.altExhaustOffsets[this.unitCursor.type][point + 1]);
                                    }
                                } else if (this.animFrame == 0) {
                                    graphics.drawLine(this.unitCursor.x + this.offsetX + this.exhaustOffsets[this.unitCursor.type][point] - 3,
                                            this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.exhaustOffsets[this.unitCursor.type][point + 1],
                                            this.unitCursor.x + this.offsetX + this.exhaustOffsets[this.unitCursor.type][point] - 1,
                                            this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.exhaustOffsets[this.unitCursor.type][point + 1]);
                                } else if (this.animFrame == 2) {
                                    graphics.drawLine(this.unitCursor.x + this.offsetX + this.exhaustOffsets[this.unitCursor.type][point] + 3,
                                            this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.exhaustOffsets[this.unitCursor.type][point + 1],
                                            this.unitCursor.x + this.offsetX + this.exhaustOffsets[this.unitCursor.type][point] + 1,
                                            this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY) - this.exhaustOffsets[this.unitCursor.type][point + 1]);
                                }
                            }
                        }

                        // While hintsShown is below 5, bonus carriers get a red outline on even
                        // frames, and showHint makes the hint text appear further down.
                        if (this.hintsShown < 5 && (this.unitCursor.flags & 0x100) > 0) {
                            showHint = 1;
                            if (this.animFrame % 2 == 0) {
                                graphics.setColor(16711680);
                                graphics.drawRect(this.unitCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.unitCursor.y - this.scrollY),
                                        this.unitRects[this.unitCursor.type][0] - 1, this.unitRects[this.unitCursor.type][1] - 1);
                            }
                        }
                    }
                    this.unitCursor = this.unitCursor.next;
                }

                // Pickups are hidden once the bottom row passes the end of the level.
                if (firstRow < this.levelLength) {
                    this.spriteCursor = this.pickups;
                    while (this.spriteCursor != null) {
                        graphics.setClip(this.spriteCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY), 17, 17);
                        graphics.drawImage(this.pickupImage, this.spriteCursor.x + this.offsetX - this.spriteCursor.frame * 17,
                                this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY), Graphics.TOP | Graphics.LEFT);
                        this.spriteCursor = this.spriteCursor.next;
                    }
                }

                // The clip spans the full canvas width from the play column so that a boss wider
                // than 119 pixels is not cut off.
                graphics.setClip(0 + this.offsetX, 0, this.getWidth(), this.getHeight());
                if (this.boss != null) {
                    // The boss image is bottom-aligned 17 pixels below its world position.
                    graphics.drawImage(this.bossImage, this.boss.x + this.offsetX,
                            this.getHeight() - this.optionsImage.getHeight() - (this.boss.y - this.scrollY) - this.bossImage.getHeight() + 17, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setColor(16777215);
                if (this.boss != null && this.animFrame % 2 == 0 && this.frameDuration < 100L) {
                    // Same two-phase flicker as the enemy exhaust, measured from the boss image's
                    // bottom baseline.
                    for (int point = 0; point < this.bossExhaustOffsets[this.bossType - 1].length; point += 2) {
                        if (this.animFrame == 0) {
                            graphics.drawLine(this.boss.x + this.offsetX + this.bossExhaustOffsets[this.bossType - 1][point] - 3,
                                    this.getHeight() - this.optionsImage.getHeight() - (this.boss.y - this.scrollY) - this.bossExhaustOffsets[this.bossType - 1][point + 1]
                                            - this.bossImage.getHeight() + 17, this.boss.x + this.offsetX + this.bossExhaustOffsets[this.bossType - 1][point] - 1,
                                    this.getHeight() - this.optionsImage.getHeight() - (this.boss.y - this.scrollY) - this.bossExhaustOffsets[this.bossType - 1][point + 1]
                                            - this.bossImage.getHeight() + 17);
                        } else if (this.animFrame == 2) {
                            graphics.drawLine(this.boss.x + this.offsetX + this.bossExhaustOffsets[this.bossType - 1][point] + 3,
                                    this.getHeight() - this.optionsImage.getHeight() - (this.boss.y - this.scrollY) - this.bossExhaustOffsets[this.bossType - 1][point + 1]
                                            - this.bossImage.getHeight() + 17, this.boss.x + this.offsetX + this.bossExhaustOffsets[this.bossType - 1][point] + 1,
                                    this.getHeight() - this.optionsImage.getHeight() - (this.boss.y - this.scrollY) - this.bossExhaustOffsets[this.bossType - 1][point + 1]
                                            - this.bossImage.getHeight() + 17);
                        }
                    }
                }

                if (this.boss != null && this.bossType == 4) {
                    for (int point = 0; point < this.bossGunOffsets[this.bossType - 1].length; point += 2) {
                        // Each gun point gets one line whose ends come from bossSparkDeltas at
                        // animFrame * 4, so the sparks turn through four positions.
                        graphics.drawLine(this.boss.x + this.offsetX + this.bossGunOffsets[this.bossType - 1][point] + this.bossSparkDeltas[this.bossType - 1][this.animFrame * 4 + 0],
                                this.getHeight() - this.optionsImage.getHeight() - (this.boss.y - this.scrollY) - this.bossGunOffsets[this.bossType - 1][point + 1] - this.bossImage.getHeight() + 17
                                        - this.bossSparkDeltas[this.bossType - 1][this.animFrame * 4 + 1],
                                this.boss.x + this.offsetX + this.bossGunOffsets[this.bossType - 1][point] + this.bossSparkDeltas[this.bossType - 1][this.animFrame * 4 + 2],
                                this.getHeight() - this.optionsImage.getHeight() - (this.boss.y - this.scrollY) - this.bossGunOffsets[this.bossType - 1][point + 1] - this.bossImage.getHeight() + 17
                                        - this.bossSparkDeltas[this.bossType - 1][this.animFrame * 4 + 3]);
                    }
                }

                if (this.boss != null && this.bossType == 2) {
                    for (int point = 0; point < this.bossGunOffsets[this.bossType - 1].length; point += 2) {
                        graphics.setClip(this.boss.x + this.offsetX + this.bossGunOffsets[this.bossType - 1][point] - (this.rotorImage.getHeight() >> 1),
                                this.getHeight() - this.optionsImage.getHeight() - (this.boss.y - this.scrollY) - this.bossGunOffsets[this.bossType - 1][point + 1] - this.bossImage.getHeight() + 17
                                        - (this.rotorImage.getHeight() >> 1), this.rotorImage.getHeight(), this.rotorImage.getHeight());
                        // Each rotor shows one of two square cells, side equal to the rotor image
                        // height, switching with the low bit of animFrame.
                        graphics.drawImage(this.rotorImage,
                                this.boss.x + this.offsetX + this.bossGunOffsets[this.bossType - 1][point] - (this.rotorImage.getHeight() >> 1)
                                        - ((this.animFrame & 1) == 1 ? 0 : this.rotorImage.getHeight()),
                                this.getHeight() - this.optionsImage.getHeight() - (this.boss.y - this.scrollY) - this.bossGunOffsets[this.bossType - 1][point + 1] - this.bossImage.getHeight() + 17
                                        - (this.rotorImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                }

                graphics.setClip(0 + this.offsetX, 0, 119, this.getHeight());

                this.spriteCursor = this.shots;
                while (this.spriteCursor != null) {
                    // Anchor HCENTER | VCENTER centres the shot image on x, y.
                    graphics.drawImage(this.shotImage, this.spriteCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY), Graphics.HCENTER | Graphics.VCENTER);
                    this.spriteCursor = this.spriteCursor.next;
                }

                if (!this.gameOver || this.dyingTimer != 0) {
                    if (this.droneActive) {
                        graphics.setClip(this.droneX + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY), 17, 17);
                        graphics.drawImage(this.droneImage, this.droneX + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY), Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(16777215);
                        // A white dot on the drone moves through four positions, one per animFrame
                        // value.
                        if (this.animFrame == 0) {
                            graphics.drawLine(this.droneX + this.offsetX + 9, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) + 10,
                                    this.droneX + this.offsetX + 10, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) + 9);
                        } else if (this.animFrame == 1) {
                            graphics.drawLine(this.droneX + this.offsetX + 9, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) + 12,
                                    this.droneX + this.offsetX + 10, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) + 13);
                        } else if (this.animFrame == 2) {
                            graphics.drawLine(this.droneX + this.offsetX + 7, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) + 12,
                                    this.droneX + this.offsetX + 6, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) + 13);
                        } else if (this.animFrame == 3) {
                            graphics.drawLine(this.droneX + this.offsetX + 7, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) + 10,
                                    this.droneX + this.offsetX + 6, this.getHeight() - this.optionsImage.getHeight() - (this.droneY - this.scrollY) + 9);
                        }
                    }

                    graphics.setClip(this.playerX + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY), 17, 17);
                    // The tilt frame follows moveX: -4 shifts the sheet by 0 (column 0), 0 by 17
                    // (column 1) and +4 by 34 (column 2).
                    graphics.drawImage(this.playerImage, this.playerX + this.offsetX - 17 - this.moveX * 17 / 4, this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY),
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0 + this.offsetX, 0, this.getWidth(), this.getHeight());
                    graphics.setColor(16777215);
                    // Engine flame under the player: three pixels left of centre on frame 0 and
                    // right of centre on frame 2.
                    if (this.animFrame == 0) {
                        graphics.drawLine(this.playerX + this.offsetX + 8 - 3, this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY) + 17 - 1,
                                this.playerX + this.offsetX + 8 - 1, this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY) + 17 - 1);
                    } else if (this.animFrame == 2) {
                        graphics.drawLine(this.playerX + this.offsetX + 8 + 3, this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY) + 17 - 1,
                                this.playerX + this.offsetX + 8 + 1, this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY) + 17 - 1);
                    }

                    if (this.shieldTime != 0 && (this.shieldTime > 20 || this.shieldTime % 2 == 0)) {
                        graphics.setClip(this.playerX + this.offsetX - 1, this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY) - 1, 19, 19);
                        // The shield is a 19-pixel cell around the player, and its column follows
                        // moveX in the same way as the player's tilt.
                        graphics.drawImage(this.shieldImage, this.playerX - 1 + this.offsetX - 19 - this.moveX * 19 / 4,
                                this.getHeight() - this.optionsImage.getHeight() - (this.playerY - this.scrollY) - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }

                this.spriteCursor = this.explosions;
                while (this.spriteCursor != null) {
                    graphics.setClip(this.spriteCursor.x + this.offsetX - 8, this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY) - 8, 17, 17);
                    graphics.drawImage(this.explosionImages[this.spriteCursor.variant], this.spriteCursor.x + this.offsetX - this.spriteCursor.frame * 17 - 8,
                            this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY) - 8, Graphics.TOP | Graphics.LEFT);
                    this.spriteCursor = this.spriteCursor.next;
                }

                this.spriteCursor = this.enemyShots;
                while (this.spriteCursor != null) {
                    if ((this.spriteCursor.type & 0x400) != 0) {
                        graphics.setClip(this.spriteCursor.x + this.offsetX - (this.missileImage.getHeight() / 3 >> 1),
                                this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y + (this.missileImage.getHeight() / 3 >> 1) - this.scrollY),
                                this.missileImage.getHeight() / 3, this.missileImage.getHeight() / 3);
                        int direction = 4;
                        if (this.spriteCursor.frame > -1) {
                            if (Math.abs(this.spriteCursor.variant) / Math.max(this.spriteCursor.frame << 1, 1) < 1) {
                                direction++;
                            }
                        } else if (Math.abs(this.spriteCursor.variant) / Math.max(this.spriteCursor.frame << 1, 1) > -1) {
                            direction--;
                        }
                        if (this.spriteCursor.variant > -1) {
                            if (Math.abs(this.spriteCursor.frame) / Math.max(this.spriteCursor.variant << 1, 1) < 1) {
                                direction -= 3;
                            }
                        } else if (Math.abs(this.spriteCursor.frame) / Math.max(this.spriteCursor.variant << 1, 1) > -1) {
                            direction += 3;
                        }
                        graphics.drawImage(this.missileImage,
                                this.spriteCursor.x + this.offsetX - direction % 3 * (this.missileImage.getHeight() / 3) - (this.missileImage.getHeight() / 3 >> 1),
                                this.getHeight() - this.optionsImage.getHeight() - direction / 3 * (this.missileImage.getHeight() / 3) - (this.spriteCursor.y - this.scrollY)
                                        - (this.missileImage.getHeight() / 3 >> 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Plain enemy shots are centred on x, y with the clip set to the whole
                        // canvas width.
                        graphics.setClip(0 + this.offsetX, 0, this.getWidth(), this.getHeight());
                        graphics.drawImage(this.enemyShotImage, this.spriteCursor.x + this.offsetX, this.getHeight() - this.optionsImage.getHeight() - (this.spriteCursor.y - this.scrollY), Graphics.HCENTER | Graphics.VCENTER);
                    }
                    this.spriteCursor = this.spriteCursor.next;
                }

                graphics.setClip(0 + this.offsetX, 0, this.getWidth(), this.getHeight());
                if (this.boss != null) {
                    graphics.setColor(16719904);
                    // Boss health is a bar on each side of the play column. Height = bossHealth *
                    // playHeight / (maxHealth + 5 * bossExtraHealth), capped at playHeight.
                    // Example: health 50 of 100, no extra, playHeight 140 gives 70.
                    graphics.fillRect(0 + this.offsetX, 0, 2,
                            Math.min(this.bossHealth * (this.getHeight() - this.optionsImage.getHeight()) / (this.boss.maxHealth + this.bossExtraHealth * 5),
                                    this.getHeight() - this.optionsImage.getHeight()));
                    graphics.fillRect(117 + this.offsetX, 0, 2,
                            Math.min(this.bossHealth * (this.getHeight() - this.optionsImage.getHeight()) / (this.boss.maxHealth + this.bossExtraHealth * 5),
                                    this.getHeight() - this.optionsImage.getHeight()));
                }

                // Each border flag is cleared as soon as it is drawn, so a hit shows its coloured
                // frame for a single frame.
                if (this.blueBorder) {
                    this.blueBorder = false;
                    graphics.setColor(255);
                    graphics.drawRect(this.offsetX, 0, 118, this.getHeight() - this.optionsImage.getHeight() - 1);
                }

                if (this.redBorder) {
                    this.redBorder = false;
                    graphics.setColor(16711680);
                    graphics.drawRect(this.offsetX, 0, 118, this.getHeight() - this.optionsImage.getHeight() - 1);
                }

                graphics.setColor(16777215);
                graphics.fillRect(119 + this.offsetX, 0, this.getWidth() - 119, this.getHeight());
                if (showHint != 0) {
                    graphics.setColor(0);
                    // The hint text (texts[5]) sits on a black box sized to its text, centred in
                    // the column with its bottom at y 17.
                    graphics.fillRect((119 - this.textWidth(this.texts[5]) >> 1) - 2 + this.offsetX, 17 - this.textHeight(this.texts[5]) - 2,
                            this.textWidth(this.texts[5]) + 5, this.textHeight(this.texts[5]) + 5);
                    graphics.setColor(16777215);
                    this.drawText(graphics, this.texts[5], MenuCanvas.menu.textFont, 59 + this.offsetX, 17, Graphics.HCENTER | Graphics.BOTTOM);
                }

                // flashEnd is checked before flashStart. The flag set at the end of the flashStart
                // branch is therefore used by the next frame and not this one, giving two white
                // frames in a row.
                if (this.flashEnd) {
                    this.flashEnd = false;
                    graphics.setColor(16777215);
                    graphics.fillRect(0 + this.offsetX, 0, 119, this.getHeight() - this.optionsImage.getHeight());
                }

                if (this.flashStart) {
                    this.flashStart = false;
                    graphics.setColor(16777215);
                    graphics.fillRect(0 + this.offsetX, 0, 119, this.getHeight() - this.optionsImage.getHeight());
                    this.flashEnd = true;
                }

                // While paused, texts[0] is drawn in the middle of the play area on a black box.
                if (this.paused) {
                    graphics.setColor(0);
                    graphics.fillRect((119 - this.textWidth(this.texts[0]) >> 1) - 2 + this.offsetX, (this.getHeight() >> 1) - this.textHeight(this.texts[0]) - 2,
                            this.textWidth(this.texts[0]) + 5, this.textHeight(this.texts[0]) + 5);
                    graphics.setColor(16777215);
                    this.drawText(graphics, this.texts[0], MenuCanvas.menu.textFont, 59 + this.offsetX, this.getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }

                // After the last life ends and the dying animation is over, texts[1] is shown.
                // Setting lives to -100 keeps the condition true on later frames and makes the
                // lives digits read 00.
                if (this.gameOver && this.lives <= 0 && this.dyingTimer == 0) {
                    this.lives = -100;
                    graphics.setColor(0);
                    graphics.fillRect((119 - this.textWidth(this.texts[1]) >> 1) - 2 + this.offsetX, (this.getHeight() >> 1) - this.textHeight(this.texts[1]) - 2,
                            this.textWidth(this.texts[1]) + 5, this.textHeight(this.texts[1]) + 5);
                    graphics.setColor(16777215);
                    this.drawText(graphics, this.texts[1], MenuCanvas.menu.textFont, 59 + this.offsetX, this.getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }

                if (this.levelComplete) {
                    // Builds texts[2], then " level " in the highlight font, then texts[3],
                    // wrapped to the 119-pixel column.
                    String message = this.wrapText(new StringBuffer().append(this.texts[2])
                            .append(this.highlight(new StringBuffer().append(" ").append(this.level).append(" ").toString(),
                                    MenuCanvas.menu.highlightFont)).append(this.texts[3]).toString(), 119);
                    graphics.setColor(0);
                    graphics.fillRect((119 - this.textWidth(message) >> 1) - 2 + this.offsetX, (this.getHeight() >> 1) - this.textHeight(message) - 2,
                            this.textWidth(message) + 5, this.textHeight(message) + 5);
                    graphics.setColor(16777215);
                    this.drawText(graphics, message, MenuCanvas.menu.textFont, 59 + this.offsetX, this.getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }

                graphics.setColor(16777215);
                // The status strip is white and as tall as the options image. When softKeyCode is
                // -1 the options image sits on the left, and the status items move right by its
                // width plus 2.
                graphics.fillRect(0 + this.offsetX, this.getHeight() - this.optionsImage.getHeight(), 119, this.optionsImage.getHeight());
                int softKeyWidth = 0;
                if (this.softKeyCode == -1) {
                    softKeyWidth = this.optionsImage.getWidth() + 2;
                }

                int statusX = softKeyWidth + this.offsetX;
                graphics.setClip(0 + statusX, this.getHeight() - 7, 40, 6);
                // The first 40 pixels of the status strip come from source x 40 to 79 of
                // statusImage. The image starts with 4-pixel digit cells, with digit n at source x
                // n * 4.
                graphics.drawImage(this.statusImage, statusX - 40, this.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(7 + statusX, this.getHeight() - 7, 4, 6);
                // Lives as two digits: tens, then ones. Example: 12 lives shift the sheet by 4 and
                // by 8 pixels.
                graphics.drawImage(this.statusImage, 7 + statusX - this.lives / 10 % 10 * 4, this.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(12 + statusX, this.getHeight() - 7, 4, 6);
                graphics.drawImage(this.statusImage, 12 + statusX - this.lives % 10 * 4, this.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 0, 0);
                graphics.setClip(0 + this.offsetX, 0, 119, this.getHeight());
                graphics.fillRect(19 + statusX, this.getHeight() - 6, this.health / 5, 4);

                // Seven score digits, ones first and drawn right to left, 5 pixels apart. Example:
                // score 1234 puts 4 in slot 6, 3 in slot 5, and zeros in slots 0 to 2.
                int divisor = 1;
                for (int digit = 0; digit < 7; ++digit) {
                    int digitOffset = this.score / divisor % 10 << 2;
                    graphics.setClip(43 + statusX + (6 - digit) * 5, this.getHeight() - 7, 4, 6);
                    graphics.drawImage(this.statusImage, 43 + statusX + (6 - digit) * 5 - digitOffset, this.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
                    divisor *= 10;
                }

                graphics.setClip(0 + this.offsetX, 0, 119, this.getHeight());
                // The options image goes to the corner that matches the soft key: -4 places it on
                // the right, -1 on the left.
                if (this.softKeyCode == -4) {
                    graphics.drawImage(this.optionsImage, 119 + this.offsetX - this.optionsImage.getWidth(), this.getHeight() - this.optionsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else if (this.softKeyCode == -1) {
                    graphics.drawImage(this.optionsImage, 0 + this.offsetX, this.getHeight() - this.optionsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(0);
                // Blacks out the canvas on both sides of the play column, covering anything drawn
                // past its edges.
                graphics.fillRect(0, 0, this.offsetX, this.getHeight());
                graphics.fillRect(this.offsetX + 119, 0, this.getWidth() - this.offsetX - 119, this.getHeight());
            } else {
                try {
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    if (this.lives > 0) {
                        // When finished with lives left, the win picture and texts[4] are shown.
                        // Either way the game images are released afterwards, because this screen
                        // is the last one before exit.
                        graphics.drawImage(Image.createImage("/win.png"), 0, 0, 0);
                        graphics.setColor(0);
                        graphics.fillRect((this.getWidth() - this.textWidth(this.texts[4]) >> 1) - 2, this.getHeight() - 3 - this.textHeight(this.texts[4]) - 2,
                                this.textWidth(this.texts[4]) + 5, this.textHeight(this.texts[4]) + 5);
                        graphics.setColor(16777215);
                        this.drawText(graphics, this.texts[4], MenuCanvas.menu.textFont, this.getWidth() / 2, this.getHeight() - 3,
                                Graphics.HCENTER | Graphics.BOTTOM);
                        this.releaseImages();
                    } else {
                        graphics.drawImage(Image.createImage("/lose.png"), 0, 0, 0);
                    }

                    this.releaseImages();
                } catch (Exception e) {
                }

                System.gc();
            }

            // Measured after drawing and used by the next frame to decide whether to skip exhaust
            // lines.
            this.frameDuration = System.currentTimeMillis() - startTime;
        } catch (Exception e) {
        }
    }

    /**
     * True only while no level end, game over or finish is pending.
     */
    public boolean isRunning() {
        return !this.finished && !this.gameOver && !this.levelComplete;
    }

    /**
     * In game mode a key press does one of four things. A finished game exits. A game over
     * restarts the life or finishes the game. While paused, cheat words are matched. Otherwise the
     * key sets movement or firing.
     */
    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if (this.mode == 2) {
            if (this.finished) {
                this.releaseImages();
                this.listener.commandAction(this.exitCommand, this);
            } else if (this.gameOver) {
                // Keys are ignored until the dying animation has finished (dyingTimer 0).
                if (this.dyingTimer == 0) {
                    if (this.lives > 0) {
                        // A new life restarts the current level: stop the loop, wait, reset state,
                        // then resume. resetState also returns the weapon to type 0 with power 2.
                        this.hideNotify();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }

                        this.resetState();
                        this.showNotify();
                    } else {
                        this.finished = true;
                    }
                }
            } else if (this.paused) {
                // cheatIndex reports which registered cheat word the key completed; the branches
                // act on indexes 0 to 7.
                int cheat = this.cheatIndex(keyCode);
                if (cheat == 0) {
                    this.shieldTime = -10;
                } else if (cheat == 1) {
                    this.firePower = 5;
                } else if (cheat == 2) {
                    this.invincible = true;
                } else if (cheat == 3) {
                    this.weaponType = 2;
                } else if (cheat == 4) {
                    this.levelComplete = true;
                    // Besides ending the level, this cheat puts the player two screen heights plus
                    // one row above the bottom of the view.
                    this.playerY = this.scrollY + this.getHeight() * 2 + 17;
                } else if (cheat == 5) {
                    this.bonusCheat = true;
                } else if (cheat == 6) {
                    // The drone starts at the player's x and the bottom row only when it was not
                    // already active; repeating the cheat just refills droneTime to 100.
                    if (!this.droneActive) {
                        this.droneX = this.playerX;
                        this.droneY = this.scrollY;
                    }

                    this.droneActive = true;
                    this.droneTime = 100;
                } else if (cheat == 7) {
                    this.powerBonus += 5;
                }
            } else if (this.getGameAction(keyCode) != 0) {
                // Number keys 2, 4, 5, 6, 8 are matched below only when a key has no game action.
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        this.moveY = 4;
                        break;
                    case LEFT:
                        this.moveX = -4;
                        break;
                    case RIGHT:
                        this.moveX = 4;
                        break;
                    case DOWN:
                        this.moveY = -4;
                        break;
                    case FIRE:
                        // Fire starts only while the level is running and the view has not reached
                        // the last row (levelLength * 17).
                        if (!this.levelComplete && this.levelLength * 17 > this.scrollY) {
                            this.firing = true;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Keys with no game action fall back to the number pad: 2, 4, 6 and 8 move and 5
                // fires.
                switch (keyCode) {
                    case KEY_NUM2:
                        this.moveY = 4;
                        break;
                    case KEY_NUM4:
                        this.moveX = -4;
                        break;
                    case KEY_NUM5:
                        if (!this.levelComplete && this.levelLength * 17 > this.scrollY) {
                            this.firing = true;
                        }
                        break;
                    case KEY_NUM6:
                        this.moveX = 4;
                        break;
                    case KEY_NUM8:
                        this.moveY = -4;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A release clears a direction only when moveX or moveY still holds that key's value. Example:
     * hold left, press right, then release left, and moveX stays +4. Releasing fire does not clear
     * firing here.
     */
    public void keyReleased(int keyCode) {
        if (this.getGameAction(keyCode) != 0) {
            switch (this.getGameAction(keyCode)) {
                case UP:
                    if (this.moveY == 4) {
                        this.moveY = 0;
                    }
                    break;
                case LEFT:
                    if (this.moveX == -4) {
                        this.moveX = 0;
                    }
                    break;
                case RIGHT:
                    if (this.moveX == 4) {
                        this.moveX = 0;
                    }
                    break;
                case DOWN:
                    if (this.moveY == -4) {
                        this.moveY = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case KEY_NUM2:
                    if (this.moveY == 4) {
                        this.moveY = 0;
                    }
                    break;
                case KEY_NUM4:
                    if (this.moveX == -4) {
                        this.moveX = 0;
                    }
                    break;
                case KEY_NUM6:
                    if (this.moveX == 4) {
                        this.moveX = 0;
                    }
                    break;
                case KEY_NUM8:
                    if (this.moveY == -4) {
                        this.moveY = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts at level 1 with 3 lives and score 0, since loadLevel increments level from 0. Setting
     * optionsImage to null makes loadLevel reload all images, and tileset -1 forces the tileset
     * images to load.
     */
    public void newGame(int newDifficulty, Gauge gauge) {
        this.bonusCheat = false;
        this.difficulty = newDifficulty;
        this.level = 0;
        this.lives = 3;
        this.score = 0;
        this.tileset = -1;
        this.firePower = 2;
        this.weaponType = 0;
        this.optionsImage = null;
        this.bonusScore = 7500;
        this.hintsShown = 0;
        this.loadLevel(gauge);
    }

    /**
     * Writes difficulty, level and start lives as single bytes, then start score, bonus score,
     * start power and start weapon as ints, then hints shown and tileset as bytes. restore reads
     * them in that order. write(int) keeps only the low 8 bits. Images are released once the data
     * is built, and any exception returns null.
     */
    public byte[] save(Gauge gauge) {
        try {
            gauge.setValue(50);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.difficulty);
            out.write(this.level);
            out.write(this.startLives);
            out.writeInt(this.startScore);
            out.writeInt(this.bonusScore);
            out.writeInt(this.startPower);
            out.writeInt(this.startWeapon);
            out.writeByte(this.hintsShown);
            out.writeByte(this.tileset);
            out.close();
            gauge.setValue(99);
            this.releaseImages();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each group of images adds 5 to the gauge. Any failure stops the remaining loads and leaves
     * those fields null, which later makes paintGame end its frames early through its exception
     * handler.
     */
    private void loadImages(Gauge gauge) {
        int currentGaugeValue = gauge.getValue();
        int valueIncrement = 5;

        try {
            this.optionsImage = Image.createImage("/options.png");
            this.explosionImages = new Image[2];
            this.explosionImages[0] = Image.createImage("/e.png");
            this.explosionImages[1] = Image.createImage("/f.png");
            currentGaugeValue += valueIncrement;
            gauge.setValue(currentGaugeValue);

            this.enemyImage = Image.createImage("/a.png");
            currentGaugeValue += valueIncrement;
            gauge.setValue(currentGaugeValue);

            this.turretImage = Image.createImage("/gt.png");
            currentGaugeValue += valueIncrement;
            gauge.setValue(currentGaugeValue);

            this.pickupImage = Image.createImage("/p.png");
            currentGaugeValue += valueIncrement;
            gauge.setValue(currentGaugeValue);

            this.playerImage = Image.createImage("/player.png");
            this.shieldImage = Image.createImage("/shield.png");
            currentGaugeValue += valueIncrement;
            gauge.setValue(currentGaugeValue);

            this.shotImage = Image.createImage("/shot.png");
            this.enemyShotImage = Image.createImage("/ashot.png");
            currentGaugeValue += valueIncrement;
            gauge.setValue(currentGaugeValue);

            this.statusImage = Image.createImage("/sb.png");
            this.cloudImage = Image.createImage("/cloud.png");
            currentGaugeValue += valueIncrement;
            gauge.setValue(currentGaugeValue);

            this.debrisImage = Image.createImage("/d.png");
            this.groundShotImage = Image.createImage("/agshot.png");
            this.wreckImage = Image.createImage("/r.png");
            currentGaugeValue += valueIncrement;
            gauge.setValue(currentGaugeValue);

            this.shadowImage = Image.createImage("/s.png");
            this.missileImage = Image.createImage("/m.png");
            this.gunImage = Image.createImage("/t.png");
            currentGaugeValue += valueIncrement;
            gauge.setValue(currentGaugeValue);

            this.droneImage = Image.createImage("/dr.png");
            this.bonusImage = Image.createImage("/b.png");
            this.rotorImage = Image.createImage("/ro.png");
        } catch (Exception e) {
        }
    }

    /**
     * Moves to the next level and loads its resource. Level 6 resets the weapon to type 0 with
     * power 2. The start-of-level values are recorded, images are loaded or the screen is cleared,
     * and state is reset. Any failure reading the level marks the game finished, so paintGame
     * shows the end picture.
     */
    public void loadLevel(Gauge gauge) {
        this.levelStarted = true;
        int step = 10;
        int value = 10;
        ++this.level;
        if (this.level == 6) {
            this.firePower = 2;
            this.weaponType = 0;
        }

        gauge.setValue(value);
        this.startScore = this.score;
        this.startLives = this.lives;
        this.startPower = this.firePower;
        this.startWeapon = this.weaponType;
        // A null optionsImage means the images are not loaded; they are then loaded here, and the
        // remaining gauge steps shrink from 10 to 5 because loadImages already advanced the gauge.
        if (this.optionsImage == null) {
            step = 5;
            this.loadImages(gauge);
            value = gauge.getValue();
        } else {
            this.clearScreen = true;
        }

        // Each level loads its own boss image, so the old one is dropped before the collector
        // runs.
        this.bossImage = null;
        gauge.setValue(value += step);
        this.resetState();
        this.loaded = true;
        // This must follow resetState, which sets levelDelay to 20. Example: level 5 gives 20 - 2
        // = 18.
        this.levelDelay = 20 - (this.level >> 1);
        System.gc();

        try {
            // each level is a resource named after its number
            InputStream resource = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.level).toString());
            DataInputStream in = new DataInputStream(resource);
            gauge.setValue(value += step);
            this.levelLength = in.readUnsignedByte();
            this.groundData = new short[in.readUnsignedShort()][3];

            for (int index = 0; index < this.groundData.length; ++index) {
                this.groundData[index][0] = (short) in.readUnsignedByte();
                this.groundData[index][1] = (short) in.readUnsignedByte();
                this.groundData[index][2] = (short) in.readUnsignedByte();
            }

            this.enemyData = new short[in.readUnsignedShort()][4];

            for (int index = 0; index < this.enemyData.length; ++index) {
                this.enemyData[index][0] = in.readShort();
                this.enemyData[index][1] = (short) in.readUnsignedByte();
                this.enemyData[index][2] = (short) in.readUnsignedByte();
                this.enemyData[index][3] = (short) in.readUnsignedByte();
            }

            this.bonusData = new short[in.readUnsignedShort()][3];

            for (int index = 0; index < this.bonusData.length; ++index) {
                this.bonusData[index][0] = (short) in.readUnsignedByte();
                this.bonusData[index][1] = (short) in.readUnsignedByte();
                this.bonusData[index][2] = (short) in.readUnsignedByte();
            }

            this.scrollSpeed = in.readUnsignedByte();
            // read() returns -1 at end of stream instead of throwing, so a file that ends here
            // gives boss type -1, and the tileset read that follows throws.
            this.bossType = in.read();
            gauge.setValue(value += step);
            if (this.bossType != 0) {
                try {
                    // Boss images are "/b" plus the boss type plus ".png". A missing image leaves
                    // bossImage null without stopping the load.
                    this.bossImage = Image.createImage(new StringBuffer().append("/b").append(this.bossType).append(".png").toString());
                    gauge.setValue(value += step);
                } catch (Exception e) {
                }
            }

            byte newTileset = in.readByte();
            resource.close();
            // The background and terrain images are reloaded only when the tileset changes or
            // terrain was never loaded.
            if (newTileset != this.tileset || this.terrainImage == null) {
                this.tileset = newTileset;

                try {
                    this.backgroundImage = Image.createImage(new StringBuffer().append("/bd").append(this.tileset).append(".png").toString());
                    gauge.setValue(value += step);
                } catch (Exception e) {
                }

                try {
                    this.terrainImage = Image.createImage(new StringBuffer().append("/tr").append(this.tileset).append(".png").toString());
                    gauge.setValue(value += step);
                } catch (Exception e) {
                }
            }

            // Power and weapon start from the level-start values and then take every bonus whose
            // third value is 0: kind 0 adds one power, kind 2 gives weapon 1, kind 3 gives weapon
            // 2. With several weapon bonuses, the last one in the list wins.
            this.firePower = this.startPower;
            this.weaponType = this.startWeapon;

            for (int index = 0; index < this.bonusData.length; ++index) {
                if (this.bonusData[index][2] == 0) {
                    if (this.bonusData[index][0] == 0) {
                        ++this.firePower;
                    } else if (this.bonusData[index][0] == 2) {
                        this.weaponType = 1;
                    } else if (this.bonusData[index][0] == 3) {
                        this.weaponType = 2;
                    }
                }
            }

            gauge.setValue(value += step);
            this.clouds = null;

            // Scatters clouds over the rows from the options image height down to playHeight +
            // cloud height. A row gets a cloud when random returns 0, at a random x that may start
            // up to one cloud width left of the canvas.
            for (int row = 0 + this.optionsImage.getHeight(); row < this.getHeight() - this.optionsImage.getHeight() + this.cloudImage.getHeight(); ++row) {
                if (this.random(this.cloudImage.getHeight() >> 1) == 0) {
                    this.newSprite = new Sprite(this, this.random(this.getWidth() + this.cloudImage.getWidth()) - this.cloudImage.getWidth(), row, 0, 0, 0);
                    this.newSprite.next = this.clouds;
                    this.clouds = this.newSprite;
                    if (this.clouds.next != null) {
                        this.clouds.next.prev = this.clouds;
                    }
                }
            }
        } catch (Exception e) {
            this.finished = true;
        }

        gauge.setValue(100);
    }

    // access for ReplayTask
    static void paintFrom(GameScreen screen, Graphics g) {
        screen.paintIfLoaded(g);
    }

    /**
     * Lets ReplayTask reach the thread it runs on.
     */
    static Thread gameThreadOf(GameScreen screen) {
        return screen.gameThread;
    }
}
