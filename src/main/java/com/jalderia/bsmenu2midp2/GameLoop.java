/*
 * Runs a vertical scrolling shooter's simulation on its own thread, in a world where the view
 * begins at scrollY and moves 3 units down the map each tick. Anything meant to hold still on
 * screen therefore adds 3 to its y every tick. Each moving thing sits in a doubly linked list on
 * the canvas. New nodes are pushed at the head with their right and left links patched, and the
 * removal passes near the end of the tick unlink nodes in place. As the bottom of the view reaches
 * each map row, index cursors feed enemies, mines, boss parts, pickups and scenery from the canvas
 * tables into those lists. Control leaves through the canvas's command listener: a level-complete
 * command once the player flies off the bottom, or a game-over command when health runs out with
 * no continues left.
 */
package com.jalderia.bsmenu2midp2;

/**
 * One game tick per pass of run(): movement, spawning from the map tables, enemy and boss
 * behaviour, collisions, removal of spent nodes, then render and a 100 ms sleep. All state lives
 * on the ShooterCanvas. game.edgeCursor and game.spawnCursor are shared list cursors, so a nested
 * loop must never reuse the cursor its enclosing loop is walking.
 */
class GameLoop extends Thread {
    /**
     * The canvas holds every list, cursor, counter and flag this loop reads and writes. The loop
     * keeps no game state of its own apart from firstFrame and the local frame counter in run().
     */
    private final ShooterCanvas game;
    /**
     * Stays true until the end of the first tick that runs the game step. While it is set, the
     * three map-spawn loops scan to the end of their tables instead of stopping at the first entry
     * whose row is still ahead.
     */
    boolean firstFrame;

    /**
     * firstFrame starts true, so the first row reached spawns everything at or before it, whatever
     * the table order.
     */
    GameLoop(ShooterCanvas game) {
        this.game = game;
        firstFrame = true;
    }

    // Integer square root by Newton iteration, capped at 16 steps.
    int isqrt(int value) {
        // Inputs below 2, including 0 and any negative value, return 1 rather than their root.
        if (value < 2) {
            return 1;
        }
        // Starts at (value + 1) / 2 and iterates hi = (hi + value / hi) / 2, stopping when two
        // steps agree. For 625 the values are 313, 157, 80, 43, 28, 25, 25, giving 25.
        int hi = value + 1 >> 1;
        int lo = 0;
        int iter = 0;
        // The 16-step cap also ends runs that flip between two neighbours instead of settling. For
        // 3 the values alternate 1 and 2, and 2 is returned after the 16th step.
        while (iter < 16 && lo != hi) {
            lo = hi;
            hi = hi + value / hi >> 1;
            iter++;
        }
        return hi;
    }

