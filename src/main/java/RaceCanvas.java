/*
 * Runs the game on one full-screen canvas as a state machine. Each paint dispatches on the byte
 * state to a screen or race routine, then clears the one-frame key events, and a screen moves on
 * by assigning a new state. setKey turns device key codes into 20 logical keys and raises a press
 * event on release; menus read those events, while racing reads the held keys. startRace builds a
 * race from tile map objects, and each race frame moves cars through updateAi or driveAiCar into
 * updateCarPhysics. Slow loading spans two frames through loading state 40, and progress is stored
 * through copyCarToSaveSlot.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tables used here without qualification (labels, modeTable, trackPoints, objectSpawns and the
 * rest) are not declared in this class, so they reach it through the GameData interface it
 * implements.
 */
public class RaceCanvas extends Canvas implements GameData {
  /**
   * Set by the constructor so other classes can reach the single canvas.
   */
  public static RaceCanvas instance;
  /**
   * Screen metrics, including fontHeight below, are filled once by initScreen on the first paint
   * and are not written again; every layout calculation reads them.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int centerY;
  public static int fontHeight;
  /**
   * Copy of keyState taken by setKey before it applies a change, so that a held-to-released step
   * can be detected.
   */
  public boolean[] prevKeyState = new boolean[20];
  /**
   * True while the logical key is held; racing controls read this, so a held key keeps acting
   * every frame.
   */
  public boolean[] keyState = new boolean[20];
  /**
   * Set when a logical key is released and cleared at the end of every paint, so menus see each
   * press in one frame only.
   */
  public boolean[] keyPressedEvents = new boolean[20];
  /**
   * Drawing layer of the track; its offsetX and offsetY act as the camera, and its objects list
   * carries the racing lines, track objects, scenery and ramps that startRace reads.
   */
  public TileMap2 tileMap;
  /**
   * Collision layer sampled per 16-pixel tile; values 0 to 5 are the tile kinds decoded by
   * isWalkable, canMoveTo and bounceOffWalls.
   */
  public TileMap collisionMap;
  public AnimatedSprite carSprite;
  /**
   * Menu and title images, loaded by loadHudSprites and dropped by releaseHudSprites before a
   * race.
   */
  public AnimatedSprite[] hudSprites;
  /**
   * Race sprites in 29 slots filled by loadLevelAssets; some slots stay null depending on the
   * tileset.
   */
  public AnimatedSprite[] trackSprites;
  public TileSet tileSet;
  /**
   * Always four actors. Slot 0 is the one the player drives, because startRace sets playerIndex to
   * 0 and gives every other slot AI control.
   */
  public Actor[] cars;
  public TextInput textInput;
  public SaveData saveData;
  public byte playerIndex = 0;
  /**
   * Car the camera follows and whose speed, lap and placement the HUD shows; startRace sets it to
   * the player.
   */
  public byte leadIndex = 0;
  /**
   * One acceleration value for all AI cars; startRace rewrites it for each AI car in turn, so the
   * value computed for the last AI slot is the one driveAiCar applies.
   */
  public int aiAcceleration = 0;
  /**
   * Distance between the lead car and the screen centre that remains once centerCamera has clamped
   * the map scroll at an edge.
   */
  public int camOffsetX = 0;
  public int camOffsetY = 0;
  /**
   * True once the player's steering has run this frame, so updateAi does not run it again after a
   * key callback already did; paint clears it at the end of each frame.
   */
  public boolean inputHandled;
  /**
   * Counts steering steps for the current key press; handleInput zeroes it on every key event and
   * updateSteering uses the value 1 to make the second step wait longer.
   */
  public byte turnCount;
  public Font font;
  /**
   * Race start and, in pick 'n' run, the deadline, both in System.currentTimeMillis terms;
   * pauseGame2 moves both forward by the time spent paused.
   */
  public long raceStartMillis;
  public long raceEndMillis;
  /**
   * Race clock as shown: it counts up in knockout and down in pick 'n' run, where startRace first
   * loads the time limit into these three fields.
   */
  public byte minutes;
  public byte seconds;
  public byte tenths;
  /**
   * Marks car pairs already resolved this frame. The diagonal is true so a car is never tested
   * against itself, and collideWithCars sets both mirror entries when it handles a pair.
   */
  public boolean[][] collisionPairs = new boolean[4][4];
  /**
   * Car indices in paint order, rebuilt by sortCarsByDistance.
   */
  public byte[] drawOrder = new byte[4];
  /**
   * Screen selector read by paint; -1 until the constructor sets 41, which makes the first paint
   * run initScreen.
   */
  public byte state = -1;
  /**
   * State that the one-frame loading screen, state 40, returns to on the next paint.
   */
  public byte savedState = -1;
  /**
   * State that was active when the canvas was hidden; the resume screen restores it.
   */
  public byte pausedState = -1;
  /**
   * Shared counters whose meaning depends on the screen: on the splash phase is the page; in the
   * countdown phase is the step, animValue the brightness and animDir the fade direction; on the
   * main menu phase is the car's x, animValue the animation step, animDir the blink frame and
   * menuIndex the item; on the scrolling text screen phase is the visible line count, animValue
   * the first line, menuIndex the line height, animDir the left margin and scrollY the top.
   */
  public int phase = 255;
  public int animValue = 2;
  public int animDir = 0;
  public int scrollY = 0;
  public int menuIndex = 0;
  /**
   * When 1, the next main-menu frame clears and repaints the whole screen instead of only the
   * strip around the car.
   */
  public int skipIntro = 0;
  /**
   * Timestamp reused by the splash page timer and the countdown fade; pauseGame2 also shifts it.
   */
  public long lastFrameMillis;
  /**
   * Time of the last blink toggle; blinkOn flips between 0 and 1 once more than 500 ms have
   * passed.
   */
  public long blinkTimer;
  public byte blinkOn;
  /**
   * 1-based level; modeTable and the record tables are indexed with level - 1.
   */
  public byte level = 1;
  /**
   * frameDelta is the milliseconds between the last two paints; speed, grip and AI turning rates
   * are written per 64 ms and scaled by it with a right shift of 6.
   */
  public long prevFrameMillis;
  public long frameMillis;
  public long frameDelta;
  /**
   * Also holds the time of the last steering step, which updateSteering compares with frameMillis
   * to pace repeated turns.
   */
  public long messageStart;
  /**
   * Set by startRace and cleared by loadHudSprites; the resume screen uses it to choose race music
   * over menu music.
   */
  public boolean trackInitialized = false;
  public byte checkpointCount;
  /**
   * One row of 8 shorts per track object: [0] type (0 empty, 1 and 2 pushable, 3 money, 4 bonus, 5
   * flag), [1] and [2] the point used for collisions, [3] and [4] the current push, [5] the
   * animation frame. Of the three reserved rows at the end, the last holds the flag, the one
   * before it the money bag and the one before that the bonus box.
   */
  public short[][] checkpoints;
  /**
   * Number of live rows in pitAreas; zero in pick 'n' run.
   */
  public byte pitCount;
  /**
   * Ramp rectangles as minX, minY, maxX, maxY in map coordinates.
   */
  public int[][] pitAreas = new int[2][4];
  /**
   * Per car, ten smoke particles of x, y, dx, dy and age; age 0 marks a free slot, and
   * drawParticles frees a particle after 15 frames.
   */
  public short[][][] particles = new short[4][10][5];
  /**
   * Ring index into the car's ten particle slots, advanced on every emission and wrapped at 10.
   */
  public byte[] particleTimers = new byte[4];
  /**
   * Set by driveAiCar while the car is accelerating; drawParticles emits smoke for a controlType 2
   * car only while this is true, and paint clears it every race frame.
   */
  public boolean[] carMoved = new boolean[4];
  /**
   * Selects the tile image and which sprite variants load; startRace takes it from modeTable[level
   * - 1][0].
   */
  public byte trackIndex = 0;
  /**
   * Toggled every frame by drawDecorations to switch flag-3 scenery between frames 0 and 1.
   */
  public byte blinkFrame = 0;
  /**
   * When true the player car gains speed without the accelerate key; updateSteering sets it from
   * autoAccelMode and the keys pressed.
   */
  public boolean autoAccelerate = false;
  /**
   * 0 drives one car with no pickups and no clock on the HUD, 1 is knockout with four cars and
   * laps, 2 is pick 'n' run against the clock.
   */
  public byte gameMode = 1;
  /**
   * Ten flag positions for pick 'n' run, drawn at race start; flag n, counted from 0, appears at
   * randomPoints[n].
   */
  public short[][] randomPoints;
  public Random random;
  /**
   * Flags taken in pick 'n' run; it also selects which randomPoints row the next flag uses.
   */
  public byte pickupsCollected = 0;
  /**
   * Menu cursor shared by every menu: [0] is the highlighted row and [1] to [5] the option picked
   * in rows 0 to 4. Screens also preload [2] with the game mode before going to mode select, and
   * clearEventFlags zeroes all six.
   */
  public byte[] menuSelection = new byte[6];
  /**
   * Seven speed limits for the HUD bars; bar i lights while the lead car's speed exceeds entry i.
   */
  public short[] speedThresholds = new short[7];
  /**
   * Cycles 0 to 3, one step per race frame, and picks the column of pathSteps used for grip.
   */
  public byte frameCounter = 0;
  /**
   * Node count of the racing lines, taken from the map object flagged 101 in buildPathPoints; path
   * indexes wrap at this value.
   */
  public short pathLength = 0;
  /**
   * Number of scenery objects listed in pickupIndices, which holds tile map object indices for
   * drawDecorations.
   */
  public byte pickupCount = 0;
  public byte[] pickupIndices = new byte[100];
  /**
   * Cycles 0 to 9 through routeIndices to choose the track segment where the next pickup spawns.
   */
  public byte pickupSpawnIndex;
  /**
   * Random 0 or 1 per race; pickups use routeIndices row layoutIndex and pick 'n' run flags use
   * the other row.
   */
  public byte layoutIndex;
  /**
   * HUD banner text, shown until messageEnd; startRace sets both so no banner shows at the start.
   */
  public String message;
  /**
   * Start offsets of the wrapped lines of the embedded text plus one closing entry, built by
   * buildWordWrap; line n, counted from 1, runs from lineBreaks[n - 1] to one before
   * lineBreaks[n].
   */
  public int[] lineBreaks;
  public long messageEnd;
  /**
   * 0, 1 or 2 during play; values past 2 in the car's own difficulty fields mean every level was
   * cleared, which hasUpgrade tests.
   */
  public byte difficulty;
  /**
   * Power-up slots: 0 adds to acceleration, 1 replaces grip, 2 raises top speed, 3 adds to
   * braking. A non-zero timer marks a slot active and holds its strength, and powerupEnds holds
   * its expiry time.
   */
  public long[] powerupEnds = new long[4];
  public short[] powerupTimers = new short[4];
  /**
   * Time the next money bag or bonus box may spawn; -1 while one is on the track, until collecting
   * it sets a time 5 s ahead or spawnCheckpoint removes it and sets the current time.
   */
  public long nextPickupTime;
  /**
   * True while hudSprites is loaded; loadHudSprites and releaseHudSprites keep it in step with the
   * array.
   */
  public boolean tracksLoaded = false;
  /**
   * True while trackSprites is loaded; set only when every sprite image loaded without an
   * exception.
   */
  public boolean spritesLoaded = false;
  /**
   * For each lap index, how many cars have completed it; updateCheckpointLap compares these counts
   * with knockout targets.
   */
  public byte[] bonusCounts = new byte[4];
  /**
   * soundOn switches sound effects. soundMode 0 to 3 chooses where music plays: menu music in
   * modes 0 and 1, race music in modes 0 and 2, and the option screens keep soundOn true only with
   * modes 1 and 3.
   */
  public boolean soundOn = false;
  public byte soundMode = 0;
  /**
   * True while a music track plays; checked so music is not restarted on every frame.
   */
  public boolean musicPlaying = false;
  /**
   * 0 always auto-accelerates, 2 never does, and 1 turns it on with the accelerate keys and off
   * with the brake keys; rolling friction on forward speed applies only when this is not 0.
   */
  public byte autoAccelMode = 1;
  /**
   * Save slot, 0 to 2, used for loading and saving the player car.
   */
  public byte selectedSlot = 0;
  /**
   * Time the race was paused; pauseGame2 shifts all race timers by the time since then.
   */
  public long pauseStart;
  /**
   * Where a new best time went: game mode - 1, level - 1 and rank 0 to 2; startRace sets all three
   * to -1.
   */
  public byte upgradeCarSlot;
  public byte upgradeTrack;
  public byte upgradeIndex;
  /**
   * Start light positions in map coordinates, set per start direction in startRace; lightIndex is
   * the first of the two sprites drawn.
   */
  public int lightX1;
  public int lightY1;
  public int lightX2;
  public int lightY2;
  public byte lightIndex;
  /**
   * Set when the lead car brakes above its turn speed and cleared when it brakes at or below it,
   * so the braking sound starts once per such stretch.
   */
  public boolean leaderHeld;
  public SoundPlayer sound;
  /**
   * Layout values in pixels set by initScreen; lineHeight is fontHeight plus lineSpacing, and
   * menuY centres menus between titleY and the bottom edge.
   */
  public short textX;
  public short panelY;
  public short hudY;
  public short speedX;
  public short lineSpacing;
  public short menuY;
  public short lineHeight;
  public short titleY;
  public short hudBottomY;
  /**
   * Two-frame loading handshake: while false, the next call only switches to the loading screen
   * and sets it; while true, the slow work runs and clears it.
   */
  public boolean pendingTransition = false;
  /**
   * Screens repaint their static parts only while this is true; drawSelectableMenu clears it after
   * drawing and input handlers set it again.
   */
  public boolean needsRedraw = true;
  /**
   * Time limits in ms for AI recovery maneuvers 1 to 9, indexed by maneuver - 1, so maneuver 9
   * lasts 100 ms.
   */
  static final short[] modeTimeouts = {3000, 3000, 2000, 4000, 3000, 3000, 2500, 2500, 100};

  /**
   * Stores only the instance, font and full-screen mode; setup that depends on the screen size
   * waits for the first paint, which runs initScreen through state 41.
   */
  public RaceCanvas() {
    instance = this;
    this.font = Font.getDefaultFont();
    this.setFullScreenMode(true);
    this.state = 41;
  }

