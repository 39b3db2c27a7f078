/*
 * Tests of the hero's own controls and health in stage 0, starting each test from Host.heroAlone
 * so no enemy reaches it. They drive the hero with Host's key helpers and tick loop, then check
 * its state number and position, the rage and hp gauges, the equipped item and charm, hero
 * switching and the game-over screen. tearDown clears bonusMode, a static flag the charm test
 * sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HeroTest {
    private GameActor hero;

    @Before
    public void setUp() {
        hero = Host.heroAlone();
    }

    @After
    public void tearDown() {
        GameService.bonusMode = false;
    }

    @Test
    public void walksTurnsDashesAndChainsTheCombo() {
        // getKeyCode gives this device's codes for the RIGHT and LEFT game actions.
        int right = Host.action(Canvas.RIGHT);
        int left = Host.action(Canvas.LEFT);
        Host.down(right);
        // Held right for three ticks from x 760, the hero walks (state 2) and ends at 780.
        Host.tick(3);
        assertEquals(2, hero.state);
        assertEquals(780, hero.posX);
        Host.up(right);
        // Pressing the other way first only turns the hero.
        Host.down(left);
        Host.tick(1);
        assertTrue(hero.facingLeft);
        assertEquals(790, hero.posX);
        Host.tick(2);
        assertEquals(2, hero.state);
        assertEquals(780, hero.posX);
        // Released and pressed again at once: a dash at 13 px a tick.
        Host.up(left);
        Host.down(left);
        Host.tick(1);
        // One tick enters the dash, state 3; the next tick carries it on to 757.
        assertEquals(3, hero.state);
        Host.tick(1);
        assertEquals(757, hero.posX);
        Host.up(left);
        // Host.up runs a tick, and releasing during the dash leaves state 4.
        assertEquals(4, hero.state);
        Host.idle(hero);
        // With fire held, the first 16 ticks chain attack states 5, 6, 7 and 8.
        Host.down(Canvas.KEY_NUM5);
        assertEquals(Arrays.asList(new Integer[]{new Integer(5), new Integer(6), new Integer(7), new Integer(8)}),
                Host.states(hero, 16).subList(0, 4));
        Host.up(Canvas.KEY_NUM5);
    }

    @Test
    public void gaugeMovesAndTheItemNeedWhatTheyCost() {
        // With no rage, KEY_NUM3 fails: the hero keeps standing and noEnergyTicks starts.
        Host.tap(Canvas.KEY_NUM3);
        assertTrue(hero.state <= 1);
        assertTrue(GameService.noEnergyTicks > 0);
        // At 100 rage KEY_NUM3 gives state 10 for 60 rage; at 250 it gives state 11 and takes all
        // 250.
        GameService.rage[0] = 100;
        Host.tap(Canvas.KEY_NUM3);
        assertEquals(10, hero.state);
        assertEquals(40, GameService.rage[0]);
        Host.idle(hero);
        GameService.rage[0] = 250;
        Host.tap(Canvas.KEY_NUM3);
        assertEquals(11, hero.state);
        assertEquals(0, GameService.rage[0]);
        Host.idle(hero);
        // KEY_NUM9 needs the full 250: at 249 nothing starts, at 250 it gives state 12 and empties
        // the gauge.
        GameService.rage[0] = 249;
        Host.tap(Canvas.KEY_NUM9);
        assertTrue(hero.state <= 1);
        GameService.rage[0] = 250;
        Host.tap(Canvas.KEY_NUM9);
        assertEquals(12, hero.state);
        assertEquals(0, GameService.rage[0]);
        Host.idle(hero);
        // With no item equipped, KEY_NUM7 only sets noEnergyTicks again.
        GameService.noEnergyTicks = 0;
        Host.tap(Canvas.KEY_NUM7);
        assertTrue(GameService.noEnergyTicks > 0);
        // SPECIAL_ITEMS[0] raises hp from 50 to 100, plays state 19 and is used up.
        GameService.equippedItem = GameConfig.SPECIAL_ITEMS[0];
        GameService.hp[0] = 50;
        Host.tap(Canvas.KEY_NUM7);
        assertEquals(19, hero.state);
        assertEquals(100, GameService.hp[0]);
        assertEquals(0, GameService.equippedItem);
        // The overlay has played frames 0 to count - 2.
        assertFalse(GameService.effectPlaying);
        assertEquals(1, GameService.effectFrame);
    }

    @Test
    public void starSwitchesToTheOtherHeroOnlyWhileItHasHp() {
        // KEY_STAR switches to hero 1 and gives the actor sprite bank 1.
        Host.tap(Canvas.KEY_STAR);
        assertEquals(1, GameService.heroIndex);
        assertSame(GameService.spriteBank[1], hero.sprite);
        // Switching back would bring hero 0 with 0 hp, so heroIndex stays 1.
        GameService.hp[0] = 0;
        Host.tap(Canvas.KEY_STAR);
        assertEquals(1, GameService.heroIndex);
    }

    @Test
    public void hitsHurtTheHeroAndAtNoHpTheGameIsOver() {
        GameActor enemy = GameService.getActor(6);
        // Effect 4 from the enemy costs 5 hp, the same as an enemy's attack frame in CombatTest.
        hero.applyEffect(4, 0, 0, enemy);
        assertEquals(95, GameService.hp[0]);
        assertTrue(hero.state == 16 || hero.state == 17);
        // A hurt hero takes no second hit.
        hero.applyEffect(4, 0, 0, enemy);
        assertEquals(95, GameService.hp[0]);
        Host.idle(hero);
        // At 0 hp the hero passes through state 13 within ten ticks and the game moves to screen
        // 12.
        GameService.hp[0] = 0;
        assertTrue(Host.states(hero, 10).contains(new Integer(13)));
        assertEquals(12, GameService.screen);
    }

    @Test
    public void theCharmRevivesWithTwoPopupsWhenBothFit() {
        GameService.bonusMode = true;
        // In bonus mode the charm turns death into a revive: state 14, hp back to 100, play goes
        // on (screen 0) and the charm is spent.
        GameService.equippedCharm = GameConfig.SPECIAL_ITEMS[5];
        // Four long-lived popups leave no room for the two revive popups, so the count stays 4.
        GameService.popupCount = 4;
        Arrays.fill(GameService.popupTicks, 80);
        GameService.hp[0] = 0;
        assertTrue(Host.states(hero, 10).contains(new Integer(14)));
        assertEquals(0, GameService.screen);
        assertEquals(100, GameService.hp[0]);
        assertEquals(0, GameService.equippedCharm);
        assertEquals(4, GameService.popupCount);
        GameService.equippedCharm = GameConfig.SPECIAL_ITEMS[5];
        // With no popups both fit: kind 4 first, then kind 1, the kind a heal popup also has.
        GameService.popupCount = 0;
        GameService.hp[0] = 0;
        Host.states(hero, 10);
        assertEquals(2, GameService.popupCount);
        assertEquals(4, GameService.popupKind[0]);
        assertEquals(1, GameService.popupKind[1]);
    }
}
