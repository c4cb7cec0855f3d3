/*
 * Checks the screens outside play by pressing keys through GameDriver and reading the canvas's
 * state and fields: 79 later-launch prompt, 44 cut-scene, 1 main menu, 4 help, 6 about, 56 exit
 * prompt, 188 mode select, 2 pause, 57 main-menu question, 96 interruption pause, 5 play. Most
 * tests start on the main menu through atMenu; close ends the game loop after each.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens around play: later-launch prompt, main menu, help, about, exit, more games, mode select, pause, interruption. */
public class MenuTest {
    private GameDriver game;

    @After
    public void close() throws Exception {
        game.close();
    }

    /**
     * Each press holds the key for two frames.
     */
    private void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            game.press(key);
        }
    }

    /** From the main menu: a normal level, past its intro. */
    private void enterPlay() throws Exception {
        game.press(GameDriver.FIRE);
        game.awaitState(188, 5);
        game.startPlay(5);
    }

    /**
     * Holding RIGHT for 300 ms must move the hero right, which shows the loop runs and keys reach
     * play.
     */
    private void assertTheHeroWalks() throws Exception {
        int x = game.getInt("player.bounds.x");
        game.keyDown(GameDriver.RIGHT);
        Thread.sleep(300);
        game.keyUp(GameDriver.RIGHT);
        assertTrue("play goes on", game.getInt("player.bounds.x") > x);
    }

    /**
     * Making another screen current hides the canvas, as an incoming call does.
     */
    private void showOnScreen(Object displayable) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent((Displayable) displayable);
    }

    @Test
    public void laterLaunchPromptPlaysTheIntroOnLeftSoftKeyAndGoesToTheMenuOnRightSoftKey() throws Exception {
        // The constructor already made the first launch, so the restart gives a later launch and
        // its prompt.
        game = new GameDriver();
        game.restart();
        game.awaitState(79, 5);
        game.press(GameDriver.LEFT_SOFT);
        // Left soft starts the cut-scene at once, and it ends on the main menu within 15 seconds.
        assertEquals("the opening cut-scene", 44, game.getInt("state"));
        game.awaitState(1, 15);
        game.restart();
        game.awaitState(79, 5);
        // Right soft skips the cut-scene and goes straight to the main menu.
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(1, 5);
    }

    @Test
    public void mainMenuCursorCyclesThroughStartHelpAboutExitAndMoreGamesSkippingEntryOne() throws Exception {
        game = GameDriver.atMenu();
        assertEquals("one image per entry, more.png last", 6, ((Object[]) game.get("cdImages")).length);
        int[] right = new int[5], left = new int[5];
        for (int i = 0; i < 5; i++) {
            // From 0, RIGHT gives 2, 3, 4, 5 and wraps to 0; LEFT gives 5, 4, 3, 2, 0. Entry 1 is
            // never reached.
            game.press(GameDriver.RIGHT);
            right[i] = game.getInt("menuSelection");
        }
        for (int i = 0; i < 5; i++) {
            game.press(GameDriver.LEFT);
            left[i] = game.getInt("menuSelection");
        }
        assertArrayEquals("right", new int[]{2, 3, 4, 5, 0}, right);
        assertArrayEquals("left", new int[]{5, 4, 3, 2, 0}, left);
        // Moving the cursor never leaves the main menu.
        assertEquals(1, game.getInt("state"));
    }

    @Test
    public void helpAndAboutShowTheirTextHelpScrollsAndRightSoftKeyReturnsToTheMenu() throws Exception {
        game = GameDriver.atMenu();
        // One RIGHT reaches entry 2, help.
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.FIRE);
        game.awaitState(4, 5);
        assertEquals("帮助", ((String[]) game.get("messageLines"))[0]);
        game.press(GameDriver.DOWN);
        // DOWN moves the text up, so textScrollY goes below 0, and UP brings it back to 0.
        assertTrue("the text moved up", game.getInt("textScrollY") < 0);
        game.press(GameDriver.UP);
        assertEquals("the text back at the top", 0, game.getInt("textScrollY"));
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(1, 5);
        // The cursor stays on help after returning, so one RIGHT reaches about, entry 3.
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.FIRE);
        game.awaitState(6, 5);
        assertEquals("游戏关于", ((String[]) game.get("messageLines"))[0]);
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(1, 5);
    }

    @Test
    public void exitNoReturnsToTheMenuAndYesClosesTheMidlet() throws Exception {
        game = GameDriver.atMenu();
        // Three RIGHTs go 0, 2, 3, 4: the exit entry.
        press(GameDriver.RIGHT, 3);
        game.press(GameDriver.FIRE);
        game.awaitState(56, 5);
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(1, 5);
        // The cursor stays on exit, so FIRE asks again; left soft answers yes.
        game.press(GameDriver.FIRE);
        game.awaitState(56, 5);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.press(GameDriver.LEFT_SOFT);
        // A closed MIDlet shows as a different current MIDlet.
        game.await("the MIDlet closed", 5, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void moreGamesAsksThePlatformToOpenTheSettingsLinkAndStaysOnTheMenu() throws Exception {
        game = GameDriver.atMenu();
        // LEFT from 0 wraps to 5, more games.
        game.press(GameDriver.LEFT);
        game.press(GameDriver.FIRE);
        // The driver keeps the platform request, so exactly one is seen and the menu stays.
        assertEquals(Arrays.asList("http://localhost/"), game.platformRequests);
        assertEquals(1, game.getInt("state"));
    }

    @Test
    public void modeSelectSwitchesNormalAndRaceAndRightSoftKeyReturnsToTheMenu() throws Exception {
        game = GameDriver.atMenu();
        game.press(GameDriver.FIRE);
        game.awaitState(188, 5);
        // The choice starts on normal, 0.
        assertEquals("normal", 0, game.getInt("choice"));
        game.press(GameDriver.DOWN);
        assertEquals("race", 1, game.getInt("choice"));
        game.press(GameDriver.UP);
        assertEquals("normal", 0, game.getInt("choice"));
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(1, 5);
    }

    @Test
    public void pauseMenuContinuesShowsHelpAsksBeforeTheMainMenuAndResumesOnRightSoftKey() throws Exception {
        game = GameDriver.atMenu();
        game.press(GameDriver.FIRE);
        game.awaitState(188, 5);
        // With normal chosen, FIRE starts the level intro, state 5.
        game.press(GameDriver.FIRE);
        game.awaitState(5, 10);
        game.press(GameDriver.LEFT_SOFT);
        // Left soft is ignored until the intro ends and playPhase is 10.
        assertEquals("no pause during the level intro", 5, game.getInt("state"));
        game.await("play after the level intro", 5, () -> game.getInt("playPhase") == 10);
        game.press(GameDriver.LEFT_SOFT);
        game.awaitState(2, 5);
        // FIRE on the first pause entry continues play.
        game.press(GameDriver.FIRE);
        game.awaitState(5, 5);
        game.press(GameDriver.LEFT_SOFT);
        game.awaitState(2, 5);
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(5, 5);
        game.press(GameDriver.LEFT_SOFT);
        game.awaitState(2, 5);
        game.press(GameDriver.DOWN);
        // DOWN and FIRE open help; right soft from help returns to pause.
        game.press(GameDriver.FIRE);
        game.awaitState(4, 5);
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(2, 5);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        // The main-menu entry asks first, state 57; right soft returns to pause.
        game.awaitState(57, 5);
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(2, 5);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.awaitState(57, 5);
        // Left soft confirms, passing through state 55 to the main menu.
        game.press(GameDriver.LEFT_SOFT);
        game.awaitState(55, 5);
        game.awaitState(1, 5);
    }

    @Test
    public void hidingTheCanvasInPlayShowsThePauseScreenAndRightSoftKeyReturnsToPlay() throws Exception {
        game = GameDriver.atMenu();
        enterPlay();
        showOnScreen(new Form("call"));
        // Hiding the canvas in play gives the interruption pause, state 96.
        game.awaitState(96, 5);
        showOnScreen(game.canvas);
        // With the canvas shown again, right soft resumes play.
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(5, 5);
        assertTheHeroWalks();
    }

    @Test
    public void hidingTheCanvasAfterAPaymentStillShowsThePauseScreen() throws Exception {
        game = GameDriver.atMenu();
        // The payment dialog has already hidden and shown the canvas once before play starts.
        game.payActivation();
        game.startPlay(5);
        showOnScreen(new Form("call"));
        game.awaitState(96, 5);
        showOnScreen(game.canvas);
        game.press(GameDriver.RIGHT_SOFT);
        game.awaitState(5, 5);
        assertTheHeroWalks();
    }
}
