/*
 * Mutable pair of direction index and distance returned by Angles.directionOf.
 */
package unnamed;

public class Heading {

    public int direction;
    public int distance;

    public Heading(int direction, int distance) {
        this.direction = direction;
        this.distance = distance;
    }
}
