/*
 * Main game canvas: a thread started by the constructor runs `run`, which builds a `BattleView`,
 * makes it `currentScreen` and then loops about every 65 ms, calling the screen's `init` and
 * repainting. Key events become action bits in `pressedKeys` and `heldKeys`, which screens read
 * through `consumeKey`, `isHeld` and `isRecentAction`. The static `paused` flag ties several
 * methods together. `hideNotify` sets it, stops sound and may queue a sound for replay;
 * `keyPressed` clears it only on `KEY_STAR`; the loop replays the queued sound after `soundDelay`
 * frames. `paint` shows the intro flow, a logo line, the pause screen or the current screen.
 * Static helpers cover random numbers, record-store save and load, sprite-font text and MIDI
 * playback.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Loop count that goes with `pendingSoundIndex` when the run loop finally starts a deferred
     * sound.
     */
    public static int pendingSoundLoops;
    /**
     * Frames the run loop waits before replaying a pending sound. `keyPressed` sets it to 20 on
     * unpause, which at 65 ms per frame is about 1.3 seconds.
     */
    public static int soundDelay;
    /**
     * Describes the sound last started by `playSound`. `stopAllSounds` clears `activeSound` and
     * sets `activeSoundIndex` to -1, while `activeSoundLoops` keeps its last value.
     */
    public static SoundPlayer activeSound;
    public static int activeSoundIndex;
    public static int activeSoundLoops;
    /**
     * Starts null and is pointed at `resourceFiles` by `initResourceFiles`, after which both names
     * refer to the same array.
     */
    public static String[] cachedResourceFiles;
    private static Display display;
    /**
     * Set in the constructor from the `getWidth` and `getHeight` overrides, which return
     * constants, so they hold 240 and 320 once that step runs.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * The screen that `paint` renders and the run loop drives each frame. `run` sets it to a
     * `BattleView`, and `setScreen` replaces it.
     */
    public Screen currentScreen;
    /**
     * Action bits latched by `pressAction`. They stay set after the key is released until
     * `consumeKey` clears them, so a short tap is still seen by the next frame.
     */
    public int pressedKeys;
    /**
     * Time of the last `pressAction`, which `isRecentAction` compares against to detect a hold of
     * 400 ms or more.
     */
    public long lastActionTime;
    /**
     * When false, `hideNotify` clears `suspended`, so the next hide pauses and stops sound again.
     */
    public boolean screenRetained;
    /**
     * Chooses the branch in `paint`. False draws the intro flow; true draws the logo text, the
     * pause screen or the current screen.
     */
    boolean gameStarted = false;

    /**
     * Face 0, style 0, size 8 are the MIDP constants for system face, plain style and small size.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Keeps the run loop going. `stopRunning` and `showFatalError` set it false, after which the
     * loop ends, sounds stop and the MIDlet is destroyed.
     */
    private boolean running = false;
    /**
     * While this is true and `gameStarted` is set, `paint` draws only one string. `run` clears it
     * once the `BattleView` exists.
     */
    private boolean showingLogo = true;
    /**
     * Action bits for keys currently down: set on press and cleared on release.
     */
    public int heldKeys = 0;
    public int lastAction = 0;
    /**
     * While true, `hideNotify` neither pauses nor stops sound.
     */
    public boolean suspended = false;

    public static final Font boldFont;
    static {
        // Same face and size as `smallFont` but style 1, which is bold.
        boldFont = Font.getFont(0, 1, 8);
    }

    public static final int boldBaseline = boldFont.getBaselinePosition();
    /**
     * Vertical distance between lines of bold text: its baseline plus 6 pixels. `smallLineStep`
     * below adds 8 to the small baseline instead.
     */
    public static final int boldLineStep = boldBaseline+6;
    public static final int smallBaseline = smallFont.getBaselinePosition();
    public static final int smallLineStep = smallBaseline + 8;

    /**
     * Per font index, the lowest and highest character codes that `drawGlyphText` draws. A
     * character outside the range is skipped and does not move x.
     */
    public static final short[] glyphFirstChar = {45, 43};
    public static final short[] glyphLastChar = {57, 57};
    /**
     * Row i serves font i. The entry at (character minus `glyphFirstChar[i]`) is a sprite frame
     * index, or -1 to fall back to the device font. Example: '5' is 53, so in font 0 it reads
     * `glyphMap[0][8]`, which is 5.
     */
    public static final byte[][] glyphMap = {
        {10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
        {12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}
    };
    /**
     * Runs after the fields above, in textual order, and fills the static fields declared at the
     * end of the class. `spriteSets` gets two slots, matching the two rows of the glyph tables,
     * which `loadSpriteSets` later fills. Only `soundEnabled[0]` is read in this class.
     */
    static
    {
        spriteSets = new Sprite2[2];
        random = new Random();
        soundEnabled = new boolean[]{true, true, true};
        keyMapVariant = 0;
        // Constant list of resource names; `initResourceFiles` exposes it through
        // `cachedResourceFiles`.
        resourceFiles = new String[]{
            "a0",
            "a1",
            "a2",
            "a3",
            "action_icons.png",
            "action_icons.sprite",
            "alpha.sprite",
            "alpha_00.png",
            "alpha_01.png",
            "archer.png",
            "archer.sprite",
            "archer_arrow.sprite",
            "archer_arrow_00.png",
            "archer_arrow_01.png",
            "archer_arrow_02.png",
            "archer_arrow_03.png",
            "arrow.png",
            "arrow.sprite",
            "arrow_icons.png",
            "arrow_icons.sprite",
            "big_circle.sprite",
            "big_circle_00.png",
            "big_circle_01.png",
            "bridge.sprite",
            "bridge_00.png",
            "bridge_01.png",
            "bridge_02.png",
            "bridge_bg.png",
            "buildings.sprite",
            "buildings_00.png",
            "buildings_01.png",
            "buttons.png",
            "buttons.sprite",
            "b_smoke.sprite",
            "b_smoke_00.png",
            "b_smoke_01.png",
            "b_smoke_02.png",
            "b_smoke_03.png",
            "catapult.png",
            "catapult.sprite",
            "chars.sprite",
            "chars_00.png",
            "chars_01.png",
            "chars_02.png",
            "chars_03.png",
            "chars_04.png",
            "chars_05.png",
            "chars_06.png",
            "chars_07.png",
            "chars_08.png",
            "chars_09.png",
            "chars_10.png",
            "chars_11.png",
            "crater.png",
            "crater.sprite",
            "cursor.sprite",
            "cursor_00.png",
            "cursor_01.png",
            "cursor_02.png",
            "cursor_03.png",
            "cursor_04.png",
            "cursor_05.png",
            "fish.sprite",
            "fish_00.png",
            "fish_01.png",
            "golem.png",
            "golem.sprite",
            "grass.sprite",
            "grass_00.png",
            "grass_01.png",
            "grass_02.png",
            "grass_03.png",
            "hill_bg.png",
            "hud_icons.png",
            "hud_icons.sprite",
            "hud_icons_2.png",
            "hud_icons_2.sprite",
            "intro0.png",
            "intro1.png",
            "intro2.png",
            "intro3.png",
            "intro4.png",
            "intro5.png",
            "king.sprite",
            "kingslash.sprite",
            "kingslash_00.png",
            "kingslash_01.png",
            "kingwave.png",
            "kingwave.sprite",
            "king_00.png",
            "king_01.png",
            "king_02.png",
            "king_03.png",
            "king_heads.png",
            "king_heads.sprite",
            "king_heads_back.png",
            "king_heads_back.sprite",
            "king_head_icons.png",
            "king_head_icons.sprite",
            "lchars.sprite",
            "lchars_00.png",
            "lchars_01.png",
            "lchars_02.png",
            "lchars_03.png",
            "lchars_04.png",
            "lchars_05.png",
            "lchars_06.png",
            "lchars_07.png",
            "lchars_08.png",
            "lchars_09.png",
            "lchars_10.png",
            "lchars_11.png",
            "lchars_12.png",
            "levelup.png",
            "levelup.sprite",
            "lizard.png",
            "lizard.sprite",
            "logo.png",
            "m0",
            "m1",
            "m2",
            "m3",
            "m4",
            "m5",
            "m6",
            "m7",
            "menu.sprite",
            "menu_00.png",
            "menu_01.png",
            "menu_02.png",
            "menu_03.png",
            "menu_04.png",
            "menu_05.png",
            "menu_06.png",
            "menu_07.png",
            "menu_icons.sprite",
            "menu_icons_00.png",
            "menu_icons_01.png",
            "menu_icons_02.png",
            "menu_icons_03.png",
            "menu_icons_04.png",
            "menu_icons_05.png",
            "menu_icons_06.png",
            "menu_icons_07.png",
            "menu_icons_08.png",
            "menu_icons_09.png",
            "mini_icons.png",
            "mini_icons.sprite",
            "mountain.sprite",
            "mountain_00.png",
            "mountain_01.png",
            "mountain_02.png",
            "mountain_bg.png",
            "ms_logo.png",
            "portraits.png",
            "portraits.sprite",
            "redspark.png",
            "redspark.sprite",
            "road.sprite",
            "road_00.png",
            "road_01.png",
            "road_02.png",
            "s0",
            "s1",
            "s10",
            "s11",
            "s2",
            "s3",
            "s4",
            "s5",
            "s6",
            "s7",
            "s8",
            "s9",
            "side_arrow.png",
            "side_arrow.sprite",
            "skeleton.sprite",
            "skeleton_00.png",
            "skeleton_01.png",
            "skeleton_02.png",
            "skeleton_03.png",
            "skeleton_04.png",
            "skeleton_05.png",
            "skeleton_06.png",
            "skeleton_07.png",
            "slash.png",
            "slash.sprite",
            "small_circle.png",
            "small_circle.sprite",
            "small_spark.png",
            "small_spark.sprite",
            "smoke.png",
            "smoke.sprite",
            "soldier.png",
            "soldier.sprite",
            "spark.png",
            "spark.sprite",
            "spell.png",
            "spell.sprite",
            "spider.png",
            "spider.sprite",
            "status.png",
            "status.sprite",
            "stiles0.sprite",
            "stiles0_00.png",
            "stiles0_01.png",
            "stiles0_02.png",
            "stiles0_03.png",
            "stiles0_04.png",
            "stiles0_05.png",
            "stiles0_06.png",
            "stiles0_07.png",
            "stiles0_08.png",
            "stiles0_09.png",
            "stiles0_10.png",
            "stiles0_11.png",
            "stiles0_12.png",
            "stiles0_13.png",
            "stiles0_14.png",
            "stiles0_15.png",
            "stiles0_16.png",
            "stiles0_17.png",
            "stone.sprite",
            "tiles0.prop",
            "tiles0.sprite",
            "tiles0_00.png",
            "tiles0_01.png",
            "tiles0_02.png",
            "tiles0_03.png",
            "tiles0_04.png",
            "tiles0_05.png",
            "tiles0_06.png",
            "tiles0_07.png",
            "tiles0_08.png",
            "tiles0_09.png",
            "tiles0_10.png",
            "tiles0_11.png",
            "tiles0_12.png",
            "tiles0_13.png",
            "tiles0_14.png",
            "tiles0_15.png",
            "tiles0_16.png",
            "tiles0_17.png",
            "tiles0_18.png",
            "tiles0_19.png",
            "tiles0_20.png",
            "tiles0_21.png",
            "tiles0_22.png",
            "tiles0_23.png",
            "tiles0_24.png",
            "tiles0_25.png",
            "tiles0_26.png",
            "tiles0_27.png",
            "tiles0_28.png",
            "tiles0_29.png",
            "tiles0_30.png",
            "tiles0_31.png",
            "tiles0_32.png",
            "tiles0_33.png",
            "tiles0_34.png",
            "tiles0_35.png",
            "tiles0_36.png",
            "tombstone.png",
            "town.sprite",
            "town_00.png",
            "town_01.png",
            "town_02.png",
            "town_bg.png",
            "units.bin",
            "unit_icons.sprite",
            "unit_icons_00.png",
            "unit_icons_01.png",
            "unit_icons_02.png",
            "unit_icons_03.png",
            "unit_icons_04.png",
            "unit_icons_05.png",
            "unit_icons_06.png",
            "unit_icons_07.png",
            "unit_icons_08.png",
            "unit_icons_09.png",
            "unit_icons_10.png",
            "unit_icons_11.png",
            "unit_icons_12.png",
            "unit_icons_13.png",
            "unit_icons_14.png",
            "unit_icons_15.png",
            "unit_icons_16.png",
            "unit_icons_17.png",
            "unit_icons_18.png",
            "unit_icons_19.png",
            "unit_icons_20.png",
            "unit_icons_21.png",
            "unit_icons_22.png",
            "unit_icons_23.png",
            "water.sprite",
            "watermagic.png",
            "watermagic.sprite",
            "water_00.png",
            "water_01.png",
            "water_02.png",
            "wisp.png",
            "wisp.sprite",
            "wizard.sprite",
            "wizard_00.png",
            "wizard_01.png",
            "wizard_02.png",
            "wizard_03.png",
            "wizard_04.png",
            "wizard_05.png",
            "woods_bg.png",
            "wyvern.sprite",
            "wyvern_00.png",
            "wyvern_01.png",
            "wyvern_02.png",
            "wyvern_03.png"
        };
        // -1 means no sound is waiting for replay; the run loop only plays a non-negative index.
        pendingSoundIndex = -1;
        paused = false;
        // Names by music index. Playback itself loads "/mid/<index>.mid" by number, so these names
        // do not pick the file here.
        musicNames = new String[]{
            "main_theme",
            "bg_story",
            "bg_good",
            "bg_bad",
            "battle_good",
            "battle_bad",
            "victory",
            "gameover",
            "game_complete"
        };
    }
    /**
     * Drives the intro branch of `paint`. 0 draws the intro and moves to 5 when it finishes; 3
     * moves straight to 5; other values draw nothing there.
     */
    int gameState;

    /**
     * `Screen.canvas` must point here before `Screen.loadStrings` runs, and the size comes from
     * the constant `getWidth` and `getHeight` overrides. On any exception the error form replaces
     * the canvas, yet `startTimer` still runs after the try block.
     */
    public GameCanvas(MIDlet midlet) {
        setFullScreenMode(true);
        gameState = 0;
        try {
            // The display comes first, so a failure below can still show the error form.
            display = Display.getDisplay(midlet);
            //初始化画布以及初始化资源
            Screen.canvas = this;
            Screen.loadStrings();
            screenWidth = getWidth();
            screenHeight = getHeight();
            // The canvas is made current before the game thread starts, since `run` begins by
            // repainting.
            display.setCurrent(this);
            // 线程跑起来 通过的这个run方法
            (new Thread(this)).start();
        } catch (Exception ex) {
            // Besides showing the form, this clears `running`.
            showFatalError(ex.toString());
        }
        startTimer();
    }

    /**
     * Raw signed value over the whole int range, from the shared `Random`.
     */
    public static int nextRandom() { return random.nextInt(); }
    public static int spriteHeight(byte fontIndex) {return spriteSets[fontIndex].frameHeight;}
    /**
     * Treats every character as one sprite frame wide: with a frame width of 8, "120" measures 24
     * pixels.
     */
    public static int textWidth(byte fontIndex, String text) {return spriteSets[fontIndex].frameWidth * text.length(); }
    // 返回一个0-limit的随机数
    public static int randomBelow(int limit){
        return randomBetween(0, limit);
    }
    // 返回一个min-max的随机数
    public static int randomBetween(int min, int max) {
        if (max > min) {
            return min + Math.abs(random.nextInt()) % (max - min);
        } else
            return 0;
    }
    /**
     * Opens the store, creating it if absent, and returns the bytes still free in it. Any failure
     * gives 0.
     */
    public static int recordStoreSize(String name){
        RecordStore recordStore = null;
        int size = 0;
        try{
            recordStore = RecordStore.openRecordStore(name, true);
            size = recordStore.getSizeAvailable();
        }catch (Exception e){
        }finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }
        return size;
    }
    /**
     * The store is deleted first, so normally the store is new and empty and the record is added;
     * setRecord(1) runs only if the delete failed. Store names join name and id, so "save" and 2
     * give "save2". Errors while writing reach the caller.
     */
    public static void saveRecord(String name, int id, byte[] data) throws Exception{
        String recordName = name + id;
        try{
            RecordStore.deleteRecordStore(recordName);
        }catch (Exception e){}

        RecordStore recordStore = null;
        try{
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);
        }finally {
            try{
                recordStore.closeRecordStore();
            }catch (Exception e){}
        }
    }
    public static void setColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }
    public static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }
    /**
     * Walks the text left to right and advances x by each drawn character's width; y never
     * changes, so the output is one line. Glyphs come from `spriteSets[fontIndex]`, which
     * `loadSpriteSets` must have filled first.
     */
    public static void drawGlyphText(Graphics graphics, String text, int x, int y, int fontIndex) {
        int length = text.length();

        for (int index = 0; index < length; index++) {
            char current = text.charAt(index);
            short minChar = glyphFirstChar[fontIndex];
            if (current >= minChar && current <= glyphLastChar[fontIndex]) {
                // The range check above keeps this offset inside the row, since each row has last
                // minus first plus 1 entries: 13 for font 0 and 15 for font 1.
                byte glyphIndex = glyphMap[fontIndex][current - minChar];
                int advance;
                if (glyphIndex != -1) {
                    // The sprite is switched to the glyph's frame before each draw, so its
                    // sequence index is left on the last glyph drawn.
                    spriteSets[fontIndex].setSequenceIndex(glyphIndex);
                    spriteSets[fontIndex].draw(graphics, x, y);
                    advance = spriteSets[fontIndex].frameWidth;
                } else {
                    // A -1 entry draws the character as text with anchor 20 (TOP | LEFT) in the
                    // current `Graphics` font, then advances by that string's measured width.
                    byte[] bytes = new byte[]{(byte) current};
                    String converted = new String(bytes);
                    graphics.drawString(converted, x, y, 20);
                    advance = graphics.getFont().stringWidth(converted);
                }
                x += advance;
            }
        }
    }
    /**
     * The align bits are Graphics anchors. Width is taken as frame width times character count.
     */
    public static void drawAligned(Graphics graphics, String text, int x, int y, int fontIndex, int align) {
        // Example: RIGHT with text "12" and a frame width of 8 moves x left by 16, while HCENTER
        // moves it by 8. BOTTOM and VCENTER shift y up by the frame height or half of it.
        if ((align & Graphics.RIGHT) != 0) {
            x -= textWidth((byte)fontIndex, text);
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= textWidth((byte)fontIndex, text) / 2;
        }

        if ((align & Graphics.BOTTOM) != 0) {
            y -= spriteHeight((byte)fontIndex);
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= spriteHeight((byte)fontIndex) / 2;
        }

        drawGlyphText(graphics, text, x, y, fontIndex);
    }
    /**
     * Opens without creating, so a missing store makes `openRecordStore` throw. The error is
     * swallowed and null is returned. Otherwise it returns record 1, the first record, which
     * `saveRecord` writes into a new store.
     */
    public static byte[] loadRecord(String name, int id) throws Exception{
        String recordName = name + id;
        RecordStore recordStore = null;
        byte[] data = null;
        try{
            recordStore = RecordStore.openRecordStore(recordName, false);
            data = recordStore.getRecord(1);
        }catch (Exception e){}
        finally {
            try{
                recordStore.closeRecordStore();
            }catch (Exception e){}
        }
        return data;
    }
    /**
     * Logs, then passes the same arguments to `playSound`, so music and sounds share the single
     * `activeSound` slot.
     */
    public static void playMusic(int index, int loops) {
        System.out.println("播放音乐 music index=" + index);
        playSound(index, loops);
    }
    /**
     * Builds a form holding the message and one Exit command (type 7, `Command.EXIT`);
     * `commandAction` destroys the MIDlet when it is chosen.
     */
    private void showFatalError(String message) {
        running = false;
        Form exitForm = new Form("Fatal error!");
        exitForm.append(message);
        exitForm.addCommand(new Command("Exit", 7, 1));
        exitForm.setCommandListener(this);
        display.setCurrent(exitForm);
    }
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }
    /**
     * Checks run in order. With sound off, it returns at once. While paused, the request is only
     * stored as pending for the run loop. A negative index is ignored. Otherwise the current sound
     * is stopped before the new one is loaded, so at most one plays. Exceptions are logged and
     * swallowed.
     */
    public static void playSound(int resourceIndex, int loops) {
        System.out.println("播放声音 sound index=" + resourceIndex);

        try {
            if (!soundEnabled[0]) {
                System.out.println("我操你妈啊");
                return;
            }

            if (paused) {
                // No index check happens here, so a paused call with -1 clears any pending
                // request.
                pendingSoundIndex = resourceIndex;
                pendingSoundLoops = loops;
            } else {
                if (resourceIndex < 0)
                    return;

                stopAllSounds();

                activeSound = loadMidi(resourceIndex);
                // A loop count of 0 is passed on as -1; any other is passed through unchanged.
                if (loops == 0) {
                    System.out.println("activeSound " + resourceIndex + "is playing");
                    SoundPlayer.play(-1);
                } else {
                    SoundPlayer.play(loops);
                }
                // Kept so `hideNotify` can queue this sound for replay when the canvas is hidden.
                activeSoundLoops = loops;
                activeSoundIndex = resourceIndex;
            }
        } catch (Exception e) {
            System.out.println("声音播放失败");
        }
    }

    /**
     * Slots 0 and 1 match the `fontIndex` values used by the glyph text helpers.
     */
    public static void loadSpriteSets() throws Exception {
        spriteSets[0] = new Sprite2("chars");
        spriteSets[1] = new Sprite2("lchars");
    }

    public static void logSoundReady() {
        System.out.println("初始化声音结束");
    }

    /**
     * Stops and clears only when a sound is active. Exceptions from stopping are ignored.
     */
    public static void stopAllSounds() {
        System.out.println("停止所有声音");
        try {
            if (activeSound != null) {
                SoundPlayer.stop();
                activeSound = null;
                activeSoundIndex = -1;
            }
        } catch (Exception ignored) {
        }
    }
    // 根据索引创建声音播放器
    private static SoundPlayer loadMidi(int soundIndex) {
        SoundPlayer player = null;
        try {
            player = new SoundPlayer("/mid/" + soundIndex + ".mid", "audio/midi");
        } catch (Exception e) {
            System.out.println("/mid/" + soundIndex +".mid 初始化失败");
        }
        return player;
    }
    // 初始化一个静态属性列表
    public static void initResourceFiles() {
        if (cachedResourceFiles == null) {
            cachedResourceFiles = resourceFiles;
        }
    }
    /**
     * Runs `FrameTask` on its own `Timer` thread every 300 ms after a 300 ms delay, independent of
     * the 65 ms run loop.
     */
    private void startTimer() {
        Timer timer = new Timer();
        timer.schedule(new FrameTask(this), 300L, 300L);
    }
    /**
     * Clears input so a key meant for the old screen does not reach the new one, and calls
     * `update` on the new screen before it becomes current.
     */
    public final void setScreen(Screen screen) {
        resetInput();
        screen.update();
        this.currentScreen = screen;
    }
    /**
     * Inverts the digit-key tables in `getGameAction`: each of the ten action bits maps back to
     * the key code that produces it in the current variant. For example, variant 0 turns 8 into 54
     * (`KEY_NUM6`), and `getGameAction(54)` gives 8. Any other value passes 0 to `getKeyName`.
     */
    public final String keyNameOf(int key) {
        return super.getKeyName(keyMapVariant == 1 ? (
                key == 8 ? 42 : (key == 16 ? 35 : (key == 32 ? 48 : (key == 64 ? 57 : (key == 128 ? 56 : (key == 256 ? 54 : (key == 512 ? 55 : (key == 1 ? 49 : (key == 2 ? 51 : (key == 4 ? 50 : 0)))))))))) : (
                key == 8 ? 54 : (key == 16 ? 53 : (key == 32 ? 48 : (key == 64 ? 49 : (key == 128 ? 51 : (key == 256 ? 55 : (key == 512 ? 57 : (key == 1 ? 50 : (key == 2 ? 56 : (key == 4 ? 52 : 0)))))))))
                )
        );
    }
    /**
     * `repaint` only queues a paint; `serviceRepaints` blocks until `paint` has run, so each frame
     * is drawn before the loop sleeps.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }
    /**
     * Clears held, latched and last-action state together. It is called on screen change, hide,
     * show and after the intro sound prompt.
     */
    public final void resetInput() {
        heldKeys = lastAction = pressedKeys = 0;
    }
    /**
     * Tests and clears. With `pressedKeys` 0b0101 and mask 0b0100, it returns true and leaves
     * 0b0001; a second call with the same mask returns false.
     */
    public final boolean consumeKey(int mask) {
        int currentKeys = pressedKeys;
        boolean consumed = (currentKeys & mask) != 0;
        pressedKeys = ~mask & currentKeys;
        return consumed;
    }
    /**
     * Any command on the error form ends the application.
     */
    public final void commandAction(Command command, Displayable displayable) {
        GameMidlet.instance.notifyDestroyed();
    }
    public final void stopRunning() {
        running = false;
    }
    /**
     * True while any bit of mask is still held. Unlike `consumeKey`, it clears nothing.
     */
    public final boolean isHeld(int mask) {
        return (mask & heldKeys) != 0;
    }
    /**
     * True only when the action is still the last one pressed and at least 400 ms have passed
     * since that press, which amounts to a long hold. Releasing that key resets `lastAction` and
     * ends it.
     */
    public final boolean isRecentAction(int action) {
        return lastAction == action && System.currentTimeMillis() - lastActionTime >= 400L;
    }
    /**
     * Sets the bit in both the held mask and the latched mask.
     */
    public final void pressAction(int action) {
        lastAction = action;
        lastActionTime = System.currentTimeMillis();
        heldKeys |= action;
        pressedKeys |= action;
    }
    /**
     * `lastAction` is cleared only if this was the last key pressed, so releasing an older key
     * does not end the hold of a newer one. `pressedKeys` stays set for `consumeKey`.
     */
    public final void releaseAction(int action) {
        if (action == lastAction) {
            lastAction = 0;
        }

        heldKeys &= ~action;
    }
    /* 将按键码映射为游戏动作位掩码，未映射的键再按系统游戏动作处理 */
    public final int getGameAction(int key) {
        try{
            // Variant 1 moves the bits to other digits and also uses `KEY_STAR` (42) and
            // `KEY_POUND` (35). Variant 0 uses digits only and also accepts -11 for the right soft
            // key.
            if (keyMapVariant == 1) {
                switch (key)
                {
                    default:
                        break;
                    case 57:
                        return 64;
                    case 56:
                        return 128;
                    case 35:
                        return 16;
                    case 55:
                        return 512;
                    case 54:
                        return 256;
                    case 50:
                        return 4;
                    case 42:
                        return 8;
                    case 48:
                        return 32;
                    case 49:
                        return 1;
                    case 51:
                        return 2;
                    case -6:
                        return BattleView.softKeyLeft;
                    case -7:
                        return BattleView.softKeyRight;
                }
            } else {
                switch (key)
                {
                    default:
                        break;
                    case 54:
                        return 8;
                    case 55:
                        return 256;
                    case 52:
                        return 4;
                    case 53:
                        return 16;
                    case 50:
                        return 1;
                    case 51:
                        return 128;
                    case 48:
                        return 32;
                    case 49:
                        return 64;
                    case 56:
                        return 2;
                    case 57:
                        return 512;
                    case -6:
                        return BattleView.softKeyLeft;
                    case -7:
                    case -11:
                        return BattleView.softKeyRight;
                }
            }

            // `Canvas.getGameAction` throws for a key code the device does not recognize; the
            // catch below then yields 4096.
            switch (super.getGameAction(key)) {
                default:
                    break;
                case 1: // UP
                    return 1;
                case 6: // DOWN
                    return 2;
                case 2: // LEFT
                    return 4;
                case 5: // RIGHT
                    return 8;
                case 8: // FIRE
                    return 16;
            }
        }catch (Exception e){}

        return 4096;
    }
    /**
     * Constant logical size of 240 by 320; `screenWidth`, `screenHeight` and `IntroScreen` all
     * take these values.
     */
    public final int getHeight() {return 320;}
    public final int getWidth() {return 240;}
    /**
     * Input is cleared so keys held while hidden are not left stuck down.
     */
    protected final void hideNotify() {
        resetInput();
        if (currentScreen != null) {
            if (!suspended) {
                // `paused` is static and shared. It blocks every key except `KEY_STAR`, stores new
                // sounds as pending and makes `paint` show the pause screen.
                paused = true;
                // Only a sound started with loop count 0 is queued for replay after the canvas
                // comes back. Other sounds are simply stopped.
                if (activeSound != null && soundEnabled[0] && activeSoundLoops == 0) {
                    pendingSoundIndex = activeSoundIndex;
                    pendingSoundLoops = activeSoundLoops;
                }
                stopAllSounds();
            }

            if (!screenRetained) {
                suspended = false;
            }
        } else {
            // With no screen yet, there is no sound state to save, so it only pauses.
            paused = true;
        }
    }
    /**
     * While paused, every key is ignored except `KEY_STAR` (42), which resumes and makes the run
     * loop wait 20 frames before replaying a pending sound. Otherwise the key becomes an action
     * bit, is recorded and is passed to the current screen.
     */
    public final void keyPressed(int key) {
        if (paused) {
            if (key == 42) {
                paused = false;
                soundDelay = 20;
            }
        } else {
            int action = getGameAction(key);
            pressAction(action);
            Screen screen = currentScreen;
            if (screen != null) {
                screen.onKey(action);
            }
        }
    }
    /**
     * Uses the same mapping as `keyPressed` so that the same bit is cleared.
     */
    public final void keyReleased(int key) {
        releaseAction(getGameAction(key));
    }
    /**
     * Created by `paint` on first use, at the constant 240 by 320 size.
     */
    IntroScreen introScreen;
    public final void paint(Graphics graphics) {
        if (gameStarted) {
            if (showingLogo) {
                // Anchor 33 is BOTTOM | HCENTER, so text 58 sits centered just above the middle of
                // the screen.
                graphics.setFont(boldFont);
                graphics.setColor(0);
                graphics.drawString(Screen.getPlainText(58), screenWidth / 2, screenHeight / 2 - 1, 33);
                return;
            }

            if (paused) {
                // 暂停时显示的画面
                graphics.setFont(boldFont);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                // The shift binds after the subtraction, so y is (320 - `boldBaseline`) / 2.
                // Anchor 17 is TOP | HCENTER.
                graphics.drawString(Screen.getPlainText(21), screenWidth >> 1, screenHeight - boldBaseline >> 1, 17);
                return;
            }

            // With neither logo nor pause showing, the current screen draws the whole frame.
            currentScreen.render(graphics);
        } else {
            if (introScreen == null) {
                introScreen = new IntroScreen(getWidth(), getHeight());
            }
            if (gameState == 0) {
                introScreen.draw(graphics);
                // The left soft key turns sound on and the right soft key turns it off, but
                // only while the intro prompt is in state 0. Input is reset so the same press is
                // not read again.
                if (isHeld(BattleView.softKeyLeft) && introScreen.state == 0) {
                    introScreen.closePrompt();
                    GameCanvas.soundEnabled[0] = true;
                    introScreen.acceptSound();
                    resetInput();
                } else if (isHeld(BattleView.softKeyRight) && introScreen.state == 0) {
                    introScreen.closePrompt();
                    GameCanvas.soundEnabled[0] = false;
                    stopAllSounds();
                    resetInput();
                }
                // Once the intro finishes, `paint` sleeps 2 seconds, disposes the intro, starts
                // music 0 with loop count 0 if sound is on, and sets `gameState` to 5.
                if (introScreen.finished) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    introScreen.dispose();
                    if (soundEnabled[0]) {
                        playMusic(0, 0);
                    }
                    gameState = 5;
                }
            }
            if (gameState == 3) {
                gameState = 5;
                return;
            }
        }
    }
    /**
     * Runs on the thread started by the constructor. It builds the menu labels and the
     * `BattleView`, makes the view current and clears `showingLogo`, then loops until `running`
     * goes false. Afterwards it stops sounds and destroys the MIDlet. An exception outside the
     * loop shows the error form.
     */
    public final void run() {
        try {
            refresh();

            // Text ids 27, 25 and 24 come from the strings the constructor loaded before starting
            // this thread.
            menuLabels = new String[]{Screen.getPlainText(27), Screen.getPlainText(25), Screen.getPlainText(24)};

            BattleView battleView = new BattleView();

            refresh();
            currentScreen = battleView;
            showingLogo = false;

            running = true;
            battleView.start();

            // 主循环：每帧约65毫秒，至少休眠10毫秒
            while (running) {

                try{
                    long startTime = System.currentTimeMillis();
                    // Frames advance only while the canvas is shown and not paused; otherwise the
                    // loop just sleeps.
                    if (isShown()) {
                        if (!paused) {
                            int soundIndex = pendingSoundIndex;
                            // Pre-decrement: with `soundDelay` at 20, the sound plays on the 20th
                            // frame; at 0 or below, it plays at once.
                            if (soundIndex >= 0 && --soundDelay <= 0) {
                                playSound(soundIndex, pendingSoundLoops);
                                pendingSoundIndex = -1;
                            }

                            // The screen's `init` is called every frame, before repainting.
                            currentScreen.init();
                            refresh();
                        }
                    }
                    // Example: 50 ms of work leaves a 15 ms sleep; 60 ms gives 5, which is raised
                    // to 10; work over 65 ms still sleeps 10.
                    int delay = 65 - (int)(System.currentTimeMillis() - startTime);
                    int sleepDuration = delay < 10 ? 10 : delay;
                    if (sleepDuration > 0) {
                        try{
                            Thread.sleep(sleepDuration);
                        }catch (Exception e){}
                    }
                }catch (Exception e){
                    // An error in one frame is printed and the loop goes on with the next frame.
                    e.printStackTrace();
                }
            }

            stopAllSounds();
            if (GameMidlet.instance != null) {
                GameMidlet.instance.notifyDestroyed();
                GameMidlet.instance.destroyApp(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showFatalError(e.toString());
        }
    }

    /**
     * Clears input and updates the current screen but leaves `paused` set; only `KEY_STAR` in
     * `keyPressed` clears it.
     */
    protected final void showNotify() {
        resetInput();
        if (currentScreen != null) {
            currentScreen.update();
        }
    }
    public static int pendingSoundIndex;
    public static boolean paused;
    public static final String[] musicNames;

    public static Sprite2[] spriteSets;
    public static String[] resourceFiles;

    /**
     * Filled by `run` from three loaded strings.
     */
    public static String[] menuLabels;
    /**
     * Selects the key table in `getGameAction` and `keyNameOf`; the static block sets it to 0.
     */
    public static byte keyMapVariant;
    /**
     * Three flags; index 0 gates all sound and music playback in this class.
     */
    public static boolean[] soundEnabled;
    public static Random random;
}
