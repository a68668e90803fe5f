/*
 * Maps object type numbers 0 to 9 to image resources and caches each image in a shared static
 * array the first time it is requested. createEntity builds collectibles from getCachedImage,
 * which loads through loadObjectImage and loadImage. Load failures are logged and yield null
 * instead of throwing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ObjectSprites
  {
  public static Image[] images;

  public static Collectible createEntity(GameEngine world, int type)
    {
    Collectible entity = null;
    switch (type)
      {
      // Every type takes this default branch, so types outside 0 to 9 get a null image.
      default:
        entity = new Collectible(getCachedImage(type), 1, false, 0);
        break;
      }

    return entity;
    }

  public static Image loadObjectImage(int type)
    {
    switch (type)
      {
      case 0:
        return loadImage("/objects/bench0_h.png");
      case 1:
        return loadImage("/objects/bench0_v.png");
      case 2:
        return loadImage("/objects/bush0.png");
      case 3:
        return loadImage("/objects/bush1.png");
      case 4:
        return loadImage("/objects/bush2.png");
      case 5:
        return loadImage("/objects/clumb0.png");
      case 6:
        return loadImage("/objects/fontan0.png");
      case 7:
        return loadImage("/objects/tree0.png");
      case 8:
        return loadImage("/objects/tree1.png");
      case 9:
        return loadImage("/objects/logo_grass.png");
      default:
        return null;
      }
    }

  private static Image loadImage(final String fileName)
    {
    Image img = null;
    try
      {
      img = Image.createImage(fileName);
      }
    catch (Exception e)
      {
      Log.showError("error loading image " + fileName + " - " + e);
      }
    return img;
    }
  
  public static Image getCachedImage(int type)
    {
    if (type < 0 || type >= 10)
      return null;

    if (images == null)
      images = new Image[10];

    // A failed load leaves this slot null, so later calls for the same type try the resource again
    // and log again.
    if (images[type] == null)
      images[type] = loadObjectImage(type);

    if (images[type] == null)
      Log.log("Error loading " + type + " image!");

    return images[type];
    }
  }
