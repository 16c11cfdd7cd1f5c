/*
 * Holds the state of one racer (position, velocity, heading, upgrade levels, path and jump values,
 * race results) and draws it each frame. Drawing reads the camera, tile-map offsets, blink phase
 * and shared car sprite from the running RaceCanvas, which it reaches through the static
 * RagingThunder instance, so that instance must exist before draw is called.
 */
import javax.microedition.lcdui.Graphics;

public class Actor
    implements GameData
{

    public Actor()
    {
        lastHit = 0;
        tickCount = 0;
        posX = 0;
        pathIndex = 0;
        nextY = 0;
        posY = 0;
        currentSpeed = 0;
        damage = 0;
        deathTimer = 0;
        velY = 0;
        velX = 0;
        // New actors start with a speed cap of 200 and with heading and target heading both at 64,
        // so they begin aligned and have no initial turn to make.
        maxSpeed = 200;
        heading = 64;
        targetHeading = 64;
        typeId = 0;
        level = 0;
        kind = 0;
        facing = 0;
        label = (new StringBuffer()).append(GameData.labels[63]).append("_000").toString();
        visible = false;
        chargeTime = 0;
        grip = 2;
        mode = 0;
        engineLevel = 0;
        gearboxLevel = 0;
        tireLevel = 0;
        brakeLevel = 0;
        carModel = 0;
        // The knockout and pick-run levels start at 1, while their difficulties start at 0.
        knockoutLevel = 1;
        pickRunLevel = 1;
        pickRunDifficulty = 0;
        knockoutDifficulty = 0;
    }

    /**
     * The index selects the placement and the sprite row. The entry equal to the game's leadIndex
     * is drawn relative to the screen centre plus the camera offset. Every other entry is drawn at
     * its world position shifted by the tile map's scroll offset.
     */
    public void draw(Graphics graphics, byte index)
    {
        int frame = 0;
        // Heading is taken from this.heading plus 8, then folded into 0..255 once; values above 510 stay
        // above 255 and land in the frame-0 fallback below.
        int heading = this.heading + 8;
        int screenX;
        int screenY;
        if (index == getGame().leadIndex)
        {
            screenX = RaceCanvas.centerX + getGame().camOffsetX;
            screenY = RaceCanvas.centerY + getGame().camOffsetY;
        } else
        {
            screenX = posX + getGame().tileMap.offsetX;
            screenY = posY + getGame().tileMap.offsetY;
        }
        // Cars more than 24 pixels outside the screen are skipped. The bottom edge allows 22 extra
        // pixels, so a car just below the screen is still drawn.
        if (screenX <= -24)
            return;
        if (screenX >= RaceCanvas.screenWidth + 24)
            return;
        if (screenY > -24)
        {
            if (screenY < RaceCanvas.screenHeight + 24 + 22)
            {
                if (heading > 255)
                    heading -= 255;
                // Each band of 16 heading steps is one of 16 direction frames. For example,
                // heading 64 becomes 72 and then 72 >> 4 = 4.
                frame = heading >> 4;
                if (frame > 15)
                    frame = 0;
                // Any non-zero index uses the fixed row starting at frame 48; index 0 picks a
                // 16-frame row by carModel.
                if (index > 0)
                    frame += 48;
                else
                    frame += carModel * 16;
                // An actor that is not visible is drawn only while blinkFrame is 1, so it flickers
                // instead of vanishing.
                if (visible || !visible && getGame().blinkFrame == 1)
                {
                    // The black shadow rectangle is drawn only in a jump, once off the ramp,
                    // before the car so it sits underneath.
                    if (jumpHeight > 0 && ramp == -1)
                    {
                        graphics.setColor(0);
                        graphics.fillRect((screenX - 10), screenY - 4, 20, 8);
                    }
                    // The sprite's top-left corner is set 12 pixels left of and above the car's
                    // point, then lifted by jumpHeight, so a jumping car rises above its shadow.
                    getGame().carSprite.setPosition2(screenX - 12, (screenY - 12) - jumpHeight);
                    getGame().carSprite.setFrame(frame);
                    getGame().carSprite.paint(graphics);
                }
            }
        }
    }

    /**
     * Each call resolves the canvas through the static instance. If the MIDlet has quit and
     * cleared that instance, the call fails.
     */
    public RaceCanvas getGame()
    {
        return RagingThunder.instance.canvas;
    }

    int tickCount;
    int posX;
    int posY;
    int currentSpeed;
    short heading;
    short targetHeading;
    byte typeId;
    int speed;
    int velY;
    int nextY;
    int maxHitPoints;
    int damage;
    byte level;
    int velX;
    byte kind;
    int state;
    int mode;
    int maxSpeed;
    int sprite;
    byte facing;
    byte carModel;
    String label;
    int lastHit;
    int bounceCount;
    int frameCount = 0;
    int target;
    short[][] pathTiles;
    long lastCheckTime;
    int pathIndex;
    boolean visible;
    byte maneuver;
    byte moveDir;
    byte pickRunLevel;
    short targetTile;
    int deathTimer;
    boolean turning;
    short chargeTime;
    byte brakeLevel;
    byte grip;
    byte maneuverAimed;

    byte gearboxLevel;
    byte tireLevel;

    byte engineLevel;
    byte jumpPeak;
    byte ramp;
    byte pickRunDifficulty;
     byte pendingMoney;
    byte knockoutDifficulty;
    byte lapSection;
    byte knockoutLevel ;
    byte jumpHeight;
    int nextX;
    int targetSpeed;
    byte controlType;
    int throttle;
    int turnSpeed;
    byte laps;
    int targetVelX;
    int targetVelY;
    int money;
    byte finishMinutes;
    byte finishSeconds;
    byte finishTenths;
    int remainderX;
    int remainderY;
    int gripRemainder;
    int stuckCheckX;
    int stuckCheckY;
    byte lastManeuver;
    int lastPathIndex;
}
