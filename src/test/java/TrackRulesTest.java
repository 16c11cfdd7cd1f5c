/*
 * Runs rule checks against one race canvas that every test shares. The class setup starts a race,
 * presses the right soft key and waits for state 17. Each test then rebuilds a race through race()
 * and calls the canvas's physics, pickup and lap methods directly inside Phone.onDisplay. The
 * helpers find open road and place a car so that its position and next position agree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The track rules the races rest on, worked on the canvas of a paused race. */
public class TrackRulesTest {
  /**
   * Each test resets this through race() before using it, because earlier tests move cars and
   * rewrite checkpoints.
   */
  static RaceCanvas canvas;
  static Actor player;

  @BeforeClass
  public static void pausedPracticeRace() throws Exception {
    canvas = Phone.newGameRace(0, 0);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitState(17, 3000);
    // Car 0, whose index the tests pass as (byte) 0 to the canvas methods.
    player = canvas.cars[0];
  }

  /** Loads the level's track as the game does and starts a race on it; the other cars stand aside. */
  static void race(int level, int mode) {
    canvas.releaseLevel();
    canvas.level = (byte) level;
    canvas.gameMode = (byte) mode;
    canvas.startRace();
    // Outside mode 1 the three other cars are parked at 0,0 so they stay clear of the test spots.
    // Mode 1 keeps them because the lap test drives all four cars.
    if (mode != 1) {
      for (int i = 1; i < 4; i++) {
        canvas.cars[i].posX = canvas.cars[i].posY = 0;
      }
    }
  }

  /** The middle of a block of road five tiles wide and three high. */
  static int[] openSpot() {
    // Tile centres run over x 3 to 36 and y 2 to 37, so the 5 by 3 window stays within tiles 1 to
    // 38 of the 40-tile collision map.
    for (int ty = 2; ty < 38; ty++) {
      for (int tx = 3; tx < 37; tx++) {
        boolean road = true;
        for (int y = ty - 1; y <= ty + 1; y++) {
          for (int x = tx - 2; x <= tx + 2; x++) {
            road &= canvas.collisionMap.getTile(x, y) == 1;
          }
        }
        if (road) {
          // Converts the tile to its pixel centre at 16 pixels per tile, so tile (5,3) gives
          // (88,56).
          return new int[] {tx * 16 + 8, ty * 16 + 8};
        }
      }
    }
    throw new AssertionError("no open road");
  }

  static void moveTo(Actor car, int x, int y) {
    // Sets the next position as well, so a method reading nextX or nextY sees no pending move.
    car.posX = car.nextX = x;
    car.posY = car.nextY = y;
  }

  @Test
  public void everyLevelLoadsItsTrackAndItsRacingLinesPassTheLapRectanglesInOrder() throws Exception {
    for (int level = 1; level <= 10; level++) {
      final int l = level;
      Phone.onDisplay(() -> {
        race(l, 1);
        assertEquals(640, canvas.tileMap.mapWidth);
        assertEquals(40, canvas.collisionMap.height);
        for (int c = 0; c < 4; c++) {
          Actor car = canvas.cars[c];
          assertTrue("grid of level " + l, canvas.isWalkable(car.posX, car.posY));
          short[][] line = car.pathTiles;
          assertEquals(canvas.pathLength, line.length);
          // two laps along the car's line, on road all the way
          for (int k = 0; k < 2 * line.length; k++) {
            short[] from = line[k % line.length];
            short[] to = line[(k + 1) % line.length];
            // Samples each segment at quarter steps, so step 2 between x 100 and 140 puts the car
            // at 120. Each end point is sampled as the next segment's step 0.
            for (int step = 0; step < 4; step++) {
              car.posX = from[0] + (to[0] - from[0]) * step / 4;
              car.posY = from[1] + (to[1] - from[1]) * step / 4;
              assertTrue("line of level " + l, canvas.isWalkable(car.posX, car.posY));
              // Lap counting runs after every sample, so the car meets the lap rectangles in the
              // order its line passes them.
              canvas.updateCheckpointLap((byte) c);
            }
          }
          assertEquals("laps of car " + c + " on level " + l, 2, car.laps);
        }
        // Counting laps leaves the canvas in state 17, the state the setup waited for.
        assertEquals(17, canvas.state);
      });
    }
  }

  @Test
  public void aWallBouncesTheCarBack() throws Exception {
    Phone.onDisplay(() -> {
      race(1, 0);
      TileMap map = canvas.collisionMap;
      int tx = 1;
      int ty = 1;
      // Scans rows left to right, wrapping at tile 38, for a road tile with road to its west and a
      // tile 0 to its east.
      while (!(map.getTile(tx, ty) == 1 && map.getTile(tx - 1, ty) == 1 && map.getTile(tx + 1, ty) == 0)) {
        if (++tx == 38) {
          tx = 1;
          ty++;
        }
      }
      // The car sits 12 pixels into the tile, and the next position at x + 8 crosses into the tile
      // to the east.
      int x = tx * 16 + 12;
      moveTo(player, x, ty * 16 + 8);
      player.velX = 8;
      player.velY = 0;
      player.currentSpeed = 100;
      player.nextX = x + 8;
      assertTrue(canvas.bounceOffWalls((byte) 0));
      assertEquals(x - 8, player.nextX);
      assertEquals(-5, player.velX);
      assertEquals(25, player.currentSpeed);
    });
  }

