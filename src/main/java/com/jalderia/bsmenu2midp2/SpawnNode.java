/*
 * Creates a linked node from a short record of flags, type and cell coordinates, with a randomised
 * delay.
 */
package com.jalderia.bsmenu2midp2;

class SpawnNode {

    private final ShooterCanvas owner;
    SpawnNode left;
    SpawnNode right;
    int flags, type;
    int x, y;
    int health = 5;
    int dirX;
    int dirY;
    int delay;
    byte gunFrame = 1;
    byte frame = 7;

    public SpawnNode(ShooterCanvas owner, short data[]) {
        this.owner = owner;
        left = right = null;

        flags = data[0];
        type = data[1];

        // Centres the type's sprite width on a 25-pixel column: column 2 with width 35 gives 50 -
        // 5 = 45.
        x = data[2] * 25 - (owner.spriteSizes[type][0] - 25 >> 1);
        y = data[3] * 25;
        delay = 5 + owner.randomInt(owner.fireDelay) + owner.randomInt(owner.fireDelay);
    }
}
