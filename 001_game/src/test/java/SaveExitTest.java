/*
 * Tests saving and continuing, the main menu's other entries, exit, and pause and resume through
 * MainActivity. world() reduces a battle to a sorted list of unit lines followed by gold and side,
 * so a saved game and the one continued after a restart compare as plain lists. continueGame
 * selects the main menu's second entry. The save test chains two full launches with a stop between
 * them, so only the record store links the two games.
 */
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrator.game.MidpHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Save and continue, more games, exit, pause and resume. */
@RunWith(com.talrator.game.MidpTestRunner.class)
public class SaveExitTest {
    @After
    public void stop() throws Exception {
        GameDriver.stop();
    }

    /**
     * Units are sorted before the gold and side line is appended, so the order in which units are
     * stored does not affect the comparison.
     */
    static List<String> world(BattleView w) {
        List<String> all = new ArrayList<>();
        for (Object o : w.units) {
            GameUnit u = (GameUnit) o;
            all.add(u.type + "," + u.side + "," + u.cellX + "," + u.cellY + "," + u.hpPercent);
        }
        Collections.sort(all);
        all.add("gold " + w.sideGold[0] + " side " + w.currentSide);
        return all;
    }

    static void continueGame(BattleView w) throws Exception {
        // Right moves the main menu from entry 0 to entry 1. The wait makes sure that move is seen
        // before the centre press.
        GameDriver.key(KEYCODE_DPAD_RIGHT);
        GameDriver.waitFor(() -> w.menuPanel.selected == 1);
        GameDriver.key(KEYCODE_DPAD_CENTER);
    }

    @Test
    public void savedGameContinuesAfterRestartAndNoSaveChangesNothing() throws Exception {
        BattleView w = GameDriver.start();
        try {
            // Removes any save left by an earlier run; when the store is missing, the exception is
            // ignored.
            RecordStore.deleteRecordStore("save0");
        } catch (Exception e) {
        }
        try {
            GameCanvas.saveRecord("save", 1, null);
            fail("a failed write is reported");
        } catch (NullPointerException expected) { }
        // With no save, Continue must leave the main menu shown in MENU mode with no units loaded.
        continueGame(w);
        Thread.sleep(300);
        assertSame(w.menuPanel, Screen.canvas.currentScreen);
        assertTrue(w.mode == BattleView.MENU && w.units.isEmpty());

        // Moves unit 1 to cell (5, 6) and sets two hit-point percentages and side 0's gold, so the
        // saved state differs from a freshly loaded chapter 0.
        GameDriver.run(() -> {
            w.chapter = 0;
            w.loadMap();
            w.startTurn(0);
            GameUnit u = (GameUnit) w.units.elementAt(1);
            u.setCell(5, 6);
            u.hpPercent = 37;
            ((GameUnit) w.units.lastElement()).hpPercent = 55;
            w.sideGold[0] = 123;
        });
        List<String> saved = world(w);
        // Entry 3 of the game menu saves the game, after which the map is shown again.
        PanelsTest.gameMenuEntry(3);
        GameDriver.waitFor(() -> Screen.canvas.currentScreen == w);

        // A full stop and start builds a new BattleView, so only the record store carries the game
        // across.
        GameDriver.stop();
        BattleView fresh = GameDriver.start();
        continueGame(fresh);
        GameDriver.waitFor(() -> Screen.canvas.currentScreen == fresh && fresh.mode == BattleView.MAP);
        assertEquals(saved, world(fresh));
    }

    @Test
    public void moreGamesOpensTheAddress() throws Exception {
        BattleView w = GameDriver.start();
        // Left from entry 0 wraps to entry 2, which opens panel type 11. That panel's third entry
        // must start a VIEW intent.
        GameDriver.key(KEYCODE_DPAD_LEFT);
        GameDriver.waitFor(() -> w.menuPanel.selected == 2);
        GameDriver.key(KEYCODE_DPAD_CENTER);
        ScreenPanel p = GameDriver.panel(11);
        GameDriver.key(KEYCODE_DPAD_DOWN);
        GameDriver.waitFor(() -> p.selected == 1); // two presses in one tick would count once
        GameDriver.key(KEYCODE_DPAD_DOWN);
        GameDriver.waitFor(() -> p.selected == 2);
        GameDriver.key(KEYCODE_DPAD_CENTER);
        Intent[] started = new Intent[1];
        GameDriver.waitFor(() -> (started[0] = shadowOf(GameDriver.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        // The expected address is read from a UrlLauncher built with null, so the test follows
        // whatever address that class holds.
        assertEquals(new UrlLauncher(null).url, started[0].getDataString());
    }

    @Test
    public void rightSoftKeyShowsLogoThenFinishesActivity() throws Exception {
        BattleView w = GameDriver.start();
        // BACK on the main menu first shows a panel with showLogo set. Only after that does the
        // activity finish, with the view in EXIT mode.
        GameDriver.key(KEYCODE_BACK);
        GameDriver.waitFor(() -> Screen.canvas.currentScreen instanceof ScreenPanel && ((ScreenPanel) Screen.canvas.currentScreen).showLogo);
        assertFalse(GameDriver.activity.isFinishing());
        GameDriver.waitFor(() -> GameDriver.activity.isFinishing());
        assertEquals(BattleView.EXIT, w.mode);
    }

    @Test
    public void pauseStopsMusicOnlyStarResumesIt() throws Exception {
        BattleView w = GameDriver.start();
        assertEquals(0, GameCanvas.activeSoundIndex);
        // onPause sets the static paused flag and stops the music. onResume alone does not
        // unpause, and the right press made while paused is dropped.
        MidpHost.get().onPause();
        assertTrue(GameCanvas.paused);
        assertNull(GameCanvas.activeSound);
        MidpHost.get().onResume();
        GameDriver.key(KEYCODE_DPAD_RIGHT);
        Thread.sleep(300);
        assertTrue("still paused", GameCanvas.paused);
        // STAR unpauses and restarts sound 0, and the earlier right press must not have moved the
        // menu.
        GameDriver.key(KEYCODE_STAR);
        GameDriver.waitFor(() -> !GameCanvas.paused);
        GameDriver.waitFor(() -> GameCanvas.activeSoundIndex == 0);
        assertEquals("keys while paused are dropped", 0, w.menuPanel.selected);
        GameDriver.recreate(); // a configuration change: a new Activity, the same game
        // After the new activity, STAR and then right must move the menu of the BattleView from
        // before the change.
        GameDriver.key(KEYCODE_STAR);
        GameDriver.key(KEYCODE_DPAD_RIGHT);
        GameDriver.waitFor(() -> w.menuPanel.selected == 1);
    }
}
