package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Paid features and their billing by SMS. Feature ids: 0 money, 2 devour, 3 kill effect (少女杀手),
 * 4 full MP recovery each turn, 5 lifting the level cap, 6 revive in battle, 7 revive and defeat
 * the enemy, 8 grab. 2, 3, 4, 5 and 8 stay unlocked once bought; 0, 6 and 7 act at once.
 * A purchase asks (buildMessage, chooseOption), pays (payFor, which sends through canSend) and
 * only then applies its effect. Unlocks, message credit and the devour mode live in record 4.
 */
public abstract class SkillShop {

    /** Level cap of the free version; buying feature 5 lifts it past the top level (50). */
    private static final int FREE_LEVEL_CAP = 10;

    private static final int FULL_LEVEL_CAP = 51;

    /** Gold added by feature 0. */
    private static final int MONEY_AMOUNT = 5000;

    /** Frames each logo stays up, at 80 ms a frame. */
    private static final int LOGO_FRAMES = 25;

    private static final String[] featureNames = {
        "金钱大礼包", null, "吞噬", "少女杀手", "气息回复", "解除等级上限", "原地复活", "复活并击败敌人", "擒拿"
    };

    private static final String[] featureTexts = {
        "立即获得" + MONEY_AMOUNT + "金钱",
        null,
        "开启吞噬能力，在地图上按7键开关吞噬模式",
        "战斗胜利后出战伙伴情感+1",
        "战斗中每回合气全部回满",
        "等级上限提升至50级",
        "满血满气，原地复活继续战斗",
        "满血满气，原地复活并立即击败敌人",
        "开启擒拿技能",
    };

    /** Total price of each feature in yuan. */
    private static final int[] costs = { 2, 0, 4, 2, 2, 4, 2, 2, 4 };

    /** Price of one message in yuan; each message sent adds this much credit. */
    private static final int[] unitPrices = { 2, 0, 2, 2, 2, 2, 2, 2, 2 };

    public int levelCap = FREE_LEVEL_CAP;

    private boolean[] unlocked = new boolean[featureNames.length];

    private boolean devourMode;

    /** Message credit in yuan: sent messages not yet spent on a purchase. */
    private int paid;

    public abstract String getAboutText();

    public abstract boolean isAvailable(int index);

    public abstract String buildMessage(int index);

    public abstract boolean payFor(int index);

    public abstract boolean canSend(int index);

    /** Element 0 is the message text, element 1 the destination number. */
    public abstract String[] getSmsPayload();

    /**
     * Title menu entries in the order shown.
     */
    public int[] getMenuIndices() {
        return new int[] { 0, 1, 2, 3, 4, 5 };
    }

    /**
     * Returns true only when the feature was paid for; only then is it applied. Record 4 is
     * written after every payment attempt, so an unlock, a surplus or a part payment is kept.
     */
    public boolean purchase(int id) {
        if (!chooseOption(buildMessage(id))) {
            return false;
        }
        boolean success = payFor(id);
        if (success) {
            apply(id);
        }
        GameWorld.saveSlot(4);
        if (success) {
            Dialog.show("购买成功", false);
        } else {
            Dialog.show("发送失败，未能购买", false);
        }
        return success;
    }

    private void apply(int id) {
        switch (id) {
            case 0:
                GameWorld.getPlayer().addMoney(MONEY_AMOUNT);
                break;
            case 5:
                unlocked[id] = true;
                levelCap = FULL_LEVEL_CAP;
                break;
            case 6:
            case 7:
                // The hero is dead here; the fight resumes (6) or is won (7) at full hp and mp.
                GameWorld.getPlayer().restoreHp();
                break;
            default:
                unlocked[id] = true;
                break;
        }
    }

    public boolean isUnlocked(int id) {
        return unlocked[id];
    }

    /**
     * Offers the features in ids over the image, as a list. Returns the index in ids of the one
     * bought, or -1 when the player backs out. A purchase that fails returns to the list.
     */
    public int chooseItem(int[] ids, String imagePath) {
        String[][] choices = new String[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            choices[i] = new String[] { featureNames[ids[i]], "信息费" + getCost(ids[i]) + "元" };
        }
        Bitmap image = Bitmap.load(imagePath);
        int selected = 0;
        // The key that closed the screen before is still latched for one frame, so input is
        // read from the second frame on.
        boolean ignoreInput = true;
        while (true) {
            Graphics g = GameWorld.beginFrame();
            MenuRenderer.drawChoiceList(g, selected, choices);
            // Same layout as drawChoiceList: 42 px items with equal gaps; the image sits centred
            // in the gap above the first item.
            int width = Screen.getWidth();
            int height = Screen.getHeight();
            int spacing = (height - 42 * choices.length) / (choices.length + 2);
            g.drawImage(image, width >> 1, spacing >> 1, 3);
            int chosen = -1;
            boolean back = false;
            if (!ignoreInput) {
                for (int i = 0; i < choices.length; i++) {
                    if (Screen.isTapped(15, spacing + (spacing + 42) * i, width - 30, 42)) {
                        chosen = i;
                    }
                }
                if (Screen.isKeyPressed(1)) {
                    selected = GameUtils.wrapIndex(selected - 1, 0, choices.length - 1);
                } else if (Screen.isKeyPressed(2)) {
                    selected = GameUtils.wrapIndex(selected + 1, 0, choices.length - 1);
                } else if (Screen.isOkPressed() || Screen.isTapped(0, height - 30, 30, 30)) {
                    chosen = selected;
                } else if (Screen.isKeyPressed(8192) || Screen.isTapped(width - 30, height - 30, 30, 30)) {
                    back = true;
                }
            }
            ignoreInput = false;
            GameWorld.limitFrameRate();
            if (back) {
                return -1;
            }
            if (chosen != -1) {
                selected = chosen;
                if (purchase(ids[chosen])) {
                    return chosen;
                }
                ignoreInput = true;
            }
        }
    }

