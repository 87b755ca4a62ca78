/*
 * Tests the battle map's overlay panels with real key events. map() starts the game and loads
 * chapter 0 inside a tick. Each test then presses keys, waits on ScreenPanel type numbers,
 * BattleView mode constants or a panel's own fields, and inspects the panel it reaches.
 * gameMenuEntry opens the in-game menu and walks to an entry one press at a time; SaveExitTest
 * reuses it to save. Two tests skip the activity and call the key-name and help-text helpers on a
 * bare canvas.
 */
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.talrator.game.MidpHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The map's panels: unit info, enemy range, minimap, game menu, help, settings; key names and popup wrap. */
@RunWith(com.talrator.game.MidpTestRunner.class)
public class PanelsTest {
    @After
    public void stop() throws Exception {
        GameDriver.stop();
        // soundEnabled is static and survives into the next launch, so flags switched off by the
        // settings test would otherwise change later tests.
        Arrays.fill(GameCanvas.soundEnabled, true);
    }

    static BattleView map() throws Exception {
        BattleView w = GameDriver.start();
        // Loading the chapter and starting side 0's turn inside a tick keeps the map from changing
        // partway through a frame the game thread is drawing.
        GameDriver.run(() -> { w.chapter = 0; w.loadMap(); w.startTurn(0); });
        return w;
    }


    /**
     * Counts entries from the first one. With downs 3 the loop presses down three times, waiting
     * for selected to read 1, then 2, then 3, and then presses centre.
     */
    static ScreenPanel gameMenuEntry(int downs) throws Exception {
        GameDriver.key(KEYCODE_MENU);
        ScreenPanel p = GameDriver.panel(11);
        for (int i = 1; i <= downs; i++) {
            int n = i; // each press is seen before the next, or two presses in one tick count once
            GameDriver.key(KEYCODE_DPAD_DOWN);
            GameDriver.waitFor(() -> p.selected == n);
        }
        GameDriver.key(KEYCODE_DPAD_CENTER);
        return p;
    }

    @Test
    public void sevenShowsInfoOfUnitUnderCursor() throws Exception {
        BattleView w = map();
        // Unit 2 is put under the cursor inside a tick. Key 7 must then open panel type 5 holding
        // that same unit as its selectedItem.
        GameUnit u = (GameUnit) w.units.elementAt(2);
        GameDriver.run(() -> w.setCursor(u.cellX, u.cellY));
        GameDriver.key(KEYCODE_7);
        assertSame(u, GameDriver.panel(5).selectedItem);
    }

