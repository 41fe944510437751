/*
 * Plays each job of the game through the shared MIDlet, pressing keys and running commands through
 * Phone, reading and setting private fields by reflection, and checking pixels in the canvas's
 * offscreen buffer. One MIDlet serves every test, so state such as the ranking carries over from
 * test to test. Before each test, atTitle brings the title back. Tests that change the field or
 * Quarato do it while paused and then resume, so the game's own steps see the change.
 */
package Quarato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, played through the MIDlet in the headless emulator. Quit
 * ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    @BeforeClass
    public static void startPhone() {
        // Phone.start returns at once if the MIDlet is already running, so the emulator starts a
        // single time for the class.
        Phone.start();
    }

    @Before
    public void atTitle() {
        Phone.title();
    }

    private static int score(QuaratoCanvas game) {
        return Phone.<Integer>get(game, "score");
    }

    private static int state(QuaratoCanvas game) {
        return Phone.<Integer>get(game, "gameState");
    }

    private static void pause(QuaratoCanvas game) {
        // sync waits for a tick that starts after the command, so the caller knows the canvas has
        // seen the pause.
        Phone.command("中断");
        Phone.sync(game);
    }

    /** Takes the floor from under Quarato and walks him off, to the bottom of the screen. */
    private static void gameOver(QuaratoCanvas game) {
        pause(game);
        Phone.<Field>get(game, "field").clear();
        Phone.command("再開");
        // Walking with no block under either foot cell and no ladder there turns Quarato's walk
        // into a fall, which runs until he passes the bottom of the screen.
        Phone.hold(Canvas.RIGHT);
        Phone.await("game over", () -> state(game) == QuaratoCanvas.STATE_GAMEOVER);
        // The key is released once game over is seen so the hold does not reach the next screen.
        Phone.release(Canvas.RIGHT);
    }

    @Test
    public void job01Start() {
        TitleCanvas title = (TitleCanvas) Phone.current();
        Field field = Phone.get(title, "field");
        int blocks = 0;
        // Counts block cells over every row and column of the title's field, which must match the
        // expected total exactly.
        for (int row = 0; row < Field.TILED_ROWS; row++) {
            for (int col = 0; col < Field.TILED_COLUMN; col++) {
                if (field.getCell(col, row) == Field.TYPE_BLOCK) blocks++;
            }
        }
        assertEquals("blocks that spell the title", 59, blocks);
        assertTrue(Phone.offers("ﾗﾝｷﾝｸﾞ"));
        assertTrue(Phone.offers("終了"));
        int w = title.getWidth(), h = title.getHeight();
        // Both rectangles are where the text is drawn; white counts near-white pixels, so any
        // drawn text passes.
        Phone.await("the copyright", () -> Phone.white(title, w - 100, h - 14, 100, 14) > 0);
        Phone.await("Press KETTEI Key", () -> Phone.white(title, 0, h - 64, w, 16) > 0);
        // Hidden for one frame in five: a frame half drawn is not taken for it.
        long[] hidden = {0};
        // The timer starts when the prompt first goes dark and resets whenever white shows again,
        // so only a gap of at least 30 ms in a row counts as the blink.
        Phone.await("the blink", () -> {
            if (Phone.white(title, 0, h - 64, w, 16) > 0) hidden[0] = 0;
            else if (hidden[0] == 0) hidden[0] = System.currentTimeMillis();
            return hidden[0] != 0 && System.currentTimeMillis() - hidden[0] >= 30;
        });
    }

    @Test
    public void job02NewGame() {
        QuaratoCanvas game = Phone.newGame();
        assertEquals(QuaratoCanvas.STATE_GAME, state(game));
        // A new game starts with three ladders, the count Quarato.init sets.
        assertEquals(3, Phone.<Quarato>get(game, "quarato").getLadderCount());
    }

    @Test
    public void job03Play() {
        QuaratoCanvas game = Phone.newGame();
        Quarato quarato = Phone.get(game, "quarato");
        Field field = Phone.get(game, "field");
        int x = quarato.getQuaratoX();
        Phone.hold(Canvas.RIGHT);
        // Each walk holds its key until the x coordinate has changed, so at least one tick reads
        // it.
        Phone.await("a walk to the right", () -> quarato.getQuaratoX() > x);
        Phone.release(Canvas.RIGHT);
        Phone.hold(Canvas.LEFT);
        Phone.await("a walk to the left", () -> quarato.getQuaratoX() < x);
        Phone.release(Canvas.LEFT);
        Phone.await("a new row", () -> score(game) >= 10);
        assertEquals(0, score(game) % 10);
        pause(game);
        // The last scroll before a speed-up.
        Phone.set(game, "floorCount", 19);
        Phone.command("再開");
        Phone.await("a speed-up", () -> field.getFloorPosition() == 1);
        assertEquals(4, (int) Phone.<Integer>get(field, "scrollSpeed"));
        assertTrue("SCORE and LADDER", Phone.white(game, 0, 0, 60, 20) > 0);
    }

    @Test
    public void job04Ladders() {
        QuaratoCanvas game = Phone.newGame();
        Quarato quarato = Phone.get(game, "quarato");
        Field field = Phone.get(game, "field");
        EffectManager effects = Phone.get(game, "effectmgr");
        // GAME_B sets a ladder like FIRE does, in the cell under the sprite centre; col uses the
        // same (x + 8) / 16 rounding as Quarato.
        Phone.tap(Canvas.GAME_B);
        Phone.await("a ladder used", () -> quarato.getLadderCount() == 2);
        int col = (quarato.getQuaratoX() + 8) / 16;
        Phone.await("a ladder with sparkles", () -> field.getCell(col, (quarato.getQuaratoY() + 8) / 16)
                == Field.TYPE_LADDER && Phone.effects(effects, Effect.LIGHT) > 0);
        int y = quarato.getQuaratoY();
        Phone.hold(Canvas.UP);
        Phone.await("a climb", () -> quarato.getQuaratoY() < y);
        Phone.release(Canvas.UP);
        pause(game);
        // The box goes in the cell under Quarato's centre; with two ladders held,
        // checkItemCollision takes it and the count returns to 3.
        field.setCell(col, (quarato.getQuaratoY() + 8) / 16, Field.TYPE_BOX);
        Phone.command("再開");
        Phone.await("a box taken", () -> quarato.getLadderCount() == 3);
    }

    @Test
    public void job05Coins() {
        QuaratoCanvas game = Phone.newGame();
        Quarato quarato = Phone.get(game, "quarato");
        Field field = Phone.get(game, "field");
        EffectManager effects = Phone.get(game, "effectmgr");
        pause(game);
        int score = score(game);
        // A first coin in a streak raises coinCount from 0 to 1, adds 10 to the score, and makes
        // one GETCOIN effect and two LIGHT effects.
        field.setCell((quarato.getQuaratoX() + 8) / 16, (quarato.getQuaratoY() + 8) / 16, Field.TYPE_COIN);
        Phone.command("再開");
        Phone.await("a coin taken", () -> Phone.<Integer>get(quarato, "coinCount") == 1);
        // At least rather than exactly 10, since other score gains may land in the same wait.
        assertTrue(score(game) >= score + 10);
        assertEquals(1, Phone.effects(effects, Effect.GETCOIN));
        assertTrue(Phone.effects(effects, Effect.LIGHT) > 0);
        pause(game);
        // Quarato clears coinCount on a step where the field scrolls and reports a lost coin; the
        // test expects a coin left in the bottom row to cause that.
        field.setCell(0, Field.TILED_ROWS - 1, Field.TYPE_COIN);
        Phone.command("再開");
        Phone.await("the streak reset by a lost coin", () -> Phone.<Integer>get(quarato, "coinCount") == 0);
    }

    @Test
    public void job06Pause() {
        QuaratoCanvas game = Phone.newGame();
        Field field = Phone.get(game, "field");
        pause(game);
        assertEquals(QuaratoCanvas.STATE_PAUSE, state(game));
        assertTrue(Phone.offers("再開"));
        assertFalse(Phone.offers("中断"));
        // Two synced ticks with an unchanged tickCount show the canvas still runs ticks while the
        // field does not advance.
        int ticks = Phone.<Integer>get(field, "tickCount");
        Phone.sync(game);
        Phone.sync(game);
        assertEquals(ticks, (int) Phone.<Integer>get(field, "tickCount"));
        int w = game.getWidth(), h = game.getHeight();
        Phone.await("Pause", () -> Phone.white(game, w / 2 - 30, h / 2 - 14, 60, 14) > 0);
        Phone.command("再開");
        Phone.await("the game going on", () -> Phone.<Integer>get(field, "tickCount") > ticks);
        assertTrue(Phone.offers("中断"));
    }

    @Test
    public void job07Leave() {
        QuaratoCanvas game = Phone.newGame();
        Phone.command("ﾀｲﾄﾙ");
        Phone.shown(TitleCanvas.class);
        // Leaving for the title must leave the game's thread field null.
        assertNull(Phone.get(game, "thread"));
    }

    @Test
    public void job08GameOver() {
        QuaratoCanvas game = Phone.newGame();
        Phone.await("a score", () -> score(game) >= 10);
        gameOver(game);
        // rank holds the place from the MIDlet's ranking lookup, or -1 when the score does not
        // enter the top five.
        assertTrue("New HiScore!!", Phone.<Integer>get(game, "rank") >= 0);
        int w = game.getWidth(), h = game.getHeight();
        // Over half the screen must turn pure red before FIRE moves on to score entry.
        Phone.await("red", () -> Phone.count(game, 0, 0, w, h, p -> p == 0xff0000) > w * h / 2);
        Phone.tap(Canvas.FIRE);
        Phone.shown(RegistForm.class);

        RankingData[] rank = Phone.midlet.getRankData();
        // A shallow copy of the shared array lets finally put the same entries back; every score
        // at Integer.MAX_VALUE means no score beats any entry, so rank is -1.
        RankingData[] saved = rank.clone();
        try {
            for (int i = 0; i < rank.length; i++) {
                rank[i] = new RankingData();
                rank[i].score = Integer.MAX_VALUE;
            }
            QuaratoCanvas next = Phone.newGame();
            gameOver(next);
            assertEquals(-1, (int) Phone.<Integer>get(next, "rank"));
            // A press as long as a player's: it starts the game and sets no ladder in it.
            Phone.hold(Canvas.FIRE);
            Phone.await("a new game", () -> state(next) == QuaratoCanvas.STATE_GAME);
            // Two ticks of the new game run while FIRE is still held, and the ladder count must
            // still be 3 after them.
            Phone.sync(next);
            Phone.sync(next);
            Phone.release(Canvas.FIRE);
            assertSame(next, Phone.current());
            assertEquals(3, Phone.<Quarato>get(next, "quarato").getLadderCount());
        } finally {
            System.arraycopy(saved, 0, rank, 0, rank.length);
        }
    }

    @Test
    public void job09ScoreEntry() {
        QuaratoCanvas game = Phone.newGame();
        Phone.await("a score", () -> score(game) >= 10);
        gameOver(game);
        int score = score(game);
        Phone.tap(Canvas.FIRE);
        Phone.shown(RegistForm.class);
        TextField name = Phone.get(Phone.current(), "txtName");
        // Score entry opens with NoName and allows up to 8 characters.
        assertEquals("NoName", name.getString());
        assertEquals(8, name.getMaxSize());
        name.setString("Tester");
        Phone.command("OK");
        Phone.shown(TitleCanvas.class);
        RankingData[] rank = Phone.midlet.getRankData();
        int place = 0;
        while (place < rank.length && !rank[place].name.equals("Tester")) place++;
        assertEquals(score, rank[place].score);
        for (int i = 1; i < rank.length; i++) {
            assertTrue("best first", rank[i - 1].score >= rank[i].score);
        }
    }

    @Test
    public void job10Ranking() {
        Phone.command("ﾗﾝｷﾝｸﾞ");
        RankingCanvas ranking = Phone.shown(RankingCanvas.class);
        // The ranking is drawn in a 240 by 288 area centred on the screen, rows 40 pixels apart
        // from y + 60.
        int x = (ranking.getWidth() - 240) / 2, y = (ranking.getHeight() - 288) / 2;
        Phone.await("TOP 5 RANKING", () -> Phone.white(ranking, x + 40, y + 23, 160, 14) > 0);
        for (int i = 0; i < 5; i++) {
            int top = y + 60 + 40 * i;
            assertTrue("place and name " + (i + 1), Phone.white(ranking, x + 40, top, 80, 14) > 0);
            assertTrue("score " + (i + 1), Phone.white(ranking, x + 140, top, 60, 14) > 0);
        }
        Phone.tap(Canvas.FIRE);
        Phone.shown(TitleCanvas.class);
        Phone.command("ﾗﾝｷﾝｸﾞ");
        RankingCanvas again = Phone.shown(RankingCanvas.class);
        again.stop();
        again.start();// a scene started again keeps one ﾀｲﾄﾙ that works
        Phone.command("ﾀｲﾄﾙ");
        Phone.shown(TitleCanvas.class);
    }

    @Test
    public void job11Quit() {
        TitleCanvas title = (TitleCanvas) Phone.current();
        title.stop();
        title.start();// a scene started again keeps one 終了 that works
        Phone.command("終了");
        // The MIDlet has ended when the emulator's current MIDlet is another one; the title's
        // thread field must then be null.
        Phone.await("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNull(Phone.get(title, "thread"));
    }
}
