/*
 * Plays normal mode through GameDriver, reading and writing the game's fields by dotted paths such
 * as "player.bounds.x" to check moving, fighting, coins, lives, level clears, the bosses and the
 * revive offer. Each test builds its own game from the main menu, through newGame or
 * GameDriver.atMenu, and the After method closes it. The helpers skip the slow parts: walk clears
 * the monsters, scrolls the map and holds right until a condition holds, walkAtTheMapsEnd and
 * clearLevel jump to the map's right end, and beatBoss chains these to reach and fight a boss.
 * Reads and writes that must be taken together are done inside blocks synchronized on game.canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Normal mode: a new game, moving and attacking, coins and lives, game over, level clears, the four bosses, the revive offer. */
public class NormalModeTest {
    private static final int RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE;
    private GameDriver game;

    /**
     * Runs after every test and closes the game that test opened.
     */
    @After
    public void close() throws Exception {
        game.close();
    }

    private int get(String path) throws Exception {
        // Reads an int at a dotted field path, for example "board.tileMap.coins".
        return game.getInt(path);
    }

    /** A game past its first launch, in level 1 after the intro; paid lifts the free-play limit. */
    private void newGame(boolean paid) throws Exception {
        game = GameDriver.atMenu();
        // The paid path pays activation; the unpaid path presses fire at the menu and waits for
        // state 188 before play starts.
        if (paid) {
            game.payActivation();
        } else {
            game.press(FIRE);
            game.awaitState(188, 5);
        }
        game.startPlay(5);
    }

    /** A field of the level's i-th monster. */
    private Object monster(int i, String field) throws Exception {
        // Takes the i-th entry of the game's monsters array and reads the named field on it by
        // reflection, using the entry's own runtime class.
        Object monster = ((Object[]) game.get("monsters"))[i];
        return GameDriver.field(monster.getClass(), field).get(monster);
    }

    /** A field of the i-th monster's sprite, which its AI drives. */
    private Object monsterSprite(int i, String field) throws Exception {
        Object sprite = ((Object[]) game.get("monsterSprites"))[i];
        return GameDriver.field(sprite.getClass(), field).get(sprite);
    }

    private int monsterX(int i) throws Exception {
        // Calls getX on the monster by reflection; the Number cast accepts whatever boxed numeric
        // type comes back.
        return ((Number) GameDriver.call(((Object[]) game.get("monsters"))[i], "getX")).intValue();
    }

    /** The hero's x on the map. */
    private int worldX() throws Exception {
        // The map's x drops below zero as it scrolls left, so subtracting it adds the scrolled
        // distance: hero at 144 with the map at -800 gives 944.
        return get("player.bounds.x") - get("board.tileMap.bounds.x");
    }

    /** Moves the map to mapX and walks right until the condition holds. */
    private void walk(int mapX, String what, GameDriver.Condition until) throws Exception {
        // Without monsters nothing can hit the hero or block him on the way.
        game.clearMonsters();
        // Scrolls by the difference, so the map's left edge ends at mapX whatever it was before:
        // map at -100 and mapX -800 scrolls by -700.
        game.scroll(mapX - get("board.tileMap.bounds.x"));
        game.keyDown(RIGHT);
        game.await(what, 10, until);
        game.keyUp(RIGHT);
    }

    private void fallIntoThePit() throws Exception {
        // A y below 240 is past the floor line at 192, where the hero stands.
        walk(-800, "a fall into the pit", () -> get("player.bounds.y") > 240);
    }

    /** Fast-forwards to the map's right end, the hero where the map stops scrolling, and walks on. */
    private void walkAtTheMapsEnd(String what, GameDriver.Condition until) throws Exception {
        // The hero is put at screen x 144 first, so that the -2080 scroll leaves him at the map's
        // end as seen on screen.
        game.set("player.bounds.x", 144);
        walk(-2080, what, until);
    }

    private void clearLevel() throws Exception {
        // playPhase 20 is the level-clear banner.
        walkAtTheMapsEnd("the level-clear banner", () -> get("playPhase") == 20);
    }

    /** Waits for play on the level, after its intro. */
    private void awaitLevel(int level) throws Exception {
        // Checking the level and the phase together keeps the previous level's play phase from
        // passing the wait.
        game.await("level " + level, 10, () -> get("level") == level && get("playPhase") == 10);
    }

    /** Waits for the die screen to end and the level to start again. */
    private void awaitRestart() throws Exception {
        // player.state goes back to 0 once the die screen ends; playPhase 10 then marks play after
        // the level's intro.
        game.await("the level restarted", 5, () -> get("player.state") == 0);
        game.await("play after the intro", 5, () -> get("playPhase") == 10);
    }

