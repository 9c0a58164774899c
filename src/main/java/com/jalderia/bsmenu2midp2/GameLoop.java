package com.jalderia.bsmenu2midp2;

/**
 * One game tick per pass of run(): movement, spawning from the map tables, enemy and boss
 * behaviour, collisions, removal of spent nodes, then render and a 100 ms sleep. All state lives
 * on the ShooterCanvas. game.cloudNode and game.turrets are shared list cursors, so a nested loop
 * must never reuse the cursor its enclosing loop is walking.
 */
class GameLoop extends Thread {
    private final ShooterCanvas game;
    /**
     * Stays true until the first unpaused, message-free tick completes. While it is set, the map
     * spawn scans read their whole tables instead of stopping at the first entry not yet due.
     */
    boolean firstFrame;

    GameLoop(ShooterCanvas game) {
        this.game = game;
        firstFrame = true;
    }

    // Integer square root by Newton iteration, capped at 16 steps.
    int isqrt(int value) {
        // Inputs 0 and 1 both return 1. Callers that divide the result by 3 or 4 still get 0 for
        // short vectors and must check for it.
        if (value < 2) {
            return 1;
        }
        // Shift binds looser than addition, so this is (value + 1) / 2, and the update below is
        // (hi + value / hi) / 2. For 100 the steps are 50, 26, 14, 10, 10.
        int hi = value + 1 >> 1;
        int lo = 0;
        int iter = 0;
        // Integer Newton steps can settle into a two-value cycle, so lo may never equal hi: 8
        // alternates 3, 2, 3, 2. The 16-step cap ends the loop and returns whichever value it
        // holds then, which is 2 for 8.
        while (iter < 16 && lo != hi) {
            lo = hi;
            hi = hi + value / hi >> 1;
            iter++;
        }
        return hi;
    }

