/*
 * Opens practice with track 2 unlocked, checks that the locked track 3 cannot be started from the
 * level menu, then holds keys to drive and steer. Held keys stay down across frames, so the car
 * gains speed until released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {
  @Test
  public void practiceGoesThroughTheLevelMenuAndTheCarDrivesAndTurns() throws Exception {
    RaceCanvas canvas = Phone.start();
    Phone.toMainMenu();
    Phone.newGame(0);
    // as after winning the first knockout track: track 2 is open, track 3 locked
    Phone.onDisplay(() -> canvas.cars[0].knockoutLevel = 2);
    Phone.startMode(0);
    Phone.waitState(37, 3000);
    // Selecting track 3 sets level 3, but FIRE on a locked track keeps the level menu, state 37.
    Phone.keys(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.FIRE);
    assertEquals(37, canvas.state);
    assertEquals(3, canvas.level);
    Phone.keys(Phone.DOWN, Phone.LEFT, Phone.UP, Phone.FIRE);
    Phone.waitRace();
    assertEquals(2, canvas.level);

    Actor car = canvas.cars[canvas.playerIndex];
    int x = car.posX;
    int y = car.posY;
    int heading = car.heading;
    Phone.hold(Phone.UP, true);
    // Driving straight moves the car without changing its heading.
    Phone.waitUntil(() -> Math.abs(car.posX - x) + Math.abs(car.posY - y) > 20, 10000, "the car 20 pixels on");
    assertTrue(car.currentSpeed > 0);
    assertEquals(heading, car.heading);
    Phone.hold(Phone.RIGHT, true);
    Phone.waitUntil(() -> car.heading != heading, 3000, "a turn right");
    Phone.hold(Phone.RIGHT, false);
    int right = car.heading;
    Phone.hold(Phone.LEFT, true);
    Phone.waitUntil(() -> car.heading != right, 3000, "a turn left");
    Phone.hold(Phone.LEFT, false);
    // Released so no key stays held for later tests in this JVM.
    Phone.hold(Phone.UP, false);
  }
}
