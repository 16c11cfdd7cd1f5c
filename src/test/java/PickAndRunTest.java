/*
 * Wins a pick & run race by putting the player on each of the ten flags in turn, then loses the
 * next one by ending its clock. Each flag's place comes from randomPoints and is also the last
 * checkpoint, of kind 5. A win pays, opens level 2 and records the time; a loss changes neither
 * money nor level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickAndRunTest {
  @Test
  public void tenFlagsWinAndTheClockRunningOutLoses() throws Exception {
    RaceCanvas canvas = Phone.newGameRace(0, 2);
    Actor player = canvas.cars[canvas.playerIndex];
    // easy: the clock counts down from four minutes
    Phone.nextFrame();
    // The clock shows 3 minutes once the first second of the four has gone.
    assertEquals(3, canvas.minutes);

    for (int flag = 0; flag < 10; flag++) {
      short[] spot = canvas.randomPoints[flag];
      short[] shown = canvas.checkpoints[canvas.checkpointCount - 1];
      assertEquals(5, shown[0]);
      assertEquals(spot[0], shown[1]);
      assertEquals(spot[1], shown[2]);
      // the player reaches the flag
      Phone.onDisplay(() -> {
        player.posX = shown[1];
        player.posY = shown[2];
      });
      int reached = flag + 1;
      // The next flag replaces this one only after the frame loop counts the pickup.
      Phone.waitUntil(() -> canvas.pickupsCollected == reached, 3000, "flag " + reached);
    }
    Phone.waitState(11, 3000);
    Phone.key(Phone.FIRE);
    assertTrue(player.money >= 200);
    assertEquals(2, player.pickRunLevel);
    Phone.waitState(18, 3000);
    assertEquals(player.label, canvas.saveData.bestNames[1][0][0]);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
    assertEquals(2, canvas.level);

    // time runs out before the flags are in
    int money = player.money;
    Phone.startMode(2);
    Phone.waitRace();
    // Ending the clock now leads to the lost screen, state 10.
    Phone.onDisplay(() -> canvas.raceEndMillis = System.currentTimeMillis());
    Phone.waitState(10, 3000);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
    assertEquals(money, player.money);
    assertEquals(2, player.pickRunLevel);
  }
}