    /**
     * Holds this thread's monitor for the whole game.
     */
    public synchronized void run() {
        // Only feeds the every-other-tick climb of mines flagged 128. It is restarted at 1 after a
        // continue.
        int frame = 1;
        while (game.threadRunning) {
            frame++;
            // While paused the loop turns without rendering or sleeping, so nothing below runs
            // until running is set again.
            if (!game.running) {
                continue;
            }
            game.lastTick = System.currentTimeMillis();
            // Everything from here to the matching brace is skipped while the level-end message
            // plays or the game is over. The walk-off, render and sleep after it still run every
            // tick.
            if (!game.levelComplete && !game.gameOver) {
            game.aimTick++;
            // Cycles 0..9. Homing enemies flagged 4 re-aim only on the tick it is 0, once every 10
            // ticks.
            game.aimTick %= 10;
            if (game.shieldTime > 0) {
                game.shieldTime--;
            }
            // During the death sequence the player only drifts with the scroll.
            if (game.dying) {
                game.velY = 0;
                game.velX = 0;
            }
            // The view scrolls 3 world pixels per tick and the player is carried with it, so velY
            // is speed relative to the screen. Many constants below (+3, dirY 3) cancel this
            // scroll.
            game.playerY += 3 + game.velY;
            game.playerX += game.velX;
            game.scrollY += 3;
            // The player is clamped between 25 below the view top and the top of the HUD strip.
            // Hitting an edge also stops vertical motion.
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
            if (game.droneActive) {
                // This first += 3 keeps pace with the scroll. The steps below then close in on the
                // point 25 below the player by at most 3 per axis, snapping when within 3.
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
            // Player shots: span and speed are per-tick x and y velocity.
            for (game.cloudNode = game.shotList; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                game.cloudNode.col += game.cloudNode.span;
                game.cloudNode.row += game.cloudNode.speed;
            }
            // Player bombs. The low byte of span is a fuse counted down here, and the bits above
            // it count splits. Lifetime bit 256 adds half the y speed again; bit 512 drifts with
            // half the player's x velocity.
            for (game.cloudNode = game.bombs; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                game.cloudNode.row += game.cloudNode.speed + 1;
                game.cloudNode.span--;
                if ((game.cloudNode.lifetime & 256) != 0) {
                    game.cloudNode.row += game.cloudNode.speed >> 1;
                }
                if ((game.cloudNode.lifetime & 512) != 0) {
                    game.cloudNode.col += game.velX >> 1;
                }
            }
            // Enemy shots with lifetime bit 1024 steer toward the player, with x velocity held in
            // -5..5 and y in -2..8. Their age lives in the low byte of lifetime. Past 20 they
            // burst and are moved to row -26, above the view, so the bounds check below drops
            // them.
            for (game.cloudNode = game.enemyShots; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                if ((game.cloudNode.lifetime & 1024) > 0) {
                    if (game.cloudNode.col > game.playerX && game.cloudNode.span > -5) {
                        game.cloudNode.span--;
                    } else if (game.cloudNode.col < game.playerX && game.cloudNode.span < 5) {
                        game.cloudNode.span++;
                    }
                    if (game.cloudNode.row > game.playerY && game.cloudNode.speed > -2) {
                        game.cloudNode.speed--;
                    } else if (game.cloudNode.row < game.playerY && game.cloudNode.speed < 8) {
                        game.cloudNode.speed++;
                    }
                    game.cloudNode.lifetime++;
                    if ((game.cloudNode.lifetime & 255) > 20) {
                        EdgeNode burst = new EdgeNode(game, game.cloudNode.col, game.cloudNode.row, 5, 0, 0);
                        burst.right = game.explosions;
                        game.explosions = burst;
                        if (game.explosions.right != null) {
                            game.explosions.right.left = game.explosions;
                        }
                        game.cloudNode.row = -26;
                    }
                }
                game.cloudNode.col += game.cloudNode.span;
                game.cloudNode.row += game.cloudNode.speed;
            }
            // Mine shots steer like homing enemy shots but count their age every tick. At 20 in
            // the low byte they detonate in the removal pass further down.
            for (game.cloudNode = game.mineShots; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                if ((game.cloudNode.lifetime & 1024) > 0) {
                    if (game.cloudNode.col > game.playerX && game.cloudNode.span > -5) {
                        game.cloudNode.span--;
                    } else if (game.cloudNode.col < game.playerX && game.cloudNode.span < 5) {
                        game.cloudNode.span++;
                    }
                    if (game.cloudNode.row > game.playerY && game.cloudNode.speed > -2) {
                        game.cloudNode.speed--;
                    } else if (game.cloudNode.row < game.playerY && game.cloudNode.speed < 8) {
                        game.cloudNode.speed++;
                    }
                }
                game.cloudNode.col += game.cloudNode.span;
                game.cloudNode.row += game.cloudNode.speed;
                game.cloudNode.lifetime++;
            }
            // Map decoration moves down one pixel per tick, two slower than the scroll.
            for (game.cloudNode = game.scenery; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                game.cloudNode.row++;
            }
            // Wreck markers left by mines destroyed with a bomb. They fall 1 per tick and go once
            // above scrollY.
            for (game.turrets = game.wrecks; game.turrets != null; game.turrets = game.turrets.right) {
                game.turrets.speed++;
            }
            // This is the map row, in 25-pixel rows, at the bottom of the playfield above the HUD.
            // Example: scrollY 300, height 208 and HUD 16 give (300 + 208 - 16 + 25) / 25 = 20.
            short stage = (short) ((game.scrollY + game.getHeight() - game.hudImage.getHeight() + 25) / 25);
            if (game.randomInt(game.cloudImage.getHeight() >> 1) == 0) {
                game.cloudNode = new EdgeNode(game, game.randomInt(game.getWidth() + game.cloudImage.getWidth()) - game.cloudImage.getWidth(), game.scrollY + game.getHeight() - game.hudImage.getHeight() + game.cloudImage.getHeight(), 0, 0, 0);
                game.cloudNode.right = game.clouds;
                game.clouds = game.cloudNode;
                if (game.clouds.right != null) {
                    game.clouds.right.left = game.clouds;
                }
            }
            if (game.dropBomb) {
                game.dropBomb = false;
                // The bomb is centred on the 25-wide player (x + 12). The last argument packs 128
                // while cluster bombs remain, 256 for fastBombs and 512 for steeredBombs. One cluster
                // bomb is used per drop.
                game.cloudNode = new EdgeNode(game, game.playerX + 12 - game.bombImage.getHeight() / 2, game.playerY, 20, 4, (game.clusterBombs > 0 ? 128 : 0) + (game.fastBombs ? 256 : 0) + (game.steeredBombs ? 512 : 0));
                if (game.clusterBombs > 0) {
                    game.clusterBombs--;
                }
                game.cloudNode.right = game.bombs;
                game.bombs = game.cloudNode;
                if (game.bombs.right != null) {
                    game.bombs.right.left = game.bombs;
                }
            }
            // Spawning runs only when the row changes and stays below rowCount. A row skipped in
            // between isn't lost, because the scans compare with <=.
            if (stage != game.stageIndex && stage < game.rowCount) {
                game.stageIndex = stage;
                // Items are read from itemCursor in array order, so they must be sorted by their
                // row in [3]. After the first tick the scan stops at the first item not yet due.
                // [1] is the type: above 8 goes to the mine list, 8 and below to enemies.
                for (int index = game.itemCursor; index < game.items.length; index++) {
                    if (game.items[index][3] <= game.stageIndex) {
                        game.turrets = new SpawnNode(game, game.items[index]);
                        // An enemy's speed is its bottom edge. Hit boxes run from span to span +
                        // width and from speed - height to speed.
                        game.turrets.speed += game.spriteSizes[game.turrets.row][1];
                        if (game.items[index][1] > 8) {
                            game.turrets.right = game.mines;
                            game.mines = game.turrets;
                            if (game.mines.right != null) {
                                game.mines.right.left = game.mines;
                            }
                        } else {
                            // Flag 256 enemies get 16777215 lifetime, and hits on them score
                            // nothing.
                            if ((game.turrets.col & 256) > 0) {
                                game.turrets.lifetime = 0xFFFFFF;
                                game.hintsShown++;
                            }
                            game.turrets.right = game.enemies;
                            game.enemies = game.turrets;
                            if (game.enemies.right != null) {
                                game.enemies.right.left = game.enemies;
                            }
                            // The first type-8 item creates the boss record. Its lifetime is 100 ×
                            // (weaponType + 1) × firePower, halved when bossType is 1: weaponType 1
                            // and firePower 3 give 600, or 300. delay -1 means it has not come into
                            // view yet.
                            if (game.boss == null && game.items[index][1] == 8) {
                                game.boss = new SpawnNode(game, new short[]{0, 8, 16383, 16383});
                                game.boss.lifetime = 100 * (game.weaponType + 1) * game.firePower;
                                if (game.bossType == 1) {
                                    game.boss.lifetime = game.boss.lifetime >> 1;
                                }
                                game.boss.delay = -1;
                                SpawnNode chain = null;
                                // The chain under boss.right holds a fresh node for every type-8
                                // item, in reverse array order, linked through right only. The
                                // boss position shrinks to the smallest part x and the smallest
                                // part y + 25. bossPartCount is only ever added to.
                                for (int j = 0; j < game.items.length; j++) {
                                    if (game.items[j][1] == 8) {
                                        game.turrets = new SpawnNode(game, game.items[j]);
                                        game.turrets.right = chain;
                                        chain = game.turrets;
                                    }
                                }
                                game.boss.right = chain;
                                for (SpawnNode link = game.boss.right; link != null; link = link.right) {
                                    game.boss.span = Math.min(game.boss.span, link.span);
                                    game.boss.speed = Math.min(game.boss.speed, link.speed + 25);
                                    game.bossPartCount++;
                                }
                            }
                            // Each live type-8 enemy is hooked into the chain entry at the same x
                            // whose y is 25 less. This enemy's y already has its sprite height
                            // added, so the match relies on that height being 25. A chain entry's
                            // left is the live enemy, not a list back-link.
                            if (game.enemies.row == 8) {
                                for (SpawnNode link = game.boss.right; link != null; link = link.right) {
                                    if (link.span == game.enemies.span && link.speed == game.enemies.speed - 25) {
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
                // Pickups. Each triggers row is [kind, column, row], and the pickup sits at column
                // × 25, (row + 1) × 25. game.pickupIndex is the read cursor, and the same ordering rule
                // as items applies.
                for (int index = game.pickupIndex; index < game.triggers.length; index++) {
                    if (game.triggers[index][2] <= game.stageIndex) {
                        game.cloudNode = new EdgeNode(game, game.triggers[index][1] * 25, (game.triggers[index][2] + 1) * 25, game.triggers[index][0], 0, 0);
                        game.cloudNode.right = game.pickupList;
                        game.pickupList = game.cloudNode;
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
                    if (game.tiles[i][2] <= game.stageIndex) {
                        game.cloudNode = new EdgeNode(game, game.tiles[i][1] * 25 + 12 - (game.tileRects[game.themeIndex][game.tiles[i][0]][0] >> 1), game.tiles[i][2] * 25 + game.tileRects[game.themeIndex][game.tiles[i][0]][1], 0, 0, game.tiles[i][0]);
                        game.cloudNode.right = game.scenery;
                        game.scenery = game.cloudNode;
                        if (game.scenery.right != null) {
                            game.scenery.right.left = game.scenery;
                        }
                        game.sceneryIndex++;
                    } else if (!firstFrame) {
                        break;
                    }
                }
            }
            if (firstFrame) {
                firstFrame = false;
            }
            if (game.boss != null) {
                // bossHealth becomes the boss total: its own lifetime plus each spawned part's. Any
                // part not yet spawned resets the total to 1000 and freezes the boss. That also
                // guarantees every chain entry's left is non-null whenever bossAlive holds.
                game.bossHealth = game.boss.lifetime;
                boolean bossAlive = true;
                game.turrets = game.boss.right;
                while (game.turrets != null) {
                    if (game.turrets.left == null) {
                        game.bossHealth = 1000;
                        bossAlive = false;
                    } else {
                        game.bossHealth += game.turrets.left.lifetime;
                    }
                    game.turrets = game.turrets.right;
                }
                // Once the boss area is inside the view it moves 3 per tick, the scroll speed, so
                // it holds its screen place. The first time this happens, delay goes from -1 to 0
                // and the pattern starts.
                if (game.scrollY - 25 + game.getHeight() + game.hudImage.getHeight() > game.boss.speed + game.bossImage.getHeight()) {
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
                if (bossAlive && game.bossDeathTimer == 0 && game.bossPattern > 0) {
                    if (game.boss.delay == 0) {
                        if ((game.bossPattern & 1) > 0) {
                            game.boss.dirX = 1;
                            if (game.boss.span + game.bossImage.getWidth() + game.boss.dirX >= 175) {
                                game.boss.delay = 1;
                            }
                        } else if ((game.bossPattern & 4) > 0) {
                            game.boss.delay = 5;
                        } else {
                            game.boss.delay = 1;
                        }
                    } else if (game.boss.delay == 1) {
                        if ((game.bossPattern & 2) > 0) {
                            game.boss.dirY = 2;
                            if (game.scrollY + 12 + game.bossImage.getHeight() >= game.boss.speed + game.boss.dirY) {
                                game.boss.delay = 2;
                            }
                        } else {
                            game.boss.delay = 2;
                        }
                    } else if (game.boss.delay == 2) {
                        if ((game.bossPattern & 1) > 0) {
                            game.boss.dirX = -1;
                            if (game.boss.span + game.boss.dirX <= 0) {
                                game.boss.delay = 3;
                            }
                        } else {
                            game.boss.delay = 3;
                        }
                    } else if (game.boss.delay == 3) {
                        if ((game.bossPattern & 2) > 0) {
                            game.boss.dirY = 4;
                            if (game.scrollY - 25 + game.getHeight() + game.hudImage.getHeight() <= game.boss.speed + game.bossImage.getHeight() + game.boss.dirY) {
                                game.boss.delay = 0;
                            }
                        } else {
                            game.boss.delay = 0;
                        }
                    } else if (game.boss.delay == 4) {
                        // State 4 climbs 6 per tick on screen until the boss is back in view. It
                        // then starts the dive and lets the boss-part enemies fire at once (delay
                        // -1).
                        game.boss.dirY = -3;
                        if (game.scrollY - 25 + game.getHeight() + game.hudImage.getHeight() > game.boss.speed + game.bossImage.getHeight()) {
                            game.boss.delay = 5;
                            for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                                if (game.turrets.row == 8) {
                                    game.turrets.delay = -1;
                                }
                            }
                        }
                    } else if (game.boss.delay == 5) {
                        // State 5 falls 2 per tick on screen until 50 below the view. It then
                        // returns to state 4 and holds the parts' fire for 65535 ticks.
                        game.boss.dirY = 5;
                        if (game.scrollY + game.getHeight() + 50 <= game.boss.speed + 2) {
                            game.boss.delay = 4;
                            for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                                if (game.turrets.row == 8) {
                                    game.turrets.delay = 65535;
                                }
                            }
                        }
                    }
                }
                // The shift applies to the boss, every chain entry and the live enemy linked from
                // it, so their hit boxes stay aligned.
                if (bossAlive && (game.boss.dirY != 0 || game.boss.dirX != 0)) {
                    game.boss.span += game.boss.dirX;
                    game.boss.speed += game.boss.dirY;
                    for (game.turrets = game.boss.right; game.turrets != null; game.turrets = game.turrets.right) {
                        game.turrets.span += game.boss.dirX;
                        game.turrets.speed += game.boss.dirY;
                        game.turrets.left.span += game.boss.dirX;
                        game.turrets.left.speed += game.boss.dirY;
                    }
                }
                // Defeat starts 40 ticks of random explosions. Clearing the parts' col removes all
                // their behaviour flags, and every enemy shot is moved out for removal.
                if (game.bossHealth < 1 && game.bossDeathTimer == 0) {
                    game.boss.dirY = 0;
                    game.bossDeathTimer = 40;
                    for (game.turrets = game.boss.right; game.turrets != null; game.turrets = game.turrets.right) {
                        game.turrets.left.col = 0;
                    }
                    for (game.cloudNode = game.enemyShots; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                        game.cloudNode.row = -26;
                    }
                }
                if (game.bossDeathTimer > 0) {
                    game.bossDeathTimer--;
                    if (game.bossDeathTimer > 0) {
                        game.turrets = game.boss.right;
                        // Walks a random number of steps down the chain. This needs randomInt(n)
                        // below n and bossPartCount no larger than the chain, or turrets ends up
                        // null.
                        for (int steps = game.randomInt(game.bossPartCount); steps > 0; steps--) {
                            game.turrets = game.turrets.right;
                        }
                        game.cloudNode = new EdgeNode(game, game.turrets.span + game.randomInt(25), game.turrets.speed + game.randomInt(25) + 12, 5, 0, 0);
                        game.cloudNode.right = game.explosions;
                        game.explosions = game.cloudNode;
                        if (game.explosions.right != null) {
                            game.explosions.right.left = game.explosions;
                        }
                    }
                }
                // Reached on the tick bossDeathTimer counts down to 0. Every part bursts and is moved
                // to y -26, the boss record is dropped, and player fire is held 2 ticks. The 1000
                // points are skipped while dying is set.
                if (game.bossDeathTimer < 1 && game.bossHealth < 1) {
                    game.turrets = game.boss.right;
                    while (game.turrets != null) {
                        game.cloudNode = new EdgeNode(game, game.turrets.span + 12, game.turrets.speed + 12, 5, 0, 0);
                        game.cloudNode.right = game.explosions;
                        game.explosions = game.cloudNode;
                        if (game.explosions.right != null) {
                            game.explosions.right.left = game.explosions;
                        }
                        game.turrets.left.speed = -26;
                        game.turrets = game.turrets.right;
                    }
                    if (!game.dying) {
                        game.score += 1000;
                    }
                    game.boss = null;
                    game.fireCooldown = 2;
                }
            }
            for (game.turrets = game.mines; game.turrets != null; game.turrets = game.turrets.right) {
                game.turrets.delay--;
                if (game.turrets.delay <= 0) {
                    // The fire interval is 5 plus two randomInt(speed) draws. Type 11 fires 5
                    // ticks sooner, from 18 above or below its centre.
                    game.turrets.delay = 5 + game.randomInt(game.fireDelay) + game.randomInt(game.fireDelay);
                    if (game.turrets.row == 11) {
                        game.turrets.delay -= 5;
                    }
                    // 1097 is flags 1 + 8 + 64 + 1024, so any firing type shoots. Flag 1 alone
                    // keeps the straight-up default (0, -1).
                    if ((game.turrets.col & 1097) > 0) {
                        int shotY = game.turrets.speed;
                        if (game.turrets.row == 11) {
                            if (game.randomInt(2) == 0) {
                                shotY += 18;
                            } else {
                                shotY -= 18;
                            }
                        }
                        int dirX = 0;
                        int dirY = -1;
                        // Aimed shot at about 4 pixels per tick, plus 3 to ride the scroll.
                        // Example: the player 100 straight below gives isqrt(10000) / 4 = 25, so
                        // (0, 3 + 4) = (0, 7). Within about 4 pixels dist is 0 and the default
                        // stays.
                        if ((game.turrets.col & 8) > 0) {
                            int dx = game.playerX - game.turrets.span;
                            int dy = game.playerY - shotY;
                            int dist = isqrt(dx * dx + dy * dy) / 4;
                            if (dist > 0) {
                                dirX = dx / dist;
                                dirY = 3 + (dy / dist);
                                if (dirX == 0 && dirY == 0) {
                                    dirY = -1;
                                }
                            }
                        } else if ((game.turrets.col & 0x400) > 0) {
                            int dx = game.playerX - game.turrets.span;
                            int dy = game.playerY - shotY;
                            int dist = isqrt(dx * dx + dy * dy) / 4;
                            if (dist > 0) {
                                dirX = dx / dist;
                                dirY = dy / dist;
                                if (dirX == 0 && dirY == 0) {
                                    dirY = -2;
                                }
                            }
                        } else if ((game.turrets.col & 0x40) > 0) {
                            int dx = game.randomInt(19) - 9;
                            int dy = game.randomInt(19) - 9;
                            int dist = isqrt(dx * dx + dy * dy) / 3;
                            if (dist > 0 && (dx != 0 || (dy != 0 && dy != -1))) {
                                dirX = dx / dist;
                                dirY = dy / dist;
                            }
                            // timer ends in 0..8, starting at 4: ±1 from the x test and ±3 from
                            // the y test. Both tests use the shot's direction with the scroll term
                            // removed.
                            game.turrets.timer = 4;
                            if (dirX > -1) {
                                if (Math.abs(dirY - 3) / Math.max(dirX << 1, 1) < 1) {
                                    game.turrets.timer++;
                                }
                            } else if (Math.abs(dirY - 3) / Math.max(dirX << 1, 1) > -1) {
                                game.turrets.timer--;
                            }
                            if (dirY - 3 > -1) {
                                if (Math.abs(dirX) / Math.max(dirY - 3 << 1, 1) < 1) {
                                    game.turrets.timer -= 3;
                                }
                            } else if (Math.abs(dirX) / Math.max(dirY - 3 << 1, 1) > -1) {
                                game.turrets.timer += 3;
                            }
                        }
                        // A shot at exactly (0, 3) would move with the scroll and sit still on
                        // screen, so it is nudged to 2.
                        if (dirX == 0 && dirY == 3) {
                            dirY--;
                        }
                        // Spawned at the sprite's horizontal centre, half its height above the
                        // bottom edge. Only bits 512 and 1024 of the flags pass to the shot.
                        game.cloudNode = new EdgeNode(game, game.turrets.span + (game.spriteSizes[game.turrets.row][0] >> 1), shotY - (game.spriteSizes[game.turrets.row][1] >> 1), dirX, dirY, game.turrets.col & 0x600);
                        game.cloudNode.right = game.mineShots;
                        game.mineShots = game.cloudNode;
                        if (game.mineShots.right != null) {
                            game.mineShots.right.left = game.mineShots;
                        }
                    }
                }
                // Movement is in world y, against the 3-per-tick scroll. +1 drifts up the screen
                // by 2. Flag 2 adds 1 more on ticks where scrollY is a multiple of 6. Flag 4 stays
                // with the ground. Flag 128 climbs 1 every second tick.
                if ((game.turrets.col & 2) > 0) {
                    game.turrets.speed++;
                    if (game.scrollY % 6 == 0) {
                        game.turrets.speed++;
                    }
                } else if ((game.turrets.col & 4) <= 0) {
                    if ((game.turrets.col & 128) > 0) {
                        if (frame % 2 == 0) {
                            game.turrets.speed--;
                        }
                    } else {
                        game.turrets.speed++;
                    }
                }
                // Flag 16 patrols at 3 per tick, starting toward the far side of x 87.
                if ((game.turrets.col & 16) > 0) {
                    if (game.turrets.dirX == 0) {
                        game.turrets.dirX = game.turrets.span > 87 ? -3 : 3;
                    }
                    game.turrets.span += game.turrets.dirX;
                } else if ((game.turrets.col & 32) > 0) {
                    if (game.turrets.dirX == 0 && (game.turrets.span < 50 || game.turrets.span > 125)) {
                        game.turrets.dirX = game.turrets.span > 87 ? -3 : 3;
                    } else {
                        game.turrets.dirX = 0;
                    }
                    game.turrets.span += game.turrets.dirX;
                }
                // Same 0..8 timer as the spread shot, taken from the direction to the player.
                // Example: the player straight below gives 4 - 3 = 1.
                if ((game.turrets.col & 1032) > 0) {
                    game.turrets.timer = 4;
                    if (game.playerX - game.turrets.span > -1) {
                        if (Math.abs(game.playerY - game.turrets.speed) / Math.max(game.playerX - game.turrets.span << 1, 1) < 1) {
                            game.turrets.timer++;
                        }
                    } else if (Math.abs(game.playerY - game.turrets.speed) / Math.max(game.playerX - game.turrets.span << 1, 1) > -1) {
                        game.turrets.timer--;
                    }
                    if (game.playerY - game.turrets.speed > -1) {
                        if (Math.abs(game.playerX - game.turrets.span) / Math.max(game.playerY - game.turrets.speed << 1, 1) < 1) {
                            game.turrets.timer -= 3;
                        }
                    } else if (Math.abs(game.playerX - game.turrets.span) / Math.max(game.playerY - game.turrets.speed << 1, 1) > -1) {
                        game.turrets.timer += 3;
                    }
                }
            }
            for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                game.turrets.delay--;
                if (game.turrets.delay <= 0) {
                    // Enemies fire like mines, without the type-11 variants. Only bit 1024 passes
                    // to the shot.
                    game.turrets.delay = 5 + game.randomInt(game.fireDelay) + game.randomInt(game.fireDelay);
                    if ((game.turrets.col & 1097) > 0) {
                        int shotY = game.turrets.speed;
                        int dirX = 0;
                        int dirY = -1;
                        if ((game.turrets.col & 8) > 0) {
                            int dx = game.playerX - game.turrets.span;
                            int dy = game.playerY - shotY;
                            int dist = isqrt(dx * dx + dy * dy) / 4;
                            if (dist > 0) {
                                dirX = dx / dist;
                                dirY = 3 + (dy / dist);
                                // Aimed shots with no x and y 0 or 1 are turned into the
                                // straight-up default.
                                if (dirX == 0 && (dirY == 0 || dirY == 1)) {
                                    dirY = -1;
                                }
                            }
                        } else if ((game.turrets.col & 0x40) > 0) {
                            int dx = game.randomInt(19) - 9;
                            int dy = game.randomInt(19) - 9;
                            int dist = isqrt(dx * dx + dy * dy) / 3;
                            if (dist > 0 && (dx != 0 || (dy != 0 && dy != -3))) {
                                dirX = dx / dist;
                                dirY = dy / dist;
                            }
                        } else if ((game.turrets.col & 0x400) > 0) {
                            int dx = game.playerX - game.turrets.span;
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
                        game.cloudNode = new EdgeNode(game, game.turrets.span + (game.spriteSizes[game.turrets.row][0] >> 1), shotY - (game.spriteSizes[game.turrets.row][1] >> 1), dirX, dirY, game.turrets.col & 0x400);
                        game.cloudNode.right = game.enemyShots;
                        game.enemyShots = game.cloudNode;
                        if (game.enemyShots.right != null) {
                            game.enemyShots.right.left = game.enemyShots;
                        }
                    }
                }
                // Flag 256 moves 1 down per tick. Flag 2 keeps its world y. Flag 4 homes, re-aimed
                // every 10th tick with 3 added for the scroll. Flag 128 climbs 3 per tick. Others
                // climb 1, except unflagged boss parts, which move only with the boss.
                if ((game.turrets.col & 256) > 0) {
                    game.turrets.speed++;
                } else if ((game.turrets.col & 2) <= 0) {
                    if ((game.turrets.col & 4) > 0) {
                        if (game.aimTick == 0) {
                            int dx = game.playerX - game.turrets.span;
                            int dy = game.playerY - game.turrets.speed;
                            int dist = isqrt(dx * dx + dy * dy) >> 2;
                            if (dist > 0) {
                                game.turrets.dirX = dx / dist;
                                game.turrets.dirY = dy / dist;
                            } else {
                                game.turrets.dirX = 0;
                                game.turrets.dirY = -2;
                            }
                        }
                        game.turrets.span += game.turrets.dirX;
                        game.turrets.speed += game.turrets.dirY + 3;
                    } else if ((game.turrets.col & 128) > 0) {
                        game.turrets.speed -= 3;
                    } else if (game.turrets.row != 8) {
                        game.turrets.speed--;
                    }
                }
                if ((game.turrets.col & 16) > 0) {
                    if (game.turrets.span < 3) {
                        game.turrets.dirX = 4;
                    }
                    // Flag 16 bounces at 4 per tick between x 3 and the smaller of the
                    // screen-based and 172-based limits.
                    if (game.turrets.span > Math.min(game.getWidth() - (game.spriteSizes[game.turrets.row][0] >> 1), 172 - game.spriteSizes[game.turrets.row][0])) {
                        game.turrets.dirX = -4;
                    }
                    if (game.turrets.dirX == 0) {
                        game.turrets.dirX = game.randomInt(2) == 0 ? 4 : -4;
                    }
                    game.turrets.span += game.turrets.dirX;
                } else if ((game.turrets.col & 32) > 0) {
                    // Flag 32 swings around its starting x, kept in dirY. dirY flips sign every
                    // tick, and the pull of 1 applies only on positive ticks, so a swing starting
                    // at ±5 eases back and overshoots. A starting x of 0 reads as unset and
                    // restarts the swing each tick.
                    if (game.turrets.dirY == 0) {
                        game.turrets.dirY = game.turrets.span;
                        // Shift binds looser than subtraction, so this compares with (width -
                        // sprite width) / 2 and (175 - sprite width) / 2.
                        if (game.turrets.span < Math.min(game.getWidth() - game.spriteSizes[game.turrets.row][0] >> 1, 175 - game.spriteSizes[game.turrets.row][0] >> 1)) {
                            game.turrets.dirX = -5;
                        } else {
                            game.turrets.dirX = 5;
                        }
                    } else {
                        game.turrets.dirY *= -1;
                        if (game.turrets.dirY > -1) {
                            if (game.turrets.dirY < game.turrets.span) {
                                game.turrets.dirX--;
                            } else if (game.turrets.dirY > game.turrets.span) {
                                game.turrets.dirX++;
                            }
                        }
                    }
                    game.turrets.span += game.turrets.dirX;
                }
                // tileKind follows horizontal direction: 2 right, 1 none, 0 left.
                if (game.turrets.dirX > 0) {
                    game.turrets.tileKind = 2;
                } else if (game.turrets.dirX == 0) {
                    game.turrets.tileKind = 1;
                } else {
                    game.turrets.tileKind = 0;
                }
            }
            if (game.fireCooldown > 0) {
                game.fireCooldown--;
            }
            int radiusSq = 625;
            if (!game.dying) {
                // Volleys come every third tick, only while an enemy exists. During the boss blast
                // they fire only while scrollY is inside the map rows. Each spreadPatterns entry is
                // a triple: x velocity, y velocity, x offset from the player centre.
                if (game.fireCooldown == 0 && game.enemies != null && (game.bossDeathTimer == 0 || game.scrollY < game.rowCount * 25)) {
                    game.fireCooldown = 3;
                    for (int j = 0; j < game.spreadPatterns[game.weaponType].length; j += 3) {
                        // The last argument is game.firePower. The hit code below subtracts a shot's
                        // lifetime from the enemy.
                        game.cloudNode = new EdgeNode(game, game.playerX + 12 + game.spreadPatterns[game.weaponType][j + 2], game.playerY - 3, game.spreadPatterns[game.weaponType][j], game.spreadPatterns[game.weaponType][j + 1], game.firePower);
                        game.cloudNode.right = game.shotList;
                        game.shotList = game.cloudNode;
                        if (game.shotList.right != null) {
                            game.shotList.right.left = game.shotList;
                        }
                    }
                }
                for (game.cloudNode = game.pickupList; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                    // Box test first, then a circle of radius 25 (radiusSq 625).
                    if (game.playerX >= game.cloudNode.col - 25 && game.playerX <= game.cloudNode.col + 25 && game.playerY >= game.cloudNode.row - 25 && game.playerY <= game.cloudNode.row + 25) {
                        int dx = game.playerX - game.cloudNode.col;
                        int dy = game.playerY - game.cloudNode.row;
                        if (dx * dx + dy * dy < radiusSq) {
                            game.borderFlash = true;
                            game.score += 25;
                            game.playMelody(game.hiNoteMelody);
                            // span is the pickup kind. Kinds 1, 2 and 3 pick weaponType 0, 1 and
                            // 2. The same weapon adds to firePower; a different one resets it to 2.
                            if (game.cloudNode.span == 4) {
                                game.health = Math.min(100, game.health + 10);
                            } else if (game.cloudNode.span == 6) {
                                // Every enemy loses 5. Non-boss enemies at 0 or below are moved to
                                // y -25 for removal.
                                for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                                    EdgeNode burst = new EdgeNode(game, game.turrets.span + (game.spriteSizes[game.turrets.row][0] >> 1), game.turrets.speed - (game.spriteSizes[game.turrets.row][1] >> 1), 5, 0, 0);
                                    burst.right = game.explosions;
                                    game.explosions = burst;
                                    if (game.explosions.right != null) {
                                        game.explosions.right.left = game.explosions;
                                    }
                                    game.turrets.lifetime -= 5;
                                    if (game.turrets.lifetime < 1 && game.turrets.row != 8) {
                                        game.turrets.speed = -25;
                                    }
                                }
                                game.clearScreen = true;
                            } else if (game.cloudNode.span == 1) {
                                if (game.weaponType == 0) {
                                    game.firePower++;
                                } else {
                                    game.firePower = 2;
                                }
                                game.weaponType = 0;
                            } else if (game.cloudNode.span == 2) {
                                if (game.weaponType == 1) {
                                    game.firePower++;
                                } else {
                                    game.firePower = 2;
                                }
                                game.weaponType = 1;
                            } else if (game.cloudNode.span == 3) {
                                if (game.weaponType == 2) {
                                    game.firePower++;
                                } else {
                                    game.firePower = 2;
                                }
                                game.weaponType = 2;
                            } else if (game.cloudNode.span == 0) {
                                game.firePower++;
                                EdgeNode burst = new EdgeNode(game, game.playerX + 12, game.playerY - 12, 5, 0, 0);
                                burst.right = game.explosions;
                                game.explosions = burst;
                                if (game.explosions.right != null) {
                                    game.explosions.right.left = game.explosions;
                                }
                            } else if (game.cloudNode.span == 5 && game.shieldTime >= 0) {
                                game.shieldTime = 100;
                            } else if (game.cloudNode.span == 7) {
                                game.clusterBombs += 5;
                            } else if (game.cloudNode.span == 8) {
                                game.fastBombs = true;
                                game.steeredBombs = false;
                            } else if (game.cloudNode.span == 9) {
                                game.steeredBombs = true;
                                game.fastBombs = false;
                            } else if (game.cloudNode.span == 10) {
                                if (!game.droneActive) {
                                    game.droneX = game.playerX;
                                    game.droneY = game.scrollY;
                                }
                                game.droneActive = true;
                                game.droneTime = 100;
                            }
                            // Moved above the view so the removal pass drops the pickup.
                            game.cloudNode.row = -26;
                        }
                    }
                }
            }
            if (game.smartBomb) {
                game.smartBomb = false;
                for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                    for (int j = 0; j < game.spriteSizes[game.turrets.row][0] / 25; j++) {
                        for (int k = 0; k < game.spriteSizes[game.turrets.row][1] / 25; k++) {
                            EdgeNode burst = new EdgeNode(game, game.turrets.span + j * 25 + 12, game.turrets.speed - k * 25 - 12, 5, 0, 0);
                            burst.right = game.explosions;
                            game.explosions = burst;
                            if (game.explosions.right != null) {
                                game.explosions.right.left = game.explosions;
                            }
                        }
                    }
                    game.turrets.lifetime -= 5;
                    if (game.turrets.lifetime < 1 && game.turrets.row != 8) {
                        game.turrets.speed = -25;
                    }
                }
                game.clearScreen = true;
            }
            for (game.cloudNode = game.shotList; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                    // Row 1073741823 marks a spent shot. It can't hit again, and since it is far
                    // below the view the removal pass drops it. After a hit the inner loop ends,
                    // so the next shot is tested from the first enemy on.
                    if (game.cloudNode.row < 1073741823 && (game.turrets.lifetime > 0 || game.turrets.row == 8) && game.cloudNode.col >= game.turrets.span && game.cloudNode.row <= game.turrets.speed && game.cloudNode.col <= game.turrets.span + game.spriteSizes[game.turrets.row][0] && game.cloudNode.row >= game.turrets.speed - game.spriteSizes[game.turrets.row][1]) {
                        // Flag-256 enemies score nothing per hit.
                        if ((game.turrets.col & 256) == 0) {
                            game.score++;
                        }
                        EdgeNode burst = new EdgeNode(game, game.cloudNode.col, game.cloudNode.row, 5, 0, 0);
                        burst.right = game.explosions;
                        game.explosions = burst;
                        if (game.explosions.right != null) {
                            game.explosions.right.left = game.explosions;
                        }
                        game.turrets.lifetime -= game.cloudNode.lifetime;
                        // Boss parts (row 8) never die here; only the boss total ends them. Each
                        // 25-pixel cell of the sprite gets a burst, so 50 × 25 gives two.
                        if (game.turrets.lifetime < 1 && game.turrets.row != 8) {
                            game.score += 100 * (game.difficulty + 1);
                            for (int j = 0; j < game.spriteSizes[game.turrets.row][0] / 25; j++) {
                                for (int k = 0; k < game.spriteSizes[game.turrets.row][1] / 25; k++) {
                                    EdgeNode puff = new EdgeNode(game, game.turrets.span + j * 25 + 12, game.turrets.speed - k * 25 - 12, 5, 0, 0);
                                    puff.right = game.explosions;
                                    game.explosions = puff;
                                    if (game.explosions.right != null) {
                                        game.explosions.right.left = game.explosions;
                                    }
                                }
                            }
                            game.turrets.speed = -26;
                        }
                        game.cloudNode.row = 1073741823;
                        break;
                    }
                }
            }
            for (game.cloudNode = game.bombs; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                // The low byte can't be negative, so this means the fuse is exactly 0.
                if ((game.cloudNode.span & 255) <= 0) {
                    for (game.turrets = game.mines; game.turrets != null; game.turrets = game.turrets.right) {
                        if (game.cloudNode.col + game.bombImage.getHeight() / 2 >= game.turrets.span - 12 && game.cloudNode.col + game.bombImage.getHeight() / 2 <= game.turrets.span + game.spriteSizes[game.turrets.row][0] + 12 && game.cloudNode.row - (game.bombImage.getHeight() >> 1) >= game.turrets.speed - game.spriteSizes[game.turrets.row][1] - 12 && game.cloudNode.row - (game.bombImage.getHeight() >> 1) <= game.turrets.speed + 12) {
                            int dx = game.cloudNode.col + (game.bombImage.getHeight() >> 1) - (game.turrets.span + (game.spriteSizes[game.turrets.row][0] >> 1));
                            int dy = game.cloudNode.row - (game.bombImage.getHeight() >> 1) - (game.turrets.speed - (game.spriteSizes[game.turrets.row][1] >> 1));
                            // Shift binds looser than addition, so the radius is (25 + size) / 2
                            // on the larger side. A 50 × 25 mine gives 37.
                            int max = Math.max(25 + game.spriteSizes[game.turrets.row][0] >> 1, 25 + game.spriteSizes[game.turrets.row][1] >> 1);
                            if (dx * dx + dy * dy < max * max) {
                                game.turrets.lifetime = 0;
                                game.score += 100 * (game.difficulty + 1);
                                game.vibrate(50, 100, false);
                                for (int j = 0; j < game.spriteSizes[game.turrets.row][0] / 25; j++) {
                                    for (int k = 0; k < game.spriteSizes[game.turrets.row][1] / 25; k++) {
                                        EdgeNode burst = new EdgeNode(game, game.turrets.span + j * 25 + 12, game.turrets.speed - k * 25 - 12, 5, 0, 0);
                                        burst.right = game.groundExplosions;
                                        game.groundExplosions = burst;
                                        if (game.groundExplosions.right != null) {
                                            game.groundExplosions.right.left = game.groundExplosions;
                                        }
                                        // Each cell also leaves a wreck node copying the mine's
                                        // row, x and y.
                                        SpawnNode bomb = new SpawnNode(game, new short[]{0, 0, 0, 0});
                                        bomb.row = game.turrets.row;
                                        bomb.span = game.turrets.span;
                                        bomb.speed = game.turrets.speed;
                                        bomb.right = game.wrecks;
                                        game.wrecks = bomb;
                                        if (game.wrecks.right != null) {
                                            game.wrecks.right.left = game.wrecks;
                                        }
                                    }
                                }
                                game.turrets.speed = -26;
                            }
                        }
                    }
                    // The fourth argument span + 257 adds one to the split count and sets the new
                    // fuse to 1: 0x100 becomes 0x201. A bomb splits until its count reaches 2, or
                    // without limit while lifetime bit 128 is set. The new bomb starts 12 lower.
                    if (game.cloudNode.span >> 8 < 2 || (game.cloudNode.lifetime & 128) != 0) {
                        EdgeNode burst = new EdgeNode(game, game.cloudNode.col, game.cloudNode.row + 12, game.cloudNode.span + 257, game.cloudNode.speed, game.cloudNode.lifetime);
                        burst.right = game.bombs;
                        game.bombs = burst;
                        if (game.bombs.right != null) {
                            game.bombs.right.left = game.bombs;
                        }
                    }
                }
            }
            for (game.cloudNode = game.bombs; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                    // Bombs land on flag-256 enemies. The fuse is zeroed, the low 3 bits of
                    // lifetime are cleared, and the bomb is set on the enemy's top edge. The split
                    // pass above has already run this tick, so the follow-on bomb is made here,
                    // and the cleanup pass drops this one later in the same tick.
                    if ((game.turrets.col & 256) > 0 && game.cloudNode.col + game.bombImage.getHeight() / 2 >= game.turrets.span - 12 && game.cloudNode.col + game.bombImage.getHeight() / 2 <= game.turrets.span + game.spriteSizes[game.turrets.row][0] + 12 && game.cloudNode.row >= game.turrets.speed - game.spriteSizes[game.turrets.row][1] && game.cloudNode.row - (game.bombImage.getHeight() >> 1) <= game.turrets.speed + 12) {
                        game.cloudNode.span -= game.cloudNode.span & 255;
                        game.cloudNode.lifetime -= game.cloudNode.lifetime & 7;
                        game.cloudNode.row = game.turrets.speed - game.spriteSizes[game.turrets.row][1];
                        if (game.cloudNode.span >> 8 < 2) {
                            EdgeNode burst = new EdgeNode(game, game.cloudNode.col, game.cloudNode.row + 12, game.cloudNode.span + 257, game.cloudNode.speed, game.cloudNode.lifetime);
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
                for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                    // On contact the companion loses 20 + 10 × (difficulty - 1) points: 10, 20 or
                    // 30 for difficulty 0, 1 or 2. The enemy loses 20 only when no boss is up.
                    if (game.droneX >= game.turrets.span - 25 && game.droneX <= game.turrets.span + game.spriteSizes[game.turrets.row][0] && game.droneY >= game.turrets.speed - 25 && game.droneY <= game.turrets.speed + game.spriteSizes[game.turrets.row][1]) {
                        int dx = game.droneX - game.turrets.span;
                        int dy = game.droneY - game.turrets.speed;
                        int max = Math.max(12 + (game.spriteSizes[game.turrets.row][0] >> 1), 12 + (game.spriteSizes[game.turrets.row][1] >> 1));
                        if (dx * dx + dy * dy < max * max) {
                            game.redFlash = true;
                            game.droneTime -= 20 + 10 * (game.difficulty - 1);
                            game.playMelody(game.loNoteMelody);
                            game.vibrate(50, 100, false);
                            if (game.boss == null) {
                                game.turrets.lifetime -= 20;
                            }
                            if (game.turrets.lifetime < 1 && game.turrets.row != 8) {
                                for (int j = 0; j < game.spriteSizes[game.turrets.row][0] / 25; j++) {
                                    for (int k = 0; k < game.spriteSizes[game.turrets.row][1] / 25; k++) {
                                        EdgeNode burst = new EdgeNode(game, game.turrets.span + j * 25 + 12, game.turrets.speed - k * 25 - 12, 5, 0, 0);
                                        burst.right = game.explosions;
                                        game.explosions = burst;
                                        if (game.explosions.right != null) {
                                            game.explosions.right.left = game.explosions;
                                        }
                                    }
                                }
                                game.turrets.speed = -26;
                            }
                        }
                    }
                }
            }
            if (!game.dying) {
                for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                    // Contact with an enemy scores 10 unless flag 256 is set. It costs 20 + 10 ×
                    // (difficulty - 1) health unless shielded, and wears the enemy down like the
                    // companion does.
                    if (game.playerX >= game.turrets.span - 25 && game.playerX <= game.turrets.span + game.spriteSizes[game.turrets.row][0] && game.playerY >= game.turrets.speed - 25 && game.playerY <= game.turrets.speed + game.spriteSizes[game.turrets.row][1]) {
                        int dx = game.playerX - game.turrets.span;
                        int dy = game.playerY - game.turrets.speed;
                        int max = Math.max(12 + (game.spriteSizes[game.turrets.row][0] >> 1), 12 + (game.spriteSizes[game.turrets.row][1] >> 1));
                        if (dx * dx + dy * dy < max * max) {
                            game.redFlash = true;
                            if ((game.turrets.col & 256) == 0) {
                                game.score += 10;
                            }
                            if (game.shieldTime == 0) {
                                game.health -= 20 + 10 * (game.difficulty - 1);
                                game.playMelody(game.loNoteMelody);
                            }
                            game.vibrate(50, 100, false);
                            if (game.boss == null) {
                                game.turrets.lifetime -= 20;
                            }
                            if (game.turrets.lifetime < 1 && game.turrets.row != 8) {
                                for (int j = 0; j < game.spriteSizes[game.turrets.row][0] / 25; j++) {
                                    for (int k = 0; k < game.spriteSizes[game.turrets.row][1] / 25; k++) {
                                        EdgeNode burst = new EdgeNode(game, game.turrets.span + j * 25 + 12, game.turrets.speed - k * 25 - 12, 5, 0, 0);
                                        burst.right = game.explosions;
                                        game.explosions = burst;
                                        if (game.explosions.right != null) {
                                            game.explosions.right.left = game.explosions;
                                        }
                                    }
                                }
                                game.playMelody(game.loNoteMelody);
                                game.turrets.speed = -26;
                            }
                        }
                    }
                }
                if (game.droneActive && game.droneTime > 0) {
                    for (game.cloudNode = game.enemyShots; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                        if (game.cloudNode.col >= game.droneX && game.cloudNode.col <= game.droneX + 25 && game.cloudNode.row <= game.droneY && game.cloudNode.row >= game.droneY - 25) {
                            game.redFlash = true;
                            game.cloudNode.row = -26;
                            game.vibrate(50, 100, false);
                            game.droneTime -= 10 + 5 * (game.difficulty - 1);
                            game.playMelody(game.loNoteMelody);
                        }
                    }
                }
                // The player box runs from playerX to +25 and from playerY - 25 to playerY. A
                // homing shot bursts on hit, and damage is 10 + 5 × (difficulty - 1).
                for (game.cloudNode = game.enemyShots; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                    if (game.cloudNode.col >= game.playerX && game.cloudNode.col <= game.playerX + 25 && game.cloudNode.row <= game.playerY && game.cloudNode.row >= game.playerY - 25) {
                        if ((game.cloudNode.lifetime & 1024) > 0) {
                            EdgeNode burst = new EdgeNode(game, game.cloudNode.col, game.cloudNode.row, 5, 0, 0);
                            burst.right = game.explosions;
                            game.explosions = burst;
                            if (game.explosions.right != null) {
                                game.explosions.right.left = game.explosions;
                            }
                        }
                        game.redFlash = true;
                        game.cloudNode.row = -26;
                        game.vibrate(50, 100, false);
                        if (game.shieldTime == 0) {
                            game.health -= 10 + 5 * (game.difficulty - 1);
                            game.playMelody(game.loNoteMelody);
                        }
                    }
                }
                // Mine shots only hurt on the tick they reach age 20, which is when the removal
                // pass below detonates them. The hit is a radius of 25 from the blast point.
                for (game.cloudNode = game.mineShots; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                    if ((game.cloudNode.lifetime & 255) >= 20 && game.cloudNode.col >= game.playerX - 12 && game.cloudNode.col <= game.playerX + 25 + 12 && game.cloudNode.row <= game.playerY + 12 && game.cloudNode.row >= game.playerY - 25 - 12) {
                        game.redFlash = true;
                        int dx = game.cloudNode.col - 12 - game.playerX;
                        int dy = game.cloudNode.row + 12 - game.playerY;
                        if (dx * dx + dy * dy <= radiusSq) {
                            game.vibrate(50, 100, false);
                            if (game.shieldTime == 0) {
                                game.health -= 10 + 5 * (game.difficulty - 1);
                                game.playMelody(game.loNoteMelody);
                            }
                        }
                    }
                }
                // A worn-out companion bursts and goes.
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
            // Removal passes. Unlinking leaves the node's own right pointer untouched, so the
            // for-loop still steps on to the next node. A list head must keep left null, and every
            // insert above keeps that by fixing the old head's left.
            for (game.cloudNode = game.shotList; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                if (game.cloudNode.row > game.scrollY + game.getHeight()) {
                    if (game.cloudNode == game.shotList) {
                        if (game.cloudNode.right != null) {
                            game.shotList = game.cloudNode.right;
                            game.shotList.left = null;
                        } else {
                            game.shotList = null;
                        }
                    } else if (game.cloudNode.right == null) {
                        game.cloudNode.left.right = null;
                    } else {
                        game.cloudNode.left.right = game.cloudNode.right;
                        game.cloudNode.right.left = game.cloudNode.left;
                    }
                }
            }
            // Mine shots at age 20 detonate and are always removed. With bit 512 they split into
            // four enemy shots at 5 per tick right, up, left and down. Each has 3 added for the
            // scroll, giving y velocities 3, -2, 3, 8.
            for (game.cloudNode = game.mineShots; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                if ((game.cloudNode.lifetime & 255) >= 20) {
                    EdgeNode burst = new EdgeNode(game, game.cloudNode.col, game.cloudNode.row, 5, 1, 0);
                    burst.right = game.explosions;
                    game.explosions = burst;
                    if (game.explosions.right != null) {
                        game.explosions.right.left = game.explosions;
                    }
                    if ((game.cloudNode.lifetime & 512) != 0) {
                        int[] offsets = {5, 0, 0, -5, -5, 0, 0, 5};
                        for (int j = 0; j < 8; j += 2) {
                            EdgeNode puff = new EdgeNode(game, game.cloudNode.col, game.cloudNode.row, offsets[j], offsets[j + 1] + 3, 0);
                            puff.right = game.enemyShots;
                            game.enemyShots = puff;
                            if (game.enemyShots.right != null) {
                                game.enemyShots.right.left = game.enemyShots;
                            }
                        }
                    }
                    if (game.cloudNode == game.mineShots) {
                        if (game.cloudNode.right != null) {
                            game.mineShots = game.cloudNode.right;
                            game.mineShots.left = null;
                        } else {
                            game.mineShots = null;
                        }
                    } else if (game.cloudNode.right == null) {
                        game.cloudNode.left.right = null;
                    } else {
                        game.cloudNode.left.right = game.cloudNode.right;
                        game.cloudNode.right.left = game.cloudNode.left;
                    }
                }
            }
            // A bomb whose fuse is at 0, or that is past the playfield bottom, leaves an explosion
            // and is removed.
            for (game.cloudNode = game.bombs; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                if ((game.cloudNode.span & 255) <= 0 || game.cloudNode.row > game.scrollY + 25 + game.getHeight() - game.hudImage.getHeight()) {
                    EdgeNode burst = new EdgeNode(game, game.cloudNode.col + (game.bombImage.getHeight() >> 1), game.cloudNode.row - (game.bombImage.getHeight() >> 1), 5, 0, 0);
                    burst.right = game.groundExplosions;
                    game.groundExplosions = burst;
                    if (game.groundExplosions.right != null) {
                        game.groundExplosions.right.left = game.groundExplosions;
                    }
                    if (game.cloudNode == game.bombs) {
                        if (game.cloudNode.right != null) {
                            game.bombs = game.cloudNode.right;
                            game.bombs.left = null;
                        } else {
                            game.bombs = null;
                        }
                    } else if (game.cloudNode.right == null) {
                        game.cloudNode.left.right = null;
                    } else {
                        game.cloudNode.left.right = game.cloudNode.right;
                        game.cloudNode.right.left = game.cloudNode.left;
                    }
                }
            }
            for (game.cloudNode = game.enemyShots; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                // Negation binds before the shift, so this is (-width) >> 1, which rounds down:
                // -25 gives -13.
                if (game.cloudNode.row < game.scrollY - (game.enemyShotImage.getHeight() >> 1) || game.cloudNode.row > game.scrollY + game.getHeight() + (game.enemyShotImage.getHeight() >> 1) || game.cloudNode.col < -game.enemyShotImage.getWidth() >> 1 || game.cloudNode.col > Math.min(game.getWidth(), 175) + (game.enemyShotImage.getWidth() >> 1)) {
                    if (game.cloudNode == game.enemyShots) {
                        if (game.cloudNode.right != null) {
                            game.enemyShots = game.cloudNode.right;
                            game.enemyShots.left = null;
                        } else {
                            game.enemyShots = null;
                        }
                    } else if (game.cloudNode.right == null) {
                        game.cloudNode.left.right = null;
                    } else {
                        game.cloudNode.left.right = game.cloudNode.right;
                        game.cloudNode.right.left = game.cloudNode.left;
                    }
                }
            }
            for (game.turrets = game.enemies; game.turrets != null; game.turrets = game.turrets.right) {
                if (game.turrets.speed < game.scrollY) {
                    if (game.turrets == game.enemies) {
                        if (game.turrets.right != null) {
                            game.enemies = game.turrets.right;
                            game.enemies.left = null;
                        } else {
                            game.enemies = null;
                        }
                    } else if (game.turrets.right == null) {
                        game.turrets.left.right = null;
                    } else {
                        game.turrets.left.right = game.turrets.right;
                        game.turrets.right.left = game.turrets.left;
                    }
                }
            }
            for (game.turrets = game.mines; game.turrets != null; game.turrets = game.turrets.right) {
                if (game.turrets.speed < game.scrollY) {
                    if (game.turrets == game.mines) {
                        if (game.turrets.right != null) {
                            game.mines = game.turrets.right;
                            game.mines.left = null;
                        } else {
                            game.mines = null;
                        }
                    } else if (game.turrets.right == null) {
                        game.turrets.left.right = null;
                    } else {
                        game.turrets.left.right = game.turrets.right;
                        game.turrets.right.left = game.turrets.left;
                    }
                }
            }
            for (game.cloudNode = game.pickupList; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                if (game.cloudNode.row < game.scrollY) {
                    if (game.cloudNode == game.pickupList) {
                        if (game.cloudNode.right != null) {
                            game.pickupList = game.cloudNode.right;
                            game.pickupList.left = null;
                        } else {
                            game.pickupList = null;
                        }
                    } else if (game.cloudNode.right == null) {
                        game.cloudNode.left.right = null;
                    } else {
                        game.cloudNode.left.right = game.cloudNode.right;
                        game.cloudNode.right.left = game.cloudNode.left;
                    }
                }
            }
            for (game.cloudNode = game.scenery; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                if (game.cloudNode.row < game.scrollY) {
                    if (game.cloudNode == game.scenery) {
                        if (game.cloudNode.right != null) {
                            game.scenery = game.cloudNode.right;
                            game.scenery.left = null;
                        } else {
                            game.scenery = null;
                        }
                    } else if (game.cloudNode.right == null) {
                        game.cloudNode.left.right = null;
                    } else {
                        game.cloudNode.left.right = game.cloudNode.right;
                        game.cloudNode.right.left = game.cloudNode.left;
                    }
                }
            }
            // Explosion nodes count span down each tick. They go once it drops below 0, or when
            // above y -25.
            for (game.cloudNode = game.explosions; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                game.cloudNode.span--;
                if (game.cloudNode.span < 0 || game.cloudNode.row < -25) {
                    if (game.cloudNode == game.explosions) {
                        if (game.cloudNode.right != null) {
                            game.explosions = game.cloudNode.right;
                            game.explosions.left = null;
                        } else {
                            game.explosions = null;
                        }
                    } else if (game.cloudNode.right == null) {
                        game.cloudNode.left.right = null;
                    } else {
                        game.cloudNode.left.right = game.cloudNode.right;
                        game.cloudNode.right.left = game.cloudNode.left;
                    }
                }
            }
            for (game.cloudNode = game.groundExplosions; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                game.cloudNode.span--;
                if (game.cloudNode.span < 0 || game.cloudNode.row < -25) {
                    if (game.cloudNode == game.groundExplosions) {
                        if (game.cloudNode.right != null) {
                            game.groundExplosions = game.cloudNode.right;
                            game.groundExplosions.left = null;
                        } else {
                            game.groundExplosions = null;
                        }
                    } else if (game.cloudNode.right == null) {
                        game.cloudNode.left.right = null;
                    } else {
                        game.cloudNode.left.right = game.cloudNode.right;
                        game.cloudNode.right.left = game.cloudNode.left;
                    }
                }
            }
            for (game.cloudNode = game.clouds; game.cloudNode != null; game.cloudNode = game.cloudNode.right) {
                if (game.cloudNode.row < game.scrollY) {
                    if (game.cloudNode == game.clouds) {
                        if (game.cloudNode.right != null) {
                            game.clouds = game.cloudNode.right;
                            game.clouds.left = null;
                        } else {
                            game.clouds = null;
                        }
                    } else if (game.cloudNode.right == null) {
                        game.cloudNode.left.right = null;
                    } else {
                        game.cloudNode.left.right = game.cloudNode.right;
                        game.cloudNode.right.left = game.cloudNode.left;
                    }
                }
            }
            for (game.turrets = game.wrecks; game.turrets != null; game.turrets = game.turrets.right) {
                if (game.turrets.speed < game.scrollY) {
                    if (game.turrets == game.wrecks) {
                        if (game.turrets.right != null) {
                            game.wrecks = game.turrets.right;
                            game.wrecks.left = null;
                        } else {
                            game.wrecks = null;
                        }
                    } else if (game.turrets.right == null) {
                        game.turrets.left.right = null;
                    } else {
                        game.turrets.left.right = game.turrets.right;
                        game.turrets.right.left = game.turrets.left;
                    }
                }
            }
            // Level cleared: nothing hostile or exploding is left, and the map has scrolled past
            // its rows or run out of items. Leftover enemy shots are dropped and the walk-off
            // begins.
            if (game.enemies == null && game.mines == null && game.explosions == null && game.groundExplosions == null && game.shotList == null && game.bombs == null && (game.rowCount * 25 < game.scrollY || game.itemCursor >= game.items.length) && !game.dying) {
                game.enemyShots = null;
                game.mineShots = null;
                game.levelComplete = true;
                game.playMelody(game.winMelody);
            }
            if (game.skipLevel) {
                game.enemyShots = null;
                game.mineShots = null;
                game.levelComplete = true;
                game.playMelody(game.winMelody);
                // Puts the player past the exit line, so the walk-off below ends on this same
                // tick.
                game.playerY = game.scrollY + game.getHeight() * 2 + 25;
            }
            if (game.dying) {
                game.burstDelay--;
                // Two ticks pass between bursts. The last one sets a 50-tick wait before the
                // continue or game over.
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
                if (game.burstDelay <= 0 && game.deathFrames == 0) {
                    if (game.continues > 0) {
                        // Restarts the tick count used by the every-other-tick climb.
                        frame = 1;
                        game.resetGame();
                        // After resetGame, pickups on row 0 are applied directly: kind 0 adds
                        // fire power, and 2 and 3 set weaponType 1 and 2.
                        for (int j = 0; j < game.triggers.length; j++) {
                            if (game.triggers[j][2] == 0) {
                                if (game.triggers[j][0] == 0) {
                                    game.firePower++;
                                } else if (game.triggers[j][0] == 2) {
                                    game.weaponType = 1;
                                } else if (game.triggers[j][0] == 3) {
                                    game.weaponType = 2;
                                }
                            }
                        }
                        game.clouds = null;
                        // Refills the sky one pixel row at a time, from the HUD height to a
                        // cloud's height past the playfield bottom.
                        for (int j = 0 + game.hudImage.getHeight(); j < game.getHeight() - game.hudImage.getHeight() + game.cloudImage.getHeight(); j++) {
                            if (game.randomInt(game.cloudImage.getHeight() >> 1) == 0) {
                                game.cloudNode = new EdgeNode(game, game.randomInt(game.getWidth() + game.cloudImage.getWidth()) - game.cloudImage.getWidth(), j, 0, 0, 0);
                                game.cloudNode.right = game.clouds;
                                game.clouds = game.cloudNode;
                                if (game.clouds.right != null) {
                                    game.clouds.right.left = game.clouds;
                                }
                            }
                        }
                    } else {
                        // With no continues left, graphics are released before the listener is
                        // told the game is over.
                        game.hideNotify();
                        game.releaseImages();
                        game.commandListener.commandAction(game.gameOverCommand, game.self);
                    }
                }
            }
                }

            // Scrolling has stopped, so the player moves down 6 per tick. Once 25 past the view
            // bottom, the loop stops itself, waits 300 ms and reports level complete.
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
                    game.commandListener.commandAction(game.levelCompleteCommand, game.self);
                }
            }
            ShooterCanvas.render(game, null);
            // Sleeps only while still running. Each tick lasts at least 100 ms, so there are at
            // most about 10 ticks a second.
            if (game.threadRunning) {
                try {
                    ShooterCanvas.gameThread(game);
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }
            }
        }
    }
}
