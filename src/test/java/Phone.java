import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless launcher and works it as a
 * phone does: keys go to RaceCanvas.keyPressed and keyReleased on the display thread, between
 * two paints of the frame loop.
 */
public class Phone {
  /**
   * These are the codes sent to keyPressed for arrows, fire, soft keys and clear. Digits and '*'
   * are sent as their char codes.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

  static RaceCanvas canvas;

  /**
   * Synchronized with a null check, so the MIDlet starts once per JVM and later test classes share
   * it.
   */
  public static synchronized RaceCanvas start() throws Exception {
    if (canvas == null) {
      // With AWT headless no window is needed.
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--appclassloader", "system", "RagingThunder"});
      long end = System.currentTimeMillis() + 20000;
      // Headless.main may return before the MIDlet sets instance, so it is polled for up to 20 s.
      while (RagingThunder.instance == null && System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
      canvas = RagingThunder.instance.canvas;
    }
    return canvas;
  }

  public interface Task {
    void run() throws Exception;
  }

  /** Runs the task on the display thread, between two paints, and hands on what it threw. */
  public static void onDisplay(final Task task) throws Exception {
    // These are one-element arrays, because the lambda can only capture effectively final locals.
    final Throwable[] thrown = {null};
    final boolean[] ran = {false};
    Display.getDisplay(RagingThunder.instance).callSerially(() -> {
      try {
        task.run();
      } catch (Throwable t) {
        thrown[0] = t;
      }
      // Notify under the lock, so the waiting test thread wakes.
      synchronized (ran) {
        ran[0] = true;
        ran.notifyAll();
      }
    });
    synchronized (ran) {
      long end = System.currentTimeMillis() + 20000;
      // The wait is bounded, in 100 ms steps, so a stuck display thread fails the test instead of
      // hanging it.
      while (!ran[0] && System.currentTimeMillis() < end) {
        ran.wait(100);
      }
    }
    // What the task threw is thrown on the test thread, so a failed assertion fails the test.
    if (thrown[0] instanceof Exception) {
      throw (Exception) thrown[0];
    }
    if (thrown[0] != null) {
      throw (Error) thrown[0];
    }
    if (!ran[0]) {
      throw new AssertionError("the display thread did not run the task");
    }
  }

  /** Presses and releases a key, then lets a frame read it. */
  public static void key(final int code) throws Exception {
    onDisplay(() -> {
      // Press and release go in one display task, so no frame runs between them.
      canvas.keyPressed(code);
      canvas.keyReleased(code);
    });
    // Two frames: the first may have been under way before the key went in.
    nextFrame();
    nextFrame();
  }

  public static void keys(int... codes) throws Exception {
    for (int code : codes) {
      key(code);
    }
  }

  /**
   * No frame is awaited. This suits keys held over many frames, and the exit, after which frames
   * stop.
   */
  public static void hold(final int code, final boolean down) throws Exception {
    onDisplay(() -> {
      if (down) {
        canvas.keyPressed(code);
      } else {
        canvas.keyReleased(code);
      }
    });
  }

  /** From the splash: a key through each phase, to the main menu. */
  public static void toMainMenu() throws Exception {
    waitState(2, 20000);
    keys(FIRE, FIRE, FIRE);
    waitState(4, 5000);
  }

  /** Picks an item of the main menu, once its animation lets the selection move. */
  public static void mainMenu(int item) throws Exception {
    waitState(4, 5000);
    // The selection moves only once the menu animation is at rest.
    while (canvas.menuIndex != item) {
      waitUntil(() -> canvas.animValue == 4, 5000, "the main menu at rest");
      key(DOWN);
    }
    key(FIRE);
  }

  /** From the main menu: New game, the first slot (empty), a difficulty, the default name. */
  public static void newGame(int difficulty) throws Exception {
    mainMenu(0);
    waitState(15, 3000);
    key(FIRE);
    waitState(34, 3000);
    for (int i = 0; i < difficulty; i++) {
      key(DOWN);
    }
    key(FIRE);
    waitState(8, 3000);
    key(LEFT_SOFT);
    waitState(1, 3000);
  }

  /** The mode menu's Exit: back to the main menu, which saves the slot. */
  public static void exitModeMenu() throws Exception {
    waitState(1, 3000);
    // Exit is item 3 of the mode menu.
    while (canvas.menuSelection[0] != 3) {
      key(DOWN);
    }
    key(FIRE);
    waitState(4, 3000);
  }

  /** From the mode menu: picks the mode (0 practice, 1 knockout, 2 pick & run) and starts. */
  public static void startMode(int mode) throws Exception {
    // DOWN reaches the mode row, and UP goes back to Start.
    key(DOWN);
    while (canvas.menuSelection[2] != mode) {
      key(RIGHT);
    }
    key(UP);
    key(FIRE);
  }

  /** Starts the MIDlet and a new game on the first slot, then a race in the mode. */
  public static RaceCanvas newGameRace(int difficulty, int mode) throws Exception {
    start();
    toMainMenu();
    newGame(difficulty);
    startMode(mode);
    waitRace();
    return canvas;
  }

  /** Waits through the loading screen and the countdown until the race runs. */
  public static void waitRace() throws Exception {
    waitState(0, 15000);
  }

  /** Waits for the frame loop to paint about n frames. */
  public static void frames(int n) throws InterruptedException {
    // This assumes about 70 ms a frame.
    Thread.sleep(70L * n);
  }

  /** Waits until a frame painted after this call is done. */
  public static void nextFrame() throws Exception {
    // frameMillis changes once a frame is painted.
    long before = canvas.frameMillis;
    waitUntil(() -> canvas.frameMillis != before, 5000, "a frame");
  }

  /** Waits until the canvas is in the state and the frame that put it there is done. */
  public static void waitState(int state, long timeoutMillis) throws Exception {
    waitUntil(() -> canvas.state == state, timeoutMillis, "state " + state);
  }

  public static void waitUntil(BooleanSupplier condition, long timeoutMillis, String what) throws Exception {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(what + " not reached; the canvas is in state " + canvas.state);
      }
      Thread.sleep(20);
    }
    // the frame that met the condition may still be painting: let it finish
    if (RagingThunder.instance != null) {
      onDisplay(() -> { });
    }
  }
}
