/*
 * Keeps three save slots, sound settings and best-time tables for 2 modes by 10 tracks by 3
 * entries, stored as one record in the RMS store "record". The constructor calls load, which reads
 * record 1 field by field in exactly the order save writes them. If the store is missing or any
 * read fails, load falls back to reset with every flag set, which fills in defaults and then calls
 * save. Any change to a field's type, or to the write order in save, must be matched in load, or
 * existing records will fail to read and be replaced by defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class SaveData implements GameData {
  /**
   * Each slot array is indexed 0..2 and is read and written slot by slot alongside the others, so
   * all of them must stay length 3 to match the loops in load, reset and save.
   */
  public String[] carLabels = new String[3];
  public int[] slotMoney = new int[3];
  public byte[] slotCarModels = new byte[3];
  public byte[] slotBrakeLevels = new byte[3];
  public byte[] slotTireLevels = new byte[3];
  public byte[] slotGearboxLevels = new byte[3];
  public byte[] slotEngineLevels = new byte[3];
  public byte[] slotKnockoutLevels = new byte[3];
  public byte[] slotPickRunLevels = new byte[3];
  public byte[] slotKnockoutDifficulties = new byte[3];
  public byte[] slotPickRunDifficulties = new byte[3];
  public boolean[] slotDone = new boolean[3];
  public boolean soundOn;
  public byte soundMode;
  public byte autoAccelMode;
  /**
   * Indexed [mode][track][entry] and read together with the minutes, seconds and tenths tables at
   * the same indexes; with the reset defaults, entry 0 holds the smallest time.
   */
  public String[][][] bestNames = new String[2][10][3];
  public byte[][][] bestMinutes = new byte[2][10][3];
  public byte[][][] bestSeconds = new byte[2][10][3];
  public byte[][][] bestTenths = new byte[2][10][3];
  
  public SaveData() {
    load();
  }
  
  public final void load() {
    boolean loaded = false;
    RecordStore rs = null;
    
    try {
      // Passing false makes openRecordStore throw RecordStoreNotFoundException on first run
      // instead of creating the store, which leads to the default path below.
      rs = RecordStore.openRecordStore("record", false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
      
      for (byte i = 0; i < 3; ++i) {
        carLabels[i] = dis.readUTF();
        slotMoney[i] = dis.readInt();
        slotCarModels[i] = dis.readByte();
        slotBrakeLevels[i] = dis.readByte();
        slotTireLevels[i] = dis.readByte();
        slotGearboxLevels[i] = dis.readByte();
        slotEngineLevels[i] = dis.readByte();
        slotKnockoutLevels[i] = dis.readByte();
        slotPickRunLevels[i] = dis.readByte();
        slotKnockoutDifficulties[i] = dis.readByte();
        slotPickRunDifficulties[i] = dis.readByte();
        slotDone[i] = dis.readBoolean();
      }
      
      soundOn = dis.readBoolean();
      soundMode = dis.readByte();
      autoAccelMode = dis.readByte();
      
      for (byte mode = 0; mode < 2; ++mode) {
        for (byte track = 0; track < 10; ++track) {
          for (byte entry = 0; entry < 3; ++entry) {
            bestNames[mode][track][entry] = dis.readUTF();
            bestMinutes[mode][track][entry] = dis.readByte();
            bestSeconds[mode][track][entry] = dis.readByte();
            bestTenths[mode][track][entry] = dis.readByte();
          }
        }
      }
      
      dis.close();
      // Set only after every field was read; a short or corrupt record throws first, and any
      // partly read values are then overwritten by reset.
      loaded = true;
    }
    catch (RecordStoreNotFoundException rsnfe) {
    }
    catch (Exception e) {
    }
    finally {
      // Closes the store whether or not the read succeeded; errors while closing are ignored.
      if (rs != null) {
        try {
          rs.closeRecordStore();
        }
        catch (Exception ex) {
        }
      }
    }
    
    if (!loaded) {
      reset(true, true, true);
    }
  }
  
  /**
   * Each flag resets one group of fields; save runs afterwards in every case, so a call with all
   * three flags false only rewrites the current values.
   */
  public final void reset(boolean resetSlots, boolean resetSettings, boolean resetTables) {
    if (resetSlots) {
      for (short slot = 0; slot < 3; ++slot) {
        // The default label is GameData.labels[99] followed by "_000" and the 1-based slot number,
        // so slot 0 gets that label plus "_0001".
        carLabels[slot] = GameData.labels[99] + "_000" + (slot + 1);
        slotMoney[slot] = 0;
        slotCarModels[slot] = 0;
        slotBrakeLevels[slot] = 0;
        slotTireLevels[slot] = 0;
        slotGearboxLevels[slot] = 0;
        slotEngineLevels[slot] = 0;
        // Knockout and pick-run progress start at level 1, while upgrades and difficulties start
        // at 0.
        slotKnockoutLevels[slot] = 1;
        slotPickRunLevels[slot] = 1;
        slotKnockoutDifficulties[slot] = 0;
        slotPickRunDifficulties[slot] = 0;
        slotDone[slot] = false;
      }
    }
    
    if (resetSettings) {
      soundOn = false;
      soundMode = 0;
      autoAccelMode = 1;
    }
    
    if (resetTables) {
      for (short mode = 0; mode < 2; ++mode) {
        for (short track = 0; track < 10; ++track) {
          for (short entry = 0; entry < 3; ++entry) {
            bestNames[mode][track][entry] = "RACER_" + (entry + 1);
            // All default times use 99 minutes and 0 tenths.
            bestMinutes[mode][track][entry] = 99;
            // Default seconds equal the entry index: 0, 1, 2.
            bestSeconds[mode][track][entry] = (byte)entry;
            bestTenths[mode][track][entry] = 0;
          }
        }
      }
    }
    
    save();
  }
  
  public final void save() {
    RecordStore rs = null;
    
    try {
      // Passing true creates the store if it is missing, so save also works on first run.
      rs = RecordStore.openRecordStore("record", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      
      for (byte slot = 0; slot < 3; ++slot) {
        dos.writeUTF(carLabels[slot]);
        dos.writeInt(slotMoney[slot]);
        dos.writeByte(slotCarModels[slot]);
        dos.writeByte(slotBrakeLevels[slot]);
        dos.writeByte(slotTireLevels[slot]);
        dos.writeByte(slotGearboxLevels[slot]);
        dos.writeByte(slotEngineLevels[slot]);
        dos.writeByte(slotKnockoutLevels[slot]);
        dos.writeByte(slotPickRunLevels[slot]);
        dos.writeByte(slotKnockoutDifficulties[slot]);
        dos.writeByte(slotPickRunDifficulties[slot]);
        dos.writeBoolean(slotDone[slot]);
      }
      
      dos.writeBoolean(soundOn);
      dos.writeByte(soundMode);
      dos.writeByte(autoAccelMode);
      
      for (byte mode = 0; mode < 2; ++mode) {
        for (byte track = 0; track < 10; ++track) {
          for (byte entry = 0; entry < 3; ++entry) {
            dos.writeUTF(bestNames[mode][track][entry]);
            dos.writeByte(bestMinutes[mode][track][entry]);
            dos.writeByte(bestSeconds[mode][track][entry]);
            dos.writeByte(bestTenths[mode][track][entry]);
          }
        }
      }
      
      dos.flush();
      dos.close();
      // The whole state is serialized into memory first, so the store is written only after every
      // field was encoded.
      byte[] bytes = baos.toByteArray();
      // A store that already has records gets record 1 replaced; an empty store gets its first
      // record through addRecord, which RMS numbers 1, matching the id that load reads.
      if (rs.getNumRecords() >= 1) {
        rs.setRecord(1, bytes, 0, bytes.length);
      }
      else {
        rs.addRecord(bytes, 0, bytes.length);
      }
      
      rs.closeRecordStore();
    } catch (Exception e) {
        // On any failure, including writeUTF on a null name or label, the store is closed and then
        // deleted, so the next load finds no store and restores defaults.
        e.printStackTrace();
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception exi) {
        }
      }
      
      try {
        RecordStore.deleteRecordStore("record");
      } catch (Exception exx) {
      }
    }
  }
}
