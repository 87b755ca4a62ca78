/*
 * Plays chapter 0 by key presses to check the castle purchase picker. A fallen type-9 unit comes
 * first and is revived, a type dearer than the gold is refused, and an affordable type is bought
 * on a second castle. It reuses BattleTest's set-up and key helpers and GameDriver's polling.
 */
import android.view.KeyEvent;

import com.talrator.game.MidpHost;
import com.talrator.game.MidpTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** Buying units and reviving a fallen type-9 unit on an own castle, through keys. */
@RunWith(MidpTestRunner.class)
public class BuyTest {
    @After
    public void stop() throws Exception {
        // Stops the game so each test starts from a fresh one.
        GameDriver.stop();
    }

    /**
     * FIRE on the cursor's castle opens the picker. The wait is for screen 3, whose panel is
     * returned so its offers can be inspected.
     */
    static ScreenPanel openPicker() throws Exception {
        BattleTest.press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> GameDriver.shows(3));
        return (ScreenPanel) Screen.canvas.currentScreen;
    }

    @Test
    public void buyAndReviveOnOwnCastle() throws Exception {
        // A second own castle at (5,9); the type-9 unit on the castle at (3,9) has fallen.
        BattleTest.chapter0(() -> {
            // Runs in chapter0's set-up before the turn starts: it makes (5,9) an own castle,
            // kills the side-0 king and sets the gold to 650.
            BattleView w = BattleTest.w;
            w.cellValues[5][9] = BattleView.CASTLE;
            w.claimed[5][9] = 1;
            w.kill(w.sideUnits[0][0]);
            w.sideGold[0] = 650;
        });
        BattleView w = BattleTest.w;
        GameUnit king = w.sideUnits[0][0];
        assertEquals(3, king.state);
        assertFalse(w.units.contains(king));
        int count = w.units.size();

        // The fallen king is offered first and shown on the sheet; he is revived on the castle.
        ScreenPanel picker = openPicker();
        // The fallen king heads the offers, and the side sheet, subPanel type 2, shows him
        // selected.
        assertSame(king, picker.pickerUnits[0]);
        assertEquals(2, picker.subPanel.type);
        assertSame(king, picker.subPanel.selectedItem);
        BattleTest.press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> Screen.canvas.currentScreen == w);
        // Reviving puts him back on the castle at (3,9) at full health and charges his cost.
        assertSame(king, w.unitAt(3, 9, (byte) 0));
        assertEquals(0, king.state);
        assertEquals(100, king.hpPercent);
        assertEquals(650 - king.cost, w.sideGold[0]);
        assertEquals(1, w.unitCounts[0]);
        int gold = w.sideGold[0];

        // On the other castle: type 2 is dearer than the gold and refused, type 1 is bought.
        BattleTest.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        BattleTest.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        ScreenPanel p = openPicker();
        assertEquals(0, p.pickerUnits[0].type);
        // Two presses move the selection to the third offer; the wait lets the sheet catch up with
        // the keys.
        BattleTest.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        BattleTest.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        GameDriver.waitFor(() -> p.subPanel.selectedItem == p.pickerUnits[2]);
        assertTrue(p.pickerUnits[2].cost > gold);
        BattleTest.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // A refused purchase keeps the picker showing, places no unit and spends nothing.
        assertSame("refused", p, Screen.canvas.currentScreen);
        assertNull(w.unitAt(5, 9, (byte) 0));
        assertEquals(gold, w.sideGold[0]);
        // One step left goes back to the second offer, which the gold covers.
        BattleTest.press(KeyEvent.KEYCODE_DPAD_LEFT);
        GameUnit offer = p.pickerUnits[1];
        GameDriver.waitFor(() -> p.subPanel.selectedItem == offer);
        assertTrue(offer.cost <= gold);
        BattleTest.press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> Screen.canvas.currentScreen == w);
        GameUnit bought = w.unitAt(5, 9, (byte) 0);
        assertEquals(1, bought.type);
        assertEquals(0, bought.side);
        // The count grows by 2: the revived king and the bought unit.
        assertEquals(count + 2, w.units.size());
        assertEquals(gold - offer.cost, w.sideGold[0]);
        assertTrue("waits until next turn", w.actedUnits.contains(bought) && w.actedUnits.contains(king));
        assertNull(MidpHost.get().getErrorText());
    }
}
