/*
 * JUnit checks of game rules, run against a real Field, EffectManager, LadderManager and Quarato,
 * plus the ranking table of a QuaratoMIDlet. Each test drives play by calling tick with GameCanvas
 * key masks and then reads cells, counters and positions back. Positions are in pixels on 16-pixel
 * tiles, so row r starts at y = 16 * r.
 */
package Quarato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, step by step on the game's own parts: the field starts with its
 * floor on row 9 and Quarato standing above it in column 7.
 */
public class RulesTest {

    /**
     * Rebuilt by newField before every test, so no test sees cells, ladders or score left by
     * another.
     */
    private Field field;
    private EffectManager effects;
    private LadderManager ladders;
    private Quarato quarato;

    @BeforeClass
    public static void startPhone() {
        // The images need the emulator's device.
        Phone.start();
    }

    /**
     * The parts are built in this order because each constructor takes the earlier ones; the field
     * is set up before Quarato, which then gets one tick with no keys.
     */
    @Before
    public void newField() {
        field = new Field();
        effects = new EffectManager(field);
        ladders = new LadderManager(field, effects);
        quarato = new Quarato(field, ladders, effects);
        field.init();
        quarato.init();
        quarato.tick(0);
    }

    /**
     * Other RankingData fields keep their defaults; only the name and score matter to the ranking.
     */
    private static RankingData entry(String name, int score) {
        RankingData rank = new RankingData();
        rank.name = name;
        rank.score = score;
        return rank;
    }

