/*
 * Policeman chaser backed by a static 4-by-3 image table shared by all instances. loadImages fills
 * it only when absent and releaseImages drops it, so loading must come before construction.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class PolicemanMob extends ChaserSprite {
	private static Image policemanImages[][];

	public PolicemanMob(GameEngine game, GameMap level) {
		super(game, game.screen, level, policemanImages);
	}

	public static void loadImages() {
	    if (policemanImages == null) {
	        policemanImages = new Image[4][3];
	        WalkingSprite.loadImages("/mobs/policeman.bin", 9, policemanImages);
	    }
	}

	public static void releaseImages() {
		policemanImages = null;
	}
}