    /** Reaches the boss level from the level before it, walks to the map's end and fires at the boss until it is beaten. */
    private void beatBoss(int level) throws Exception {
        newGame(true);
        // Setting the level one lower and clearing it makes the game move on to the boss level:
        // beatBoss(4) sets 3, clears it and waits for level 4.
        game.set("level", level - 1);
        clearLevel();
        awaitLevel(level);
        // The loop below starts once cameraDrift rises above 0 at the map's end.
        walkAtTheMapsEnd("the map's end", () -> get("cameraDrift") > 0);
        // One 20-second limit covers the whole fight.
        long end = System.currentTimeMillis() + 20000;
        boolean met = false;
        while (!game.is("bossDefeated")) {
            // Each pass fails the test once time runs out or the hero leaves state 0.
            assertTrue("the boss beaten", System.currentTimeMillis() < end && get("player.state") == 0);
            assertEquals("no level clear while the boss lives", 10, get("playPhase"));
            if (game.is("bossActive")) {
                if (!met) {
                    // On the first pass with the boss active, its hit points must still be 20
                    // before they are cut.
                    assertEquals("the boss's hit points", 20, get("bossLives"));
                    game.set("bossLives", 2); // a short fight: its last two hit points
                    met = true;
                    if (level == 16) {
                        // This boss comes in from the left: the hero steps back from it.
                        game.await("the boss in place", 5, () -> get("boss.aiState") != 12);
                        game.keyDown(RIGHT);
                        game.await("the hero stepped back", 2, () -> get("player.bounds.x") >= 192);
                        game.keyUp(RIGHT);
                    }
                }
                // The boss counts as on the left when its screen x plus 20 is still less than the
                // hero's: boss at 100 and hero at 144 gives 120 < 144, so left.
                boolean left = get("bossScreenX") + 20 < get("player.bounds.x");
                // A direction key is pressed only when the hero faces the wrong way, so each fire
                // goes toward the boss.
                if (left != game.is("player.facingLeft")) {
                    game.press(left ? GameDriver.LEFT : RIGHT);
                }
            }
            // Fire is pressed on every pass, even before the boss is active.
            game.press(FIRE);
        }
        assertEquals("no hit points left", 0, get("bossLives"));
    }

    @Test
    public void startingANormalGameShowsTheLevelOneIntroThenPlayWithHeartsLivesAndCoins() throws Exception {
        game = GameDriver.atMenu();
        // One fire press at the menu, state 188, a second fire press, then states 55 and 5, where
        // the level intro shows with playPhase 0.
        game.press(FIRE);
        game.awaitState(188, 5);
        game.press(FIRE);
        game.awaitState(55, 5);
        game.awaitState(5, 10);
        assertEquals("the level intro", 0, get("playPhase"));
        assertEquals("level 1-1", 1, get("level"));
        game.await("play after the intro", 5, () -> get("playPhase") == 10);
        game.await("the hero on the floor", 2, () -> game.is("player.onGround"));
        // A fresh game has 3 hearts, 1 life in reserve, no coins, and the hero on the floor at y
        // 192.
        assertEquals("hearts", 3, get("player.lives"));
        assertEquals("lives in reserve", 1, get("bonusCount"));
        assertEquals("coins", 0, get("board.tileMap.coins"));
        assertEquals(192, get("player.bounds.y"));
    }

    @Test
    public void theHeroWalksJumpsLandsOnAPlatformAndJumpsOffToTheFloor() throws Exception {
        newGame(false);
        game.clearMonsters();
        game.keyDown(RIGHT);
        // Walks right until the hero is 40 px into the map, then checks that one press of left
        // moves him back.
        game.await("a walk right", 2, () -> worldX() >= 40);
        game.keyUp(RIGHT);
        int x = worldX();
        game.press(GameDriver.LEFT);
        assertTrue("a walk left", worldX() < x);
        game.press(GameDriver.UP);
        // A smaller y is higher: the jump must reach y 120 or above, then come back down to the
        // floor at 192.
        game.await("a jump", 2, () -> get("player.bounds.y") <= 120);
        game.await("a fall back to the floor", 3, () -> game.is("player.onGround") && get("player.bounds.y") == 192);
        // Scrolls so that the hero sits at map x 1152 - 40 = 1112: the new map x is playerX + 40 -
        // 1152, and worldX subtracts it from playerX.
        game.scroll(get("player.bounds.x") + 40 - 1152 - get("board.tileMap.bounds.x"));
        x = worldX();
        // Key '3' jumps to the right; a landing at y 112 means he stands on the platform.
        game.press('3');
        game.await("a jump right onto the platform", 3, () -> game.is("player.onGround") && get("player.bounds.y") == 112);
        assertTrue("moved right", worldX() > x + 20);
        x = worldX();
        Thread.sleep(100); // the frame after the landing ends the jump to the right
        // Key '1' jumps to the left, down from the platform to the floor at 192, at least 40 px to
        // the left.
        game.press('1');
        game.await("a jump left down to the floor", 3, () -> game.is("player.onGround") && get("player.bounds.y") == 192);
        assertTrue("moved left", worldX() < x - 40);
    }

