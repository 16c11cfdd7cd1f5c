/*
 * Drives each menu from the main menu and back: slot choice and the overwrite question, multi-tap
 * name entry, the mode menu's per-mode track and difficulty, the shop, the records table, the
 * options and the scrolling help. All tests share one started canvas, so each leaves the car, slot
 * and settings in a state the next can start from. Field changes go through Phone.onDisplay so
 * they land between two frames. Screens are told apart only by canvas.state numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu jobs, each from the main menu back to it. */
public class MenusTest {
  /**
   * Shared by every test; Phone.start runs the MIDlet once per JVM, so this is the same canvas
   * each time.
   */
  static RaceCanvas canvas;

  @BeforeClass
  public static void mainMenu() throws Exception {
    canvas = Phone.start();
    Phone.toMainMenu();
  }

  @Before
  public void atTheMainMenu() throws Exception {
    // A test may end away from the main menu; state 3 is the step the frame loop takes to reach
    // state 4, the main menu at rest.
    if (canvas.state != 4) {
      Phone.onDisplay(() -> canvas.state = 3);
    }
    Phone.waitState(4, 5000);
  }

  static Actor player() {
    return canvas.cars[canvas.playerIndex];
  }

  /** New game on the first slot: Continue where it is used, else a new car with the first difficulty. */
  static void toModeMenu() throws Exception {
    Phone.mainMenu(0);
    Phone.waitState(15, 3000);
    Phone.key(Phone.FIRE);
    // State 16 means the slot is used, and its first item, Continue, loads the saved car.
    if (canvas.state == 16) {
      Phone.key(Phone.FIRE);
    } else {
      // An empty slot: FIRE takes the first difficulty, and the left soft key accepts the default
      // name.
      Phone.key(Phone.FIRE);
      Phone.waitState(8, 3000);
      Phone.key(Phone.LEFT_SOFT);
    }
    Phone.waitState(1, 3000);
  }

  /** New game, the third slot, which is used: its New game asks before it overwrites. */
  static void newGameOnUsedThirdSlot() throws Exception {
    Phone.mainMenu(0);
    Phone.waitState(15, 3000);
    // The third slot; its second item is New game, which on a used slot asks first (state 36).
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitState(16, 3000);
    Phone.keys(Phone.DOWN, Phone.FIRE);
    Phone.waitState(36, 3000);
  }

  @Test
  public void newGameTakesAnEmptySlotAndAsksBeforeAUsedOneIsOverwritten() throws Exception {
    Phone.mainMenu(0);
    Phone.waitState(15, 3000);
    // The third slot is expected to start out unused.
    assertEquals("\u041f\u0443\u0441\u0442\u043e_0003", canvas.saveData.carLabels[2]);
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    // An empty slot skips the question and goes straight to the difficulty list.
    Phone.waitState(34, 3000);
    Phone.keys(Phone.DOWN, Phone.FIRE);
    Phone.waitState(8, 3000);
    assertEquals(1, player().knockoutDifficulty);
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(1, 3000);
    // A money value to tell the saved car apart from a new one; the mode menu's Exit writes the
    // slot.
    Phone.onDisplay(() -> player().money = 77);
    Phone.exitModeMenu();
    assertTrue(canvas.saveData.slotDone[2]);
    assertEquals(player().label, canvas.saveData.carLabels[2]);

    // a used slot: New game asks first; No goes back, Continue takes the saved car
    newGameOnUsedThirdSlot();
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(16, 3000);
    // With the money at 0, a 77 after Continue can only come from the saved slot.
    Phone.onDisplay(() -> player().money = 0);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
    assertEquals(77, player().money);
    Phone.exitModeMenu();

    // Yes starts a new car in the slot
    newGameOnUsedThirdSlot();
    // Yes leads to the difficulty list with a fresh car, so the money is back to 0.
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(34, 3000);
    assertEquals(0, player().money);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(15, 3000);
    Phone.key(Phone.RIGHT_SOFT);
  }