    public boolean isDevourMode() {
        return devourMode;
    }

    /**
     * While devour is locked, toggling offers to buy it; the mode turns on only once it is owned.
     */
    public void toggleDevourMode() {
        if (!unlocked[2] && !purchase(2)) {
            return;
        }
        devourMode = !devourMode;
    }

    /**
     * Record 4: the unlock flags, the message credit, then the devour mode. load reads the same
     * order.
     */
    public void save(DataOutputStream dos) throws IOException {
        for (int i = 0; i < unlocked.length; i++) {
            dos.writeBoolean(unlocked[i]);
        }
        dos.writeInt(paid);
        dos.writeBoolean(devourMode);
    }

    public void load(DataInputStream dis) throws IOException {
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = dis.readBoolean();
        }
        paid = dis.readInt();
        devourMode = dis.readBoolean();
        levelCap = unlocked[5] ? FULL_LEVEL_CAP : FREE_LEVEL_CAP;
    }

    /**
     * The game's own splash, shown once at start-up.
     */
    public void showLogo() {
        drawImages(new String[] { "/logo1.png" }, new int[] { 0xFFFFFF });
    }

    /**
     * Shows each logo centred on a screen filled with its background colour, for about two
     * seconds each. Null arrays show nothing.
     */
    public static void drawImages(String[] paths, int[] bgColors) {
        if (paths == null) {
            return;
        }
        for (int i = 0; i < paths.length; i++) {
            Bitmap logo = Bitmap.load(paths[i]);
            for (int frame = 0; frame < LOGO_FRAMES; frame++) {
                Graphics g = GameWorld.beginFrame();
                g.clear(bgColors[i]);
                g.drawImage(logo, Screen.getWidth() >> 1, Screen.getHeight() >> 1, 3);
                GameWorld.limitFrameRate();
            }
        }
    }

    /**
     * Clears what the splash and loading left on screen, before the title menu draws.
     */
    public static void refreshScreen() {
        Graphics g = GameWorld.beginFrame();
        g.clear(0);
        GameWorld.limitFrameRate();
    }

    // ---- billing template ----

    /** The name and effect of the feature, as the first lines of its purchase text. */
    public String getText(int index) {
        return featureNames[index] + "|" + featureTexts[index];
    }

    public int getCost(int index) {
        return costs[index];
    }

    public int getUnitCount(int index) {
        return unitPrices[index];
    }

    /** The number of messages the feature takes. */
    public int getCostPerUnit(int index) {
        return (costs[index] + unitPrices[index] - 1) / unitPrices[index];
    }

    public int getPaid() {
        return paid;
    }

    public void addPaid(int amount) {
        paid += amount;
    }

    public void subtractPaid(int amount) {
        paid -= amount;
    }

    /** Yes/no question with the purchase text; true is yes. */
    public boolean chooseOption(String text) {
        return Dialog.confirm(text);
    }

    /**
     * Draws one frame with a notice over the current backdrop; it stays up while the message is
     * sent.
     */
    public void showSendingStatus() {
        Graphics g = GameWorld.beginFrame();
        g.clear(0);
        MenuRenderer.drawBackground(g);
        MenuRenderer.drawCenteredMessage(g, "正在发送短信，请稍候…", MenuRenderer.labelColors[0], false);
        GameWorld.limitFrameRate();
    }

    /**
     * Sends getSmsPayload()[0] to getSmsPayload()[1]. Any failure gives false: no messaging
     * support, no gateway, a refused permission or a bad channel id.
     */
    public boolean sendSms(int index) {
        MessageConnection conn = null;
        try {
            String[] payload = getSmsPayload();
            conn = (MessageConnection) Connector.open("sms://" + payload[1]);
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(payload[0]);
            conn.send(message);
            return true;
        } catch (Throwable e) {
            // A phone without the messaging API fails with an Error rather than an exception.
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Draws the backdrop again without the notice.
     */
    public void closeStatus() {
        Graphics g = GameWorld.beginFrame();
        g.clear(0);
        MenuRenderer.drawBackground(g);
        GameWorld.limitFrameRate();
    }
}
