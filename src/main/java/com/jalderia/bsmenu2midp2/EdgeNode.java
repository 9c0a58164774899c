/*
 * Stores a node's position, span, speed and lifetime for its owning ShooterCanvas, with left and
 * right links that start null for the caller to join.
 */
package com.jalderia.bsmenu2midp2;

class EdgeNode {

    private final ShooterCanvas owner;
    EdgeNode left;
    EdgeNode right;
    int x;
    int y;
    int span;
    int speed;
    int lifetime;

    public EdgeNode(ShooterCanvas owner, int x, int y, int span, int speed, int lifetime) {
        this.owner = owner;
        left = right = null;
        this.x = x;
        this.y = y;
        this.span = span;
        this.speed = speed;
        this.lifetime = lifetime;
    }
}
