/*
 * Drives the game through GameDriver to check the pay prompts and their records: the activation
 * prompt in normal play and in race mode, the revive prompt when no life is left, and the race
 * purchase, each answered paid or unpaid. Tests wait for state numbers and read the payment
 * dialog's title, then check the one-byte record the game keeps in each store, or that the store
 * is absent. The last test runs LicenseChecker directly against a store of its own. Every test
 * assigns the shared driver, and close ends its game loop afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;

/** The pay prompts and licence gates: activation, revive after death and race mode, through the SMS-billing dialog. */
public class BillingTest {
    /**
     * The titles the three payment dialogs carry, compared with dialogTitle.
     */
    private static final String ACTIVATION = "冒险岛-新2013版", REVIVE = "死亡复活", RACE = "竞速模式";
    private GameDriver game;

    @After
    public void close() throws Exception {
        game.close();
    }

    /** The first record of a store, or null when the store does not exist. */
    private static byte[] record(String name) throws Exception {
        // Only a missing store gives null; a store with no record makes getRecord throw, which
        // fails the test.
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                // Closing in finally matters: LicenseChecker.verify deletes the store before
                // writing it again, and an open store cannot be deleted.
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    /**
     * In mode select DOWN moves the choice from normal (0) to race (1), and FIRE confirms it.
     */
    private void chooseRace() throws Exception {
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
    }

    /** Activated; plays level 1 to its end, then falls into level 2's pit twice: the free continue, then no life left. */
    private void loseTheLastLifeOnLevel2() throws Exception {
        game = GameDriver.atMenu();
        game.payActivation();
        game.startPlay(5);
        // Dead monsters cost no hearts, so only the planned falls take lives.
        game.clearMonsters();
        // Scrolling the world 2080 pixels left brings level 1's end close enough for holding RIGHT
        // to reach it within ten seconds.
        game.scroll(-2080);
        game.keyDown(GameDriver.RIGHT);
        game.await("level 1 cleared", 10, () -> game.getInt("playPhase") == 20);
        game.keyUp(GameDriver.RIGHT);
        game.await("level 2 in play", 10, () -> game.getInt("level") == 2 && game.getInt("playPhase") == 10);
        game.clearMonsters();
        game.scroll(-896);
        // Player state 33 is a lost life.
        game.await("the free continue", 5, () -> game.getInt("player.state") == 33);
        // bonusCount 0 means the continue was used, so the next fall has nothing left.
        game.await("level 2 again, no life left", 10,
                () -> game.getInt("bonusCount") == 0 && game.getInt("playPhase") == 10);
        game.clearMonsters();
        game.scroll(-896);
        // State 68 is the revive prompt.
        game.awaitState(68, 5);
        assertEquals(REVIVE, game.dialogTitle());
    }

    @Test
    public void nothingBoughtNormalPlayAsksForActivationAfterTheFreeFramesThenAtOnceOnTheNextStart() throws Exception {
        game = GameDriver.atMenu();
        assertNull("nothing bought", record("game_start"));
        game.press(GameDriver.FIRE);
        game.awaitState(188, 5);
        game.startPlay(5);
        game.clearMonsters();
        long start = System.currentTimeMillis();
        // The prompt may take up to 25 seconds; more than 12 seconds without it shows play ran
        // free first.
        game.awaitState(65, 25);
        assertTrue("the free frames came first", System.currentTimeMillis() - start > 12000);
        assertEquals(ACTIVATION, game.dialogTitle());
        game.answer(false);
        game.awaitState(1, 5);
        // On the next start FIRE leads straight to the prompt, within 5 seconds.
        game.press(GameDriver.FIRE);
        game.awaitState(65, 5);
        assertEquals(ACTIVATION, game.dialogTitle());
        game.answer(false);
        game.awaitState(1, 5);
        assertNull("still nothing bought", record("game_start"));
    }

    @Test
    public void nothingBoughtRaceModeAsksForActivationFirstAndUnpaidReturnsToModeSelect() throws Exception {
        game = GameDriver.atMenu();
        game.press(GameDriver.FIRE);
        game.awaitState(188, 5);
        chooseRace();
        // Race mode asks for activation before anything else.
        game.awaitState(65, 5);
        assertEquals(ACTIVATION, game.dialogTitle());
        game.answer(false);
        game.awaitState(188, 5);
        assertNull(record("game_start"));
    }

    @Test
    public void activatedRaceModeAsksForTheRacePurchaseAndUnpaidReturnsToModeSelect() throws Exception {
        game = GameDriver.atMenu();
        game.payActivation();
        chooseRace();
        // With activation paid, race mode asks for its own purchase, state 69.
        game.awaitState(69, 5);
        assertEquals(RACE, game.dialogTitle());
        game.answer(false);
        game.awaitState(188, 5);
        assertNull(record("game_js"));
    }

    @Test
    public void noLifeLeftAboveLevel1AsksForAReviveAndUnpaidGoesToTheMainMenu() throws Exception {
        loseTheLastLifeOnLevel2();
        game.answer(false);
        game.awaitState(1, 5);
        // An unpaid revive writes no record.
        assertNull(record("game_die"));
    }

    @Test
    public void paidActivationInPlayIsRecordedPlayGoesOnAndItHoldsAfterARestart() throws Exception {
        game = GameDriver.atMenu();
        game.press(GameDriver.FIRE);
        game.awaitState(188, 5);
        game.startPlay(5);
        game.clearMonsters();
        game.awaitState(65, 25);
        game.answer(true);
        // A paid answer goes straight back to play, state 5.
        game.awaitState(5, 5);
        assertArrayEquals("paid value, the purchase count", new byte[]{2}, record("game_start"));
        // A second of play must bring no further prompt and keep the canvas current.
        Thread.sleep(1000);
        assertEquals("no more prompts", 5, game.getInt("state"));
        assertEquals("GameCanvas", game.current().getClass().getName());
        // The restart keeps the in-memory stores, so the launch shows the later-launch prompt, and
        // the activation record still holds.
        game.restart();
        game.awaitState(79, 5);
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(1, 10);
        game.press(GameDriver.FIRE);
        game.awaitState(188, 5);
        chooseRace();
        game.awaitState(69, 5);
        assertEquals("only the race purchase is asked for", RACE, game.dialogTitle());
    }

    @Test
    public void paidReviveRestartsTheLevelWithOneLifeAndResetsItsRecord() throws Exception {
        loseTheLastLifeOnLevel2();
        game.answer(true);
        // Paid, the level starts again from its first tile column with one life, and the revive
        // record drops to 0.
        game.awaitState(5, 5);
        assertEquals(2, game.getInt("level"));
        assertEquals("one life", 1, game.getInt("bonusCount"));
        assertEquals("the level starts again", 0, game.getInt("board.tileMap.bounds.x"));
        assertArrayEquals("the revive is used up", new byte[]{0}, record("game_die"));
        game.await("play after the level intro", 5, () -> game.getInt("playPhase") == 10);
        assertEquals(0, game.getInt("player.state"));
    }

    @Test
    public void paidRacePurchaseOpensRaceModeAndIsRecorded() throws Exception {
        game = GameDriver.atMenu();
        game.payActivation();
        chooseRace();
        game.awaitState(69, 5);
        game.answer(true);
        // State 15 is race mode.
        game.awaitState(15, 10);
        assertArrayEquals(new byte[]{1}, record("game_js"));
    }

    @Test
    public void licenceRecordCountsBoughtOnlyWhenItsStoreHoldsTheFullValue() throws Exception {
        game = GameDriver.atMenu();
        LicenseChecker checker = new LicenseChecker("test_licence", (byte) 2);
        // No store: load leaves value 0.
        checker.load();
        assertFalse("no store: unpaid", checker.isPurchased());
        // An empty store: getRecord throws inside load, so value stays 0.
        RecordStore.openRecordStore("test_licence", true).closeRecordStore();
        checker.load();
        assertFalse("empty store: unpaid", checker.isPurchased());
        // Value 1 is below the base of 2: verify writes it but reports unpaid, and a fresh checker
        // reads the same 1 back.
        checker.value = 1;
        assertFalse("short of the full value", checker.verify());
        LicenseChecker reread = new LicenseChecker("test_licence", (byte) 2);
        reread.load();
        assertFalse("short value read back: unpaid", reread.isPurchased());
        // Value 2 meets the base, so verify reports bought and a third checker reads it back as
        // bought.
        reread.value = 2;
        assertTrue(reread.verify());
        LicenseChecker paid = new LicenseChecker("test_licence", (byte) 2);
        paid.load();
        assertTrue("full value read back: bought", paid.isPurchased());
    }
}