  @Test
  public void theNameIsTypedMultiTapAndTakenOnlyWhenNotEmpty() throws Exception {
    Phone.mainMenu(0);
    Phone.waitState(15, 3000);
    // The second slot, empty, so FIRE on it goes to the difficulty list and then the name.
    Phone.keys(Phone.DOWN, Phone.FIRE);
    Phone.waitState(34, 3000);
    Phone.key(Phone.FIRE);
    Phone.waitState(8, 3000);
    TextInput input = canvas.textInput;
    String name = input.text;
    // Nine characters, so one more letter fills the ten-character field.
    assertEquals(9, name.length());
    // Multi-tap: two quick presses of '2' give its second letter, appended at the end.
    Phone.keys('2', '2');
    assertEquals(name + "b", input.text);
    // ten characters: a key overwrites the one at the cursor
    Phone.key('3');
    assertEquals(name + "d", input.text);
    Phone.key(Phone.CLEAR);
    assertEquals(name, input.text);
    // LEFT moves the cursor off the end and '*' switches to capitals, so '4' inserts "G" before
    // the last character, giving ten again.
    Phone.keys(Phone.LEFT, '*', '4');
    assertEquals(name.substring(0, 8) + "G" + name.substring(8), input.text);
    // RIGHT, and '*' back to small letters; the text is full, so '5' overwrites the last character
    // with "j".
    Phone.keys(Phone.RIGHT, '*', '5');
    assertEquals(name.substring(0, 8) + "Gj", input.text);
    // before the first of ten characters a key overwrites the first
    for (int i = 0; i < 10; i++) {
      Phone.key(Phone.LEFT);
    }
    Phone.key('6');
    assertEquals("m" + name.substring(1, 8) + "Gj", input.text);
    for (int i = 0; i < 9; i++) {
      Phone.key(Phone.RIGHT);
    }
    // the right soft key goes back to the difficulty
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(34, 3000);
    Phone.key(Phone.FIRE);
    Phone.waitState(8, 3000);
    for (int i = 0; i < 10; i++) {
      Phone.key(Phone.CLEAR);
    }
    assertEquals("", input.text);
    // With the text empty, neither FIRE nor the left soft key accepts the name.
    Phone.keys(Phone.FIRE, Phone.LEFT_SOFT);
    assertEquals(8, canvas.state);
    Phone.keys('6', Phone.FIRE);
    Phone.waitState(1, 3000);
    assertEquals("m", player().label);
    Phone.exitModeMenu();
    assertEquals("m", canvas.saveData.carLabels[1]);
  }

  @Test
  public void theModeMenuSetsTrackAndDifficultyPerModeAndLeadsToShopAndExit() throws Exception {
    toModeMenu();
    Phone.onDisplay(() -> {
      player().knockoutLevel = 3;
      player().knockoutDifficulty = 1;
      player().pickRunLevel = 5;
      player().pickRunDifficulty = 2;
    });
    Phone.key(Phone.DOWN);
    // Each row is {mode, expected level, expected difficulty}: knockout takes knockoutLevel and
    // knockoutDifficulty, pick & run its own pair, and practice starts at level 1.
    int[][] modes = {{1, 3, 1}, {2, 5, 2}, {0, 1}};
    for (int[] mode : modes) {
      while (canvas.menuSelection[2] != mode[0]) {
        Phone.key(Phone.RIGHT);
      }
      // The selection reaches gameMode and level only in the next frame.
      Phone.nextFrame();
      assertEquals(mode[0], canvas.gameMode);
      assertEquals(mode[1], canvas.level);
      if (mode.length > 2) {
        assertEquals(mode[2], canvas.difficulty);
      }
    }
    // all ten knockout tracks done on the hardest difficulty: Start shows the completed screen
    Phone.onDisplay(() -> player().knockoutDifficulty = 3);
    // RIGHT from practice (0) to knockout, UP to Start; with this difficulty Start opens the
    // completed screen, state 19.
    Phone.key(Phone.RIGHT);
    Phone.keys(Phone.UP, Phone.FIRE);
    Phone.waitState(19, 3000);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitState(9, 3000);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(1, 3000);
    // Put back before Exit saves the slot, so later tests do not load this setting.
    Phone.onDisplay(() -> player().knockoutDifficulty = 1);
    Phone.exitModeMenu();
  }

