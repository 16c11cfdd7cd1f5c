import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
  static RaceCanvas canvas;

  static long askedAt;
  static long endAtPause;

  /** Notes the end of the pick & run clock as the test asks for a pause. */
  static void askPause() {
    askedAt = System.currentTimeMillis();
    // raceEndMillis is moved on by the time the race spends paused.
    endAtPause = canvas.raceEndMillis;
  }

  /** The clock's end moved on by the time spent paused: no less than the test slept, no more than it waited. */
  static void assertClockHeld(long slept) {
    long moved = canvas.raceEndMillis - endAtPause;
    long waited = System.currentTimeMillis() - askedAt;
    // It moved at least the time slept, and at most the time since the pause was asked.
    assertTrue("clock's end moved on by " + moved + " ms, paused " + slept + " to " + waited + " ms", moved >= slept && moved <= waited);
  }

  @Test
  public void theRaceComesBackFromThePauseMenuThePhonesPauseAndAHiddenScreen() throws Exception {
    // Pick & run is used because its clock's end can be read.
    canvas = Phone.newGameRace(0, 2);

    // the right soft key opens the pause menu; Return to track goes on where the clock stood
    askPause();
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(17, 3000);
    Thread.sleep(1500);
    Phone.key(Phone.FIRE);
    Phone.waitState(0, 3000);
    assertClockHeld(1500);

    // the phone pauses and resumes the MIDlet: the pause menu waits
    askPause();
    // The phone's pause opens the pause menu (17) at once.
    Phone.onDisplay(() -> RagingThunder.instance.pauseApp());
    assertEquals(17, canvas.state);
    Thread.sleep(1000);
    Phone.onDisplay(() -> RagingThunder.instance.startApp());
    Phone.nextFrame();
    // Resuming keeps the pause menu until a key is pressed.
    assertEquals(17, canvas.state);
    Phone.key(Phone.FIRE);
    Phone.waitState(0, 3000);
    assertClockHeld(1000);

    // the screen is hidden and shown again: press any key, and the race goes on
    askPause();
    Phone.onDisplay(() -> canvas.hideNotify());
    // A hidden screen gives state 42, and showing it again gives 43, where any key goes on.
    assertEquals(42, canvas.state);
    Thread.sleep(1000);
    Phone.onDisplay(() -> canvas.showNotify());
    Phone.waitState(43, 3000);
    Phone.key('7');
    Phone.waitState(0, 3000);
    assertClockHeld(1000);

    // the pause menu's exit leaves the race for the mode menu
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(17, 3000);
    // Four DOWNs reach the exit item.
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitState(1, 3000);
    // Leaving the race drops the tile map.
    assertNull(canvas.tileMap);

    // in a menu a hidden screen comes back to that menu
    Phone.onDisplay(() -> {
      canvas.hideNotify();
      canvas.showNotify();
    });
    // In a menu a hidden screen also gives 43, and Fire goes back to the mode menu.
    Phone.waitState(43, 3000);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
  }
}
