/*
 * Boots the game, waits for state 2, then checks that FIRE presses step the canvas phase through
 * 0, 1 and 2, and that a third press reaches state 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void startsThroughTheSplashToTheMainMenu() throws Exception {
    RaceCanvas canvas = Phone.start();
    Phone.waitState(2, 20000);
    assertEquals(0, canvas.phase);
    Phone.key(Phone.FIRE);
    assertEquals(1, canvas.phase);
    Phone.key(Phone.FIRE);
    assertEquals(2, canvas.phase);
    Phone.key(Phone.FIRE);
    Phone.waitState(4, 5000);
  }
}