    @Test
    public void axesAndAChargedAxeKillTheMonstersComingAtTheHero() throws Exception {
        newGame(false);
        // Fire is pressed over and over, for at most 6 seconds, until the first monster's dead
        // flag is set.
        long end = System.currentTimeMillis() + 6000;
        while (!(Boolean) monster(0, "dead")) {
            assertTrue("the first monster killed by axes", System.currentTimeMillis() < end);
            game.press(FIRE);
        }
        // Holding fire charges the axe; heroSprite.action 4 is the full charge.
        game.keyDown(FIRE);
        game.await("a full charge", 3, () -> get("heroSprite.action") == 4);
        // The second monster starts with 2 health, so one charged axe must take both.
        assertEquals("the second monster unhurt", 2, monster(1, "health"));
        // The charge is held until the walker comes within the axe's reach of about 150 px.
        game.await("the second monster in reach", 5, () -> monsterX(1) - get("player.bounds.x") < 150);
        game.keyUp(FIRE);
        // chargedAxe.available turns false once the axe is in flight.
        game.await("the charged axe thrown", 1, () -> !game.is("chargedAxe.available"));
        game.await("the second monster killed by one charged axe", 3, () -> (Boolean) monster(1, "dead"));
    }

    @Test
    public void aWalkerWalksAndIdlesInTurnAndACloudDropperPatrolsAndTurnsBack() throws Exception {
        newGame(true);
        final int walker = 2, cloudDropper = 17; // level 1's third spawn, at x 384, and its first type 23, at x 480
        assertEquals(20, monster(walker, "type"));
        assertEquals(23, monster(cloudDropper, "type"));
        int walkX, cloudX;
        // The lock is held while the other monsters are marked dead, the map is scrolled and the
        // two start x values are read.
        synchronized (game.canvas) {
            // Only these two stay, brought on screen, the walker too far from the hero to attack him.
            Object[] monsters = (Object[]) game.get("monsters");
            for (int i = 0; i < monsters.length; i++) {
                // Sets dead to true for every monster but the walker and the cloud dropper.
                GameDriver.field(monsters[i].getClass(), "dead").set(monsters[i], i != walker && i != cloudDropper);
            }
            // A scroll of -120 brings both onto the screen.
            game.scroll(-120);
            walkX = monsterX(walker);
            cloudX = monsterX(cloudDropper);
        }
        // It lands from its spawn point as from a ledge, and idles.
        game.await("the walker landed", 5, () -> (Integer) monsterSprite(walker, "aiState") == 0);
        game.await("the walker walking", 5, () -> (Integer) monsterSprite(walker, "aiState") == 1);
        game.await("the walker idling", 5, () -> (Integer) monsterSprite(walker, "aiState") == 0);
        // After one walk the walker stands 50 steps of 2 px, that is 100 px, left of where it
        // started.
        assertEquals("a walk of enemyRanges[2] 2-px steps toward the hero", walkX - 2 * 50, monsterX(walker));
        // The walker has started again once it is further left than that first stop.
        game.await("the walker walking again", 5, () -> monsterX(walker) < walkX - 2 * 50);
        // The cloud dropper's flipped flag shows that it has turned.
        game.await("the cloud dropper turned", 5, () -> (Boolean) monsterSprite(cloudDropper, "flipped"));
        int turnX;
        synchronized (game.canvas) {
            turnX = monsterX(cloudDropper) - (Integer) monsterSprite(cloudDropper, "patrolDistance"); // the px since the turn
        }
        // The turn point is 222 px left of its start, which at 3 px a frame is 74 frames of
        // patrol.
        assertEquals("a patrol of patrolLength px at 3 px a frame", cloudX - 222, turnX);
        // It is coming back once its x passes the turn point to the right.
        game.await("the cloud dropper coming back", 2, () -> monsterX(cloudDropper) > turnX);
    }