  @Test
  public void aCarPushesABarrel() throws Exception {
    Phone.onDisplay(() -> {
      race(1, 0);
      int barrel = 0;
      // Checkpoint entries hold a kind in [0] and a position in [1] and [2]. This finds the first
      // entry of kind 1.
      while (canvas.checkpoints[barrel][0] != 1) {
        barrel++;
      }
      int[] spot = openSpot();
      short[] b = canvas.checkpoints[barrel];
      b[1] = (short) spot[0];
      b[2] = (short) spot[1];
      // The car starts 14 pixels west of the barrel and moves 6 pixels east.
      moveTo(player, spot[0] - 14, spot[1]);
      player.velX = 6;
      player.velY = 0;
      player.currentSpeed = 60;
      player.nextX = player.posX + 6;
      assertTrue(canvas.collideWithPickups((byte) 0));
      // The hit halves the car's speed from 60 to 30 and its velX from 6 to 3.
      assertEquals(30, player.currentSpeed);
      assertEquals(3, player.velX);
      // Two pushes move the barrel 11 and then 10 pixels east, and it stays on the same row.
      canvas.movePickups();
      canvas.movePickups();
      assertEquals(spot[0] + 11 + 10, b[1]);
      assertEquals(spot[1], b[2]);
    });
  }

  @Test
  public void moneyAndBonusPickupsPayAndTheBonusesExpire() throws Exception {
    Phone.onDisplay(() -> {
      race(1, 1);
      int[] spot = openSpot();
      moveTo(player, spot[0], spot[1]);
      // The money slot is checkpointCount - 2 and the bonus slot is checkpointCount - 3.
      // Collecting either resets its kind to 0.
      short[] money = canvas.checkpoints[canvas.checkpointCount - 2];
      money[0] = 3;
      money[1] = (short) spot[0];
      money[2] = (short) spot[1];
      canvas.collideWithPickups((byte) 0);
      assertEquals(0, money[0]);
      assertTrue(player.pendingMoney >= 20 && player.pendingMoney <= 60);
      assertTrue(canvas.nextPickupTime > System.currentTimeMillis() + 4000);

      int maxSpeed = player.maxSpeed;
      int grip = player.grip;
      boolean[] seen = new boolean[4];
      // Repeats the bonus pickup, up to 400 times, until the canvas has given each of the four
      // timer kinds.
      for (int tries = 0; tries < 400 && !(seen[0] && seen[1] && seen[2] && seen[3]); tries++) {
        short[] bonus = canvas.checkpoints[canvas.checkpointCount - 3];
        bonus[0] = 4;
        bonus[1] = (short) spot[0];
        bonus[2] = (short) spot[1];
        canvas.collideWithPickups((byte) 0);
        assertEquals(0, bonus[0]);
        int kind = 0;
        // The kind just given is the first powerup timer that is nonzero.
        while (canvas.powerupTimers[kind] == 0) {
          kind++;
        }
        seen[kind] = true;
        assertEquals(kind == 1 ? GameData.trackPoints[2][3][3] : grip, player.grip);
        assertEquals(kind == 2 ? maxSpeed + canvas.powerupTimers[2] : maxSpeed, player.maxSpeed);
        // Back-dates the end time so that expireEffects clears the timer and restores max speed
        // and grip.
        canvas.powerupEnds[kind] = System.currentTimeMillis() - 1;
        canvas.expireEffects();
        assertEquals(0, canvas.powerupTimers[kind]);
        assertEquals(maxSpeed, player.maxSpeed);
        assertEquals(grip, player.grip);
      }
      assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
    });
  }

  @Test
  public void aRampLiftsTheCarOffItsEastEndAndTurnsItBackAtItsEastSide() throws Exception {
    Phone.onDisplay(() -> {
      race(1, 0);
      // the car moves by the time a frame took: one frame of the frame loop's pace, however busy the machine
      canvas.frameDelta = 62;
      // Uses the first pit area as a rectangle with x1, y1, x2, y2, and drives along its middle
      // row.
      int[] ramp = canvas.pitAreas[0];
      int y = (ramp[1] + ramp[3]) / 2;
      moveTo(player, ramp[0] - 6, y);
      player.heading = 64;
      player.currentSpeed = 150;
      player.velX = 9;
      player.throttle = 0;
      int onRamp = 0;
      int inAir = 0;
      for (int frame = 0; frame < 60; frame++) {
        canvas.updateCarPhysics((byte) 0);
        // While west of the east edge, the car is either still before the ramp or on it with ramp
        // 0.
        if (player.posX < ramp[2]) {
          assertTrue(player.posX < ramp[0] || player.ramp == 0);
          onRamp = player.jumpHeight;
        } else {
          inAir = Math.max(inAir, player.jumpHeight);
        }
      }
      // off the east end the car flies higher than the ramp lifted it
      assertTrue(onRamp > 0 && inAir > onRamp);
      // After 60 frames the car has landed, with no height and ramp -1.
      assertEquals(0, player.jumpHeight);
      assertEquals(-1, player.ramp);

      // Starts 6 pixels east of the ramp and moves west. One frame leaves posX unchanged and turns
      // velX positive.
      moveTo(player, ramp[2] + 6, y);
      player.heading = 192;
      player.currentSpeed = 150;
      player.velX = -9;
      canvas.updateCarPhysics((byte) 0);
      assertEquals(ramp[2] + 6, player.posX);
      assertTrue(player.velX > 0);
      assertEquals(0, player.jumpHeight);
      assertFalse(player.ramp == 0);
    });
  }
}
