/*
 * Timed pickup sprite that expires when its lifetime runs out or when it touches the hero. A touch
 * adds eight seconds to the round timer, capped at the level's limit, and plays a sound if sound
 * is on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BonusItem extends Sprite {

	private int lifetime;
	/**
	 * Shared by every instance; loadBonusImage must run before any BonusItem is built, since the
	 * constructor assigns this image.
	 */
	private static Image bonusImage;
	private GameEngine game;
	private GameController screen;

	public BonusItem(GameEngine game, GameController screen) {
		this.game = game;
		this.screen = screen;

		// Milliseconds, from 7000 up to 14999.
		lifetime = 7000 + GameEngine.randomInt(8000);
		setImage(bonusImage);
		setLayer(1);
	}

	public static void loadBonusImage() {
		try {
			bonusImage = Image.createImage("/bonus.png");
		} catch (Exception e) {
			Log.log("Error loading bonus image - " + e);
		}
	}

	public void paint(Graphics g, int x, int y) {
		super.paint(g, x, y - getHeight() / 2);
	}

	public void update(long elapsed) {
		// Update lifetime
		lifetime -= elapsed;
		if (lifetime <= 0) {
			expired = true;
		}

		// Hero hit?
		if (game.estimateDistance(this, game.player) < (getWidth() + game.player.getWidth()) / 2 << 8) {
			game.timeLeft += 8000;
			if (game.timeLeft >= GameEngine.timeLimits[game.level.getLevel()] * 1000) game.timeLeft = GameEngine.timeLimits[game.level.getLevel()] * 1000;
			expired = true;
			if (screen.soundEnabled) {
				screen.sound.play(1, 1);
			}
		}
	}
}
