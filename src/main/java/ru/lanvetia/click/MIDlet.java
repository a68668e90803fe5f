/*
 * Sets up the application and starts it running. The constructor starts logging, builds the main
 * canvas, copies application descriptor properties into static fields of MenuScreen and
 * GameController, and then starts the game loop thread on that canvas. startApp only puts the
 * canvas on screen, and destroyApp saves the game before the MIDlet reports itself destroyed.
 */
package ru.lanvetia.click;

import javax.microedition.lcdui.Display;

import unnamed.GameController;
import unnamed.GameLoop;
import unnamed.Log;
import unnamed.MainCanvas;
import unnamed.MenuScreen;

public class MIDlet extends javax.microedition.midlet.MIDlet {

    public MainCanvas canvas;
    public GameLoop gameThread;

    public MIDlet() {
        Log.init(this, true, 10000);
        this.canvas = new MainCanvas(this);
        // getAppProperty returns null for any property the descriptor and manifest lack, so each
        // of these static fields may hold null.
        MenuScreen.firstName = getAppProperty("Code");
        MenuScreen.lastName = getAppProperty("Short-Number");
        MenuScreen.nickname = getAppProperty("Payment-Text");
        MenuScreen.contactType1 = getAppProperty("Game1-Name");
        MenuScreen.contactValue1 = getAppProperty("Game1-Code");
        MenuScreen.contactType2 = getAppProperty("Game2-Name");
        MenuScreen.contactValue2 = getAppProperty("Game2-Code");
        MenuScreen.contactType3 = getAppProperty("Game3-Name");
        MenuScreen.contactValue3 = getAppProperty("Game3-Code");
        GameController.sharedText = getAppProperty("No-SMS");
        this.gameThread = new GameLoop(this.canvas);
        this.gameThread.start();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The save comes before notifyDestroyed, because after that call the platform may end the
        // application at any time.
        this.canvas.saveGame();
        notifyDestroyed();
    }
}
