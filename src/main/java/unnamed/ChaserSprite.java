/*
 * A walking sprite that patrols the map's route nodes and cuts the chain of walkers that follow
 * the player when it touches one. updateAi steers toward the current node by setting direction
 * flags, and on arrival it picks the next or previous node. update runs the base movement first.
 * Then, unless a linked walker has overlay index 1 or the game's sequence is complete, it tests
 * each linked walker in order for overlap. setRoute places the sprite and picks its first
 * direction, and it must run before updateAi relies on the route.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ChaserSprite extends WalkingSprite {

    private Image[][] images;
    private int route;
    /**
     * A value of 0 walks forward with nextNode and 1 walks back with previousNode; 1 - direction
     * only swaps between these two values.
     */
    private int direction;
    private GameController gameState;

    public ChaserSprite(GameEngine engine, GameController gameState, GameMap map, Image[][] images) {
        super(engine, map, images);
        this.gameState = gameState;
        this.images = images;
        this.ringVisible = false;
    }

    public void updateAi(long elapsed) {
        boolean moving = false;
        // All four flags are cleared on each call, so the sprite stands still unless a flag is set
        // again below.
        this.goDown = false;
        this.goUp = false;
        this.goRight = false;
        this.goLeft = false;
        int[] node = this.map.getRouteNode(this.route);
        int targetX = node[0];
        int targetY = node[1];
        // positions are fixed-point values with 8 fractional bits
        int distanceX = Math.abs((targetX << 8) - this.getX());
        int distanceY = Math.abs((targetY << 8) - this.getY());
        boolean arrived = false;
        // The step speed is the arrival tolerance on both axes. For example, with a speed of 768
        // (3 pixels), a node 2 pixels away gives a distance of 512 and counts as reached.
        if (distanceX <= this.speed && distanceY <= this.speed) {
            arrived = true;
        }

        if (arrived) {
            // occasionally reverse the walking direction along the route
            if (GameEngine.randomInt(4) == 0) {
                // The reversal happens before the next node is chosen, so it takes effect at this
                // very node.
                this.direction = 1 - this.direction;
            }

            if (this.direction == 0) {
                this.route = this.map.nextNode(this.route);
            } else {
                this.route = this.map.previousNode(this.route);
            }
        } else {
            moving = true;
        }

        if (moving) {
            // Each axis is steered on its own, so the sprite moves diagonally when both axes are
            // off. An axis flagged as blocked gets no flag, however far the target is.
            if (distanceX > this.speed) {
                if (!this.blockedHorizontally) {
                    if (this.getX() > (targetX << 8)) {
                        this.goLeft = true;
                    } else if (this.getX() < (targetX << 8)) {
                        this.goRight = true;
                    }
                }
            }

            if (distanceY > this.speed) {
                if (!this.blockedVertically) {
                    if (this.getY() > (targetY << 8)) {
                        this.goUp = true;
                    } else if (this.getY() < (targetY << 8)) {
                        this.goDown = true;
                    }
                }
            }
        }

    }

    public void update(long elapsed) {
        super.update(elapsed);
        boolean hasOverlay = false;
        WalkingSprite follower = this.game.player.linkedSprite;

        int index;
        // Finding a walker with overlay index 1 sets hasOverlay and ends the loop by nulling
        // follower. In that case no collision check runs this frame.
        while (follower != null) {
            if (((Walker) follower).getOverlayIndex() == 1) {
                hasOverlay = true;
                follower = null;
            } else {
                follower = follower.linkedSprite;
            }
        }

        if (!hasOverlay) {
            if (!this.game.sequenceComplete) {
                follower = this.game.player.linkedSprite;
                index = 0;

                // index counts the walkers ahead of the one that is hit and becomes
                // sequenceProgress. For example, a hit on the third walker stores 2.
                while (follower != null) {
                    // The radii are shifted left by 8 to match the fixed-point positions. Overlap
                    // means the estimated distance is below the sum of the two radii.
                    if (this.game.estimateDistance(this, follower) < (this.getRadius() << 8) + (follower.getRadius() << 8)) {
                        // cut the chain here and send every following walker back to the route
                        follower.target.linkedSprite = null;

                        // This loop leaves follower null, which also ends the outer loop, so at
                        // most one cut happens per update.
                        while (follower != null) {
                            follower.target = null;
                            int route = this.map.nearestRoute(follower.getX() >> 8, follower.getY() >> 8);
                            ((Walker) follower).resetTo(route);
                            ((Walker) follower).setFrameDuration(250);
                            // The next link is read before it is cleared, because clearing it
                            // first would lose the rest of the chain.
                            WalkingSprite next = follower.linkedSprite;
                            follower.linkedSprite = null;
                            follower = next;
                        }

                        this.game.sequenceProgress = index;
                        if (this.gameState.soundEnabled) {
                            this.gameState.sound.play(2, 1);
                        }
                    } else {
                        follower = follower.linkedSprite;
                        ++index;
                    }
                }
            }
        }

    }

    /**
     * Places the sprite on the node's coordinates through setup and picks a random starting
     * direction.
     */
    public void setRoute(int route) {
        this.route = route;
        int[] node = this.map.getRouteNode(this.route);
        this.setup(node[0], node[1], 0, this.images);
        this.direction = GameEngine.randomInt(2);
    }
}