    /** Drops the i-th monster's bag onto the top of the hero as the given sprite draws him. */
    private void dropBag(int i, String hero) throws Exception {
        // Under the lock, the monster sprite is set dying and hurt, and its weapon is moved onto
        // the hero.
        synchronized (game.canvas) {
            Object sprite = ((Object[]) game.get("monsterSprites"))[i];
            for (String flag : new String[]{"dying", "hurt"}) {
                GameDriver.field(sprite.getClass(), flag).set(sprite, Boolean.TRUE);
            }
            // The bag is placed at the drawn hero's posX - 12 and posY - 34; the prefix names the
            // sprite that draws him, heroSprite or altActor.
            GameDriver.call(GameDriver.field(sprite.getClass(), "weapon").get(sprite), "setPosition", get(hero + ".posX") - 12, get(hero + ".posY") - 34);
        }
    }

    @Test
    public void aBagTurnsTheHeroIntoHisSecondFormWhichIsHitWhereItIsDrawnAndThrowsItsChargedAxeWhole() throws Exception {
        newGame(false);
        game.clearMonsters();
        final int thrower = 3; // level 1's fourth spawn, a type 21
        assertEquals(21, monster(thrower, "type"));
        dropBag(thrower, "heroSprite");
        // The first bag costs a heart, 3 to 2, and sets useAltActor, the second form.
        game.await("the hero hit by the bag", 2, () -> get("player.lives") == 2);
        assertTrue("the second form", game.is("useAltActor"));
        // The second hit is only tried once the blinking has stopped.
        game.await("the blinking over", 3, () -> !game.is("hurtBlinking"));
        // He steps away from where his first form was last drawn.
        game.set("player.bounds.x", get("player.bounds.x") + 80);
        // The second form counts as drawn at the new spot once its posX equals the hero's bounds x
        // plus its anchorX.
        game.await("the second form drawn there", 1, () -> get("altActor.posX") == get("player.bounds.x") + get("altActor.anchorX"));
        dropBag(thrower, "altActor");
        game.await("the second form hit by the bag", 2, () -> get("player.lives") == 1);
        game.await("the blinking over", 3, () -> !game.is("hurtBlinking") && get("altActor.action") == 0);
        game.keyDown(FIRE);
        // For the second form a full charge is action 5, and action 6 is its throw.
        game.await("a full charge", 3, () -> get("altActor.action") == 5);
        game.keyUp(FIRE);
        // Fire is pressed again while the charged axe is thrown.
        game.await("the throw", 1, () -> {
            synchronized (game.canvas) {
                if (get("altActor.action") != 6) {
                    return false;
                }
                game.keyDown(FIRE);
                return true;
            }
        });
        long end = System.currentTimeMillis() + 1000;
        int next;
        // Spins for at most 1 second reading the action until it is no longer 6, and keeps the
        // first other value seen.
        while ((next = get("altActor.action")) == 6) {
            assertTrue("the throw over", System.currentTimeMillis() < end);
        }
        game.keyUp(FIRE);
        // An action of 0 right after the throw shows that it played to its end before the held
        // fire started a new attack.
        assertEquals("the throw played out before the next attack", 0, next);
        assertTrue("the charged axe thrown", !game.is("chargedAxe.available"));
    }

    @Test
    public void walkingOverTheCoinsCollectsThemAndAHundredCoinsGiveALife() throws Exception {
        newGame(false);
        // With 85 coins, the 15 coins on this stretch of the level make 100, which gives one life
        // and sets the count back to 0.
        game.set("board.tileMap.coins", 85);
        walk(-300, "a walk over the level's 15 coins", () -> worldX() >= 560);
        // The reserve life count goes from 1 to 2.
        assertEquals("a life for the 100th coin", 2, get("bonusCount"));
        assertEquals("no coins left over", 0, get("board.tileMap.coins"));
    }

    @Test
    public void monstersTakeTheHeartsThenALifeWithTheDieScreenAndTheLevelRestarts() throws Exception {
        newGame(false);
        // With right held, the monsters take a heart first, while the reserve lives stay at 1, and
        // then the rest, which brings up the die screen, player.state 33.
        game.keyDown(RIGHT);
        game.await("a heart lost to a monster", 10, () -> get("player.lives") == 2);
        assertEquals("no life lost yet", 1, get("bonusCount"));
        game.await("the die screen after the last heart", 10, () -> get("player.state") == 33);
        game.keyUp(RIGHT);
        awaitRestart();
        // The restart costs the one reserve life and puts level 1 back at map x 0 with 3 hearts.
        assertEquals("one life fewer", 0, get("bonusCount"));
        assertEquals("level 1 from its start", 1, get("level"));
        assertEquals(0, get("board.tileMap.bounds.x"));
        assertEquals("full hearts", 3, get("player.lives"));
    }

