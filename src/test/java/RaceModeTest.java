/*
 * Tests race mode through GameDriver: each test pays activation, chooses race from the main menu
 * with DOWN and FIRE, accepts the purchase dialog and waits for state 15, where race levels play.
 * In race the hero runs in to x 144 and then the world scrolls with no key held. The helpers read
 * the map's offset, the coin count and the current level's entry in coinTargets, and scrollTo
 * jumps ahead to the pit or the map's end. clearLevelAs meets a level's target by setting the
 * coins directly, so tests can reach later levels without playing them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Race mode: starting it, running its levels, the coin target at the map end, failing, the revive offer and the finish. */
public class RaceModeTest {
    private GameDriver game;

    @After
    public void close() throws Exception {
        game.close();
    }

    /** From a first-run main menu: activation and the race purchase paid, race level 1 on screen. */
    private void startRace() throws Exception {
        game = GameDriver.atMenu();
        game.payActivation();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        // The dialog's title is checked before the answer is given.
        assertEquals("竞速模式", game.dialogTitle());
        game.answer(true);
        game.awaitState(15, 10);
    }

    /** Waits for the hero to run to his place at x 144, where the world starts to scroll. */
    private void awaitRunning() throws Exception {
        // Both must hold: play after the intro (playPhase 10) and the hero at screen x 144.
        game.await("the hero running at x 144", 10, () -> game.getInt("playPhase") == 10 && game.getInt("player.bounds.x") == 144);
    }

    private int mapX() throws Exception {
        return game.getInt("board.tileMap.bounds.x");
    }

    private int coins() throws Exception {
        return game.getInt("board.tileMap.coins");
    }

    private int target() throws Exception {
        // Levels count from 1, so level 2 reads index 1.
        return ((int[]) game.get("coinTargets"))[game.getInt("level") - 1];
    }

    /** Fast-forwards the world so that the map's left edge is at x, past the pit. */
    private void scrollTo(int x) throws Exception {
        // Scrolls by the difference, so the map's left edge lands at x whatever it was before.
        game.scroll(x - mapX());
    }

    /** Sets the level before a level clear with that level's target met, and clears it at the map end. */
    private void clearLevelAs(int level) throws Exception {
        // The level is set first, because target() reads the coin target of the current level.
        game.set("level", level);
        game.set("board.tileMap.coins", target());
        scrollTo(-2000);
        game.await("level clear", 10, () -> game.getInt("playPhase") == 20);
        // Waits for the level number to go up by one after the clear.
        game.await("the next level", 5, () -> game.getInt("level") == level + 1);
    }

    @Test
    public void raceLevelOneShowsTheIntroThenTheHeroRunsRightJumpsOnUpAndThreeAndCollectsCoins() throws Exception {
        startRace();
        assertEquals("the level intro", 0, game.getInt("playPhase"));
        assertEquals(1, game.getInt("level"));
        assertEquals(0, coins());
        awaitRunning();
        // The map passing -40 with no key held shows that the world scrolls by itself.
        game.await("the world scrolling with no key held", 3, () -> mapX() < -40);
        game.await("coins counting up on the racing line", 5, () -> coins() >= 3);
        game.press(GameDriver.UP);
        // Both UP and '3' must start a jump off the floor at y 192.
        game.await("a jump on up", 1, () -> game.is("player.jumping") && game.getInt("player.bounds.y") < 192);
        game.await("landing", 3, () -> !game.is("player.jumping") && game.getInt("player.bounds.y") == 192);
        game.press('3');
        game.await("a jump on 3", 1, () -> game.is("player.jumping") && game.getInt("player.bounds.y") < 192);
        assertEquals(15, game.getInt("state"));
    }

    @Test
    public void meetingTheCoinTargetAtTheMapEndClearsTheLevelThenRaceLevelTwoStartsAtZeroCoins() throws Exception {
        startRace();
        awaitRunning();
        // The target is met by coins collected while running, before the jump to the map's end at
        // -2000.
        game.await("the level's coin target collected on the racing line", 10, () -> coins() >= target());
        scrollTo(-2000);
        game.await("the level-clear banner at the map end", 10, () -> game.getInt("playPhase") == 20);
        // A player.state of 0 at the banner shows the level was cleared, not failed.
        assertEquals(0, game.getInt("player.state"));
        game.await("race level 2", 5, () -> game.getInt("level") == 2);
        // Inside the lock, race level 2 is checked as one snapshot: state 15, its intro, 0 coins,
        // since race coins do not carry over, and map x 0.
        synchronized (game.canvas) {
            assertEquals(15, game.getInt("state"));
            assertEquals("the level intro", 0, game.getInt("playPhase"));
            assertEquals(0, coins());
            assertEquals(0, mapX());
        }
        awaitRunning();
        game.await("level 2 scrolling", 3, () -> mapX() < -40);
    }

    @Test
    public void reachingTheMapEndShortOfTheCoinTargetShowsTheFailBannerThenTheMainMenu() throws Exception {
        startRace();
        awaitRunning();
        game.await("a first coin", 5, () -> coins() > 0);
        scrollTo(-2000);
        game.await("the fail banner at the map end", 10, () -> game.getInt("player.state") == 1);
        // After the fail banner the coins are above 0 but below the target, and playPhase is still
        // 10.
        assertTrue(coins() > 0 && coins() < target());
        assertEquals(10, game.getInt("playPhase"));
        game.awaitState(1, 10);
    }

    @Test
    public void fallingIntoThePitOnLevelOneEndsTheRaceWithoutAReviveOffer() throws Exception {
        startRace();
        awaitRunning();
        // A map x of -700 puts the hero at the pit; on level 1 the fall goes straight to state 1,
        // the main menu.
        scrollTo(-700);
        game.await("the fall", 10, () -> game.getInt("player.state") == 1);
        game.awaitState(1, 10);
    }

    @Test
    public void fallingIntoThePitOnLevelTwoOpensTheReviveOfferAndAPaidReviveRestartsTheLevel() throws Exception {
        startRace();
        awaitRunning();
        // clearLevelAs(1) clears level 1 and starts level 2.
        clearLevelAs(1);
        awaitRunning();
        scrollTo(-700);
        // On level 2 the fall opens the revive dialog, state 68; the accepted answer brings back
        // state 15 with level 2 restarted at map x 0.
        game.awaitState(68, 10);
        assertEquals("死亡复活", game.dialogTitle());
        game.answer(true);
        game.awaitState(15, 5);
        assertEquals(2, game.getInt("level"));
        assertEquals(0, mapX());
        awaitRunning();
    }

    @Test
    public void finishingRaceLevelSixteenShowsTheEndingBannerThenTheMainMenu() throws Exception {
        startRace();
        awaitRunning();
        // clearLevelAs(15) moves on to level 16, whose target is then met by running before the
        // map's end.
        clearLevelAs(15);
        awaitRunning();
        game.await("level 16's coin target collected on the racing line", 10, () -> coins() >= target());
        scrollTo(-2000);
        // playPhase 30 is the ending banner, followed by state 1.
        game.await("the ending banner", 10, () -> game.getInt("playPhase") == 30);
        game.awaitState(1, 10);
    }
}