    @Test
    public void topFive() throws Exception {
        QuaratoMIDlet[] made = new QuaratoMIDlet[1];
        // Made off this thread, so the emulator's running MIDlet stays this thread's one.
        Thread maker = new Thread(() -> made[0] = new QuaratoMIDlet());
        maker.start();
        maker.join();
        QuaratoMIDlet midlet = made[0];
        // With an empty table, a score of 0 has no place.
        assertEquals("a score of 0 enters nowhere", -1, midlet.getScoreRank(0));
        // Adds 500, 400, 300, 200 and 100 in falling order, filling all five places.
        for (int score = 500; score >= 100; score -= 100) {
            midlet.setNewRank(entry("s" + score, score));
        }
        // 300 equals s300 at index 2, so it ranks after it at index 3.
        assertEquals("a tie goes below", 3, midlet.getScoreRank(300));
        assertEquals("the last place", 4, midlet.getScoreRank(101));
        // 100 only ties the last entry, and ties go below, so it misses the table.
        assertEquals(-1, midlet.getScoreRank(100));
        // Goes in at index 3, pushing s200 down to the last place and s100 out.
        midlet.setNewRank(entry("new", 300));
        String[] names = {"s500", "s400", "s300", "new", "s200"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], midlet.getRankData()[i].name);
        }
    }

    @Test
    public void ladderStopsAtTheFirstTile() {
        // The box is three rows above the floor, so a ladder can fill only rows 8, 7 and 6.
        field.setCell(7, 5, Field.TYPE_BOX);
        quarato.tick(GameCanvas.FIRE_PRESSED);
        // Firing spends one of the three starting ladders.
        assertEquals(2, quarato.getLadderCount());
        for (int i = 0; i < 10; i++) {
            ladders.tick();
        }
        for (int row = 6; row <= 8; row++) {
            assertEquals(Field.TYPE_LADDER, field.getCell(7, row));
        }
        assertEquals(Field.TYPE_BOX, field.getCell(7, 5));
        assertEquals(Field.TYPE_NONE, field.getCell(7, 4));
        // Fire is pressed again while Quarato stands on the ladder just built.
        quarato.tick(0);
        quarato.tick(GameCanvas.FIRE_PRESSED);
        assertEquals("no ladder used on a ladder", 2, quarato.getLadderCount());
    }

    @Test
    public void boxesGiveLaddersUpToThree() {
        // Row 8 is Quarato's own cell, directly above the floor on row 9.
        field.setCell(7, 8, Field.TYPE_BOX);
        quarato.tick(0);
        assertEquals("no box taken with 3 ladders", Field.TYPE_BOX, field.getCell(7, 8));
        field.setCell(7, 8, Field.TYPE_NONE);
        // Firing spends a ladder, leaving two, before moving right.
        quarato.tick(GameCanvas.FIRE_PRESSED);
        quarato.tick(GameCanvas.RIGHT_PRESSED);
        quarato.tick(GameCanvas.RIGHT_PRESSED);
        // Now across columns 7 and 8, with two boxes in reach at once.
        field.setCell(7, 8, Field.TYPE_BOX);
        field.setCell(8, 8, Field.TYPE_BOX);
        quarato.tick(0);
        // Both boxes are taken, but the count stops at 3.
        assertEquals(3, quarato.getLadderCount());
        assertEquals(Field.TYPE_NONE, field.getCell(7, 8));
        assertEquals(Field.TYPE_NONE, field.getCell(8, 8));
    }

    @Test
    public void coinStreakScoresTenToFiftyAndResetsOnALostCoin() {
        // Each coin in an unbroken run is worth 10 more than the last, up to 50.
        int[] scores = {10, 20, 30, 40, 50, 50};
        for (int score : scores) {
            field.setCell(7, 8, Field.TYPE_COIN);
            quarato.tick(0);
            assertEquals(score, quarato.getPlusScore());
        }
        // A coin in the bottom row, far from Quarato, is left to scroll away uncollected.
        field.setCell(0, Field.TILED_ROWS - 1, Field.TYPE_COIN);
        do {
            field.tick();
        } while (!field.isMapChipScroll());
        quarato.tick(0);
        field.tick();
        // Adding half a tile before dividing gives the row of Quarato's centre; at the start y =
        // 128, so (128 + 8) / 16 = 8.
        field.setCell(7, (quarato.getQuaratoY() + 8) / 16, Field.TYPE_COIN);
        quarato.tick(0);
        assertEquals(10, quarato.getPlusScore());
    }

    @Test
    public void walkWrapsAtTheEdges() {
        int x = quarato.getQuaratoX();
        // Stops as soon as x drops below its start, which only a wrap can cause.
        for (int i = 0; i < 100 && quarato.getQuaratoX() >= x; i++) {
            quarato.tick(GameCanvas.RIGHT_PRESSED);
        }
        assertTrue("wrapped to the left edge", quarato.getQuaratoX() < 16);
        for (int i = 0; i < 10 && quarato.getQuaratoX() < x; i++) {
            quarato.tick(GameCanvas.LEFT_PRESSED);
        }
        assertTrue("wrapped to the right edge", quarato.getQuaratoX() > 200);
    }

    @Test
    public void gravityDropsOffALedgeAndALandingPuffsSmoke() {
        // The floor is opened from column 8 on, and a new floor is laid three rows lower.
        for (int col = 8; col < Field.TILED_COLUMN; col++) {
            field.setCell(col, 9, Field.TYPE_NONE);
            field.setCell(col, 12, Field.TYPE_BLOCK);
        }
        for (int i = 0; i < 60 && quarato.getQuaratoY() < 176; i++) {
            quarato.tick(GameCanvas.RIGHT_PRESSED);
        }
        // Standing on row 12 puts Quarato's top at row 11, 11 * 16 = 176.
        assertEquals("on the floor of row 12", 176, quarato.getQuaratoY());
        assertEquals(1, Phone.effects(effects, Effect.SMOKE));
    }

    @Test
    public void platformsPastTheLastFloorStayBlocks() {
        for (int i = 0; i < 20; i++) {
            // Speeds up scrolling so twenty scrolled rows come sooner.
            field.upSpeed();
        }
        for (int rows = 0; rows < 20; ) {
            field.tick();
            // Ticks without a scroll are skipped, so each new top row is checked once.
            if (!field.isMapChipScroll()) continue;
            rows++;
            for (int col = 0; col < Field.TILED_COLUMN; col++) {
                int cell = field.getCell(col, 0);
                if (cell > 0 && cell != Field.TYPE_BOX) {
                    assertEquals(Field.TYPE_BLOCK, field.getFieldCell(col, 0));
                }
            }
        }
    }

    @Test
    public void fallingOffTheBottomEndsTheGame() {
        // With every cell emptied, nothing can stop the fall.
        field.clear();
        boolean alive = true;
        for (int i = 0; i < 200 && alive; i++) {
            alive = quarato.tick(GameCanvas.RIGHT_PRESSED);
        }
        assertFalse(alive);
    }
}
