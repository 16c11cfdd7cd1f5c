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
        hitPoints = 0;
        posY = 0;
        score = 0;
        damage = 0;
        deathTimer = 0;
        offsetY = 0;
        attackTimer = 0;
        range = 200;
        heading = 64;
        targetHeading = 64;
        typeId = 0;
        level = 0;
        kind = 0;
        facing = 0;
        label = (new StringBuffer()).append(GameData.labels[63]).append("_000").toString();
        visible = false;
        chargeTime = 0;
        team = 2;
        mode = 0;
        rage = 0;
        bossPhase = 0;
        stunned = 0;
        xp = 0;
        colorBase = 0;
        maxHealth = 1;
        multiplier = 1;
        blinkTimer = 0;
        lives = 0;
    }

    public void draw(Graphics graphics, byte index)
    {
        int frame = 0;
        int k = 0;
        // Heading is taken from this.heading plus 8, then folded into 0..255 once; values above 510 stay
        // above 255 and land in the frame-0 fallback below.
        int heading = this.heading + 8;
        int screenX;
        int screenY;
        if (index == getGame().leadIndex)
        {
            getGame();
            screenX = RaceCanvas.centerX + getGame().camOffsetX;
            getGame();
            screenY = RaceCanvas.centerY + getGame().camOffsetY;
        } else
        {
            screenX = posX + getGame().tileMap.offsetX;
            screenY = posY + getGame().tileMap.offsetY;
        }
        // Actors more than 24 pixels outside the screen are skipped; the bottom margin is 22
        // pixels wider to allow for the hover lift.
        if (screenX <= -24)
            return;
        getGame();
        if (screenX >= RaceCanvas.screenWidth + 24)
            return;
        if (screenY > -24)
        {
            getGame();
            if (screenY < RaceCanvas.screenHeight + 24 + 22)
            {
                if (heading > 255)
                    heading -= 255;
                // Sixteen directions of 16 units each, e.g. heading 200 gives frame 12.
                frame = heading >> 4;
                if (frame > 15)
                    frame = 0;
                // Any non-zero index uses the fixed row starting at frame 48; index 0 picks a
                // 16-frame row by colorBase.
                if (index > 0)
                    frame += 48;
                else
                    frame += colorBase * 16;
                // A hidden actor is drawn only on frames where blinkFrame is 1, which makes it
                // flash.
                if (visible || !visible && getGame().blinkFrame == 1)
                {
                    // The black shadow rectangle is drawn only when hovering with no target lock,
                    // before the car so it sits underneath.
                    if (hover > 0 && targetLock == -1)
                    {
                        graphics.setColor(0);
                        graphics.fillRect((screenX - 10), screenY - 4, 20, 8);
                    }
                    // The sprite is offset by 12 to centre a 24-pixel frame on the actor, and
                    // lifted by hover.
                    getGame().carSprite.setPosition2(screenX - 12, (screenY - 12) - hover);
                    getGame().carSprite.setFrame(frame);
                    getGame().carSprite.paint(graphics);
                }
            }
        }
    }

    public RaceCanvas getGame()
    {
        return RagingThunder.instance.canvas;
    }

    int tickCount;
    int posX;
    int posY;
    int score;
    short heading;
    short targetHeading;
    byte typeId;
    int speed;
    int offsetY;
    int hitPoints;
    int maxHitPoints;
    int damage;
    byte level;
    int attackTimer;
    byte kind;
    int state;
    int mode;
    int range;
    int sprite;
    byte facing;
    byte colorBase;
    String label;
    int lastHit;
    int bounceCount;
    int frameCount = 0;
    int target;
    short[][] pathTiles;
    long spawnTime;
    int pathIndex;
    boolean visible;
    byte shootDelay;
    byte moveDir;
    byte multiplier;
    short targetTile;
    int deathTimer;
    boolean isDead;
    short chargeTime;
    byte xp;
    byte team;
    byte armor;

    byte bossPhase;
    byte stunned;

    byte rage;
    byte fireRate;
    byte targetLock;
    byte blinkTimer;
     byte soundId;
    byte lives;
    byte speedBonus;
    byte maxHealth ;
    byte hover;
    int cooldown;
    int targetSpeed;
    byte controlType;
    int animFrame;
    int targetId;
    byte lifeBonus;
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
