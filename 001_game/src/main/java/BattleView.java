/*
 * Runs a turn-based tactics game on a MIDP canvas. Each tick goes through init, which updates
 * units and effects and then branches on mode: key handling for the human side 0, AI steps for
 * every other side, or waiting on a fight scene. ScreenPanels such as menus, messages, the unit
 * picker and toggles report choices back through onPanelAction, which changes mode and world
 * state. The world state (units, pathField, claimed, actedUnits and sideGold) is shared by turns,
 * fights, the AI and painting. loadMap must fill the map arrays before any turn, fight or paint of
 * the map, and a fight set up by startFight is resolved by finishFight only once fightFinished
 * turns true.
 */
import com.talrator.game.MidpHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's main screen: the main menu, then the chapter maps with their turns and fights.
 * GameCanvas ticks it through init and paints it through render. While a ScreenPanel is current,
 * the panel runs instead and calls back paintBackground and onPanelAction.
 */
public class BattleView extends Screen {
    /**
     * Bits in the canvas key mask, next to the direction bits 1 to 8 and the other action bits
     * that handleKeys reads; drawSoftKey tells the two corners apart by comparing against this
     * value.
     */
    public static final int softKeyLeft = 1024;
    public static final int softKeyRight = 2048;
    /**
     * Indexed by terrain class: grass, road, woods, hill, mountain, water, bridge, wall, building,
     * ruin.
     */
    public static final int[] terrainCosts = {1, 1, 2, 2, 3, 4, 1, 1, 1, 2};
    /**
     * Same indexing by terrain class as terrainCosts, one entry for each of the ten classes.
     */
    public static final int[] terrainDefenses = {5, 0, 10, 10, 15, 0, 0, 15, 15, 10};

    /**
     * Values of mode; init and render branch on it, and it also decides which keys handleKeys
     * reads and which soft-key labels drawSoftKey shows.
     */
    static final byte MENU = 0, MESSAGE = 1, MAP = 2, MOVE = 3, WALK = 4, TARGET = 5, FIGHT = 6, ENEMY = 7, RANGE = 8, EXIT = 9;
    /** What a closed message leads to. */
    static final int START_TURN = 0, NEXT_CHAPTER = 1, TO_MENU = 2;
    /**
     * checkEnd treats chapter + 1 >= CHAPTERS as the last chapter, so chapters 0 and 1 are played,
     * from resources /pic/m0 and /pic/m1.
     */
    static final int CHAPTERS = 2;
    /** Gold each claimed cell gives its side when the side's turn comes. */
    static final int INCOME = 100;
    /**
     * A cell value (map tile frame) for castles: fire opens the unit picker on one the player's
     * alliance holds, aiBuy buys on the side's own ones, and the minimap gives it tile 10, after
     * classes 0 to 9.
     */
    static final int CASTLE = 34;

    /**
     * Static menu art, loaded only while menuAnimation is null, so a return to the main menu
     * reuses what was loaded before.
     */
    public static ResourceManager menuAnimation;
    public static Image menuScene;
    public static Image[] footerFrames;
    public static Image titleImage;

    public Sprite2 frameSprite;
    public Sprite2 upDownArrows;
    public Sprite2 sideArrows;
    public Sprite2 smallFrame;
    public Sprite2 largeFrame;
    public Sprite2 pageHeader;
    public Sprite2 statIcons;
    public Sprite2 trendArrows;
    public Sprite2 costIcons;
    public Sprite2 unitMarkers;
    public Sprite2 sparkle;
    public Sprite[] tiles;
    /**
     * Minimap tile for each map tile frame, filled in the constructor.
     */
    public byte[] tileFrames;
    public int firstAnimatedTile;
    public Sprite2[] icons;
    public Image[] portraits = new Image[4];
    public int footerFrame;
    /**
     * Viewport in pixels; map cells are 40 pixels square, so 240 by 320 shows six columns and
     * eight rows.
     */
    public int viewWidth = 240;
    public int viewHeight = 320;

    public Vector units = new Vector();
    public int mapWidth;
    public int mapHeight;
    /**
     * One byte per cell; markAttackZone or markThreatZone sets cells above 0, which fire treats as
     * walkable and drawMap marks. clearField resets it before each use.
     */
    public byte[][] pathField;
    /**
     * Map tile frame of each cell, indexed [x][y]; terrainAt maps it through terrainOf.
     */
    public byte[][] cellValues;
    public byte minCellValue = 33;
    public byte[] sideIds;
    public byte[] sideLevels;
    /**
     * loadMap points this at the same array as sideLevels, so a side's marker frame is its level;
     * drawMap subtracts 1.
     */
    public byte[] sideMarkerFrames;
    /**
     * Eight slots per side; defeated and saveGame read the first unitCounts[s] entries, which
     * include fallen type-9 units with state 3.
     */
    public GameUnit[][] sideUnits;
    public byte[] unitCounts;
    public byte currentSide;
    /**
     * Advanced by 65 on every tick, including ticks during the intro.
     */
    public long gameTime;
    public int extraCount = 8;
    public int[] sideGold;
    public Sprite2 smokeEffect;
    public Sprite2 dustEffect;
    public GameUnit lastDead;
    public int cursorX;
    public int cursorY;
    /**
     * startFight saves the mode in previousMode; finishFight picks MAP or ENEMY from currentSide
     * instead of restoring it.
     */
    public byte mode;
    public byte previousMode;
    /**
     * init checks this while fight is set and calls finishFight once it is true.
     */
    public boolean fightFinished;

    /**
     * Index of the chapter map being played.
     */
    int chapter;
    /**
     * Starts at 1 and grows each time endTurn wraps back to side 0.
     */
    int turn;
    /** Side + 1 of the side that holds each cell, 0 for none. */
    byte[][] claimed;
    /**
     * Terrain class of each map tile frame, read from /pic/tiles0.prop.
     */
    byte[] terrainOf;
    Sprite2 mapTiles;
    Sprite2 unitIcons;
    Sprite2 levelUp;
    /**
     * Floating sprites such as dust, level-up and damage numbers; init updates them and drops each
     * one once it stops animating.
     */
    Vector effects = new Vector();
    /**
     * Units that have acted this turn: fire ignores them, enemyStep skips them, and drawMap draws
     * them marked. startTurn empties it.
     */
    Vector actedUnits = new Vector();
    GameUnit selected;
    /**
     * Cell the selected unit stood on before it moved, compared in openActionMenu for ability 512.
     */
    int fromX;
    int fromY;
    GameUnit[] targets;
    int targetIndex;
    /**
     * A unit with state 4 in range, which marks something to claim rather than something to fight.
     */
    GameUnit captureCell;
    /**
     * Text ids of the shown action entries; 7 goes on to targeting, 8 claims captureCell, and any
     * other one only ends the unit's action.
     */
    int[] actionIds;
    int[] popupIds;
    FightScene fight;
    GameUnit fightAttacker;
    GameUnit fightDefender;
    /**
     * The AI unit whose walk enemyStep is waiting for, and what aiMove chose for it to hit or
     * claim.
     */
    GameUnit aiUnit;
    GameUnit aiTarget;
    /**
     * Scroll offset of the map in pixels, kept by setCursor so that the cursor's cell stays in
     * view.
     */
    int viewX;
    int viewY;
    /**
     * START_TURN, NEXT_CHAPTER or TO_MENU, read when the message panel closes.
     */
    int afterMessage;
    /**
     * Castle cell the picker was opened on, where buy places the unit.
     */
    int buyX;
    int buyY;
    ScreenPanel menuPanel;
    ScreenPanel picker;
    ScreenPanel musicPanel;
    /**
     * render clears the whole screen once while this is true, then resets it.
     */
    boolean redraw = true;

