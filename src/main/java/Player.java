/**
 * The hero's body: walking, jumping under gravity, the attack state and the hearts. The hero's
 * sprite is drawn and driven by the canvas.
 */
public final class Player extends Entity {
    /** 0 in play, 1 failed, 33 lost a life. */
    int state;
    /** Hearts: each hit costs one, and the last one costs a life. */
    int lives;
    int energy;
    int coins;
    boolean onGround;
    boolean onSlope;
    boolean jumping;
    boolean rising;
    int jumpProgress;
    int maxJumpHeight = 96;
    boolean facingLeft;
    /** The two-frame attack, and its wind-up frame. */
    boolean shooting;
    boolean shotWindup;
    /** A new attack starts once shotTimer has counted up to shotDelay. */
    int shotTimer;
    final int shotDelay;
    int velocityY;
    private int action;

    public Player(int width, int height, int shotDelay) {
        bounds.width = width;
        bounds.height = height;
        this.shotDelay = shotDelay;
        // setup reads shotDelay, so shotDelay is assigned first.
        setup(0);
    }

    /** Starts a level: the given state, full hearts, standing still and ready to attack. */
    public void setup(int state) {
        this.state = state;
        // Hearts go back to 3 on every setup. Coins, energy, facing, speed and place are kept.
        lives = 3;
        onGround = false;
        onSlope = false;
        jumping = false;
        rising = false;
        jumpProgress = 0;
        shooting = false;
        shotWindup = false;
        // The timer starts at its limit, so the first attack needs no wait.
        shotTimer = shotDelay;
        action = 0;
    }

    /** Places the hero where the level starts. */
    public void setStart(int x, int y) {
        setPosition(x, y);
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    /** One frame: the attack timer counts up to its delay. */
    public void step() {
        // It stops at shotDelay and never passes it: with a delay of 3 it reads 0, 1, 2, 3, 3.
        if (shotTimer < shotDelay) {
            shotTimer++;
        }
    }
}