    @Test
    public void fireOnEnemyShowsThreatZoneUntilNextKey() throws Exception {
        BattleView w = map();
        GameUnit e = null;
        // Keeps the last unit that is neither on side 0 nor of type 11; pressing centre on it must
        // enter RANGE mode.
        for (Object o : w.units) if (((GameUnit) o).side != 0 && ((GameUnit) o).type != 11) e = (GameUnit) o;
        GameUnit enemy = e;
        GameDriver.run(() -> w.setCursor(enemy.cellX, enemy.cellY));
        GameDriver.key(KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> w.mode == BattleView.RANGE);
        // At least one in-bounds neighbour of the enemy's cell, among the four orthogonal ones,
        // must have a pathField value above 0.
        int x = e.cellX, y = e.cellY, near = 0;
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            if (x + d[0] >= 0 && x + d[0] < w.mapWidth && y + d[1] >= 0 && y + d[1] < w.mapHeight) near = Math.max(near, w.pathField[x + d[0]][y + d[1]]);
        }
        assertTrue("a neighbour is threatened", near > 0);
        // Up only closes the zone: mode returns to MAP and cursorY is still the enemy's row, so
        // the cursor did not move.
        GameDriver.key(KEYCODE_DPAD_UP);
        GameDriver.waitFor(() -> w.mode == BattleView.MAP);
        assertEquals("the key only closes the zone", y, w.cursorY);
    }

    @Test
    public void nineOpensMinimapThatScrollsAndCloses() throws Exception {
        BattleView w = map();
        // Key 9 opens panel type 8. Right and then down must shift its view by one column and one
        // row, and BACK returns to the map.
        GameDriver.key(KEYCODE_9);
        ScreenPanel p = GameDriver.panel(8);
        GameDriver.key(KEYCODE_DPAD_RIGHT);
        GameDriver.key(KEYCODE_DPAD_DOWN);
        GameDriver.waitFor(() -> p.mapCol == 1 && p.mapRow == 1);
        GameDriver.key(KEYCODE_BACK);
        GameDriver.waitFor(() -> Screen.canvas.currentScreen == w);
    }

    @Test
    public void leftSoftKeyOpensGameMenuAndZeroEndsTurn() throws Exception {
        BattleView w = map();
        GameDriver.key(KEYCODE_MENU);
        ScreenPanel p = GameDriver.panel(11);
        // The menu's labels must be the seven plain strings with ids 10 to 16, in order.
        String[] labels = new String[7];
        for (int i = 0; i < 7; i++) labels[i] = Screen.getPlainText(10 + i);
        assertArrayEquals(labels, p.labels);
        GameDriver.key(KEYCODE_BACK);
        GameDriver.waitFor(() -> Screen.canvas.currentScreen == w && w.mode == BattleView.MAP);
        // With the menu closed, key 0 ends the turn, which shows as currentSide becoming 1.
        GameDriver.key(KEYCODE_0);
        GameDriver.waitFor(() -> w.currentSide == 1);
    }

    @Test
    public void helpShowsKeyNamesAndScrolls() throws Exception {
        map();
        // Twice the help text, more than a screen holds (the strings are loaded again on each start).
        Screen.strings[42] += "\n" + Screen.strings[42];
        // Entry 5 of the game menu opens the help panel, type 10.
        gameMenuEntry(5);
        ScreenPanel p = GameDriver.panel(10);
        String text = String.join("", p.labels);
        // Every %K marker must be replaced by a key name, including the expected phrase for key 5.
        // The doubled text must also need scrolling.
        assertFalse(text, text.contains("%K"));
        assertTrue(text, text.contains("按5键"));
        assertTrue(p.scrollable);
        // One press down moves the first shown line from 0 to 1.
        GameDriver.key(KEYCODE_DPAD_DOWN);
        GameDriver.waitFor(() -> p.firstIndex == 1);
    }

    @Test
    public void settingsTurnMusicAndEffectsOff() throws Exception {
        map();
        assertTrue(GameCanvas.soundEnabled[0] && GameCanvas.activeSound != null);
        // Entry 4 of the game menu opens the settings panel, type 15.
        gameMenuEntry(4);
        ScreenPanel p = GameDriver.panel(15);
        // The page repaints its plain fill on every tick; both selectors must still show on it.
        Bitmap frame = (Bitmap) GameDriver.field(MidpHost.class, "frame").get(MidpHost.get());
        // Gives the page time to repaint before the host's frame bitmap is sampled.
        Thread.sleep(500);
        // A child selector counts as drawn once at least as many of its pixels as its width differ
        // from the page's opaque back colour. The wait repeats until every child passes.
        GameDriver.waitFor(() -> {
            for (Object o : p.children) {
                ScreenPanel s = (ScreenPanel) o;
                int ink = 0;
                for (int x = s.currentX; x < s.currentX + s.width2; x++)
                    for (int y = s.currentY; y < s.currentY + s.height2; y++) if (frame.getPixel(x, y) != (0xFF000000 | p.backColor)) ink++;
                if (ink < s.width2) return false;
            }
            return true;
        });
        // Left on the first selector turns music off and must also clear activeSound. Down and
        // then left on the second selector clears soundEnabled[2], while music stays off.
        GameDriver.key(KEYCODE_DPAD_LEFT);
        GameDriver.waitFor(() -> !GameCanvas.soundEnabled[0]);
        assertNull("music stopped", GameCanvas.activeSound);
        GameDriver.key(KEYCODE_DPAD_DOWN);
        GameDriver.waitFor(() -> p.selectedIndex == 1);
        GameDriver.key(KEYCODE_DPAD_LEFT);
        GameDriver.waitFor(() -> !GameCanvas.soundEnabled[2]);
        assertFalse(GameCanvas.soundEnabled[0]);
    }

    @Test
    public void helpTextGetsKeyNamesOfTheKeysThatDoTheJob() throws Exception {
        GameCanvas c = GameDriver.bareCanvas();
        // Strings are loaded with a bare canvas as Screen.canvas. Help text 42 is then fetched
        // with its key names filled in.
        Screen.canvas = c;
        Screen.loadStrings();
        String help = Screen.getText(42, true);
        assertFalse(help, help.contains("%K"));
        // The expected key names are those of the default layout 0.
        assertTrue(help, help.startsWith("2、8、4、6键/方向键："));
        // split with limit -1 gives one more piece than there are matches, so equal lengths mean
        // each %K5 became exactly one key-5 phrase.
        assertEquals("every %K5", Screen.getPlainText(42).split("%K5", -1).length, help.split("按5键", -1).length);
        assertTrue(help, help.contains("0：结束回合") && help.contains("7：部队信息") && help.contains("9：小地图"));
        // The plain text still holds its markers, so filling in the names does not write back into
        // the strings table.
        assertTrue("plain text is left as it is", Screen.getPlainText(42).contains("%K5"));
        try {
            // Each named key gives back its action, in both key layouts.
            for (byte v = 0; v < 2; v++) {
                // In both layouts, each of the ten action bits 1, 2, 4 … 512 must come back from
                // getGameAction on the first character of its key name. The finally block resets
                // the static layout to 0.
                GameCanvas.keyMapVariant = v;
                for (int bit = 1; bit <= 512; bit <<= 1) assertEquals("layout " + v, bit, c.getGameAction(c.keyNameOf(bit).charAt(0)));
            }
        } finally {
            GameCanvas.keyMapVariant = 0;
        }
    }

    @Test
    public void popupSelectionWrapsAroundAndStaysInView() throws Exception {
        BattleView w = map();
        int[] ids = new int[20];
        // Twenty entries, with ids cycling through 10 to 16, are more than the popup shows at
        // once, so it must scroll.
        for (int i = 0; i < ids.length; i++) ids[i] = 10 + i % 7;
        GameDriver.run(() -> w.openPopup(ids));
        ScreenPanel q = GameDriver.panel(11);
        assertTrue(q.scrollable);
        // Up from entry 0 wraps to entry 19 and shows the last page, so firstIndex is 20 minus
        // visibleCount. Down from 19 then wraps to 0 with firstIndex 0.
        GameDriver.key(KEYCODE_DPAD_UP);
        GameDriver.waitFor(() -> q.selected == 19);
        assertEquals("last page shown", 20 - q.visibleCount, q.firstIndex);
        GameDriver.key(KEYCODE_DPAD_DOWN);
        GameDriver.waitFor(() -> q.selected == 0);
        assertEquals(0, q.firstIndex);
        GameDriver.key(KEYCODE_BACK);
        GameDriver.waitFor(() -> Screen.canvas.currentScreen == w);
        // The seven-entry game menu wraps the same way: up lands on entry 6, and choosing it
        // returns to the main menu panel in MENU mode.
        GameDriver.key(KEYCODE_MENU);
        ScreenPanel p = GameDriver.panel(11);
        GameDriver.key(KEYCODE_DPAD_UP);
        GameDriver.waitFor(() -> p.selected == 6);
        GameDriver.key(KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> Screen.canvas.currentScreen == w.menuPanel && w.mode == BattleView.MENU);
    }
}
