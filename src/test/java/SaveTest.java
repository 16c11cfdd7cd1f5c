/*
 * Checks that the save slot, the settings and the records are written to the record store named
 * "record" and read back by a new SaveData. copyCarToSaveSlot writes everything, not only the car,
 * as one record. A record too short to read, or a missing store, gives defaults that are written
 * back at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
  static RaceCanvas canvas;

  @BeforeClass
  public static void mainMenu() throws Exception {
    canvas = Phone.start();
    Phone.toMainMenu();
  }

  /**
   * Values a fresh or reset SaveData is expected to hold: an unused second slot, sounds off,
   * auto-accelerate 1 and a slowest default record of 99:02.
   */
  static void assertDefaults(SaveData save) {
    assertEquals("\u041f\u0443\u0441\u0442\u043e_0002", save.carLabels[1]);
    assertEquals(1, save.slotKnockoutLevels[1]);
    assertEquals(false, save.slotDone[1]);
    assertEquals(false, save.soundOn);
    assertEquals(1, save.autoAccelMode);
    assertEquals("RACER_3", save.bestNames[1][9][2]);
    assertEquals(99, save.bestMinutes[1][9][2]);
    assertEquals(2, save.bestSeconds[1][9][2]);
  }

  @Test
  public void aSlotsCarTheSettingsAndTheRecordsOutliveARestart() throws Exception {
    Phone.onDisplay(() -> {
      Actor car = canvas.cars[0];
      car.label = "Zed";
      car.money = 1234;
      car.carModel = 1;
      car.brakeLevel = 2;
      car.tireLevel = 3;
      car.gearboxLevel = 1;
      car.engineLevel = 2;
      car.knockoutLevel = 4;
      car.pickRunLevel = 5;
      car.knockoutDifficulty = 1;
      car.pickRunDifficulty = 2;
      canvas.soundOn = true;
      canvas.soundMode = 3;
      canvas.autoAccelMode = 0;
      canvas.saveData.bestNames[1][9][2] = "Rec";
      canvas.saveData.bestMinutes[1][9][2] = 1;
      canvas.saveData.bestSeconds[1][9][2] = 2;
      canvas.saveData.bestTenths[1][9][2] = 3;
      // Saves car 0 into slot 2, storing the settings and the records along with it.
      canvas.copyCarToSaveSlot((byte) 2, (byte) 0);

      // a new start reads the store again, as initScreen and loadGame do
      canvas.saveData = new SaveData();
      canvas.cars[0] = new Actor();
      canvas.soundOn = false;
      canvas.soundMode = 0;
      canvas.autoAccelMode = 1;
      canvas.copySaveSlotToCar((byte) 2, (byte) 0);
    });
    Actor car = canvas.cars[0];
    assertEquals("Zed", car.label);
    assertEquals(1234, car.money);
    assertEquals(1, car.carModel);
    assertEquals(2, car.brakeLevel);
    assertEquals(3, car.tireLevel);
    assertEquals(1, car.gearboxLevel);
    assertEquals(2, car.engineLevel);
    assertEquals(4, car.knockoutLevel);
    assertEquals(5, car.pickRunLevel);
    assertEquals(1, car.knockoutDifficulty);
    assertEquals(2, car.pickRunDifficulty);
    assertTrue(canvas.soundOn);
    assertEquals(3, canvas.soundMode);
    assertEquals(0, canvas.autoAccelMode);
    SaveData save = canvas.saveData;
    assertEquals("Rec", save.bestNames[1][9][2]);
    assertEquals(1, save.bestMinutes[1][9][2]);
    assertEquals(2, save.bestSeconds[1][9][2]);
    assertEquals(3, save.bestTenths[1][9][2]);
    RecordStore store = RecordStore.openRecordStore("record", false);
    // The whole save is a single record.
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }

  @Test
  public void aBrokenOrMissingRecordIsResetToDefaultsAndSaved() throws Exception {
    // Makes sure record 1 exists whatever earlier tests left.
    new SaveData().save();
    RecordStore store = RecordStore.openRecordStore("record", false);
    // Three bytes, far shorter than a full save, so reading them fails.
    store.setRecord(1, new byte[] {0, 3, 'a'}, 0, 3);
    store.closeRecordStore();
    assertDefaults(new SaveData());
    store = RecordStore.openRecordStore("record", false);
    // The defaults were saved over the broken record.
    assertTrue(store.getRecordSize(1) > 3);
    store.closeRecordStore();

    RecordStore.deleteRecordStore("record");
    assertDefaults(new SaveData());
    store = RecordStore.openRecordStore("record", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }
}
