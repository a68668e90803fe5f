/*
 * Defines a chaser sprite with speed 1024 that draws from one shared 4 by 3 frame grid read from
 * /mobs/dog.bin; each instance takes whatever frames holds when it is built, so loadFrames should
 * come first, and unloadFrames drops the images.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class DogMob extends ChaserSprite
  {
  public static final int[][] spawnTable =
  {
  {
    0, 200
  }
  ,
  {
    1, 200
  }
  ,
  {
    2, 200
  }
  };
  private static Image[][] frames;

  public DogMob(GameEngine world, GameMap terrain)
    {
    super(world, world.screen, terrain, frames);
    speed = 1024;
    }

  public static void loadFrames()
    {
    if (frames == null)
      {
      frames = new Image[4][3];
      WalkingSprite.loadImages("/mobs/dog.bin", 9, frames);
      }
    }

  public static void unloadFrames()
    {
    frames = null;
    }
  }
