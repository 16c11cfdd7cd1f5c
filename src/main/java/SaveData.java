import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class SaveData implements GameData {
  public String[] carLabels = new String[3];
  public int[] slotScores = new int[3];
  public byte[] slotTiers = new byte[3];
  public byte[] slotGrades = new byte[3];
  public byte[] slotLevels = new byte[3];
  public byte[] slotRatings = new byte[3];
  public byte[] slotCounts = new byte[3];
  public byte[] slotWins = new byte[3];
  public byte[] slotBonuses = new byte[3];
  public byte[] slotPenalties = new byte[3];
  public byte[] slotUnlocks = new byte[3];
  public boolean[] slotDone = new boolean[3];
  public boolean unlockAll;
  public byte coins;
  public byte lastLevel;
  public String[][][] tableNames = new String[2][10][3];
  public byte[][][] tableTenths = new byte[2][10][3];
  public byte[][][] tableRanks = new byte[2][10][3];
  public byte[][][] tableFlags = new byte[2][10][3];
  
  public SaveData() {
    load();
  }
  
  /**
   * Reads the single record written by save(); field order must match save() exactly, or every
   * later field shifts and the read fails.
   */
  public final void load() {
    boolean loaded = false;
    RecordStore rs = null;
    
    try {
      // Opened with create=false so a first run throws and falls through to defaults instead of
      // creating an empty store.
      rs = RecordStore.openRecordStore("record", false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
      
      for (byte i = 0; i < 3; ++i) {
        carLabels[i] = dis.readUTF();
        slotScores[i] = dis.readInt();
        slotTiers[i] = dis.readByte();
        slotGrades[i] = dis.readByte();
        slotLevels[i] = dis.readByte();
        slotRatings[i] = dis.readByte();
        slotCounts[i] = dis.readByte();
        slotWins[i] = dis.readByte();
        slotBonuses[i] = dis.readByte();
        slotPenalties[i] = dis.readByte();
        slotUnlocks[i] = dis.readByte();
        slotDone[i] = dis.readBoolean();
      }
      
      unlockAll = dis.readBoolean();
      coins = dis.readByte();
      lastLevel = dis.readByte();
      
      for (byte mode = 0; mode < 2; ++mode) {
        for (byte track = 0; track < 10; ++track) {
          for (byte entry = 0; entry < 3; ++entry) {
            tableNames[mode][track][entry] = dis.readUTF();
            tableTenths[mode][track][entry] = dis.readByte();
            tableRanks[mode][track][entry] = dis.readByte();
            tableFlags[mode][track][entry] = dis.readByte();
          }
        }
      }
      
      // Any short, missing or malformed record throws before this point, so loaded stays false and
      // all data is reset.
      dis.close();
      loaded = true;
    }
    catch (RecordStoreNotFoundException rsnfe) {
    }
    catch (Exception e) {
    }
    finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        }
        catch (Exception ex) {
        }
      }
    }
    
    // Reset also saves, so a corrupt or missing record is overwritten with defaults on the next
    // line.
    if (!loaded) {
      reset(true, true, true);
    }
  }
  
  /**
   * Each flag resets one group independently; the method always ends by saving, even when all
   * flags are false.
   */
  public final void reset(boolean resetSlots, boolean resetFlags, boolean resetTables) {
    if (resetSlots) {
      for (short slot = 0; slot < 3; ++slot) {
        // Default names are numbered from 1, e.g. slot 0 gets the suffix "_0001".
        carLabels[slot] = GameData.labels[99] + "_000" + (slot + 1);
        slotScores[slot] = 0;
        slotTiers[slot] = 0;
        slotGrades[slot] = 0;
        slotLevels[slot] = 0;
        slotRatings[slot] = 0;
        slotCounts[slot] = 0;
        slotWins[slot] = 1;
        slotBonuses[slot] = 1;
        slotPenalties[slot] = 0;
        slotUnlocks[slot] = 0;
        slotDone[slot] = false;
      }
    }
    
    if (resetFlags) {
      unlockAll = false;
      coins = 0;
      lastLevel = 1;
    }
    
    if (resetTables) {
      for (short mode = 0; mode < 2; ++mode) {
        for (short track = 0; track < 10; ++track) {
          for (short entry = 0; entry < 3; ++entry) {
            tableNames[mode][track][entry] = "RACER_" + (entry + 1);
            tableTenths[mode][track][entry] = 99;
            // Default ranks equal the entry index: 0, 1, 2.
            tableRanks[mode][track][entry] = (byte)(0 + entry);
            tableFlags[mode][track][entry] = 0;
          }
        }
      }
    }
    
    save();
  }
  
  /**
   * Writes everything as record 1, in exactly the order load() reads it.
   */
  public final void save() {
    RecordStore rs = null;
    
    try {
      rs = RecordStore.openRecordStore("record", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      
      for (byte slot = 0; slot < 3; ++slot) {
        dos.writeUTF(carLabels[slot]);
        dos.writeInt(slotScores[slot]);
        dos.writeByte(slotTiers[slot]);
        dos.writeByte(slotGrades[slot]);
        dos.writeByte(slotLevels[slot]);
        dos.writeByte(slotRatings[slot]);
        dos.writeByte(slotCounts[slot]);
        dos.writeByte(slotWins[slot]);
        dos.writeByte(slotBonuses[slot]);
        dos.writeByte(slotPenalties[slot]);
        dos.writeByte(slotUnlocks[slot]);
        dos.writeBoolean(slotDone[slot]);
      }
      
      dos.writeBoolean(unlockAll);
      dos.writeByte(coins);
      dos.writeByte(lastLevel);
      
      for (byte mode = 0; mode < 2; ++mode) {
        for (byte track = 0; track < 10; ++track) {
          for (byte entry = 0; entry < 3; ++entry) {
            dos.writeUTF(tableNames[mode][track][entry]);
            dos.writeByte(tableTenths[mode][track][entry]);
            dos.writeByte(tableRanks[mode][track][entry]);
            dos.writeByte(tableFlags[mode][track][entry]);
          }
        }
      }
      
      dos.flush();
      dos.close();
      byte[] bytes = baos.toByteArray();
      // Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
      if (rs.getNumRecords() >= 1) {
        rs.setRecord(1, bytes, 0, bytes.length);
      }
      else {
        rs.addRecord(bytes, 0, bytes.length);
      }
      
      rs.closeRecordStore();
    } catch (Exception e) {
        e.printStackTrace();
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception exi) {
        }
      }
      
      try {
        // On any write failure the whole store is deleted, so the next load finds nothing and
        // falls back to defaults.
        RecordStore.deleteRecordStore("record");
      } catch (Exception exx) {
      }
    }
  }
}