  @Test
  public void theShopSellsPartsAtRisingPricesAndANewCarResetsThem() throws Exception {
    toModeMenu();
    Actor car = player();
    Phone.onDisplay(() -> {
      car.money = 300;
      car.carModel = car.brakeLevel = car.gearboxLevel = car.engineLevel = car.tireLevel = 0;
    });
    // Third row of the mode menu: the shop, state 9.
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitState(9, 3000);
    // brakes: 100, then 125
    Phone.key(Phone.FIRE);
    // Worked prices: 300 − 100 = 200, then 200 − 125 = 75; the third level costs 150, more than
    // 75, so nothing is bought.
    assertEquals(1, car.brakeLevel);
    assertEquals(200, car.money);
    Phone.key(Phone.FIRE);
    assertEquals(2, car.brakeLevel);
    assertEquals(75, car.money);
    // 150 is more than the money
    Phone.key(Phone.FIRE);
    assertEquals(2, car.brakeLevel);
    assertEquals(75, car.money);
    Phone.onDisplay(() -> car.money = 1000);
    Phone.key(Phone.FIRE);
    assertEquals(3, car.brakeLevel);
    assertEquals(850, car.money);
    // the top level
    Phone.key(Phone.FIRE);
    assertEquals(3, car.brakeLevel);
    assertEquals(850, car.money);
    // engine, then a new car
    Phone.keys(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.FIRE);
    assertEquals(1, car.engineLevel);
    assertEquals(850 - 180, car.money);
    Phone.onDisplay(() -> car.money = 2000);
    // The car cell costs exactly 2000, leaving 0, and the new car starts with every part at level
    // 0.
    Phone.keys(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.FIRE);
    assertEquals(1, car.carModel);
    assertEquals(0, car.money);
    assertEquals(0, car.brakeLevel + car.gearboxLevel + car.engineLevel + car.tireLevel);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(1, 3000);
    Phone.exitModeMenu();
  }

