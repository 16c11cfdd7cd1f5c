import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
  static RaceCanvas canvas;

  /** Time left on the pick & run clock. */
  static long left() {
    return canvas.raceEndMillis - System.currentTimeMillis();
  }

  static void assertClockHeld(long before) {
    long after = left();
    assertTrue("clock moved on by the pause: " + before + " -> " + after, Math.abs(before - after) < 500);
  }

  @Test
  public void theRaceComesBackFromThePauseMenuThePhonesPauseAndAHiddenScreen() throws Exception {
    canvas = Phone.newGameRace(0, 2);

    // the right soft key opens the pause menu; Return to track goes on where the clock stood
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(17, 3000);
    long before = left();
    Thread.sleep(1500);
    Phone.key(Phone.FIRE);
    Phone.waitState(0, 3000);
    assertClockHeld(before);

    // the phone pauses and resumes the MIDlet: the pause menu waits
    Phone.onDisplay(() -> RagingThunder.instance.pauseApp());
    assertEquals(17, canvas.state);
    before = left();
    Thread.sleep(1000);
    Phone.onDisplay(() -> RagingThunder.instance.startApp());
    Phone.nextFrame();
    assertEquals(17, canvas.state);
    Phone.key(Phone.FIRE);
    Phone.waitState(0, 3000);
    assertClockHeld(before);

    // the screen is hidden and shown again: press any key, and the race goes on
    Phone.onDisplay(() -> canvas.hideNotify());
    assertEquals(42, canvas.state);
    before = left();
    Thread.sleep(1000);
    Phone.onDisplay(() -> canvas.showNotify());
    Phone.waitState(43, 3000);
    Phone.key('7');
    Phone.waitState(0, 3000);
    assertClockHeld(before);

    // the pause menu's exit leaves the race for the mode menu
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(17, 3000);
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitState(1, 3000);
    assertNull(canvas.tileMap);

    // in a menu a hidden screen comes back to that menu
    Phone.onDisplay(() -> {
      canvas.hideNotify();
      canvas.showNotify();
    });
    Phone.waitState(43, 3000);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
  }
}
