import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
  @Test
  public void exitSavesTheSlotAndEndsTheMidlet() throws Exception {
    RaceCanvas canvas = Phone.start();
    Phone.toMainMenu();
    Phone.newGame(0);
    Phone.onDisplay(() -> canvas.cars[0].money = 321);
    // the mode menu's Exit, then the main menu's
    Phone.exitModeMenu();
    Phone.mainMenu(4);
    Phone.waitUntil(() -> RagingThunder.instance == null, 3000, "the MIDlet ended");
    assertEquals(321, new SaveData().slotScores[0]);
    // the frame loop stops
    long last = canvas.frameMillis;
    Phone.frames(5);
    assertEquals(last, canvas.frameMillis);
  }
}