    /**
     * Loads every sprite set, the portraits and the tile terrain table once; ScreenPanel.game is
     * set first so that panels built later can call back into this view.
     */
    public BattleView() throws Exception {
        ScreenPanel.game = this;
        GameCanvas.loadSpriteSets();
        Screen.initSineTable();
        frameSprite = new Sprite2("menu");
        upDownArrows = new Sprite2("arrow");
        sideArrows = new Sprite2("side_arrow");
        smallFrame = new Sprite2("small_circle");
        largeFrame = new Sprite2("big_circle");
        pageHeader = new Sprite2(viewWidth, upDownArrows.frameHeight + 4);
        statIcons = new Sprite2("hud_icons");
        trendArrows = new Sprite2("arrow_icons");
        costIcons = new Sprite2("hud_icons_2");
        unitMarkers = new Sprite2("mini_icons");
        sparkle = new Sprite2("small_spark");
        tiles = new Sprite2("stiles0").frames;
        mapTiles = new Sprite2("tiles0");
        unitIcons = new Sprite2("unit_icons");
        smokeEffect = new Sprite2("smoke");
        dustEffect = new Sprite2("b_smoke");
        levelUp = new Sprite2("levelup");
        // One Sprite2 per frame of the action icon sheet, each with a one-frame sequence so that
        // drawCurrent on icons[i] shows frame i.
        Sprite2 actionIcons = new Sprite2("action_icons");
        icons = new Sprite2[actionIcons.getFrameCount()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = new Sprite2(actionIcons);
            icons[i].setSequence(new byte[] {(byte) i});
        }
        // The type-9 heads of the fight scene serve as the portraits of the side levels.
        for (int i = 0; i < portraits.length; i++) {
            portraits[i] = Image.createImage("/fight/h9" + i + ".png");
        }
        terrainOf = new byte[mapTiles.getFrameCount()];
        // readFully fills one terrain byte per frame and fails if the file holds fewer bytes than
        // tiles0 has frames.
        MidpHost.readFully(MidpHost.openResource("/pic/tiles0.prop"), terrainOf);
        // The minimap shows one tile per terrain class; the castle has its own after them.
        tileFrames = new byte[terrainOf.length];
        for (int i = 0; i < tileFrames.length; i++) {
            // For example frame 34 maps to 10, while frame 3 maps to terrainOf[3], its own terrain
            // class.
            tileFrames[i] = i == CASTLE ? 10 : terrainOf[i];
        }
        firstAnimatedTile = tileFrames.length;
        GameUnit.loadUnitData(this);
    }

    /** Loads the main menu's art; the menu itself opens once the intro has ended. */
    public void start() throws Exception {
        loadMenuArt();
    }

    public void update() {
        // Only requests a full clear on the next render.
        invalidate();
    }

    public void invalidate() {
        redraw = true;
    }

    // ---- world ----

