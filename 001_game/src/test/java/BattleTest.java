import android.view.KeyEvent;

import com.talrator.game.MidpHost;
import com.talrator.game.MidpTestRunner;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** A chapter from briefing to victory, through keys, and the move/range/counter/level rules under it. */
@RunWith(MidpTestRunner.class)
public class BattleTest {
    static BattleView w;

    @After
    public void stop() throws Exception {
        GameDriver.stop();
    }


    /** Presses a key and waits until the game has consumed it. */
    static void press(int code) throws Exception {
        GameDriver.key(code);
        GameDriver.waitFor(() -> Screen.canvas.pressedKeys == 0);
    }

    static void pageUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 40 && !done.call(); i++) press(KeyEvent.KEYCODE_BACK);
        assertTrue("paged through", done.call());
    }

    /**
     * Chapter 0 on the map, the player's turn, no briefing; the set-up runs after the map loads.
     * All world set-up happens here, while the main menu shows: GameDriver.run swaps in a screen
     * that BattleView.drawSoftKey (painted on another thread) would cast to ScreenPanel.
     */
    static void chapter0(GameDriver.Action setUp) throws Exception {
        w = GameDriver.start();
        GameDriver.run(() -> { w.chapter = 0; w.loadMap(); setUp.run(); w.startTurn(0); w.setCursor(3, 9); });
    }

    /** Arrows from the cursor to an own unit, FIRE twice (it stays where it is): the action menu opens. */
    static void actFromPlace(int... arrows) throws Exception {
        for (int k : arrows) press(k);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> GameDriver.shows(13));
    }

    /** Chooses the first action (attack), FIRE on the first target, waits for the fight to end; returns it. */
    static FightScene fight() throws Exception {
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> w.mode == BattleView.TARGET);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> w.fight != null);
        FightScene f = w.fight;
        GameDriver.waitFor(() -> w.fight == null && w.mode != BattleView.FIGHT);
        assertNull(MidpHost.get().getErrorText());
        return f;
    }

    @Test
    public void briefingMoveCaptureAndEnemyTurn() throws Exception {
        w = GameDriver.start();
        GameDriver.waitFor(() -> w.menuPanel.stage == 2); // the carousel drops keys until it is open
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> GameDriver.shows(7));
        assertEquals(0, w.chapter);
        assertEquals(BattleView.MESSAGE, w.mode);
        assertEquals(BattleView.START_TURN, w.afterMessage);
        pageUntil(() -> w.mode == BattleView.MAP);
        assertSame(w, Screen.canvas.currentScreen);
        assertEquals(0, w.currentSide);

        // The cursor starts on the type-9 unit at (3,9); the type-0 unit at (2,8) moves one cell up.
        assertEquals(9, w.cursorY);
        GameUnit soldier = w.unitAt(2, 8, (byte) 0);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> w.mode == BattleView.MOVE);
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> GameDriver.shows(13));
        assertSame(soldier, w.unitAt(2, 7, (byte) 0));
        assertEquals(280, soldier.posY);
        press(KeyEvent.KEYCODE_DPAD_CENTER); // wait, the only action
        GameDriver.waitFor(() -> w.mode == BattleView.MAP && w.actedUnits.contains(soldier));

        // The type-7 unit at (3,8) has two unclaimed towns in its range 2..4: capture comes first.
        GameUnit seer = w.unitAt(3, 8, (byte) 0);
        assertEquals(7, seer.type);
        actFromPlace(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
        GameUnit town = w.captureCell;
        assertEquals(0, w.claimed[town.cellX][town.cellY]);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameDriver.waitFor(() -> w.mode == BattleView.MAP && Screen.canvas.currentScreen == w);
        assertTrue(w.isCellClaimed(town.cellX, town.cellY, w.sideIds[0]));
        assertEquals(1, w.claimed[town.cellX][town.cellY]);
        assertTrue(w.actedUnits.contains(seer));

        // '0' ends the turn; the enemy moves and hands the turn back, with income from both claimed cells.
        Object[] units = w.units.toArray();
        int[] cells = new int[units.length];
        for (int i = 0; i < units.length; i++) cells[i] = ((GameUnit) units[i]).cellX * 100 + ((GameUnit) units[i]).cellY;
        int gold = w.sideGold[0];
        press(KeyEvent.KEYCODE_0);
        GameDriver.waitFor(() -> w.turn == 2 && w.currentSide == 0 && w.mode == BattleView.MAP);
        boolean moved = false;
        for (int i = 0; i < units.length; i++) {
            GameUnit u = (GameUnit) units[i];
            moved |= u.side == 1 && u.cellX * 100 + u.cellY != cells[i];
        }
        assertTrue("an enemy unit moved", moved);
        assertEquals(gold + 2 * BattleView.INCOME, w.sideGold[0]);
        assertTrue(w.actedUnits.isEmpty());
        assertNull(MidpHost.get().getErrorText());
    }

    @Test
    public void attackLowersHealthByTheFightsDamage() throws Exception {
        // Types 2 and 3 run in from the right (attack direction 1): the other half of the fight scene.
        GameUnit[] u = new GameUnit[2];
        chapter0(() -> { u[0] = GameUnit.spawn((byte) 2, (byte) 0, 3, 7); u[1] = GameUnit.spawn((byte) 3, (byte) 1, 3, 6); });
        actFromPlace(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        FightScene f = fight();
        assertTrue("adjacent type 3 strikes back", f.hasNextRound);
        assertTrue(f.playerDamage > 0 && f.enemyDamage > 0);
        assertEquals(100 - f.playerDamage, u[1].hpPercent);
        assertEquals(100 - f.enemyDamage, u[0].hpPercent);
        assertEquals(BattleView.MAP, w.mode);
        assertTrue(w.units.contains(u[1]));
        assertTrue(w.actedUnits.contains(u[0]));
    }

    @Test
    public void killingTheEnemyKingWinsAndOpensChapterOne() throws Exception {
        chapter0(() -> { w.sideUnits[1][0].setCell(2, 7); w.sideUnits[1][0].hpPercent = 10; });
        GameUnit attacker = w.unitAt(2, 8, (byte) 0);
        GameUnit king = w.sideUnits[1][0];
        actFromPlace(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP);
        FightScene f = fight();
        assertEquals(10, f.playerDamage);
        assertFalse("no counter from the dead", f.hasNextRound);
        assertEquals(0, king.hpPercent);
        assertFalse(w.units.contains(king));
        assertEquals(3, king.state);
        assertEquals(100, attacker.hpPercent);
        GameDriver.waitFor(() -> GameDriver.shows(7));
        assertEquals(BattleView.NEXT_CHAPTER, w.afterMessage);
        ScreenPanel victory = (ScreenPanel) Screen.canvas.currentScreen;
        pageUntil(() -> w.chapter == 1);
        GameDriver.waitFor(() -> GameDriver.shows(7) && Screen.canvas.currentScreen != victory);
        assertEquals(BattleView.START_TURN, w.afterMessage);
        assertEquals(10, w.mapWidth);
        pageUntil(() -> w.mode == BattleView.MAP);
        assertEquals(1, w.chapter);
        assertEquals(0, w.currentSide);
    }

    @Test
    public void moveCostsRangesCounterattacksAndLevels() throws Exception {
        w = GameDriver.start();
        GameDriver.run(() -> {
            w.chapter = 0;
            w.loadMap();
            w.units.removeAllElements();
            for (byte[] column : w.cellValues) java.util.Arrays.fill(column, (byte) 0); // grass, cost 1
            w.cellValues[4][5] = 20; // water, cost 4
            w.cellValues[2][5] = 16; // mountain, cost 3
            GameUnit foe = GameUnit.spawn((byte) 0, (byte) 1, 3, 4);
            GameUnit.spawn((byte) 0, (byte) 0, 3, 6);
            GameUnit u = GameUnit.spawn((byte) 0, (byte) 0, 3, 5);
            int mp = GameUnit.movePoints[0];
            w.clearField();
            u.markAttackZone(w.pathField);
            byte[][] p = w.pathField;
            assertEquals(mp, p[3][5]);
            assertEquals("water", mp - 4, p[4][5]);
            assertEquals("mountain", mp - 3, p[2][5]);
            assertEquals("enemy blocks", 0, p[3][4]);
            assertEquals("nor around it", 0, p[3][3]);
            assertEquals("through an ally", mp - 2, p[3][7]);
            u.removeFromWorld();
            GameUnit flier = GameUnit.spawn((byte) 8, (byte) 0, 3, 5);
            int fp = GameUnit.movePoints[8];
            w.clearField();
            flier.markAttackZone(p);
            assertEquals(fp - 1, p[4][5]);
            assertEquals(fp - 1, p[2][5]);
            assertEquals(0, p[3][4]);
            assertEquals("around the enemy", fp - 4, p[3][3]);
            flier.removeFromWorld();

            // Type 1 shoots at distance 2..3 only; allies are no targets.
            assertEquals(2, GameUnit.minRange[1]);
            assertEquals(3, GameUnit.maxRange[1]);
            GameUnit archer = GameUnit.spawn((byte) 1, (byte) 0, 3, 5);
            GameUnit d2 = GameUnit.spawn((byte) 0, (byte) 1, 5, 5);
            GameUnit d3 = GameUnit.spawn((byte) 0, (byte) 1, 3, 8);
            GameUnit.spawn((byte) 0, (byte) 1, 7, 5);
            GameUnit.spawn((byte) 0, (byte) 0, 1, 5);
            java.util.List<GameUnit> found = java.util.Arrays.asList(archer.findUnitsInRange(3, 5, (byte) 0));
            assertEquals(2, found.size());
            assertTrue(found.contains(d2) && found.contains(d3));

            // Counterattack: adjacent, alive, and minimum range 1.
            assertTrue(foe.canAttackCell(3, 5));
            assertFalse(foe.canAttackCell(3, 6));
            assertFalse(foe.canAttackCell(4, 5));
            assertFalse("archer never strikes back adjacent", archer.canAttackCell(3, 4));
            foe.hpPercent = 0;
            assertFalse(foe.canAttackCell(3, 5));

            // Level-up: one level per call, the remainder kept, rank capped at 9.
            int need = d3.experienceToLevel();
            int minAttack = d3.minAttack;
            d3.experience = need - 1;
            assertFalse(d3.tryLevelUp());
            d3.experience = need + 7;
            assertTrue(d3.tryLevelUp());
            assertEquals(1, d3.rank);
            assertEquals(7, d3.experience);
            assertEquals(minAttack + 2, d3.minAttack);
            int need1 = d3.experienceToLevel();
            d3.experience = 5 * need1;
            assertTrue(d3.tryLevelUp());
            assertEquals(2, d3.rank);
            assertEquals(4 * need1, d3.experience);
            d3.setLevel((byte) 9);
            d3.experience = 1000000;
            assertFalse(d3.tryLevelUp());
            assertEquals(9, d3.rank);
            assertEquals(1000000, d3.experience);

            // Ability 512 (type 7) attacks only from where it stood: after a move it can only wait.
            w.selected = GameUnit.spawn((byte) 7, (byte) 0, 5, 3);
            w.fromX = 5;
            w.fromY = 3;
            w.openActionMenu();
            assertTrue(w.targets.length > 0);
            w.fromY = 2;
            w.openActionMenu();
            assertEquals(0, w.targets.length);
            assertEquals(9, w.actionIds[0]);
        });
    }
}
