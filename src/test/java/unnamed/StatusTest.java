package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.lead;
import static unnamed.GameHost.waitFor;

import org.junit.Before;
import org.junit.Test;

/**
 * The status screen (key *) and the shop (script command 18, the merchant of 青石镇), driven with
 * keys while the game thread runs them: equipping and taking off, the partner choice, buying,
 * the refusal without money, and selling. Every test starts and ends on the map.
 */
public class StatusTest {

    private static final int STAR = '*';
    private static final short RING = 25, IRON_SWORD = 1, WOODEN_SWORD = 0, POTION = 36;

    private Object hero;

    @Before
    public void onMap() {
        GameHost.toMap(20000);
        hero = GameHost.get("GameWorld", "player");
        // the starting items, whatever an earlier test bought or wore
        GameHost.set(hero, "itemIds", new short[] {POTION});
        GameHost.set(hero, "itemCounts", new short[] {3});
    }

    @Test
    public void equippingChangesTheStatsAndTakingOffRestoresThem() {
        give(RING, 1);
        give(IRON_SWORD, 1);
        Object lead = lead();
        int x = GameHost.getInt(lead, "x"), y = GameHost.getInt(lead, "y");
        int attack = stat("attack"), power = stat("power");
        openStatus();
        step(GameHost.RIGHT, "currentPage", 1);
        step(GameHost.RIGHT, "currentPage", 2);
        GameHost.key(GameHost.DOWN);
        waitFor("in the grid", () -> !onTabs());
        // items: potions, ring, sword
        step(GameHost.RIGHT, "gridSel", 1);
        GameHost.key(GameHost.FIRE);
        // the stats are worked out last
        waitFor("ring worn", () -> shorts("equipment")[4] == RING && stat("attack") == attack + 3);
        assertEquals(-1, GameHost.count(hero, RING));

        // the sword, now second, swaps with the wooden one, which goes back to the items
        GameHost.key(GameHost.FIRE);
        waitFor("sword held", () -> GameHost.getInt(hero, "weaponId") == IRON_SWORD && stat("power") == power + 4);
        assertEquals(attack + 3 + 1, stat("attack"));
        assertEquals(1, GameHost.count(hero, WOODEN_SWORD));
        assertEquals(-1, GameHost.count(hero, IRON_SWORD));

        // from the grid's first column to the worn slots, down to the trinket slot
        step(GameHost.LEFT, "gridSel", 0);
        step(GameHost.LEFT, "slotSel", 1);
        step(GameHost.DOWN, "slotSel", 3);
        GameHost.key(GameHost.FIRE);
        waitFor("ring taken off", () -> shorts("equipment")[4] == -1 && stat("attack") == attack + 1);
        assertEquals(1, GameHost.count(hero, RING));

        // a potion is not worn
        step(GameHost.UP, "slotSel", 1);
        step(GameHost.RIGHT, "gridSel", 0);
        GameHost.key(GameHost.FIRE);
        assertTrue("refusal", GameHost.waitInside("Dialog.show", 10000));
        GameHost.key(GameHost.FIRE);
        assertEquals(3, GameHost.count(hero, POTION));

        close("Dialog.showStatus");
        assertEquals(x, GameHost.getInt(lead(), "x"));
        assertEquals(y, GameHost.getInt(lead(), "y"));
    }

    @Test
    public void choosingTheOtherPartnerChangesTheStatsAndTheSameOneChangesNothing() {
        // both partners have joined
        GameHost.set("GameWorld", "party", new byte[] {0, 1, 2});
        int other = 1 - GameHost.getInt(hero, "partner");
        int power = stat("power"), attack = stat("attack");
        openStatus();
        GameHost.key(GameHost.DOWN);
        waitFor("on the cards", () -> !onTabs());
        if (other == 1) {
            step(GameHost.DOWN, "partnerSel", 1);
        }
        GameHost.key(GameHost.FIRE);
        assertTrue("set notice", GameHost.waitInside("Dialog.show", 10000));
        assertEquals(other, GameHost.getInt(hero, "partner"));
        // partner 0 gives 4 power and 8 attack, partner 1 8 and 4
        int sign = other == 0 ? 1 : -1;
        assertEquals(power - 4 * sign, stat("power"));
        assertEquals(attack + 4 * sign, stat("attack"));
        GameHost.key(GameHost.FIRE);
        waitFor("notice closed", () -> !GameHost.inside("Dialog.show"));

        GameHost.key(GameHost.FIRE);
        assertTrue("already out notice", GameHost.waitInside("Dialog.show", 10000));
        assertEquals(other, GameHost.getInt(hero, "partner"));
        assertEquals(power - 4 * sign, stat("power"));
        GameHost.key(GameHost.FIRE);
        close("Dialog.showStatus");
    }

