/*
 * Plays one battle exchange as a frame-by-frame animation: the player's units run off, a wipe
 * image crosses the screen, they strike the enemy formation and damage digits rise, then the enemy
 * may answer the same way before control returns to the BattleView. The constructor loads the
 * shared digit sprites and frame image. setupPlayer and setupEnemy must both run before the first
 * draw, because they size the sprite arrays from each unit's hpPercent and load portraits and
 * terrain backgrounds. Each draw call paints the background, then drawState advances the integer
 * state from 0 to 13, and every transition goes through setState. State 13 flags the BattleView,
 * restores its previous mode and releases the loaded resources.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightScene {
    /**
     * Static layout size; screenHeight and screenWidth are initialised before the static block
     * runs, so the formation tables built there see 240.
     */
    static int screenHeight = 240;
    /**
     * Indexed by unit type 0 to 10; countHits divides hpPercent by the entry, so with hpPercent at
     * most 100, types with 20 show up to five figures, 33 up to three, and 100 one.
     */
    static final int[] hitDivisors = {20,20,20,20,20,33,33,33,100,100,20};
    Image frameImage;
    Image[] playerBgImages;
    Image[] enemyBgImages;
    Image passImage;
    Image playerPortrait;
    Image enemyPortrait;
    /**
     * Left edge of the wipe image; it starts at screenWidth and drawPass lowers it by passSpeed
     * each frame.
     */
    int passX;
    /**
     * Scene origin; its rest position is (0, 18), shakeScreen offsets it during a flash and
     * resetFlash restores it, and almost every draw position is relative to it.
     */
    int sceneY;
    int sceneX;
    int passSpeed;
    static int screenWidth = 240;
    private byte playerBgType;
    private byte enemyBgType;
    /**
     * Hit effect drawn over the enemies when the player strikes in state 5; enemySpark plays the
     * same role over the player's figures in state 11.
     */
    ResourceManager playerSpark;
    ResourceManager enemySpark;
    /**
     * Horizontal offsets of two copies of each background layer: 1 and 2 tile the upper layer, 3
     * and 4 the lower one, and each pair is kept a screen width apart so the scroll wraps without
     * a gap.
     */
    int bgScroll1;
    int bgScroll2;
    int bgScroll3;
    int bgScroll4;
    BattleView game;
    /**
     * Per-frame scroll speeds: A for the layer drawn above the ground line, B (twice as fast by
     * default) for the bottom layer.
     */
    int scrollStepA;
    int scrollStepB;
    Image bgImage;
    /**
     * Gap kept between the screen bottom and the upper background layer; it is also the depth
     * range of the formation rows and, doubled, sets the stop line for rising damage digits.
     */
    static int groundOffset;
    /**
     * Row r holds the x offsets for a formation of r + 1 figures; players add the offset to
     * sceneX, enemies subtract it from the right edge so the two sides mirror.
     */
    static final int[][] formationX;
    static final int[][] formationY;
    /**
     * Current step of the fight animation, 0 to 13; change it only through setState, which also
     * prepares the sprites for the new step.
     */
    int state;
    /**
     * Set when a post-strike countHits returns zero or less; it ends the fight after state 6 even
     * when hasNextRound is true.
     */
    boolean battleOver;
    ResourceManager[] playerSprites;
    ResourceManager[] enemySprites;
    /**
     * Damage values shown by the digit sprites in states 6 and 12; like hasNextRound, they are
     * read but not assigned in this class.
     */
    int playerDamage;
    int enemyDamage;
    boolean hasNextRound;
    /**
     * From getDirection on the unit type: 0 makes the attackers run across to the target, 1 skips
     * the run and waits on the spark instead.
     */
    int attackDir;
    int enemyAttackDir;
    int bgOffsetY;
    GameUnit playerInfo;
    GameUnit enemyInfo;
    ResourceManager[] numberSprites;
    /**
     * Pixels the scene origin moves per shake frame.
     */
    int shakeStep;
    /**
     * Extra vertical offset for the bottom background layer; it keeps its default of 0 within this
     * class.
     */
    int sideOffsetY;
    /**
     * While true, drawBackground shakes the scene and overlays a red or black fill each frame;
     * flashTimer counts those frames.
     */
    boolean flashing;
    int flashTimer;
    
    /**
     * Turns hpPercent into a figure count, rounding any remainder up except at exactly 100.
     * Examples: type 0 (divisor 20) at 45 gives 45 / 20 = 2 with remainder 5, so 3; hpPercent 0
     * gives 0.
     */
    private static int countHits(final GameUnit gameUnit) {
        final int n = gameUnit.hpPercent / FightScene.hitDivisors[gameUnit.type];
        int n2;
        // Exactly 100 keeps the bare quotient, so a type with divisor 33 at full health shows 100
        // / 33 = 3 figures rather than rounding its remainder of 1 up to 4.
        if (gameUnit.hpPercent == 100) {
            n2 = n;
        }
        else {
            n2 = n;
            if (gameUnit.hpPercent % FightScene.hitDivisors[gameUnit.type] > 0) {
                n2 = n + 1;
            }
        }
        System.out.println("num=" + n2);
        return n2;
    }
    
    /**
     * Builds a hit-effect sprite for a unit type; each type 0 to 10 gets its own instance loaded
     * from the same spark files, and any other value returns null.
     */
    private static ResourceManager createSparkSprite(final int n) {
        ResourceManager resourceManager = null;
        switch (n) {
            case 0:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 1:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 2:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 3:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 4:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 5:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 6:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 7:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 8:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 9:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
            case 10:
                resourceManager = new ResourceManager("/fight/spark.sprite", "/fight/spark.png");
                break;
        }
        return resourceManager;
    }
    
    /**
     * Starts the hit flash; zeroing the timer makes shakeScreen begin at its first pattern step, n
     * = 0.
     */
    private void startFlash() {
        this.flashing = true;
        this.flashTimer = 0;
    }
    
    // Positions the two digit sprites (units, then tens to the left) for a damage number.
    private void drawNumber(final int n, final int n2, final int n3) {
        // Only two digits are shown: damage 37 sets frame 7 on sprite 0 at x and frame 3 on sprite
        // 1 one digit-width to its left, and a single-digit value shows a leading 0.
        this.numberSprites[0].setFrame((byte)(n % 10));
        this.numberSprites[1].setFrame((byte)(n / 10));
        this.numberSprites[0].setPosition(n2, n3);
        this.numberSprites[1].setPosition(n2 - this.numberSprites[1].getWidth(), n3);
    }
    
    /**
     * Maps a unit type to an attack direction: types 1, 2, 3 and 7 give 1, while types 0, 4, 5, 6
     * and every other value give 0.
     */
    private static int getDirection(final int n) {
        int n2 = 0;
        switch (n) {
            case 0:
                n2 = 0;
                break;
            case 1:
            case 2:
            case 3:
                n2 = 1;
                break;
            case 4:
            case 5:
            case 6:
                n2 = 0;
                break;
            case 7:
                n2 = 1;
                break;
        }
        return n2;
    }
    
    /**
     * Ends the flash and puts the origin back to (0, 18), undoing whatever offset the last shake
     * frame left; states 6 and 12 call it so the damage digits are placed against the rest origin.
     */
    private void resetFlash() {
        this.flashing = false;
        this.flashTimer = 0;
        this.sceneX = 0;
        this.sceneY =  18;
    }
    
    // Draws and advances the fight animation for the current state.
    private void drawState(final Graphics graphics) {
        // Each case draws the sprites for its step, advances their animation with update, and
        // checks one exit condition that calls setState; most checks read only element 0 of a
        // sprite array, so the first figure paces the whole formation.
        switch (this.state) {
            case 0:
                // States 0 and 1 play the player's opening animations to the end; state 0 uses
                // whatever animation the sprites were created with, since nothing here calls
                // setState(0).
                for (int i = 0; i < this.playerSprites.length; ++i) {
                    this.playerSprites[i].draw(graphics);
                    this.playerSprites[i].update();
                }
                if (this.playerSprites[0].finished) {
                    this.setState(1);
                }
                break;
            case 1:
                for (int j = 0; j < this.playerSprites.length; ++j) {
                    this.playerSprites[j].draw(graphics);
                    this.playerSprites[j].update();
                }
                if (this.playerSprites[0].finished) {
                    this.setState(2);
                }
                break;
            case 2:
                // Run off screen at 8 pixels per frame, rightwards for direction 0 and leftwards
                // for 1, until the first figure's x passes either edge (above 240 or below 0).
                for (int k = 0; k < this.playerSprites.length; ++k) {
                    this.playerSprites[k].draw(graphics);
                    this.playerSprites[k].update();
                    if (this.attackDir == 0) {
                        this.playerSprites[k].move(8, 0);
                    }
                    else if (this.attackDir == 1) {
                        this.playerSprites[k].move(-8, 0);
                    }
                }
                if (this.playerSprites[0].getX() > this.screenWidth || this.playerSprites[0].getX() < 0) {
                    this.setState(3);
                    break;
                }
                break;
            case 3:
                // Wipe transition; the step ends once the image's right edge has passed x = 0.
                this.drawPass(graphics);
                if (this.passX + this.passImage.getWidth() < 0) {
                    this.setState(4);
                    break;
                }
                break;
            case 4:
                // setState(4) placed the player's figures one screen to the left; with direction 0
                // they run in at 8 pixels a frame until the first reaches mid-screen (x >= 120),
                // while direction 1 draws no player figures and moves on at once.
                for (int l = 0; l < this.playerSprites.length; ++l) {
                    if (this.attackDir == 0) {
                        this.playerSprites[l].draw(graphics);
                        this.playerSprites[l].update();
                        this.playerSprites[l].move(8, 0);
                    }
                }
                for (int n = 0; n < this.enemySprites.length; ++n) {
                    this.enemySprites[n].setSpeed(2);
                    this.enemySprites[n].draw(graphics);
                    this.enemySprites[n].update();
                }
                if (this.attackDir == 0 && this.playerSprites[0].getX() >= this.screenWidth / 2) {
                    this.setState(5);
                    break;
                }
                if (this.attackDir == 1) {
                    this.setState(5);
                    break;
                }
                break;
            case 5:
                for (int n2 = 0; n2 < this.playerSprites.length; ++n2) {
                    if (this.attackDir == 0) {
                        this.playerSprites[n2].draw(graphics);
                        this.playerSprites[n2].update();
                    }
                }
                // One spark sprite is re-centred over each enemy in turn, then drawn and updated
                // inside the loop, so with three enemies it is drawn three times and advanced
                // three animation steps per draw call.
                for (int n3 = 0; n3 < this.enemySprites.length; ++n3) {
                    this.enemySprites[n3].setSpeed(2);
                    this.enemySprites[n3].draw(graphics);
                    this.enemySprites[n3].update();
                    this.playerSpark.setPosition(this.enemySprites[n3].getX() + this.enemySprites[n3].getWidth() / 2 - this.playerSpark.getWidth() / 2, this.enemySprites[n3].getY() + this.enemySprites[n3].getHeight() / 2 - this.playerSpark.getHeight() / 2);
                    this.playerSpark.draw(graphics);
                    this.playerSpark.update();
                }
                // Direction 0 waits for the first player figure's attack animation to end;
                // direction 1, whose figures are not on screen, waits for the spark instead.
                if (this.attackDir == 0 && this.playerSprites[0].finished) {
                    this.setState(6);
                    break;
                }
                if (this.attackDir == 1 && this.playerSpark.finished) {
                    this.setState(6);
                    break;
                }
                break;
            case 6:
                for (int n4 = 0; n4 < this.playerSprites.length; ++n4) {
                    if (this.attackDir == 0) {
                        this.playerSprites[n4].draw(graphics);
                        this.playerSprites[n4].update();
                    }
                }
                // Enemies are drawn without update while the digits rise, so their poses hold
                // until the numbers finish.
                for (int n5 = 0; n5 < this.enemySprites.length; ++n5) {
                    this.enemySprites[n5].setSpeed(2);
                    this.enemySprites[n5].draw(graphics);
                }
                // Once the digits are done the enemy counter-attacks only if a next round is
                // allowed and the battle is not over; otherwise the fight ends through state 13.
                if (this.animateNumbers(graphics)) {
                    if (this.hasNextRound && !this.battleOver) {
                        this.setState(7);
                        break;
                    }
                    this.setState(13);
                    break;
                }
                break;
            case 7:
                for (int n6 = 0; n6 < this.enemySprites.length; ++n6) {
                    this.enemySprites[n6].setSpeed(2);
                    this.enemySprites[n6].draw(graphics);
                    this.enemySprites[n6].update();
                }
                if (this.enemySprites[0].finished) {
                    this.setState(8);
                    break;
                }
                break;
            case 8:
                // Mirror of state 2 for the enemy: 8 pixels a frame leftwards for direction 0,
                // rightwards for 1; direction 0 waits until the first figure is past x = 0,
                // direction 1 moves on after one frame.
                for (int n7 = 0; n7 < this.enemySprites.length; ++n7) {
                    this.enemySprites[n7].setSpeed(2);
                    this.enemySprites[n7].draw(graphics);
                    this.enemySprites[n7].update();
                    if (this.enemyAttackDir == 0) {
                        this.enemySprites[n7].move(-8, 0);
                    }
                    else {
                        this.enemySprites[n7].move(8, 0);
                    }
                }
                if (this.enemyAttackDir == 0 && this.enemySprites[0].getX() < 0) {
                    this.setState(9);
                    break;
                }
                if (this.enemyAttackDir == 1) {
                    this.setState(9);
                    break;
                }
                break;
            case 9:
                // Second wipe; setState(9) reset passX to the screen width, so the image slides in
                // from the right edge again.
                this.drawPass(graphics);
                if (this.passX + this.passImage.getWidth() < 0) {
                    this.setState(10);
                    break;
                }
                break;
            case 10:
                // The player's figures stand at their formation while, for direction 0, the enemy
                // runs in from beyond the right edge until its first figure's x is at most 120
                // plus its own width; direction 1 skips the run.
                for (int n8 = 0; n8 < this.playerSprites.length; ++n8) {
                    this.playerSprites[n8].draw(graphics);
                    this.playerSprites[n8].update();
                }
                if (this.enemyAttackDir == 0) {
                    for (int n9 = 0; n9 < this.enemySprites.length; ++n9) {
                        this.enemySprites[n9].setSpeed(2);
                        this.enemySprites[n9].draw(graphics);
                        this.enemySprites[n9].update();
                        this.enemySprites[n9].move(-8, 0);
                    }
                }
                if (this.enemyAttackDir == 0 && this.enemySprites[0].getX() <= this.screenWidth / 2 + this.enemySprites[0].getWidth()) {
                    this.setState(11);
                    break;
                }
                if (this.enemyAttackDir == 1) {
                    this.setState(11);
                    break;
                }
                break;
            case 11:
                // The enemy spark is re-centred on each player figure in turn, the same
                // shared-sprite pattern as state 5.
                for (int n10 = 0; n10 < this.playerSprites.length; ++n10) {
                    this.playerSprites[n10].draw(graphics);
                    this.playerSprites[n10].update();
                    this.enemySpark.setPosition(this.playerSprites[n10].getX() + this.playerSprites[n10].getWidth() / 2 - this.enemySpark.getWidth() / 2, this.playerSprites[n10].getY() + this.playerSprites[n10].getHeight() / 2 - this.enemySpark.getHeight() / 2);
                    this.enemySpark.draw(graphics);
                    this.enemySpark.update();
                }
                if (this.enemyAttackDir == 0) {
                    for (int n11 = 0; n11 < this.enemySprites.length; ++n11) {
                        this.enemySprites[n11].setSpeed(2);
                        this.enemySprites[n11].draw(graphics);
                        this.enemySprites[n11].update();
                    }
                }
                if (this.enemyAttackDir == 0 && this.enemySprites[0].finished) {
                    this.setState(12);
                    break;
                }
                if (this.enemyAttackDir == 1 && this.enemySpark.finished) {
                    this.setState(12);
                    break;
                }
                break;
            case 12:
                // Player figures are drawn without update, holding their hit or die pose while the
                // enemy's damage rises.
                for (int n12 = 0; n12 < this.playerSprites.length; ++n12) {
                    this.playerSprites[n12].draw(graphics);
                }
                if (this.enemyAttackDir == 0) {
                    for (int n13 = 0; n13 < this.enemySprites.length; ++n13) {
                        this.enemySprites[n13].setSpeed(2);
                        this.enemySprites[n13].draw(graphics);
                        this.enemySprites[n13].update();
                    }
                }
                // After the counter-attack the fight always ends, whatever hasNextRound says.
                if (this.animateNumbers(graphics)) {
                    this.setState(13);
                    break;
                }
                break;
        }
    }
    
    /**
     * Frees sprite resources through ResourceManager.free and drops every image, sprite array and
     * unit reference; setState's final case calls it after handing control back to the BattleView.
     */
    private void release() {
        for (int i = 0; i < this.playerSprites.length; ++i) {
            ResourceManager.free();
        }
        this.playerSprites = null;
        for (int j = 0; j < this.enemySprites.length; ++j) {
            ResourceManager.free();
        }
        this.enemySprites = null;
        for (int k = 0; k < this.numberSprites.length; ++k) {
            ResourceManager.free();
        }
        this.numberSprites = null;
        ResourceManager.free();
        ResourceManager.free();
        this.bgImage = null;
        this.playerBgImages = null;
        this.enemyBgImages = null;
        this.playerInfo = null;
        this.enemyInfo = null;
        this.frameImage = null;
        this.playerPortrait = null;
        this.enemyPortrait = null;
    }
    
    static {
        // groundOffset must be set before formationY is built, because its rows are fractions of
        // it. With screenWidth 240 and groundOffset 90, a three-figure formation gets x offsets
        // 80, 40, 80 and y offsets 30, 45, 60.
        groundOffset = 90;
        formationX = new int[][] { { FightScene.screenWidth / 3 }, { FightScene.screenWidth / 4, FightScene.screenWidth / 4 }, { FightScene.screenWidth * 2 / 6, FightScene.screenWidth / 6, FightScene.screenWidth * 2 / 6 }, { FightScene.screenWidth / 8, FightScene.screenWidth * 3 / 8, FightScene.screenWidth / 8, FightScene.screenWidth * 3 / 8 }, { FightScene.screenWidth * 3 / 9, FightScene.screenWidth / 9, FightScene.screenWidth * 2 / 9, FightScene.screenWidth * 3 / 9, FightScene.screenWidth / 9 } };
        formationY = new int[][] { { FightScene.groundOffset / 2 }, { FightScene.groundOffset / 3, FightScene.groundOffset * 2 / 3 }, { FightScene.groundOffset / 3, FightScene.groundOffset / 2, FightScene.groundOffset * 2 / 3 }, { FightScene.groundOffset / 3, FightScene.groundOffset / 3, FightScene.groundOffset * 2 / 3, FightScene.groundOffset * 2 / 3 }, { FightScene.groundOffset / 3, FightScene.groundOffset / 3, FightScene.groundOffset / 2, FightScene.groundOffset * 2 / 3, FightScene.groundOffset * 2 / 3 } };
    }
    
    /**
     * Picks one of four background sets from the terrain code: 3-4 give set 1, 5-6 set 2, 7-9 set
     * 3, and anything else set 0, so terrain 6 loads bf_2_0.png and bf_2_1.png. The plain backdrop
     * is loaded only once and shared with loadEnemyBackground; a failed load prints the stack
     * trace and leaves the slot as it was.
     */
    private void loadPlayerBackground(final int n) {
        int n2 = 0;
        switch (n) {
            case 3:
            case 4:
                n2 = 1;
                break;
            case 5:
            case 6:
                n2 = 2;
                break;
            case 7:
            case 8:
            case 9:
                n2 = 3;
                break;
            default:
                n2 = 0;
                break;
        }
        try {
            if (this.bgImage == null) {
                this.bgImage = Image.createImage("/fight/bf_0.png");
            }
            this.playerBgImages[0] = Image.createImage("/fight/bf_" + n2 + "_0.png");
            this.playerBgImages[1] = Image.createImage("/fight/bf_" + n2 + "_1.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    // Moves the damage digits upward; returns true once they have risen far enough.
    private boolean animateNumbers(final Graphics graphics) {
        // The digits keep rising while sprite 0's y is at least sceneY + 240 - 180, which is 78 at
        // the rest origin. Example: digits placed at y 138 are drawn at 138, 130, ..., 82 (eight
        // frames), and the call at y 74 returns true without drawing them.
        boolean done = true;
        if (this.numberSprites[0].getY() >= this.sceneY + 240 - FightScene.groundOffset * 2) {
            this.numberSprites[0].draw(graphics);
            this.numberSprites[1].draw(graphics);
            this.numberSprites[0].update();
            this.numberSprites[1].update();
            this.numberSprites[0].move(0, -8);
            this.numberSprites[1].move(0, -8);
            done = false;
        }
        return done;
    }
    
    /**
     * Same terrain-to-set mapping as loadPlayerBackground, but it fills enemyBgImages, which
     * drawBackground uses from state 4 onward.
     */
    private void loadEnemyBackground(final int n) {
        int n2 = 0;
        switch (n) {
            case 3:
            case 4:
                n2 = 1;
                break;
            case 5:
            case 6:
                n2 = 2;
                break;
            case 7:
            case 8:
            case 9:
                n2 = 3;
                break;
            default:
                n2 = 0;
                break;
        }
        try {
            if (this.bgImage == null) {
                this.bgImage = Image.createImage("/fight/bf_0.png");
            }
            this.enemyBgImages[0] = Image.createImage("/fight/bf_" + n2 + "_0.png");
            this.enemyBgImages[1] = Image.createImage("/fight/bf_" + n2 + "_1.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Moves the wipe left by passSpeed before drawing, then fills black from its right edge past
     * the screen so everything behind the wipe is hidden. With passX starting at 240 and speed 36,
     * the left edge sits at 204, 168, 132 and so on in successive frames.
     */
    private void drawPass(final Graphics graphics) {
        this.passX -= this.passSpeed;
        graphics.drawImage(this.passImage, this.passX, this.sceneY, 0);
        graphics.setColor(0);
        graphics.fillRect(this.passX + this.passImage.getWidth(), this.sceneY, this.screenWidth - this.passX, this.passImage.getHeight());
    }
    
    /**
     * Every branch stores the new state and prepares it: animations, positions, images or the
     * flash. Any value outside 0 to 12 ends the fight.
     */
    private void setState(final int state) {
        switch (state) {
            case 0:
                this.state = 0;
                break;
            case 1:
                this.state = 1;
                for (int i = 0; i < this.playerSprites.length; ++i) {
                    this.playerSprites[i].setAnimation(1, false);
                }
                break;
            case 2:
                this.state = 2;
                for (int j = 0; j < this.playerSprites.length; ++j) {
                    this.playerSprites[j].setAnimation(2);
                }
                break;
            case 3:
                this.state = 3;
                // State 3 does not reset passX, so the first wipe starts from the constructor's
                // value of screenWidth.
                try {
                    this.passImage = Image.createImage("/fight/pass.png");
                    break;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    break;
                }
            case 4:
                this.state = 4;
                // The wipe image is dropped once it has crossed; state 9 loads it again.
                this.passImage = null;
                for (int k = 0; k < this.playerSprites.length; ++k) {
                    if (this.playerSprites[k].isActive()) {
                        this.playerSprites[k].setAnimation(2);
                        // Player figures start one screen width left of their formation spots so
                        // state 4 can run them in, while enemies take their mirrored spots.
                        // Example with three figures: the middle player starts at x = -240 + 40 =
                        // -200, the middle enemy at 240 - 40 = 200, both at y = 18 + 120 + 45 =
                        // 183.
                        this.playerSprites[k].setPosition(this.sceneX - this.screenWidth + FightScene.formationX[this.playerSprites.length - 1][k], this.sceneY + 120 + FightScene.formationY[this.playerSprites.length - 1][k]);
                    }
                }
                for (int l = 0; l < this.enemySprites.length; ++l) {
                    if (this.enemySprites[l].isActive()) {
                        this.enemySprites[l].setAnimation(0);
                        this.enemySprites[l].setPosition(this.sceneX + this.screenWidth - FightScene.formationX[this.enemySprites.length - 1][l], this.sceneY + 120 + FightScene.formationY[this.enemySprites.length - 1][l]);
                    }
                }
                break;
            case 5:
                this.state = 5;
                // Flash and shake start as the blow lands; enemies play their hit animation once
                // and players their attack.
                this.startFlash();
                for (int n = 0; n < this.playerSprites.length; ++n) {
                    this.playerSprites[n].setAnimation(3, false);
                }
                for (int n2 = 0; n2 < this.enemySprites.length; ++n2) {
                    this.enemySprites[n2].setAnimation(4, false);
                }
                // This starting position is replaced every frame in state 5, where drawState
                // re-centres the spark on each enemy in turn.
                this.playerSpark.setPosition(this.sceneX + this.enemySprites[0].getX() + this.screenWidth - 1 - this.enemySprites[0].getX() - 1, this.sceneY + this.enemySprites[0].getY());
                if (this.attackDir == 1) {
                    // With direction 1 the spark is hidden, while state 5 still waits on its
                    // finished flag.
                    this.playerSpark.setVisible(false);
                    break;
                }
                break;
            case 6:
                this.state = 6;
                this.resetFlash();
                for (int n3 = 0; n3 < this.playerSprites.length; ++n3) {
                    this.playerSprites[n3].setAnimation(0);
                }
                // The figure count is recomputed from enemyInfo.hpPercent at this point; figures
                // at index hits or above switch to the die animation 5, so five enemy figures with
                // hits 3 make indices 3 and 4 play it.
                final int hits = countHits(this.enemyInfo);
                if (hits <= 0) {
                    this.battleOver = true;
                }
                for (int n4 = 0; n4 < this.enemySprites.length; ++n4) {
                    this.enemySprites[n4].setAnimation(4);
                    if (n4 > hits - 1) {
                        System.out.println("knum=" + hits + ":die_id=" + n4);
                        this.enemySprites[n4].setAnimation(5);
                    }
                }
                // The digits go halfway between the first enemy's x and the right edge, x + 120 -
                // x / 2, so a first enemy at 160 puts the units digit at 200.
                this.drawNumber(this.playerDamage, this.enemySprites[0].getX() + this.screenWidth / 2 - this.enemySprites[0].getX() / 2, this.enemySprites[0].getY());
                break;
            case 7:
                this.state = 7;
                // Enemy figures return to their formation to wind up; any index beyond the current
                // count is switched to the die animation and deactivated, so states 8 and 10,
                // which check isActive, skip it.
                for (int n5 = 0; n5 < this.enemySprites.length; ++n5) {
                    if (this.enemySprites[n5].isActive()) {
                        this.enemySprites[n5].setAnimation(1, false);
                        this.enemySprites[n5].setPosition(this.sceneX + this.screenWidth - FightScene.formationX[this.enemySprites.length - 1][n5], this.sceneY + 120 + FightScene.formationY[this.enemySprites.length - 1][n5]);
                    }
                    if (n5 > countHits(this.enemyInfo) - 1) {
                        this.enemySprites[n5].setAnimation(5);
                        this.enemySprites[n5].setActive(false);
                    }
                }
                break;
            case 8:
                this.state = 8;
                for (int n6 = 0; n6 < this.enemySprites.length; ++n6) {
                    if (this.enemySprites[n6].isActive()) {
                        this.enemySprites[n6].setAnimation(2);
                    }
                }
                break;
            case 9:
                this.state = 9;
                try {
                    this.passImage = Image.createImage("/fight/pass.png");
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                }
                // Unlike state 3, this resets the wipe so it restarts from the right edge.
                this.passX = this.screenWidth;
                break;
            case 10:
                this.state = 10;
                this.passImage = null;
                for (int n7 = 0; n7 < this.playerSprites.length; ++n7) {
                    if (this.playerSprites[n7].isActive()) {
                        this.playerSprites[n7].setAnimation(0);
                        // Players go back to their formation spots, while enemies start past the
                        // right edge at sceneX + 240 plus their offset, ready to run in during
                        // state 10.
                        this.playerSprites[n7].setPosition(this.sceneX + FightScene.formationX[this.playerSprites.length - 1][n7], this.sceneY + 120 + FightScene.formationY[this.playerSprites.length - 1][n7]);
                    }
                }
                for (int n8 = 0; n8 < this.enemySprites.length; ++n8) {
                    if (this.enemySprites[n8].isActive()) {
                        this.enemySprites[n8].setAnimation(2);
                        this.enemySprites[n8].setPosition(this.sceneX + this.screenWidth + FightScene.formationX[this.enemySprites.length - 1][n8], this.sceneY + 120 + FightScene.formationY[this.enemySprites.length - 1][n8]);
                    }
                }
                break;
            case 11:
                this.state = 11;
                this.startFlash();
                for (int n9 = 0; n9 < this.playerSprites.length; ++n9) {
                    this.playerSprites[n9].setAnimation(4, false);
                }
                for (int n10 = 0; n10 < this.enemySprites.length; ++n10) {
                    this.enemySprites[n10].setAnimation(3, false);
                }
                // Only a seed position: drawState re-centres the enemy spark on each player figure
                // every frame of state 11.
                this.enemySpark.setPosition(this.sceneX + this.playerSprites[0].getX() - this.playerSprites[0].getX() / 2, this.sceneY + this.playerSprites[0].getY());
                if (this.enemyAttackDir == 1) {
                    this.enemySpark.setVisible(false);
                    break;
                }
                break;
            case 12:
                this.state = 12;
                this.resetFlash();
                for (int n11 = 0; n11 < this.enemySprites.length; ++n11) {
                    this.enemySprites[n11].setAnimation(0);
                }
                // Mirror of state 6 for the player's side, counting from playerInfo.hpPercent.
                final int hits2 = countHits(this.playerInfo);
                if (hits2 <= 0) {
                    this.battleOver = true;
                }
                for (int n12 = 0; n12 < this.playerSprites.length; ++n12) {
                    this.playerSprites[n12].setAnimation(4);
                    if (n12 > hits2 - 1) {
                        System.out.println("knum=" + hits2 + ":die_id=" + n12);
                        this.playerSprites[n12].setAnimation(5);
                    }
                }
                // The digits sit at half the first player figure's x, so a figure at 80 puts the
                // units digit at 40.
                this.drawNumber(this.enemyDamage, this.playerSprites[0].getX() - this.playerSprites[0].getX() / 2, this.playerSprites[0].getY());
                break;
            default:
                // State 13 or any unlisted value ends the fight: the BattleView is flagged and
                // returned to its previous mode, then resources are released.
                this.game.fightFinished = true;
                this.game.mode = this.game.previousMode;
                this.state = 13;
                this.release();
                break;
        }
    }
    
    /**
     * Draws the backdrop, then two tiled layers; the upper layer's bottom edge sits at sceneY +
     * 240 - 90 + bgOffsetY (183 at rest) and the lower layer's at sceneY + 240 + sideOffsetY.
     */
    private void drawBackground(final Graphics graphics) {
        graphics.drawImage(this.bgImage, this.sceneX, this.sceneY, 0);
        switch (this.state) {
            // While the player runs and wipes (states 2-3) the upper layer moves right by
            // scrollStepA and the lower one left by scrollStepB; states 8-9 reverse both, and
            // every other state holds still.
            case 2:
            case 3:
                this.bgScroll1 += this.scrollStepA;
                this.bgScroll2 += this.scrollStepA;
                this.bgScroll3 -= this.scrollStepB;
                this.bgScroll4 -= this.scrollStepB;
                // Wrap rule: a copy that reaches one screen width jumps back to minus one width,
                // just as its partner arrives. Example: bgScroll1 goes 0, 4, ..., 240 over 60
                // frames and becomes -240, while bgScroll2 has gone from -240 to 0.
                if (this.bgScroll1 >= this.screenWidth) {
                    this.bgScroll1 = -this.screenWidth;
                }
                if (this.bgScroll2 >= this.screenWidth) {
                    this.bgScroll2 = -this.screenWidth;
                }
                if (this.bgScroll3 <= -this.screenWidth) {
                    this.bgScroll3 = this.screenWidth;
                }
                if (this.bgScroll4 <= -this.screenWidth) {
                    this.bgScroll4 = this.screenWidth;
                    break;
                }
                break;
            case 8:
            case 9:
                this.bgScroll1 -= this.scrollStepA;
                this.bgScroll2 -= this.scrollStepA;
                this.bgScroll3 += this.scrollStepB;
                this.bgScroll4 += this.scrollStepB;
                if (this.bgScroll3 >= this.screenWidth) {
                    this.bgScroll3 = -this.screenWidth;
                }
                if (this.bgScroll4 >= this.screenWidth) {
                    this.bgScroll4 = -this.screenWidth;
                }
                if (this.bgScroll1 <= -this.screenWidth) {
                    this.bgScroll1 = this.screenWidth;
                }
                if (this.bgScroll2 <= -this.screenWidth) {
                    this.bgScroll2 = this.screenWidth;
                    break;
                }
                break;
        }
        Image image;
        // Before state 4 the player's terrain is shown; from state 4, which begins after the first
        // wipe, the enemy's terrain is drawn.
        if (this.state < 4) {
            final Image image2 = this.playerBgImages[0];
            graphics.drawImage(image2, this.sceneX + this.bgScroll1, this.sceneY + this.screenHeight - FightScene.groundOffset - image2.getHeight() + this.bgOffsetY, 0);
            final Image image3 = this.playerBgImages[0];
            graphics.drawImage(image3, this.sceneX + this.bgScroll2, this.sceneY + this.screenHeight - FightScene.groundOffset - image3.getHeight() + this.bgOffsetY, 0);
            // The flash is painted between the upper and lower layers, and drawState draws the
            // sprites afterwards, so both appear over it. shakeScreen gets flashTimer % 16 before
            // the increment, and the fill is red (0xFF0000) when the incremented count is even and
            // black when it is odd.
            if (this.flashing) {
                this.shakeScreen(this.flashTimer % 16);
                if (++this.flashTimer % 2 == 0) {
                    graphics.setColor(16711680);
                }
                else {
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, this.screenWidth, 320);
            }
            final Image image4 = this.playerBgImages[1];
            graphics.drawImage(image4, this.sceneX + this.bgScroll3, this.sceneY + this.screenHeight - image4.getHeight() + this.sideOffsetY, 0);
            image = this.playerBgImages[1];
        }
        else {
            final Image image5 = this.enemyBgImages[0];
            graphics.drawImage(image5, this.sceneX + this.bgScroll1, this.sceneY + this.screenHeight - FightScene.groundOffset - image5.getHeight() + this.bgOffsetY, 0);
            final Image image6 = this.enemyBgImages[0];
            graphics.drawImage(image6, this.sceneX + this.bgScroll2, this.sceneY + this.screenHeight - FightScene.groundOffset - image6.getHeight() + this.bgOffsetY, 0);
            if (this.flashing) {
                this.shakeScreen(this.flashTimer % 16);
                if (++this.flashTimer % 2 == 0) {
                    graphics.setColor(16711680);
                }
                else {
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, this.screenWidth, 320);
            }
            final Image image7 = this.enemyBgImages[1];
            graphics.drawImage(image7, this.sceneX + this.bgScroll3, this.sceneY + this.screenHeight - image7.getHeight() + this.sideOffsetY, 0);
            image = this.enemyBgImages[1];
        }
        graphics.drawImage(image, this.sceneX + this.bgScroll4, this.sceneY + this.screenHeight - image.getHeight() + this.sideOffsetY, 0);
    }
    
    // Offsets the scene for one shake frame; odd frames restore the origin.
    private void shakeScreen(final int n) {
        // n runs from 0 to 15: the first eight values shift along one axis (left, right, down, up)
        // and the next eight diagonally, with each even step followed by an odd one that snaps
        // back, so offsets never build up. Example: n = 10 gives n % 8 = 2 and moves the origin to
        // (8, 26).
        if (n < 8) {
            if (n == 0) {
                this.sceneX -= this.shakeStep;
            }
            else if (n == 2) {
                this.sceneX += this.shakeStep;
            }
            else if (n == 4) {
                this.sceneY += this.shakeStep;
            }
            else if (n == 6) {
                this.sceneY -= this.shakeStep;
            }
            else {
                this.sceneX = 0;
                this.sceneY =  18;
            }
        }
        else {
            final int n2 = n % 8;
            if (n2 == 0) {
                this.sceneX -= this.shakeStep;
                this.sceneY -= this.shakeStep;
            }
            else if (n2 == 2) {
                this.sceneX += this.shakeStep;
                this.sceneY += this.shakeStep;
            }
            else if (n2 == 4) {
                this.sceneX -= this.shakeStep;
                this.sceneY += this.shakeStep;
            }
            else if (n2 == 6) {
                this.sceneX += this.shakeStep;
                this.sceneY -= this.shakeStep;
            }
            else {
                this.sceneX = 0;
                this.sceneY =  18;
            }
        }
    }

    /**
     * Builds the player's side: one sprite per figure from countHits, each at its spot in
     * formation row hits - 1, plus the portrait, spark, attack direction and the terrain
     * background under the unit's cell. An exception while creating one sprite is caught, leaving
     * that slot null, and the loop goes on.
     */
    public final void setupPlayer(final BattleView game, final GameUnit playerInfo) {
        this.playerInfo = playerInfo;
        final int hits = countHits(playerInfo);
        this.playerSprites = new ResourceManager[hits];
    
        final byte type = playerInfo.type;
        try {
        	if(type != 9) {
        		this.playerPortrait = Image.createImage("/fight/h" + playerInfo.type + ".png");
        	}
        	if(type == 9) {
        		// Type 9 takes a second digit from sideLevel - 1. Example: sideLevel 2 loads
        		// /fight/h91.png and, below, b91.sprite/b91.png.
        		this.playerPortrait = Image.createImage("/fight/h" + playerInfo.type +""+(playerInfo.sideLevel-1) + ".png");
        	}
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        
        for (int i = 0; i < this.playerSprites.length; ++i) {
        	try {
            	if(playerInfo.type != 9) {
                    this.playerSprites[i] = new ResourceManager("/fight/b" + playerInfo.type + ".sprite", "/fight/b" + playerInfo.type + ".png");
            	}else {
        			this.playerSprites[i] = new ResourceManager("/fight/b" + playerInfo.type+""+(playerInfo.sideLevel-1) + ".sprite", "/fight/b" + playerInfo.type+""+(playerInfo.sideLevel-1) + ".png");
        		}
            	
                // Example: with two figures, row 1 gives x offsets 60 and 60 and y offsets 30 and
                // 60, so at rest they stand at (60, 168) and (60, 198).
                this.playerSprites[i].setPosition(this.sceneX + FightScene.formationX[hits - 1][i], this.sceneY + 120 + FightScene.formationY[hits - 1][i]);
        	} catch (Exception e) {
        		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!");
        	}
        }
        this.playerSpark = createSparkSprite(playerInfo.type);
        this.playerSpark.setVisible(true);
        this.attackDir = getDirection(playerInfo.type);
        // The background set comes from the terrain at the unit's map cell, looked up through
        // BattleView.terrainAt.
        this.playerBgType = game.terrainAt(playerInfo.cellX, playerInfo.cellY);
        this.loadPlayerBackground(this.playerBgType);
    }

    /**
     * Per-frame entry point: background first, then the state step, then the frame and portraits
     * on top. Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so the frame and the mirrored enemy
     * portrait (transform 2) sit at the bottom-right corner and the player portrait at the
     * bottom-left.
     */
    public final void draw(final Graphics graphics) throws Exception {
        this.drawBackground(graphics);
        this.drawState(graphics);
        // State 13 has released every image, so the last frame stops here.
        if (this.state == 13) {
            return;
        }
        graphics.drawImage(this.frameImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
        graphics.drawImage(this.playerPortrait, 0, GameCanvas.screenHeight, 36);
        graphics.drawRegion(this.enemyPortrait, 0, 0, this.enemyPortrait.getWidth(), this.enemyPortrait.getHeight(), 2, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
        this.playerPortrait.getWidth();
        this.frameImage.getHeight();
        this.enemyPortrait.getWidth();
        this.frameImage.getHeight();

        // The BattleView draws the unit info last, over the frame.
        game.drawUnitInfo(graphics, playerInfo, enemyInfo, 0);
    }
    
    /**
     * Enemy counterpart of setupPlayer: figures stand at screenWidth minus the formation offset,
     * mirroring the player's layout, and type 9 picks its files by sideLevel in the same way.
     */
    public final void setupEnemy(final BattleView game, final GameUnit enemyInfo) {
        this.enemyInfo = enemyInfo;
        final int hits = countHits(enemyInfo);
        this.enemySprites = new ResourceManager[hits];
        
        final byte type = enemyInfo.type;
       
        try {
        	if(type != 9) {
        		this.enemyPortrait = Image.createImage("/fight/h" + enemyInfo.type + ".png");
        	}
	       	if(type == 9) {
	       		this.enemyPortrait = Image.createImage("/fight/h" + enemyInfo.type +""+(enemyInfo.sideLevel-1) + ".png");
	       	}
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i < this.enemySprites.length; ++i) {
        	if(enemyInfo.type != 9) {
                this.enemySprites[i] = new ResourceManager("/fight/b" + enemyInfo.type + ".sprite", "/fight/b" + enemyInfo.type + ".png");
        	}else {
    			this.enemySprites[i] = new ResourceManager("/fight/b" + enemyInfo.type+""+(enemyInfo.sideLevel-1) + ".sprite", "/fight/b" + enemyInfo.type+""+(enemyInfo.sideLevel-1) + ".png");
    		}
        	
            // Example: a single figure uses row 0, giving x 240 - 80 = 160 and y 18 + 120 + 45 =
            // 183.
            this.enemySprites[i].setPosition(this.sceneX + this.screenWidth - FightScene.formationX[hits - 1][i], this.sceneY + 120 + FightScene.formationY[hits - 1][i]);
        }
        this.enemySpark = createSparkSprite(enemyInfo.type);
        this.enemySpark.setVisible(true);
        this.enemyAttackDir = getDirection(enemyInfo.type);
        this.enemyBgType = game.terrainAt(enemyInfo.cellX, enemyInfo.cellY);
        this.loadEnemyBackground(this.enemyBgType);
    }
    
    /**
     * Sets the rest origin (0, 18), the wipe start and speed, the scroll pairs and the shake step,
     * and loads the two digit sprites and the frame image; state starts at its default of 0, and
     * setupPlayer and setupEnemy must follow before draw.
     */
    public FightScene(final BattleView game) {
        this.passX = this.screenWidth;
        this.sceneY =  18;
        this.sceneX = 0;
        this.passSpeed = 36;
        this.playerBgImages = new Image[2];
        this.enemyBgImages = new Image[2];
        this.bgScroll1 = 0;
        // Each second copy starts a screen width away, on the side from which it scrolls in during
        // states 2-3.
        this.bgScroll2 = -this.screenWidth;
        this.bgScroll3 = 0;
        this.bgScroll4 = this.screenWidth;
        this.attackDir = 0;
        this.enemyAttackDir = 0;
        this.bgOffsetY = 15;
        this.scrollStepA = 4;
        this.scrollStepB = 8;
        this.shakeStep = 8;
        this.game = game;
        (this.numberSprites = new ResourceManager[2])[0] = new ResourceManager("/fight/num.sprite", "/fight/num.png");
        this.numberSprites[1] = new ResourceManager("/fight/num.sprite", "/fight/num.png");
        try {
            this.frameImage = Image.createImage("/fight/frame.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
