/*
 * Drives the application through numbered states: 0 loads the splash image, 1 shows it for 3000 ms
 * while loading the logo, 2 builds the sound players, text table, world and menu and restores
 * saved data, 3 keeps the logo up for the rest of 3000 ms, then 4 runs the menu and 5 the world.
 * States 6 and 7 are one-tick transitions into and out of the world, chosen by the request methods
 * and startScene. saveGame and loadGame share one record layout in the record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameController
  {
  public String playerName;
  public static String sharedText = "";
  private boolean initialized;
  private int timer;
  private Image logoImage;
  public Image splashImage;
  public GameEngine world;
  private MenuScreen menu;
  public int state;
  public int targetScene;
  private MainCanvas canvas;
  public boolean soundEnabled;
  public boolean musicEnabled;
  public int[] scores;
  public String[] names;
  /**
   * At most one of these three pending flags is true; the request methods set them and state 6
   * reads them on its next update.
   */
  private boolean restartRequested;
  private boolean retryPending;
  private boolean nextLevelPending;
  public SoundPlayer sound;
  public SoundPlayer music;

  public GameController(MainCanvas canvas)
    {
    playerName = "";
    Crc32.initCrcTable();
    initialized = true;
    this.canvas = canvas;
    state = 0;
    }

  public void update(long timeDelta)
    {
    switch (state)
      {
      case 0:
        timer = 0;
        try
          {
          splashImage = Image.createImage("/splash.png");
          }
        catch (Exception e)
          {
          Log.showError("Error loading logo!");
          }
        state = 1;
        break;

      case 1:
        if (timer == 0)
          {
          try
            {
            logoImage = Image.createImage("/logo.png");
            }
          catch (Exception e)
            {
            Log.showError("Error loading splash!");
            }
          }
        timer = (int)(timer + timeDelta);
        if (timer >= 3000)
          {
          timer = 0;
          // The timer restarts at 0 here and keeps counting through state 2, so the 3000 ms of
          // state 3 include the delta of the setup tick.
          state = 2;
          }
        break;

      case 2:
        timer = (int)(timer + timeDelta);
        soundEnabled = true;
        musicEnabled = true;
        restartRequested = false;
        retryPending = false;
        nextLevelPending = false;
        // scores and names must exist before loadGame fills them from the record.
        scores = new int[10];
        names = new String[10];
        for (int i = 0; i < 10; i++)
          {
          scores[i] = 0;
          names[i] = "";
          }

        sound = new SoundPlayer(Overlay.SOUND_FILES, Overlay.SOUND_FORMATS, Overlay.SOUND_ENABLED);
        music = new SoundPlayer(Overlay.MUSIC_FILES, Overlay.MUSIC_FORMATS, Overlay.MUSIC_ENABLED);

        try
          {
          StringTable.load("/lang/ru.lng");
          }
        catch (Exception e)
          {
          Log.showError("Error loading lng : " + e);
          }

        world = new GameEngine(this, canvas);
        menu = new MenuScreen(this, canvas, world);

        // loadGame needs the world created above, since it writes saved progress into it.
        loadGame();

        if (playerName == null)
          playerName = "";

        menu.startMusic();

        // Saved progress with at least one completed level goes through world.reset; otherwise any
        // saved active flag is cleared.
        if (world.levelActive && world.levelsCompleted > 0)
          world.reset();
        else
          world.levelActive = false;

        menu.openMenu(0);
        state = 3;
        break;

      case 3:
        timer = (int)(timer + timeDelta);
        if (timer >= 3000)
          {
          logoImage = null;
          state = 4;
          }
        break;

      case 4:
        menu.update(timeDelta);
        break;

      case 5:
        world.update(timeDelta);
        break;

      case 6:
        // State 5 is set first so resumeWorld goes straight into the world; a pending flag calls
        // startScene, which overrides it with 7 and routes through menu 21 on the next tick.
        state = 5;
        menu.stopMusic();
        world.startSound();
        if (restartRequested)
          {
          world.restart();
          startScene(21);
          }
        else if (retryPending)
          {
          world.resetCounters();
          startScene(21);
          }
        else if (nextLevelPending)
          {
          world.resetRound();
          startScene(21);
          }

        if (world.finished)
          world.resetLevelState();
        break;

      case 7:
        world.stopSound();
        menu.startMusic();
        menu.openMenu(targetScene);
        state = 4;
        break;
      }
    }

  public void render(Graphics g)
    {
    switch (state)
      {
      case 0:
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        break;

      case 1:
        if (splashImage != null)
          {
          g.setColor(0);
          g.fillRect(0, 0, 176, 208);
          // The drawing area assumed here is 176 by 208 with centre x 88; the image is centred
          // vertically by halving the spare height, e.g. a 108-pixel image gets y = 50.
          g.drawImage(splashImage, 88, (208 - splashImage.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
          // Clearing the reference means the image is drawn on only the first paint of state 1.
          splashImage = null;
          }
        break;

      case 2:
      case 3:
        if (logoImage != null)
          {
          g.setColor(0);
          g.fillRect(0, 0, 176, 208);
          g.drawImage(logoImage, 88, (208 - logoImage.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
          logoImage = null;
          }
        break;

      case 4:
        menu.paint(g);
        break;

      case 5:
        world.paint(g);
        break;
      }
    }

  public void exitGame()
    {
    canvas.exitApp();
    }

  public void saveGame()
    {
    try
      {
      // Opens or creates the store; the first save adds record 1, later saves overwrite it, and
      // loadGame reads back the same field order.
      RecordStore store = RecordStore.openRecordStore("ClickManStorage", true);
      if (store != null)
        {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bout);
        data.writeBoolean(soundEnabled);
        data.writeBoolean(musicEnabled);
        // Writes ten entries, so scores and names need at least ten elements each, and writeUTF
        // throws on a null string.
        for (int i = 0; i < 10; i++)
          {
          data.writeInt(scores[i]);
          data.writeUTF(names[i]);
          }

        data.writeUTF(playerName);
        data.writeInt(world.levelsCompleted);
        data.writeInt(world.heroIndex);
        data.writeInt(world.totalScore);
        data.writeBoolean(world.levelActive);

        byte[] bytes = bout.toByteArray();
        if (store.getNumRecords() == 0)
          store.addRecord(bytes, 0, bytes.length);
        else
          store.setRecord(1, bytes, 0, bytes.length);

        bytes = null;
        bout.close();
        data.close();
        store.closeRecordStore();
        bout = null;
        data = null;
        store = null;
        }
      }
    catch (Exception e)
      {
      // Any store or stream failure is logged and the save is abandoned.
      Log.showError("saveGameData() : " + e);
      }
    }

  private void loadGame()
    {
    try
      {
      RecordStore store = RecordStore.openRecordStore("ClickManStorage", true);
      // An empty store leaves the defaults set in state 2 untouched.
      if (store != null && store.getNumRecords() > 0)
        {
        byte[] bytes = store.getRecord(1);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        
        soundEnabled = data.readBoolean();
        musicEnabled = data.readBoolean();
        
        // Fields are read in exactly the order saveGame writes them; changing one layout without
        // the other misreads every later field.
        for (int i = 0; i < 10; i++)
          {
          scores[i] = data.readInt();
          names[i] = data.readUTF();
          }

        playerName = data.readUTF();
        world.levelsCompleted = data.readInt();
        world.heroIndex = data.readInt();
        world.totalScore = data.readInt();
        world.levelActive = data.readBoolean();
        
        data = null;
        store.closeRecordStore();
        store = null;
        }
      else if (store != null)
        store.closeRecordStore();
      }
    catch (Exception e)
      {
      Log.showError("loadGameData() : " + e);
      }
    }

  /**
   * The three request methods and resumeWorld each set one or no pending flag and move to state 6,
   * so the world is entered on the next update.
   */
  public void requestRestart()
    {
    restartRequested = true;
    retryPending = false;
    nextLevelPending = false;
    state = 6;
    }

  public void resumeWorld()
    {
    restartRequested = false;
    retryPending = false;
    nextLevelPending = false;
    state = 6;
    }

  public void requestRetry()
    {
    restartRequested = false;
    retryPending = true;
    nextLevelPending = false;
    state = 6;
    }

  public void requestNextLevel()
    {
    restartRequested = false;
    retryPending = false;
    nextLevelPending = true;
    state = 6;
    }

  /**
   * On the next update, state 7 stops world sound, starts menu music, opens menu menuId and
   * returns to state 4.
   */
  public void startScene(int menuId)
    {
    state = 7;
    targetScene = menuId;
    }

  public void onHide()
    {
    // Hiding while in the world schedules a return to menu 0.
    if (state == 5)
      startScene(0);
    // Each player is stopped only when its feature is enabled.
    if (soundEnabled)
      sound.stopAll();
    if (musicEnabled)
      music.stopAll();
    }

  public void onShow()
    {
    // Music resumes only while the menu is showing.
    if (state == 4 && musicEnabled)
      music.replay();
    }
  }