    @Test
    public void fallingOffTheMapCostsALifeAndWithNoneLeftOnLevelOneTheGameIsOver() throws Exception {
        newGame(false);
        // The first fall takes the die screen and spends the reserve life; the second, with none
        // left, shows the fail banner (player.state 1) and then goes through state 55 to state 1.
        fallIntoThePit();
        game.await("the die screen", 1, () -> get("player.state") == 33);
        awaitRestart();
        assertEquals("one life fewer", 0, get("bonusCount"));
        fallIntoThePit();
        game.await("the fail banner", 1, () -> get("player.state") == 1);
        game.awaitState(55, 5);
        game.awaitState(1, 5);
    }

    @Test
    public void reachingTheMapsEndClearsTheLevelAndTheNextKeepsTheCoins() throws Exception {
        newGame(false);
        // The 7 coins are checked again on level 2 to show they are carried over.
        game.set("board.tileMap.coins", 7);
        clearLevel();
        // During the banner the level is still 1; it turns 2 when the next intro starts, with
        // playPhase 0.
        assertEquals(1, get("level"));
        game.await("the next level's intro", 5, () -> get("level") == 2 && get("playPhase") == 0);
        awaitLevel(2);
        assertEquals(5, get("state"));
        assertEquals("the coins carried over", 7, get("board.tileMap.coins"));
        // The new level starts at map x 0 with the same reserve life count.
        assertEquals(0, get("board.tileMap.bounds.x"));
        assertEquals(1, get("bonusCount"));
    }

    @Test
    public void theLevelFourBossTakesAxesAndDiesThenWorldTwoBegins() throws Exception {
        beatBoss(4);
        // After the boss falls the level clears as usual, and world two begins at level 5.
        game.await("the level clear", 10, () -> get("playPhase") == 20);
        awaitLevel(5);
    }

    @Test
    public void theLevelEightBossTakesAxesAndDiesThenWorldThreeBegins() throws Exception {
        beatBoss(8);
        // After the boss falls, world three begins at level 9.
        game.await("the level clear", 10, () -> get("playPhase") == 20);
        awaitLevel(9);
    }

    @Test
    public void theLevelTwelveBossTakesAxesAndDiesThenWorldFourBegins() throws Exception {
        beatBoss(12);
        // After the boss falls, world four begins at level 13.
        game.await("the level clear", 10, () -> get("playPhase") == 20);
        awaitLevel(13);
    }

    @Test
    public void beatingTheLevelSixteenBossShowsTheEndingBannerThenTheMainMenu() throws Exception {
        beatBoss(16);
        // Level 16 ends with the ending banner, playPhase 30, then goes through state 55 to state
        // 1.
        game.await("the ending banner", 10, () -> get("playPhase") == 30);
        game.awaitState(55, 5);
        game.awaitState(1, 5);
    }

    @Test
    public void aChargedAxeThatBreaksTheLevelEightShieldIsSpentOnIt() throws Exception {
        newGame(true);
        game.set("level", 7);
        clearLevel();
        awaitLevel(8);
        walkAtTheMapsEnd("the boss", () -> game.is("bossActive"));
        // The shield setup, the axe spawn and the single updateGame call between frames all run
        // inside the lock, and the checks follow at once.
        synchronized (game.canvas) {
            // The boss shielded, the shield on the left and a charged axe flying into it.
            game.set("boss.invincible", true);
            // Shield phase 2 at (60, 120), with an axe spawned at (10, 80) and not mirrored, puts
            // the axe on course for the shield.
            game.set("bossShield.phase", 2);
            game.set("bossShield.posX", 60);
            game.set("bossShield.posY", 120);
            GameDriver.call(game.get("chargedAxe"), "spawn", 10, 80);
            game.set("chargedAxe.mirrored", false);
            game.callBetweenFrames("updateGame");
            // One charged axe sets the shield phase to 0, clears the boss's invincible flag and
            // makes the axe available again.
            assertEquals("the shield broken by one charged axe", 0, get("bossShield.phase"));
            assertTrue("the boss unshielded", !game.is("boss.invincible"));
            assertTrue("the axe spent on the shield", game.is("chargedAxe.available"));
        }
    }

    @Test
    public void losingTheLastLifeAboveLevelOneOpensTheReviveOffer() throws Exception {
        newGame(true);
        // The first fall spends the reserve life; level 1 is then cleared, and a fall on level 2
        // with no lives left opens state 68 with this dialog title instead of the fail banner.
        fallIntoThePit();
        awaitRestart();
        clearLevel();
        awaitLevel(2);
        fallIntoThePit();
        game.awaitState(68, 2);
        assertEquals("死亡复活", game.dialogTitle());
    }
}