    @Test
    public void theShopSellsBuysAndRefusesWithoutMoney() {
        // to the merchant of 青石镇 (scene 0, entry 4) and talk to him
        GameHost.enter(0, 4);
        Object lead = lead();
        GameHost.set(lead, "x", 17 * 16 + 8);
        GameHost.set(lead, "y", 8 * 16 + 14);
        GameHost.call(lead, "setState", 1); // facing up, at him
        GameHost.key(GameHost.FIRE);
        assertTrue("greeting", GameHost.waitInside("Dialog.speak", 10000));
        // the first key shows the whole line, the next one closes it
        for (int i = 0; i < 5 && !GameHost.inside("Dialog.confirm"); i++) {
            GameHost.key(GameHost.FIRE);
            GameHost.waitInside("Dialog.confirm", 2000);
        }
        assertTrue("his offer", GameHost.inside("Dialog.confirm"));
        GameHost.key(GameHost.RIGHT_SOFT); // no
        assertTrue("shop", GameHost.waitInside("Dialog.showShop", 10000));
        int money = GameHost.getInt(hero, "money");

        // buy two iron swords (the first of the stock) at 300; its text (note, two bonuses, price)
        // is four lines and scrolls, the next item's text replaces it
        step(GameHost.FIRE, "gridSel", 0);
        waitFor("text scrolls", () -> GameHost.getInt("MenuRenderer", "textScrollOffset") < 32);
        step(GameHost.RIGHT, "gridSel", 1);
        waitFor("next text", () -> ((String) GameHost.get("MenuRenderer", "lastText")).indexOf("+12") > 0);
        step(GameHost.LEFT, "gridSel", 0);
        GameHost.key(GameHost.FIRE);
        assertTrue("quantity", GameHost.waitInside("Dialog.trade", 10000));
        GameHost.key(GameHost.LEFT);
        GameHost.key(GameHost.FIRE);
        waitFor("bought", () -> GameHost.count(hero, IRON_SWORD) == 2);
        assertEquals(money - 600, GameHost.getInt(hero, "money"));
        GameHost.key(GameHost.FIRE);

        // with too little money the purchase is refused before the quantity
        GameHost.set(hero, "money", Integer.valueOf(299));
        waitFor("notice closed", () -> !GameHost.inside("Dialog.show"));
        GameHost.key(GameHost.FIRE);
        assertTrue("refusal", GameHost.waitInside("Dialog.show", 10000));
        GameHost.key(GameHost.FIRE);
        assertEquals(299, GameHost.getInt(hero, "money"));
        assertEquals(2, GameHost.count(hero, IRON_SWORD));

        // sell one back at half price: row 1 lists the hero's items (potions, swords)
        step(GameHost.LEFT, "gridSel", -1);
        step(GameHost.DOWN, "shopRow", 1);
        step(GameHost.FIRE, "gridSel", 0);
        step(GameHost.RIGHT, "gridSel", 1);
        GameHost.key(GameHost.FIRE);
        assertTrue("quantity", GameHost.waitInside("Dialog.trade", 10000));
        GameHost.key(GameHost.FIRE);
        waitFor("sold", () -> GameHost.getInt(hero, "money") == 299 + 150);
        assertEquals(1, GameHost.count(hero, IRON_SWORD));
        GameHost.key(GameHost.FIRE);
        close("Dialog.showShop");
    }

    private void give(short id, int n) {
        GameHost.call(hero, "addItem", Short.valueOf(id), Short.valueOf((short) n));
    }

    private int stat(String name) {
        return GameHost.getInt(hero, name);
    }

    private short[] shorts(String name) {
        return (short[]) GameHost.get(hero, name);
    }

    private static boolean onTabs() {
        return ((Boolean) GameHost.get("Dialog", "onTabs")).booleanValue();
    }

    private static void openStatus() {
        GameHost.key(STAR);
        assertTrue("status screen", GameHost.waitInside("Dialog.showStatus", 10000));
    }

    /** Back: the screen closes and the map runs again. */
    private static void close(String screen) {
        waitFor("notice closed", () -> !GameHost.inside("Dialog.show"));
        GameHost.key(GameHost.RIGHT_SOFT);
        waitFor("map again", () -> !GameHost.inside(screen) && GameHost.inside("SpriteScene.draw"));
    }

    /** Presses the key and waits for the Dialog field to show its effect. */
    private static void step(int key, String field, int value) {
        GameHost.key(key);
        waitFor(field + " " + value, () -> GameHost.getInt("Dialog", field) == value);
    }
}