  @Test
  public void aFasterFinishGoesInAtItsPlaceAndTheRecordsAreShownPerModeAndTrack() throws Exception {
    SaveData save = canvas.saveData;
    Phone.onDisplay(() -> {
      // Track 2 of mode index 0 holds A, B and C at 0:00.0, 1:00.0 and 2:00.0.
      String[] names = {"A", "B", "C"};
      for (int i = 0; i < 3; i++) {
        save.bestNames[0][1][i] = names[i];
        save.bestMinutes[0][1][i] = (byte) i;
        save.bestSeconds[0][1][i] = 0;
        save.bestTenths[0][1][i] = 0;
      }
      // 0:30.5 sorts after A's 0:00.0 and before B's 1:00.0, so it takes place 1, B moves to place
      // 2 and C drops out.
      player().finishMinutes = 0;
      player().finishSeconds = 30;
      player().finishTenths = 5;
      // The records are indexed [gameMode − 1][level − 1], so mode 1, level 2 is [0][1].
      canvas.gameMode = 1;
      canvas.level = 2;
      canvas.state = 13;
      // Called directly from state 13; a new record moves the canvas to the records screen, state
      // 18.
      canvas.checkRecord(canvas.playerIndex);
    });
    assertEquals(18, canvas.state);
    assertEquals("A", save.bestNames[0][1][0]);
    assertEquals(player().label, save.bestNames[0][1][1]);
    assertEquals(30, save.bestSeconds[0][1][1]);
    assertEquals(5, save.bestTenths[0][1][1]);
    assertEquals("B", save.bestNames[0][1][2]);
    assertEquals(1, save.bestMinutes[0][1][2]);
    Phone.key(Phone.FIRE);
    Phone.waitState(1, 3000);
    Phone.exitModeMenu();

    // The main menu's third item is the records viewer, state 14.
    Phone.mainMenu(2);
    Phone.waitState(14, 3000);
    // The track chooser, two steps right, shows "3" in GameData.labels[24].
    Phone.keys(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
    assertEquals(1, canvas.menuSelection[1]);
    assertEquals("3", GameData.labels[24]);
    Phone.key(Phone.RIGHT_SOFT);
  }

  @Test
  public void optionsKeepMusicAndSoundsApartAndAreSavedWhenLeft() throws Exception {
    Phone.onDisplay(() -> {
      canvas.soundMode = 0;
      canvas.soundOn = false;
      canvas.autoAccelMode = 1;
      canvas.saveData.bestNames[1][0][0] = "Kept";
    });
    Phone.mainMenu(1);
    Phone.waitState(5, 3000);
    // Row 0 steps soundMode; row 1 toggles soundOn.
    Phone.key(Phone.RIGHT);
    assertEquals(1, canvas.soundMode);
    Phone.keys(Phone.DOWN, Phone.RIGHT);
    assertTrue(canvas.soundOn);
    assertEquals(1, canvas.soundMode);
    // music in the race turns the sounds off, and sounds on take the music out of the race
    Phone.keys(Phone.UP, Phone.RIGHT);
    assertEquals(2, canvas.soundMode);
    assertFalse(canvas.soundOn);
    Phone.keys(Phone.DOWN, Phone.RIGHT);
    assertTrue(canvas.soundOn);
    assertEquals(3, canvas.soundMode);
    // clear records asks first: No keeps them, Yes clears them
    Phone.keys(Phone.DOWN, Phone.FIRE);
    Phone.waitState(35, 3000);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(5, 3000);
    assertEquals("Kept", canvas.saveData.bestNames[1][0][0]);
    // Back from the question the selection is on the first row again, hence two DOWNs to clear.
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitState(35, 3000);
    Phone.key(Phone.LEFT_SOFT);
    Phone.waitState(5, 3000);
    // Clearing puts the default names back.
    assertEquals("RACER_1", canvas.saveData.bestNames[1][0][0]);
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
    assertEquals(2, canvas.autoAccelMode);
    // The last row leaves the options, which copies the settings into saveData.
    Phone.keys(Phone.DOWN, Phone.FIRE);
    Phone.waitState(4, 3000);
    assertEquals(3, canvas.saveData.soundMode);
    assertTrue(canvas.saveData.soundOn);
    assertEquals(2, canvas.saveData.autoAccelMode);
  }

  @Test
  public void theHelpIsWrappedToTheScreenAndScrolls() throws Exception {
    Phone.mainMenu(3);
    Phone.waitState(6, 3000);
    // phase is the number of lines on one page, and lineBreaks holds one more entry than there are
    // lines.
    int shown = canvas.phase;
    int lines = canvas.lineBreaks.length - 1;
    assertTrue(lines > shown);
    // no line runs under the scroll bar: the text's pixels stay left of it
    int width = RaceCanvas.screenWidth;
    int height = RaceCanvas.screenHeight;
    Image screen = Image.createImage(width, height);
    int[] pixels = new int[width * height];
    Phone.onDisplay(() -> {
      canvas.paint(screen.getGraphics());
      screen.getRGB(pixels, 0, width, 0, 0, width, height);
    });
    int textPixels = 0;
    // Only the text area is scanned, from the top down to scrollY plus a page of lines; menuIndex
    // serves as the line height here.
    for (int y = 0; y < canvas.scrollY + shown * canvas.menuIndex; y++) {
      for (int x = 0; x < width; x++) {
        // The colour the help text is drawn in.
        if ((pixels[y * width + x] & 0xffffff) == 16777130) {
          textPixels++;
          // The rightmost four columns belong to the scroll bar.
          assertTrue("text at x " + x, x < width - 4);
        }
      }
    }
    assertTrue(textPixels > 0);
    // animValue is the top line shown, starting at 1: 1 + 2 − 1 = 2, and UP stops at 1.
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.UP);
    assertEquals(2, canvas.animValue);
    Phone.keys(Phone.UP, Phone.UP);
    assertEquals(1, canvas.animValue);
    // Extra DOWNs stop at the last page: with 20 lines and 8 shown, the top line stays at 13.
    for (int i = 0; i < lines; i++) {
      Phone.key(Phone.DOWN);
    }
    assertEquals(lines + 1 - shown, canvas.animValue);
    Phone.key(Phone.FIRE);
  }
}
