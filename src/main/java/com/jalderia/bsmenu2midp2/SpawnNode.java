package com.jalderia.bsmenu2midp2;

class SpawnNode {

    private final ShooterCanvas owner;
    SpawnNode left;
    SpawnNode right;
    int col, row;
    int span, speed;
    int lifetime = 5;
    int dirX;
    int dirY;
    int delay;
    byte timer = 1;
    byte tileKind = 7;

    public SpawnNode(ShooterCanvas owner, short data[]) {
        this.owner = owner;
        left = right = null;

        col = data[0];
        row = data[1];

        // Centres a sprite of width w on a 25-pixel cell, so w 35 at cell 2 gives 50-5=45.
        span = data[2] * 25 - (owner.spriteSizes[row][0] - 25 >> 1);
        speed = data[3] * 25;
        delay = 5 + owner.randomInt(owner.fireDelay) + owner.randomInt(owner.fireDelay);
    }
}
