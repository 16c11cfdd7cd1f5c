import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The main menu's Exit ends the MIDlet, but the slot is still saved before it goes.
 */
public class ExitTest {
  @Test
  public void exitSavesTheSlotAndEndsTheMidlet() throws Exception {
    RaceCanvas canvas = Phone.start();
    Phone.toMainMenu();
    Phone.newGame(0);
    Phone.onDisplay(() -> canvas.cars[0].money = 321);
    // the mode menu's Exit, then the main menu's
    Phone.exitModeMenu();
    // up from New game wraps round to Exit; the frame that takes it ends the MIDlet
    Phone.waitUntil(() -> canvas.animValue == 4, 5000, "the main menu at rest");
    Phone.key(Phone.UP);
    // Fire is pressed and released with hold, not key, because key waits for frames and the frame
    // loop stops here.
    Phone.hold(Phone.FIRE, true);
    Phone.hold(Phone.FIRE, false);
    Phone.waitUntil(() -> RagingThunder.instance == null, 3000, "the MIDlet ended");
    // A new SaveData reads the store again, so 321 can only come from what the exit saved.
    assertEquals(321, new SaveData().slotMoney[0]);
    // the frame loop stops
    long last = canvas.frameMillis;
    // This is about 350 ms, in which a running loop would paint several frames.
    Phone.frames(5);
    assertEquals(last, canvas.frameMillis);
  }
}
