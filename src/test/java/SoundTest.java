/*
 * Tests SoundPlayer against the canvas's sound settings. Effects queue one at a time and only with
 * sounds on in modes 1 and 3. Muting closes the effect streams that unmuting opened. Across a menu
 * trip and a race, the music loaded follows soundMode: menu music in modes 0 and 1, race music in
 * 0 and 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
  static RaceCanvas canvas;

  @BeforeClass
  public static void mainMenu() throws Exception {
    canvas = Phone.start();
    Phone.toMainMenu();
  }

  @Test
  public void effectsWaitOneAtATimeAndOnlyWithSoundsOnInModes1And3() throws Exception {
    SoundPlayer sound = new SoundPlayer();
    boolean[] on = {true, true, true, true, false};
    int[] modes = {0, 1, 2, 3, 1};
    // Only the first effect waits; 4 is dropped while 2 is queued, and the other cases queue
    // nothing.
    int[] queued = {-1, 2, -1, 2, -1};
    for (int i = 0; i < modes.length; i++) {
      canvas.soundOn = on[i];
      canvas.soundMode = (byte) modes[i];
      sound.playEffect(2);
      sound.playEffect(4);
      assertEquals("mode " + modes[i] + " sounds " + on[i], queued[i], sound.currentEffect());
      sound.dequeue();
      assertEquals(-1, sound.currentEffect());
    }
  }

  @Test
  public void soundOffClosesTheEffectsStreams() throws Exception {
    SoundPlayer sound = new SoundPlayer();
    sound.unmute();
    // streams is private in SoundTask, so it is read by reflection.
    Field streams = SoundPlayer.SoundTask.class.getDeclaredField("streams");
    streams.setAccessible(true);
    InputStream[] opened = (InputStream[]) streams.get(sound.soundTask);
    sound.mute();
    for (int i = 0; i < 5; i++) {
      // Only the streams unmute opened are checked; a read on a closed one throws IOException.
      if (opened[i] != null) {
        try {
          opened[i].read();
          fail("stream " + i + " is still open");
        } catch (IOException closed) {
        }
      }
    }
  }

  /** The canvas's sound player, noting which music it is asked to load. */
  static class Listening extends SoundPlayer {
    List<Integer> loaded = new ArrayList<>();

    public void load(int type) {
      loaded.add(type);
      super.load(type);
    }
  }

  @Test
  public void menuMusicPlaysInModes0And1AndRaceMusicIn0And2() throws Exception {
    Phone.newGame(0);
    int[][] expected = {{1, 2}, {1}, {2}, {}};
    for (int mode = 0; mode < 4; mode++) {
      Listening sound = new Listening();
      final int m = mode;
      Phone.onDisplay(() -> {
        // Stops the old player and clears musicPlaying so the next screen loads its music afresh
        // into the listening player.
        canvas.sound.stop();
        canvas.musicPlaying = false;
        canvas.soundMode = (byte) m;
        canvas.sound = sound;
      });
      // the mode menu's Exit to the main menu, back to the mode menu, a practice race
      Phone.exitModeMenu();
      Phone.mainMenu(0);
      Phone.waitState(15, 3000);
      // Slot 0 is now used, so FIRE opens its menu and the second FIRE takes Continue.
      Phone.keys(Phone.FIRE, Phone.FIRE);
      Phone.waitState(1, 3000);
      Phone.startMode(0);
      Phone.waitRace();
      List<Integer> want = new ArrayList<>();
      for (int type : expected[mode]) {
        want.add(type);
      }
      assertEquals("music mode " + mode, want, sound.loaded);
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitState(17, 3000);
      // UP from the pause menu's first item wraps to its last, the exit to the mode menu.
      Phone.keys(Phone.UP, Phone.FIRE);
      Phone.waitState(1, 5000);
    }
  }
}
