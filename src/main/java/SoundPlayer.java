/*
 * Plays short WAV effects and looping MIDI music through MMAPI players. Effects go through a
 * one-entry queue: playEffect checks the canvas sound settings and enqueues, and a SoundTask run
 * every 200 ms on a Timer starts the queued player and dequeues it. This means queue, queueSize
 * and lastTrack are shared between callers and the timer thread. unmute builds and schedules a
 * fresh task with preloaded players, and mute cancels it and closes them. Music is separate:
 * load(type) creates and realizes a player, play prefetches and loops it, and pauseMusic or stop
 * halts it, with stop also releasing it so another type can be loaded.
 */
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer implements GameData {
  /**
   * Capacity is one, so enqueue drops any effect that arrives while another is still waiting.
   */
  private byte[] queue = new byte[1];
  private byte queueSize = 0;
  /**
   * Index of the effect player started most recently; run waits on that player before starting a
   * different one.
   */
  private byte lastTrack = 0;
  
  // plays queued sound effects from preloaded wav players
  class SoundTask extends TimerTask {
    private Player[] players;
    private InputStream[] streams;
    
    /**
     * Creates and prefetches a WAV player for each of the five GameData.soundPaths entries that is
     * not null, so a later start has no load delay; any exception stops the loading and leaves the
     * remaining entries null.
     */
    public void load() {
      try {
        this.players = new Player[5];
        this.streams = new InputStream[5];
        
        for (int i = 0; i < 5; ++i) {
          if (GameData.soundPaths[i] != null) {
            this.streams[i] = this.getClass().getResourceAsStream(GameData.soundPaths[i]);
            this.players[i] = Manager.createPlayer(this.streams[i], "audio/x-wav");
            this.players[i].realize();
            this.players[i].prefetch();
          }
        }
        
        this.setPlayerVolumes();
      } catch (Exception ex) {
      }
    }
    
    public void setPlayerVolumes() {
      for (int i = 0; i < 5; ++i) {
        if (this.players[i] != null) {
          ((VolumeControl)((Controllable)this.players[i]).getControl("VolumeControl")).setLevel(60);
        }
      }
    }
    
    /**
     * Called by the Timer every 200 ms and looks only at the head of the queue.
     */
    public void run() {
      if (SoundPlayer.this.queueSize > 0) {
        try {
          byte track = SoundPlayer.this.queue[0];
          // 400 is Player.STARTED. Repeating the last track waits until that player has stopped; a
          // different track waits until the last one has stopped, so effects do not overlap. An
          // effect that cannot start yet, or whose start throws, stays queued and is retried on
          // the next tick.
          if (track == SoundPlayer.this.lastTrack) {
            SoundPlayer.this.lastTrack = track;
            if (this.players[track].getState() != 400) {
              this.players[track].start();
              SoundPlayer.this.dequeue();
            }
          } else if (this.players[SoundPlayer.this.lastTrack].getState() != 400) {
            SoundPlayer.this.lastTrack = track;
            this.players[track].start();
            SoundPlayer.this.dequeue();
          }
        } catch (Exception ex) {
        }
      }
    }
  }
  
  /**
   * Created here, but loaded and scheduled only by unmute; mute sets it to null.
   */
  public SoundTask soundTask = new SoundTask();
  
  private Timer timer;
  
  /**
   * True between unmute and mute, so neither method runs its body twice in a row.
   */
  private boolean started = false;
  private Player musicPlayer;
  /**
   * Music volume on a 0..10 scale; setVolume multiplies it by 10.
   */
  public int volume = 9;
  public boolean musicOn = false;
  
  public SoundPlayer() {
    this.started = false;
    this.musicOn = false;
  }
  
  public void mute() {
    if (this.started) {
      this.started = false;
      this.timer.cancel();
      for (int i = 0; i < 5; ++i) {
        // The try is inside the loop, so a null entry from a missing sound path skips only that
        // one player.
        try {
          this.soundTask.streams[i].close();
          this.soundTask.players[i].close();
        } catch (Exception ex) {
        }
      }
      this.soundTask = null;
      this.timer = null;
    }
  }
  
  public void unmute() {
    if (!this.started) {
      this.started = true;
      // A cancelled Timer or TimerTask cannot be scheduled again, so each unmute builds new ones.
      this.soundTask = new SoundTask();
      this.timer = new Timer();
      this.soundTask.load();
      this.timer.schedule(this.soundTask, 0L, 200L);
    }
  }
  
  /**
   * -1 means no sound and is ignored, matching what currentEffect returns when empty.
   */
  public void enqueue(byte track) {
    if (track == -1) {
      return;
    } else {
      // When the queue is full the new effect is dropped, not swapped in.
      if (this.queueSize < 1) {
        this.queue[this.queueSize] = track;
        ++this.queueSize;
      }
    }
  }
  
  public byte currentEffect() {
    return this.queueSize > 0 ? this.queue[0] : -1;
  }
  
  public void dequeue() {
    if (this.queueSize > 0) {
      // Shifts the remaining entries down; with capacity one, this just empties the queue.
      for (int i = 0; i < this.queueSize - 1; ++i) {
        this.queue[i] = this.queue[i + 1];
      }
      
      --this.queueSize;
    }
  }
  
  public void playEffect(int track) {
    // Effects are queued only when sound is on and soundMode is 1 or 3; any other mode skips them.
    if (RagingThunder.instance.canvas.soundOn && (RagingThunder.instance.canvas.soundMode == 3 || RagingThunder.instance.canvas.soundMode == 1)) {
      this.enqueue((byte)track);
    }
  }
  
  public void setVolume(int volume) {
    if (this.musicPlayer != null) {
      this.volume = volume;
      // Maps 0..10 onto the 0..100 VolumeControl range, so 9 gives 90. Without a music player, the
      // new volume is not stored.
      int vol2 = 10 * this.volume;
      ((VolumeControl)((Controllable)this.musicPlayer).getControl("VolumeControl")).setLevel(vol2);
    }
  }
  
  public void play() {
    try {
      if (this.musicOn && this.musicPlayer != null) {
        this.musicPlayer.prefetch();
        this.setVolume(this.volume);
        // A loop count of -1 repeats the MIDI until it is stopped.
        this.musicPlayer.setLoopCount(-1);
        this.musicPlayer.start();
      }
    } catch (Exception ex) {
    }
  }
  
  public void load(int type) {
    try {
      // Does nothing while music is already on; stop clears musicOn so a new type can be
      // loaded.
      if (!this.musicOn) {
        this.musicOn = true;
        if (this.musicPlayer != null) {
          // Releases the previous player and requests garbage collection before the next one is
          // created.
          this.musicPlayer.stop();
          this.musicPlayer = null;
          System.gc();
          Runtime.getRuntime().gc();
        }
        
        // Builds the resource name from the type, so 2 loads music_2.mid; the player is only
        // realized here, and play prefetches it.
        this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("music_" + type + ".mid"), "audio/midi");
        this.musicPlayer.realize();
      }
    } catch (Exception ex) {
      // Leaves musicOn false so play does nothing after a failed load.
      this.musicOn = false;
    }
  }
  
  public void stop() {
    if (this.musicPlayer != null) {
      try {
        this.musicOn = false;
        this.pauseMusic();
        // Unlike pauseMusic, this releases the player entirely, so play does nothing until load
        // runs again.
        this.musicPlayer.deallocate();
        this.musicPlayer.close();
        this.musicPlayer = null;
        System.gc();
        Runtime.getRuntime().gc();
        RaceCanvas canvas = RagingThunder.instance.canvas;
        RaceCanvas.gcAndWait(100L);
      } catch (Exception ex) {
      }
    }
  }
  
  public void pauseMusic() {
    if (this.musicPlayer != null) {
      try {
        this.musicPlayer.stop();
        // A negative media time is set to zero, so the next play starts from the beginning.
        this.musicPlayer.setMediaTime(-1L);
      } catch (MediaException ex) {
      }
    }
  }
}
