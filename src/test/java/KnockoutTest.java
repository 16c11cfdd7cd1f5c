import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KnockoutTest {
  @Test
  public void aRaceRunsToTheKnockoutThenAWinPaysAndOpensTheNextTrack() throws Exception {
    RaceCanvas canvas = Phone.newGameRace(2, 1);
    Actor player = canvas.cars[canvas.playerIndex];

    // the player stays on the grid: the AI cars drive their lines, and when three of them have
    // finished lap 2 the last car, the player's, is out
    Phone.waitState(12, 120000);
    int pastLap2 = 0;
    for (int i = 1; i < 4; i++) {
      if (canvas.cars[i].lifeBonus >= 2) {
        pastLap2++;
      }
    }
    assertEquals(3, pastLap2);
    assertFalse(player.visible);
    assertEquals(0, player.lifeBonus);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
    assertEquals(0, player.money);
    assertEquals(1, player.maxHealth);

    // the player crosses the line at the end of lap 4: the race is won
    Phone.startMode(1);
    Phone.waitRace();
    Phone.onDisplay(() -> {
      short[] finish = GameData.trackSegments[GameData.modeTable[canvas.level - 1][1]][0];
      player.lifeBonus = 3;
      player.speedBonus = 4;
      player.posX = (finish[0] + finish[2]) / 2;
      player.posY = (finish[1] + finish[3]) / 2;
    });
    Phone.waitState(13, 3000);
    assertEquals(2, player.maxHealth);
    for (int i = 1; i < 4; i++) {
      assertFalse(canvas.cars[i].visible);
    }
    Phone.key(Phone.FIRE);
    // the reward, and the finish time goes first in the records of knockout, track 1
    assertTrue(player.money >= 200);
    Phone.waitState(18, 3000);
    assertEquals(player.label, canvas.saveData.tableNames[0][0][0]);
    assertEquals(player.finishSeconds, canvas.saveData.tableRanks[0][0][0]);
    assertEquals("RACER_1", canvas.saveData.tableNames[0][0][1]);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
    assertEquals(2, canvas.level);
  }
}
