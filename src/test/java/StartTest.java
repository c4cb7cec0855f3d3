/*
 * Starts the game with a plain GameDriver as on a first launch, checks that it opens in state 44,
 * the opening cut-scene, and reaches state 1 through state 55. It then reads the saved record to
 * see that the intro is no longer pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The program's start: the Game MIDlet opens the game, plays the intro once and reaches the main menu. */
public class StartTest {
    private GameDriver game;

    @After
    public void close() throws Exception {
        game.close();
    }

    @Test
    public void firstLaunchPlaysTheIntroThenShowsTheMainMenuAndSavesTheIntroFlag() throws Exception {
        game = new GameDriver();
        assertEquals("the opening cut-scene", 44, game.getInt("state"));
        game.awaitState(55, 15);
        game.awaitState(1, 5);
        // The store is opened without creating it, so it must already be saved; the first boolean
        // of record 1 is the intro-pending flag.
        RecordStore store = RecordStore.openRecordStore("jilu", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertFalse("the intro is not pending any more", record.readBoolean());
        store.closeRecordStore();
    }
}
