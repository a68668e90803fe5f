package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
	public boolean finished = false;
	public Image bonusImages[];
	public int totalScore;
	public int heroIndex;

	// ====================================================
	// LEVEL PARAMETER TABLES
	// ====================================================

	// Maximum number of collectible "bonuses" on screen per level.
	// Index = level number (0-9).
	// Used in: updateBonuses()
	private static final int bonusLimits[] = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

	// Minimum and maximum length of the bonus SEQUENCE the player must collect.
	// Index = level number (0-9).
	// Each entry { min, max } — the length is chosen randomly between min and max.
	// Used in: chooseSequence()
	public static final int pathLengthRanges[][] = {{2, 2}, {2, 2}, {2, 3}, {3, 3}, {3, 3}, {3, 4}, {4, 4}, {4, 4}, {4, 5}, {5, 5}};

	// How many DIFFERENT item types (out of 12) are active per level.
	// Index = level number.
	// Used in: loadLevel() to fill the bonusTypes[] pool.
	// Independent from pathLengthRanges.
	public static final int bonusTypeCounts[] = {2, 2, 2, 3, 3, 3, 4, 4, 4, 4};

	// Maximum total number of moving sprites on screen per level.
	// Index = level number. Each entry is the max for that level.
	// Used in: update() via updateSprites(), loadLevel().
	public static final int maxSprites[] = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6};

	// Time limit for each level, in SECONDS.
	public static final int timeLimits[] = {50, 70, 90, 110, 140, 170, 200, 240, 280, 350};

	// Score target required to complete the level (otherwise game-over).
	public static final int targetScores[] = {30, 50, 70, 100, 130, 160, 190, 230, 270, 300};

	// No limit placeholder
	public static int noLimit = Integer.MAX_VALUE;
	public static int defaultLimit = noLimit;

	// Chaser types introduced per level (index = level number 0-9).
	private static final int chaserTypes[][] = {{0, 0}, {0, 0, 1}, {0, 1, 1}, {2, 1}, {2, 1, 1}, {2, 1, 1}, {2, 3}, {3}, {3}, {3, 3}};

	// The two route nodes between which the skater rides, per level.
	private static final int skaterNodes[][] = {{0, 1}, {0, 1}, {0, 1}, {0, 3}, {28, 14}, {18, 2}, {15, 17}, {0, 1}, {0, 1}, {0, 1}};

	// ====================================================
	// INSTANCE VARIABLES
	// ====================================================

	// The bonus sequence the player must collect, filled by chooseSequence().
	// Its length is set by pathLengthRanges[level] above. Values are taken from bonusTypes[].
	private int collectSequence[];
	/**
	 * Milliseconds; timeLimits holds seconds, hence the * 1000 wherever they meet.
	 */
	public long timeLeft;
	public boolean blinkOn, sequenceComplete;
	private int blinkTimer, sequenceTimer;
	public int sequenceProgress;

	private int spawnCooldown;

	private Image iconImages[];

	public Image barImage;

	private Image[] digitImages;

	public int levelsCompleted;

	// Unit steps { dx, dy } for the four directions: up, right, down, left.
	public static final int directions[][] = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

	public boolean levelActive;

	// Round state: 0 while playing, 3 while the remaining time is converted to score.
	private int state;

	/**
	 * Seeded from the clock, so each run gets different sequences and spawns.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	public Viewport camera;
	private MainCanvas keyInput;
	public GameController screen;

	public Hero player;
	public Vector mobiles;
	public GameMap level;

	public int score;

	// When true, mobs in range can be collected into the player's chain.
	public boolean collectingEnabled;

	// Pool of item-type indices (0..11) that the current level uses.
	// Chosen randomly during loadLevel().
	// "Bonuses" that mobs carry are picked from this pool whenever a new mob spawns.
	// The ACTUAL collection sequence the player must perform is in collectSequence.
	private int bonusTypes[];

	private Image activePadImage;
	private Image okPadImage;

	private Vector fallingItems;
	private Vector bonusItems;
	private Vector hazards;

	public GameEngine(GameController screen, MainCanvas keyInput) {
		this.screen = screen;
		this.keyInput = keyInput;
		collectingEnabled = false;

		try {
			barImage = Image.createImage("/ui/bar.png");
			iconImages = new Image[12];

			// 5 bonus images
			bonusImages = new Image[5];
			byte[] palette = ImageFactory.loadPalette("/ui/bonuses.bin", bonusImages.length);
			for (int i = 0; i < bonusImages.length; i++) {
				SpriteData sprite = ImageFactory.loadSprite("/ui/bonuses.bin", i);
				bonusImages[i] = ImageFactory.buildPngImage(palette, sprite.rows, sprite.transparentIndex, 0);
			}

			activePadImage = Image.createImage("/ui/activePad.png");
			okPadImage = Image.createImage("/ui/okPad.png");
		} catch (Exception e) {
			Log.log("Error loading engine images: " + e);
		}

		// The bonus image is static and loaded here, before any BonusItem is built.
		BonusItem.loadBonusImage();

		Sign.loadImages(0);
		Sign.loadImages(1);

		level = new GameMap(this);
		camera = new Viewport(level);

		// The view height leaves room for the HUD bar along the bottom of the 176x208 screen.
		camera.setBounds(0, 0, 176, 208 - barImage.getHeight());
		// Camera positions use the same 8-bit fixed point as sprites.
		camera.centerOn(camera.getWidth() / 2 << 8, camera.getHeight() / 2 << 8);

		levelActive = false;

		digitImages = new Image[10];
		byte[] palette = ImageFactory.loadPalette("/ui/digits.bin", digitImages.length);
		for (int i = 0; i < digitImages.length; i++) {
			SpriteData sprite = ImageFactory.loadSprite("/ui/digits.bin", i);
			digitImages[i] = ImageFactory.buildPngImage(palette, sprite.rows, sprite.transparentIndex, 0);
		}

		heroIndex = 0;
	}

	public void startSound() {
		if (screen.soundEnabled) {
			screen.sound.start();
		}
	}

	public void stopSound() {
		if (screen.soundEnabled) {
			screen.sound.stop();
		}
	}

	// Called by main game loop every frame.
	public void update(long elapsed) {
		// Game logic runs only in screen state 5; the camera update and view culling below run in
		// every state.
		if (screen.state == 5) {
			switch (state) {
			case 0:
				// If all bonuses collected, start countdown
				if (sequenceComplete) {

					// Do blinking sequence
					blinkTimer += elapsed;
					sequenceTimer += elapsed;
					if (blinkTimer >= 250) {
						blinkOn = !blinkOn;
						blinkTimer = 0;
					}

					// After 3000 ms of blinking (12 toggles at 250 ms), pending signs are dropped,
					// the chain is paid out and a new sequence begins.
					if (sequenceTimer >= 3000) {
						// Remove falling items
						fallingItems.setSize(0);

						// Phase over → collapse chain & award score
						sequenceComplete = false;
						sequenceProgress = 0;

						// Traverse the chain (head is player.linkedSprite) and compute points.
						// Also check each linked bonus for its real type to apply time/multiplier effects.
						WalkingSprite walk = player.linkedSprite;
						int chainPoints = 0, chainMult = 1;
						// Each link scores the hero's point value, and multipliers stack by
						// product. At 2 points a link, three links holding one x2 and one x3 give
						// 3 * 2 * 6 = 36. Paid-out links leave mobiles for good.
						while (walk != null) {
							WalkingSprite next = walk.linkedSprite;

							// Remove from main list
							mobiles.removeElement(walk);

							// Accumulate points
							chainPoints += (Overlay.pointValues[heroIndex]);

							// Check real bonus type for special effects
							int realIdx = ((Walker)walk).getOverlayIndex();
							switch (realIdx) {
							case 2: // +4 seconds
								timeLeft += 4000;
								// A time bonus never pushes timeLeft past the level limit in
								// milliseconds (a 50 s limit caps it at 50000).
								if (timeLeft > timeLimits[level.getLevel()] * 1000)
									timeLeft = timeLimits[level.getLevel()] * 1000;
								break;
							case 3: // x2 multiplier
								chainMult *= 2;
								break;
							case 4: // x3 multiplier
								chainMult *= 3;
								break;
							default: // no special effect
								break;
							}
							walk = next;
						}
						score += (chainPoints * chainMult);

						// Reset player links
						player.linkedSprite = null;

						// Choose a new sequence
						chooseSequence();

						// The target is checked only after a payout. Reaching it switches to state
						// 3, which turns the remaining time into score.
						if (score >= targetScores[level.getLevel()]) {
							state = 3;
						}
					}
				}

				// Update player
				player.update(elapsed);

				// Update mobs
				updateSprites(elapsed);

				// Update falling signs and remove them when done
				for (int i = 0; i < fallingItems.size(); i++) {
					Sign sign = (Sign) fallingItems.elementAt(i);
					sign.update(elapsed);
					if (sign.expired) {
						// Step back after a removal so the element shifted into slot i is not
						// skipped.
						fallingItems.removeElementAt(i);
						i--;
					}
				}

				// Update bonuses
				updateBonuses(elapsed);

				// Update hazards
				for (int i = 0; i < hazards.size(); i++) {
					Sprite sprite = (Sprite) hazards.elementAt(i);
					sprite.update(elapsed);
				}

				break;

			case 3:
				// Finish frame by transferring remaining time to score
				if (timeLeft > 0) {
					// Each frame turns 500 ms into 1 point, so 10 s left adds 20 points over 20
					// frames. The end check below then fires with the score at or above target.
					timeLeft -= 500;
					score++;
					if (timeLeft < 0) {
						timeLeft = 0;
					}
				}
				break;
			}

			// Either key leaves to scene 0 from both round states.
			if (keyInput.isPressed(1) || keyInput.isPressed(2)) {
				screen.startScene(0);
			}
		}

		// Update camera
		camera.update(elapsed);

		// Add sprites overlapping the view to the camera
		for (int i = 0; i < level.items.size(); i++) {
			Sprite sprite = (Sprite) level.items.elementAt(i);
			if (camera.overlapsSprite(sprite)) {
				camera.addSprite(sprite);
			}
		}
		for (int i = 0; i < mobiles.size(); i++) {
			Walker sprite = (Walker) mobiles.elementAt(i);
			if (camera.overlapsSprite(sprite)) {
				camera.addSprite(sprite);
			}
		}
		for (int i = 0; i < fallingItems.size(); i++) {
			Sign sign = (Sign) fallingItems.elementAt(i);
			if (camera.overlapsSprite(sign)) {
				camera.addSprite(sign);
			}
		}

		for (int i = 0; i < hazards.size(); i++) {
			Sprite sprite = (Sprite) hazards.elementAt(i);
			if (camera.overlapsSprite(sprite)) {
				camera.addSprite(sprite);
			}
		}
		for (int i = 0; i < bonusItems.size(); i++) {
			BonusItem item = (BonusItem) bonusItems.elementAt(i);
			if (camera.overlapsSprite(item)) {
				camera.addSprite(item);
			}
		}
		// The player is added every frame without the overlap test.
		camera.addSprite(player);

		// The clock stands still during the chain celebration and during the tally, which drains
		// timeLeft itself.
		if (state != 3 && !sequenceComplete) {
			timeLeft -= elapsed;
		}

		// Running out of time ends the level. Below target goes to scene 14; otherwise the score
		// is banked, and the tenth completed level goes to scene 16 instead of 15.
		if (timeLeft <= 0) {
			finished = true;
			timeLeft = 0;
			if (score < targetScores[level.getLevel()]) {
				screen.startScene(14);
			} else {
				totalScore += score;
				levelsCompleted++;
				// The tables hold 10 levels (0-9), so stopping at 10 keeps
				// loadLevel(levelsCompleted) inside them.
				if (levelsCompleted >= 10) {
					levelActive = false;
					screen.startScene(16);
				} else {
					screen.startScene(15);
				}
			}
		}
	}

	private void updateBonuses(long elapsed) {
		BonusItem bonus;

		// Update bonuses
		for (int i = 0; i < bonusItems.size(); i++) {
			bonus = (BonusItem) bonusItems.elementAt(i);
			bonus.update(elapsed);
			if (bonus.expired) {
				bonusItems.removeElementAt(i);
				i--;
			}
		}

		// Random item spawn
		if (bonusItems.size() < bonusLimits[level.getLevel()] && (randomInt(16) == 0)) {
			// Reached with a 1-in-16 chance per frame while below the level's bonus limit.
			int x, y;
			bonus = new BonusItem(this, screen);
			boolean found = false;

			// Retries random cells until one has flag 1, so each level needs at least one such
			// cell.
			while (found == false) {
				x = randomInt(level.getWidth());
				y = randomInt(level.getHeight());
				if (ImageCache.getFlag(level.getGridValue(x, y)) == 1) {
					// x << 12 equals x * 16 * 256: the cell's pixel position at 16 pixels per
					// cell, in 8-bit fixed point.
					bonus.setPosition(x << (4 + 8), y << (4 + 8));
					bonusItems.addElement(bonus);
					found = true;
				}
			}
		}
	}

	private void updateSprites(long elapsed) {
		Walker mob;
		int distance, route[];
		WalkingSprite sprite;

		// Update cooldown
		if (spawnCooldown > 0) {
			spawnCooldown -= elapsed;
			if (spawnCooldown < 0) {
				spawnCooldown = 0;
			}
		}

		// Update sprites, assign chase targets, check if they should appear
		for (int i = 0; i < mobiles.size(); i++) {
			mob = (Walker) mobiles.elementAt(i);
			mob.update(elapsed);

			// Determine distance to player
			distance = estimateDistance(mob, player);
			mob.distance = distance;

			// Is it time to recycle?
			if (mob.target == null && distance > camera.radius + ((camera.radius * 4) / 3) && spawnCooldown == 0) {
				// Reached only for unchained mobs farther than 7/3 of the camera radius (radius 60
				// gives 60 + 80 = 140), at most once per spawn cooldown.
				int startNode = level.nearestRoute(player.getX() >> 8, player.getY() >> 8);
				route = level.findPath(startNode);
				// The sequenceProgress check below keeps the index in range after the sequence is
				// done and before a new one is chosen.
				if (route[0] >= 0) {
					// Choose its current "bonus":
					// • 1 chance in 4 that it carries the next step of the player's collection sequence
					// • otherwise it just carries a random level-allowed type (bait)
					if ((randomInt(4) == 0) && (sequenceProgress < collectSequence.length)) {
						mob.setPose(mob.getX() >> 8, mob.getY() >> 8, mob.getFacing(), collectSequence[sequenceProgress]);
					} else {
						mob.setPose(mob.getX() >> 8, mob.getY() >> 8, mob.getFacing(), bonusTypes[randomInt(bonusTypes.length)]);
					}

					mob.placeAt(route[0]);
					mob.setNode(startNode);
					if (route[1] == -1) {
						mob.setDirection(0);
					} else {
						mob.setDirection(1);
					}
					spawnCooldown = 2000;
				}
			}

			// In range when within twice the player's radius and not yet chained
			if (distance <= player.getRadius() * 2 << 8 && mob.target == null) {
				// getRadius() * 2 is in pixels and << 8 turns it into the fixed point of distance.
				// Chained mobs (target set) never highlight, so they cannot be collected twice.
				mob.highlighted = true;
			} else {
				mob.highlighted = false;
			}
		}

		// Check whether the player picks up a mob in range
		if (collectingEnabled && sequenceComplete == false) {
			// No pickups while a finished chain waits for its payout.
			boolean missed = false;
			// The first matching highlighted mob is taken and ends the scan. A miss counts only
			// when some mob is highlighted and none of them match.
			for (int i = 0; i < mobiles.size(); i++) {
				mob = (Walker) mobiles.elementAt(i);
				// Player has exact bonus for sequence?
				if (mob.highlighted) {
					missed = true;
					// A mob is accepted if its type is the next step in the sequence, or if its
					// overlay index is 0, which matches any step.
					if (mob.getType() == collectSequence[sequenceProgress] || mob.getOverlayIndex() == 0) {
						missed = false;

						// Attach the mob to the end of the player's chain
						sprite = player;
						while (sprite.linkedSprite != null) {
							sprite = sprite.linkedSprite;
						}
						mob.attachTo(sprite);
						// Chained mobs animate at the hero's frame rate; a miss puts them back to
						// 250 ms.
						mob.setFrameDuration(Overlay.frameDurations[heroIndex]);
						sequenceProgress++;

						// All collected?
						if (sequenceProgress >= collectSequence.length) {
							// After the last step the clock pauses, the row blinks and each link
							// gets a falling sign; update pays out 3000 ms later.
							blinkTimer = 0;
							sequenceTimer = 0;
							blinkOn = true;

							sequenceComplete = true;

							if (screen.soundEnabled) {
								screen.sound.play(0, 2);
							}

							// Add a falling sign for each chained sprite
							sprite = player.linkedSprite;
							while (sprite != null) {
								Sign sign = new Sign(sprite);
								fallingItems.addElement(sign);
								sprite = sprite.linkedSprite;
							}
						}

						// Exit loop early
						i = mobiles.size();
					}
				}
			}

			// A miss drops the whole chain, not just the last link, and sends each detached mob
			// back to its nearest route.
			if (missed) {
				// Failure: clear current chain
				sequenceProgress = 0;
				// Detach all collected sprites and send them back to the nearest route
				sprite = player.linkedSprite;
				if (sprite != null && screen.soundEnabled) {
					screen.sound.play(2, 1);
				}
				while (sprite != null) {
					// next is saved first because linkedSprite is cleared below. target is the
					// previous link, so clearing its linkedSprite cuts the chain at this sprite.
					WalkingSprite next = sprite.linkedSprite;
					// Detach
					sprite.target.linkedSprite = null;
					sprite.target = null;

					// Recycle from current position to nearest route for seamless re-entry
					int startNode = level.nearestRoute(sprite.getX() >> 8, sprite.getY() >> 8);
					mob = (Walker) sprite;
					mob.resetTo(startNode);
					mob.setFrameDuration(250);

					sprite.linkedSprite = null;
					sprite = next;
				}
				player.linkedSprite = null;
			}
		}

		// Maintain target number of sprites (max per level)
		if (mobiles.size() < maxSprites[level.getLevel()] && spawnCooldown == 0) {
			// Refill adds at most one mob per 2000 ms cooldown, so after a payout the crowd
			// rebuilds one mob every two seconds.
			int startNode = level.nearestRoute(player.getX() >> 8, player.getY() >> 8);
			route = level.findPath(startNode);
			if (route[0] >= 0) {
				// Choose its current "bonus" — bait-only mobs (no sequence-following at spawn)
				mob = new Walker(this, level, bonusTypes[randomInt(bonusTypes.length)]);
				mob.setFrameDuration(250);
				mob.setPose(mob.getX() >> 8, mob.getY() >> 8, mob.getFacing(), bonusTypes[randomInt(bonusTypes.length)]);
				mob.placeAt(route[0]);
				mob.setNode(startNode);

				mobiles.addElement(mob);
				if (route[1] == -1) {
					mob.setDirection(1);
				} else {
					mob.setDirection(0);
				}
				spawnCooldown = 2000;
			}
		}
	}

	public void paint(Graphics g) {
		g.setColor(0);
		// The whole 176x208 screen is cleared each frame before the view and HUD are drawn.
		g.fillRect(0, 0, 176, 208);
		camera.paint(g);
		drawOverlay(g);
	}

	public static int randomInt(int n) {
		// The result's magnitude is below |n|; the sign of n is ignored, and n of 0 throws
		// ArithmeticException from the modulo.
		return Math.abs(random.nextInt()) % Math.abs(n);
	}

	public int estimateDistance(Sprite sprite1, Sprite sprite2) {
		int dx, dy;
		int x1, y1, x2, y2;

		x1 = sprite1.getX();
		y1 = sprite1.getY();
		x2 = sprite2.getX();
		y2 = sprite2.getY();
		// Deltas are divided by 10 before the lookup and the result multiplied back, so distances
		// are always multiples of 10 and coarse by about that much.
		dx = (x2 - x1) / 10;
		dy = (y2 - y1) / 10;
		return (Angles.directionOf(dx, dy).distance * 10);
	}

	/**
	 * Full restart at level 0 with totals zeroed. The player must exist before loadLevel, which
	 * sets its pose.
	 */
	public void restart() {
		// Reset player sprite
		Hero.releaseImages();
		// Old hero images are released before the chosen hero's are loaded, so heroIndex may
		// change between calls.
		Hero.loadImages(heroIndex);
		player = new Hero(this, keyInput, level, heroIndex);
		player.setFrameDuration(Overlay.frameDurations[heroIndex]);
		player.setRadius(Overlay.radii[heroIndex]);

		totalScore = 0;
		sequenceProgress = 0;
		score = 0;
		levelsCompleted = 0;
		loadLevel(levelsCompleted);
		levelActive = false;
	}

	/**
	 * Reloads the current level with a fresh hero, keeping totalScore and levelsCompleted.
	 */
	public void reset() {
		// Reset player sprite
		Hero.releaseImages();
		Hero.loadImages(heroIndex);
		player = new Hero(this, keyInput, level, heroIndex);
		player.setFrameDuration(Overlay.frameDurations[heroIndex]);
		player.setRadius(Overlay.radii[heroIndex]);

		sequenceProgress = 0;
		score = 0;
		loadLevel(levelsCompleted);
	}

	public void resetCounters() {
		// loadLevel does not touch sequenceProgress, so it is zeroed here before a new sequence is
		// chosen.
		sequenceProgress = 0;
		score = 0;
		loadLevel(levelsCompleted);
	}

	public void resetRound() {
		sequenceProgress = 0;
		score = 0;
		loadLevel(levelsCompleted);
	}

	public void resetLevelState() {
		sequenceProgress = 0;
		score = 0;
		loadLevel(levelsCompleted);
	}

	/**
	 * levelIndex must be 0-9 to index the level tables.
	 */
	public void loadLevel(int levelIndex) {
		finished = false;
		level.enter(levelIndex);
		timeLeft = timeLimits[levelIndex] * 1000;
		mobiles = new Vector();
		fallingItems = new Vector();
		hazards = new Vector();
		bonusItems = new Vector();

		// Determine required chaser types
		boolean reqTypes[] = new boolean[4];
		for (int i = 0; i < 4; i++) {
			reqTypes[i] = false;
		}

		// chaserTypes entries must be 0-3 to index reqTypes.
		for (int i = 0; i < chaserTypes[levelIndex].length; i++) {
			reqTypes[chaserTypes[levelIndex][i]] = true;
		}

		// Free unnecessary images
		for (int i = 0; i < 4; i++) {
			// Unloading runs before loading, so images unused this level are dropped before new
			// ones are allocated.
			if (reqTypes[i] == false) {
				switch (i) {
				case 3:
					DogMob.unloadFrames();
					break;
				case 0:
					Grandma.unloadImages();
					break;
				case 1:
					PolicemanMob.releaseImages();
					break;
				case 2:
					Skater.unloadImages();
					break;
				}
			}
		}

		// Load required images
		for (int i = 0; i < 4; i++) {
			if (reqTypes[i] == true) {
				switch (i) {
				case 3:
					DogMob.loadFrames();
					break;
				case 0:
					Grandma.loadImages();
					break;
				case 1:
					PolicemanMob.loadImages();
					break;
				case 2:
					Skater.loadImages();
					break;
				}
			}
		}

		// Create chasers
		for (int i = 0; i < chaserTypes[levelIndex].length; i++) {
			// Repeated entries such as {0, 0} create two chasers of that type.
			switch (chaserTypes[levelIndex][i]) {
			case 3:
				DogMob dog = new DogMob(this, level);
				// Each chaser starts on a random route; the skater instead runs between the
				// level's two skaterNodes.
				dog.setRoute(randomInt(level.routeCount()));
				dog.setFrameDuration(50);
				hazards.addElement(dog);
				break;

			case 0:
				Grandma grandma = new Grandma(this, level);
				grandma.setRoute(randomInt(level.routeCount()));
				grandma.setFrameDuration(200);
				hazards.addElement(grandma);
				break;

			case 1:
				PolicemanMob policeman = new PolicemanMob(this, level);
				policeman.setRoute(randomInt(level.routeCount()));
				policeman.setFrameDuration(150);
				hazards.addElement(policeman);
				break;

			case 2:
				Skater sk = new Skater(this, level, skaterNodes[levelIndex][0], skaterNodes[levelIndex][1]);
				sk.place(skaterNodes[levelIndex][0]);
				hazards.addElement(sk);
				break;
			}
		}

		// Choose distinct random bonus types for the level
		bonusTypes = new int[bonusTypeCounts[levelIndex]];
		// Draws distinct types by rejection, so each count must not exceed 12; with at most 4 of
		// 12 it ends quickly.
		for (int i = 0; i < bonusTypeCounts[levelIndex]; i++) {
			boolean unique = false;
			while (unique == false) {
				// Find unique random bonus type
				bonusTypes[i] = randomInt(12);
				unique = true;
				for (int j = 0; j < i; j++) {
					if (bonusTypes[j] == bonusTypes[i]) {
						unique = false;
						j = i;
					}
				}
			}
		}

		// Flush unneeded sprite types (bonus overlays _and_ symbol icons)
		for (int i = 0; i < 12; i++) {
			boolean needed = false;
			for (int j = 0; j < bonusTypeCounts[levelIndex]; j++) {
				if (bonusTypes[j] == i) {
					needed = true;
					j = bonusTypeCounts[levelIndex];
				}
			}
			if (needed == false) {
				// Unload mob sprite overlays
				Walker.releaseImages(i);
				// Unload HUD icons
				iconImages[i] = null;
			}
		}

		// Load necessary sprite types (bonus overlays _and_ symbol icons)
		for (int i = 0; i < 12; i++) {
			boolean required = false;
			for (int j = 0; j < bonusTypeCounts[levelIndex]; j++) {
				if (bonusTypes[j] == i) {
					required = true;
					j = bonusTypeCounts[levelIndex];
				}
			}

			if (required == true) {
				// Load mob sprite overlays
				Walker.loadImages(i);

				// Load HUD icons
				if (i >= 0 && i <= 5) {
					// Types 0-5 come from the first icon sheet; types 6-11 come from the second,
					// at index i - 6.
					byte[] palette = ImageFactory.loadPalette("/ui/icons_jeans.bin", 6);
					SpriteData sprite = ImageFactory.loadSprite("/ui/icons_jeans.bin", i);
					iconImages[i] = ImageFactory.buildPngImage(palette, sprite.rows, sprite.transparentIndex, 0);
				}
				if (i >= 6 && i <= 11) {
					byte[] palette = ImageFactory.loadPalette("/ui/icons_mini.bin", 6);
					SpriteData sprite = ImageFactory.loadSprite("/ui/icons_mini.bin", i - 6);
					iconImages[i] = ImageFactory.buildPngImage(palette, sprite.rows, sprite.transparentIndex, 0);
				}
			}
		}

		// Choose initial collection sequence
		chooseSequence();

		// Choose start position
		int startRoute[];
		startRoute = level.getRouteNode(0);
		int startX = startRoute[0];
		int startY = startRoute[1];

		// Place player
		player.setFrameDuration(Overlay.frameDurations[heroIndex]);
		player.setRadius(Overlay.radii[heroIndex]);
		player.setPose(startX, startY, 0, heroIndex);

		// Set camera following player
		camera.follow(player);

		// Init state machine
		state = 0;

		// Add initial mobs, one per route
		for (int i = 0; i < maxSprites[level.getLevel()]; i++) {
			// One mob per route node, up to maxSprites; setting i to the limit leaves the loop
			// when routes run out.
			if (i < level.routeCount()) {
				Walker mob = new Walker(this, level, bonusTypes[randomInt(bonusTypes.length)]);
				mob.setFrameDuration(250);
				mobiles.addElement(mob);
				mob.placeAt(i);
			} else {
				i = maxSprites[level.getLevel()];
			}
		}

		// No spawn cooldown at start
		spawnCooldown = 0;
	}

	// ===================================================
	// HUD
	// ===================================================

	private void drawOverlay(Graphics g) {
		g.drawImage(barImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);

		drawScore(g);
		drawSequence(g);
		drawTimeBar(g);
	}

	private void drawScore(Graphics g) {
		int h, t, u;
		// Always three digits: 237 gives h = 2, u = 3, t = 7. digitImages has 10 entries, so the
		// score must stay within 0-999.
		h = score / 100;
		u = (score - h * 100) / 10;
		t = score - h * 100 - u * 10;
		int x = Overlay.scoreBox[0] + (Overlay.scoreBox[2] / 2);
		int y = 208 - barImage.getHeight() + Overlay.scoreBox[1] + (Overlay.scoreBox[3] / 2) - digitImages[h].getHeight() / 2;
		g.drawImage(digitImages[h], x, y, Graphics.TOP | Graphics.HCENTER);
		// Each digit sits one scoreBox width plus 1 pixel to the right of the previous one,
		// centred vertically in the box.
		x += (Overlay.scoreBox[2] + 1);
		y = 208 - barImage.getHeight() + Overlay.scoreBox[1] + (Overlay.scoreBox[3] / 2) - digitImages[u].getHeight() / 2;
		g.drawImage(digitImages[u], x, y, Graphics.TOP | Graphics.HCENTER);
		x += (Overlay.scoreBox[2] + 1);
		y = 208 - barImage.getHeight() + Overlay.scoreBox[1] + (Overlay.scoreBox[3] / 2) - digitImages[t].getHeight() / 2;
		g.drawImage(digitImages[t], x, y, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawSequence(Graphics g) {
		int x, y;

		// Draw the required sequence
		if (sequenceComplete == false || blinkOn == true) {
			// While a finished sequence blinks, this row is skipped on alternate 250 ms phases.
			x = Overlay.iconBox[0];
			y = 208 - barImage.getHeight() + Overlay.iconBox[1] + (Overlay.iconBox[3] / 2);
			for (int i = 0; i < collectSequence.length; i++) {
				// Collected steps get the OK pad, the current step the active pad, and later steps
				// none.
				Image image = iconImages[collectSequence[i]];
				// Draw pad behind collected and current items
				if (i < sequenceProgress) {
					g.drawImage(okPadImage, x + image.getWidth() / 2, y - okPadImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
				} else if (i == sequenceProgress) {
					g.drawImage(activePadImage, x + image.getWidth() / 2, y - okPadImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
				}
				// Draw required item
				g.drawImage(image, x, y - (image.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
				// Icons advance by their own width plus 4 pixels, so mixed sizes still pack.
				x += image.getWidth() + 4;
			}
		}
	}

	private void drawTimeBar(Graphics g) {
		// percent is a pixel length. With a 60 pixel box, a 50 s limit and 25000 ms left: 25000 *
		// 60 / 50 / 1000 = 30. timeLeft is long, so the product is computed in long.
		int percent = ((int) (timeLeft * Overlay.timeBarBox[2] / timeLimits[level.getLevel()])) / 1000;
		int y;

		y = 208 - barImage.getHeight() + Overlay.timeBarBox[1];

		g.setColor(0x2DB0FF);
		g.drawLine(Overlay.timeBarBox[0], y, Overlay.timeBarBox[0] + percent, y);
		g.setColor(0x1E83CF);
		g.drawLine(Overlay.timeBarBox[0], y + 1, Overlay.timeBarBox[0] + percent, y + 1);
		g.setColor(0x06478C);
		g.drawLine(Overlay.timeBarBox[0], y + 2, Overlay.timeBarBox[0] + percent, y + 2);
	}

	// Pick a random collection sequence, its length within pathLengthRanges for the level.
	// Each element is a random bonus type ID from the level's allowed types.
	private void chooseSequence() {
		// Random length within allowed range
		int seqLength = pathLengthRanges[level.getLevel()][0] + randomInt(pathLengthRanges[level.getLevel()][1] - pathLengthRanges[level.getLevel()][0] + 1);
		// seqLength = min + randomInt(max - min + 1), so {2, 3} yields 2 or 3.
		collectSequence = new int[seqLength];
		// Fill sequence with random bonusTypes (repeats allowed)
		for (int i = 0; i < seqLength; i++) {
			collectSequence[i] = bonusTypes[randomInt(bonusTypes.length)];
		}
	}
}