    public GameUnit unitAt(int x, int y, byte layer) {
        // Cells off the map give null, so callers can probe neighbours without bounds checks. The
        // scan returns the first unit that matches.
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return null;
        }
        for (int i = 0; i < units.size(); i++) {
            GameUnit u = (GameUnit) units.elementAt(i);
            // Type 11 stands on layer 1, under the units.
            if (u.cellX == x && u.cellY == y && (u.type == 11) == (layer == 1)) {
                // Layer 0 finds any unit other than type 11, and layer 1 finds only type 11.
                return u;
            }
        }
        return null;
    }

    public byte terrainAt(int x, int y) {
        // For example a cell holding frame 34 gets terrainOf[34].
        return terrainOf[cellValues[x][y]];
    }

    public boolean isCellClaimed(int x, int y, int alliance) {
        // Compares alliance ids rather than sides, so a cell held by an allied side counts;
        // claimed 2 means side 1, whose id is sideIds[1].
        return claimed[x][y] != 0 && sideIds[claimed[x][y] - 1] == alliance;
    }

    public Sprite2 spawnEffect(Sprite2 effect, int x, int y, int dx, int dy, int bounces, int duration) {
        // The effects setting turns every effect off.
        if (!GameCanvas.soundEnabled[2]) {
            // The caller gets null here, so it must not rely on getting a sprite back.
            return null;
        }
        Sprite2 s = Sprite2.spawn(effect, dx, dy, 0, bounces, duration, (byte) 0);
        s.setPosition(x, y);
        effects.addElement(s);
        return s;
    }

    /**
     * Copies the shared unit icon sheet and shows frame type; sideLevel does not change the
     * result.
     */
    public Sprite2 spriteFor(byte sideLevel, byte type) {
        Sprite2 s = new Sprite2(unitIcons);
        s.setSequence(new byte[] {type});
        return s;
    }

    /**
     * Resource layout: width, height, then each column x as mapHeight cell bytes; side count, then
     * id, level and short gold per side; a count of claimed cells as x, y, side; a count of units
     * as type, side, x, y.
     */
    void loadMap() throws Exception {
        DataInputStream in = new DataInputStream(MidpHost.openResource("/pic/m" + chapter));
        mapWidth = in.readByte();
        mapHeight = in.readByte();
        cellValues = new byte[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            in.readFully(cellValues[x]);
        }
        pathField = new byte[mapWidth][mapHeight];
        claimed = new byte[mapWidth][mapHeight];
        int sides = in.readByte();
        sideIds = new byte[sides];
        sideLevels = new byte[sides];
        sideMarkerFrames = sideLevels;
        sideGold = new int[sides];
        // Room for eight units per side; unitCounts tracks how many slots are used.
        sideUnits = new GameUnit[sides][8];
        unitCounts = new byte[sides];
        for (int s = 0; s < sides; s++) {
            sideIds[s] = in.readByte();
            sideLevels[s] = in.readByte();
            sideGold[s] = in.readShort();
        }
        for (int n = in.readByte(); n > 0; n--) {
            int x = in.readByte();
            int y = in.readByte();
            // Stored as side + 1 so that 0 can mean unclaimed.
            claimed[x][y] = (byte) (in.readByte() + 1);
        }
        // Emptied before spawning, so that nothing from an earlier chapter or save remains.
        units.removeAllElements();
        effects.removeAllElements();
        actedUnits.removeAllElements();
        for (int n = in.readByte(); n > 0; n--) {
            byte type = in.readByte();
            byte side = in.readByte();
            // Java evaluates the arguments left to right, so the file's x byte is read before its
            // y byte.
            GameUnit.spawn(type, side, in.readByte(), in.readByte());
        }
        in.close();
        viewX = viewY = 0;
    }

    void startChapter() throws Exception {
        // The chapter's intro message (text 40 + chapter) is shown last; closing it with
        // START_TURN calls startTurn(0).
        loadMap();
        turn = 1;
        currentSide = 0;
        GameCanvas.playMusic(1, 0);
        showMessage(40 + chapter, START_TURN);
    }

    /**
     * Only side 0 is played from the keys; every other side gets ENEMY mode and runs through
     * enemyStep. setScreen at the end takes the screen back from any open panel.
     */
    void startTurn(int side) {
        currentSide = (byte) side;
        actedUnits.removeAllElements();
        selected = null;
        if (side == 0) {
            mode = MAP;
            GameCanvas.playMusic(2, 0);
            for (int i = 0; i < units.size(); i++) {
                GameUnit u = (GameUnit) units.elementAt(i);
                if (u.side == side) {
                    // The cursor jumps to the first side-0 unit in units order.
                    setCursor(u.cellX, u.cellY);
                    break;
                }
            }
        } else {
            mode = ENEMY;
            aiUnit = null;
            GameCanvas.playMusic(3, 0);
        }
        canvas.setScreen(this);
    }

    /** Hands the turn to the next side: the ending side's statuses expire, the next side is paid. */
    void endTurn() {
        // Status 3 ends when its owner's turn ends.
        for (int i = 0; i < units.size(); i++) {
            GameUnit u = (GameUnit) units.elementAt(i);
            if (u.side == currentSide) {
                u.removeStatus((byte) 3);
            }
        }
        // With three sides, side 2 ending gives next = 0, which counts as a new turn.
        int next = (currentSide + 1) % sideIds.length;
        if (next == 0) {
            turn++;
        }
        // The side whose turn starts is paid INCOME per cell it holds, so three cells give 300
        // gold.
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (claimed[x][y] == next + 1) {
                    sideGold[next] += INCOME;
                }
            }
        }
        startTurn(next);
    }

    void done(GameUnit u) {
        // Keeps the list free of duplicates when a unit is marked done twice.
        if (!actedUnits.contains(u)) {
            actedUnits.addElement(u);
        }
    }

    /**
     * Plays the death, takes the unit off the map and leaves a dust cloud where it stood.
     */
    void kill(GameUnit u) {
        u.die();
        // A fallen type-9 unit stays in sideUnits and can be revived on a castle.
        if (u.type == 9) {
            // Set after die(), so the fallen state 3 is what stays; defeated and saveGame look for
            // it in sideUnits.
            u.state = 3;
        }
        u.removeFromWorld();
        spawnEffect(dustEffect, u.posX + 8, u.posY + 8, 0, 0, 1, 100);
    }

    void claim(int x, int y) {
        claimed[x][y] = (byte) (currentSide + 1);
        // Cells are 40 pixels, so the dust sits 8 pixels into the claimed cell.
        spawnEffect(dustEffect, x * 40 + 8, y * 40 + 8, 0, 0, 1, 100);
    }

    /** Buys the offered unit, or revives a fallen type-9 one, on the cell; it waits until next turn. */
    void buy(GameUnit offer, int x, int y) {
        // A fallen offer is the same object brought back at full health and added to units again;
        // any other offer spawns a fresh unit for the side. Callers check cost against gold before
        // calling.
        GameUnit u = offer;
        if (offer.state == 3) {
            offer.state = 0;
            offer.hpPercent = 100;
            offer.setCell(x, y);
            units.addElement(offer);
        } else {
            u = GameUnit.spawn(offer.type, currentSide, x, y);
        }
        sideGold[currentSide] -= offer.cost;
        // The new unit counts as having acted, so it cannot move on the turn it was bought.
        done(u);
    }

    /**
     * Both damages are computed before the scene plays; a second round happens only when the
     * defender can reach the attacker's cell.
     */
    void startFight(GameUnit attacker, GameUnit defender) {
        fight = new FightScene(this);
        fight.setupPlayer(this, attacker);
        fight.setupEnemy(this, defender);
        fight.playerDamage = attacker.attackUnit(defender);
        fight.hasNextRound = defender.canAttackCell(attacker.cellX, attacker.cellY);
        if (fight.hasNextRound) {
            fight.enemyDamage = defender.attackUnit(attacker);
        }
        fightAttacker = attacker;
        fightDefender = defender;
        fightFinished = false;
        previousMode = mode;
        mode = FIGHT;
        GameCanvas.playMusic(currentSide == 0 ? 4 : 5, 0);
        canvas.setScreen(this);
    }

    void finishFight() {
        GameUnit attacker = fightAttacker;
        GameUnit defender = fightDefender;
        // The defender's damage number comes first, then the attacker's if there was a
        // counterattack.
        showDamage(defender, fight.playerDamage);
        if (fight.hasNextRound) {
            showDamage(attacker, fight.enemyDamage);
        }
        fight = null;
        fightFinished = false;
        // Defender first; either fighter can die, and a survivor may level up.
        GameUnit[] both = {defender, attacker};
        for (int i = 0; i < 2; i++) {
            GameUnit u = both[i];
            if (u.hpPercent <= 0) {
                kill(u);
            } else if (u.tryLevelUp()) {
                spawnEffect(levelUp, u.posX, u.posY, 0, -1, 2, 50);
            }
        }
        if (defender.hpPercent > 0) {
            defender.startShake(400);
        }
        done(attacker);
        // Back to MAP on the player's turn or ENEMY otherwise, with the matching music, and then
        // checkEnd may replace this with an end message.
        mode = currentSide == 0 ? MAP : ENEMY;
        GameCanvas.playMusic(currentSide == 0 ? 2 : 3, 0);
        checkEnd();
    }

    void showDamage(GameUnit u, int damage) {
        // The number is placed 20 and 10 pixels into the unit's sprite and removed with the other
        // effects once it stops animating.
        Sprite2 number = Sprite2.create("-" + damage, 0, -5, (byte) 1);
        number.setPosition(u.posX + 20, u.posY + 10);
        effects.addElement(number);
    }

    /** True when every unit of the player's or the enemy's alliance, or all its type-9 units, are gone. */
    boolean defeated(boolean enemy) {
        // Alliances are judged against sideIds[0], the player's alliance: enemy true counts every
        // side with another id. If the counted sides have no sideUnits entries, only alive == 0
        // decides; for example, two entries both at state 3 mean defeat even while other units
        // live.
        int alive = 0;
        int kings = 0;
        int fallen = 0;
        for (int i = 0; i < units.size(); i++) {
            GameUnit u = (GameUnit) units.elementAt(i);
            if ((sideIds[u.side] != sideIds[0]) == enemy && u.type != 11) {
                alive++;
            }
        }
        for (int s = 0; s < sideIds.length; s++) {
            if ((sideIds[s] != sideIds[0]) == enemy) {
                for (int i = 0; i < unitCounts[s]; i++) {
                    kings++;
                    if (sideUnits[s][i].state == 3) {
                        fallen++;
                    }
                }
            }
        }
        return alive == 0 || kings > 0 && fallen == kings;
    }

    void checkEnd() {
        // The player's loss is checked first, so if both alliances fall at once the loss wins.
        if (defeated(false)) {
            GameCanvas.playMusic(7, 0);
            showMessage(35, TO_MENU);
        } else if (defeated(true)) {
            // Winning the last chapter leads back to the menu; any earlier win leads to the next
            // chapter.
            boolean last = chapter + 1 >= CHAPTERS;
            GameCanvas.playMusic(last ? 8 : 6, 0);
            showMessage(last ? 34 : 33, last ? TO_MENU : NEXT_CHAPTER);
        }
    }

    // ---- game tick ----

    public void init() throws Exception {
        // While menuPanel is null the menu has not been built; the first showMainMenu sets it, and
        // from then on ticks go on to the game logic below.
        gameTime += 65;
        // The run loop ticks during the intro too; the menu waits for it to end.
        if (menuPanel == null) {
            if (canvas.gameStarted) {
                showMainMenu();
            }
            return;
        }
        // exit sets EXIT; the next tick of this view stops the run loop.
        if (mode == EXIT) {
            canvas.stopRunning();
            return;
        }
        // While a fight exists the map is frozen and only the end of the scene is awaited.
        if (fight != null) {
            if (fightFinished) {
                finishFight();
            }
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            ((GameUnit) units.elementAt(i)).update();
        }
        // Walks backwards so that removing an effect does not skip the next one.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Sprite2 e = (Sprite2) effects.elementAt(i);
            e.update();
            if (!e.animating) {
                effects.removeElementAt(i);
            }
        }
        if (mode == WALK) {
            // State 0 means the walk has ended, so the unit idles and its action choices open.
            if (selected.state == 0) {
                selected.resources.setAnimation(0);
                openActionMenu();
            }
        } else if (mode == ENEMY) {
            enemyStep();
        } else if (mode == RANGE) {
            // The threat zone shows until the next key.
            if (canvas.pressedKeys != 0) {
                canvas.resetInput();
                mode = MAP;
            }
        } else if (mode == MAP || mode == MOVE || mode == TARGET) {
            handleKeys();
        }
    }

    /**
     * Direction bits: 1 up, 2 down, 4 left, 8 right; 16 fires, 32 ends the turn, 256 shows unit
     * info and 512 the minimap.
     */
    void handleKeys() throws Exception {
        int[] directions = {1, 2, 4, 8};
        for (int i = 0; i < 4; i++) {
            int d = directions[i];
            // A held arrow repeats once it has been down 400 ms.
            if (canvas.consumeKey(d) || canvas.isHeld(d) && canvas.isRecentAction(d)) {
                if (mode == TARGET) {
                    // Up and left add length - 1, which steps back one place modulo the length;
                    // with three targets, index 0 goes to 2.
                    targetIndex = (targetIndex + (d == 1 || d == 4 ? targets.length - 1 : 1)) % targets.length;
                    setCursor(targets[targetIndex].cellX, targets[targetIndex].cellY);
                } else {
                    setCursor(cursorX + (d == 4 ? -1 : d == 8 ? 1 : 0), cursorY + (d == 1 ? -1 : d == 2 ? 1 : 0));
                }
            }
        }
        // Only one action key is handled per tick, in this order of priority.
        if (canvas.consumeKey(16)) {
            fire();
        } else if (canvas.consumeKey(softKeyRight)) {
            if (mode == TARGET) {
                openActionMenu();
            } else {
                mode = MAP;
            }
        } else if (mode == MAP) {
            if (canvas.consumeKey(softKeyLeft)) {
                // Entries 10 to 16 map to popupAction's cases: end turn, info, minimap, save,
                // settings, help and menu.
                openPopup(new int[] {10, 11, 12, 13, 14, 15, 16});
            } else if (canvas.consumeKey(32)) {
                endTurn();
            } else if (canvas.consumeKey(256)) {
                showUnitInfo();
            } else if (canvas.consumeKey(512)) {
                showMinimap();
            }
        }
        // Presses this mode has no use for are dropped, so none lingers into a later mode.
        canvas.pressedKeys = 0;
    }

    void setCursor(int x, int y) {
        // Clamps to the map, then scrolls only as far as needed to show the cell. With cursorX 7,
        // viewX 0 and width 240, the cell spans 280 to 320, so viewX becomes max(0, 320 - 240) =
        // 80.
        cursorX = Math.max(0, Math.min(mapWidth - 1, x));
        cursorY = Math.max(0, Math.min(mapHeight - 1, y));
        viewX = Math.max(Math.min(viewX, cursorX * 40), cursorX * 40 + 40 - viewWidth);
        viewY = Math.max(Math.min(viewY, cursorY * 40), cursorY * 40 + 40 - viewHeight);
    }

    /**
     * Zeroes every cell of pathField so that zones from an earlier selection do not remain.
     */
    void clearField() {
        for (int x = 0; x < mapWidth; x++) {
            java.util.Arrays.fill(pathField[x], (byte) 0);
        }
    }

    void fire() throws Exception {
        // The unit under the cursor, not counting type-11 objects.
        GameUnit u = unitAt(cursorX, cursorY, (byte) 0);
        if (mode == MOVE) {
            // The target cell must be marked and free, or hold the selected unit itself, so that
            // staying in place is allowed.
            if (pathField[cursorX][cursorY] > 0 && (u == null || u == selected)) {
                selected.moveTo(cursorX, cursorY, true);
                // init opens the action menu once the walk ends.
                mode = WALK;
            }
        } else if (mode == TARGET) {
            startFight(selected, targets[targetIndex]);
        } else if (u != null && u.side == currentSide) {
            if (!actedUnits.contains(u)) {
                selected = u;
                fromX = u.cellX;
                fromY = u.cellY;
                clearField();
                u.markAttackZone(pathField);
                mode = MOVE;
            }
        } else if (u != null) {
            clearField();
            u.markThreatZone(pathField);
            mode = RANGE;
        } else if (cellValues[cursorX][cursorY] == CASTLE && isCellClaimed(cursorX, cursorY, sideIds[currentSide])) {
            openPicker();
        }
    }

    /** Splits what the unit can reach into fight targets and a cell to capture. */
    void findTargets(GameUnit u, int x, int y) {
        // When several state-4 units are in range, the last one found becomes captureCell.
        GameUnit[] found = u.findUnitsInRange(x, y, (byte) 0);
        Vector real = new Vector();
        captureCell = null;
        for (int i = 0; i < found.length; i++) {
            if (found[i].state == 4) {
                captureCell = found[i];
            } else {
                real.addElement(found[i]);
            }
        }
        targets = new GameUnit[real.size()];
        real.copyInto(targets);
    }

    void openActionMenu() {
        findTargets(selected, selected.cellX, selected.cellY);
        // Ability 512 attacks only from where the unit stood; after a move it can only wait.
        if (selected.hasAbility((short) 512) && (selected.cellX != fromX || selected.cellY != fromY)) {
            targets = new GameUnit[0];
            captureCell = null;
        }
        // At most three entries: attack when targets exist, capture when captureCell exists, and 9
        // always last; with targets and nothing to capture this gives [7, 9].
        actionIds = new int[3];
        int n = 0;
        if (targets.length > 0) {
            actionIds[n++] = 7;
        }
        if (captureCell != null) {
            actionIds[n++] = 8;
        }
        actionIds[n++] = 9;
        String[] labels = new String[n];
        Sprite[] pictures = new Sprite[n];
        for (int i = 0; i < n; i++) {
            labels[i] = getPlainText(actionIds[i]);
            // Icon frame is id - 7, so 7, 8 and 9 show frames 0, 1 and 2.
            pictures[i] = icons[0].frames[actionIds[i] - 7];
        }
        // A type-13 panel; onPanelAction answers its choice through actionIds.
        ScreenPanel menu = new ScreenPanel((byte) 13, 15);
        menu.setIconMenu(labels, pictures, viewWidth / 2, viewHeight - GameCanvas.boldLineStep, Graphics.BOTTOM | Graphics.HCENTER);
        menu.setSoftKey((byte) 0, true);
        canvas.setScreen(menu);
    }

    /**
     * Two phases: while aiUnit is set, wait for its walk (state 1) to end and then act; otherwise
     * send the next unit of the side that has not acted. When none is left, the side buys and ends
     * its turn.
     */
    void enemyStep() {
        if (aiUnit != null) {
            if (aiUnit.state == 1) {
                return;
            }
            aiUnit.resources.setAnimation(0);
            GameUnit u = aiUnit;
            // Cleared before acting, so the next tick moves on to the next unit.
            aiUnit = null;
            if (aiTarget == null) {
                return;
            }
            findTargets(u, u.cellX, u.cellY);
            // A claim needs the chosen target to be a state-4 cell and something to claim still in
            // range; a fight needs the target to still be among the reachable targets, otherwise
            // the unit just stays.
            if (aiTarget.state == 4 && captureCell != null) {
                claim(captureCell.cellX, captureCell.cellY);
                checkEnd();
            } else if (java.util.Arrays.asList(targets).contains(aiTarget)) {
                startFight(u, aiTarget);
            }
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            GameUnit u = (GameUnit) units.elementAt(i);
            if (u.side == currentSide && u.type != 11 && !actedUnits.contains(u)) {
                aiMove(u);
                return;
            }
        }
        aiBuy();
        endTurn();
    }

    /** Moves the unit to the cell from which it hits its best target, or toward the nearest enemy. */
    void aiMove(GameUnit u) {
        // Marked done before the search, so enemyStep never picks it again even if it cannot move.
        done(u);
        clearField();
        u.markAttackZone(pathField);
        int best = Integer.MIN_VALUE;
        int bestX = u.cellX;
        int bestY = u.cellY;
        aiTarget = null;
        GameUnit nearest = null;
        // Nearest enemy by Manhattan distance, skipping type-11 and allied units; on a tie the
        // earlier one in units order stays.
        for (int i = 0; i < units.size(); i++) {
            GameUnit e = (GameUnit) units.elementAt(i);
            if (sideIds[e.side] != sideIds[u.side] && e.type != 11
                    && (nearest == null || distance(u, e.cellX, e.cellY) < distance(u, nearest.cellX, nearest.cellY))) {
                nearest = e;
            }
        }
        int closest = Integer.MAX_VALUE;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                GameUnit there = unitAt(x, y, (byte) 0);
                // Skips unmarked cells and cells taken by another unit.
                if (pathField[x][y] <= 0 || there != null && there != u) {
                    continue;
                }
                // Ability 512 attacks only from where the unit stands.
                if (!u.hasAbility((short) 512) || x == u.cellX && y == u.cellY) {
                    GameUnit[] found = u.findUnitsInRange(x, y, (byte) 0);
                    for (int i = 0; i < found.length; i++) {
                        // A claim scores 60; a fight scores damage plus the target's missing
                        // health. For example, 30 damage on a unit at 40 percent gives 30 + 60 =
                        // 90 and beats a claim.
                        int score = found[i].state == 4 ? 60 : u.calculateDamage(x, y, found[i]) + 100 - found[i].hpPercent;
                        if (score > best) {
                            best = score;
                            aiTarget = found[i];
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
                // Until some target has been found, the cell closest to the nearest enemy is kept
                // as the goal; finding a target moves the goal to its cell. If nothing fits, the
                // unit stays where it is.
                if (aiTarget == null && nearest != null && distance(nearest, x, y) < closest) {
                    closest = distance(nearest, x, y);
                    bestX = x;
                    bestY = y;
                }
            }
        }
        // enemyStep waits on aiUnit until the walk ends.
        aiUnit = u;
        u.moveTo(bestX, bestY, true);
    }

    static int distance(GameUnit u, int x, int y) {
        // Manhattan distance in cells.
        return Math.abs(u.cellX - x) + Math.abs(u.cellY - y);
    }

    /** The AI buys its dearest affordable unit, a fallen type-9 unit first, on each free castle. */
    void aiBuy() {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                // Only castles held by this exact side, not an ally, and with no unit on them.
                if (cellValues[x][y] == CASTLE && claimed[x][y] == currentSide + 1 && unitAt(x, y, (byte) 0) == null) {
                    GameUnit[] offer = GameUnit.collectUnits(currentSide);
                    GameUnit pick = null;
                    // The scan stops once a fallen unit is picked. Gold drops with each buy, so
                    // later castles may get cheaper units.
                    for (int i = 0; i < offer.length && (pick == null || pick.state != 3); i++) {
                        // For example, with 500 gold and offers costing 200, 400 and 600, the pick
                        // is 400; an affordable fallen unit replaces any earlier pick.
                        if (offer[i].cost <= sideGold[currentSide] && (pick == null || offer[i].state == 3 || offer[i].cost > pick.cost)) {
                            pick = offer[i];
                        }
                    }
                    if (pick != null) {
                        buy(pick, x, y);
                    }
                }
            }
        }
    }

    // ---- panels ----

    void loadMenuArt() throws Exception {
        // Loaded only once, because the fields are static.
        if (menuAnimation == null) {
            menuAnimation = new ResourceManager("/pic/kingwave.sprite", "/pic/kingwave.png");
            menuAnimation.setPosition(viewWidth / 2, 200);
            menuAnimation.setAnimation(2, true);
            menuScene = Image.createImage("/pic/town_bg.png");
            titleImage = Image.createImage("/pic/logo.png");
            footerFrames = new Image[4];
            for (int i = 0; i < footerFrames.length; i++) {
                footerFrames[i] = Image.createImage("/pic/grass_0" + i + ".png");
            }
        }
    }

    void showMainMenu() throws Exception {
        // The intro starts the music the first time; a return from a battle starts it again.
        if (menuPanel != null) {
            GameCanvas.playMusic(0, 0);
        }
        mode = MENU;
        loadMenuArt();
        // One icon per menu label, from numbered image files.
        Image[] pictures = new Image[GameCanvas.menuLabels.length];
        for (int i = 0; i < pictures.length; i++) {
            pictures[i] = Image.createImage("/pic/menu_icons_0" + i + ".png");
        }
        // onPanelAction tells this panel apart by identity, not by its type.
        menuPanel = new ScreenPanel((byte) 0, 15);
        menuPanel.setCarousel(GameCanvas.menuLabels, null, pictures, viewWidth / 2, viewHeight / 2, 0, Graphics.HCENTER | Graphics.VCENTER, (byte) 1);
        canvas.setScreen(menuPanel);
    }

    /** A type-11 popup whose entries are text ids, which also name what each entry does. */
    void openPopup(int[] ids) {
        popupIds = ids;
        String[] labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            labels[i] = getPlainText(ids[i]);
        }
        ScreenPanel popup = new ScreenPanel((byte) 11, 0);
        popup.setPopup(labels, viewWidth / 2, viewHeight / 2, 140, viewHeight - 40, Graphics.HCENTER | Graphics.VCENTER, Graphics.HCENTER);
        // Closing the popup returns to the main menu panel or to the map, depending on where it
        // was opened.
        popup.setLinkedScreen(mode == MENU ? (Screen) menuPanel : this);
        canvas.setScreen(popup);
    }

    void showMessage(int textId, int next) {
        mode = MESSAGE;
        afterMessage = next;
        ScreenPanel message = new ScreenPanel((byte) 7, 0);
        // The last argument is one less than side 0's level, so a map must be loaded first.
        message.showMessage(getPlainText(textId), viewWidth, 120, (byte) (sideLevels[0] - 1));
        message.setPosition(0, viewHeight - GameCanvas.boldLineStep, Graphics.BOTTOM | Graphics.LEFT);
        message.setSoftKey((byte) 1, true);
        canvas.setScreen(message);
    }

    void openPicker() {
        // The cursor cell is saved so that buy places the unit on the castle the picker was opened
        // from.
        buyX = cursorX;
        buyY = cursorY;
        picker = new ScreenPanel((byte) 3, 0);
        picker.labels = new String[picker.pickerUnits.length];
        for (int i = 0; i < picker.pickerUnits.length; i++) {
            picker.labels[i] = picker.pickerUnits[i].label;
        }
        // The sheet shows the details of its selectedItem; onPanelAction updates it as the
        // picker's selection moves.
        ScreenPanel sheet = new ScreenPanel((byte) 2, 0);
        sheet.selectedItem = picker.pickerUnits[0];
        sheet.setPosition(0, viewHeight - GameCanvas.boldLineStep, Graphics.BOTTOM | Graphics.LEFT);
        // The picker sits right above the sheet, whose targetY it uses as its bottom edge.
        picker.setPosition(0, sheet.targetY, Graphics.BOTTOM | Graphics.LEFT);
        picker.subPanel = sheet;
        picker.setSoftKey((byte) 0, true);
        picker.setLinkedScreen(this);
        canvas.setScreen(picker);
    }

    void showUnitInfo() {
        // On an empty cell there is nothing to show, so the map simply takes the screen back.
        if (unitAt(cursorX, cursorY, (byte) 0) == null) {
            canvas.setScreen(this);
            return;
        }
        ScreenPanel info = new ScreenPanel((byte) 5, 0);
        info.setPosition(0, viewHeight - GameCanvas.boldLineStep, Graphics.BOTTOM | Graphics.LEFT);
        info.setLinkedScreen(this);
        canvas.setScreen(info);
    }

    void showMinimap() {
        ScreenPanel map = new ScreenPanel((byte) 8, 15);
        map.initMap(120, 120, cellValues, units);
        map.setPosition(viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        map.setLinkedScreen(this);
        canvas.setScreen(map);
    }

    void showSettings(Screen back) {
        ScreenPanel page = new ScreenPanel((byte) 15, 15);
        page.width2 = viewWidth;
        page.height2 = viewHeight;
        // musicPanel is kept so that onPanelAction can tell the music toggle from the effects
        // toggle; in both, entry 0 means on.
        musicPanel = toggle(19, GameCanvas.soundEnabled[0]);
        page.addChild(musicPanel, viewWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
        page.addChild(toggle(22, GameCanvas.soundEnabled[2]), viewWidth / 2, 150, Graphics.TOP | Graphics.HCENTER);
        page.selectedIndex = 0;
        page.setLinkedScreen(back);
        canvas.setScreen(page);
    }

    ScreenPanel toggle(int textId, boolean on) {
        ScreenPanel selector = new ScreenPanel((byte) 14, 0);
        // Each entry is the setting's text joined with text 23 or text 26; the entry shown at
        // first follows the current setting.
        selector.setMenuItems(new String[] {getPlainText(textId) + getPlainText(23), getPlainText(textId) + getPlainText(26)}, 180, -1);
        selector.selected = on ? 0 : 1;
        return selector;
    }

    void showHelp(Screen back) {
        ScreenPanel help = new ScreenPanel((byte) 10, 0);
        ScreenPanel title = help.createSubPanel(getPlainText(15));
        // The help text gets the screen height minus the title and one soft-key line.
        help.setText(null, getText(42, true), viewWidth, viewHeight - title.height2 - GameCanvas.boldLineStep);
        help.setPosition(0, title.height2, Graphics.TOP | Graphics.LEFT);
        help.setLinkedScreen(back);
        canvas.setScreen(help);
    }

    void exit() {
        // A logo panel with a 1000 timer; mode EXIT makes the next tick of this view stop the
        // game.
        ScreenPanel logo = new ScreenPanel((byte) 10, 15);
        logo.labels = new String[] {""};
        logo.showLogo = true;
        logo.timer = 1000;
        logo.setLinkedScreen(this);
        mode = EXIT;
        canvas.setScreen(logo);
        ScreenPanel.releaseResources();
    }

    /**
     * Layout, mirrored by loadGame: chapter byte, turn short, side byte, an int of gold per side,
     * the claimed grid column by column, a unit count byte, then per unit type, side, x, y,
     * health, rank, an int of experience, status and state.
     */
    void saveGame() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(chapter);
        out.writeShort(turn);
        out.writeByte(currentSide);
        for (int s = 0; s < sideGold.length; s++) {
            out.writeInt(sideGold[s]);
        }
        for (int x = 0; x < mapWidth; x++) {
            out.write(claimed[x]);
        }
        // Fallen type-9 units are kept too, so they can still be revived.
        Vector all = (Vector) units.clone();
        // The copy gets the extra units, so units itself is not changed.
        for (int s = 0; s < sideIds.length; s++) {
            for (int i = 0; i < unitCounts[s]; i++) {
                if (sideUnits[s][i].state == 3) {
                    all.addElement(sideUnits[s][i]);
                }
            }
        }
        out.writeByte(all.size());
        for (int i = 0; i < all.size(); i++) {
            GameUnit u = (GameUnit) all.elementAt(i);
            out.writeByte(u.type);
            out.writeByte(u.side);
            out.writeByte(u.cellX);
            out.writeByte(u.cellY);
            out.writeByte(u.hpPercent);
            out.writeByte(u.rank);
            out.writeInt(u.experience);
            out.writeByte(u.statusFlags);
            out.writeByte(u.state);
        }
        byte[] data = bytes.toByteArray();
        // The record is written only when recordStoreSize reports more than the data's length;
        // otherwise nothing is stored and no error is raised.
        if (GameCanvas.recordStoreSize("save0") > data.length) {
            GameCanvas.saveRecord("save", 0, data);
        }
    }

    /**
     * loadMap rebuilds the map arrays and side tables from the chapter resource; its units are
     * then replaced by the saved ones.
     */
    void loadGame(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        chapter = in.readByte();
        loadMap();
        turn = in.readShort();
        // Read here, but used only at the end, so the turn resumes with the saved side.
        int side = in.readByte();
        for (int s = 0; s < sideGold.length; s++) {
            sideGold[s] = in.readInt();
        }
        for (int x = 0; x < mapWidth; x++) {
            in.readFully(claimed[x]);
        }
        units.removeAllElements();
        // Reset so the side unit counts start from zero while the saved units are respawned.
        unitCounts = new byte[sideIds.length];
        for (int n = in.readByte(); n > 0; n--) {
            byte type = in.readByte();
            byte unitSide = in.readByte();
            int x = in.readByte();
            int y = in.readByte();
            int hp = in.readByte();
            byte rank = in.readByte();
            int experience = in.readInt();
            byte status = in.readByte();
            byte state = in.readByte();
            // The last argument is false for fallen units, which have state 3.
            GameUnit u = GameUnit.spawn(type, unitSide, x, y, state != 3);
            u.hpPercent = hp;
            u.setLevel(rank);
            u.experience = experience;
            u.statusFlags = status;
            u.updateStatus();
            // The saved state is set last, after setLevel and updateStatus.
            u.state = state;
        }
        startTurn(side);
    }

    /**
     * Dispatches by panel identity or type and by action code: 0 confirms a choice, 1 on the main
     * menu exits, 2 and 3 move the picker's selection, and 2 on a toggle changes the setting.
     */
    public void onPanelAction(ScreenPanel p, int index, String label, byte action) throws Exception {
        if (p == menuPanel) {
            if (action == 1) {
                exit();
            } else if (index == 0) {
                chapter = 0;
                startChapter();
                ScreenPanel.releaseResources();
            } else if (index == 1) {
                // Without a save the menu stays as it is.
                byte[] data = GameCanvas.loadRecord("save", 0);
                if (data != null) {
                    loadGame(data);
                    ScreenPanel.releaseResources();
                }
            } else {
                openPopup(new int[] {14, 15, 28, 29});
            }
        } else if (p.type == 11 && action == 0) {
            popupAction(popupIds[index]);
        } else if (p.type == 7 && action == 0) {
            // The message's follow-up decides what comes next: the player's turn, the next
            // chapter, or the main menu.
            if (afterMessage == START_TURN) {
                startTurn(0);
            } else if (afterMessage == NEXT_CHAPTER) {
                chapter++;
                startChapter();
            } else {
                showMainMenu();
            }
        } else if (p.type == 13 && action == 0) {
            // The chosen entry's text id, taken from the list built in openActionMenu.
            int id = actionIds[index];
            if (id == 7) {
                mode = TARGET;
                targetIndex = 0;
                setCursor(targets[0].cellX, targets[0].cellY);
            } else {
                if (id == 8) {
                    claim(captureCell.cellX, captureCell.cellY);
                }
                done(selected);
                mode = MAP;
            }
            canvas.setScreen(this);
            checkEnd();
        } else if (p == picker) {
            GameUnit offer = picker.pickerUnits[index];
            if (action == 2 || action == 3) {
                picker.subPanel.selectedItem = offer;
                picker.subPanel.dirty = true;
            } else if (action == 0 && offer.cost <= sideGold[currentSide]) {
                buy(offer, buyX, buyY);
                canvas.setScreen(this);
            }
        } else if (p.type == 14 && action == 2) {
            boolean on = index == 0;
            if (p == musicPanel) {
                GameCanvas.soundEnabled[0] = on;
                if (on) {
                    GameCanvas.playMusic(mode == MENU ? 0 : 2, 0);
                } else {
                    GameCanvas.stopAllSounds();
                }
            } else {
                GameCanvas.soundEnabled[2] = on;
            }
        }
    }

    void popupAction(int id) throws Exception {
        // Settings and help panels return to wherever this popup was opened from.
        Screen back = mode == MENU ? (Screen) menuPanel : this;
        switch (id) {
            case 10:
                endTurn();
                break;
            case 11:
                showUnitInfo();
                break;
            case 12:
                showMinimap();
                break;
            case 13:
                saveGame();
                // After saving, the map takes the screen back.
                canvas.setScreen(this);
                break;
            case 14:
                showSettings(back);
                break;
            case 15:
                showHelp(back);
                break;
            case 16:
                showMainMenu();
                break;
            case 28:
                new UrlLauncher(GameMidlet.instance).launchUrl();
                break;
            // Id 29 from the menu popup and any id without a case exits.
            default:
                exit();
                break;
        }
    }

    // ---- painting ----

    public void render(Graphics g) {
        if (redraw) {
            redraw = false;
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
        // A local copy of fight, so the check and the draw use the same scene.
        FightScene scene = fight;
        if (mode == FIGHT) {
            if (scene != null && !fightFinished) {
                g.setColor(0);
                g.fillRect(0, 0, viewWidth, viewHeight);
                try {
                    scene.draw(g);
                } catch (Exception e) {
                    // An exception while drawing the scene is printed and the frame ends, so the
                    // run loop carries on.
                    e.printStackTrace();
                }
            }
        } else if (mode != EXIT && cellValues != null) {
            drawMap(g);
            drawSoftKey(g, softKeyLeft, 0, viewHeight);
            drawSoftKey(g, softKeyRight, 1, viewHeight);
        }
    }

    /**
     * Panels call this to paint what lies behind them: the town scene with the menu labels, or the
     * map.
     */
    public void paintBackground(Graphics g) {
        if (mode == MENU) {
            g.drawImage(menuScene, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The entries' labels in a row, the selected one bright.
            g.setFont(GameCanvas.boldFont);
            String[] labels = menuPanel.labels;
            for (int i = 0; i < labels.length; i++) {
                g.setColor(i == menuPanel.selected ? 0xFFFFFF : 0x8090B0);
                // Label i is centred at (2i + 1) / (2n) of the width; with three labels on 240
                // pixels, the centres are 40, 120 and 200.
                g.drawString(labels[i], viewWidth * (2 * i + 1) / (2 * labels.length), 206, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (mode != EXIT && cellValues != null) {
            drawMap(g);
        }
    }

    void drawMap(Graphics g) {
        // Only cells in view are drawn, starting at the column and row holding viewX and viewY and
        // stopping at the first cell past the right or bottom edge.
        for (int x = viewX / 40; x < mapWidth && x * 40 < viewX + viewWidth; x++) {
            for (int y = viewY / 40; y < mapHeight && y * 40 < viewY + viewHeight; y++) {
                int px = x * 40 - viewX;
                int py = y * 40 - viewY;
                mapTiles.drawFrame(g, cellValues[x][y], px, py, Graphics.TOP | Graphics.LEFT);
                if (claimed[x][y] != 0) {
                    unitMarkers.drawFrame(g, sideMarkerFrames[claimed[x][y] - 1] - 1, px + 2, py + 2, Graphics.TOP | Graphics.LEFT);
                }
                if ((mode == MOVE || mode == RANGE) && pathField[x][y] > 0) {
                    // Icon 5 marks cells the selected unit can move to; icon 0 marks a threat
                    // zone.
                    icons[mode == MOVE ? 5 : 0].drawCurrent(g, px + 20, py + 20, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        // Units are drawn in list order from a copy of the list.
        Object[] list = units.toArray();
        for (int i = 0; i < list.length; i++) {
            GameUnit u = (GameUnit) list[i];
            u.draw(g, -viewX, -viewY, actedUnits.contains(u));
            u.drawHealth(g, -viewX, -viewY);
        }
        list = effects.toArray();
        for (int i = 0; i < list.length; i++) {
            ((Sprite2) list[i]).draw(g, -viewX, -viewY);
        }
        if (mode == TARGET) {
            for (int i = 0; i < targets.length; i++) {
                icons[0].drawCurrent(g, targets[i].cellX * 40 + 20 - viewX, targets[i].cellY * 40 + 20 - viewY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // A 2-pixel frame around the cursor cell, drawn after the units so that it stays on top.
        int cx = cursorX * 40 - viewX;
        int cy = cursorY * 40 - viewY;
        g.setColor(0xFFF040);
        g.fillRect(cx, cy, 40, 2);
        g.fillRect(cx, cy + 38, 40, 2);
        g.fillRect(cx, cy, 2, 40);
        g.fillRect(cx + 38, cy, 2, 40);
        costIcons.drawFrame(g, 1, 2, 2, Graphics.TOP | Graphics.LEFT);
        // Shows the current side's gold, so the AI's gold appears during its turn.
        GameCanvas.drawGlyphText(g, "" + sideGold[currentSide], 16, 1, 1);
        if (mode == ENEMY) {
            g.setFont(GameCanvas.boldFont);
            g.setColor(0xFF6040);
            g.drawString(getPlainText(31), viewWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The label of the left (corner 0) or right soft key on the screen that is shown. */
    public void drawSoftKey(Graphics g, int keyBit, int corner, int y) {
        boolean left = keyBit == softKeyLeft;
        Screen shown = canvas.currentScreen;
        int id = -1;
        // The menu gets labels 3 and 29; other panels get 3 and 43 for a message or 4 otherwise;
        // on the map only the left key shows 5, and in MOVE or TARGET only the right key shows 6.
        if (shown == menuPanel) {
            id = left ? 3 : 29;
        } else if (shown instanceof ScreenPanel) {
            id = left ? 3 : ((ScreenPanel) shown).type == 7 ? 43 : 4;
        } else if (mode == MAP) {
            id = left ? 5 : -1;
        } else if (mode == MOVE || mode == TARGET) {
            id = left ? -1 : 6;
        }
        if (id < 0) {
            return;
        }
        String text = getPlainText(id);
        // A label 40 pixels wide gives a 48-pixel box; in the right corner it starts at 240 - 48 =
        // 192.
        int w = GameCanvas.boldFont.stringWidth(text) + 8;
        int x = corner == 0 ? 0 : viewWidth - w;
        g.setColor(0x242A45);
        // The box is one bold line tall and ends at y.
        g.fillRect(x, y - GameCanvas.boldLineStep, w, GameCanvas.boldLineStep);
        g.setFont(GameCanvas.boldFont);
        g.setColor(0xFFFFFF);
        g.drawString(text, x + 4, y - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** The two fighters' names and health over the fight scene's bottom frame. */
    public void drawUnitInfo(Graphics g, GameUnit left, GameUnit right, int unused) {
        int y = viewHeight - 48;
        g.setFont(GameCanvas.boldFont);
        g.setColor(0xFFFFFF);
        g.drawString(left.label, 52, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(right.label, viewWidth - 52, y, Graphics.TOP | Graphics.RIGHT);
        // The right health value is right-aligned so it ends 52 pixels from the edge, mirroring
        // the left one.
        GameCanvas.drawGlyphText(g, "" + left.hpPercent, 52, y + 22, 1);
        GameCanvas.drawAligned(g, "" + right.hpPercent, viewWidth - 52, y + 22, 1, Graphics.RIGHT);
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h) {
        // Fills the given area in the dark panel colour.
        g.setColor(0x101830);
        g.fillRect(x, y, w, h);
    }

    /** Mixes each RGB channel: a + (b - a) * n / d. */
    public static int blendColor(int a, int b, int n, int d) {
        // For example, black to white with n 1 and d 2 gives 0 + 255 / 2 = 127 in each channel, so
        // 0x7F7F7F.
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = a >> shift & 0xFF;
            int to = b >> shift & 0xFF;
            // Arithmetic binds tighter than &, so the mixed value is cut to one byte before it is
            // shifted into place; bits above the three channels are dropped.
            color |= (from + (to - from) * n / d & 0xFF) << shift;
        }
        return color;
    }
}