    /**
     * Each pass of the outer loop is one tick. The game step only runs while running is true and
     * neither levelComplete nor gameOver is set. The level-exit movement, the render and the sleep
     * come after it on every unpaused tick.
     */
    public synchronized void run() {
        // Local tick counter. It is bumped even while paused and reset to 1 on a continue, and
        // only the flag-128 mine motion reads it, acting on even values.
        int frame = 1;
        while (game.threadRunning) {
            frame++;
            // While paused, the rest of the body is skipped, render and sleep included, so control
            // returns straight to the threadRunning test.
            if (!game.running) {
                continue;
            }
            game.lastTick = System.currentTimeMillis();
            if (!game.levelComplete && !game.gameOver) {
            // aimTick runs 0..9. Flag-4 enemies re-aim only on the tick it wraps to 0, once every
            // 10 ticks.
            game.aimTick++;
            game.aimTick %= 10;
            // shieldTime counts the ticks of shield left. Contact and shot damage to the player
            // only apply while it is 0.
            if (game.shieldTime > 0) {
                game.shieldTime--;
            }
            // A dying player no longer responds to input. Both velocities are zeroed before the
            // move, so it only keeps pace with the scroll.
            if (game.dying) {
                game.velY = 0;
                game.velX = 0;
            }
            // The player and the view both advance 3 per tick, so velY alone changes the on-screen
            // position. playerY is the bottom edge of a 25-tall box, which is why the top clamp is
            // scrollY + 25 and the bottom clamp is the top of the HUD strip.
            game.playerY += 3 + game.velY;
            game.playerX += game.velX;
            game.scrollY += 3;
            if (game.playerY < game.scrollY + 25) {
                game.playerY = game.scrollY + 25;
                game.velY = 0;
            } else if (game.playerY > game.scrollY + game.getHeight() - game.hudImage.getHeight()) {
                game.playerY = game.scrollY + game.getHeight() - game.hudImage.getHeight();
                game.velY = 0;
            }
            if (game.playerX < 0) {
                game.playerX = 0;
                game.velX = 0;
            } else if (game.playerX > game.getWidth() - 25 || game.playerX > 150) {
                game.playerX = Math.min(game.getWidth() - 25, 150);
                game.velX = 0;
            }
            // The companion chases a point 25 below the player, at most 3 per axis per tick. The
            // extra droneY += 3 first cancels the scroll, so the chase step is pure screen motion.
            // Once within 3 of the target on an axis, it snaps onto it.
            if (game.droneActive) {
                game.droneY += 3;
                if (game.droneX < game.playerX - 3) {
                    game.droneX += 3;
                } else if (game.droneX > game.playerX + 3) {
                    game.droneX -= 3;
                } else {
                    game.droneX = game.playerX;
                }
                if (game.droneY < game.playerY + 25 - 3) {
                    game.droneY += 3;
                } else if (game.droneY > game.playerY + 25 + 3) {
                    game.droneY -= 3;
                } else {
                    game.droneY = game.playerY + 25;
                }
            }
            game.scrollOffset += 2;
            // Player shots use span and speed as fixed x and y velocities, taken from
            // spreadPatterns at launch.
            for (game.edgeCursor = game.shotList; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                game.edgeCursor.x += game.edgeCursor.span;
                game.edgeCursor.y += game.edgeCursor.speed;
            }
            // Bombs fall speed + 1 per tick, and the low byte of span is a fuse lowered by one
            // each tick. A freshly dropped bomb's fuse of 20 reaches 0 on the 20th tick after the
            // drop, when the bomb pass acts on it. Lifetime bit 256 (fastBombs) adds half the
            // speed again. Bit 512 (steeredBombs) shifts x by half the player's x velocity, so the
            // bomb drifts with the player's sideways motion.
            for (game.edgeCursor = game.bombs; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                game.edgeCursor.y += game.edgeCursor.speed + 1;
                game.edgeCursor.span--;
                if ((game.edgeCursor.lifetime & 256) != 0) {
                    game.edgeCursor.y += game.edgeCursor.speed >> 1;
                }
                if ((game.edgeCursor.lifetime & 512) != 0) {
                    game.edgeCursor.x += game.velX >> 1;
                }
            }
            // Enemy shots with lifetime bit 1024 steer toward the player, with x velocity held in
            // -5..5 and y in -2..8. Their age lives in the low byte of lifetime. Past 20 they
            // burst and are moved to y -26, above the view, so the bounds check below drops
            // them.
            for (game.edgeCursor = game.enemyShots; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                // Steering changes velocity by at most 1 per axis per tick. A shot moving at span
                // +5 that is still right of the player needs 10 ticks to reach -5.
                if ((game.edgeCursor.lifetime & 1024) > 0) {
                    if (game.edgeCursor.x > game.playerX && game.edgeCursor.span > -5) {
                        game.edgeCursor.span--;
                    } else if (game.edgeCursor.x < game.playerX && game.edgeCursor.span < 5) {
                        game.edgeCursor.span++;
                    }
                    if (game.edgeCursor.y > game.playerY && game.edgeCursor.speed > -2) {
                        game.edgeCursor.speed--;
                    } else if (game.edgeCursor.y < game.playerY && game.edgeCursor.speed < 8) {
                        game.edgeCursor.speed++;
                    }
                    game.edgeCursor.lifetime++;
                    // A homing shot's lifetime is exactly 1024 at launch, so the low byte counts
                    // its ticks. The burst therefore comes on the 21st tick after it was fired.
                    if ((game.edgeCursor.lifetime & 255) > 20) {
                        EdgeNode burst = new EdgeNode(game, game.edgeCursor.x, game.edgeCursor.y, 5, 0, 0);
                        burst.right = game.explosions;
                        game.explosions = burst;
                        if (game.explosions.right != null) {
                            game.explosions.right.left = game.explosions;
                        }
                        game.edgeCursor.y = -26;
                    }
                }
                game.edgeCursor.x += game.edgeCursor.span;
                game.edgeCursor.y += game.edgeCursor.speed;
            }
            for (game.edgeCursor = game.mineShots; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                // Mine shots steer like homing enemy shots when bit 1024 is set, but their age is
                // counted for every mine shot. The player-hit and removal passes act at age 20, so
                // each mine shot lives exactly 20 ticks before it bursts.
                if ((game.edgeCursor.lifetime & 1024) > 0) {
                    if (game.edgeCursor.x > game.playerX && game.edgeCursor.span > -5) {
                        game.edgeCursor.span--;
                    } else if (game.edgeCursor.x < game.playerX && game.edgeCursor.span < 5) {
                        game.edgeCursor.span++;
                    }
                    if (game.edgeCursor.y > game.playerY && game.edgeCursor.speed > -2) {
                        game.edgeCursor.speed--;
                    } else if (game.edgeCursor.y < game.playerY && game.edgeCursor.speed < 8) {
                        game.edgeCursor.speed++;
                    }
                }
                game.edgeCursor.x += game.edgeCursor.span;
                game.edgeCursor.y += game.edgeCursor.speed;
                game.edgeCursor.lifetime++;
            }
            // Scenery and wrecks move 1 per tick against the view's 3, the same rate as a default
            // mine, so the ground layer and what stands on it scroll together.
            for (game.edgeCursor = game.scenery; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                game.edgeCursor.y++;
            }
            for (game.spawnCursor = game.wrecks; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                game.spawnCursor.y++;
            }
            // row is the map row at the HUD line at the bottom of the view, plus one. Example:
            // with getHeight() 200, a 25-tall HUD and scrollY 0, row is (0 + 200 - 25 + 25) / 25 =
            // 8.
            short row = (short) ((game.scrollY + game.getHeight() - game.hudImage.getHeight() + 25) / 25);
            // A cloud is added only when randomInt(cloudHeight / 2) comes out 0. It appears one
            // cloud height below the HUD line, at x = randomInt(width + cloudWidth) - cloudWidth,
            // so it can start partly off the left edge. Clouds are never moved, so they keep their
            // map position until the view passes them.
            if (game.randomInt(game.cloudImage.getHeight() >> 1) == 0) {
                game.edgeCursor = new EdgeNode(game, game.randomInt(game.getWidth() + game.cloudImage.getWidth()) - game.cloudImage.getWidth(), game.scrollY + game.getHeight() - game.hudImage.getHeight() + game.cloudImage.getHeight(), 0, 0, 0);
                game.edgeCursor.right = game.clouds;
                game.clouds = game.edgeCursor;
                if (game.clouds.right != null) {
                    game.clouds.right.left = game.clouds;
                }
            }
            // The request is cleared on use, so each request yields one bomb.
            if (game.dropBomb) {
                game.dropBomb = false;
                // The bomb is centred on the 25-wide player (x + 12). The last argument packs 128
                // while cluster bombs remain, 256 for fastBombs and 512 for steeredBombs. One cluster
                // bomb is used per drop.
                game.edgeCursor = new EdgeNode(game, game.playerX + 12 - game.bombImage.getHeight() / 2, game.playerY, 20, 4, (game.clusterBombs > 0 ? 128 : 0) + (game.fastBombs ? 256 : 0) + (game.steeredBombs ? 512 : 0));
                if (game.clusterBombs > 0) {
                    game.clusterBombs--;
                }
                game.edgeCursor.right = game.bombs;
                game.bombs = game.edgeCursor;
                if (game.bombs.right != null) {
                    game.bombs.right.left = game.bombs;
                }
            }
            // Spawning runs only when the view reaches a new row, and nothing is spawned while row
            // is at or past rowCount.
            if (row != game.mapRow && row < game.rowCount) {
                game.mapRow = row;
                // Each items row holds the type at [1] and the map row at [3]. The table must be
                // sorted by row: the loop stops at the first entry still ahead, and itemCursor
                // counts spawned entries, so it only matches array positions when rows never
                // decrease. On the first frame there is no stop, so every entry at or before the
                // current row spawns, even past a later one.
                for (int index = game.itemCursor; index < game.items.length; index++) {
                    if (game.items[index][3] <= game.mapRow) {
                        game.spawnCursor = new SpawnNode(game, game.items[index]);
                        // An enemy's y is its bottom edge. Hit boxes run from x to x + width
                        // and from y - height to y.
                        game.spawnCursor.y += game.spriteSizes[game.spawnCursor.type][1];
                        // Types above 8 go to the mines list, and type 8 and below go to enemies.
                        // The two lists have separate movement, firing and hit rules below.
                        if (game.items[index][1] > 8) {
                            game.spawnCursor.right = game.mines;
                            game.mines = game.spawnCursor;
                            if (game.mines.right != null) {
                                game.mines.right.left = game.mines;
                            }
                        } else {
                            // Flag 256 enemies get 16777215 health, and hits on them score
                            // nothing.
                            if ((game.spawnCursor.flags & 256) > 0) {
                                game.spawnCursor.health = 0xFFFFFF;
                                game.hintsShown++;
                            }
                            game.spawnCursor.right = game.enemies;
                            game.enemies = game.spawnCursor;
                            if (game.enemies.right != null) {
                                game.enemies.right.left = game.enemies;
                            }
                            // The first type-8 item creates the boss record. Its health is 100 ×
                            // (weaponType + 1) × firePower, halved when bossType is 1: weaponType 1
                            // and firePower 3 give 600, or 300. delay -1 means it has not come into
                            // view yet.
                            if (game.boss == null && game.items[index][1] == 8) {
                                // The boss record is a separate node that is not in any list. Its
                                // right link heads a chain of fresh copies of every type-8 row,
                                // built all at once whether or not those rows have spawned yet, in
                                // reverse table order. Each copy's left link later points at the
                                // live enemy it stands for.
                                game.boss = new SpawnNode(game, new short[]{0, 8, 16383, 16383});
                                game.boss.health = 100 * (game.weaponType + 1) * game.firePower;
                                if (game.bossType == 1) {
                                    game.boss.health = game.boss.health >> 1;
                                }
                                game.boss.delay = -1;
                                SpawnNode chain = null;
                                for (int j = 0; j < game.items.length; j++) {
                                    if (game.items[j][1] == 8) {
                                        game.spawnCursor = new SpawnNode(game, game.items[j]);
                                        game.spawnCursor.right = chain;
                                        chain = game.spawnCursor;
                                    }
                                }
                                game.boss.right = chain;
                                // boss.x and boss.y end no larger than the smallest part x and the
                                // smallest part y + 25. bossPartCount grows by one per chain
                                // entry, and the death-burst walk uses it as the chain length.
                                for (SpawnNode link = game.boss.right; link != null; link = link.right) {
                                    game.boss.x = Math.min(game.boss.x, link.x);
                                    game.boss.y = Math.min(game.boss.y, link.y + 25);
                                    game.bossPartCount++;
                                }
                            }
                            // When the node just pushed is a boss part, its chain copy gets a left
                            // link to it. The match compares the copy's y with the live node's y -
                            // 25 because the live node had its sprite height added at spawn and
                            // the copy did not, so the two only pair up when spriteSizes[8][1] is
                            // 25.
                            if (game.enemies.type == 8) {
                                for (SpawnNode link = game.boss.right; link != null; link = link.right) {
                                    if (link.x == game.enemies.x && link.y == game.enemies.y - 25) {
                                        link.left = game.enemies;
                                        break;
                                    }
                                }
                            }
                        }
                        game.itemCursor++;
                    } else if (!firstFrame) {
                        break;
                    }
                }
                // Pickups. Each pickupData row is [kind, column, row], and the pickup sits at column
                // × 25, (row + 1) × 25. game.pickupIndex is the read cursor, and the same ordering rule
                // as items applies.
                for (int index = game.pickupIndex; index < game.pickupData.length; index++) {
                    if (game.pickupData[index][2] <= game.mapRow) {
                        game.edgeCursor = new EdgeNode(game, game.pickupData[index][1] * 25, (game.pickupData[index][2] + 1) * 25, game.pickupData[index][0], 0, 0);
                        game.edgeCursor.right = game.pickupList;
                        game.pickupList = game.edgeCursor;
                        if (game.pickupList.right != null) {
                            game.pickupList.right.left = game.pickupList;
                        }
                        game.pickupIndex++;
                    } else if (!firstFrame) {
                        break;
                    }
                }
                // Scenery tiles, each [kind, column, row]. They are centred in the 25-pixel cell
                // using the width in tileRects[themeIndex][kind][0] and moved down by [1].
                // game.sceneryIndex is the cursor.
                for (int i = game.sceneryIndex; i < game.tiles.length; i++) {
                    if (game.tiles[i][2] <= game.mapRow) {
                        game.edgeCursor = new EdgeNode(game, game.tiles[i][1] * 25 + 12 - (game.tileRects[game.themeIndex][game.tiles[i][0]][0] >> 1), game.tiles[i][2] * 25 + game.tileRects[game.themeIndex][game.tiles[i][0]][1], 0, 0, game.tiles[i][0]);
                        game.edgeCursor.right = game.scenery;
                        game.scenery = game.edgeCursor;
                        if (game.scenery.right != null) {
                            game.scenery.right.left = game.scenery;
                        }
                        game.sceneryIndex++;
                    } else if (!firstFrame) {
                        break;
                    }
                }
            }
            // firstFrame drops after the first game-step tick, whether or not a new row was
            // reached on it.
            if (firstFrame) {
                firstFrame = false;
            }
            if (game.boss != null) {
                // bossHealth becomes the boss total: its own health plus each spawned part's. Any
                // part not yet spawned resets the total to 1000 and freezes the boss. That also
                // guarantees every chain entry's left is non-null whenever bossAlive holds.
                game.bossHealth = game.boss.health;
                boolean bossAlive = true;
                game.spawnCursor = game.boss.right;
                while (game.spawnCursor != null) {
                    if (game.spawnCursor.left == null) {
                        game.bossHealth = 1000;
                        bossAlive = false;
                    } else {
                        game.bossHealth += game.spawnCursor.left.health;
                    }
                    game.spawnCursor = game.spawnCursor.right;
                }
                // Entry test: once the boss bottom edge (boss.y plus the boss image height) is
                // above scrollY + getHeight() + hudHeight - 25, the boss gets dirY 3. That keeps
                // pace with the view, so it holds still on screen. A first arrival (delay -1)
                // starts the pattern at state 0, and pattern states can override dirY afterwards.
                if (game.scrollY - 25 + game.getHeight() + game.hudImage.getHeight() > game.boss.y + game.bossImage.getHeight()) {
                    game.boss.dirY = 3;
                    if (game.boss.delay == -1) {
                        game.boss.delay = 0;
                    }
                }
                // delay is the pattern state. bossPattern bit 1 sweeps sideways, bit 2 bobs
                // vertically, and bit 4 selects the dive loop of states 4 and 5. The 0-3 cycle
                // runs right to x 175, up to 12 below the view top (dirY 2 rises 1 per tick on
                // screen), left to x 0, then down (dirY 4) until the bottom edge is in view.
                game.boss.dirX = 0;
                // The pattern only advances while every part has spawned, no defeat countdown is
                // running and bossPattern has a bit set. Otherwise dirY keeps whatever it last
                // held.
                if (bossAlive && game.bossDeathTimer == 0 && game.bossPattern > 0) {
                    if (game.boss.delay == 0) {
                        if ((game.bossPattern & 1) > 0) {
                            game.boss.dirX = 1;
                            if (game.boss.x + game.bossImage.getWidth() + game.boss.dirX >= 175) {
                                game.boss.delay = 1;
                            }
                        } else if ((game.bossPattern & 4) > 0) {
                            // With bit 4 and no bit 1, the boss leaves the 0-3 cycle and
                            // alternates between states 5 and 4 from then on.
                            game.boss.delay = 5;
                        } else {
                            game.boss.delay = 1;
                        }
                    } else if (game.boss.delay == 1) {
                        if ((game.bossPattern & 2) > 0) {
                            game.boss.dirY = 2;
                            if (game.scrollY + 12 + game.bossImage.getHeight() >= game.boss.y + game.boss.dirY) {
                                game.boss.delay = 2;
                            }
                        } else {
                            game.boss.delay = 2;
                        }
                    } else if (game.boss.delay == 2) {
                        if ((game.bossPattern & 1) > 0) {
                            game.boss.dirX = -1;
                            if (game.boss.x + game.boss.dirX <= 0) {
                                game.boss.delay = 3;
                            }
                        } else {
                            game.boss.delay = 3;
                        }
                    } else if (game.boss.delay == 3) {
                        if ((game.bossPattern & 2) > 0) {
                            game.boss.dirY = 4;
                            if (game.scrollY - 25 + game.getHeight() + game.hudImage.getHeight() <= game.boss.y + game.bossImage.getHeight() + game.boss.dirY) {
                                game.boss.delay = 0;
                            }
                        } else {
                            game.boss.delay = 0;
                        }
                    } else if (game.boss.delay == 4) {
                        // State 4 climbs back: dirY -3 moves the boss 6 a tick toward smaller
                        // screen y. When its bottom edge passes the entry line it returns to state
                        // 5, and each type-8 enemy's delay becomes -1, so it fires in the enemy
                        // pass of this same tick.
                        game.boss.dirY = -3;
                        if (game.scrollY - 25 + game.getHeight() + game.hudImage.getHeight() > game.boss.y + game.bossImage.getHeight()) {
                            game.boss.delay = 5;
                            for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                                if (game.spawnCursor.type == 8) {
                                    game.spawnCursor.delay = -1;
                                }
                            }
                        }
                    } else if (game.boss.delay == 5) {
                        // State 5 dives: dirY 5 is 2 a tick faster than the view, so the boss
                        // sinks off the bottom. Once boss.y + 2 is 50 past the view bottom, state
                        // 4 takes over, and type-8 enemies get delay 65535, holding their fire
                        // while out of view.
                        game.boss.dirY = 5;
                        if (game.scrollY + game.getHeight() + 50 <= game.boss.y + 2) {
                            game.boss.delay = 4;
                            for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                                if (game.spawnCursor.type == 8) {
                                    game.spawnCursor.delay = 65535;
                                }
                            }
                        }
                    }
                }
                // The boss record, each chain copy and the live part it links to all move by the
                // same step, so the parts keep their layout. The loop reads left on every copy,
                // which holds because bossAlive is only true when every left is set.
                if (bossAlive && (game.boss.dirY != 0 || game.boss.dirX != 0)) {
                    game.boss.x += game.boss.dirX;
                    game.boss.y += game.boss.dirY;
                    for (game.spawnCursor = game.boss.right; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                        game.spawnCursor.x += game.boss.dirX;
                        game.spawnCursor.y += game.boss.dirY;
                        game.spawnCursor.left.x += game.boss.dirX;
                        game.spawnCursor.left.y += game.boss.dirY;
                    }
                }
                // Defeat starts 40 ticks of random explosions. Clearing the parts' flags removes all
                // their behaviour flags, and every enemy shot is moved out for removal.
                if (game.bossHealth < 1 && game.bossDeathTimer == 0) {
                    game.boss.dirY = 0;
                    game.bossDeathTimer = 40;
                    for (game.spawnCursor = game.boss.right; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                        game.spawnCursor.left.flags = 0;
                    }
                    for (game.edgeCursor = game.enemyShots; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                        game.edgeCursor.y = -26;
                    }
                }
                // The timer is set to 40 and lowered here on the same tick, so random bursts come
                // while it reads 39 down to 1, which is 39 ticks. The finale below runs on the
                // tick it reaches 0.
                if (game.bossDeathTimer > 0) {
                    game.bossDeathTimer--;
                    if (game.bossDeathTimer > 0) {
                        game.spawnCursor = game.boss.right;
                        // Walks a random number of steps down the chain. This needs randomInt(n)
                        // below n and bossPartCount no larger than the chain, or spawnCursor ends up
                        // null.
                        for (int steps = game.randomInt(game.bossPartCount); steps > 0; steps--) {
                            game.spawnCursor = game.spawnCursor.right;
                        }
                        // Each burst lands inside the 25-unit cell of the picked chain copy,
                        // shifted 12 toward larger y.
                        game.edgeCursor = new EdgeNode(game, game.spawnCursor.x + game.randomInt(25), game.spawnCursor.y + game.randomInt(25) + 12, 5, 0, 0);
                        game.edgeCursor.right = game.explosions;
                        game.explosions = game.edgeCursor;
                        if (game.explosions.right != null) {
                            game.explosions.right.left = game.explosions;
                        }
                    }
                }
                // Reached on the tick bossDeathTimer counts down to 0. Every part bursts and is moved
                // to y -26, the boss record is dropped, and player fire is held 2 ticks. The 1000
                // points are skipped while dying is set.
                if (game.bossDeathTimer < 1 && game.bossHealth < 1) {
                    game.spawnCursor = game.boss.right;
                    while (game.spawnCursor != null) {
                        game.edgeCursor = new EdgeNode(game, game.spawnCursor.x + 12, game.spawnCursor.y + 12, 5, 0, 0);
                        game.edgeCursor.right = game.explosions;
                        game.explosions = game.edgeCursor;
                        if (game.explosions.right != null) {
                            game.explosions.right.left = game.explosions;
                        }
                        game.spawnCursor.left.y = -26;
                        game.spawnCursor = game.spawnCursor.right;
                    }
                    if (!game.dying) {
                        game.score += 1000;
                    }
                    game.boss = null;
                    game.fireCooldown = 2;
                }
            }
            for (game.spawnCursor = game.mines; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                game.spawnCursor.delay--;
                if (game.spawnCursor.delay <= 0) {
                    // The fire interval is 5 plus two randomInt(fireDelay) draws. Type 11 fires 5
                    // ticks sooner, from 18 above or below its centre.
                    game.spawnCursor.delay = 5 + game.randomInt(game.fireDelay) + game.randomInt(game.fireDelay);
                    if (game.spawnCursor.type == 11) {
                        game.spawnCursor.delay -= 5;
                    }
                    // 1097 is bits 1, 8, 64 and 1024 together. A node with none of them never
                    // fires, though its delay still reloads. Bit 1 alone fires the default dirX 0,
                    // dirY -1, which moves 4 a tick toward smaller screen y.
                    if ((game.spawnCursor.flags & 1097) > 0) {
                        int shotY = game.spawnCursor.y;
                        if (game.spawnCursor.type == 11) {
                            if (game.randomInt(2) == 0) {
                                shotY += 18;
                            } else {
                                shotY -= 18;
                            }
                        }
                        int dirX = 0;
                        int dirY = -1;
                        // Aimed shot: dist is about a quarter of the distance, so dx / dist and dy
                        // / dist make a step of about 4 toward the player, and 3 is added to y to
                        // cancel the scroll. Example: dx 30 and dy 40 give isqrt(2500) = 50, dist
                        // 12, dirX 2 and dirY 3 + 3 = 6. Closer than about 4, dist is 0, the guard
                        // skips the division and the default shot is used.
                        if ((game.spawnCursor.flags & 8) > 0) {
                            int dx = game.playerX - game.spawnCursor.x;
                            int dy = game.playerY - shotY;
                            int dist = isqrt(dx * dx + dy * dy) / 4;
                            if (dist > 0) {
                                dirX = dx / dist;
                                dirY = 3 + (dy / dist);
                                // A dirX 0, dirY 0 shot would stay fixed in the map while the view
                                // passes it, so the default is used instead.
                                if (dirX == 0 && dirY == 0) {
                                    dirY = -1;
                                }
                            }
                        } else if ((game.spawnCursor.flags & 0x400) > 0) {
                            int dx = game.playerX - game.spawnCursor.x;
                            int dy = game.playerY - shotY;
                            int dist = isqrt(dx * dx + dy * dy) / 4;
                            if (dist > 0) {
                                dirX = dx / dist;
                                dirY = dy / dist;
                                if (dirX == 0 && dirY == 0) {
                                    dirY = -2;
                                }
                            }
                        } else if ((game.spawnCursor.flags & 0x40) > 0) {
                            // Spread shot: randomInt(19) - 9 on each axis, divided by a third of
                            // its length, gives a step of about 3 in a random direction. When that
                            // comes out empty, the default shot is kept.
                            int dx = game.randomInt(19) - 9;
                            int dy = game.randomInt(19) - 9;
                            int dist = isqrt(dx * dx + dy * dy) / 3;
                            if (dist > 0 && (dx != 0 || (dy != 0 && dy != -1))) {
                                dirX = dx / dist;
                                dirY = dy / dist;
                            }
                            // gunFrame ends in 0..8, starting at 4: ±1 from the x test and ±3 from
                            // the y test. Both tests use the shot's direction with the scroll term
                            // removed.
                            game.spawnCursor.gunFrame = 4;
                            // As in the aimed version below, the Math.max(..., 1) divisor keeps
                            // the quotient at 0 or more, so the else branches always apply their
                            // step.
                            if (dirX > -1) {
                                if (Math.abs(dirY - 3) / Math.max(dirX << 1, 1) < 1) {
                                    game.spawnCursor.gunFrame++;
                                }
                            } else if (Math.abs(dirY - 3) / Math.max(dirX << 1, 1) > -1) {
                                game.spawnCursor.gunFrame--;
                            }
                            if (dirY - 3 > -1) {
                                if (Math.abs(dirX) / Math.max(dirY - 3 << 1, 1) < 1) {
                                    game.spawnCursor.gunFrame -= 3;
                                }
                            } else if (Math.abs(dirX) / Math.max(dirY - 3 << 1, 1) > -1) {
                                game.spawnCursor.gunFrame += 3;
                            }
                        }
                        // A shot with dirX 0 and dirY 3 would move exactly with the view and sit
                        // still on screen. dirY drops to 2 so it drifts 1 a tick toward smaller
                        // screen y.
                        if (dirX == 0 && dirY == 3) {
                            dirY--;
                        }
                        // The shot starts at the sprite centre: x plus half the width, and the
                        // bottom-edge y minus half the height. Bits 512 and 1024 of the mine's
                        // flags pass into the shot's lifetime, choosing the four-way split at
                        // burst and homing.
                        game.edgeCursor = new EdgeNode(game, game.spawnCursor.x + (game.spriteSizes[game.spawnCursor.type][0] >> 1), shotY - (game.spriteSizes[game.spawnCursor.type][1] >> 1), dirX, dirY, game.spawnCursor.flags & 0x600);
                        game.edgeCursor.right = game.mineShots;
                        game.mineShots = game.edgeCursor;
                        if (game.mineShots.right != null) {
                            game.mineShots.right.left = game.mineShots;
                        }
                    }
                }
                // Vertical motion against the view's 3 a tick. Flag 2 moves 1 a tick, plus 1 more
                // when scrollY is a multiple of 6, which is every other tick when scrollY is a
                // multiple of 3. Flag 4 holds its map position. Flag 128 moves 1 toward smaller y
                // on even frames. The rest move 1 a tick, matching the scenery.
                if ((game.spawnCursor.flags & 2) > 0) {
                    game.spawnCursor.y++;
                    if (game.scrollY % 6 == 0) {
                        game.spawnCursor.y++;
                    }
                } else if ((game.spawnCursor.flags & 4) <= 0) {
                    if ((game.spawnCursor.flags & 128) > 0) {
                        if (frame % 2 == 0) {
                            game.spawnCursor.y--;
                        }
                    } else {
                        game.spawnCursor.y++;
                    }
                }
                // Flag 16 picks its direction once, 3 toward the centre side of x 87, and keeps
                // it.
                if ((game.spawnCursor.flags & 16) > 0) {
                    if (game.spawnCursor.dirX == 0) {
                        game.spawnCursor.dirX = game.spawnCursor.x > 87 ? -3 : 3;
                    }
                    game.spawnCursor.x += game.spawnCursor.dirX;
                } else if ((game.spawnCursor.flags & 32) > 0) {
                    // Flag 32 only moves on alternate ticks. A tick with dirX 0 outside x 50..125
                    // sets 3 toward the centre; the next tick finds dirX set and clears it, so x
                    // moves 3 and then holds. Inside 50..125 the node stops.
                    if (game.spawnCursor.dirX == 0 && (game.spawnCursor.x < 50 || game.spawnCursor.x > 125)) {
                        game.spawnCursor.dirX = game.spawnCursor.x > 87 ? -3 : 3;
                    } else {
                        game.spawnCursor.dirX = 0;
                    }
                    game.spawnCursor.x += game.spawnCursor.dirX;
                }
                // Same 0..8 gunFrame as the spread shot, taken from the direction to the player.
                // Example: the player straight below gives 4 - 3 = 1.
                if ((game.spawnCursor.flags & 1032) > 0) {
                    game.spawnCursor.gunFrame = 4;
                    // In the else branches the Math.max(..., 1) divisor keeps the quotient at 0 or
                    // more, so a player left of the node always gives -1 and one above it always
                    // gives +3. Example: a player level with the node and to its right gives 4 + 1
                    // = 5.
                    if (game.playerX - game.spawnCursor.x > -1) {
                        if (Math.abs(game.playerY - game.spawnCursor.y) / Math.max(game.playerX - game.spawnCursor.x << 1, 1) < 1) {
                            game.spawnCursor.gunFrame++;
                        }
                    } else if (Math.abs(game.playerY - game.spawnCursor.y) / Math.max(game.playerX - game.spawnCursor.x << 1, 1) > -1) {
                        game.spawnCursor.gunFrame--;
                    }
                    if (game.playerY - game.spawnCursor.y > -1) {
                        if (Math.abs(game.playerX - game.spawnCursor.x) / Math.max(game.playerY - game.spawnCursor.y << 1, 1) < 1) {
                            game.spawnCursor.gunFrame -= 3;
                        }
                    } else if (Math.abs(game.playerX - game.spawnCursor.x) / Math.max(game.playerY - game.spawnCursor.y << 1, 1) > -1) {
                        game.spawnCursor.gunFrame += 3;
                    }
                }
            }
            // Enemies reload the same way as mines but without the type-11 adjustments.
            for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                game.spawnCursor.delay--;
                if (game.spawnCursor.delay <= 0) {
                    game.spawnCursor.delay = 5 + game.randomInt(game.fireDelay) + game.randomInt(game.fireDelay);
                    if ((game.spawnCursor.flags & 1097) > 0) {
                        int shotY = game.spawnCursor.y;
                        int dirX = 0;
                        int dirY = -1;
                        if ((game.spawnCursor.flags & 8) > 0) {
                            int dx = game.playerX - game.spawnCursor.x;
                            int dy = game.playerY - shotY;
                            int dist = isqrt(dx * dx + dy * dy) / 4;
                            if (dist > 0) {
                                dirX = dx / dist;
                                dirY = 3 + (dy / dist);
                                // Here dirY 1 with dirX 0, a shot moving 2 a tick toward smaller
                                // screen y, is also replaced by the default, which moves 4.
                                if (dirX == 0 && (dirY == 0 || dirY == 1)) {
                                    dirY = -1;
                                }
                            }
                        } else if ((game.spawnCursor.flags & 0x40) > 0) {
                            int dx = game.randomInt(19) - 9;
                            int dy = game.randomInt(19) - 9;
                            int dist = isqrt(dx * dx + dy * dy) / 3;
                            if (dist > 0 && (dx != 0 || (dy != 0 && dy != -3))) {
                                dirX = dx / dist;
                                dirY = dy / dist;
                            }
                        } else if ((game.spawnCursor.flags & 0x400) > 0) {
                            int dx = game.playerX - game.spawnCursor.x;
                            int dy = game.playerY - shotY;
                            int dist = isqrt(dx * dx + dy * dy) / 4;
                            if (dist > 0) {
                                dirX = dx / dist;
                                dirY = dy / dist;
                                if (dirX == 0 && dirY == 0) {
                                    dirY = -2;
                                }
                            }
                        }
                        if (dirX == 0 && dirY == 3) {
                            dirY--;
                        }
                        // Enemy shots take only bit 1024 from the flags, and the steering pass at
                        // the top of the tick reads it.
                        game.edgeCursor = new EdgeNode(game, game.spawnCursor.x + (game.spriteSizes[game.spawnCursor.type][0] >> 1), shotY - (game.spriteSizes[game.spawnCursor.type][1] >> 1), dirX, dirY, game.spawnCursor.flags & 0x400);
                        game.edgeCursor.right = game.enemyShots;
                        game.enemyShots = game.edgeCursor;
                        if (game.enemyShots.right != null) {
                            game.enemyShots.right.left = game.enemyShots;
                        }
                    }
                }
                // Vertical motion. Flag 256 moves with the scenery at 1 a tick. Flag 2 holds its
                // map position. Flag 4 homes. Flag 128 moves 3 toward smaller y, 6 a tick on
                // screen. Type 8 parts stay put here and move with the boss record. The rest move
                // 1 toward smaller y.
                if ((game.spawnCursor.flags & 256) > 0) {
                    game.spawnCursor.y++;
                } else if ((game.spawnCursor.flags & 2) <= 0) {
                    if ((game.spawnCursor.flags & 4) > 0) {
                        // Homing enemies re-aim every 10 ticks with a step of about 4 toward the
                        // player, plus 3 on y for the scroll, and fly straight between re-aims.
                        // Closer than about 4, dirY -2 plus 3 moves them 1 in the map, 2 a tick
                        // toward smaller screen y.
                        if (game.aimTick == 0) {
                            int dx = game.playerX - game.spawnCursor.x;
                            int dy = game.playerY - game.spawnCursor.y;
                            int dist = isqrt(dx * dx + dy * dy) >> 2;
                            if (dist > 0) {
                                game.spawnCursor.dirX = dx / dist;
                                game.spawnCursor.dirY = dy / dist;
                            } else {
                                game.spawnCursor.dirX = 0;
                                game.spawnCursor.dirY = -2;
                            }
                        }
                        game.spawnCursor.x += game.spawnCursor.dirX;
                        game.spawnCursor.y += game.spawnCursor.dirY + 3;
                    } else if ((game.spawnCursor.flags & 128) > 0) {
                        game.spawnCursor.y -= 3;
                    } else if (game.spawnCursor.type != 8) {
                        game.spawnCursor.y--;
                    }
                }
                // Flag 16 bounces at 4 a tick between x 3 and the smaller of getWidth() - width /
                // 2 and 172 - width. A still node picks its first direction at random.
                if ((game.spawnCursor.flags & 16) > 0) {
                    if (game.spawnCursor.x < 3) {
                        game.spawnCursor.dirX = 4;
                    }
                    if (game.spawnCursor.x > Math.min(game.getWidth() - (game.spriteSizes[game.spawnCursor.type][0] >> 1), 172 - game.spriteSizes[game.spawnCursor.type][0])) {
                        game.spawnCursor.dirX = -4;
                    }
                    if (game.spawnCursor.dirX == 0) {
                        game.spawnCursor.dirX = game.randomInt(2) == 0 ? 4 : -4;
                    }
                    game.spawnCursor.x += game.spawnCursor.dirX;
                } else if ((game.spawnCursor.flags & 32) > 0) {
                    // Flag 32 swings around the x where the swing began, stored in dirY. On the
                    // first tick, a node left of (getWidth() - width) / 2, capped at (175 - width)
                    // / 2, starts at -5, and any other starts at +5. After that dirY flips sign
                    // every tick, and on the ticks it is positive dirX moves 1 toward home.
                    // Example: home 40 with dirX -5 gives x 35 and 30, then dirX -4 gives 26 and
                    // 22, then -3.
                    if (game.spawnCursor.dirY == 0) {
                        game.spawnCursor.dirY = game.spawnCursor.x;
                        if (game.spawnCursor.x < Math.min(game.getWidth() - game.spriteSizes[game.spawnCursor.type][0] >> 1, 175 - game.spriteSizes[game.spawnCursor.type][0] >> 1)) {
                            game.spawnCursor.dirX = -5;
                        } else {
                            game.spawnCursor.dirX = 5;
                        }
                    } else {
                        game.spawnCursor.dirY *= -1;
                        if (game.spawnCursor.dirY > -1) {
                            if (game.spawnCursor.dirY < game.spawnCursor.x) {
                                game.spawnCursor.dirX--;
                            } else if (game.spawnCursor.dirY > game.spawnCursor.x) {
                                game.spawnCursor.dirX++;
                            }
                        }
                    }
                    game.spawnCursor.x += game.spawnCursor.dirX;
                }
                // frame follows horizontal direction: 2 right, 1 none, 0 left.
                if (game.spawnCursor.dirX > 0) {
                    game.spawnCursor.frame = 2;
                } else if (game.spawnCursor.dirX == 0) {
                    game.spawnCursor.frame = 1;
                } else {
                    game.spawnCursor.frame = 0;
                }
            }
            if (game.fireCooldown > 0) {
                game.fireCooldown--;
            }
            // 625 is a 25-unit radius squared, shared by the pickup test and the mine-shot blast
            // test.
            int radiusSq = 625;
            if (!game.dying) {
                // Volleys come every third tick, only while an enemy exists. During the boss blast
                // they fire only while scrollY is inside the map rows. Each spreadPatterns entry is
                // a triple: x velocity, y velocity, x offset from the player centre.
                if (game.fireCooldown == 0 && game.enemies != null && (game.bossDeathTimer == 0 || game.scrollY < game.rowCount * 25)) {
                    game.fireCooldown = 3;
                    // spreadPatterns[weaponType] holds one triple per shot, so a row of 9 values
                    // fires 3 shots a volley. Each shot starts at the player's x centre plus its
                    // offset, 3 above the player's bottom edge.
                    for (int j = 0; j < game.spreadPatterns[game.weaponType].length; j += 3) {
                        // The last argument is game.firePower. The hit code below subtracts a shot's
                        // lifetime from the enemy.
                        game.edgeCursor = new EdgeNode(game, game.playerX + 12 + game.spreadPatterns[game.weaponType][j + 2], game.playerY - 3, game.spreadPatterns[game.weaponType][j], game.spreadPatterns[game.weaponType][j + 1], game.firePower);
                        game.edgeCursor.right = game.shotList;
                        game.shotList = game.edgeCursor;
                        if (game.shotList.right != null) {
                            game.shotList.right.left = game.shotList;
                        }
                    }
                }
                // The box test is a cheap filter. The distance test then needs the player's
                // bottom-left corner within 25 of the pickup's point. A taken pickup is moved to y
                // -26 so the removal pass drops it.
                for (game.edgeCursor = game.pickupList; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                    if (game.playerX >= game.edgeCursor.x - 25 && game.playerX <= game.edgeCursor.x + 25 && game.playerY >= game.edgeCursor.y - 25 && game.playerY <= game.edgeCursor.y + 25) {
                        int dx = game.playerX - game.edgeCursor.x;
                        int dy = game.playerY - game.edgeCursor.y;
                        if (dx * dx + dy * dy < radiusSq) {
                            game.borderFlash = true;
                            game.score += 25;
                            game.playMelody(game.hiNoteMelody);
                            // span is the pickup kind. Kinds 1, 2 and 3 pick weaponType 0, 1 and
                            // 2. The same weapon adds to firePower; a different one resets it to 2.
                            if (game.edgeCursor.span == 4) {
                                game.health = Math.min(100, game.health + 10);
                            } else if (game.edgeCursor.span == 6) {
                                for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                                    EdgeNode burst = new EdgeNode(game, game.spawnCursor.x + (game.spriteSizes[game.spawnCursor.type][0] >> 1), game.spawnCursor.y - (game.spriteSizes[game.spawnCursor.type][1] >> 1), 5, 0, 0);
                                    burst.right = game.explosions;
                                    game.explosions = burst;
                                    if (game.explosions.right != null) {
                                        game.explosions.right.left = game.explosions;
                                    }
                                    game.spawnCursor.health -= 5;
                                    if (game.spawnCursor.health < 1 && game.spawnCursor.type != 8) {
                                        game.spawnCursor.y = -25;
                                    }
                                }
                                game.clearScreen = true;
                            } else if (game.edgeCursor.span == 1) {
                                if (game.weaponType == 0) {
                                    game.firePower++;
                                } else {
                                    game.firePower = 2;
                                }
                                game.weaponType = 0;
                            } else if (game.edgeCursor.span == 2) {
                                if (game.weaponType == 1) {
                                    game.firePower++;
                                } else {
                                    game.firePower = 2;
                                }
                                game.weaponType = 1;
                            } else if (game.edgeCursor.span == 3) {
                                if (game.weaponType == 2) {
                                    game.firePower++;
                                } else {
                                    game.firePower = 2;
                                }
                                game.weaponType = 2;
                            } else if (game.edgeCursor.span == 0) {
                                // Kind 0 raises firePower for whichever weapon is current and
                                // marks the pickup with a burst on the player.
                                game.firePower++;
                                EdgeNode burst = new EdgeNode(game, game.playerX + 12, game.playerY - 12, 5, 0, 0);
                                burst.right = game.explosions;
                                game.explosions = burst;
                                if (game.explosions.right != null) {
                                    game.explosions.right.left = game.explosions;
                                }
                            } else if (game.edgeCursor.span == 5 && game.shieldTime >= 0) {
                                game.shieldTime = 100;
                            } else if (game.edgeCursor.span == 7) {
                                game.clusterBombs += 5;
                            } else if (game.edgeCursor.span == 8) {
                                // Kinds 8 and 9 switch between fast and steered bombs, each
                                // clearing the other, so a new bomb carries at most one of bits
                                // 256 and 512.
                                game.fastBombs = true;
                                game.steeredBombs = false;
                            } else if (game.edgeCursor.span == 9) {
                                game.steeredBombs = true;
                                game.fastBombs = false;
                            } else if (game.edgeCursor.span == 10) {
                                // Kind 10 places the companion at the player's x and the view top
                                // only when none is active. A second pickup keeps its position and
                                // restores droneTime to 100. droneTime works as its strength: only
                                // hits lower it, and below 1 it is destroyed.
                                if (!game.droneActive) {
                                    game.droneX = game.playerX;
                                    game.droneY = game.scrollY;
                                }
                                game.droneActive = true;
                                game.droneTime = 100;
                            }
                            game.edgeCursor.y = -26;
                        }
                    }
                }
            }
            // Works like pickup kind 6, but puts a burst on every 25-unit cell of each enemy
            // sprite instead of one at the centre.
            if (game.smartBomb) {
                game.smartBomb = false;
                for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                    for (int j = 0; j < game.spriteSizes[game.spawnCursor.type][0] / 25; j++) {
                        for (int k = 0; k < game.spriteSizes[game.spawnCursor.type][1] / 25; k++) {
                            EdgeNode burst = new EdgeNode(game, game.spawnCursor.x + j * 25 + 12, game.spawnCursor.y - k * 25 - 12, 5, 0, 0);
                            burst.right = game.explosions;
                            game.explosions = burst;
                            if (game.explosions.right != null) {
                                game.explosions.right.left = game.explosions;
                            }
                        }
                    }
                    game.spawnCursor.health -= 5;
                    if (game.spawnCursor.health < 1 && game.spawnCursor.type != 8) {
                        game.spawnCursor.y = -25;
                    }
                }
                game.clearScreen = true;
            }
            for (game.edgeCursor = game.shotList; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                    // Row 1073741823 marks a spent shot. It can't hit again, and since it is far
                    // below the view the removal pass drops it. After a hit the inner loop ends,
                    // so the next shot is tested from the first enemy on.
                    if (game.edgeCursor.y < 1073741823 && (game.spawnCursor.health > 0 || game.spawnCursor.type == 8) && game.edgeCursor.x >= game.spawnCursor.x && game.edgeCursor.y <= game.spawnCursor.y && game.edgeCursor.x <= game.spawnCursor.x + game.spriteSizes[game.spawnCursor.type][0] && game.edgeCursor.y >= game.spawnCursor.y - game.spriteSizes[game.spawnCursor.type][1]) {
                        if ((game.spawnCursor.flags & 256) == 0) {
                            game.score++;
                        }
                        EdgeNode burst = new EdgeNode(game, game.edgeCursor.x, game.edgeCursor.y, 5, 0, 0);
                        burst.right = game.explosions;
                        game.explosions = burst;
                        if (game.explosions.right != null) {
                            game.explosions.right.left = game.explosions;
                        }
                        // Damage is the shot's lifetime, the fire power it was launched with. At
                        // firePower 3, an enemy with 10 health needs four hits.
                        game.spawnCursor.health -= game.edgeCursor.lifetime;
                        // Boss parts (type 8) never die here; only the boss total ends them. Each
                        // 25-pixel cell of the sprite gets a burst, so 50 × 25 gives two.
                        if (game.spawnCursor.health < 1 && game.spawnCursor.type != 8) {
                            // Kill score is 100, 200 or 300 for difficulty 0, 1 or 2, added to the
                            // 1 per hit.
                            game.score += 100 * (game.difficulty + 1);
                            for (int j = 0; j < game.spriteSizes[game.spawnCursor.type][0] / 25; j++) {
                                for (int k = 0; k < game.spriteSizes[game.spawnCursor.type][1] / 25; k++) {
                                    EdgeNode puff = new EdgeNode(game, game.spawnCursor.x + j * 25 + 12, game.spawnCursor.y - k * 25 - 12, 5, 0, 0);
                                    puff.right = game.explosions;
                                    game.explosions = puff;
                                    if (game.explosions.right != null) {
                                        game.explosions.right.left = game.explosions;
                                    }
                                }
                            }
                            game.spawnCursor.y = -26;
                        }
                        game.edgeCursor.y = 1073741823;
                        break;
                    }
                }
            }
            for (game.edgeCursor = game.bombs; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                // Bombs act only on the tick their fuse byte is 0. Each mine inside the bomb's
                // box, grown by 12, is then tested against a circle of radius max((25 + width) /
                // 2, (25 + height) / 2), which is 25 for a 25 × 25 mine. The bomb point is its x
                // plus half the bomb image height and its y minus half of it.
                if ((game.edgeCursor.span & 255) <= 0) {
                    for (game.spawnCursor = game.mines; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                        if (game.edgeCursor.x + game.bombImage.getHeight() / 2 >= game.spawnCursor.x - 12 && game.edgeCursor.x + game.bombImage.getHeight() / 2 <= game.spawnCursor.x + game.spriteSizes[game.spawnCursor.type][0] + 12 && game.edgeCursor.y - (game.bombImage.getHeight() >> 1) >= game.spawnCursor.y - game.spriteSizes[game.spawnCursor.type][1] - 12 && game.edgeCursor.y - (game.bombImage.getHeight() >> 1) <= game.spawnCursor.y + 12) {
                            int dx = game.edgeCursor.x + (game.bombImage.getHeight() >> 1) - (game.spawnCursor.x + (game.spriteSizes[game.spawnCursor.type][0] >> 1));
                            int dy = game.edgeCursor.y - (game.bombImage.getHeight() >> 1) - (game.spawnCursor.y - (game.spriteSizes[game.spawnCursor.type][1] >> 1));
                            int max = Math.max(25 + game.spriteSizes[game.spawnCursor.type][0] >> 1, 25 + game.spriteSizes[game.spawnCursor.type][1] >> 1);
                            if (dx * dx + dy * dy < max * max) {
                                // A blast kills outright by zeroing health, scores like a shot
                                // kill, and puts its bursts in groundExplosions rather than
                                // explosions.
                                game.spawnCursor.health = 0;
                                game.score += 100 * (game.difficulty + 1);
                                game.vibrate(50, 100, false);
                                for (int j = 0; j < game.spriteSizes[game.spawnCursor.type][0] / 25; j++) {
                                    for (int k = 0; k < game.spriteSizes[game.spawnCursor.type][1] / 25; k++) {
                                        EdgeNode burst = new EdgeNode(game, game.spawnCursor.x + j * 25 + 12, game.spawnCursor.y - k * 25 - 12, 5, 0, 0);
                                        burst.right = game.groundExplosions;
                                        game.groundExplosions = burst;
                                        if (game.groundExplosions.right != null) {
                                            game.groundExplosions.right.left = game.groundExplosions;
                                        }
                                        // Each cell also leaves a wreck node copying the mine's
                                        // type, x and y.
                                        SpawnNode bomb = new SpawnNode(game, new short[]{0, 0, 0, 0});
                                        bomb.type = game.spawnCursor.type;
                                        bomb.x = game.spawnCursor.x;
                                        bomb.y = game.spawnCursor.y;
                                        bomb.right = game.wrecks;
                                        game.wrecks = bomb;
                                        if (game.wrecks.right != null) {
                                            game.wrecks.right.left = game.wrecks;
                                        }
                                    }
                                }
                                game.spawnCursor.y = -26;
                            }
                        }
                    }
                    // Chain burst: a new bomb 12 further along y replaces this one, with the high
                    // byte of span one higher and a fuse of 1, so it goes off next tick. It is
                    // pushed at the head, behind this loop's cursor, so this pass does not reach
                    // it. Without bit 128, generations 0, 1 and 2 go off, three blasts per bomb.
                    if (game.edgeCursor.span >> 8 < 2 || (game.edgeCursor.lifetime & 128) != 0) {
                        EdgeNode burst = new EdgeNode(game, game.edgeCursor.x, game.edgeCursor.y + 12, game.edgeCursor.span + 257, game.edgeCursor.speed, game.edgeCursor.lifetime);
                        burst.right = game.bombs;
                        game.bombs = burst;
                        if (game.bombs.right != null) {
                            game.bombs.right.left = game.bombs;
                        }
                    }
                }
            }
            for (game.edgeCursor = game.bombs; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                    // A bomb that reaches a flag-256 enemy goes off at once: its fuse byte is
                    // cleared, it is placed on the enemy's upper edge, and the removal pass drops
                    // it this tick. Here only generations 0 and 1 queue a follow-on, whether or
                    // not bit 128 is set.
                    if ((game.spawnCursor.flags & 256) > 0 && game.edgeCursor.x + game.bombImage.getHeight() / 2 >= game.spawnCursor.x - 12 && game.edgeCursor.x + game.bombImage.getHeight() / 2 <= game.spawnCursor.x + game.spriteSizes[game.spawnCursor.type][0] + 12 && game.edgeCursor.y >= game.spawnCursor.y - game.spriteSizes[game.spawnCursor.type][1] && game.edgeCursor.y - (game.bombImage.getHeight() >> 1) <= game.spawnCursor.y + 12) {
                        game.edgeCursor.span -= game.edgeCursor.span & 255;
                        game.edgeCursor.lifetime -= game.edgeCursor.lifetime & 7;
                        game.edgeCursor.y = game.spawnCursor.y - game.spriteSizes[game.spawnCursor.type][1];
                        if (game.edgeCursor.span >> 8 < 2) {
                            EdgeNode burst = new EdgeNode(game, game.edgeCursor.x, game.edgeCursor.y + 12, game.edgeCursor.span + 257, game.edgeCursor.speed, game.edgeCursor.lifetime);
                            burst.right = game.bombs;
                            game.bombs = burst;
                            if (game.bombs.right != null) {
                                game.bombs.right.left = game.bombs;
                            }
                        }
                    }
                }
            }
            if (game.droneActive && game.droneTime > 0) {
                for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                    // On contact the companion loses 20 + 10 × (difficulty - 1) points: 10, 20 or
                    // 30 for difficulty 0, 1 or 2. The enemy loses 20 only when no boss is up.
                    if (game.droneX >= game.spawnCursor.x - 25 && game.droneX <= game.spawnCursor.x + game.spriteSizes[game.spawnCursor.type][0] && game.droneY >= game.spawnCursor.y - 25 && game.droneY <= game.spawnCursor.y + game.spriteSizes[game.spawnCursor.type][1]) {
                        // After the box filter, a hit needs the companion point within max(12 +
                        // width / 2, 12 + height / 2) of the enemy's bottom-left corner, which is
                        // 24 for a 25 × 25 enemy.
                        int dx = game.droneX - game.spawnCursor.x;
                        int dy = game.droneY - game.spawnCursor.y;
                        int max = Math.max(12 + (game.spriteSizes[game.spawnCursor.type][0] >> 1), 12 + (game.spriteSizes[game.spawnCursor.type][1] >> 1));
                        if (dx * dx + dy * dy < max * max) {
                            game.redFlash = true;
                            game.droneTime -= 20 + 10 * (game.difficulty - 1);
                            game.playMelody(game.loNoteMelody);
                            game.vibrate(50, 100, false);
                            if (game.boss == null) {
                                game.spawnCursor.health -= 20;
                            }
                            // A boss part is never removed here, even at 0 health. Only the boss
                            // finale moves it out.
                            if (game.spawnCursor.health < 1 && game.spawnCursor.type != 8) {
                                for (int j = 0; j < game.spriteSizes[game.spawnCursor.type][0] / 25; j++) {
                                    for (int k = 0; k < game.spriteSizes[game.spawnCursor.type][1] / 25; k++) {
                                        EdgeNode burst = new EdgeNode(game, game.spawnCursor.x + j * 25 + 12, game.spawnCursor.y - k * 25 - 12, 5, 0, 0);
                                        burst.right = game.explosions;
                                        game.explosions = burst;
                                        if (game.explosions.right != null) {
                                            game.explosions.right.left = game.explosions;
                                        }
                                    }
                                }
                                game.spawnCursor.y = -26;
                            }
                        }
                    }
                }
            }
            if (!game.dying) {
                for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                    // Contact with an enemy scores 10 unless flag 256 is set. It costs 20 + 10 ×
                    // (difficulty - 1) health unless shielded, and wears the enemy down like the
                    // companion does.
                    if (game.playerX >= game.spawnCursor.x - 25 && game.playerX <= game.spawnCursor.x + game.spriteSizes[game.spawnCursor.type][0] && game.playerY >= game.spawnCursor.y - 25 && game.playerY <= game.spawnCursor.y + game.spriteSizes[game.spawnCursor.type][1]) {
                        int dx = game.playerX - game.spawnCursor.x;
                        int dy = game.playerY - game.spawnCursor.y;
                        int max = Math.max(12 + (game.spriteSizes[game.spawnCursor.type][0] >> 1), 12 + (game.spriteSizes[game.spawnCursor.type][1] >> 1));
                        // Contact is tested every tick, so overlapping for several ticks costs
                        // health on each of them.
                        if (dx * dx + dy * dy < max * max) {
                            game.redFlash = true;
                            if ((game.spawnCursor.flags & 256) == 0) {
                                game.score += 10;
                            }
                            if (game.shieldTime == 0) {
                                game.health -= 20 + 10 * (game.difficulty - 1);
                                game.playMelody(game.loNoteMelody);
                            }
                            game.vibrate(50, 100, false);
                            if (game.boss == null) {
                                game.spawnCursor.health -= 20;
                            }
                            if (game.spawnCursor.health < 1 && game.spawnCursor.type != 8) {
                                for (int j = 0; j < game.spriteSizes[game.spawnCursor.type][0] / 25; j++) {
                                    for (int k = 0; k < game.spriteSizes[game.spawnCursor.type][1] / 25; k++) {
                                        EdgeNode burst = new EdgeNode(game, game.spawnCursor.x + j * 25 + 12, game.spawnCursor.y - k * 25 - 12, 5, 0, 0);
                                        burst.right = game.explosions;
                                        game.explosions = burst;
                                        if (game.explosions.right != null) {
                                            game.explosions.right.left = game.explosions;
                                        }
                                    }
                                }
                                game.playMelody(game.loNoteMelody);
                                game.spawnCursor.y = -26;
                            }
                        }
                    }
                }
                // Each enemy shot inside the companion's 25-unit box is consumed and costs it 5,
                // 10 or 15 for difficulty 0, 1 or 2.
                if (game.droneActive && game.droneTime > 0) {
                    for (game.edgeCursor = game.enemyShots; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                        if (game.edgeCursor.x >= game.droneX && game.edgeCursor.x <= game.droneX + 25 && game.edgeCursor.y <= game.droneY && game.edgeCursor.y >= game.droneY - 25) {
                            game.redFlash = true;
                            game.edgeCursor.y = -26;
                            game.vibrate(50, 100, false);
                            game.droneTime -= 10 + 5 * (game.difficulty - 1);
                            game.playMelody(game.loNoteMelody);
                        }
                    }
                }
                // The player box runs from playerX to +25 and from playerY - 25 to playerY. A
                // homing shot bursts on hit, and damage is 10 + 5 × (difficulty - 1).
                for (game.edgeCursor = game.enemyShots; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                    if (game.edgeCursor.x >= game.playerX && game.edgeCursor.x <= game.playerX + 25 && game.edgeCursor.y <= game.playerY && game.edgeCursor.y >= game.playerY - 25) {
                        if ((game.edgeCursor.lifetime & 1024) > 0) {
                            EdgeNode burst = new EdgeNode(game, game.edgeCursor.x, game.edgeCursor.y, 5, 0, 0);
                            burst.right = game.explosions;
                            game.explosions = burst;
                            if (game.explosions.right != null) {
                                game.explosions.right.left = game.explosions;
                            }
                        }
                        game.redFlash = true;
                        game.edgeCursor.y = -26;
                        game.vibrate(50, 100, false);
                        if (game.shieldTime == 0) {
                            game.health -= 10 + 5 * (game.difficulty - 1);
                            game.playMelody(game.loNoteMelody);
                        }
                    }
                }
                // Mine shots only hurt on the tick they burst, at age 20. The box is grown by 12
                // each way, and the red flash comes from the box alone. Damage also needs the
                // point 12 less in x and 12 more in y than the shot to lie within 25 of the
                // player's bottom-left corner. The mine-shot removal pass drops the shot later
                // this tick.
                for (game.edgeCursor = game.mineShots; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                    if ((game.edgeCursor.lifetime & 255) >= 20 && game.edgeCursor.x >= game.playerX - 12 && game.edgeCursor.x <= game.playerX + 25 + 12 && game.edgeCursor.y <= game.playerY + 12 && game.edgeCursor.y >= game.playerY - 25 - 12) {
                        game.redFlash = true;
                        int dx = game.edgeCursor.x - 12 - game.playerX;
                        int dy = game.edgeCursor.y + 12 - game.playerY;
                        if (dx * dx + dy * dy <= radiusSq) {
                            game.vibrate(50, 100, false);
                            if (game.shieldTime == 0) {
                                game.health -= 10 + 5 * (game.difficulty - 1);
                                game.playMelody(game.loNoteMelody);
                            }
                        }
                    }
                }
                // A companion worn below 1 leaves a burst at its position and is switched off. A
                // later kind-10 pickup places it afresh.
                if (game.droneActive && game.droneTime < 1) {
                    EdgeNode burst = new EdgeNode(game, game.droneX, game.droneY, 5, 0, 0);
                    burst.right = game.explosions;
                    game.explosions = burst;
                    if (game.explosions.right != null) {
                        game.explosions.right.left = game.explosions;
                    }
                    game.droneActive = false;
                }
                // Death uses one continue and plays 12 bursts two ticks apart, then a 50-tick
                // wait. Fire power carried into the next try drops by 1 with a floor of 2. Hitting
                // the floor drops weaponType by 1 instead, floor 0: firePower 2 and weapon 2 give 2
                // and 1.
                if (game.health <= 0) {
                    game.health = 0;
                    // One continue is spent per death, before the animation. Whether play resumes
                    // depends on continues still being above 0 when the 50-tick wait ends.
                    game.continues--;
                    game.burstDelay = 2;
                    game.deathFrames = 12;
                    game.dying = true;
                    game.savedPower = game.firePower;
                    game.savedWeapon = game.weaponType;
                    if (--game.savedPower < 2) {
                        game.savedPower = 2;
                        if (--game.savedWeapon < 0) {
                            game.savedWeapon = 0;
                        }
                    }
                    if (game.droneActive) {
                        EdgeNode burst = new EdgeNode(game, game.droneX, game.droneY, 5, 0, 0);
                        burst.right = game.explosions;
                        game.explosions = burst;
                        if (game.explosions.right != null) {
                            game.explosions.right.left = game.explosions;
                        }
                        game.droneActive = false;
                    }
                }
            }
            // One extra continue each time score passes bonusScore, which then rises by 7500. At
            // most one is awarded per tick.
            if (game.score > game.bonusScore) {
                game.continues++;
                game.bonusScore += 7500;
            }
            // Removal passes unlink a node in place while the walk continues from that node's own
            // right link, which unlinking leaves untouched, so the node after it is still visited.
            // Player shots go once past the view bottom, including spent shots parked at y
            // 1073741823.
            for (game.edgeCursor = game.shotList; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                if (game.edgeCursor.y > game.scrollY + game.getHeight()) {
                    if (game.edgeCursor == game.shotList) {
                        if (game.edgeCursor.right != null) {
                            game.shotList = game.edgeCursor.right;
                            game.shotList.left = null;
                        } else {
                            game.shotList = null;
                        }
                    } else if (game.edgeCursor.right == null) {
                        game.edgeCursor.left.right = null;
                    } else {
                        game.edgeCursor.left.right = game.edgeCursor.right;
                        game.edgeCursor.right.left = game.edgeCursor.left;
                    }
                }
            }
            // Mine shots end at age 20 with a burst. With bit 512, four enemy shots are also
            // thrown out in a plus shape; their y speeds have 3 added, so on screen they move (5,
            // 0), (0, -5), (-5, 0) and (0, 5). They join enemyShots after this tick's hit tests,
            // so they can hit the player from the next tick.
            for (game.edgeCursor = game.mineShots; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                if ((game.edgeCursor.lifetime & 255) >= 20) {
                    EdgeNode burst = new EdgeNode(game, game.edgeCursor.x, game.edgeCursor.y, 5, 1, 0);
                    burst.right = game.explosions;
                    game.explosions = burst;
                    if (game.explosions.right != null) {
                        game.explosions.right.left = game.explosions;
                    }
                    if ((game.edgeCursor.lifetime & 512) != 0) {
                        int[] offsets = {5, 0, 0, -5, -5, 0, 0, 5};
                        for (int j = 0; j < 8; j += 2) {
                            EdgeNode puff = new EdgeNode(game, game.edgeCursor.x, game.edgeCursor.y, offsets[j], offsets[j + 1] + 3, 0);
                            puff.right = game.enemyShots;
                            game.enemyShots = puff;
                            if (game.enemyShots.right != null) {
                                game.enemyShots.right.left = game.enemyShots;
                            }
                        }
                    }
                    if (game.edgeCursor == game.mineShots) {
                        if (game.edgeCursor.right != null) {
                            game.mineShots = game.edgeCursor.right;
                            game.mineShots.left = null;
                        } else {
                            game.mineShots = null;
                        }
                    } else if (game.edgeCursor.right == null) {
                        game.edgeCursor.left.right = null;
                    } else {
                        game.edgeCursor.left.right = game.edgeCursor.right;
                        game.edgeCursor.right.left = game.edgeCursor.left;
                    }
                }
            }
            for (game.edgeCursor = game.bombs; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                // A bomb is also dropped once it is 25 past the HUD line at the view bottom.
                // Either way, a ground burst marks its end, offset by half the bomb image height
                // on both axes.
                if ((game.edgeCursor.span & 255) <= 0 || game.edgeCursor.y > game.scrollY + 25 + game.getHeight() - game.hudImage.getHeight()) {
                    EdgeNode burst = new EdgeNode(game, game.edgeCursor.x + (game.bombImage.getHeight() >> 1), game.edgeCursor.y - (game.bombImage.getHeight() >> 1), 5, 0, 0);
                    burst.right = game.groundExplosions;
                    game.groundExplosions = burst;
                    if (game.groundExplosions.right != null) {
                        game.groundExplosions.right.left = game.groundExplosions;
                    }
                    if (game.edgeCursor == game.bombs) {
                        if (game.edgeCursor.right != null) {
                            game.bombs = game.edgeCursor.right;
                            game.bombs.left = null;
                        } else {
                            game.bombs = null;
                        }
                    } else if (game.edgeCursor.right == null) {
                        game.edgeCursor.left.right = null;
                    } else {
                        game.edgeCursor.left.right = game.edgeCursor.right;
                        game.edgeCursor.right.left = game.edgeCursor.left;
                    }
                }
            }
            for (game.edgeCursor = game.enemyShots; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                // Enemy shots leave once they are outside the view by more than half the shot
                // image on any side. The right edge is capped at 175 even on a wider canvas.
                if (game.edgeCursor.y < game.scrollY - (game.enemyShotImage.getHeight() >> 1) || game.edgeCursor.y > game.scrollY + game.getHeight() + (game.enemyShotImage.getHeight() >> 1) || game.edgeCursor.x < -game.enemyShotImage.getWidth() >> 1 || game.edgeCursor.x > Math.min(game.getWidth(), 175) + (game.enemyShotImage.getWidth() >> 1)) {
                    if (game.edgeCursor == game.enemyShots) {
                        if (game.edgeCursor.right != null) {
                            game.enemyShots = game.edgeCursor.right;
                            game.enemyShots.left = null;
                        } else {
                            game.enemyShots = null;
                        }
                    } else if (game.edgeCursor.right == null) {
                        game.edgeCursor.left.right = null;
                    } else {
                        game.edgeCursor.left.right = game.edgeCursor.right;
                        game.edgeCursor.right.left = game.edgeCursor.left;
                    }
                }
            }
            for (game.spawnCursor = game.enemies; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                // Enemies and mines go once y, their bottom edge, is above scrollY.
                if (game.spawnCursor.y < game.scrollY) {
                    if (game.spawnCursor == game.enemies) {
                        if (game.spawnCursor.right != null) {
                            game.enemies = game.spawnCursor.right;
                            game.enemies.left = null;
                        } else {
                            game.enemies = null;
                        }
                    } else if (game.spawnCursor.right == null) {
                        game.spawnCursor.left.right = null;
                    } else {
                        game.spawnCursor.left.right = game.spawnCursor.right;
                        game.spawnCursor.right.left = game.spawnCursor.left;
                    }
                }
            }
            for (game.spawnCursor = game.mines; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                if (game.spawnCursor.y < game.scrollY) {
                    if (game.spawnCursor == game.mines) {
                        if (game.spawnCursor.right != null) {
                            game.mines = game.spawnCursor.right;
                            game.mines.left = null;
                        } else {
                            game.mines = null;
                        }
                    } else if (game.spawnCursor.right == null) {
                        game.spawnCursor.left.right = null;
                    } else {
                        game.spawnCursor.left.right = game.spawnCursor.right;
                        game.spawnCursor.right.left = game.spawnCursor.left;
                    }
                }
            }
            // Pickups, scenery, clouds and wrecks leave the same way once above the view top.
            for (game.edgeCursor = game.pickupList; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                if (game.edgeCursor.y < game.scrollY) {
                    if (game.edgeCursor == game.pickupList) {
                        if (game.edgeCursor.right != null) {
                            game.pickupList = game.edgeCursor.right;
                            game.pickupList.left = null;
                        } else {
                            game.pickupList = null;
                        }
                    } else if (game.edgeCursor.right == null) {
                        game.edgeCursor.left.right = null;
                    } else {
                        game.edgeCursor.left.right = game.edgeCursor.right;
                        game.edgeCursor.right.left = game.edgeCursor.left;
                    }
                }
            }
            for (game.edgeCursor = game.scenery; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                if (game.edgeCursor.y < game.scrollY) {
                    if (game.edgeCursor == game.scenery) {
                        if (game.edgeCursor.right != null) {
                            game.scenery = game.edgeCursor.right;
                            game.scenery.left = null;
                        } else {
                            game.scenery = null;
                        }
                    } else if (game.edgeCursor.right == null) {
                        game.edgeCursor.left.right = null;
                    } else {
                        game.edgeCursor.left.right = game.edgeCursor.right;
                        game.edgeCursor.right.left = game.edgeCursor.left;
                    }
                }
            }
            // Bursts start with span 5 and lose 1 per tick here. One made earlier in the tick
            // lives through six of these passes and goes when span reaches -1.
            for (game.edgeCursor = game.explosions; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                game.edgeCursor.span--;
                if (game.edgeCursor.span < 0 || game.edgeCursor.y < -25) {
                    if (game.edgeCursor == game.explosions) {
                        if (game.edgeCursor.right != null) {
                            game.explosions = game.edgeCursor.right;
                            game.explosions.left = null;
                        } else {
                            game.explosions = null;
                        }
                    } else if (game.edgeCursor.right == null) {
                        game.edgeCursor.left.right = null;
                    } else {
                        game.edgeCursor.left.right = game.edgeCursor.right;
                        game.edgeCursor.right.left = game.edgeCursor.left;
                    }
                }
            }
            // Ground explosions age and leave exactly like the explosions above.
            for (game.edgeCursor = game.groundExplosions; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                game.edgeCursor.span--;
                if (game.edgeCursor.span < 0 || game.edgeCursor.y < -25) {
                    if (game.edgeCursor == game.groundExplosions) {
                        if (game.edgeCursor.right != null) {
                            game.groundExplosions = game.edgeCursor.right;
                            game.groundExplosions.left = null;
                        } else {
                            game.groundExplosions = null;
                        }
                    } else if (game.edgeCursor.right == null) {
                        game.edgeCursor.left.right = null;
                    } else {
                        game.edgeCursor.left.right = game.edgeCursor.right;
                        game.edgeCursor.right.left = game.edgeCursor.left;
                    }
                }
            }
            for (game.edgeCursor = game.clouds; game.edgeCursor != null; game.edgeCursor = game.edgeCursor.right) {
                if (game.edgeCursor.y < game.scrollY) {
                    if (game.edgeCursor == game.clouds) {
                        if (game.edgeCursor.right != null) {
                            game.clouds = game.edgeCursor.right;
                            game.clouds.left = null;
                        } else {
                            game.clouds = null;
                        }
                    } else if (game.edgeCursor.right == null) {
                        game.edgeCursor.left.right = null;
                    } else {
                        game.edgeCursor.left.right = game.edgeCursor.right;
                        game.edgeCursor.right.left = game.edgeCursor.left;
                    }
                }
            }
            for (game.spawnCursor = game.wrecks; game.spawnCursor != null; game.spawnCursor = game.spawnCursor.right) {
                if (game.spawnCursor.y < game.scrollY) {
                    if (game.spawnCursor == game.wrecks) {
                        if (game.spawnCursor.right != null) {
                            game.wrecks = game.spawnCursor.right;
                            game.wrecks.left = null;
                        } else {
                            game.wrecks = null;
                        }
                    } else if (game.spawnCursor.right == null) {
                        game.spawnCursor.left.right = null;
                    } else {
                        game.spawnCursor.left.right = game.spawnCursor.right;
                        game.spawnCursor.right.left = game.spawnCursor.left;
                    }
                }
            }
            // The level ends when the enemy, mine, explosion, ground explosion, player shot and
            // bomb lists are all empty, the map is scrolled past or fully spawned, and the player
            // is alive. Pending enemy and mine shots are discarded rather than waited for.
            if (game.enemies == null && game.mines == null && game.explosions == null && game.groundExplosions == null && game.shotList == null && game.bombs == null && (game.rowCount * 25 < game.scrollY || game.itemCursor >= game.items.length) && !game.dying) {
                game.enemyShots = null;
                game.mineShots = null;
                game.levelComplete = true;
                game.playMelody(game.winMelody);
            }
            // skipLevel forces the same end and puts the player far past the view bottom, so the
            // exit check below fires on this same tick.
            if (game.skipLevel) {
                game.enemyShots = null;
                game.mineShots = null;
                game.levelComplete = true;
                game.playMelody(game.winMelody);
                game.playerY = game.scrollY + game.getHeight() * 2 + 25;
            }
            if (game.dying) {
                game.burstDelay--;
                // Each firing of this step uses up one of the 12 deathFrames. The last one is
                // centred on the player, plays the death tune and starts the 50-tick wait that the
                // block below ends.
                if (game.burstDelay <= 0 && game.deathFrames > 0) {
                    game.burstDelay = 2;
                    game.deathFrames--;
                    EdgeNode burst;
                    if (game.deathFrames == 0) {
                        burst = new EdgeNode(game, game.playerX + 12, game.playerY - 12, 5, 0, 0);
                        game.burstDelay = 50;
                        game.playMelody(game.deadMelody);
                    } else {
                        burst = new EdgeNode(game, game.playerX + game.randomInt(25), game.playerY + game.randomInt(25) - 25, 5, 0, 0);
                    }
                    burst.right = game.explosions;
                    game.explosions = burst;
                    if (game.explosions.right != null) {
                        game.explosions.right.left = game.explosions;
                    }
                }
                // Once the wait runs out, play resumes if a continue remains, and otherwise the
                // game ends.
                if (game.burstDelay <= 0 && game.deathFrames == 0) {
                    if (game.continues > 0) {
                        frame = 1;
                        game.resetGame();
                        // After resetGame, pickups on row 0 are applied directly: kind 0 adds
                        // fire power, and 2 and 3 set weaponType 1 and 2.
                        for (int j = 0; j < game.pickupData.length; j++) {
                            if (game.pickupData[j][2] == 0) {
                                if (game.pickupData[j][0] == 0) {
                                    game.firePower++;
                                } else if (game.pickupData[j][0] == 2) {
                                    game.weaponType = 1;
                                } else if (game.pickupData[j][0] == 3) {
                                    game.weaponType = 2;
                                }
                            }
                        }
                        // The cloud layer is cleared and reseeded for the whole view at once,
                        // testing each pixel row with the same draw the per-tick spawn uses.
                        game.clouds = null;
                        for (int j = 0 + game.hudImage.getHeight(); j < game.getHeight() - game.hudImage.getHeight() + game.cloudImage.getHeight(); j++) {
                            if (game.randomInt(game.cloudImage.getHeight() >> 1) == 0) {
                                game.edgeCursor = new EdgeNode(game, game.randomInt(game.getWidth() + game.cloudImage.getWidth()) - game.cloudImage.getWidth(), j, 0, 0, 0);
                                game.edgeCursor.right = game.clouds;
                                game.clouds = game.edgeCursor;
                                if (game.clouds.right != null) {
                                    game.clouds.right.left = game.clouds;
                                }
                            }
                        }
                    } else {
                        // With no continues left, the canvas is hidden, its images are released,
                        // and the game-over command goes to the canvas's command listener.
                        game.hideNotify();
                        game.releaseImages();
                        game.commandListener.commandAction(game.gameOverCommand, game);
                    }
                }
            }
                }

            // Level exit: with the step frozen the view stops, and the player, with any companion,
            // moves 6 a tick toward larger y. Once it is 25 past the view bottom, the loop is told
            // to stop, waits 300 ms and hands the level-complete command to the listener. Render
            // still runs once more on this pass.
            if (game.levelComplete) {
                game.playerY += 6;
                if (game.droneActive) {
                    game.droneY += 6;
                }
                if (game.playerY > game.scrollY + game.getHeight() + 25) {
                    game.threadRunning = false;
                    try {
                        Thread.sleep(300L);
                    } catch (Exception exception) {
                    }
                    game.commandListener.commandAction(game.levelCompleteCommand, game);
                }
            }
            // Render runs on every unpaused tick, frozen or not. The 100 ms sleep follows only
            // while the loop keeps going, so a tick takes 100 ms plus the time spent computing and
            // drawing.
            ShooterCanvas.render(game, null);
            if (game.threadRunning) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }
            }
        }
    }
}