  /**
   * Resets collisionPairs to the identity pattern; paint calls it once per knockout frame before
   * moving any car, so each pair of cars is resolved at most once per frame.
   */
  public void initFlagMatrix() {
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        if (i == j) {
          this.collisionPairs[i][j] = true;
        }
        else {
          this.collisionPairs[i][j] = false;
        }
      }
    }
  }

  /**
   * Loads each image named in imageNames once, guarded by tracksLoaded; image 11 is cut into 24 by
   * 24 frames and the rest are single images. An exception stops the loop, leaving later entries
   * null, and the flag is set regardless, so a later call does not load again. Menus call this
   * every frame, which is also where menu music restarts when soundMode is 0 or 1 and nothing
   * plays.
   */
  public void loadHudSprites() {
    // Clearing this tells the resume screen that menu music, not race music, is the track to
    // restart.
    this.trackInitialized = false;
    if (!this.tracksLoaded) {
      Image img = null;
      int count = imageNames.length;
      this.hudSprites = new AnimatedSprite[count];
      try {
        for (int i = 0; i < count; i++) {
          img = Image.createImage("/" + imageNames[i] + ".png");
          if (img != null) {
            if (i == 11) {
              this.hudSprites[i] = new AnimatedSprite(img, 24, 24);
            }
            else {
              this.hudSprites[i] = new AnimatedSprite(img);
            }
            img = null;
          }
        }
      }
      catch (Exception ex) {}
      this.tracksLoaded = true;
      this.needsRedraw = true;
    }
    if ((this.soundMode == 0 || this.soundMode == 1) && !this.musicPlaying) {
      this.sound.load(1);
      this.sound.play();
      this.musicPlaying = true;
    }
  }

  /**
   * The clear key -8 is the same device code setKey maps to logical key 12, and names are limited
   * to 10 characters.
   */
  public void openTextInput(String title) {
    (this.textInput = new TextInput(title)).clearKey = -8;
    this.textInput.maxLength = 10;
  }

  /**
   * Prepares the main menu: phase -245 puts the menu car off screen and animValue 1 starts its
   * slide, which at 70 pixels per frame reaches 0 after four frames (-175, -105, -35, then 35
   * clamped to 0). skipIntro forces one full repaint, and the current car is saved to its slot.
   */
  public void resetRace() {
    this.loadHudSprites();
    this.phase = -245;
    this.animValue = 1;
    this.menuIndex = 0;
    this.skipIntro = 1;
    this.copyCarToSaveSlot(this.selectedSlot, this.playerIndex);
    this.needsRedraw = true;
  }

  /**
   * Writes the car's progress and the global sound and acceleration settings into the slot, then
   * persists them. It does nothing until the save data and cars exist, and any exception is
   * swallowed, so a failed save goes unreported.
   */
  public void copyCarToSaveSlot(byte slot, byte carIdx) {
    try {
      if (this.saveData != null && this.cars != null && this.cars[carIdx] != null) {
        this.saveData.carLabels[slot] = this.cars[carIdx].label;
        this.saveData.slotMoney[slot] = this.cars[carIdx].money;
        this.saveData.slotCarModels[slot] = this.cars[carIdx].carModel;
        this.saveData.slotBrakeLevels[slot] = this.cars[carIdx].brakeLevel;
        this.saveData.slotTireLevels[slot] = this.cars[carIdx].tireLevel;
        this.saveData.slotGearboxLevels[slot] = this.cars[carIdx].gearboxLevel;
        this.saveData.slotEngineLevels[slot] = this.cars[carIdx].engineLevel;
        this.saveData.slotKnockoutLevels[slot] = this.cars[carIdx].knockoutLevel;
        this.saveData.slotPickRunLevels[slot] = this.cars[carIdx].pickRunLevel;
        this.saveData.slotKnockoutDifficulties[slot] = this.cars[carIdx].knockoutDifficulty;
        this.saveData.slotPickRunDifficulties[slot] = this.cars[carIdx].pickRunDifficulty;
        this.saveData.soundOn = this.soundOn;
        this.saveData.soundMode = this.soundMode;
        this.saveData.autoAccelMode = this.autoAccelMode;
        this.saveData.save();
      }
    }
    catch (Exception ex) {}
  }

  /**
   * Reloads the stored data first, then overwrites the car and the global settings from the slot;
   * unlike the save path it has no null checks, so saveData and cars must already exist.
   */
  public void copySaveSlotToCar(byte slot, byte carIdx) {
    this.saveData.load();
    this.cars[carIdx].label = this.saveData.carLabels[slot];
    this.cars[carIdx].money = this.saveData.slotMoney[slot];
    this.cars[carIdx].carModel = this.saveData.slotCarModels[slot];
    this.cars[carIdx].brakeLevel = this.saveData.slotBrakeLevels[slot];
    this.cars[carIdx].tireLevel = this.saveData.slotTireLevels[slot];
    this.cars[carIdx].gearboxLevel = this.saveData.slotGearboxLevels[slot];
    this.cars[carIdx].engineLevel = this.saveData.slotEngineLevels[slot];
    this.cars[carIdx].knockoutLevel = this.saveData.slotKnockoutLevels[slot];
    this.cars[carIdx].pickRunLevel = this.saveData.slotPickRunLevels[slot];
    this.cars[carIdx].knockoutDifficulty = this.saveData.slotKnockoutDifficulties[slot];
    this.cars[carIdx].pickRunDifficulty = this.saveData.slotPickRunDifficulties[slot];
    this.soundOn = this.saveData.soundOn;
    this.soundMode = this.saveData.soundMode;
    this.autoAccelMode = this.saveData.autoAccelMode;
  }

  /**
   * Clears the menu cursor, not key events: the highlighted row and every row's option return to
   * 0.
   */
  public void clearEventFlags() {
    for (byte i = 0; i < 6; ++i) {
      this.menuSelection[i] = 0;
    }
  }

  /**
   * Spins on the clock rather than sleeping, so the calling thread, usually the one running paint,
   * stays busy for the whole duration.
   */
  static void busyWait(long duration) {
    long end = System.currentTimeMillis() + duration;
    while (System.currentTimeMillis() < end) {}
  }

  /**
   * Asks the runtime to collect garbage twice, then waits; a duration of 0 or less skips the wait.
   */
  static void gcAndWait(long duration) {
    System.gc();
    Runtime.getRuntime().gc();
    if (duration > 0L) {
      busyWait(duration);
    }
  }

  /**
   * style 0 draws plain text, 1 adds a shadow one pixel down and right, and 2 draws the text at
   * all eight neighbouring offsets to form an outline, nine draws in total; any other style draws
   * plain text. The main colour always goes last so it sits on top.
   */
  public void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, byte style, int mainColor, int outlineColor) {
    if (style != 0) {
      g.setColor(outlineColor);
      switch (style) {
        case 1: {
          g.drawString(text, x + 1, y + 1, anchor);
          break;
        }
        case 2: {
          int dx = 0;
          int dy = 0;
          for (dy = -1; dy < 2; ++dy) {
            for (dx = -1; dx < 2; ++dx) {
              if (dx != 0 || dy != 0) {
                g.drawString(text, x + dx, y + dy, anchor);
              }
            }
          }
          break;
        }
      }
    }
    g.setColor(mainColor);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Builds the image name from the tileset index, so trackIndex 1 loads "/tiles_01.png", cut into
   * 16 by 16 tiles; a failure leaves tileSet unchanged.
   */
  public void loadTiles() {
    try {
      Image img = Image.createImage("/tiles_0" + (int)this.trackIndex + ".png");
      this.tileSet = new TileSet(img, 16, 16);
    }
    catch (Exception ex) {}
  }

  /**
   * Loads everything a race needs once, guarded by spritesLoaded. Sprite frame sizes come from
   * spriteSizes, and both map files come from modeTable[level - 1][1], so if that entry is 2 the
   * files are "/tilesmap_02.bin" and "/tilesmap_02_col.bin". The tile image must load before
   * setTileSet at the end, and a failed sprite load leaves spritesLoaded false while the maps and
   * car image still load.
   */
  public void loadLevelAssets() {
    if (!this.spritesLoaded) {
      Image img = null;
      int count = spriteNames.length;
      try {
        this.trackSprites = new AnimatedSprite[29];
        for (int i = 0; i < count; i++) {
          boolean load = true;
          // some sprites only exist for one of the two tilesets
          if (this.trackIndex == 0 && (i == 24 || i == 25 || i == 26) || this.trackIndex == 1 && (i == 0 || i == 1)) {
            load = false;
          }
          if (load) {
            img = Image.createImage("/" + spriteNames[i] + ".png");
            this.trackSprites[i] = new AnimatedSprite(img, spriteSizes[i][0], spriteSizes[i][1]);
          }
          img = null;
        }
        this.spritesLoaded = true;
      }
      catch (Exception ex2) {}
      this.tileMap = new TileMap2("/tilesmap_0" + (int)modeTable[this.level - 1][1] + ".bin");
      this.collisionMap = new TileMap("/tilesmap_0" + (int)modeTable[this.level - 1][1] + "_col.bin");
      try {
        img = Image.createImage("/cars.png");
        this.carSprite = new AnimatedSprite(img, 24, 24);
        img = null;
      }
      catch (Exception ex3) {}
      this.loadTiles();
      gcAndWait(50L);
      this.tileMap.setTileSet(this.tileSet);
    }
  }

  /**
   * Drops every HUD sprite reference so the memory can be reclaimed before a race; loadHudSprites
   * reloads them when a menu needs them.
   */
  public void releaseHudSprites() {
    if (this.tracksLoaded) {
      for (int i = 0; i < this.hudSprites.length; ++i) {
        this.hudSprites[i] = null;
      }
      this.hudSprites = null;
      this.tracksLoaded = false;
    }
  }

  /**
   * Drops the race sprites; clearing spritesLoaded makes the next loadLevelAssets reload sprites,
   * maps and tiles.
   */
  public void releaseTrackSprites() {
    if (this.spritesLoaded) {
      for (int i = 0; i < this.trackSprites.length; ++i) {
        this.trackSprites[i] = null;
      }
      this.trackSprites = null;
      this.spritesLoaded = false;
    }
  }

  /**
   * Stops sound and drops all race assets, the per-car path arrays and the track tables. tileMap
   * must still be set, because its tileSet is cleared before the map itself is dropped.
   */
  public void releaseLevel() {
    if (this.soundOn) {
      this.sound.mute();
    }
    if (this.musicPlaying) {
      this.sound.stop();
      this.musicPlaying = false;
    }
    this.tileSet = null;
    this.tileMap.tileSet = null;
    this.tileMap = null;
    this.carSprite = null;
    this.releaseTrackSprites();
    for (byte i = 0; i < 4; ++i) {
      this.cars[i].pathTiles = (short[][])null;
    }
    this.checkpoints = (short[][])null;
    this.randomPoints = (short[][])null;
    this.collisionMap = null;
  }

  /**
   * Compares two triples lexicographically and returns -1, 0 or 1; used on times as minutes,
   * seconds, tenths, so (1, 5, 3) against (1, 4, 9) returns 1 because the seconds decide.
   */
  public byte compareVectors(byte x1, byte y1, byte z1, byte x2, byte y2, byte z2) {
    int cmp = 0;
    cmp = ((x1 > x2) ? 1 : ((x1 < x2) ? -1 : 0));
    if (cmp == 0) {
      cmp = ((y1 > y2) ? 1 : ((y1 < y2) ? -1 : 0));
    }
    if (cmp == 0) {
      cmp = ((z1 > z2) ? 1 : ((z1 < z2) ? -1 : 0));
    }
    return (byte)cmp;
  }

  /**
   * Halves with an arithmetic shift, so odd sums round down: midpoint(3, 4) is 3 and midpoint(-3,
   * -4) is -4.
   */
  public int midpoint(int a, int b) {
    return a + b >> 1;
  }

  /**
   * Builds the node list a car follows from two map polylines, the object flagged 100 and the one
   * flagged 101. pathLength is the point count of the 101 object, so the 100 object must have at
   * least as many points. Car 0 follows the 100 line, car 3 the 101 line, and cars 1 and 2 lanes
   * between them; if either object is missing its index stays 0.
   */
  public void buildPathPoints(byte carIdx) {
    byte endObj = 0;
    byte startObj = 0;
    for (byte i = 0; i < this.tileMap.objectCount; ++i) {
      if (this.tileMap.objects[i].flags == 100) {
        startObj = i;
      }
      if (this.tileMap.objects[i].flags == 101) {
        endObj = i;
        this.pathLength = (short)this.tileMap.objects[endObj].pointCount;
      }
    }
    if (this.cars[carIdx].pathTiles != null) {
      this.cars[carIdx].pathTiles = (short[][])null;
    }
    this.cars[carIdx].pathTiles = new short[this.pathLength][2];
    for (int k = 0; k < this.pathLength; ++k) {
      if (carIdx == 0) {
        this.cars[carIdx].pathTiles[k][0] = this.tileMap.objects[startObj].xs[k];
        this.cars[carIdx].pathTiles[k][1] = this.tileMap.objects[startObj].ys[k];
      }
      else if (carIdx != 1 && carIdx != 2) {
        this.cars[carIdx].pathTiles[k][0] = this.tileMap.objects[endObj].xs[k];
        this.cars[carIdx].pathTiles[k][1] = this.tileMap.objects[endObj].ys[k];
      }
      else {
        // middle lanes are blended between the inner and outer racing lines
        short midX = (short)this.midpoint(this.tileMap.objects[startObj].xs[k], this.tileMap.objects[endObj].xs[k]);
        short baseX = midX;
        this.cars[carIdx].pathTiles[k][0] = midX;
        short midY = (short)this.midpoint(this.tileMap.objects[startObj].ys[k], this.tileMap.objects[endObj].ys[k]);
        short baseY = midY;
        this.cars[carIdx].pathTiles[k][1] = midY;
        // Each pass moves the lane a step toward its own side and averages that with the centre;
        // only the second pass's value remains. With the 100 line at 0 and the 101 line at 64 the
        // centre is 32, car 1 ends at 20 and car 2 at 44, so the four lanes sit at 0, 20, 44 and
        // 64.
        for (int l = 0; l < 2; ++l) {
          if (carIdx == 1) {
            this.cars[carIdx].pathTiles[k][0] = midX = (short)this.midpoint(midX, this.tileMap.objects[startObj].xs[k]);
            this.cars[carIdx].pathTiles[k][1] = midY = (short)this.midpoint(midY, this.tileMap.objects[startObj].ys[k]);
          }
          else {
            this.cars[carIdx].pathTiles[k][0] = midX = (short)this.midpoint(midX, this.tileMap.objects[endObj].xs[k]);
            this.cars[carIdx].pathTiles[k][1] = midY = (short)this.midpoint(midY, this.tileMap.objects[endObj].ys[k]);
          }
          this.cars[carIdx].pathTiles[k][0] = (short)this.midpoint(this.cars[carIdx].pathTiles[k][0], baseX);
          this.cars[carIdx].pathTiles[k][1] = (short)this.midpoint(this.cars[carIdx].pathTiles[k][1], baseY);
        }
      }
    }
  }

  /**
   * objectSpawns[map] holds a direction 0 to 3, a start x and y, and a spacing. Cars line up along
   * x for directions 0 and 2 and along y for 1 and 3, each carIdx one spacing further, and
   * rowOffset adds another 1.5 spacings. Heading is direction times 64 on the 256-step circle,
   * then the car shifts 11 pixels across the line: direction 0, spacing 20 and carIdx 2 add 40 to
   * x and 11 to y.
   */
  public void placeCarAtStart(byte carIdx, boolean rowOffset) {
    int offset = 0;
    byte mapIdx = modeTable[this.level - 1][1];
    if (rowOffset) {
      offset = objectSpawns[mapIdx][3] + (objectSpawns[mapIdx][3] >> 1);
    }
    this.cars[carIdx].posX = objectSpawns[mapIdx][1];
    this.cars[carIdx].posY = objectSpawns[mapIdx][2];
    if (objectSpawns[mapIdx][0] != 1 && objectSpawns[mapIdx][0] != 3) {
      this.cars[carIdx].posX += carIdx * objectSpawns[mapIdx][3] + offset;
    }
    else {
      this.cars[carIdx].posY += carIdx * objectSpawns[mapIdx][3] + offset;
    }
    this.cars[carIdx].targetHeading = this.cars[carIdx].heading = (short)(objectSpawns[mapIdx][0] * 64);
    switch (objectSpawns[mapIdx][0]) {
      case 0: {
        this.cars[carIdx].posY += 11;
        break;
      }
      case 1: {
        this.cars[carIdx].posX -= 11;
        break;
      }
      case 2: {
        this.cars[carIdx].posY -= 11;
        break;
      }
      case 3: {
        this.cars[carIdx].posX += 11;
        break;
      }
    }
  }

  /**
   * Light positions are map coordinates, so the tile map offset converts them to screen
   * coordinates; the sprite at lightIndex uses the second point and the next sprite the first.
   */
  public void drawStartLights(Graphics g) {
    this.trackSprites[this.lightIndex].setPosition2(this.lightX2 + this.tileMap.offsetX, this.lightY2 + this.tileMap.offsetY);
    this.trackSprites[this.lightIndex].paint(g);
    this.trackSprites[this.lightIndex + 1].setPosition2(this.lightX1 + this.tileMap.offsetX, this.lightY1 + this.tileMap.offsetY);
    this.trackSprites[this.lightIndex + 1].paint(g);
  }

  /**
   * Builds a race from the current level: loads assets, turns map objects into checkpoint rows,
   * ramps and scenery, assigns control, places cars and derives each car's stats. It relies on
   * initScreen and loadGame having created the cars, save data and random generator. The AI
   * handicap reads difficulty before the final lines reload it from the player car, so the
   * handicap uses the value left by mode select.
   */
  public void startRace() {
    this.trackInitialized = true;
    this.trackIndex = modeTable[this.level - 1][0];
    this.loadLevelAssets();
    int stopCount = 0;
    int decoCount = 0;
    // The first pass only counts: objects with flags 0, 1, 6, 7 and 8 become checkpoint rows and
    // those with flags 2 to 5 and 10 to 12 become scenery, so the arrays can be sized before
    // filling.
    for (byte i = 0; i < this.tileMap.objectCount; ++i) {
      if (this.tileMap.objects[i].flags == 0 || this.tileMap.objects[i].flags == 1 || this.tileMap.objects[i].flags == 6 || this.tileMap.objects[i].flags == 7 || this.tileMap.objects[i].flags == 8) {
        ++stopCount;
      }
      if (this.tileMap.objects[i].flags == 2 || this.tileMap.objects[i].flags == 3 || this.tileMap.objects[i].flags == 4 || this.tileMap.objects[i].flags == 5 || this.tileMap.objects[i].flags == 10 || this.tileMap.objects[i].flags == 11 || this.tileMap.objects[i].flags == 12) {
        ++decoCount;
      }
    }
    // three extra slots for the flag, the money bag and the bonus box
    this.checkpointCount = (byte)(stopCount + 3);
    this.pickupCount = (byte)decoCount;
    if (this.checkpoints != null) {
      this.checkpoints = (short[][])null;
    }
    // New rows are zero-filled, so the three reserved rows start empty, type 0.
    this.checkpoints = new short[this.checkpointCount][8];
    int j = 0;
    int k = 0;
    // The second pass maps flags 0, 1, 6, 7 and 8 to types 1 to 5 and stores the object's
    // position, read from its width and height fields, shifted by slotIds for that type;
    // drawCheckpoint subtracts the same shift, so the sprite lands on the object while collisions
    // use the shifted point.
    for (byte l = 0; l < this.tileMap.objectCount; ++l) {
      switch (this.tileMap.objects[l].flags) {
        case 0: {
          this.checkpoints[j][0] = 1;
          break;
        }
        case 1: {
          this.checkpoints[j][0] = 2;
          break;
        }
        case 6: {
          this.checkpoints[j][0] = 3;
          break;
        }
        case 7: {
          this.checkpoints[j][0] = 4;
          break;
        }
        case 8: {
          this.checkpoints[j][0] = 5;
          break;
        }
      }
      if (this.tileMap.objects[l].flags == 0 || this.tileMap.objects[l].flags == 1 || this.tileMap.objects[l].flags == 6 || this.tileMap.objects[l].flags == 7 || this.tileMap.objects[l].flags == 8) {
        this.checkpoints[j][1] = (short)(this.tileMap.objects[l].width + slotIds[this.checkpoints[j][0] - 1][0]);
        this.checkpoints[j][2] = (short)(this.tileMap.objects[l].height + slotIds[this.checkpoints[j][0] - 1][1]);
        ++j;
      }
      if (this.tileMap.objects[l].flags == 2 || this.tileMap.objects[l].flags == 3 || this.tileMap.objects[l].flags == 4 || this.tileMap.objects[l].flags == 5 || this.tileMap.objects[l].flags == 10 || this.tileMap.objects[l].flags == 11 || this.tileMap.objects[l].flags == 12) {
        this.pickupIndices[k] = l;
        ++k;
      }
    }
    this.leadIndex = 0;
    this.playerIndex = 0;
    // Slot playerIndex gets controlType 0, the player, and every other slot 1, AI; all cars start
    // visible, which updateCheckpointLap later clears for cars that are out or finished.
    for (byte m = 0; m < 4; ++m) {
      if (m == this.playerIndex) {
        this.cars[m].controlType = 0;
      }
      else {
        this.cars[m].controlType = 1;
      }
      this.cars[m].visible = true;
    }
    int n = 0;
    // Each object flagged 9 becomes a ramp rectangle 36 pixels wide reaching from 5 to 42 pixels
    // below its y; drawPitAreas draws the sprite 5 pixels above the rectangle to line it up again.
    for (byte n2 = 0; n2 < this.tileMap.objectCount; ++n2) {
      if (this.tileMap.objects[n2].flags == 9) {
        this.pitAreas[n][0] = this.tileMap.objects[n2].width + 0;
        this.pitAreas[n][1] = this.tileMap.objects[n2].height + 5;
        this.pitAreas[n][2] = this.tileMap.objects[n2].width + 36;
        this.pitAreas[n][3] = this.tileMap.objects[n2].height + 42;
        ++n;
      }
    }
    this.pitCount = (byte)n;
    // Pick 'n' run has no ramps, so the count is zeroed after the rectangles are filled.
    if (this.gameMode == 2) {
      this.pitCount = 0;
    }
    this.tenths = 0;
    this.seconds = 0;
    this.minutes = 0;
    this.frameCounter = 0;
    this.pickupSpawnIndex = 0;
    for (int k2 = 0; k2 < 4; ++k2) {
      this.bonusCounts[k2] = 0;
    }
    // Banner, steering and pickup timers all start now; paint sets them again when the countdown
    // ends.
    long startTime = System.currentTimeMillis();
    this.message = "";
    this.messageEnd = startTime;
    this.messageStart = startTime;
    this.inputHandled = false;
    this.turnCount = 0;
    this.leaderHeld = false;
    this.blinkFrame = 0;
    // -1 in all three means no new best time this race.
    this.upgradeIndex = -1;
    this.upgradeTrack = -1;
    this.upgradeCarSlot = -1;
    for (int k3 = 0; k3 < 4; ++k3) {
      this.powerupTimers[k3] = 0;
    }
    this.nextPickupTime = startTime;
    // Countdown setup for state 7: step 0, brightness 20, fading up.
    this.phase = 0;
    this.animValue = 20;
    this.animDir = 1;
    // Math.abs of nextInt followed by a modulus is how random ranges are drawn here; this one
    // yields 0 or 1.
    this.layoutIndex = (byte)(Math.abs(this.random.nextInt()) % 2);
    // Pick 'n' run draws ten flag points from the route row that pickups do not use; each
    // coordinate is the segment's minimum plus a random value below the segment's width or height.
    // spawnCheckpoint then places flag 0, and the clock starts at the time limit for the player's
    // difficulty from sectionTypes.
    if (this.gameMode == 2) {
      if (this.randomPoints != null) {
        this.randomPoints = (short[][])null;
      }
      this.randomPoints = new short[10][2];
      byte idx = (byte)(1 - this.layoutIndex);
      this.pickupsCollected = 0;
      for (int k4 = 0; k4 < 10; ++k4) {
        this.randomPoints[k4][0] = (short)(Math.abs(this.random.nextInt()) % (segmentBounds[modeTable[this.level - 1][1]][routeIndices[idx][k4]][2] - segmentBounds[modeTable[this.level - 1][1]][routeIndices[idx][k4]][0]) + segmentBounds[modeTable[this.level - 1][1]][routeIndices[idx][k4]][0]);
        this.randomPoints[k4][1] = (short)(Math.abs(this.random.nextInt()) % (segmentBounds[modeTable[this.level - 1][1]][routeIndices[idx][k4]][3] - segmentBounds[modeTable[this.level - 1][1]][routeIndices[idx][k4]][1]) + segmentBounds[modeTable[this.level - 1][1]][routeIndices[idx][k4]][1]);
      }
      this.spawnCheckpoint();
      this.minutes = sectionTypes[this.cars[this.playerIndex].pickRunDifficulty][0];
      this.seconds = sectionTypes[this.cars[this.playerIndex].pickRunDifficulty][1];
    }
    // Knockout lines up all four cars, builds their lanes and places the start lights relative to
    // the spawn point by direction; when the spacing is negative both lights move 43 or 46 pixels
    // back along the grid.
    if (this.gameMode == 1) {
      for (byte i2 = 0; i2 < 4; ++i2) {
        this.placeCarAtStart(i2, false);
        this.buildPathPoints(i2);
      }
      byte mapIdx = modeTable[this.level - 1][1];
      this.lightX1 = this.lightX2 = objectSpawns[mapIdx][1];
      this.lightY1 = this.lightY2 = objectSpawns[mapIdx][2];
      switch (objectSpawns[mapIdx][0]) {
        case 0: {
          this.lightIndex = 22;
          this.lightX2 += 3;
          this.lightY2 += 5;
          break;
        }
        case 1: {
          this.lightIndex = 27;
          this.lightX2 -= 15;
          --this.lightY2;
          this.lightY1 -= 5;
          if (objectSpawns[mapIdx][3] < 0) {
            this.lightY1 -= 43;
            this.lightY2 -= 43;
          }
          break;
        }
        case 2: {
          this.lightIndex = 22;
          this.lightX2 += 3;
          this.lightY2 -= 15;
          if (objectSpawns[mapIdx][3] < 0) {
            this.lightX1 -= 46;
            this.lightX2 -= 46;
          }
          break;
        }
        case 3: {
          this.lightIndex = 27;
          this.lightX2 += 5;
          this.lightY2 += 3;
          if (objectSpawns[mapIdx][3] < 0) {
            this.lightY1 -= 46;
            this.lightY2 -= 46;
          }
          break;
        }
      }
    }
    else {
      // Other modes place only the player, with the extra 1.5-spacing offset.
      this.placeCarAtStart(this.playerIndex, true);
    }
    // The per-car reset runs for all four slots even in modes that race one car.
    for (int car = 0; car < 4; ++car) {
      this.carMoved[car] = false;
      this.drawOrder[car] = (byte)car;
      for (int col = 0; col < 4; ++col) {
        if (car == col) {
          this.collisionPairs[car][col] = true;
        }
        else {
          this.collisionPairs[car][col] = false;
        }
      }
      this.cars[car].lapSection = 0;
      this.cars[car].laps = 0;
      this.cars[car].pathIndex = 0;
      this.cars[car].velY = this.cars[car].velX = this.cars[car].targetVelX = this.cars[car].targetVelY = this.cars[car].currentSpeed = this.cars[car].throttle = 0;
      this.cars[car].finishTenths = this.cars[car].finishSeconds = this.cars[car].finishMinutes = 0;
      this.cars[car].turning = false;
      this.cars[car].jumpHeight = 0;
      this.cars[car].jumpPeak = 0;
      this.cars[car].ramp = -1;
      this.cars[car].pendingMoney = 0;
      this.cars[car].remainderX = 0;
      this.cars[car].remainderY = 0;
      this.cars[car].gripRemainder = 0;
      // AI cars always use model 0 with part levels from cornerKinds, four entries per knockout
      // level of the player: knockout level 3 reads entries 8 to 11 as brakes, gearbox, engine and
      // tires.
      if (this.cars[car].controlType != 0) {
        this.cars[car].carModel = 0;
        int preset = (this.cars[this.playerIndex].knockoutLevel - 1) * 4;
        this.cars[car].brakeLevel = cornerKinds[preset];
        this.cars[car].gearboxLevel = cornerKinds[preset + 1];
        this.cars[car].engineLevel = cornerKinds[preset + 2];
        this.cars[car].tireLevel = cornerKinds[preset + 3];
        this.cars[car].money = 0;
        this.cars[car].nextX = this.cars[car].stuckCheckX = this.cars[car].posX;
        this.cars[car].nextY = this.cars[car].stuckCheckY = this.cars[car].posY;
        this.cars[car].maneuver = 0;
      }
      // trackPoints[model] holds rows of per-level stats, row 0 braking, row 1 acceleration, row 2
      // top speed and row 3 grip, each indexed by the matching part level. The player's turn speed
      // is half plus a sixth of top speed, so 120 gives 60 + 20 = 80 against the AI's 60.
      this.cars[car].maxSpeed = trackPoints[this.cars[car].carModel][2][this.cars[car].engineLevel];
      this.cars[car].grip = (byte)trackPoints[this.cars[car].carModel][3][this.cars[car].tireLevel];
      if (this.cars[car].controlType != 0) {
        this.aiAcceleration = trackPoints[this.cars[car].carModel][1][this.cars[car].gearboxLevel];
        this.cars[car].targetSpeed = this.cars[car].maxSpeed;
        this.cars[car].turnSpeed = this.cars[car].maxSpeed / 2;
      }
      else {
        this.cars[car].turnSpeed = this.cars[car].maxSpeed / 2 + this.cars[car].maxSpeed / 6;
      }
      if (this.cars[car].controlType != 0) {
        // AI top speed is cut by a random 0 to 5 plus 30 on difficulty 0 or 18 on difficulty 1;
        // difficulty 2 uses a flat 8, one more grip and one more acceleration. With top speed 120
        // on difficulty 1 and a roll of 4 the AI reaches 98.
        int handicap = Math.abs(this.random.nextInt()) % 6;
        switch (this.difficulty) {
          case 0: {
            handicap += 30;
            break;
          }
          case 1: {
            handicap += 18;
            ++this.aiAcceleration;
            break;
          }
          case 2: {
            ++this.cars[car].grip;
            handicap = 8;
            ++this.aiAcceleration;
            break;
          }
        }
        // Acceleration is held between 2 and 9, and grip to at most 4.
        if (this.aiAcceleration < 2) {
          this.aiAcceleration = 2;
        }
        else if (this.aiAcceleration > 9) {
          this.aiAcceleration = 9;
        }
        if (this.cars[car].grip > 4) {
          this.cars[car].grip = 4;
        }
        this.cars[car].maxSpeed -= handicap;
        this.cars[car].targetSpeed = this.cars[car].maxSpeed;
        this.cars[car].turnSpeed = this.cars[car].maxSpeed / 2;
      }
      else {
        this.cars[car].turnSpeed = this.cars[car].maxSpeed / 2 + this.cars[car].maxSpeed / 6;
      }
      // Clears the car's particles so no smoke carries over from a previous race.
      for (int k5 = 0; k5 < 10; ++k5) {
        for (int l2 = 0; l2 < 5; ++l2) {
          this.particles[car][k5][l2] = 0;
        }
      }
      this.particleTimers[car] = 0;
    }
    if (this.gameMode == 2) {
      this.difficulty = this.cars[this.playerIndex].pickRunDifficulty;
    }
    else {
      this.difficulty = this.cars[this.playerIndex].knockoutDifficulty;
    }
    // Bar i lights above maxSpeed / 8 * i + maxSpeed / 7; top speed 120 gives 17, 32, 47, 62, 77,
    // 92 and 107.
    for (int m2 = 0; m2 < 7; ++m2) {
      this.speedThresholds[m2] = (short)(this.cars[this.leadIndex].maxSpeed / 8 * m2 + this.cars[this.leadIndex].maxSpeed / 7);
    }
  }

  /**
   * Only a won knockout (state 13) or a completed pick 'n' run (state 11) can set a record;
   * anything else returns to mode select. The new time takes the first of the three stored places
   * it strictly beats, so a tie keeps the older entry ahead.
   */
  public void checkRecord(byte carIdx) {
    if (this.state == 13 || this.state == 11) {
      this.upgradeIndex = -1;
      for (byte slot = 0; slot < 3; ++slot) {
        if (this.compareVectors(this.cars[carIdx].finishMinutes, this.cars[carIdx].finishSeconds, this.cars[carIdx].finishTenths, this.saveData.bestMinutes[this.gameMode - 1][this.level - 1][slot], this.saveData.bestSeconds[this.gameMode - 1][this.level - 1][slot], this.saveData.bestTenths[this.gameMode - 1][this.level - 1][slot]) == -1) {
          this.upgradeIndex = slot;
          break;
        }
      }
      // The loop moves entries down from place 1 and drops the old third place: a new second place
      // copies place 1 to 2, and a new third place copies nothing and overwrites place 2. State 18
      // then shows the time, and the slot is saved.
      if (this.upgradeIndex > -1) {
        this.upgradeCarSlot = (byte)(this.gameMode - 1);
        this.upgradeTrack = (byte)(this.level - 1);
        this.state = 18;
        this.phase = 0;
        // shift lower records down to make room for the new one
        for (byte k = 1; k >= this.upgradeIndex; --k) {
          this.saveData.bestNames[this.upgradeCarSlot][this.upgradeTrack][k + 1] = this.saveData.bestNames[this.upgradeCarSlot][this.upgradeTrack][k];
          this.saveData.bestMinutes[this.upgradeCarSlot][this.upgradeTrack][k + 1] = this.saveData.bestMinutes[this.upgradeCarSlot][this.upgradeTrack][k];
          this.saveData.bestSeconds[this.upgradeCarSlot][this.upgradeTrack][k + 1] = this.saveData.bestSeconds[this.upgradeCarSlot][this.upgradeTrack][k];
          this.saveData.bestTenths[this.upgradeCarSlot][this.upgradeTrack][k + 1] = this.saveData.bestTenths[this.upgradeCarSlot][this.upgradeTrack][k];
        }
        this.saveData.bestNames[this.upgradeCarSlot][this.upgradeTrack][this.upgradeIndex] = this.cars[carIdx].label;
        this.saveData.bestMinutes[this.upgradeCarSlot][this.upgradeTrack][this.upgradeIndex] = this.cars[carIdx].finishMinutes;
        this.saveData.bestSeconds[this.upgradeCarSlot][this.upgradeTrack][this.upgradeIndex] = this.cars[carIdx].finishSeconds;
        this.saveData.bestTenths[this.upgradeCarSlot][this.upgradeTrack][this.upgradeIndex] = this.cars[carIdx].finishTenths;
        this.copyCarToSaveSlot(this.selectedSlot, this.playerIndex);
        return;
      }
      // Without a record the game goes to mode select, or to the completion screen once every
      // level of this mode has been cleared.
      this.clearEventFlags();
      this.menuSelection[2] = this.gameMode;
      if (this.hasUpgrade(this.gameMode)) {
        this.state = 19;
        return;
      }
      this.state = 1;
      return;
    }
    this.state = 1;
    this.clearEventFlags();
    this.menuSelection[2] = this.gameMode;
  }

  /**
   * Tracks lap progress through five rectangles per map in trackSegments: a car moves only to the
   * next section in order, and after section 4, entering section 0 completes a lap. bonusCounts
   * counts how many cars completed each lap index.
   */
  public void updateCheckpointLap(byte carIdx) {
    for (int i = 0; i < 5; ++i) {
      if (!this.inRect(this.cars[carIdx].posX, this.cars[carIdx].posY, trackSegments[modeTable[this.level - 1][1]][i][0], trackSegments[modeTable[this.level - 1][1]][i][1], trackSegments[modeTable[this.level - 1][1]][i][2], trackSegments[modeTable[this.level - 1][1]][i][3])) {
        continue;
      }
      if (this.cars[carIdx].lapSection >= 4) {
        if (i == 0) {
          byte numLaps = this.cars[carIdx].laps;
          int targetCount = 0;
          this.cars[carIdx].lapSection = 0;
          this.cars[carIdx].laps++;
          this.bonusCounts[numLaps]++;
          // The lap just completed is numLaps, counted from 0, so the first completion never
          // removes anyone. Lap index 1 needs three cars, 2 needs two and 3 needs one; once that
          // many have completed it, every visible car still at numLaps or fewer laps is out, with
          // a banner for AI cars and state 12 for the player.
          switch (numLaps) {
            case 1: {
              targetCount = 3;
              break;
            }
            case 2: {
              targetCount = 2;
              break;
            }
            case 3: {
              targetCount = 1;
              break;
            }
          }
          // knockout: the last car still on this lap is out
          if (targetCount != 0 && this.bonusCounts[numLaps] >= targetCount) {
            for (byte k = 0; k < 4; ++k) {
              if (this.cars[k].visible && this.cars[k].laps <= numLaps) {
                this.cars[k].visible = false;
                if (k != this.playerIndex) {
                  this.message = labels[51] + " " + (k + 1) + " " + labels[52];
                  this.messageEnd = System.currentTimeMillis() + 5000L;
                }
                if (k == this.playerIndex) {
                  this.state = 12;
                }
              }
            }
          }
        }
      }
      else if (i == this.cars[carIdx].lapSection + 1) {
        this.cars[carIdx].lapSection = (byte)i;
      }
      break;
    }
    // Four laps finish a car: its time is frozen and it stops. The player finishing gives state 13
    // and advances the knockout level, wrapping from 10 back to 1 with the difficulty raised; any
    // AI car reaching four laps sets state 12, a loss.
    if (this.cars[carIdx].laps >= 4) {
      this.cars[carIdx].visible = false;
      this.cars[carIdx].finishMinutes = this.minutes;
      this.cars[carIdx].finishSeconds = this.seconds;
      this.cars[carIdx].finishTenths = this.tenths;
      this.cars[carIdx].throttle = this.cars[carIdx].targetSpeed = this.cars[carIdx].currentSpeed = 0;
      if (carIdx == this.playerIndex) {
        this.state = 13;
        this.cars[carIdx].knockoutLevel++;
        if (this.cars[carIdx].knockoutLevel > 10) {
          this.cars[carIdx].knockoutLevel = 1;
          this.cars[carIdx].knockoutDifficulty++;
        }
      }
      else {
        this.state = 12;
      }
    }
  }

  /**
   * Draws the name-entry screen; the state 8 branch of paint handles confirming or leaving it.
   */
  public void drawTextEntry(Graphics g) {
    this.loadHudSprites();
    if (this.textInput.text.length() > 0) {
      this.drawBackground(g, 1, labels[57], labels[58]);
    }
    else {
      this.drawBackground(g, 1, labels[0], labels[58]);
    }
    this.textInput.drawInput(g, centerX, this.menuY - (fontHeight >> 1), 1, 16777215, 16776960);
    this.textInput.drawModeLabel(g, this.textX, this.titleY, 20, 11184810);
  }

  /**
   * Draws a countdown figure from a slice of lightPattern: patterns 0 to 3 use 10, 11, 8 and 23
   * points starting at rows 0, 10, 21 and 29. scale is 8.8 fixed point, so 256 draws at full size
   * and 128 at half, each point as a square 16 * scale / 256 pixels wide around the screen centre;
   * paint passes the brightness as scale, so the figure grows as it brightens.
   */
  public void drawCountdown(Graphics g, int pattern, int scale) {
    int[] counts = {10, 11, 8, 23};
    int[] starts = {0, 10, 21, 29};
    int[][] points = new int[counts[pattern]][2];
    int size = 16 * scale >> 8;
    for (int i = starts[pattern]; i < starts[pattern] + counts[pattern]; i++) {
      points[i - starts[pattern]][0] = lightPattern[i][0] * scale >> 8;
      points[i - starts[pattern]][1] = lightPattern[i][1] * scale >> 8;
    }
    g.setColor(127 + (this.animValue >> 1), 127 + (this.animValue >> 1), this.animValue >> 2);
    g.translate(centerX, centerY);
    for (int i = 0; i < counts[pattern]; i++) {
      g.fillRect(points[i][0] - 8, points[i][1] - 8, size, size);
    }
    g.translate(-centerX, -centerY);
    // Brightness moves by half the milliseconds elapsed, so a 40 ms frame changes it by 20 and a
    // full swing between 10 and 255 takes about 13 such frames.
    long now = System.currentTimeMillis();
    long elapsed = now - this.lastFrameMillis;
    this.lastFrameMillis = now;
    // pulse the digit; each full fade-out advances the countdown
    if (this.animDir == 0) {
      this.animValue = (int)(this.animValue - (elapsed >> 1));
      if (this.animValue < 10) {
        this.animDir = 1;
        this.animValue = 10;
        this.phase++;
      }
    }
    else {
      this.animValue = (int)(this.animValue + (elapsed >> 1));
      if (this.animValue > 255) {
        this.animDir = 0;
        this.animValue = 255;
      }
    }
  }

  /**
   * Ages and draws the car's live particles, then may emit one. Age counts frames from 1; at 16
   * the slot is freed, and the sprite frame is the highest f whose particleFrames[f] the age
   * exceeds.
   */
  public void drawParticles(Graphics g, byte carIdx) {
    byte frame = 0;
    for (byte p = 0; p < 10; p++) {
      if (this.particles[carIdx][p][4] > 0) {
        this.particles[carIdx][p][4]++;
        if (this.particles[carIdx][p][4] > 15) {
          this.particles[carIdx][p][4] = 0;
        }
        else {
          this.particles[carIdx][p][0] += this.particles[carIdx][p][2];
          this.particles[carIdx][p][1] += this.particles[carIdx][p][3];
          for (byte f = 0; f < 4 && this.particles[carIdx][p][4] > particleFrames[f]; f++) {
            frame = f;
          }
          this.trackSprites[21].setPosition2(this.particles[carIdx][p][0] + this.tileMap.offsetX, this.particles[carIdx][p][1] + this.tileMap.offsetY);
          this.trackSprites[21].setFrame(frame);
          this.trackSprites[21].paint(g);
        }
      }
    }
    // Emits only for the player while the acceleration or top-speed power-up is active, or for a
    // controlType 2 car that accelerated this frame. The particle starts behind the car, at
    // heading + 128, lifted by the jump height and shifted 5 pixels to centre the sprite, with a
    // random drift of -1, 0 or 1 per axis.
    if (this.cars[carIdx].controlType == 0 && (this.powerupTimers[0] != 0 || this.powerupTimers[2] != 0) || this.cars[carIdx].controlType == 2 && this.carMoved[carIdx]) {
      this.particleTimers[carIdx]++;
      if (this.particleTimers[carIdx] >= 10) {
        this.particleTimers[carIdx] = 0;
      }
      short angle = (short)(this.cars[carIdx].heading + 128);
      if (angle > 255) {
        angle -= 255;
      }
      short dx = (short)(this.sinLookup(angle) >> 12);
      short dy = (short)(this.cosLookup(angle) >> 12);
      this.particles[carIdx][this.particleTimers[carIdx]][2] = (short)(Math.abs(this.random.nextInt()) % 3 - 1);
      this.particles[carIdx][this.particleTimers[carIdx]][3] = (short)(Math.abs(this.random.nextInt()) % 3 - 1);
      this.particles[carIdx][this.particleTimers[carIdx]][0] = (short)(this.cars[carIdx].posX + dx - 5);
      this.particles[carIdx][this.particleTimers[carIdx]][1] = (short)(this.cars[carIdx].posY - dy - this.cars[carIdx].jumpHeight - 5);
      this.particles[carIdx][this.particleTimers[carIdx]][4] = 1;
    }
  }

  /**
   * Points an arrow from the bottom-right corner toward the flag in the last checkpoint row. Each
   * compassShape point is rotated with the sine table, scaled down by 2^17 and drawn twice: a
   * shadow copy 3 pixels down and right, then the arrow itself.
   */
  public void drawCompass(Graphics g) {
    int[][] points = new int[3][2];
    int cx = screenWidth - 17;
    int cy = screenHeight - 17;
    short angle = this.angleBetween(this.cars[this.playerIndex].posX, this.cars[this.playerIndex].posY, this.checkpoints[this.checkpointCount - 1][1], this.checkpoints[this.checkpointCount - 1][2]);
    for (int i = 0; i < 3; i++) {
      points[i][0] = (this.cosLookup(angle) * compassShape[i][0] - this.sinLookup(angle) * compassShape[i][1] >> 17) + cx;
      points[i][1] = (this.sinLookup(angle) * compassShape[i][0] + this.cosLookup(angle) * compassShape[i][1] >> 17) + cy;
    }
    g.setColor(668455);
    g.fillTriangle(points[0][0] + 3, points[0][1] + 3, points[1][0] + 3, points[1][1] + 3, points[2][0] + 3, points[2][1] + 3);
    g.setColor(16765999);
    g.fillTriangle(points[0][0], points[0][1], points[1][0], points[1][1], points[2][0], points[2][1]);
  }

  /**
   * Three pages: phases 0 and 1 show hudSprites 13 and 12 with labels 54 and 55 on opposite
   * backgrounds and move on after 5 s, and phase 2 shows the title with a prompt blinking every
   * 500 ms. Any key release, logical key 19, skips a page early, and on the title page it leaves
   * for the main menu through state 3.
   */
  public void drawSplash(Graphics g) {
    this.loadHudSprites();
    if (this.phase == 2) {
      this.drawBackground(g, 0, null, null);
      this.hudSprites[6].setPosition2(centerX - (this.hudSprites[6].getFrameWidth() >> 1), this.hudY);
      this.hudSprites[6].paint(g);
      int top = this.hudSprites[6].getFrameHeight() + this.hudY;
      this.hudSprites[3].setPosition2(centerX - (this.hudSprites[3].getFrameWidth() >> 1), top + (screenHeight - top >> 1) - (this.hudSprites[3].getFrameHeight() >> 1));
      this.hudSprites[3].paint(g);
      long now = System.currentTimeMillis();
      if (now - this.blinkTimer > 500L) {
        this.blinkTimer = now;
        this.blinkOn = (byte)(1 - this.blinkOn);
      }
      if (this.blinkOn == 1) {
        this.drawOutlinedString(g, labels[53], fontHeight >> 1, screenHeight - fontHeight - (fontHeight >> 1), 20, (byte)1, 16777130, 0);
      }
    }
    else {
      int textColor;
      if (this.phase == 0) {
        g.setColor(16777215);
        textColor = 0;
      }
      else {
        g.setColor(0);
        textColor = 16777215;
      }
      g.fillRect(0, 0, screenWidth, screenHeight);
      int logo = 13 - this.phase;
      int logoY = centerY - (this.hudSprites[logo].getFrameHeight() >> 1);
      this.hudSprites[logo].setPosition2(centerX - (this.hudSprites[logo].getFrameWidth() >> 1), logoY);
      this.hudSprites[logo].paint(g);
      this.drawOutlinedString(g, labels[54 + this.phase], centerX, logoY - (fontHeight << 1), 17, (byte)0, textColor, 0);
      if (System.currentTimeMillis() >= this.lastFrameMillis + 5000L) {
        this.phase++;
        this.blinkTimer = this.lastFrameMillis = System.currentTimeMillis();
        this.blinkOn = 1;
      }
    }
    if (this.keyPressedEvents[19]) {
      if (this.phase == 2) {
        this.state = 3;
      }
      else {
        this.phase++;
        this.lastFrameMillis = System.currentTimeMillis();
      }
    }
  }

  public void drawCredits(Graphics g) {
    this.drawBackground(g, 0, labels[57], labels[0]);
    if (!this.keyPressedEvents[8] && !this.keyPressedEvents[13]) {
      if (!this.keyPressedEvents[7] && !this.keyPressedEvents[0]) {
        if (this.keyPressedEvents[11] || this.keyPressedEvents[3] || this.keyPressedEvents[5]) {
          this.state = 3;
        }
      }
      else if (this.animValue < this.lineBreaks.length - this.phase) {
        ++this.animValue;
      }
    }
    else if (this.animValue > 1) {
      --this.animValue;
    }
    int lines = this.lineBreaks.length;
    if (this.lineBreaks.length > this.phase) {
      lines = this.phase;
      int trackH = this.menuIndex * this.phase;
      if (this.lineSpacing > 0) {
        trackH -= this.lineSpacing;
      }
      int thumbH = trackH * this.phase / this.lineBreaks.length;
      int thumbOffset = trackH * (this.animValue - 1) / this.lineBreaks.length;
      int thumbY = this.scrollY + thumbOffset;
      if (this.animValue >= this.lineBreaks.length - this.phase) {
        thumbY = this.scrollY + trackH - thumbH;
      }
      g.setColor(10066329);
      g.drawLine(screenWidth - 2, this.scrollY, screenWidth - 2, this.scrollY + trackH);
      g.setColor(14540202);
      g.fillRect(screenWidth - 2 - 1, thumbY, 3, thumbH + 1);
    }
    int lineY = this.scrollY;
    // Each line ends one character before the next line's start, which drops the space or '~' that
    // buildWordWrap stepped over.
    for (int i = 0; i < lines; ++i) {
      this.drawOutlinedString(g, "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043e\u0442 Translator`a translator.example \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435: \u0412\u043b\u0435\u0432\u043e \u0438\u043b\u0438 4 - \u0432\u043b\u0435\u0432\u043e   \u0412\u043f\u0440\u0430\u0432\u043e \u0438\u043b\u0438 6 - \u0432\u043f\u0440\u0430\u0432\u043e   \u041e\u0433\u043e\u043d\u044c \u0438\u043b\u0438 2 - \u0443\u0441\u043a\u043e\u0440\u0435\u043d\u0438\u0435   \u0412\u043d\u0438\u0437 \u0438\u043b\u0438 8 - \u0442\u043e\u0440\u043c\u043e\u0437   \u041f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430  - \u043f\u0430\u0443\u0437\u0430   * - \u043f\u043e\u043d\u0438\u0436\u0435\u043d\u0438\u0435-/\u043f\u043e\u0432\u044b\u0448\u0435\u043d\u0438\u0435   (\u0433\u0434\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e)   \u0418\u0433\u0440\u043e\u0432\u044b\u0435 \u043c\u043e\u0434\u044b: Pick 'n' run. \u0412\u044b\u0434\u043e\u043b\u0436\u043d\u044b \u0441\u043e\u0431\u0440\u0430\u0442\u044c \u0432\u0441\u0435 10 \u0444\u043b\u0430\u0433\u043e\u0432. \u0421\u043c\u043e\u0442\u0440\u0438 \u043d\u0430 \u043a\u043e\u043c\u043f\u0430\u0441, \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u0439\u0442\u0438 \u0438\u0445 \u043f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c \u0432\u0440\u0435\u043c\u044f \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f! Knockout. \u041d\u0430 2, 3 \u0438 4 \u043a\u0440\u0443\u0433\u0443 \u0445\u0443\u0434\u0448\u0438\u0439 \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044c \u0432\u044b\u043b\u0435\u0442\u0430\u0435\u0442. \u0422\u043e\u043b\u044c\u043a\u043e \u043e\u0434\u0438\u043d \u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u044c \u0438\u0434\u0435\u0442 \u043a \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c\u0443 \u0443\u0440\u043e\u0432\u043d\u044e. \u041f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044f ZENITH \u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u043a\u0430 HALCYON v1.5.0 support@zenith.example".substring(this.lineBreaks[this.animValue + i - 1], this.lineBreaks[this.animValue + i] - 1), this.animDir, lineY, 20, (byte)0, 16777130, 0);
      lineY += this.menuIndex;
    }
  }

  /**
   * Animates the menu car and handles menu input. While needsRedraw is set, step 1 slides the car
   * by 70 pixels a frame to x 0, step 2 moves it left by 125 a frame until fully off, step 3
   * alternates hudSprites 0 and 1 for four frames while scrollY counts 4 to 8, and step 4 shows
   * the item label; reaching step 4 drops needsRedraw so idle frames draw nothing.
   */
  public void drawMainMenu(Graphics g) {
    if (this.needsRedraw) {
      if (this.animValue == 4) {
        this.needsRedraw = false;
      }
      int top = this.hudY + this.hudSprites[6].getFrameHeight();
      int boxY = this.hudY + this.hudSprites[6].getFrameHeight() + (screenHeight - top >> 1) - (this.hudSprites[4].getFrameHeight() >> 1);
      // Normally only the strip around the car is clipped and redrawn; after skipIntro the whole
      // screen is cleared and repainted once.
      if (this.skipIntro == 1) {
        this.skipIntro = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        this.drawBackground(g, 2, null, null);
      }
      else {
        g.setClip(0, boxY + this.hudBottomY - (this.hudSprites[2].getFrameHeight() >> 1) - 2, screenWidth, this.hudSprites[2].getFrameHeight() + 4);
      }
      this.hudSprites[4].setPosition2(centerX - (this.hudSprites[4].getFrameWidth() >> 1), boxY);
      this.hudSprites[4].paint(g);
      switch (this.animValue) {
        case 1: {
          this.phase += 70;
          if (this.phase > 0) {
            this.phase = 0;
            this.animValue = 2;
          }
          break;
        }
        case 2: {
          this.phase -= 125;
          if (this.phase < -this.hudSprites[2].getFrameWidth()) {
            this.phase = -this.hudSprites[2].getFrameWidth();
            this.animValue = 3;
            this.animDir = 0;
            this.scrollY = 4;
          }
          break;
        }
        case 3: {
          this.animDir = 1 - this.animDir;
          this.hudSprites[this.animDir].setPosition2(centerX - (this.hudSprites[this.animDir].getFrameWidth() >> 1), boxY + this.hudBottomY - (this.hudSprites[this.animDir].getFrameHeight() >> 1));
          this.hudSprites[this.animDir].paint(g);
          this.scrollY++;
          if (this.scrollY > 7) {
            this.scrollY = 0;
            this.animValue = 4;
          }
        }
        // falls through: the label is drawn while the car blinks as well
        case 4: {
          this.drawOutlinedString(g, labels[33 + this.menuIndex], centerX + (centerX >> 2), boxY + this.hudBottomY - (fontHeight >> 1), 17, (byte)2, 16777130, 0);
          break;
        }
      }
      this.hudSprites[2].setPosition2(this.phase, boxY + this.hudBottomY - (this.hudSprites[2].getFrameHeight() >> 1));
      this.hudSprites[2].paint(g);
      this.drawMessageBar(g, labels[57], labels[0]);
    }
    // Once the animation is idle, keys 13, 8, 1 and 9 step back and keys 0, 7, 2 and 10 step
    // forward through the five items with wrap-around, restarting the car animation.
    if (this.animValue == 4) {
      if (this.keyPressedEvents[13] || this.keyPressedEvents[8] || this.keyPressedEvents[1] || this.keyPressedEvents[9]) {
        --this.menuIndex;
        if (this.menuIndex < 0) {
          this.menuIndex = 4;
        }
        this.animValue = 1;
        this.needsRedraw = true;
      }
      if (this.keyPressedEvents[0] || this.keyPressedEvents[7] || this.keyPressedEvents[2] || this.keyPressedEvents[10]) {
        ++this.menuIndex;
        if (this.menuIndex > 4) {
          this.menuIndex = 0;
        }
        this.animValue = 1;
        this.needsRedraw = true;
      }
    }
    // Select keys act at any time, even mid-animation: item 0 opens the save slots, 1 the options,
    // 2 the best times, 3 the scrolling text, and 4 stops music and sets state 39, which makes
    // paint quit.
    boolean action = false;
    if (this.keyPressedEvents[11] || this.keyPressedEvents[5] || this.keyPressedEvents[3]) {
      action = true;
      this.needsRedraw = true;
    }
    if (action) {
      this.clearEventFlags();
      g.setClip(0, 0, screenWidth, screenHeight);
      switch (this.menuIndex) {
        case 0: {
          this.state = 15;
          break;
        }
        case 1: {
          this.state = 5;
          break;
        }
        case 2: {
          this.state = 14;
          break;
        }
        case 3: {
          this.state = 6;
          this.animValue = 1;
          // Scrolling text layout: left margin 1/32 of the width, top half a font height, and as
          // many lines as fit above two font heights; a 208-pixel screen with a 14-pixel font and
          // 13-pixel lines fits (208 - 28) / 13 = 13 lines.
          this.animDir = screenWidth >> 5;
          this.scrollY = fontHeight >> 1;
          this.menuIndex = this.lineHeight;
          this.phase = (screenHeight - fontHeight * 2) / this.menuIndex;
          break;
        }
        case 4: {
          if (this.musicPlaying) {
            this.sound.stop();
            this.musicPlaying = false;
          }
          this.state = 39;
          break;
        }
      }
    }
  }

  /**
   * Lists the three save slots by car name, copied into labels 18 to 20 so the menu shows them.
   * Choosing a slot loads it; a used slot opens its action menu (state 16), while an unused one is
   * marked used and starts a new car through createNewCar.
   */
  public void drawSlotMenu(Graphics g) {
    this.loadHudSprites();
    if (this.needsRedraw) {
      this.drawBackground(g, 1, labels[57], labels[58]);
      labels[18] = this.saveData.carLabels[0];
      labels[19] = this.saveData.carLabels[1];
      labels[20] = this.saveData.carLabels[2];
      this.drawOutlinedString(g, labels[56], centerX, this.titleY, 17, (byte)1, 16776960, 0);
    }
    byte choice = this.drawSelectableMenu(g, slotMenu, this.textX, this.menuY, 20, 6711039, 16777215, true, 1, 2);
    if (choice != -1) {
      this.selectedSlot = choice;
      this.clearEventFlags();
      this.copySaveSlotToCar(this.selectedSlot, this.playerIndex);
      if (this.saveData.slotDone[this.selectedSlot]) {
        this.state = 16;
      }
      else {
        this.saveData.slotDone[this.selectedSlot] = true;
        this.createNewCar(this.playerIndex);
      }
    }
    if (this.keyPressedEvents[6]) {
      this.state = 3;
      this.clearEventFlags();
      this.needsRedraw = true;
    }
  }

  /**
   * For a used slot: option 1 asks before overwriting (state 36), option 0 reloads the slot and
   * opens mode select, and the back key returns to the slot list.
   */
  public void drawSlotActionMenu(Graphics g) {
    this.loadHudSprites();
    if (this.needsRedraw) {
      this.drawBackground(g, 1, labels[57], labels[58]);
      this.drawOutlinedString(g, labels[60] + " " + (this.selectedSlot + 1) + ": " + this.cars[this.playerIndex].label, centerX, this.titleY, 17, (byte)1, 16776960, 0);
    }
    byte choice = this.drawSelectableMenu(g, slotActionMenu, centerX, this.menuY, 17, 6711039, 16777215, true, 1, 2);
    if (choice != -1) {
      this.needsRedraw = true;
      this.clearEventFlags();
      if (choice == 1) {
        this.state = 36;
      }
      else if (choice == 0) {
        this.copySaveSlotToCar(this.selectedSlot, this.playerIndex);
        this.state = 1;
        this.menuSelection[2] = this.gameMode;
      }
    }
    if (this.keyPressedEvents[6]) {
      this.clearEventFlags();
      this.state = 15;
      this.needsRedraw = true;
    }
  }

  /**
   * Both game modes get the chosen difficulty; then the shared animation counters are cleared and
   * state 8 asks for the car's name.
   */
  public void drawDifficultyMenu(Graphics g) {
    this.loadHudSprites();
    if (this.needsRedraw) {
      this.drawBackground(g, 1, labels[57], labels[58]);
      this.drawOutlinedString(g, labels[60] + " " + (this.selectedSlot + 1), centerX, this.titleY, 17, (byte)1, 16776960, 0);
    }
    byte choice = this.drawSelectableMenu(g, difficultyMenu, centerX, this.menuY, 17, 6711039, 16777215, true, 1, 2);
    switch (choice) {
      case 0: {
        this.cars[this.playerIndex].knockoutDifficulty = 0;
        this.cars[this.playerIndex].pickRunDifficulty = 0;
        break;
      }
      case 1: {
        this.cars[this.playerIndex].knockoutDifficulty = 1;
        this.cars[this.playerIndex].pickRunDifficulty = 1;
        break;
      }
      case 2: {
        this.cars[this.playerIndex].knockoutDifficulty = 2;
        this.cars[this.playerIndex].pickRunDifficulty = 2;
        break;
      }
    }
    if (choice != -1) {
      this.phase = 0;
      this.animValue = -1;
      this.animDir = 0;
      this.scrollY = 0;
      this.lastFrameMillis = 0L;
      this.state = 8;
    }
    if (this.keyPressedEvents[6]) {
      this.clearEventFlags();
      this.state = 15;
      this.needsRedraw = true;
    }
  }

  /**
   * Key 5 confirms and resets the stored data, key 6 cancels; both return to the options screen.
   */
  public void drawResetConfirm(Graphics g) {
    this.loadHudSprites();
    if (this.needsRedraw) {
      this.drawBackground(g, 1, labels[26], labels[25]);
      this.drawOutlinedString(g, labels[61], centerX, this.menuY - fontHeight, 17, (byte)1, 16776960, 0);
    }
    if (this.keyPressedEvents[6] || this.keyPressedEvents[5]) {
      this.state = 5;
      if (this.keyPressedEvents[5]) {
        this.saveData.reset(false, false, true);
      }
      this.needsRedraw = true;
    }
  }

  /**
   * Key 6 returns to the slot action menu; key 5 replaces the slot's car with a fresh one.
   */
  public void drawOverwriteConfirm(Graphics g) {
    this.loadHudSprites();
    if (this.needsRedraw) {
      this.drawBackground(g, 1, labels[26], labels[25]);
      this.drawOutlinedString(g, labels[62], centerX, this.menuY - fontHeight, 17, (byte)1, 16776960, 0);
    }
    if (this.keyPressedEvents[6]) {
      this.state = 16;
      this.needsRedraw = true;
    }
    else if (this.keyPressedEvents[5]) {
      this.createNewCar(this.playerIndex);
    }
  }

  /**
   * Resets the car to model 0, level 1 in both modes, no money and no upgrades, names it
   * labels[63] + "_00" + (playerIndex + 1), so with "_001" for the player, and moves to the
   * difficulty menu (state 34) with a text input titled by that name.
   */
  public void createNewCar(byte carIdx) {
    this.state = 34;
    this.cars[carIdx].label = labels[63] + "_00" + (this.playerIndex + 1);
    this.cars[carIdx].money = 0;
    this.cars[carIdx].carModel = 0;
    this.cars[carIdx].brakeLevel = 0;
    this.cars[carIdx].tireLevel = 0;
    this.cars[carIdx].gearboxLevel = 0;
    this.cars[carIdx].engineLevel = 0;
    this.cars[carIdx].knockoutLevel = 1;
    this.cars[carIdx].pickRunLevel = 1;
    this.cars[carIdx].knockoutDifficulty = 0;
    this.cars[carIdx].pickRunDifficulty = 0;
    this.openTextInput(this.cars[carIdx].label);
  }

  /**
   * Formats minutes, a colon, two-digit seconds and then the tenths digit with no separator, so
   * (1, 5, 3) gives "1:053" and (2, 41, 0) gives "2:410".
   */
  public String formatTime(int minutes, int seconds, int tenths) {
    if (seconds <= 9) {
      return minutes + ":0" + seconds + "" + tenths;
    }
    return minutes + ":" + seconds + "" + tenths;
  }

  /**
   * Shows the three best times for the mode chosen in row 0 (menuSelection[1]) and the level
   * chosen in row 1 (menuSelection[2]), whose number is written into labels[24] for display. The
   * left soft-key label appears only while row 2 is highlighted; names are left-aligned and times
   * right-aligned, each 1/32 of the width from the edge.
   */
  public void drawHighScores(Graphics g) {
    int leftLabel = 0;
    int gap = 0;
    this.loadHudSprites();
    if (this.menuSelection[0] == 2) {
      leftLabel = 57;
    }
    labels[24] = "" + (this.menuSelection[2] + 1);
    if (this.needsRedraw) {
      this.drawBackground(g, 1, labels[leftLabel], labels[58]);
      // Rows are spaced by a quarter of the height below the title, and the menu sits the same gap
      // above the bottom.
      gap = (screenHeight - this.titleY - this.lineHeight) / 4;
      this.drawOutlinedString(g, labels[64], centerX, this.titleY, 17, (byte)1, 16776960, 0);
      int rowY = this.titleY - (this.lineHeight >> 1) + gap;
      for (byte rank = 0; rank < 3; rank++) {
        this.drawOutlinedString(g, (rank + 1) + ". " + this.saveData.bestNames[this.menuSelection[1]][this.menuSelection[2]][rank], screenWidth >> 5, rowY, 20, (byte)2, 16764159, 0);
        this.drawOutlinedString(g, this.formatTime(this.saveData.bestMinutes[this.menuSelection[1]][this.menuSelection[2]][rank], this.saveData.bestSeconds[this.menuSelection[1]][this.menuSelection[2]][rank], this.saveData.bestTenths[this.menuSelection[1]][this.menuSelection[2]][rank]), screenWidth - (screenWidth >> 5), rowY, 24, (byte)0, 16764159, 0);
        rowY += this.lineHeight;
      }
    }
    this.drawSelectableMenu(g, highScoreMenu, centerX, screenHeight - gap - fontHeight / 2, 17, 6711039, 16777215, true, 1, 2);
    if (this.keyPressedEvents[6]) {
      this.state = 3;
      this.clearEventFlags();
      this.needsRedraw = true;
    }
  }

  // menu layout: item count, then per item: option count, title label, option labels
  public byte drawSelectableMenu(Graphics g, byte[] menu, int x, int y, int anchor, int color, int selectedColor, boolean interactive, int flags, int align) {
    byte chosen = -1;
    int pos = 1;
    byte count = menu[0];
    int item = 0;
    String[] texts = new String[count];
    byte[] optionCounts = new byte[count];
    int drawY = y;
    // Align 2 centres the block vertically on y, 3 ends it at y, and any other value starts it at
    // y.
    switch (align) {
      case 2: {
        drawY = y - (count * this.lineHeight >> 1);
        break;
      }
      case 3: {
        drawY = y - count * this.lineHeight;
        break;
      }
    }
    do {
      texts[item] = labels[menu[pos + 1]] + labels[menu[pos + 2 + this.menuSelection[item + 1]]];
      optionCounts[item] = menu[pos];
      pos = pos + menu[pos] + 2;
    } while (++item < count);
    if (this.needsRedraw) {
      for (int i = 0; i < count; i++) {
        int itemColor;
        if (i == this.menuSelection[0]) {
          itemColor = selectedColor;
        }
        else {
          itemColor = color;
        }
        this.drawOutlinedString(g, texts[i], x, drawY, anchor, (byte)2, itemColor, 0);
        drawY += this.lineHeight;
      }
      this.needsRedraw = false;
    }
    // Keys 2 and 10 step the highlighted row's option forward and keys 1 and 9 back, both
    // wrapping; keys 13 and 8 move the highlight up and 0 and 7 down, also wrapping. A one-row
    // menu also lets those up and down keys change the option.
    if (interactive) {
      if (this.keyPressedEvents[5] || this.keyPressedEvents[11] || this.keyPressedEvents[3]) {
        chosen = this.menuSelection[0];
        this.needsRedraw = true;
      }
      if (this.keyPressedEvents[2] || this.keyPressedEvents[10] || count == 1 && (this.keyPressedEvents[0] || this.keyPressedEvents[7])) {
        this.menuSelection[this.menuSelection[0] + 1]++;
        if (this.menuSelection[this.menuSelection[0] + 1] >= optionCounts[this.menuSelection[0]]) {
          this.menuSelection[this.menuSelection[0] + 1] = 0;
        }
        this.needsRedraw = true;
      }
      if (this.keyPressedEvents[1] || this.keyPressedEvents[9] || count == 1 && (this.keyPressedEvents[13] || this.keyPressedEvents[8])) {
        this.menuSelection[this.menuSelection[0] + 1]--;
        if (this.menuSelection[this.menuSelection[0] + 1] < 0) {
          this.menuSelection[this.menuSelection[0] + 1] = (byte)(optionCounts[this.menuSelection[0]] - 1);
        }
        this.needsRedraw = true;
      }
      if (this.keyPressedEvents[13] || this.keyPressedEvents[8]) {
        this.menuSelection[0]--;
        if (this.menuSelection[0] < 0) {
          this.menuSelection[0] = (byte)(count - 1);
        }
        this.needsRedraw = true;
      }
      if (this.keyPressedEvents[0] || this.keyPressedEvents[7]) {
        this.menuSelection[0]++;
        if (this.menuSelection[0] >= count) {
          this.menuSelection[0] = 0;
        }
        this.needsRedraw = true;
      }
    }
    return chosen;
  }

  /**
   * panelMode 0 only clears to black, 1 adds the top sprite (hudSprites 6) and the panel
   * (hudSprites 5), and 2 adds only the top sprite; a non-null headLabel draws the soft-key labels
   * at the bottom.
   */
  public void drawBackground(Graphics g, int panelMode, String headLabel, String leftLabel) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (panelMode > 0) {
      this.hudSprites[6].setPosition2(centerX - (this.hudSprites[6].getFrameWidth() >> 1), this.hudY);
      this.hudSprites[6].paint(g);
      if (panelMode == 1) {
        this.hudSprites[5].setPosition2(centerX - (this.hudSprites[5].getFrameWidth() >> 1), this.panelY);
        this.hudSprites[5].paint(g);
      }
    }
    if (headLabel != null) {
      this.drawMessageBar(g, headLabel, leftLabel);
    }
  }

  /**
   * Options rows: 0 sets soundMode through menuSelection[1], 1 turns effects on or off through
   * menuSelection[2] (0 meaning on), 3 sets autoAccelMode through menuSelection[4]; choosing row 2
   * asks to reset data and row 4 saves and returns. The fields are copied into the cursor before
   * drawing, so they stay the source of truth.
   */
  public void drawOptionsMenu(Graphics g) {
    this.loadHudSprites();
    int leftLabel = 0;
    if (this.menuSelection[0] == optionsMenu[0] - 1 || this.menuSelection[0] == optionsMenu[0] - 3) {
      leftLabel = 57;
    }
    if (this.needsRedraw) {
      this.drawBackground(g, 1, labels[leftLabel], labels[58]);
      this.drawOutlinedString(g, labels[65], centerX, this.titleY, 17, (byte)1, 16776960, 0);
    }
    int wasMusic = 0;
    if (this.soundMode == 0 || this.soundMode == 1) {
      wasMusic = 1;
    }
    this.menuSelection[1] = this.soundMode;
    if (this.soundOn) {
      this.menuSelection[2] = 0;
    }
    else {
      this.menuSelection[2] = 1;
    }
    this.menuSelection[4] = this.autoAccelMode;
    byte choice = this.drawSelectableMenu(g, optionsMenu, centerX, this.menuY, 17, 6711039, 16777215, true, 1, 2);
    // After input the settings are reconciled so effects stay off in modes 0 and 2: changing the
    // mode on row 0 to one of those turns effects off, while turning effects on from row 1 moves
    // mode 0 to 1 and mode 2 to 3.
    if (this.menuSelection[0] == 0) {
      if (this.menuSelection[2] == 0 && (this.menuSelection[1] == 0 || this.menuSelection[1] == 2)) {
        this.menuSelection[2] = 1;
      }
    }
    else if (this.menuSelection[0] == 1 && this.menuSelection[2] == 0) {
      if (this.menuSelection[1] == 0) {
        this.menuSelection[1] = 1;
      }
      else if (this.menuSelection[1] == 2) {
        this.menuSelection[1] = 3;
      }
    }
    this.soundMode = this.menuSelection[1];
    if (this.menuSelection[2] == 0) {
      this.soundOn = true;
    }
    else {
      this.soundOn = false;
    }
    this.autoAccelMode = this.menuSelection[4];
    // Menu music starts when the mode moves into 0 or 1 and stops when it moves into 2 or 3.
    if (wasMusic == 0 && (this.soundMode == 0 || this.soundMode == 1)) {
      this.sound.load(1);
      this.sound.play();
      this.musicPlaying = true;
    }
    if (wasMusic == 1 && (this.soundMode == 2 || this.soundMode == 3)) {
      this.sound.stop();
      this.musicPlaying = false;
    }
    switch (choice) {
      case 2: {
        this.state = 35;
        this.clearEventFlags();
        break;
      }
      case 4: {
        this.state = 3;
        this.copyCarToSaveSlot(this.selectedSlot, this.playerIndex);
        this.clearEventFlags();
        break;
      }
    }
    if (this.keyPressedEvents[6]) {
      this.state = 3;
      this.copyCarToSaveSlot(this.selectedSlot, this.playerIndex);
      this.clearEventFlags();
      this.needsRedraw = true;
    }
  }

  /**
   * True when the player car's difficulty in the target mode has passed 2, which happens once the
   * level wraps past 10 on difficulty 2; target 1 is knockout, 2 pick 'n' run, and 3 needs both.
   */
  public boolean hasUpgrade(byte target) {
    boolean hasUpgrade = false;
    if (this.cars[this.playerIndex].pickRunDifficulty > 2 && target == 2 || this.cars[this.playerIndex].knockoutDifficulty > 2 && target == 1 || this.cars[this.playerIndex].pickRunDifficulty > 2 && this.cars[this.playerIndex].knockoutDifficulty > 2 && target == 3) {
      hasUpgrade = true;
    }
    return hasUpgrade;
  }

  /**
   * Shows three fixed lines plus a fourth chosen by which modes are fully cleared; a select key
   * returns to mode select.
   */
  public void drawCompletedScreen(Graphics g) {
    this.loadHudSprites();
    String[] lines = new String[4];
    int pickDone = 0;
    int knockoutDone = 0;
    this.drawBackground(g, 1, labels[57], labels[0]);
    for (int i = 0; i < 3; i++) {
      lines[i] = labels[66 + i];
    }
    if (this.hasUpgrade((byte)2)) {
      pickDone = 1;
    }
    if (this.hasUpgrade((byte)1)) {
      knockoutDone = 1;
    }
    if (knockoutDone == 1 && pickDone == 1) {
      lines[3] = labels[69];
    }
    else if (knockoutDone == 1 && pickDone == 0) {
      lines[3] = labels[70];
    }
    else if (knockoutDone == 0 && pickDone == 1) {
      lines[3] = labels[71];
    }
    for (byte i = 0; i < 4; i++) {
      this.drawOutlinedString(g, lines[i], centerX, this.menuY - (this.lineHeight << 1) + i * this.lineHeight, 17, (byte)2, 16776960, 0);
    }
    if (this.keyPressedEvents[11] || this.keyPressedEvents[5] || this.keyPressedEvents[3]) {
      this.clearEventFlags();
      this.menuSelection[2] = this.gameMode;
      this.state = 1;
      this.needsRedraw = true;
    }
  }

  /**
   * Level picker for game mode 0: any level up to the higher of the two progress levels may be
   * played. If at most level 1 has been reached it starts at once; otherwise row 1's option gives
   * the level, and a locked level is marked with labels[43] and cannot be started.
   */
  public void drawLevelSelect(Graphics g) {
    byte maxLevel = this.cars[this.playerIndex].knockoutLevel;
    if (maxLevel < this.cars[this.playerIndex].pickRunLevel) {
      maxLevel = this.cars[this.playerIndex].pickRunLevel;
    }
    if (maxLevel <= 1) {
      this.level = maxLevel;
      this.state = 21;
    }
    else {
      this.level = (byte)(this.menuSelection[2] + 1);
      if (this.level <= maxLevel) {
        labels[24] = "" + this.level;
      }
      else {
        labels[24] = "" + this.level + " (" + labels[43] + ")";
      }
      if (this.needsRedraw) {
        int leftLabel = 0;
        if (this.menuSelection[0] != 1) {
          leftLabel = 57;
        }
        this.drawBackground(g, 1, labels[leftLabel], labels[58]);
      }
      byte choice = this.drawSelectableMenu(g, levelMenu, centerX, this.menuY, 17, 6711039, 16777215, true, 1, 2);
      if (choice == 0) {
        if (this.level <= maxLevel) {
          this.state = 21;
        }
      }
      else if (choice == 2 || this.keyPressedEvents[6]) {
        this.clearEventFlags();
        this.state = 1;
        this.needsRedraw = true;
      }
    }
  }

  /**
   * Mode select; entering it without HUD sprites loaded goes through the loading screen once. Row
   * 1's option sets gameMode and takes the level and difficulty from the car, and the status line
   * shows level n/10 with the difficulty name, or a completed message.
   */
  public void drawModeSelect(Graphics g) {
    if (!this.tracksLoaded && this.pendingTransition || this.tracksLoaded) {
      String status = "";
      int leftLabel = 0;
      this.loadHudSprites();
      if (this.needsRedraw) {
        if (this.menuSelection[0] != 1) {
          leftLabel = 57;
        }
        this.drawBackground(g, 1, labels[leftLabel], labels[0]);
      }
      byte choice = this.drawSelectableMenu(g, modeMenu, this.textX, this.menuY, 20, 6711039, 16777215, true, 1, 2);
      switch (this.menuSelection[2]) {
        case 0: {
          this.gameMode = 0;
          this.level = 1;
          break;
        }
        case 1: {
          this.gameMode = 1;
          this.level = this.cars[this.playerIndex].knockoutLevel;
          this.difficulty = this.cars[this.playerIndex].knockoutDifficulty;
          break;
        }
        case 2: {
          this.gameMode = 2;
          this.level = this.cars[this.playerIndex].pickRunLevel;
          this.difficulty = this.cars[this.playerIndex].pickRunDifficulty;
          break;
        }
      }
      if (this.gameMode != 0) {
        if (this.hasUpgrade(this.gameMode)) {
          status = labels[76];
        }
        else {
          status = labels[75] + ": " + this.level + "/" + 10 + " (" + labels[72 + this.difficulty] + ")";
        }
      }
      this.drawOutlinedString(g, status, centerX, this.titleY, 17, (byte)1, 16776960, 0);
      // Row 0 starts: a completed mode shows the completion screen, mode 0 opens the level picker
      // and the others load the race (state 21); row 2 opens the upgrades and row 3 returns to the
      // main menu.
      switch (choice) {
        case 0: {
          if (this.hasUpgrade(this.gameMode) && this.gameMode != 0) {
            this.state = 19;
            break;
          }
          this.pendingTransition = false;
          if (this.gameMode == 0) {
            this.clearEventFlags();
            this.state = 37;
            break;
          }
          this.state = 21;
          break;
        }
        case 2: {
          this.state = 9;
          this.clearEventFlags();
          break;
        }
        case 3: {
          this.state = 3;
          this.clearEventFlags();
          break;
        }
      }
      this.pendingTransition = false;
    }
    else {
      this.savedState = this.state;
      this.state = 40;
      this.pendingTransition = true;
    }
  }

  /**
   * Garage for the car: row 1's option (menuSelection[2]) picks brakes, gearbox, engine, tires or
   * the car model. Parts have four levels and models three, and price = base + base / 4 * current
   * level, so a base of 100 at level 2 costs 150. Buying needs a level below the top and enough
   * money; a new model resets all four parts to 0.
   */
  public void drawUpgradeMenu(Graphics g, byte carIdx) {
    boolean redraw = this.needsRedraw;
    int leftLabel = 0;
    if (this.menuSelection[0] != 1) {
      leftLabel = 57;
    }
    int section = (screenHeight - this.panelY) / 3;
    short iconX = (short)(screenWidth - screenWidth / 3);
    short iconY = (short)(this.panelY + (screenHeight - this.panelY >> 2));
    int frame = 0;
    if (redraw) {
      this.drawBackground(g, 1, labels[leftLabel], labels[58]);
    }
    String priceText = "";
    byte choice = this.drawSelectableMenu(g, upgradeMenu, this.textX, this.panelY + (section << 1) - this.lineHeight, 20, 6711039, 16777215, true, 1, 1);
    byte current = 0;
    int steps = 4;
    switch (this.menuSelection[2]) {
      case 0: {
        current = this.cars[carIdx].brakeLevel;
        break;
      }
      case 1: {
        current = this.cars[carIdx].gearboxLevel;
        break;
      }
      case 2: {
        current = this.cars[carIdx].engineLevel;
        break;
      }
      case 3: {
        current = this.cars[carIdx].tireLevel;
        break;
      }
      case 4: {
        current = this.cars[carIdx].carModel;
        steps = 3;
        // The icon frame for the model row is 4 + 16 * (model + 1), so model 0 shows frame 20.
        frame = 4 + 16 * (this.cars[carIdx].carModel + 1);
        break;
      }
    }
    int price = upgradeCosts[this.menuSelection[2]] + (upgradeCosts[this.menuSelection[2]] >> 2) * current;
    if (choice == 0) {
      if (current < steps - 1 && price <= this.cars[carIdx].money) {
        this.cars[carIdx].money -= price;
        switch (this.menuSelection[2]) {
          case 0: {
            this.cars[carIdx].brakeLevel++;
            break;
          }
          case 1: {
            this.cars[carIdx].gearboxLevel++;
            break;
          }
          case 2: {
            this.cars[carIdx].engineLevel++;
            break;
          }
          case 3: {
            this.cars[carIdx].tireLevel++;
            break;
          }
          case 4: {
            // a new car resets all part upgrades
            this.cars[carIdx].carModel++;
            this.cars[carIdx].brakeLevel = 0;
            this.cars[carIdx].gearboxLevel = 0;
            this.cars[carIdx].engineLevel = 0;
            this.cars[carIdx].tireLevel = 0;
            steps = 3;
            break;
          }
        }
      }
    }
    else if (choice == 2 || this.keyPressedEvents[6]) {
      this.state = 1;
      this.clearEventFlags();
      this.menuSelection[2] = this.gameMode;
      this.needsRedraw = true;
    }
    // Price, icon and money are drawn only on redraw frames and only if no input left state 9 this
    // frame; at the top level labels[79] replaces the icon and no price shows.
    if (this.state == 9 && redraw) {
      this.drawOutlinedString(g, labels[77], centerX, this.titleY, 17, (byte)2, 16776960, 0);
      if (current < steps - 1) {
        priceText = labels[78] + ": " + price + "$";
        this.hudSprites[this.menuSelection[2] + 7].setPosition2(iconX, iconY);
        this.hudSprites[this.menuSelection[2] + 7].setFrame(frame);
        this.hudSprites[this.menuSelection[2] + 7].paint(g);
      }
      else {
        g.setColor(8947967);
        g.drawString(labels[79], iconX - 4, iconY + 8, 20);
      }
      this.drawOutlinedString(g, priceText, this.textX, this.panelY + section - this.lineHeight - (this.lineHeight >> 1), 20, (byte)2, 16737894, 0);
      this.drawOutlinedString(g, labels[80] + ": " + this.cars[carIdx].money + "$", this.textX, this.panelY + section - (this.lineHeight >> 1), 20, (byte)2, 16737894, 0);
    }
    // One bar per level, lit up to the current level, each a font height wide with a 3-pixel gap
    // and a black border.
    if (redraw) {
      int barW = fontHeight;
      int barH = barW >> 1;
      int barY = this.panelY + section + this.lineHeight - (barH >> 1);
      for (byte s = 0; s < steps; s++) {
        g.setColor(0);
        g.fillRect(this.textX + s * (barW + 3) - 1, barY - 1, barW + 2, barH + 2);
        if (s <= current) {
          g.setColor(16737792);
        }
        else {
          g.setColor(8912896);
        }
        g.fillRect(this.textX + s * (barW + 3), barY, barW, barH);
      }
    }
  }

  /**
   * Converts pixels to 16-pixel tile columns; tileY does the same for rows.
   */
  public int tileX(int x) {
    return x >> 4;
  }

  public int tileY(int y) {
    return y >> 4;
  }

  /**
   * Integer square root by binary search, returning the largest root whose square does not exceed
   * value. The upper bound (value >> 5) + 8 is never below that root, the two meeting at 256 where
   * both are 16, and is capped at 65535; isqrt(100) is 10 and isqrt(0) is 0.
   */
  public long isqrt(long value) {
    long low = 1L;
    long high = (value >> 5) + 8L;
    if (high > 65535L) {
      high = 65535L;
    }
    do {
      long mid = low + high >> 1;
      if (mid * mid > value) {
        high = mid - 1L;
      }
      else {
        low = mid + 1L;
      }
    } while (high >= low);
    return low - 1L;
  }

  /**
   * Tests a pixel against the collision map: type 0 is blocked, 1 open, and 2 to 5 are half tiles
   * judged by the pixel's position inside its tile. Any other value counts as blocked.
   */
  public boolean isWalkable(int x, int y) {
    boolean ok = false;
    int localX = 0;
    int localY = 0;
    byte type = this.collisionMap.getTile(this.tileX(x), this.tileY(y));
    if (type >= 2 && type <= 5) {
      localX = x - (this.tileX(x) << 4);
      localY = y - (this.tileY(y) << 4);
    }
    // types 2-5 are diagonal tiles, walkable on one side of the diagonal
    switch (type) {
      case 0: {
        ok = false;
        break;
      }
      case 1: {
        ok = true;
        break;
      }
      // Type 2 is open where x <= y inside the tile, the lower-left half with y growing downward;
      // type 3 is the lower-right half, 4 the upper-right and 5 the upper-left.
      case 2: {
        ok = ((localX <= localY) ? true : false);
        break;
      }
      case 3: {
        ok = ((localX + localY > 16) ? true : false);
        break;
      }
      case 4: {
        ok = ((localX >= localY) ? true : false);
        break;
      }
      case 5: {
        ok = ((localX + localY <= 16) ? true : false);
        break;
      }
    }
    return ok;
  }

  /**
   * Same tile test for a pushed object, with two differences: the outermost ring of tiles is
   * always blocked, and unknown tile values count as open.
   */
  public boolean canMoveTo(byte index, int x, int y) {
    boolean ok = true;
    int localX = 0;
    int localY = 0;
    int tx = this.tileX(x);
    int ty = this.tileY(y);
    if (tx > 0 && ty > 0 && tx < this.collisionMap.width - 1 && ty < this.collisionMap.height - 1) {
      byte type = this.collisionMap.getTile(tx, ty);
      if (type >= 2 && type <= 5) {
        localX = x - (tx << 4);
        localY = y - (ty << 4);
      }
      switch (type) {
        case 0: {
          ok = false;
          break;
        }
        case 1: {
          ok = true;
          break;
        }
        case 2: {
          if (localX <= localY) {
            ok = true;
          }
          break;
        }
        case 3: {
          if (localX + localY > 16) {
            ok = true;
          }
          break;
        }
        case 4: {
          if (localX >= localY) {
            ok = true;
          }
          break;
        }
        case 5: {
          if (localX + localY <= 16) {
            ok = true;
          }
          break;
        }
      }
    }
    else {
      ok = false;
    }
    return ok;
  }

  /**
   * Resolves the car's planned move against walls and returns whether it may move. On a solid tile
   * it tries reversing one axis: if stepping back on y reaches an open tile the y velocity flips,
   * otherwise the x velocity if stepping back on x does, and speed drops to a quarter; if neither
   * works the caller stops the car.
   */
  public boolean bounceOffWalls(byte carIdx) {
    boolean ok = false;
    int localX = 0;
    int localY = 0;
    int flipX = 0;
    int flipY = 0;
    int bounced = 0;
    byte type = this.collisionMap.getTile(this.tileX(this.cars[carIdx].nextX), this.tileY(this.cars[carIdx].nextY));
    if (type >= 2 && type <= 5) {
      localX = this.cars[carIdx].nextX - (this.tileX(this.cars[carIdx].nextX) << 4);
      localY = this.cars[carIdx].nextY - (this.tileY(this.cars[carIdx].nextY) << 4);
    }
    switch (type) {
      case 0: {
        ok = false;
        bounced = 1;
        int nx = this.cars[carIdx].posX + -this.cars[carIdx].velX;
        int ny = this.cars[carIdx].posY + -this.cars[carIdx].velY;
        if (this.collisionMap.getTile(this.tileX(this.cars[carIdx].nextX), this.tileY(ny)) == 1) {
          flipY = 1;
        }
        if (this.collisionMap.getTile(this.tileX(nx), this.tileY(this.cars[carIdx].nextY)) == 1) {
          flipX = 1;
        }
        if (flipY == 1) {
          this.cars[carIdx].velY = -this.cars[carIdx].velY;
          this.cars[carIdx].nextY = ny;
          this.cars[carIdx].currentSpeed = this.cars[carIdx].targetSpeed = this.cars[carIdx].currentSpeed >> 2;
          ok = true;
          break;
        }
        if (flipX == 1) {
          this.cars[carIdx].velX = -this.cars[carIdx].velX;
          this.cars[carIdx].nextX = nx;
          this.cars[carIdx].currentSpeed = this.cars[carIdx].targetSpeed = this.cars[carIdx].currentSpeed >> 2;
          ok = true;
        }
        break;
      }
      case 1: {
        ok = true;
        break;
      }
      // A diagonal wall mirrors the velocity across it: types 2 and 4 swap the two components and
      // types 3 and 5 swap and negate them, so (3, -1) becomes (-1, 3) on type 2 and (1, -3) on
      // type 3; speed drops to a quarter as well.
      case 2: {
        if (localX <= localY) {
          ok = true;
          break;
        }
        int nx = this.cars[carIdx].posX + this.cars[carIdx].velY;
        int ny = this.cars[carIdx].posY + this.cars[carIdx].velX;
        int temp = this.cars[carIdx].velX;
        this.cars[carIdx].velX = this.cars[carIdx].velY;
        this.cars[carIdx].velY = temp;
        this.cars[carIdx].nextX = nx;
        this.cars[carIdx].nextY = ny;
        this.cars[carIdx].currentSpeed = this.cars[carIdx].targetSpeed = this.cars[carIdx].currentSpeed >> 2;
        ok = true;
        bounced = 1;
        break;
      }
      case 3: {
        if (localX + localY > 16) {
          ok = true;
          break;
        }
        int nx = this.cars[carIdx].posX + -this.cars[carIdx].velY;
        int ny = this.cars[carIdx].posY + -this.cars[carIdx].velX;
        int temp = this.cars[carIdx].velX;
        this.cars[carIdx].velX = -this.cars[carIdx].velY;
        this.cars[carIdx].velY = -temp;
        this.cars[carIdx].nextX = nx;
        this.cars[carIdx].nextY = ny;
        this.cars[carIdx].currentSpeed = this.cars[carIdx].targetSpeed = this.cars[carIdx].currentSpeed >> 2;
        ok = true;
        bounced = 1;
        break;
      }
      case 4: {
        if (localX >= localY) {
          ok = true;
          break;
        }
        int nx = this.cars[carIdx].posX + this.cars[carIdx].velY;
        int ny = this.cars[carIdx].posY + this.cars[carIdx].velX;
        int temp = this.cars[carIdx].velX;
        this.cars[carIdx].velX = this.cars[carIdx].velY;
        this.cars[carIdx].velY = temp;
        this.cars[carIdx].nextX = nx;
        this.cars[carIdx].nextY = ny;
        this.cars[carIdx].currentSpeed = this.cars[carIdx].targetSpeed = this.cars[carIdx].currentSpeed >> 2;
        ok = true;
        bounced = 1;
        break;
      }
      case 5: {
        if (localX + localY <= 16) {
          ok = true;
          break;
        }
        int nx = this.cars[carIdx].posX + -this.cars[carIdx].velY;
        int ny = this.cars[carIdx].posY + -this.cars[carIdx].velX;
        int temp = this.cars[carIdx].velX;
        this.cars[carIdx].velX = -this.cars[carIdx].velY;
        this.cars[carIdx].velY = -temp;
        this.cars[carIdx].nextX = nx;
        this.cars[carIdx].nextY = ny;
        this.cars[carIdx].currentSpeed = this.cars[carIdx].targetSpeed = this.cars[carIdx].currentSpeed >> 2;
        ok = true;
        bounced = 1;
        break;
      }
    }
    // After a bounce each component is held within 5 pixels per frame, and the crash sound plays
    // only for the lead car.
    if (bounced == 1) {
      if (this.cars[carIdx].velX > 5) {
        this.cars[carIdx].velX = 5;
      }
      else if (this.cars[carIdx].velX < -5) {
        this.cars[carIdx].velX = -5;
      }
      if (this.cars[carIdx].velY > 5) {
        this.cars[carIdx].velY = 5;
      }
      else if (this.cars[carIdx].velY < -5) {
        this.cars[carIdx].velY = -5;
      }
    }
    if (carIdx == this.leadIndex && bounced == 1 && this.sound.currentEffect() != 1) {
      this.sound.playEffect(1);
    }
    // If the bounced position is itself inside a wall the car stays put with zero speed.
    if (ok && !this.isWalkable(this.cars[carIdx].nextX, this.cars[carIdx].nextY)) {
      this.cars[carIdx].nextX = this.cars[carIdx].posX;
      this.cars[carIdx].nextY = this.cars[carIdx].posY;
      this.cars[carIdx].currentSpeed = 0;
      this.cars[carIdx].velX = 0;
      this.cars[carIdx].velY = 0;
      ok = false;
    }
    return ok;
  }

  /**
   * Circle overlap on integer points; the box check first avoids the square root for far-apart
   * pairs. Touching does not count: dx 6, dy 8 and radii 12 give distance 10 and overlap, while a
   * distance of exactly 12 does not.
   */
  public boolean circlesOverlap(int ax, int ay, int ra, int bx, int by, int rb) {
    boolean out = false;
    int dx = ax - bx;
    int dy = ay - by;
    int radii = ra + rb;
    if (Math.abs(dx) < radii && Math.abs(dy) < radii && this.isqrt(dx * dx + dy * dy) < radii) {
      out = true;
    }
    return out;
  }

  /**
   * Bounds are inclusive on all four sides.
   */
  public boolean inRect(int px, int py, int minX, int minY, int maxX, int maxY) {
    boolean inside = false;
    if (px >= minX && px <= maxX && py >= minY && py <= maxY) {
      inside = true;
    }
    return inside;
  }

  /**
   * 1:05.3 gives 300 + 5000 + 60000 = 65300 ms.
   */
  public long toMillis(byte minutes, byte seconds, byte tenths) {
    return tenths * 100 + seconds * 1000 + minutes * 60000;
  }

  /**
   * Splits milliseconds into minutes, seconds and the tenths digit, dropping hundredths: 99500
   * gives 1, 39 and 5.
   */
  public byte[] splitMillis(long millis) {
    byte[] parts = new byte[3];
    long totalSeconds = millis / 1000L;
    parts[0] = (byte)(totalSeconds / 60L);
    parts[1] = (byte)(totalSeconds % 60L);
    parts[2] = (byte)(millis / 100L % 10L);
    return parts;
  }

  /**
   * Runs every pick 'n' run frame and keeps the flag row at randomPoints[pickupsCollected], so
   * taking a flag moves it to the next point on the next frame; after ten flags the race ends with
   * state 11. Any other object overlapping the flag is removed, and a removed money bag or bonus
   * box lets a new one spawn at once.
   */
  public void spawnCheckpoint() {
    if (this.pickupsCollected >= 10) {
      this.pickupsCollected = 10;
      this.state = 11;
    }
    else {
      // the last slot holds the flag to collect next
      byte cp = (byte)(this.checkpointCount - 1);
      this.checkpoints[cp][0] = 5;
      this.checkpoints[cp][1] = this.randomPoints[this.pickupsCollected][0];
      this.checkpoints[cp][2] = this.randomPoints[this.pickupsCollected][1];
      for (short s = 0; s < this.checkpointCount; ++s) {
        if (cp != s && this.checkpoints[s][0] != 0 && this.circlesOverlap(this.checkpoints[cp][1], this.checkpoints[cp][2], 6, this.checkpoints[s][1], this.checkpoints[s][2], 6)) {
          if (this.checkpoints[s][0] == 3 || this.checkpoints[s][0] == 4) {
            this.nextPickupTime = System.currentTimeMillis();
          }
          this.checkpoints[s][0] = 0;
        }
      }
    }
  }

  /**
   * Clears power-ups whose time is up. Grip and top speed were written into the car, so slots 1
   * and 2 restore them from the tables; slots 0 and 3 are only added where used, so zeroing the
   * timer is enough.
   */
  public void expireEffects() {
    for (byte i = 0; i < 4; ++i) {
      if (this.powerupTimers[i] > 0 && System.currentTimeMillis() > this.powerupEnds[i]) {
        this.powerupTimers[i] = 0;
        switch (i) {
          case 1: {
            this.cars[this.playerIndex].grip = (byte)trackPoints[this.cars[this.playerIndex].carModel][3][this.cars[this.playerIndex].tireLevel];
            break;
          }
          case 2: {
            this.cars[this.playerIndex].maxSpeed = trackPoints[this.cars[this.playerIndex].carModel][2][this.cars[this.playerIndex].engineLevel];
            break;
          }
        }
      }
    }
  }

  /**
   * Once nextPickupTime has passed, a coin flip picks the money bag row (checkpointCount - 2) or
   * the bonus box row (checkpointCount - 3), if that row is empty. The spot is random inside
   * segment routeIndices[layoutIndex][pickupSpawnIndex]; a spot overlapping another object or,
   * outside pick 'n' run, inside a ramp is discarded, and the whole attempt repeats next frame.
   */
  public void spawnPickup() {
    int cpType = -1;
    short cpIndex = -1;
    if (this.nextPickupTime != -1L && System.currentTimeMillis() >= this.nextPickupTime) {
      if (Math.abs(this.random.nextInt()) % 2 == 0) {
        if (this.checkpoints[this.checkpointCount - 2][0] == 0) {
          cpType = 3;
          cpIndex = (short)(this.checkpointCount - 2);
        }
      }
      else if (this.checkpoints[this.checkpointCount - 3][0] == 0) {
        cpType = 4;
        cpIndex = (short)(this.checkpointCount - 3);
      }
      if (cpType > -1 && cpIndex > -1) {
        byte mapIdx = modeTable[this.level - 1][1];
        this.checkpoints[cpIndex][1] = (short)(Math.abs(this.random.nextInt()) % (segmentBounds[mapIdx][routeIndices[this.layoutIndex][this.pickupSpawnIndex]][2] - segmentBounds[mapIdx][routeIndices[this.layoutIndex][this.pickupSpawnIndex]][0]) + segmentBounds[mapIdx][routeIndices[this.layoutIndex][this.pickupSpawnIndex]][0]);
        this.checkpoints[cpIndex][2] = (short)(Math.abs(this.random.nextInt()) % (segmentBounds[mapIdx][routeIndices[this.layoutIndex][this.pickupSpawnIndex]][3] - segmentBounds[mapIdx][routeIndices[this.layoutIndex][this.pickupSpawnIndex]][1]) + segmentBounds[mapIdx][routeIndices[this.layoutIndex][this.pickupSpawnIndex]][1]);
      }
      if (cpType > -1 && cpIndex > -1) {
        for (int k = 0; k < this.checkpointCount; ++k) {
          if (cpType > -1 && cpIndex > -1 && cpIndex != k && this.checkpoints[k][0] != 0 && this.circlesOverlap(this.checkpoints[cpIndex][1], this.checkpoints[cpIndex][2], 6, this.checkpoints[k][1], this.checkpoints[k][2], 6)) {
            cpType = -1;
            cpIndex = -1;
            break;
          }
        }
      }
      if (this.gameMode != 2 && cpType > -1 && cpIndex > -1) {
        for (int k = 0; k < this.pitCount; ++k) {
          if (cpType > -1 && cpIndex > -1 && this.inRect(this.checkpoints[cpIndex][1], this.checkpoints[cpIndex][2], this.pitAreas[k][0], this.pitAreas[k][1], this.pitAreas[k][2], this.pitAreas[k][3])) {
            cpType = -1;
            cpIndex = -1;
            break;
          }
        }
      }
      // On success the timer is parked at -1 until the pickup is taken, and the spawn segment
      // moves on to the next of ten.
      if (cpType > -1 && cpIndex > -1) {
        this.nextPickupTime = -1L;
        this.checkpoints[cpIndex][0] = (short)cpType;
        this.pickupSpawnIndex++;
        if (this.pickupSpawnIndex > 9) {
          this.pickupSpawnIndex = 0;
        }
      }
    }
  }

  /**
   * Checks the car's planned position against every live object and returns false when the car
   * must stay put; the car's radius is 7 and each object's 6.
   */
  public boolean collideWithPickups(byte carIdx) {
    boolean blocked = true;
    for (int i = 0; i < this.checkpointCount; ++i) {
      if (this.checkpoints[i][0] != 0 && this.circlesOverlap(this.cars[carIdx].nextX, this.cars[carIdx].nextY, 7, this.checkpoints[i][1], this.checkpoints[i][2], 6)) {
        if (this.checkpoints[i][0] != 3 && this.checkpoints[i][0] != 4 && this.checkpoints[i][0] != 5) {
          if (this.checkpoints[i][0] == 1 || this.checkpoints[i][0] == 2) {
            // pushable obstacle: hand over momentum and slow the car down
            if (carIdx == this.leadIndex && this.sound.currentEffect() != 0) {
              this.sound.playEffect(0);
            }
            this.checkpoints[i][3] = (short)(this.cars[carIdx].velX * 2);
            this.checkpoints[i][4] = (short)(this.cars[carIdx].velY * 2);
            this.cars[carIdx].velX = this.cars[carIdx].velX / 2;
            this.cars[carIdx].velY = this.cars[carIdx].velY / 2;
            this.cars[carIdx].currentSpeed = this.cars[carIdx].currentSpeed / 2;
            this.cars[carIdx].targetVelX = -this.cars[carIdx].velX;
            this.cars[carIdx].targetVelY = -this.cars[carIdx].velY;
            blocked = true;
            // If the car would still meet any live object shifted by that push, the pushed one
            // included, the push is cancelled, the car is nudged one pixel away from the object on
            // each axis and stopped.
            for (int j = 0; j < this.checkpointCount; ++j) {
              if (this.checkpoints[j][0] != 0 && this.circlesOverlap(this.cars[carIdx].nextX, this.cars[carIdx].nextY, 7, this.checkpoints[j][1] + this.checkpoints[i][3], this.checkpoints[j][2] + this.checkpoints[i][4], 6)) {
                this.checkpoints[i][3] = 0;
                this.checkpoints[i][4] = 0;
                int dx = this.cars[carIdx].posX - this.checkpoints[i][1];
                int dy = this.cars[carIdx].posY - this.checkpoints[i][2];
                if (dx > 0) {
                  this.cars[carIdx].posX++;
                }
                else {
                  this.cars[carIdx].posX--;
                }
                if (dy > 0) {
                  this.cars[carIdx].posY++;
                }
                else {
                  this.cars[carIdx].posY--;
                }
                this.cars[carIdx].currentSpeed = 0;
                this.cars[carIdx].velX = 0;
                this.cars[carIdx].velY = 0;
                blocked = false;
              }
            }
            // A planned spot inside a wall is resolved by dropping the x move, else the y move,
            // else stopping the car.
            if (!this.isWalkable(this.cars[carIdx].nextX, this.cars[carIdx].nextY)) {
              if (this.isWalkable(this.cars[carIdx].posX, this.cars[carIdx].nextY)) {
                this.cars[carIdx].nextX = this.cars[carIdx].posX;
              }
              else if (this.isWalkable(this.cars[carIdx].nextX, this.cars[carIdx].posY)) {
                this.cars[carIdx].nextY = this.cars[carIdx].posY;
              }
              else {
                this.cars[carIdx].nextX = this.cars[carIdx].posX;
                this.cars[carIdx].nextY = this.cars[carIdx].posY;
                this.cars[carIdx].currentSpeed = 0;
                this.cars[carIdx].velX = 0;
                this.cars[carIdx].velY = 0;
                blocked = false;
              }
            }
          }
        }
        else if (this.cars[carIdx].controlType != 1) {
          // Only non-AI cars collect money, bonus and flags. A money bag adds 20 to 60 to the
          // player's pending money, a bonus box grants one of four power-ups for 18 to 28 seconds
          // with strength from the model 2, level 3 column of trackPoints, and a flag raises the
          // count.
          if (carIdx == this.leadIndex && this.sound.currentEffect() != 3) {
            this.sound.playEffect(3);
          }
          long now = System.currentTimeMillis();
          int secs = Math.abs(this.random.nextInt()) % 11 + 18;
          long until = now + secs * 1000;
          switch (this.checkpoints[i][0]) {
            case 3: {
              short reward = (short)(Math.abs(this.random.nextInt()) % 41 + 20);
              this.cars[this.playerIndex].pendingMoney += reward;
              this.message = labels[82] + " (" + reward + " $)";
              break;
            }
            case 4: {
              switch ((byte)(Math.abs(this.random.nextInt()) % 4)) {
                case 0: {
                  this.message = labels[83] + " (" + secs + " " + labels[84] + ")";
                  // Acceleration and top-speed power-ups give half the table value; grip and
                  // braking give the full value, and grip replaces the car's grip directly.
                  this.powerupTimers[0] = (short)(byte)(trackPoints[2][1][3] >> 1);
                  this.powerupEnds[0] = until;
                  break;
                }
                case 1: {
                  this.message = labels[85] + " (" + secs + " " + labels[84] + ")";
                  this.powerupTimers[1] = (short)(byte)trackPoints[2][3][3];
                  this.cars[this.playerIndex].grip = (byte)this.powerupTimers[1];
                  this.powerupEnds[1] = until;
                  break;
                }
                case 2: {
                  this.message = labels[86] + " (" + secs + " " + labels[84] + ")";
                  this.powerupTimers[2] = (short)(byte)(trackPoints[2][2][3] >> 1);
                  this.cars[this.playerIndex].maxSpeed += this.powerupTimers[2];
                  this.powerupEnds[2] = until;
                  break;
                }
                case 3: {
                  this.message = labels[87] + " (" + secs + " " + labels[84] + ")";
                  this.powerupTimers[3] = (short)(byte)trackPoints[2][0][3];
                  this.powerupEnds[3] = until;
                  break;
                }
              }
              break;
            }
            case 5: {
              this.pickupsCollected++;
              this.message = labels[81] + " " + this.pickupsCollected;
              break;
            }
          }
          // Taking a flag leaves the pickup timer alone, so only money and bonus pickups schedule
          // the next spawn 5 s later.
          if (this.checkpoints[i][0] != 5) {
            this.nextPickupTime = now + 5000L;
          }
          this.messageEnd = now + 4000L;
          this.checkpoints[i][0] = 0;
        }
      }
    }
    return blocked;
  }

  /**
   * Pushes the car apart from each other visible car it now overlaps, once per pair per frame
   * through collisionPairs, and returns false only when the car cannot move at all. Both cars
   * change velocity per axis by the absolute relative speed, away from each other by position,
   * plus an eighth of their distance when both run below half top speed. Car A at x 100 moving 4
   * and car B at x 110 moving 1 differ by 3, so A drops to 1 and B rises to 4.
   */
  public boolean collideWithCars(byte carIdx) {
    boolean walkable = true;
    for (int i = 0; i < 4; ++i) {
      if (i != carIdx && !this.collisionPairs[carIdx][i] && this.cars[i].visible) {
        int hasImpact = 0;
        this.collisionPairs[carIdx][i] = true;
        this.collisionPairs[i][carIdx] = true;
        if (this.circlesOverlap(this.cars[carIdx].nextX, this.cars[carIdx].nextY, 7, this.cars[i].posX, this.cars[i].posY, 7)) {
          if ((carIdx == this.leadIndex || i == this.leadIndex) && this.sound.currentEffect() != 0) {
            this.sound.playEffect(0);
          }
          int pushY = 0;
          int pushX = 0;
          int velX = this.cars[carIdx].velX;
          int velY = this.cars[carIdx].velY;
          int otherVelX = this.cars[i].velX;
          int otherVelY = this.cars[i].velY;
          int relX;
          if (velX > otherVelX) {
            relX = velX - otherVelX;
          }
          else {
            relX = otherVelX - velX;
          }
          int relY;
          if (velY > otherVelY) {
            relY = velY - otherVelY;
          }
          else {
            relY = otherVelY - velY;
          }
          if (this.cars[carIdx].currentSpeed < this.cars[carIdx].maxSpeed >> 1 && this.cars[i].currentSpeed < this.cars[i].maxSpeed >> 1) {
            int dx;
            if (this.cars[carIdx].posX > this.cars[i].posX) {
              dx = this.cars[carIdx].posX - this.cars[i].posX;
            }
            else {
              dx = this.cars[i].posX - this.cars[carIdx].posX;
            }
            int dy;
            if (this.cars[carIdx].posY > this.cars[i].posY) {
              dy = this.cars[carIdx].posY - this.cars[i].posY;
            }
            else {
              dy = this.cars[i].posY - this.cars[carIdx].posY;
            }
            pushX = Math.abs(dx) >> 3;
            pushY = Math.abs(dy) >> 3;
          }
          int impulseX = Math.abs(relX) + pushX;
          int impulseY = Math.abs(relY) + pushY;
          if (this.cars[carIdx].posX < this.cars[i].posX) {
            this.cars[carIdx].velX = this.cars[carIdx].velX - impulseX;
            this.cars[i].velX = this.cars[i].velX + impulseX;
          }
          else if (this.cars[carIdx].posX > this.cars[i].posX) {
            this.cars[carIdx].velX = this.cars[carIdx].velX + impulseX;
            this.cars[i].velX = this.cars[i].velX - impulseX;
          }
          if (this.cars[carIdx].posY < this.cars[i].posY) {
            this.cars[carIdx].velY = this.cars[carIdx].velY - impulseY;
            this.cars[i].velY = this.cars[i].velY + impulseY;
          }
          else if (this.cars[carIdx].posY > this.cars[i].posY) {
            this.cars[carIdx].velY = this.cars[carIdx].velY + impulseY;
            this.cars[i].velY = this.cars[i].velY - impulseY;
          }
          this.cars[carIdx].targetVelX = this.cars[carIdx].velX;
          this.cars[i].targetVelX = this.cars[i].velX;
          this.cars[carIdx].targetVelY = this.cars[carIdx].velY;
          this.cars[i].targetVelY = this.cars[i].velY;
          this.cars[carIdx].nextX = this.cars[carIdx].posX + this.cars[carIdx].velX;
          this.cars[carIdx].nextY = this.cars[carIdx].posY + this.cars[carIdx].velY;
          walkable = true;
          hasImpact = 1;
        }
        // Same wall fallback as for objects: drop the x move, else the y move, else stop.
        if (walkable && hasImpact == 1 && !this.isWalkable(this.cars[carIdx].nextX, this.cars[carIdx].nextY)) {
          if (this.isWalkable(this.cars[carIdx].posX, this.cars[carIdx].nextY)) {
            this.cars[carIdx].nextX = this.cars[carIdx].posX;
          }
          else if (this.isWalkable(this.cars[carIdx].nextX, this.cars[carIdx].posY)) {
            this.cars[carIdx].nextY = this.cars[carIdx].posY;
          }
          else {
            this.cars[carIdx].nextX = this.cars[carIdx].posX;
            this.cars[carIdx].nextY = this.cars[carIdx].posY;
            this.cars[carIdx].currentSpeed = 0;
            this.cars[carIdx].velX = 0;
            this.cars[carIdx].velY = 0;
            walkable = false;
          }
        }
      }
    }
    return walkable;
  }

  /**
   * Placement among visible cars: each other car ahead in laps, or level in laps and ahead in path
   * nodes, pushes this car down one place, and exact ties count for neither, so two cars side by
   * side can share a place. Cars that are out are ignored.
   */
  public byte computePlacement(byte carIdx) {
    byte rank = 0;
    byte behind = 0;
    byte active = 0;
    for (int i = 0; i < 4; ++i) {
      if (i != carIdx && this.cars[i].visible) {
        ++active;
        if (this.cars[i].laps < this.cars[carIdx].laps) {
          ++behind;
        }
        else if (this.cars[i].laps > this.cars[carIdx].laps) {
          ++rank;
        }
        else if (this.cars[i].pathIndex < this.cars[carIdx].pathIndex) {
          ++behind;
        }
        else if (this.cars[i].pathIndex > this.cars[carIdx].pathIndex) {
          ++rank;
        }
        else {
          int j = this.cars[carIdx].pathIndex + 1;
          int k = this.cars[i].pathIndex + 1;
          if (j >= this.pathLength) {
            j = 0;
          }
          if (k >= this.pathLength) {
            k = 0;
          }
        }
      }
    }
    return (byte)(rank + 1);
  }

  /**
   * Orders all four cars by y, top first, so lower cars are drawn over higher ones; among equal y
   * the lower index comes first. Positions 50, 30, 80 and 30 give the order 1, 3, 0, 2.
   */
  public void sortCarsByDistance() {
    boolean[] picked = new boolean[4];
    for (int i = 0; i < 4; ++i) {
      picked[i] = false;
    }
    for (int i = 0; i < 4; ++i) {
      int best = 100000;
      this.drawOrder[i] = -1;
      for (int j = 0; j < 4; ++j) {
        if (!picked[j] && this.cars[j].posY < best) {
          best = this.cars[j].posY;
          this.drawOrder[i] = (byte)j;
        }
      }
      picked[this.drawOrder[i]] = true;
    }
  }

  // angle on a 0..255 circle from (x1, y1) towards (x2, y2)
  public short angleBetween(int x1, int y1, int x2, int y2) {
    short result = 0;
    long dx;
    if (x2 < 0 && x1 < 0 || x2 > 0 && x1 > 0) {
      dx = x2 - x1;
    }
    else {
      dx = x2 + x1;
    }
    dx = Math.abs(dx);
    long dy;
    if (y2 < 0 && y1 < 0 || y2 > 0 && y1 > 0) {
      dy = y2 - y1;
    }
    else {
      dy = y2 + y1;
    }
    dy = Math.abs(dy);
    if (dx != 0L || dy != 0L) {
      if (dx == dy) {
        result = 32;
      }
      else if (dx != 0L && dy != 0L) {
        if (dx > dy) {
          result = (short)((dy << 5) / dx);
        }
        else {
          result = (short)((dx << 5) / dy);
        }
      }
      else {
        result = 0;
      }
      if (result > 32) {
        result = 32;
      }
      else if (result < 0) {
        result = 0;
      }
      boolean offLeft = x2 < x1;
      boolean offTop = y2 < y1;
      if (!offLeft && offTop) {
        if (dx > dy) {
          result = (short)(32 + (32 - result));
        }
      }
      else if (!offLeft && !offTop) {
        if (dx > dy) {
          result = (short)(64 + result);
        }
        else {
          result = (short)(96 + (32 - result));
        }
      }
      else if (offLeft && !offTop) {
        if (dx > dy) {
          result = (short)(160 + (32 - result));
        }
        else {
          result = (short)(128 + result);
        }
      }
      else if (offLeft && offTop) {
        if (dx > dy) {
          result = (short)(192 + result);
        }
        else {
          result = (short)(224 + (32 - result));
        }
      }
    }
    if (result > 255) {
      result = 255;
    }
    else if (result < 0) {
      result = 0;
    }
    return result;
  }

  /**
   * Draws a black lattice every 2 pixels over the band, darkening what lies beneath while leaving
   * it visible.
   */
  public void drawGrid(Graphics g, int minX, int maxX, int minY, int maxY) {
    g.setColor(0);
    for (int y = minY; y <= maxY; y += 2) {
      g.drawLine(minX, y, maxX, y);
    }
    for (int x = minX; x <= maxX; x += 2) {
      g.drawLine(x, minY, x, maxY);
    }
  }

  /**
   * Moves one car for one frame. Speed changes by throttle plus any acceleration power-up, scaled
   * per 64 ms, so throttle 5 over a 32 ms frame adds 2. Speed becomes a target velocity along the
   * heading, the actual velocity steps toward it by the grip, and the planned position is checked
   * against cars, walls, objects and ramps before it is committed.
   */
  public void updateCarPhysics(byte carIdx) {
    Actor actor = this.cars[carIdx];
    boolean moved = false;
    boolean canPass = false;
    int boost = 0;
    if (actor.controlType == 0) {
      if (actor.throttle > 0) {
        boost = this.powerupTimers[0];
      }
      else if (actor.throttle < 0) {
        boost = -this.powerupTimers[0];
      }
    }
    // Auto-acceleration uses the gearbox table instead of the throttle and adds no speed while
    // turning above turn speed.
    if (actor.controlType == 0 && this.autoAccelerate) {
      if (!actor.turning || actor.turning && actor.currentSpeed < actor.turnSpeed) {
        actor.currentSpeed = (int)(actor.currentSpeed + ((trackPoints[actor.carModel][1][actor.gearboxLevel] + boost) * this.frameDelta >> 6));
      }
    }
    else {
      actor.currentSpeed = (int)(actor.currentSpeed + ((actor.throttle + boost) * this.frameDelta >> 6));
    }
    // Reverse is limited to 3/8 of top speed, so 120 allows -45.
    if (actor.currentSpeed > actor.maxSpeed) {
      actor.currentSpeed = actor.maxSpeed;
    }
    else if (actor.currentSpeed < -((actor.maxSpeed >> 2) + (actor.maxSpeed >> 3))) {
      actor.currentSpeed = -((actor.maxSpeed >> 2) + (actor.maxSpeed >> 3));
    }
    // rolling friction when not accelerating
    if (actor.throttle == 0) {
      if (actor.currentSpeed > 0) {
        // Friction on forward motion applies only when autoAccelMode is not 0; backward motion
        // always slows by 6 per 64 ms until it reaches 0.
        if (this.autoAccelMode != 0) {
          actor.currentSpeed = (int)(actor.currentSpeed - (6L * this.frameDelta >> 6));
          if (actor.currentSpeed < 0) {
            actor.currentSpeed = 0;
          }
        }
      }
      else if (actor.currentSpeed < 0) {
        actor.currentSpeed = (int)(actor.currentSpeed + (6L * this.frameDelta >> 6));
        if (actor.currentSpeed > 0) {
          actor.currentSpeed = 0;
        }
      }
    }
    actor.nextX = 0;
    actor.nextY = 0;
    // Sine and cosine are scaled so that dividing by 524288 (2^19) gives whole pixels per frame;
    // the remainder carries into the next frame so slow speeds still move. Screen y grows
    // downward, so the cosine's sign is flipped for y.
    if (actor.currentSpeed != 0) {
      int vx = actor.currentSpeed * this.sinLookup(actor.heading) + actor.remainderX;
      int vy = actor.currentSpeed * this.cosLookup(actor.heading) + actor.remainderY;
      actor.remainderX = 0;
      actor.remainderY = 0;
      if (vx != 0) {
        actor.targetVelX = vx / 524288;
        actor.remainderX = vx - actor.targetVelX * 524288;
      }
      else {
        actor.targetVelX = 0;
      }
      if (vy != 0) {
        actor.targetVelY = -(vy / 524288);
        actor.remainderY = vy + actor.targetVelY * 524288;
      }
      else {
        actor.targetVelY = 0;
      }
    }
    // Grip steps come from pathSteps[grip][frameCounter], scaled by the frame time with a carried
    // remainder, and never fall below the table value itself.
    int gripRaw = (int)(pathSteps[actor.grip][this.frameCounter] * this.frameDelta + actor.gripRemainder);
    int grip = gripRaw >> 6;
    if (actor.currentSpeed != 0) {
      actor.gripRemainder = gripRaw - (grip << 6);
    }
    else {
      actor.gripRemainder = 0;
    }
    if (grip < pathSteps[actor.grip][this.frameCounter]) {
      grip = pathSteps[actor.grip][this.frameCounter];
    }
    // steer the actual velocity towards the target velocity
    if (grip != 0) {
      if (actor.targetVelX != actor.velX) {
        if (actor.targetVelX < actor.velX) {
          actor.velX -= grip;
        }
        else {
          actor.velX += grip;
        }
      }
      if (actor.targetVelY != actor.velY) {
        if (actor.targetVelY < actor.velY) {
          actor.velY -= grip;
        }
        else {
          actor.velY += grip;
        }
      }
    }
    // Velocity is held within 14 pixels per frame on both axes, and a stopped car loses all
    // velocity and remainders.
    if (actor.velX > 14) {
      actor.velX = 14;
    }
    else if (actor.velX < -14) {
      actor.velX = -14;
    }
    if (actor.velY > 14) {
      actor.velY = 14;
    }
    if (actor.velY < -14) {
      actor.velY = -14;
    }
    if (actor.currentSpeed == 0) {
      actor.remainderX = 0;
      actor.remainderY = 0;
      actor.gripRemainder = 0;
      actor.velX = 0;
      actor.velY = 0;
    }
    actor.nextX = actor.posX + actor.velX;
    actor.nextY = actor.posY + actor.velY;
    boolean clear;
    // Recovery maneuvers 6 and 8 ignore other cars, and 5 and 7 let AI cars pass through objects;
    // walls are checked only once cars allow the move, and objects only once walls do.
    if (actor.maneuver != 6 && actor.maneuver != 8) {
      clear = this.collideWithCars(carIdx);
    }
    else {
      clear = true;
    }
    if (clear) {
      moved = this.bounceOffWalls(carIdx);
    }
    if (moved) {
      if (actor.controlType == 1) {
        if (actor.maneuver != 5 && actor.maneuver != 7) {
          canPass = this.collideWithPickups(carIdx);
        }
        else {
          canPass = true;
        }
      }
      else {
        canPass = this.collideWithPickups(carIdx);
      }
    }
    // Ramps exist in modes 0 and 1. Entering one from the nearer half of its width makes it the
    // car's ramp; entering from the far half bounces the car back with reversed x velocity and a
    // quarter of its speed.
    if (this.gameMode == 1 || this.gameMode == 0) {
      int pit = 0;
      while (pit < this.pitCount) {
        if (!this.inRect(actor.nextX, actor.nextY, this.pitAreas[pit][0], this.pitAreas[pit][1], this.pitAreas[pit][2], this.pitAreas[pit][3])) {
          if (actor.ramp == pit) {
            // leaving the ramp at its far end starts a jump
            if (actor.nextX >= this.pitAreas[actor.ramp][2]) {
              if (carIdx == this.leadIndex && this.sound.currentEffect() != 3) {
                this.sound.playEffect(3);
              }
              // Jump peak is a sixth of the speed, capped at 22, so speed 90 gives 15; the player
              // earns 5 pending money per jump in knockout.
              actor.jumpPeak = (byte)(Math.abs(actor.currentSpeed) / 6);
              if (actor.jumpPeak > 22) {
                actor.jumpPeak = 22;
              }
              if (carIdx == this.playerIndex && this.gameMode == 1) {
                this.message = labels[88] + " (" + 5 + "$)";
                this.messageEnd = System.currentTimeMillis() + 4000L;
                actor.pendingMoney += 5;
              }
            }
            else {
              // Leaving the ramp by any side other than its far end drops the car straight to the
              // ground.
              actor.jumpHeight = 0;
            }
            actor.ramp = -1;
          }
          pit++;
          continue;
        }
        if (actor.ramp != pit) {
          if (actor.posX - this.pitAreas[pit][0] < this.pitAreas[pit][2] - actor.posX) {
            actor.ramp = (byte)pit;
          }
          else {
            actor.ramp = -1;
            actor.nextX = actor.posX;
            actor.nextY = actor.posY;
            actor.velX = -actor.velX;
            actor.currentSpeed >>= 2;
          }
        }
        break;
      }
      // On the ramp, height is a quarter of the distance from its left edge, so the 36-pixel ramp
      // tops out at 9; in the air the car rises 3 per frame to the peak, then falls 3 per frame,
      // and landing plays the bump sound for the lead car.
      if (actor.ramp > -1) {
        actor.jumpHeight = (byte)(actor.nextX - this.pitAreas[actor.ramp][0] >> 2);
      }
      else if (actor.jumpHeight > 0) {
        if (actor.jumpHeight < actor.jumpPeak) {
          actor.jumpHeight += 3;
        }
        else if (actor.jumpHeight >= actor.jumpPeak) {
          actor.jumpHeight -= 3;
          if (actor.jumpPeak > 0) {
            actor.jumpPeak = 0;
          }
          if (actor.jumpHeight <= 0) {
            actor.jumpHeight = 0;
            if (carIdx == this.leadIndex && this.sound.currentEffect() != 1) {
              this.sound.playEffect(1);
            }
          }
        }
      }
    }
    // The move is committed only if cars, walls and objects all allowed it; otherwise the car
    // stays and loses its speed.
    if (moved && clear && canPass) {
      actor.posX = actor.nextX;
      actor.posY = actor.nextY;
    }
    else {
      actor.nextX = actor.posX;
      actor.nextY = actor.posY;
      actor.currentSpeed = 0;
    }
  }

  /**
   * Each frame animates pickups and glides pushed objects. Money and bonus cycle four frames,
   * flags two, and everything else stays on frame 0.
   */
  public void movePickups() {
    for (int i = 0; i < this.checkpointCount; ++i) {
      if (this.checkpoints[i][0] != 1 && this.checkpoints[i][0] != 2) {
        int frames = 1;
        if (this.checkpoints[i][0] != 3 && this.checkpoints[i][0] != 4) {
          if (this.checkpoints[i][0] == 5) {
            frames = 2;
          }
        }
        else {
          frames = 4;
        }
        this.checkpoints[i][5]++;
        if (this.checkpoints[i][5] >= frames) {
          this.checkpoints[i][5] = 0;
        }
      }
      else if (this.checkpoints[i][3] != 0 || this.checkpoints[i][4] != 0) {
        // The push is clamped to 12 and shrinks by one before each step, so a full push of 12
        // travels 11 + 10 + ... + 1 = 66 pixels. A step is taken only on walkable ground, clear of
        // other objects, ramps and cars (all four in knockout, only the player otherwise); any
        // block ends the push.
        int clearOfCars = 1;
        int clearOfPickups = 1;
        int clearOfPits = 1;
        if (this.checkpoints[i][3] > 0) {
          if (this.checkpoints[i][3] > 12) {
            this.checkpoints[i][3] = 12;
          }
          this.checkpoints[i][3]--;
        }
        else if (this.checkpoints[i][3] < 0) {
          if (this.checkpoints[i][3] < -12) {
            this.checkpoints[i][3] = -12;
          }
          this.checkpoints[i][3]++;
        }
        if (this.checkpoints[i][4] > 0) {
          if (this.checkpoints[i][4] > 12) {
            this.checkpoints[i][4] = 12;
          }
          this.checkpoints[i][4]--;
        }
        else if (this.checkpoints[i][4] < 0) {
          if (this.checkpoints[i][4] < -12) {
            this.checkpoints[i][4] = -12;
          }
          this.checkpoints[i][4]++;
        }
        int newX = this.checkpoints[i][1] + this.checkpoints[i][3];
        int newY = this.checkpoints[i][2] + this.checkpoints[i][4];
        for (int j = 0; j < this.checkpointCount; ++j) {
          if (i != j && this.checkpoints[j][0] != 0 && this.circlesOverlap(newX, newY, 6, this.checkpoints[j][1], this.checkpoints[j][2], 6)) {
            clearOfPickups = 0;
            break;
          }
        }
        boolean walkable = this.canMoveTo((byte)i, newX, newY);
        for (int k = 0; k < this.pitCount; ++k) {
          if (this.inRect(newX, newY, this.pitAreas[k][0], this.pitAreas[k][1], this.pitAreas[k][2], this.pitAreas[k][3])) {
            clearOfPits = 0;
            break;
          }
        }
        if (this.gameMode == 1) {
          for (int k = 0; k < 4; ++k) {
            if (this.circlesOverlap(newX, newY, 6, this.cars[k].posX, this.cars[k].posY, 7)) {
              clearOfCars = 0;
              break;
            }
          }
        }
        else if (this.circlesOverlap(newX, newY, 6, this.cars[this.playerIndex].posX, this.cars[this.playerIndex].posY, 7)) {
          clearOfCars = 0;
        }
        if (walkable && clearOfCars != 0 && clearOfPickups != 0 && clearOfPits != 0) {
          this.checkpoints[i][1] = (short)newX;
          this.checkpoints[i][2] = (short)newY;
        }
        else {
          this.checkpoints[i][3] = 0;
          this.checkpoints[i][4] = 0;
        }
      }
    }
  }

  /**
   * Absolute difference folded onto the shorter way round using 255 as the wrap, so 10 and 250
   * give 15.
   */
  public int angleDiff(int a, int b) {
    int diff = 0;
    if (a != b) {
      if (a > b) {
        diff = a - b;
      }
      else {
        diff = b - a;
      }
      if (diff > 127) {
        diff = 255 - diff;
      }
    }
    return diff;
  }

  /**
   * Expands a 64-entry quarter-wave table to the full circle by mirroring: 64 to 127 read it
   * backwards, 128 to 191 negate it, and 192 upward negate and read backwards. Angles must lie in
   * 0 to 255.
   */
  public short sinLookup(short angle) {
    short value;
    if (angle >= 0 && angle < 64) {
      value = frameOffsets[angle];
    }
    else if (angle >= 64 && angle < 128) {
      value = frameOffsets[63 - (angle - 64)];
    }
    else if (angle >= 128 && angle < 192) {
      value = (short)(-frameOffsets[angle - 128]);
    }
    else {
      value = (short)(-frameOffsets[63 - (angle - 192)]);
    }
    return value;
  }

  /**
   * Cosine is the sine a quarter turn ahead; the wrap subtracts 255, so 200 reads the sine at 9.
   */
  public short cosLookup(short angle) {
    short idx = (short)(angle + 64);
    if (idx > 255) {
      idx -= 255;
    }
    return this.sinLookup(idx);
  }

  /**
   * Splits the embedded text into lines no wider than limit pixels and stores each line's start
   * offset, plus a closing offset, in lineBreaks. A '~' ends a line early; an overflowing line
   * steps back to its last space, and only a line with no space is cut at the overflowing
   * character. The outer pos++ skips the character at each break, which is why drawCredits stops
   * each line one short of the next start, and the closing entry is normally length + 1.
   */
  private void buildWordWrap(int limit) {
    Vector wrapOffsets = new Vector();
    int pos = 0;
    int length = "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043e\u0442 Translator`a translator.example \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435: \u0412\u043b\u0435\u0432\u043e \u0438\u043b\u0438 4 - \u0432\u043b\u0435\u0432\u043e   \u0412\u043f\u0440\u0430\u0432\u043e \u0438\u043b\u0438 6 - \u0432\u043f\u0440\u0430\u0432\u043e   \u041e\u0433\u043e\u043d\u044c \u0438\u043b\u0438 2 - \u0443\u0441\u043a\u043e\u0440\u0435\u043d\u0438\u0435   \u0412\u043d\u0438\u0437 \u0438\u043b\u0438 8 - \u0442\u043e\u0440\u043c\u043e\u0437   \u041f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430  - \u043f\u0430\u0443\u0437\u0430   * - \u043f\u043e\u043d\u0438\u0436\u0435\u043d\u0438\u0435-/\u043f\u043e\u0432\u044b\u0448\u0435\u043d\u0438\u0435   (\u0433\u0434\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e)   \u0418\u0433\u0440\u043e\u0432\u044b\u0435 \u043c\u043e\u0434\u044b: Pick 'n' run. \u0412\u044b\u0434\u043e\u043b\u0436\u043d\u044b \u0441\u043e\u0431\u0440\u0430\u0442\u044c \u0432\u0441\u0435 10 \u0444\u043b\u0430\u0433\u043e\u0432. \u0421\u043c\u043e\u0442\u0440\u0438 \u043d\u0430 \u043a\u043e\u043c\u043f\u0430\u0441, \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u0439\u0442\u0438 \u0438\u0445 \u043f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c \u0432\u0440\u0435\u043c\u044f \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f! Knockout. \u041d\u0430 2, 3 \u0438 4 \u043a\u0440\u0443\u0433\u0443 \u0445\u0443\u0434\u0448\u0438\u0439 \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044c \u0432\u044b\u043b\u0435\u0442\u0430\u0435\u0442. \u0422\u043e\u043b\u044c\u043a\u043e \u043e\u0434\u0438\u043d \u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u044c \u0438\u0434\u0435\u0442 \u043a \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c\u0443 \u0443\u0440\u043e\u0432\u043d\u044e. \u041f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044f ZENITH \u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u043a\u0430 HALCYON v1.5.0 support@zenith.example".length();
    for (; pos < length; pos++) {
      wrapOffsets.addElement(new Integer(pos));
      int lineStart = pos;
      int width;
      char ch;
      for (width = 0; width < limit && pos < length && "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043e\u0442 Translator`a translator.example \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435: \u0412\u043b\u0435\u0432\u043e \u0438\u043b\u0438 4 - \u0432\u043b\u0435\u0432\u043e   \u0412\u043f\u0440\u0430\u0432\u043e \u0438\u043b\u0438 6 - \u0432\u043f\u0440\u0430\u0432\u043e   \u041e\u0433\u043e\u043d\u044c \u0438\u043b\u0438 2 - \u0443\u0441\u043a\u043e\u0440\u0435\u043d\u0438\u0435   \u0412\u043d\u0438\u0437 \u0438\u043b\u0438 8 - \u0442\u043e\u0440\u043c\u043e\u0437   \u041f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430  - \u043f\u0430\u0443\u0437\u0430   * - \u043f\u043e\u043d\u0438\u0436\u0435\u043d\u0438\u0435-/\u043f\u043e\u0432\u044b\u0448\u0435\u043d\u0438\u0435   (\u0433\u0434\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e)   \u0418\u0433\u0440\u043e\u0432\u044b\u0435 \u043c\u043e\u0434\u044b: Pick 'n' run. \u0412\u044b\u0434\u043e\u043b\u0436\u043d\u044b \u0441\u043e\u0431\u0440\u0430\u0442\u044c \u0432\u0441\u0435 10 \u0444\u043b\u0430\u0433\u043e\u0432. \u0421\u043c\u043e\u0442\u0440\u0438 \u043d\u0430 \u043a\u043e\u043c\u043f\u0430\u0441, \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u0439\u0442\u0438 \u0438\u0445 \u043f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c \u0432\u0440\u0435\u043c\u044f \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f! Knockout. \u041d\u0430 2, 3 \u0438 4 \u043a\u0440\u0443\u0433\u0443 \u0445\u0443\u0434\u0448\u0438\u0439 \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044c \u0432\u044b\u043b\u0435\u0442\u0430\u0435\u0442. \u0422\u043e\u043b\u044c\u043a\u043e \u043e\u0434\u0438\u043d \u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u044c \u0438\u0434\u0435\u0442 \u043a \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c\u0443 \u0443\u0440\u043e\u0432\u043d\u044e. \u041f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044f ZENITH \u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u043a\u0430 HALCYON v1.5.0 support@zenith.example".charAt(pos) != '~'; width += this.font.charWidth(ch), pos++) {
        ch = "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043e\u0442 Translator`a translator.example \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435: \u0412\u043b\u0435\u0432\u043e \u0438\u043b\u0438 4 - \u0432\u043b\u0435\u0432\u043e   \u0412\u043f\u0440\u0430\u0432\u043e \u0438\u043b\u0438 6 - \u0432\u043f\u0440\u0430\u0432\u043e   \u041e\u0433\u043e\u043d\u044c \u0438\u043b\u0438 2 - \u0443\u0441\u043a\u043e\u0440\u0435\u043d\u0438\u0435   \u0412\u043d\u0438\u0437 \u0438\u043b\u0438 8 - \u0442\u043e\u0440\u043c\u043e\u0437   \u041f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430  - \u043f\u0430\u0443\u0437\u0430   * - \u043f\u043e\u043d\u0438\u0436\u0435\u043d\u0438\u0435-/\u043f\u043e\u0432\u044b\u0448\u0435\u043d\u0438\u0435   (\u0433\u0434\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e)   \u0418\u0433\u0440\u043e\u0432\u044b\u0435 \u043c\u043e\u0434\u044b: Pick 'n' run. \u0412\u044b\u0434\u043e\u043b\u0436\u043d\u044b \u0441\u043e\u0431\u0440\u0430\u0442\u044c \u0432\u0441\u0435 10 \u0444\u043b\u0430\u0433\u043e\u0432. \u0421\u043c\u043e\u0442\u0440\u0438 \u043d\u0430 \u043a\u043e\u043c\u043f\u0430\u0441, \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u0439\u0442\u0438 \u0438\u0445 \u043f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c \u0432\u0440\u0435\u043c\u044f \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f! Knockout. \u041d\u0430 2, 3 \u0438 4 \u043a\u0440\u0443\u0433\u0443 \u0445\u0443\u0434\u0448\u0438\u0439 \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044c \u0432\u044b\u043b\u0435\u0442\u0430\u0435\u0442. \u0422\u043e\u043b\u044c\u043a\u043e \u043e\u0434\u0438\u043d \u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u044c \u0438\u0434\u0435\u0442 \u043a \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c\u0443 \u0443\u0440\u043e\u0432\u043d\u044e. \u041f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044f ZENITH \u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u043a\u0430 HALCYON v1.5.0 support@zenith.example".charAt(pos);
      }
      if (width >= limit) {
        // step back to the last space so words are not split
        pos--;
        int fallback = pos;
        for (; pos > lineStart && "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043e\u0442 Translator`a translator.example \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435: \u0412\u043b\u0435\u0432\u043e \u0438\u043b\u0438 4 - \u0432\u043b\u0435\u0432\u043e   \u0412\u043f\u0440\u0430\u0432\u043e \u0438\u043b\u0438 6 - \u0432\u043f\u0440\u0430\u0432\u043e   \u041e\u0433\u043e\u043d\u044c \u0438\u043b\u0438 2 - \u0443\u0441\u043a\u043e\u0440\u0435\u043d\u0438\u0435   \u0412\u043d\u0438\u0437 \u0438\u043b\u0438 8 - \u0442\u043e\u0440\u043c\u043e\u0437   \u041f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430  - \u043f\u0430\u0443\u0437\u0430   * - \u043f\u043e\u043d\u0438\u0436\u0435\u043d\u0438\u0435-/\u043f\u043e\u0432\u044b\u0448\u0435\u043d\u0438\u0435   (\u0433\u0434\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e)   \u0418\u0433\u0440\u043e\u0432\u044b\u0435 \u043c\u043e\u0434\u044b: Pick 'n' run. \u0412\u044b\u0434\u043e\u043b\u0436\u043d\u044b \u0441\u043e\u0431\u0440\u0430\u0442\u044c \u0432\u0441\u0435 10 \u0444\u043b\u0430\u0433\u043e\u0432. \u0421\u043c\u043e\u0442\u0440\u0438 \u043d\u0430 \u043a\u043e\u043c\u043f\u0430\u0441, \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u0439\u0442\u0438 \u0438\u0445 \u043f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c \u0432\u0440\u0435\u043c\u044f \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f! Knockout. \u041d\u0430 2, 3 \u0438 4 \u043a\u0440\u0443\u0433\u0443 \u0445\u0443\u0434\u0448\u0438\u0439 \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044c \u0432\u044b\u043b\u0435\u0442\u0430\u0435\u0442. \u0422\u043e\u043b\u044c\u043a\u043e \u043e\u0434\u0438\u043d \u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u044c \u0438\u0434\u0435\u0442 \u043a \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c\u0443 \u0443\u0440\u043e\u0432\u043d\u044e. \u041f\u0443\u0431\u043b\u0438\u043a\u0430\u0446\u0438\u044f ZENITH \u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u043a\u0430 HALCYON v1.5.0 support@zenith.example".charAt(pos) != ' '; pos--) {}
        if (pos <= lineStart) {
          pos = fallback;
        }
      }
    }
    wrapOffsets.addElement(new Integer(pos));
    this.lineBreaks = new int[wrapOffsets.size()];
    for (int k = wrapOffsets.size() - 1; k >= 0; --k) {
      this.lineBreaks[k] = ((Integer)wrapOffsets.elementAt(k)).intValue();
    }
  }

  /**
   * Advances the car's node on its racing line: the first of the next 4 nodes (14 for the player
   * or a controlType 2 car) whose box of ±22 pixels (±37 for those) contains the car becomes
   * current; if none does, the same search runs backward, and if that fails too the node is kept.
   */
  public void steerAlongPath(byte carIdx) {
    int extra = 0;
    short margin = 22;
    boolean foundForward = false;
    if (this.cars[carIdx].controlType == 0 || this.cars[carIdx].controlType == 2) {
      extra = 10;
      margin += 15;
    }
    for (int step = 1; step <= 4 + extra; ++step) {
      short idx = (short)(this.cars[carIdx].pathIndex + step);
      if (idx >= this.pathLength) {
        idx -= this.pathLength;
      }
      short px = this.cars[carIdx].pathTiles[idx][0];
      short py = this.cars[carIdx].pathTiles[idx][1];
      if (this.inRect(this.cars[carIdx].posX, this.cars[carIdx].posY, px - margin, py - margin, px + margin, py + margin)) {
        this.cars[carIdx].pathIndex = idx;
        foundForward = true;
        break;
      }
    }
    if (!foundForward) {
      for (int step = 1; step <= 4 + extra; ++step) {
        short idx = (short)(this.cars[carIdx].pathIndex - step);
        if (idx < 0) {
          idx = (short)(this.pathLength + idx);
        }
        short px = this.cars[carIdx].pathTiles[idx][0];
        short py = this.cars[carIdx].pathTiles[idx][1];
        if (this.inRect(this.cars[carIdx].posX, this.cars[carIdx].posY, px - margin, py - margin, px + margin, py + margin)) {
          this.cars[carIdx].pathIndex = idx;
          return;
        }
      }
    }
  }

  /**
   * Turns held keys into throttle and heading for the player. Keys 13, 8 and 5 apply the
   * acceleration value, or the braking value while rolling backward; keys 0 and 7 apply the
   * negative braking value, which becomes reverse acceleration once stopped. With no such key held
   * the throttle drops to 0 unless auto-acceleration is on.
   */
  public void updateSteering(byte carIdx) {
    Actor actor = this.cars[carIdx];
    actor.turning = false;
    switch (this.autoAccelMode) {
      case 0: {
        this.autoAccelerate = true;
        break;
      }
      case 2: {
        this.autoAccelerate = false;
        break;
      }
    }
    if (this.keyState[13] || this.keyState[8] || this.keyState[5]) {
      if (carIdx == this.leadIndex && actor.currentSpeed == 0 && this.sound.currentEffect() != 2) {
        this.sound.playEffect(2);
      }
      if (this.autoAccelMode != 2) {
        this.autoAccelerate = true;
      }
      if (actor.currentSpeed < 0) {
        actor.throttle = trackPoints[actor.carModel][0][actor.brakeLevel] + this.powerupTimers[3];
      }
      else {
        actor.throttle = trackPoints[actor.carModel][1][actor.gearboxLevel] + this.powerupTimers[0];
      }
    }
    // Braking above turn speed starts the braking sound once per stretch for the lead car, and
    // braking always cancels auto-acceleration.
    if ((this.keyState[0] || this.keyState[7]) && actor.jumpHeight <= 0) {
      if (carIdx == this.leadIndex) {
        if (actor.currentSpeed > actor.turnSpeed) {
          if (!this.leaderHeld) {
            this.leaderHeld = true;
            if (this.sound.currentEffect() != 4) {
              this.sound.playEffect(4);
            }
          }
        }
        else {
          this.leaderHeld = false;
        }
      }
      this.autoAccelerate = false;
      if (actor.currentSpeed > 0) {
        actor.throttle = -(trackPoints[actor.carModel][0][actor.brakeLevel] + this.powerupTimers[3]);
      }
      else {
        actor.throttle = -(trackPoints[actor.carModel][1][actor.gearboxLevel] + this.powerupTimers[0]);
      }
    }
    if (!this.keyState[13] && !this.keyState[0] && !this.keyState[8] && !this.keyState[7] && !this.keyState[5]) {
      if (actor.controlType == 0) {
        if (!this.autoAccelerate) {
          actor.throttle = 0;
        }
      }
      else {
        actor.throttle = 0;
      }
    }
    // Steering works only on the ground and off ramps, and the turn direction swaps while
    // reversing. Each step turns the heading 8 of 256 units, so 32 steps make a full circle.
    if (actor.ramp == -1 && actor.jumpHeight <= 0) {
      if ((this.keyState[2] || this.keyState[10]) && actor.currentSpeed > 0 || (this.keyState[1] || this.keyState[9]) && actor.currentSpeed < 0) {
        // the first repeat waits longer than the following ones
        int delay = 45;
        if (this.turnCount == 1) {
          delay = 180;
        }
        if (this.frameMillis - this.messageStart > delay) {
          ++this.turnCount;
          // Wrapping to 2 keeps the byte from overflowing and never returns to 1, so only the
          // second step of a press gets the long wait.
          if (this.turnCount > 120) {
            this.turnCount = 2;
          }
          this.messageStart = this.frameMillis;
          actor.turning = true;
          actor.heading += 8;
          if (actor.heading > 255) {
            actor.heading -= 256;
          }
        }
      }
      if ((this.keyState[1] || this.keyState[9]) && actor.currentSpeed > 0 || (this.keyState[2] || this.keyState[10]) && actor.currentSpeed < 0) {
        int delay = 45;
        if (this.turnCount == 1) {
          delay = 180;
        }
        if (this.frameMillis - this.messageStart > delay) {
          ++this.turnCount;
          if (this.turnCount > 120) {
            this.turnCount = 2;
          }
          this.messageStart = this.frameMillis;
          actor.turning = true;
          actor.heading -= 8;
          if (actor.heading < 0) {
            actor.heading = (short)(256 + actor.heading);
          }
        }
      }
    }
    // Turning caps speed at turnSpeed, so sharp steering slows the car.
    if (actor.turning && actor.currentSpeed > actor.turnSpeed) {
      actor.currentSpeed = actor.turnSpeed;
    }
  }

  /**
   * Drives a player-controlled car: steering runs once per frame unless a key callback already ran
   * it, knockout also tracks the path node for placement, and physics always runs.
   */
  public void updateAi(byte carIdx) {
    if (!this.inputHandled) {
      this.inputHandled = true;
      this.updateSteering(carIdx);
    }
    if (this.gameMode == 1) {
      this.steerAlongPath(carIdx);
    }
    this.updateCarPhysics(carIdx);
  }

  /**
   * Drives one AI car: an active maneuver sets its own target first, then the node is updated and,
   * without a maneuver, the heading target is the next node. Heading turns toward the target by 15
   * per 64 ms the shorter way round (less than 128 apart) and jumps between 0 and 255 when it
   * crosses the wrap.
   */
  public void driveAiCar(byte carIdx) {
    if (this.cars[carIdx].maneuver != 0) {
      this.updateAiMode(carIdx);
    }
    this.steerAlongPath(carIdx);
    if (this.cars[carIdx].maneuver == 0) {
      short next = (short)(this.cars[carIdx].pathIndex + 1);
      if (next >= this.pathLength) {
        next -= this.pathLength;
      }
      this.cars[carIdx].targetHeading = this.angleBetween(this.cars[carIdx].posX, this.cars[carIdx].posY, this.cars[carIdx].pathTiles[next][0], this.cars[carIdx].pathTiles[next][1]);
    }
    if (this.cars[carIdx].heading != this.cars[carIdx].targetHeading || this.cars[carIdx].jumpHeight <= 0) {
      int diff = Math.abs(this.cars[carIdx].heading - this.cars[carIdx].targetHeading);
      if (this.cars[carIdx].heading < this.cars[carIdx].targetHeading) {
        if (diff < 128) {
          this.cars[carIdx].heading = (short)(this.cars[carIdx].heading + (15L * this.frameDelta >> 6));
          if (this.cars[carIdx].heading > this.cars[carIdx].targetHeading) {
            this.cars[carIdx].heading = this.cars[carIdx].targetHeading;
          }
        }
        else {
          this.cars[carIdx].heading = (short)(this.cars[carIdx].heading - (15L * this.frameDelta >> 6));
          if (this.cars[carIdx].heading < 0) {
            this.cars[carIdx].heading = 255;
          }
        }
      }
      else if (diff < 128) {
        this.cars[carIdx].heading = (short)(this.cars[carIdx].heading - (15L * this.frameDelta >> 6));
        if (this.cars[carIdx].heading < this.cars[carIdx].targetHeading) {
          this.cars[carIdx].heading = this.cars[carIdx].targetHeading;
        }
      }
      else {
        this.cars[carIdx].heading = (short)(this.cars[carIdx].heading + (15L * this.frameDelta >> 6));
        if (this.cars[carIdx].heading > 255) {
          this.cars[carIdx].heading = 0;
        }
      }
    }
    if (this.cars[carIdx].maneuver == 0) {
      // slow down for sharp corners
      if (this.angleDiff(this.cars[carIdx].heading, this.cars[carIdx].targetHeading) > 8) {
        // Corner speed is top speed minus its half, so 121 gives 61; the target speed is kept no
        // lower than turnSpeed.
        int cornerSpeed = this.cars[carIdx].maxSpeed - (this.cars[carIdx].maxSpeed >> 1);
        if (this.cars[carIdx].currentSpeed > cornerSpeed) {
          this.cars[carIdx].currentSpeed = cornerSpeed;
        }
        if (this.cars[carIdx].targetSpeed < this.cars[carIdx].turnSpeed) {
          this.cars[carIdx].targetSpeed = this.cars[carIdx].turnSpeed;
        }
      }
      else {
        this.cars[carIdx].targetSpeed = this.cars[carIdx].maxSpeed;
      }
    }
    // Below target speed the throttle is the shared AI acceleration, which also marks the car for
    // smoke; above it the throttle takes the braking table value.
    if (this.cars[carIdx].currentSpeed < this.cars[carIdx].targetSpeed) {
      this.carMoved[carIdx] = true;
      this.cars[carIdx].throttle = this.aiAcceleration;
    }
    else if (this.cars[carIdx].currentSpeed > this.cars[carIdx].targetSpeed) {
      this.cars[carIdx].throttle = trackPoints[this.cars[carIdx].carModel][0][this.cars[carIdx].brakeLevel];
    }
    else {
      this.cars[carIdx].throttle = 0;
    }
    this.updateCarPhysics(carIdx);
    // a car that barely moved for a while starts a recovery maneuver
    if (this.cars[carIdx].visible && this.cars[carIdx].maneuver == 0 && System.currentTimeMillis() - this.cars[carIdx].lastCheckTime > 5500L) {
      int dx = Math.abs(this.cars[carIdx].stuckCheckX - this.cars[carIdx].posX);
      int dy = Math.abs(this.cars[carIdx].stuckCheckY - this.cars[carIdx].posY);
      // Every 5.5 s the car's travel since the last check is measured: under 20 pixels (a squared
      // distance under 400) starts the next maneuver in turn, 1 to 9 and back to 1, and either way
      // the reference point and time are renewed.
      if (dx * dx + dy * dy < 400) {
        this.cars[carIdx].maneuver = (byte)(this.cars[carIdx].lastManeuver + 1);
        this.cars[carIdx].maneuverAimed = 0;
        if (this.cars[carIdx].maneuver > 9) {
          this.cars[carIdx].maneuver = 1;
        }
      }
      this.cars[carIdx].lastPathIndex = this.cars[carIdx].pathIndex;
      this.cars[carIdx].lastManeuver = this.cars[carIdx].maneuver;
      this.cars[carIdx].lastCheckTime = System.currentTimeMillis();
      this.cars[carIdx].stuckCheckX = this.cars[carIdx].posX;
      this.cars[carIdx].stuckCheckY = this.cars[carIdx].posY;
    }
  }

  /**
   * Applies the current recovery maneuver. 1 and 5 aim 70 units clockwise of the next node and 2
   * and 6 70 units counter-clockwise, at half speed; 3 reverses at speed -50; 4 aims back at the
   * previous node; 7 and 8 change nothing here. The aim is taken once per maneuver through
   * maneuverAimed.
   */
  public void updateAiMode(byte carIdx) {
    Actor actor = this.cars[carIdx];
    switch (actor.maneuver) {
      case 1:
      case 2:
      case 5:
      case 6: {
        int turn;
        if (actor.maneuver != 1 && actor.maneuver != 5) {
          turn = -70;
        }
        else {
          turn = 70;
        }
        actor.targetSpeed = actor.maxSpeed >> 1;
        if (actor.maneuverAimed == 0) {
          short idx = (short)(actor.pathIndex + 1);
          if (idx >= this.pathLength) {
            idx = 0;
          }
          actor.targetHeading = this.wrapAngle(this.angleBetween(actor.posX, actor.posY, actor.pathTiles[idx][0], actor.pathTiles[idx][1]), turn);
          actor.maneuverAimed = 1;
        }
        break;
      }
      case 3: {
        actor.targetSpeed = -50;
        actor.currentSpeed = -50;
        break;
      }
      case 4: {
        actor.targetSpeed = actor.maxSpeed >> 1;
        if (actor.maneuverAimed == 0) {
          short idx = (short)(actor.pathIndex - 1);
          if (idx < 0) {
            idx = (short)(this.pathLength - 1);
          }
          actor.targetHeading = this.angleBetween(actor.posX, actor.posY, actor.pathTiles[idx][0], actor.pathTiles[idx][1]);
          actor.maneuverAimed = 1;
        }
        break;
      }
      case 9: {
        // jump back onto the racing line at the current, previous or next node
        int offset = 0;
        int done = 0;
        do {
          short idx = (short)(actor.pathIndex + offset);
          if (idx < 0) {
            idx = (short)(this.pathLength + idx);
          }
          else if (idx >= this.pathLength) {
            idx -= this.pathLength;
          }
          int savedX = actor.nextX;
          int savedY = actor.nextY;
          actor.nextX = actor.pathTiles[idx][0];
          actor.nextY = actor.pathTiles[idx][1];
          // The car is placed on the node only when neither cars nor objects block it there; it
          // tries the current node, then the previous, then the next, and otherwise stays where it
          // is.
          boolean clearOfCars = this.collideWithCars(carIdx);
          boolean clearOfPickups = this.collideWithPickups(carIdx);
          if (clearOfCars && clearOfPickups) {
            actor.posX = actor.nextX;
            actor.posY = actor.nextY;
            done = 1;
          }
          else {
            actor.nextX = savedX;
            actor.nextY = savedY;
            if (offset == 0) {
              offset = -1;
            }
            else if (offset == -1) {
              offset = 1;
            }
            else {
              done = 1;
            }
          }
        } while (done == 0);
        break;
      }
    }
    // Each maneuver ends after its time in modeTimeouts, counted from when driveAiCar started it:
    // maneuver 3 lasts 2 s and maneuver 9 100 ms.
    if (System.currentTimeMillis() - actor.lastCheckTime > modeTimeouts[actor.maneuver - 1]) {
      actor.maneuver = 0;
      actor.lastCheckTime = System.currentTimeMillis();
    }
  }

  /**
   * Adds an offset on the 0 to 255 circle with a wrap of 255: 250 + 70 gives 65 and 10 - 70 gives
   * 195.
   */
  public short wrapAngle(int angle, int delta) {
    int result = angle + delta;
    if (result > 255) {
      result -= 255;
    }
    else if (result < 0) {
      result = 255 + result;
    }
    return (short)result;
  }

  /**
   * Draws the race overlay: in pick 'n' run the flag count out of 10 and the compass, in knockout
   * the lap out of 4 and the placement, and in every mode the speed bars and speed, shown as "R"
   * in reverse and "N" at rest.
   */
  public void drawHud(Graphics g) {
    String timeText = "";
    String placeText = "";
    String countText = "";
    String shownMessage = "";
    int[] colors = {0, 16776960};
    int margin = fontHeight >> 2;
    int rightX = screenWidth - margin;
    int messageY = fontHeight * 3;
    int countX = this.trackSprites[10].getFrameWidth() + margin;
    int countY = (this.trackSprites[10].getFrameHeight() >> 1) + 1 - (fontHeight >> 1);
    int bottomY = screenHeight - this.lineHeight;
    if (this.gameMode == 2) {
      byte shown;
      if (this.pickupsCollected > 10) {
        shown = 10;
      }
      else {
        shown = this.pickupsCollected;
      }
      this.trackSprites[10].setPosition2(1, 1);
      this.trackSprites[10].paint(g);
      countText = shown + "/" + 10;
      this.trackSprites[9].setPosition2(screenWidth - 33, screenHeight - 33);
      this.trackSprites[9].paint(g);
      this.drawCompass(g);
    }
    else if (this.gameMode == 1) {
      this.trackSprites[11].setPosition2(1, 1);
      this.trackSprites[11].paint(g);
      byte lap = (byte)(this.cars[this.leadIndex].laps + 1);
      if (lap > 4) {
        lap = 4;
      }
      countText = lap + "/" + 4;
      placeText = labels[89] + " " + this.computePlacement(this.leadIndex);
    }
    this.trackSprites[19].setPosition2(0, screenHeight - 38);
    this.trackSprites[19].paint(g);
    int speed = Math.abs(this.cars[this.leadIndex].currentSpeed);
    for (int i = 0; i < 7 && speed > this.speedThresholds[i]; i++) {
      this.trackSprites[12 + i].setPosition2(speedBars[i][0], speedBars[i][1]);
      this.trackSprites[12 + i].paint(g);
    }
    g.setColor(16765999);
    String speedText;
    if (this.cars[this.leadIndex].currentSpeed > 0) {
      speedText = "" + this.cars[this.leadIndex].currentSpeed;
    }
    else if (this.cars[this.leadIndex].currentSpeed < 0) {
      speedText = "R";
    }
    else {
      speedText = "N";
    }
    this.drawOutlinedString(g, speedText, this.speedX, screenHeight - 8 - (fontHeight >> 1), 24, (byte)1, 16776960, 0);
    // Time reads "mm:ss:t", so 1 minute 5.3 seconds shows "01:05:3".
    if (this.gameMode == 2 || this.gameMode == 1) {
      if (this.minutes <= 9) {
        timeText = "0";
      }
      String prefix = timeText + this.minutes + ":";
      if (this.seconds <= 9) {
        prefix = prefix + "0";
      }
      timeText = prefix + this.seconds + ":" + this.tenths;
    }
    if (System.currentTimeMillis() < this.messageEnd) {
      shownMessage = this.message;
    }
    // first pass draws the shadow, second the text
    for (int i = 0; i < 2; i++) {
      g.setColor(colors[i]);
      g.drawString(timeText, rightX - i, (fontHeight >> 1) - i, 24);
      if (shownMessage != "") {
        g.drawString(shownMessage, centerX - i, messageY - i, 17);
      }
      g.drawString(countText, countX - i, countY - i, 20);
      if (this.gameMode == 1) {
        g.drawString(placeText, rightX - i, bottomY - i, 24);
      }
    }
  }

  // the game stays in the pause menu that pauseGame opened; draw it again
  public void resumeGame() {
    this.needsRedraw = true;
  }

  /**
   * Only a running race can pause: the pause menu (state 17) opens with a fresh cursor and the
   * pause time is kept for pauseGame2.
   */
  public void pauseGame() {
    if (this.state == 0) {
      this.needsRedraw = true;
      this.state = 17;
      this.clearEventFlags();
      this.pauseStart = System.currentTimeMillis();
    }
  }

  /**
   * Runs on every key event: logical key 6 pauses a running race, and otherwise the player's
   * steering runs at once, with turnCount reset so the first turn step is not delayed.
   */
  public void handleInput() {
    if (this.state == 0 && this.keyState[6]) {
      this.pauseGame();
    }
    if (this.state == 0) {
      this.inputHandled = true;
      this.turnCount = 0;
      this.updateSteering(this.playerIndex);
    }
  }

  public void updateRaceTimer() {
    long now = System.currentTimeMillis();
    long shown;
    // knockout counts up, pick 'n' run counts down
    if (this.gameMode == 1) {
      shown = now - this.raceStartMillis;
    }
    else {
      shown = this.raceEndMillis - now;
    }
    // At or past zero the clock shows 0:00:0, and in pick 'n' run running out of time ends the
    // race with state 10.
    if (shown > 0L) {
      long totalSeconds = shown / 1000L;
      this.minutes = (byte)(totalSeconds / 60L);
      this.seconds = (byte)(totalSeconds % 60L);
      this.tenths = (byte)(shown / 100L % 10L);
    }
    else {
      this.tenths = 0;
      this.seconds = 0;
      this.minutes = 0;
      if (this.gameMode == 2) {
        this.state = 10;
      }
    }
  }

  /**
   * Draws scenery objects near the view. The window reaches 114 pixels left of and 76 above the
   * screen, so objects whose top-left corner lies that far off screen are still drawn; flag 3
   * objects blink.
   */
  public void drawDecorations(Graphics g) {
    int sprite = 0;
    int minX = -this.tileMap.offsetX - 114;
    int maxX = -this.tileMap.offsetX + screenWidth + 2;
    int minY = -this.tileMap.offsetY - 76;
    int maxY = -this.tileMap.offsetY + screenHeight + 2;
    this.blinkFrame = (byte)(1 - this.blinkFrame);
    for (short s = 0; s < this.pickupCount; s++) {
      if (this.tileMap.objects[this.pickupIndices[s]].width >= minX && this.tileMap.objects[this.pickupIndices[s]].width <= maxX && this.tileMap.objects[this.pickupIndices[s]].height >= minY && this.tileMap.objects[this.pickupIndices[s]].height <= maxY) {
        // Scenery flags 2 to 5 and 10 to 12 map to sprites 1, 2, 3, 0, 25, 24 and 26; sprites 0
        // and 1 load only for tileset 0 and 24 to 26 only for tileset 1, so a map may use flags 2
        // and 5 only with tileset 0 and flags 10 to 12 only with tileset 1.
        switch (this.tileMap.objects[this.pickupIndices[s]].flags) {
          case 2: {
            sprite = 1;
            break;
          }
          case 3: {
            sprite = 2;
            break;
          }
          case 4: {
            sprite = 3;
            break;
          }
          case 5: {
            sprite = 0;
            break;
          }
          case 10: {
            sprite = 25;
            break;
          }
          case 11: {
            sprite = 24;
            break;
          }
          case 12: {
            sprite = 26;
            break;
          }
        }
        if (this.tileMap.objects[this.pickupIndices[s]].flags == 3) {
          this.trackSprites[sprite].setFrame(this.blinkFrame);
        }
        else {
          this.trackSprites[sprite].setFrame(0);
        }
        this.trackSprites[sprite].setPosition2(this.tileMap.objects[this.pickupIndices[s]].width + this.tileMap.offsetX, this.tileMap.objects[this.pickupIndices[s]].height + this.tileMap.offsetY);
        this.trackSprites[sprite].paint(g);
      }
    }
  }

  /**
   * Draws each ramp whose corner lies within the view widened by the ramp's 36 by 42 size.
   */
  public void drawPitAreas(Graphics g) {
    int minX = -this.tileMap.offsetX - 36;
    int maxX = -this.tileMap.offsetX + screenWidth + 2;
    int minY = -this.tileMap.offsetY - 42;
    int maxY = -this.tileMap.offsetY + screenHeight + 2;
    for (byte i = 0; i < this.pitCount; ++i) {
      if (this.pitAreas[i][0] >= minX && this.pitAreas[i][0] <= maxX && this.pitAreas[i][1] >= minY && this.pitAreas[i][1] <= maxY) {
        this.trackSprites[20].setPosition2(this.pitAreas[i][0] + this.tileMap.offsetX - 0, this.pitAreas[i][1] + this.tileMap.offsetY - 5);
        this.trackSprites[20].paint(g);
      }
    }
  }

  /**
   * Centres the view on the lead car and clamps the scroll at the map edges; camOffset keeps how
   * far the car then sits from the centre. With the car at x 40 and centerX 88 the offset would be
   * +48, so the map is pinned at 0 and camOffsetX becomes -48.
   */
  public void centerCamera() {
    this.tileMap.offsetX = -(this.cars[this.leadIndex].posX - centerX);
    this.tileMap.offsetY = -(this.cars[this.leadIndex].posY - centerY);
    this.camOffsetX = 0;
    this.camOffsetY = 0;
    if (this.tileMap.offsetX > 0) {
      this.camOffsetX = -this.tileMap.offsetX;
      this.tileMap.offsetX = 0;
      if (this.camOffsetX < -centerX) {
        this.cars[this.leadIndex].posX = 0;
        this.camOffsetX = -centerX;
      }
    }
    else if (this.tileMap.offsetX < -this.tileMap.mapWidth + screenWidth) {
      int limit = this.tileMap.mapWidth - screenWidth;
      this.camOffsetX = -this.tileMap.offsetX - limit;
      this.tileMap.offsetX = -limit;
      if (this.camOffsetX > centerX) {
        this.cars[this.leadIndex].posX = -limit;
        this.camOffsetX = -limit;
      }
    }
    if (this.tileMap.offsetY > 0) {
      this.camOffsetY = -this.tileMap.offsetY;
      this.tileMap.offsetY = 0;
      if (this.camOffsetY < -centerY) {
        this.cars[this.leadIndex].posY = 0;
        this.camOffsetY = -centerY;
      }
    }
    else if (this.tileMap.offsetY < -this.tileMap.mapHeight + screenHeight) {
      int limit = this.tileMap.mapHeight - screenHeight;
      this.camOffsetY = -this.tileMap.offsetY - limit;
      this.tileMap.offsetY = -limit;
      if (this.camOffsetY > centerY) {
        this.cars[this.leadIndex].posY = -limit;
        this.camOffsetY = -limit;
      }
    }
  }

  /**
   * Skips empty rows and anything more than 32 pixels off screen; the sprite comes from lapRows
   * for the tileset and type, placed back by the same slotIds shift that startRace added.
   */
  public void drawCheckpoint(Graphics g, byte i) {
    if (this.checkpoints[i][0] != 0) {
      int screenX = this.checkpoints[i][1] + this.tileMap.offsetX;
      int screenY = this.checkpoints[i][2] + this.tileMap.offsetY;
      if (screenX > -32 && screenX < screenWidth + 32 && screenY > -32 && screenY < screenHeight + 32) {
        this.trackSprites[lapRows[this.trackIndex][this.checkpoints[i][0] - 1]].setFrame(this.checkpoints[i][5]);
        this.trackSprites[lapRows[this.trackIndex][this.checkpoints[i][0] - 1]].setPosition2(screenX - slotIds[this.checkpoints[i][0] - 1][0], screenY - slotIds[this.checkpoints[i][0] - 1][1]);
        this.trackSprites[lapRows[this.trackIndex][this.checkpoints[i][0] - 1]].paint(g);
      }
    }
  }

  /**
   * Result screen for pick 'n' run: state 11 when all flags were taken, state 10 when time ran
   * out. The bonus is 3 per second left, so 1:20 left pays 240.
   */
  public void drawRaceEndMenu(Graphics g, byte carIdx) {
    int reward = (this.seconds + this.minutes * 60) * 3;
    long limit = this.toMillis(sectionTypes[this.cars[this.playerIndex].pickRunDifficulty][0], sectionTypes[this.cars[this.playerIndex].pickRunDifficulty][1], (byte)0);
    long remaining = this.toMillis(this.minutes, this.seconds, this.tenths);
    String[] lines = {labels[90], labels[91] + ": " + reward + "$"};
    if (this.state == 10) {
      lines[0] = labels[92];
      lines[1] = labels[94];
    }
    this.drawGrid(g, 0, screenWidth, centerY - (fontHeight << 1), centerY + (fontHeight << 1));
    for (byte j = 0; j < 2; ++j) {
      this.drawOutlinedString(g, lines[j], centerX, centerY - this.lineHeight + this.lineHeight * j, 17, (byte)2, 16776960, 0);
    }
    // Confirming shows the loading text; on success it records the time used, limit minus
    // remaining (a 3:00 limit with 1:20.5 left gives 1:39.5), pays bonus + 200 + pending money and
    // advances the level, wrapping from 10 to 1 with the difficulty raised. Assets are then
    // released, the slot saved and records checked.
    if (this.keyPressedEvents[11] || this.keyPressedEvents[5] || this.keyPressedEvents[3]) {
      this.drawBackground(g, 0, labels[0], labels[0]);
      g.setColor(13421823);
      g.drawString(labels[95], centerX, centerY - this.lineHeight, 17);
      g.drawString(labels[96], centerX, centerY + this.lineHeight, 17);
      if (this.state == 11) {
        byte[] recordParts = new byte[3];
        byte[] parts = this.splitMillis(limit - remaining);
        this.cars[this.playerIndex].finishMinutes = parts[0];
        this.cars[this.playerIndex].finishSeconds = parts[1];
        this.cars[this.playerIndex].finishTenths = parts[2];
        this.cars[carIdx].money += reward + 200 + this.cars[carIdx].pendingMoney;
        this.cars[carIdx].pendingMoney = 0;
        this.cars[this.playerIndex].visible = false;
        this.cars[this.playerIndex].pickRunLevel++;
        if (this.cars[this.playerIndex].pickRunLevel > 10) {
          this.cars[this.playerIndex].pickRunLevel = 1;
          this.cars[this.playerIndex].pickRunDifficulty++;
        }
      }
      this.releaseLevel();
      this.copyCarToSaveSlot(this.selectedSlot, this.playerIndex);
      this.checkRecord(carIdx);
    }
  }

  /**
   * Result screen for knockout: state 13 is a win and pays 200 plus the money earned during the
   * race, state 12 a loss, where the race money is dropped.
   */
  public void drawRaceFailMenu(Graphics g, byte carIdx) {
    String line = labels[90];
    if (this.state == 12) {
      line = labels[93];
    }
    this.drawGrid(g, 0, screenWidth, centerY - fontHeight, centerY + fontHeight);
    this.drawOutlinedString(g, line, centerX, centerY - (fontHeight >> 1), 17, (byte)2, 16776960, 0);
    if (this.keyPressedEvents[11] || this.keyPressedEvents[5] || this.keyPressedEvents[3]) {
      this.drawBackground(g, 0, labels[0], labels[0]);
      g.setColor(13421823);
      g.drawString(labels[95], centerX, centerY - this.lineHeight, 17);
      g.drawString(labels[96], centerX, centerY + this.lineHeight, 17);
      if (this.state == 13) {
        this.cars[carIdx].money += 200 + this.cars[carIdx].pendingMoney;
      }
      this.cars[carIdx].pendingMoney = 0;
      this.releaseLevel();
      this.copyCarToSaveSlot(this.selectedSlot, this.playerIndex);
      this.checkRecord(carIdx);
    }
  }

  /**
   * Pause menu over the dimmed race scene. Row 0 resumes, row 1 picks soundMode
   * (menuSelection[2]), row 2 turns effects on or off (menuSelection[3]), row 3 sets
   * autoAccelMode, and row 4 releases the level and returns to mode select.
   */
  public void drawGarageMenu(Graphics g) {
    int menuH = pauseMenu[0] * (this.lineSpacing + fontHeight);
    int boxH = menuH + (menuH >> 2);
    if (this.needsRedraw) {
      this.drawGrid(g, 0, screenWidth, centerY - (boxH >> 1), centerY + (boxH >> 1));
    }
    int wasMusic = 0;
    if (this.soundMode == 0 || this.soundMode == 2) {
      wasMusic = 1;
    }
    this.menuSelection[2] = this.soundMode;
    if (this.soundOn) {
      this.menuSelection[3] = 0;
    }
    else {
      this.menuSelection[3] = 1;
    }
    this.menuSelection[4] = this.autoAccelMode;
    byte choice = this.drawSelectableMenu(g, pauseMenu, centerX, centerY, 17, 5635925, 16777215, true, 1, 2);
    // Same effects-versus-mode reconciliation as the options menu, shifted one row down.
    if (this.menuSelection[0] == 1) {
      if (this.menuSelection[3] == 0 && (this.menuSelection[2] == 0 || this.menuSelection[2] == 2)) {
        this.menuSelection[3] = 1;
      }
    }
    else if (this.menuSelection[0] == 2 && this.menuSelection[3] == 0) {
      if (this.menuSelection[2] == 0) {
        this.menuSelection[2] = 1;
      }
      else if (this.menuSelection[2] == 2) {
        this.menuSelection[2] = 3;
      }
    }
    this.soundMode = this.menuSelection[2];
    if (this.menuSelection[3] == 0) {
      if (this.soundMode == 1 || this.soundMode == 3) {
        this.sound.unmute();
      }
      this.soundOn = true;
    }
    else {
      this.sound.mute();
      this.soundOn = false;
    }
    this.autoAccelMode = this.menuSelection[4];
    // Here race music applies, modes 0 and 2, and changing the effects setting unmutes or mutes
    // the player at once.
    if (wasMusic == 0 && (this.soundMode == 0 || this.soundMode == 2)) {
      this.sound.mute();
      this.sound.load(2);
      this.sound.play();
      this.musicPlaying = true;
    }
    else if (wasMusic == 1 && this.soundMode != 0 && this.soundMode != 2) {
      this.sound.stop();
      this.musicPlaying = false;
    }
    // Resuming saves the slot and shifts every race timer by the paused time, so neither the clock
    // nor timed effects count the pause.
    if (choice == 0) {
      this.state = 0;
      this.copyCarToSaveSlot(this.selectedSlot, this.playerIndex);
      this.pauseGame2();
    }
    else if (choice == 4) {
      this.drawBackground(g, 0, null, null);
      this.state = 1;
      this.clearEventFlags();
      this.menuSelection[2] = this.gameMode;
      this.releaseLevel();
    }
  }

  // shifts all race timers by the time spent paused
  public void pauseGame2() {
    long skipDelta = System.currentTimeMillis() - this.pauseStart;
    this.raceStartMillis += skipDelta;
    this.raceEndMillis += skipDelta;
    this.lastFrameMillis += skipDelta;
    this.messageEnd += skipDelta;
    this.messageStart += skipDelta;
    // -1 marks a pickup on the track and must stay -1.
    if (this.nextPickupTime != -1L) {
      this.nextPickupTime += skipDelta;
    }
    for (int k = 0; k < 4; ++k) {
      this.powerupEnds[k] += skipDelta;
    }
    for (int k = 0; k < 4; ++k) {
      this.cars[k].lastCheckTime += skipDelta;
    }
  }

  /**
   * Soft-key labels in the bottom corners, inset by 1/80 of the screen height.
   */
  public void drawMessageBar(Graphics g, String left, String right) {
    int margin = screenHeight / 80;
    int y = screenHeight - this.font.getHeight() - margin;
    this.drawOutlinedString(g, left, margin, y, 20, (byte)1, 11184810, 0);
    this.drawOutlinedString(g, right, screenWidth - margin, y, 24, (byte)1, 11184810, 0);
  }

  /**
   * Each flag chooses which of the three key arrays to clear.
   */
  public void clearKeys(boolean held, boolean previous, boolean events) {
    for (byte i = 0; i < 20; i++) {
      if (held) {
        this.keyState[i] = false;
      }
      if (previous) {
        this.prevKeyState[i] = false;
      }
      if (events) {
        this.keyPressedEvents[i] = false;
      }
    }
  }

  /**
   * One-time setup on the first paint: screen metrics, storage, sound, four cars and layout
   * constants. speedBars y values are stored relative to the bottom edge and become absolute here,
   * which holds because state 41 runs only once. menuY sits midway between the title and the
   * bottom: a 208-pixel screen with a 14-pixel font gives 208 - 55 - 7 = 146. State 20 then starts
   * loading.
   */
  public void initScreen() {
    screenWidth = ((Displayable)this).getWidth();
    screenHeight = ((Displayable)this).getHeight();
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
    this.saveData = new SaveData();
    this.sound = new SoundPlayer();
    this.cars = new Actor[4];
    for (int i = 0; i < 4; i++) {
      this.cars[i] = new Actor();
    }
    this.font = Font.getDefaultFont();
    fontHeight = this.font.getHeight();
    this.clearEventFlags();
    for (int i = 0; i < 7; i++) {
      speedBars[i][1] = (short)(screenHeight + speedBars[i][1]);
    }
    this.clearKeys(true, true, true);
    this.playerIndex = 0;
    this.selectedSlot = 0;
    this.pendingTransition = false;
    this.state = 20;
    this.textX = 25;
    this.panelY = 85;
    this.hudY = 10;
    this.speedX = 21;
    this.lineSpacing = -1;
    this.titleY = 84;
    this.hudBottomY = 74;
    this.menuY = (short)(screenHeight - (screenHeight - this.titleY - fontHeight >> 1) - (fontHeight >> 1));
    this.lineHeight = (short)(this.lineSpacing + fontHeight);
  }

  /**
   * Boot loading over two frames: the first call only shows the loading screen; the second loads
   * the selected slot, seeds the random generator from the clock, loads HUD sprites and wraps the
   * embedded text to the width minus a sixteenth and 3 pixels (222 on a 240-pixel screen), then
   * shows the splash, state 2.
   */
  public void loadGame(Graphics g) {
    if (this.pendingTransition) {
      this.copySaveSlotToCar(this.selectedSlot, this.playerIndex);
      this.random = new Random(System.currentTimeMillis());
      this.state = 2;
      this.phase = 0;
      this.openTextInput(labels[63]);
      this.loadHudSprites();
      this.buildWordWrap(screenWidth - (screenWidth >> 4) - 3);
      this.pendingTransition = false;
      this.lastFrameMillis = System.currentTimeMillis();
    }
    else {
      // show the loading screen for one frame first
      this.savedState = this.state;
      this.state = 40;
      this.pendingTransition = true;
    }
  }

  /**
   * Race loading over two frames. The second stops menu music, collects garbage and waits 300 ms,
   * builds the race and sets all frame timers to now; if music was playing it waits until a full
   * second has passed since stopping before race music starts, then unmutes effects where set, and
   * the countdown runs in state 7.
   */
  public void loadRace(Graphics g) {
    if (this.pendingTransition) {
      long resumeAt = -1L;
      if (this.musicPlaying) {
        this.sound.stop();
        this.musicPlaying = false;
        resumeAt = System.currentTimeMillis() + 1000L;
        gcAndWait(300L);
      }
      this.state = 7;
      this.releaseHudSprites();
      this.startRace();
      long now = System.currentTimeMillis();
      this.frameDelta = now;
      this.frameMillis = now;
      this.prevFrameMillis = now;
      this.lastFrameMillis = now;
      if (resumeAt > 0L && System.currentTimeMillis() < resumeAt) {
        busyWait(resumeAt - System.currentTimeMillis());
      }
      if (this.soundMode == 0 || this.soundMode == 2) {
        this.sound.load(2);
        busyWait(250L);
        this.sound.play();
        this.musicPlaying = true;
      }
      if (this.soundOn && (this.soundMode == 1 || this.soundMode == 3)) {
        this.sound.unmute();
      }
      this.pendingTransition = false;
    }
    else {
      this.savedState = this.state;
      this.state = 40;
      this.pendingTransition = true;
    }
  }

  /**
   * Called when the canvas is hidden. Unless already hidden or on the resume screen, it keeps the
   * state, records the pause time for a running race and stops music; the state becomes 42, which
   * paint does not draw.
   */
  public void onHide() {
    if (this.state != 42 && this.state != 43) {
      if (this.state == 0) {
        this.pauseStart = System.currentTimeMillis();
      }
      this.pausedState = this.state;
      this.sound.stop();
      this.musicPlaying = false;
    }
    this.state = 42;
    this.blinkTimer = System.currentTimeMillis();
    this.needsRedraw = true;
  }

  /**
   * On return from hiding, the resume screen (state 43) starts with the prompt lit and all key
   * state cleared.
   */
  public void onShow() {
    if (this.state == 42) {
      this.blinkTimer = System.currentTimeMillis();
      this.blinkOn = 1;
      this.state = 43;
      this.clearKeys(true, true, true);
    }
    this.needsRedraw = true;
  }

  /**
   * Resume screen: blinks a prompt every 500 ms; any key release restarts menu or race music by
   * mode, returns to the stored state and, for a race, shifts the timers by the hidden time.
   */
  public void drawPauseScreen(Graphics g) {
    if (this.needsRedraw) {
      this.drawGrid(g, 0, screenWidth, 0, screenHeight);
      g.fillRect(0, centerY - fontHeight, screenWidth, fontHeight << 1);
    }
    long now = System.currentTimeMillis();
    if (now - this.blinkTimer > 500L) {
      this.blinkTimer = now;
      this.blinkOn = (byte)(1 - this.blinkOn);
    }
    int color = 16777164;
    if (this.blinkOn == 0) {
      color = 8947814;
    }
    this.drawOutlinedString(g, labels[53], centerX, centerY - (fontHeight >> 1), 17, (byte)0, color, 0);
    if (this.keyPressedEvents[19]) {
      if (!this.trackInitialized) {
        if (this.soundMode == 0 || this.soundMode == 1) {
          this.sound.load(1);
          this.sound.play();
          this.musicPlaying = true;
        }
      }
      else if (this.soundMode == 0 || this.soundMode == 2) {
        this.sound.load(2);
        this.sound.play();
        this.musicPlaying = true;
      }
      this.state = this.pausedState;
      this.pausedState = -1;
      if (this.state == 4) {
        this.skipIntro = 1;
      }
      this.clearKeys(true, true, true);
      if (this.state == 0) {
        this.pauseGame2();
      }
      this.needsRedraw = true;
    }
  }

  protected void hideNotify() {
    this.onHide();
  }

  protected void showNotify() {
    this.onShow();
  }

  /**
   * Runs one frame of the current state; state 39 quits the application instead. Otherwise the
   * clip is reset, frameDelta measured and, after dispatch, every key event cleared so each press
   * reaches one frame only.
   */
  protected void paint(Graphics g) {
    if (this.state != 39) {
      // The application's frame timer is flagged as painting until the flag is cleared at the end.
      RagingThunder.instance.frameTimer.painting = true;
      g.setClip(0, 0, screenWidth, screenHeight);
      this.prevFrameMillis = this.frameMillis;
      this.frameMillis = System.currentTimeMillis();
      this.frameDelta = this.frameMillis - this.prevFrameMillis;
      g.setFont(this.font);
      switch (this.state) {
        // Race frame: the timer may end the race, so movement runs only while the state is still
        // 0. Knockout resets the pair checks, moves every visible car, the player by keys and the
        // AI by path, and updates laps; pick 'n' run moves the player and keeps the flag placed.
        case 0: {
          this.updateRaceTimer();
          if (this.state == 0) {
            if (this.gameMode == 1) {
              this.initFlagMatrix();
              for (int i = 0; i < 4; i++) {
                this.carMoved[i] = false;
                if (this.cars[i].visible) {
                  switch (this.cars[i].controlType) {
                    case 0: {
                      this.updateAi((byte)i);
                      break;
                    }
                    case 1: {
                      this.driveAiCar((byte)i);
                      break;
                    }
                  }
                  this.updateCheckpointLap((byte)i);
                }
              }
            }
            else if (this.gameMode == 2) {
              this.carMoved[this.playerIndex] = false;
              if (this.cars[this.playerIndex].visible) {
                this.updateAi(this.playerIndex);
              }
              this.spawnCheckpoint();
            }
            else {
              this.carMoved[this.playerIndex] = false;
              this.updateAi(this.playerIndex);
            }
            // Objects move before the camera is centred, and the scene is drawn from the bottom
            // layer up: map, ramps, lights, smoke and cars in y order, objects, scenery and HUD.
            this.movePickups();
            if (this.gameMode != 0) {
              this.spawnPickup();
              this.expireEffects();
            }
            this.centerCamera();
            this.tileMap.draw(g, this.tileSet);
            if (this.gameMode != 2) {
              this.drawPitAreas(g);
            }
            if (this.gameMode == 1) {
              this.drawStartLights(g);
              this.sortCarsByDistance();
              for (int i = 0; i < 4; i++) {
                this.drawParticles(g, this.drawOrder[i]);
              }
              for (int i = 0; i < 4; i++) {
                this.cars[this.drawOrder[i]].draw(g, this.drawOrder[i]);
              }
            }
            else {
              this.drawParticles(g, this.playerIndex);
              this.cars[this.playerIndex].draw(g, this.playerIndex);
            }
            for (int i = 0; i < this.checkpointCount; i++) {
              this.drawCheckpoint(g, (byte)i);
            }
            this.drawDecorations(g);
            this.drawHud(g);
          }
          this.frameCounter++;
          if (this.frameCounter > 3) {
            this.frameCounter = 0;
          }
          break;
        }
        case 1: {
          this.drawModeSelect(g);
          break;
        }
        case 2: {
          this.drawSplash(g);
          break;
        }
        case 3: {
          this.resetRace();
          this.state = 4;
          break;
        }
        case 4: {
          this.drawMainMenu(g);
          break;
        }
        case 5: {
          this.drawOptionsMenu(g);
          break;
        }
        case 6: {
          this.drawCredits(g);
          break;
        }
        // Countdown frame: the same scene without updates. The race starts once phase reaches 3
        // and its fade-up is over, or later; the clock, pickup and banner timers and every car's
        // stuck-check time start then, and pick 'n' run turns the limit held in the clock fields
        // into a deadline.
        case 7: {
          this.movePickups();
          this.centerCamera();
          this.tileMap.draw(g, this.tileSet);
          if (this.gameMode != 2) {
            this.drawPitAreas(g);
          }
          if (this.gameMode == 1) {
            this.drawStartLights(g);
            this.sortCarsByDistance();
            for (int i = 0; i < 4; i++) {
              this.cars[this.drawOrder[i]].draw(g, this.drawOrder[i]);
            }
          }
          else {
            this.cars[this.playerIndex].draw(g, this.playerIndex);
          }
          for (int i = 0; i < this.checkpointCount; i++) {
            this.drawCheckpoint(g, (byte)i);
          }
          this.drawDecorations(g);
          this.drawHud(g);
          // countdown finished: start the race clock
          if (this.phase >= 3 && (this.phase != 3 || this.animDir != 1)) {
            this.state = 0;
            long now = System.currentTimeMillis();
            for (int i = 0; i < 4; i++) {
              this.cars[i].lastCheckTime = now;
            }
            this.raceStartMillis = now;
            if (this.gameMode == 2) {
              this.raceEndMillis = now + this.toMillis(this.minutes, this.seconds, this.tenths);
            }
            this.lastFrameMillis = now;
            this.messageStart = now;
            this.nextPickupTime = now;
            this.messageEnd = now;
            break;
          }
          this.drawCountdown(g, this.phase, this.animValue);
          break;
        }
        // Name entry: select keys store a non-empty name and open mode select; the back key
        // returns to the difficulty menu.
        case 8: {
          this.drawTextEntry(g);
          this.drawOutlinedString(g, labels[98], centerX, this.menuY - (this.lineHeight << 1), 17, (byte)2, 16776960, 0);
          if (this.textInput.text.length() > 0 && (this.keyPressedEvents[5] || this.keyPressedEvents[3])) {
            this.cars[this.playerIndex].label = this.textInput.getText();
            this.state = 1;
            this.clearEventFlags();
            this.menuSelection[2] = this.gameMode;
          }
          if (this.keyPressedEvents[6]) {
            this.clearEventFlags();
            this.state = 34;
            this.needsRedraw = true;
          }
          break;
        }
        case 9: {
          this.drawUpgradeMenu(g, this.playerIndex);
          break;
        }
        case 10:
        case 11: {
          this.drawRaceEndMenu(g, this.playerIndex);
          break;
        }
        case 12:
        case 13: {
          this.drawRaceFailMenu(g, this.playerIndex);
          break;
        }
        case 14: {
          this.drawHighScores(g);
          break;
        }
        case 15: {
          this.drawSlotMenu(g);
          break;
        }
        case 16: {
          this.drawSlotActionMenu(g);
          break;
        }
        // Pause menu: the frozen scene is repainted only when needed, with the menu drawn over it.
        case 17: {
          if (this.needsRedraw) {
            this.tileMap.draw(g, this.tileSet);
            if (this.gameMode != 2) {
              this.drawPitAreas(g);
            }
            if (this.gameMode == 1) {
              this.drawStartLights(g);
              for (int i = 0; i < 4; i++) {
                this.cars[this.drawOrder[i]].draw(g, this.drawOrder[i]);
              }
            }
            else {
              this.cars[this.playerIndex].draw(g, this.playerIndex);
            }
            for (int i = 0; i < this.checkpointCount; i++) {
              this.drawCheckpoint(g, (byte)i);
            }
            this.drawDecorations(g);
            this.drawHud(g);
          }
          this.drawGarageMenu(g);
          break;
        }
        // New best time screen; a select key continues to the completion screen or mode select in
        // the same way as checkRecord.
        case 18: {
          this.loadHudSprites();
          this.drawBackground(g, 1, labels[57], labels[0]);
          this.drawOutlinedString(g, labels[97], centerX, this.menuY - (this.lineHeight << 1), 17, (byte)2, 10066431, 0);
          this.drawOutlinedString(g, this.formatTime(this.cars[this.playerIndex].finishMinutes, this.cars[this.playerIndex].finishSeconds, this.cars[this.playerIndex].finishTenths), centerX, this.menuY, 17, (byte)2, 16776960, 0);
          if (!this.keyPressedEvents[5] && !this.keyPressedEvents[3] && !this.keyPressedEvents[11]) {
            break;
          }
          this.clearEventFlags();
          this.menuSelection[2] = this.gameMode;
          if (this.hasUpgrade(this.gameMode)) {
            this.state = 19;
            break;
          }
          this.state = 1;
          break;
        }
        case 19: {
          this.drawCompletedScreen(g);
          break;
        }
        case 20: {
          this.loadGame(g);
          break;
        }
        case 21: {
          this.loadRace(g);
          break;
        }
        case 34: {
          this.drawDifficultyMenu(g);
          break;
        }
        case 35: {
          this.drawResetConfirm(g);
          break;
        }
        case 36: {
          this.drawOverwriteConfirm(g);
          break;
        }
        case 37: {
          this.drawLevelSelect(g);
          break;
        }
        // Loading screen: drawn for exactly one frame, then the stored state resumes on the next
        // paint, which does the slow work.
        case 40: {
          this.drawBackground(g, 0, null, null);
          g.setColor(13421823);
          g.drawString(labels[95], centerX, centerY - this.lineHeight, 17);
          g.drawString(labels[96], centerX, centerY + this.lineHeight, 17);
          this.state = this.savedState;
          this.savedState = -1;
          break;
        }
        case 41: {
          this.initScreen();
          break;
        }
        case 43: {
          this.drawPauseScreen(g);
          break;
        }
      }
      for (int i = 0; i < 20; i++) {
        this.keyPressedEvents[i] = false;
      }
      this.inputHandled = false;
      RagingThunder.instance.frameTimer.painting = false;
    }
    else {
      RagingThunder.quitApp();
    }
  }

  // maps device key codes to logical keys; a release produces a press event
  public void setKey(int keyCode, boolean down) {
    // Digits 48 to 57 and 35 are the MIDP codes for keys 0 to 9 and #; the negative codes are
    // device keys. Index 19 follows every key, so its release is the generic any-key event.
    for (int i = 0; i < 20; i++) {
      this.prevKeyState[i] = this.keyState[i];
    }
    this.keyState[19] = down;
    switch (keyCode) {
      case -8: {
        this.keyState[12] = down;
        break;
      }
      case -7: {
        this.keyState[6] = down;
        break;
      }
      case -6: {
        this.keyState[5] = down;
        break;
      }
      case -5: {
        this.keyState[3] = down;
        break;
      }
      case -4: {
        this.keyState[2] = down;
        break;
      }
      case -3: {
        this.keyState[1] = down;
        break;
      }
      case -2: {
        this.keyState[0] = down;
        break;
      }
      case -1: {
        this.keyState[13] = down;
        break;
      }
      case 35: {
        this.keyState[14] = down;
        break;
      }
      case 48: {
        this.keyState[4] = down;
        break;
      }
      case 49: {
        this.keyState[15] = down;
        break;
      }
      case 50: {
        this.keyState[8] = down;
        break;
      }
      case 51: {
        this.keyState[16] = down;
        break;
      }
      case 52: {
        this.keyState[9] = down;
        break;
      }
      case 53: {
        this.keyState[11] = down;
        break;
      }
      case 54: {
        this.keyState[10] = down;
        break;
      }
      case 55: {
        this.keyState[17] = down;
        break;
      }
      case 56: {
        this.keyState[7] = down;
        break;
      }
      case 57: {
        this.keyState[18] = down;
        break;
      }
    }
    // An event fires on a held-to-released step, so a press is acted on when the key is let go.
    for (int i = 0; i < 20; i++) {
      if (this.prevKeyState[i] && !this.keyState[i]) {
        this.keyPressedEvents[i] = true;
      }
    }
  }

  /**
   * In text-entry states the raw code also goes to the text input, with -3 and -4 moving its
   * cursor, and any exception there is ignored. Code -10000 skips the key mapping, and every event
   * then runs handleInput.
   */
  protected void keyPressed(int keyCode) {
    if (this.state == 8 || this.state == 18 || this.state == 23 || this.state == 26) {
      try {
        if (keyCode == -3) {
          this.textInput.moveCursorLeft();
        }
        else if (keyCode == -4) {
          this.textInput.moveCursorRight();
        }
        else {
          this.textInput.handleKey(keyCode);
        }
      }
      catch (Exception ex) {}
    }
    if (keyCode != -10000) {
      this.setKey(keyCode, true);
    }
    this.handleInput();
  }

  /**
   * The release updates key state, which is when setKey raises the press event.
   */
  protected void keyReleased(int keyCode) {
    this.setKey(keyCode, false);
    this.handleInput();
  }
}
