/*
 * Runs an endless frame loop: once at least 40 ms have passed, it updates the canvas with the
 * elapsed milliseconds and requests a repaint, coordinating through two static latches shared via
 * the getters.
 */
package unnamed;

public final class GameLoop extends Thread
  {
  private MainCanvas canvas;
  private static final Latch updateLock = new Latch(false);
  private static final Latch renderLock = new Latch(false);
  private long frameDelta;
  private long lastFrameTime;

  public GameLoop(MainCanvas canvas)
    {
    this.canvas = canvas;
    }

  public final void run()
    {
    while (true)
      {
      renderLock.await();
      long time = System.currentTimeMillis();
      frameDelta = time - lastFrameTime;
      // lastFrameTime starts at 0, so the first pass takes this branch; with 25 ms elapsed, the
      // else branch instead passes 15 to awaitTimeout.
      if (frameDelta >= 40)
        {
        lastFrameTime = time;
        canvas.update(frameDelta);
        renderLock.await();
        updateLock.reset();
        canvas.repaint();
        updateLock.await();
        }
      else
        {
        try
          {
          updateLock.awaitTimeout(40 - frameDelta);
          }
        catch (Exception e)
          {
          Log.showError("Thread waitTimeForce : " + e);
          }
        }
      }
    }

  public static final Latch getUpdateLock()
    {
    return updateLock;
    }

  public static final Latch getRenderLock()
    {
    return renderLock;
    }
  }
