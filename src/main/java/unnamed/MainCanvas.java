/*
 * Connects the platform canvas to GameController: key callbacks collect bit masks in buffers under
 * the object lock, and each update snapshots and clears them before running the controller. paint
 * draws through the controller and then signals the update latch; hideNotify and showNotify reset
 * and signal the render latch around the controller's hide and show handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.lanvetia.click.MIDlet;

public class MainCanvas extends BaseCanvas
  {
  private MIDlet midlet;
  private GameController gameController;
  private Latch updateLock;
  private Latch renderLock;
  private int keysPressedBuffer;
  private int keysReleasedBuffer;
  private int keysHeld;
  private int keysPressed;
  private int keysReleased;
  private boolean releasePending;
  private int pendingKey;

  public MainCanvas(MIDlet midlet)
    {
    this.midlet = midlet;
    gameController = new GameController(this);
    updateLock = GameLoop.getUpdateLock();
    renderLock = GameLoop.getRenderLock();
    releasePending = false;
    }

  public synchronized void keyPressed(int key)
    {
    keysPressedBuffer |= Overlay.keyMask(key);
    }

  public void keyRepeated(int key)
    {
    }
    

  public synchronized void keyReleased(int key)
    {
    keysReleasedBuffer |= Overlay.keyMask(key);
    }

  public void paint(Graphics g)
    {
    gameController.render(g);
    updateLock.signal();
    }

  public void update(long timeElapsed)
    {
    synchronized (this)
      {
      keysPressed = keysPressedBuffer;
      keysReleased = keysReleasedBuffer;

      // A key pressed and released within one tick reads as pressed for that tick but not held;
      // held bits persist until a release arrives.
      keysHeld = (keysHeld | keysPressed) & ~keysReleased;

      // Copying and clearing share the lock with keyPressed and keyReleased, so no event can land
      // between them and be lost.
      keysReleasedBuffer = keysPressedBuffer = 0;
      }

    gameController.update(timeElapsed);

    if (releasePending) {
      keyReleased(pendingKey);
      releasePending = false;
    }
    }

  public void hideNotify()
    {
    renderLock.reset();
    gameController.onHide();
    }

  public void showNotify()
    {
    gameController.onShow();
    renderLock.signal();
    }

  public boolean isPressed(int mask)
    {
    return (keysPressed & mask) != 0;
    }

  public boolean isHeld(int mask)
    {
    return (keysHeld & mask) != 0;
    }

  public void saveGame()
    {
    if (gameController != null)
      gameController.saveGame();
    }

  public void exitApp()
    {
    midlet.destroyApp(false);
    }
  }
