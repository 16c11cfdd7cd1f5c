import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KnockoutTest {
  @Test
  public void aRaceRunsToTheKnockoutThenAWinPaysAndOpensTheNextTrack() throws Exception {
    // Difficulty index 2 and mode 1, which is knockout.
    RaceCanvas canvas = Phone.newGameRace(2, 1);
    Actor player = canvas.cars[canvas.playerIndex];

    // the player stays on the grid while the AI cars drive their lines at their own pace. The
    // knock-out comes at the end of lap 2 once three cars are past it, else at the end of lap 3 once
    // two are, else when a car wins: the player is out, with any AI car that lags behind the others
    Phone.waitState(12, 180000);
    assertFalse(player.visible);
    assertEquals(0, player.laps);
    int stillIn = 0;
    // Four is the most laps a car still in can have. The minimum over the cars still in gives the
    // lap the knock-out came at.
    int lap = 4;
    int mostLapsOut = 0;
    for (int i = 1; i < 4; i++) {
      Actor car = canvas.cars[i];
      // a car that has finished lap 4 has won, and is not drawn either
      if (car.visible || car.laps >= 4) {
        stillIn++;
        lap = Math.min(lap, car.laps);
      } else {
        mostLapsOut = Math.max(mostLapsOut, car.laps);
      }
    }
    // Every car that is out has fewer laps than the slowest car still in.
    assertTrue("knock-out at lap " + lap, lap >= 2 && lap > mostLapsOut);
    // Worked: a knock-out at lap 2 leaves 3 cars in, at lap 3 leaves 2, and at lap 4 leaves the
    // winner alone.
    assertEquals(5 - lap, stillIn);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
    assertEquals(0, player.money);
    assertEquals(1, player.knockoutLevel);

    // the player crosses the line at the end of lap 4: the race is won
    Phone.startMode(1);
    Phone.waitRace();
    Phone.onDisplay(() -> {
      short[] finish = GameData.trackSegments[GameData.modeTable[canvas.level - 1][1]][0];
      // The player is on its last lap, set mid-way along the first segment of the track's list.
      // The next frame counts the finish.
      player.laps = 3;
      player.lapSection = 4;
      player.posX = (finish[0] + finish[2]) / 2;
      player.posY = (finish[1] + finish[3]) / 2;
    });
    Phone.waitState(13, 3000);
    assertEquals(2, player.knockoutLevel);
    for (int i = 1; i < 4; i++) {
      assertFalse(canvas.cars[i].visible);
    }
    Phone.key(Phone.FIRE);
    // the reward, and the finish time goes first in the records of knockout, track 1
    assertTrue(player.money >= 200);
    Phone.waitState(18, 3000);
    // Records are indexed [mode - 1][track - 1][place]. Knockout on track 1 is [0][0].
    assertEquals(player.label, canvas.saveData.bestNames[0][0][0]);
    assertEquals(player.finishSeconds, canvas.saveData.bestSeconds[0][0][0]);
    // The record that was first before moves down to second.
    assertEquals("RACER_1", canvas.saveData.bestNames[0][0][1]);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
    assertEquals(2, canvas.level);
  }
}
