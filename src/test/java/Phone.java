import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless launcher and works it as a
 * phone does: keys go to RaceCanvas.keyPressed and keyReleased on the display thread, between
 * two paints of the frame loop.
 */
public class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

  static RaceCanvas canvas;

  public static synchronized RaceCanvas start() throws Exception {
    if (canvas == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--appclassloader", "system", "RagingThunder"});
      long end = System.currentTimeMillis() + 20000;
      while (RagingThunder.instance == null && System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
      canvas = RagingThunder.instance.canvas;
    }
    return canvas;
  }

  /** Runs the task on the display thread and waits until it has run. */
  public static void onDisplay(final Runnable task) throws Exception {
    final Object done = new Object();
    final boolean[] ran = {false};
    Display.getDisplay(RagingThunder.instance).callSerially(new Runnable() {
      public void run() {
        try {
          task.run();
        } finally {
          synchronized (done) {
            ran[0] = true;
            done.notifyAll();
          }
        }
      }
    });
    synchronized (done) {
      long end = System.currentTimeMillis() + 10000;
      while (!ran[0] && System.currentTimeMillis() < end) {
        done.wait(100);
      }
    }
    if (!ran[0]) {
      throw new AssertionError("the display thread did not run the task");
    }
  }

  /** Presses and releases a key, then lets a frame read it. */
  public static void key(final int code) throws Exception {
    onDisplay(new Runnable() {
      public void run() {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
      }
    });
    frames(2);
  }

  public static void keys(int... codes) throws Exception {
    for (int code : codes) {
      key(code);
    }
  }

  public static void hold(final int code, final boolean down) throws Exception {
    onDisplay(new Runnable() {
      public void run() {
        if (down) {
          canvas.keyPressed(code);
        } else {
          canvas.keyReleased(code);
        }
      }
    });
  }

  /** Waits for the frame loop to paint about n frames. */
  public static void frames(int n) throws InterruptedException {
    Thread.sleep(70L * n);
  }

  /** Waits until the canvas is in the state, or fails after the timeout. */
  public static void waitState(int state, long timeoutMillis) throws Exception {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (canvas.state != state) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + state + " not reached, still in " + canvas.state);
      }
      Thread.sleep(20);
    }
  }
}
