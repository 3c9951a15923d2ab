/*
 * Draws the on-screen status display for a story scene and runs the scene's scripted commands.
 * paint loads its bitmaps on first use, then draws the experience column, health gauge, level,
 * health pair, money and, when asked, the skill panel with its mode icon; it rebuilds digit arrays
 * only when the matching player value differs from the cached one. onShortEvent and onEvent
 * dispatch numbered commands, and many cases run their own frame loop of GameWorld.beginFrame,
 * drawing and GameWorld.limitFrameRate that returns only when an animation, fade, camera move or
 * timer ends. onUpdate reads keys and taps, and its tap area depends on the mode icon sprites that
 * paint creates.
 */
package unnamed;

public final class StoryScene extends SpriteScene {
    /**
     * Spacing tables passed to drawBitmapText, this one with levelFont and the next with
     * moneyFont; each font has its own three-entry table.
     */
    private static int[] levelFontSpacing = new int[]{7, 10, 6};
    private static int[] moneyFontSpacing = new int[]{3, 5, 4};
    /**
     * One colour per one-pixel column of the experience bar, so the array length sets the bar
     * width: three columns starting at x 9, the same width as the shadow tile under it.
     */
    private static int[] barColors = new int[]{11075307, 6684384, 4316080};
    /**
     * Colours for the three horizontal parts of the health gauge: a one-pixel top line, then two
     * three-pixel bands, seven rows in total to match its shadow.
     */
    private static int[] gaugeColors = new int[]{16750453, 16728642, 13373184};

    /**
     * These six bitmaps are loaded together on the first paint, and only frameTop is tested, so a
     * new bitmap here has to be loaded in that same block.
     */
    private Bitmap frameTop;
    private Bitmap levelFont;
    private Bitmap iconLevel;
    private Bitmap iconStar;
    private Bitmap moneyFont;
    private Bitmap iconBase;

    /**
     * The cached stats start at Integer.MIN_VALUE, so the first paint sees a difference and builds
     * the bar sizes and digit arrays before they are drawn.
     */
    private int cachedExp = Integer.MIN_VALUE;
    private int expBarHeight = Integer.MIN_VALUE;
    private int cachedHp = Integer.MIN_VALUE;
    private int cachedMaxHp = Integer.MIN_VALUE;
    private int hpBarWidth = Integer.MIN_VALUE;
    /**
     * Reused for every rebuild of the health text; it is emptied before each rebuild instead of
     * being reallocated.
     */
    private StringBuffer numberBuffer = new StringBuffer();
    private int[] pairDigits;
    /**
     * Index of the last character of the health value in the combined text, passed to
     * drawBitmapTextHighlight as its split point.
     */
    private int pairSplitIndex = Integer.MIN_VALUE;

    private int cachedLevel = Integer.MIN_VALUE;
    private int[] levelDigits;

    private int cachedMoney = Integer.MIN_VALUE;
    private int[] moneyDigits;

    private Animation faceSprite;
    private Animation qiSprite;
    private Animation tunshiSprite;
    private Animation tunshiFlashSprite;
    /**
     * Pool of ten effect animations created by onEvent type 4; a finished entry counts as free,
     * and paint draws and advances only unfinished ones.
     */
    private Animation[] floatingSprites;
    /**
     * Shared by both playFlashAt calls in script command 30 and restarted each time.
     */
    private Animation glowSprite;

    public StoryScene(int type) {
        super(type);
    }

    /**
     * Draws the status display over the scene each frame, and showSkillPanel adds the corner
     * frames and the mode icon. It is also the only place the floating effects are advanced, so
     * they pause while paint is not called.
     */
    public final void paint(Graphics g, boolean showSkillPanel) {
        if (frameTop == null) {
            frameTop = Bitmap.load("/k_03.png");
            levelFont = Bitmap.load("/k_11.png");
            iconLevel = Bitmap.load("/k_12.png");
            iconStar = Bitmap.load("/k_92.png");
            moneyFont = Bitmap.load("/k_18.png");
            iconBase = Bitmap.load("/i_94.png");
        }
        Heroine player = GameWorld.getPlayer();
        // The experience column sits on a 3-by-34 shadow at (9, 7); its bottom edge is y 41, and
        // the bar grows upward from there because its top is 41 minus its height.
        g.drawTiled(MenuRenderer.shadowTile, 9, 7, 3, 34);
        if (player.exp > 0) {
            if (cachedExp != player.exp) {
                cachedExp = player.exp;
                // Integer scaling to the 34-pixel column: 50 exp of 200 needed gives 50 * 34 / 200
                // = 8 pixels. Exp above expToNext would give more than 34, so it is clamped to the
                // full column.
                expBarHeight = cachedExp * 34 / player.expToNext;
                expBarHeight = Math.min(expBarHeight, 34);
            }
            for (int i = 0; i < barColors.length; i++) {
                g.drawRect(i + 9, 41 - expBarHeight, 1, expBarHeight, barColors[i]);
            }
        }
        g.drawTiled(MenuRenderer.shadowTile, 41, 31, 54, 7);
        // With health at zero or below, only the empty shadow is drawn and hpBarWidth keeps its
        // previous value.
        if (player.hp > 0) {
            // cachedHp is updated only further down, where the hp/maxHp text is rebuilt, so
            // this check must stay ahead of that block. If the check moved after that block, the
            // gauge width would not be recomputed when hp changes.
            if (cachedHp != player.hp || cachedMaxHp != player.maxHp) {
                // Scaled to the 54-pixel gauge: 30 of 120 health gives 30 * 54 / 120 = 13 pixels
                // after integer division; health above maxHp is clamped to 54.
                hpBarWidth = player.hp * 54 / player.maxHp;
                hpBarWidth = Math.min(hpBarWidth, 54);
            }
            g.drawRect(41, 31, hpBarWidth, 1, gaugeColors[0]);
            g.fillSolidRect(41, 32, hpBarWidth, 3, gaugeColors[1]);
            g.fillSolidRect(41, 35, hpBarWidth, 3, gaugeColors[2]);
        }
        g.drawImage(frameTop, 5, 5, 20);
        // Level digits are rebuilt only when the level changes, so the string conversion and parse
        // do not run every frame.
        if (cachedLevel != player.level) {
            cachedLevel = player.level;
            levelDigits = GameUtils.parseDigits(Integer.toString(cachedLevel));
        }
        g.drawBitmapText(levelFont, levelDigits, levelFontSpacing, 56, 7, 24);
        g.drawImage(iconLevel, 56, 5, 20);
        // For health 30 and maxHp 120 the buffer becomes 30 and then 30/120, with pairSplitIndex 1
        // marking the final digit of 30, taken before the slash is appended.
        if (cachedHp != player.hp || cachedMaxHp != player.maxHp) {
            cachedHp = player.hp;
            cachedMaxHp = player.maxHp;
            numberBuffer.delete(0, numberBuffer.length());
            numberBuffer.append(player.hp);
            pairSplitIndex = numberBuffer.length() - 1;
            numberBuffer.append("/");
            numberBuffer.append(player.maxHp);
            pairDigits = GameUtils.parseDigits(numberBuffer.toString());
        }
        g.drawBitmapTextHighlight(MenuRenderer.numberFont, pairDigits, MenuRenderer.digitSpacing, 68, 34, 3, pairSplitIndex);
        // Money sits against the bottom-right corner: on a 240 by 320 screen the star is anchored
        // at (218, 317) and the digits at (195, 312), 23 pixels left of it and 5 above.
        int iconX = Screen.getWidth() - 22;
        int iconY = Screen.getHeight() - 3;
        int textX = iconX - 23;
        int textY = iconY - 5;
        g.drawImage(iconStar, iconX, iconY, 40);
        if (cachedMoney != player.money) {
            cachedMoney = player.money;
            moneyDigits = GameUtils.parseDigits(Integer.toString(player.money));
        }
        g.drawBitmapText(moneyFont, moneyDigits, moneyFontSpacing, textX, textY, 3);
        if (showSkillPanel) {
            // Two frames of iconBase go in the bottom-left and bottom-right corners, 3 pixels in
            // from the edges.
            g.drawFrame(iconBase, 2, 1, false, false, 3, Screen.getHeight() - 3, 36);
            g.drawFrame(iconBase, 2, 0, false, false, Screen.getWidth() - 3, Screen.getHeight() - 3, 40);
            GameWorld.getLogic();
            // The mode icon sits 9 pixels left of the horizontal centre and 23 above the bottom.
            // onUpdate tests taps at this same point, so the two must change together.
            int stateX = (Screen.getWidth() >> 1) - 9;
            int stateY = Screen.getHeight() - 23;
            // In the mode, the icon animates because update runs here. Otherwise it is drawn
            // without update and holds its current frame: tunshiSprite at speed 1 when skill 2 is
            // unlocked, or a separately built tunshiFlashSprite when it is not.
            if (GameWorld.getLogic().isDevourMode()) {
                // tunshiSprite is built by whichever branch needs it first and is then shared by
                // both.
                if (tunshiSprite == null) {
                    tunshiSprite = new Animation("/k_tunshi");
                    tunshiSprite.setState(0);
                }
                tunshiSprite.drawAt(g, stateX, stateY);
                tunshiSprite.update();
            } else {
                SkillShop logic = GameWorld.getLogic();
                GameWorld.getLogic();
                if (logic.isUnlocked(2)) {
                    if (tunshiSprite == null) {
                        tunshiSprite = new Animation("/k_tunshi");
                        tunshiSprite.setState(0);
                    }
                    tunshiSprite.setSpeed(1);
                    tunshiSprite.drawAt(g, stateX, stateY);
                } else {
                    if (tunshiFlashSprite == null) {
                        tunshiFlashSprite = new Animation("/k_tunshi", 1, true);
                        tunshiFlashSprite.setState(0);
                    }
                    tunshiFlashSprite.setSpeed(1);
                    tunshiFlashSprite.drawAt(g, stateX, stateY);
                }
            }
        }
        // Entries marked finished are skipped; they are the free slots that onEvent type 4 reuses.
        if (floatingSprites != null) {
            for (int i = 0; i < floatingSprites.length; i++) {
                if (!floatingSprites[i].finished) {
                    floatingSprites[i].draw(g, cameraX, cameraY);
                    floatingSprites[i].update();
                }
            }
        }
    }

    /**
     * Runs one script command. cmd picks the case, and params carries its arguments in an order
     * that differs per case, as the reads below show. Cases with a while loop block the caller and
     * draw frames until their end condition; an unknown cmd is reported through
     * GameUtils.showCrash.
     */
    public final void onShortEvent(int cmd, short[] params) {
        switch (cmd) {
            case 1: {
                // Keep the scene running for the given number of frames
                short framesLeft = params[0];
                boolean running = true;
                while (running) {
                    Graphics g = GameWorld.beginFrame();
                    updateCamera(true);
                    renderScene(g);
                    // The counter is tested after it is decremented, so n gives n + 1 frames:
                    // params[0] of 3 draws four frames, with the counter reading 2, 1, 0 and then
                    // -1, which ends the loop.
                    if (--framesLeft < 0) {
                        running = false;
                    }
                    GameWorld.limitFrameRate();
                }
                break;
            }
            case 2: {
                // Speaker text comes from params[0] and the message from params[1]; params[2] goes
                // to Dialog.showLine unchanged, and Screen.reset runs once showLine returns.
                String message = Counters.lookupString(params[1]);
                String speaker = Counters.lookupString(params[0]);
                Dialog.showLine(speaker, message, this, params[2]);

                Screen.reset();

                break;
            }
            case 3: {
                String msg = Counters.lookupString(params[0]);
                // Lines are wrapped 50 pixels narrower than the screen, and each wrapped line is
                // then shown on its own.
                int maxWidth = Screen.getWidth() - 50;
                String[] lines = TextUtil.wrapColoredText(msg, maxWidth);
                // Only the first line starts in labelColors[0]; each later line takes whatever
                // TextUtil.textColor holds after the previous line.
                int textColor = MenuRenderer.labelColors[0];
                short frameCount = 15;
                boolean running = true;

                // Each line stays on screen for up to 15 frames unless skipped
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    int textWidth = TextUtil.measureText(line);
                    while (running) {
                        Graphics g = GameWorld.beginFrame();
                        updateCamera(true);
                        renderScene(g);
                        // With frameCount 15, a line is drawn on 15 frames and the 16th ends it. A
                        // skip press ends it on the frame it is seen, without drawing the panel.
                        if (frameCount > 0 && !Screen.isSkipPressed()) {
                            MenuRenderer.drawHeaderPanel(g, line, textColor, textWidth, 25);
                            frameCount--;
                        } else {
                            running = false;
                        }
                        GameWorld.limitFrameRate();
                    }
                    textColor = TextUtil.textColor;
                    // Both values must be reset here; otherwise the next line's while loop would
                    // not run and that line would never be shown.
                    frameCount = 15;
                    running = true;
                }
                break;
            }
            case 4: {
                short counterIndex = params[0];
                // Values from 0 to 99 fit in a byte, so the cast does not wrap them.
                Counters.counters[counterIndex] = (byte) GameUtils.randomInt(0, 99);
                break;
            }
            case 5: {
                short mode = params[0];
                setMode(mode);
                break;
            }
            case 6: {
                // Alternate between a filled screen and the scene to flash it
                short effectIndex = params[1];
                // params[0] is the flash count and params[1] the index into Labels.flashColors.
                int color = Labels.flashColors[effectIndex];
                boolean running = true;
                // Each flash takes two frames: even steps fill the colour, odd steps draw the
                // actors. A count of 3 gives steps 6 down to 1, which is three fills each followed
                // by a scene frame. The loop ends on the frame where steps reaches 0.
                int steps = params[0] << 1;
                while (running) {
                    Graphics g = GameWorld.beginFrame();
                    updateCamera(false);
                    if (steps > 0) {
                        if (steps % 2 == 0) {
                            g.clear(color);
                        } else {
                            renderActors(g, false);
                        }
                    } else {
                        running = false;
                    }
                    GameWorld.limitFrameRate();
                    steps--;
                }
                break;
            }
            case 7: {
                short focusIndex = params[0];
                Animation focus = getActor(focusIndex);
                setFocus(focus);
                break;
            }
            case 8: {
                // params[0] selects the face animation, and every later entry is an actor index to
                // show it over. With a single entry, the loop runs with no face drawn until the
                // animation ends.
                short[] actorIds = params;

                // faceSprite is built once and kept across commands.
                if (faceSprite == null) {
                    faceSprite = new Animation(new SpriteAnimation("/k_face", 0, true));
                }
                faceSprite.setAnimation(actorIds[0], true);

                // Show the face above every listed actor until the animation ends
                boolean running = true;
                while (running) {
                    Graphics g = GameWorld.beginFrame();
                    updateCamera(true);
                    renderActors(g, true);
                    for (int i = 1; i < actorIds.length; i++) {
                        Animation actor = getActor(actorIds[i]);
                        // The one faceSprite is moved to each actor in turn and drawn at its top,
                        // actor.y minus its height, so all listed actors show the same frame;
                        // update runs once per frame, after all the draws.
                        faceSprite.x = actor.x;
                        faceSprite.y = actor.y - actor.getHeight();
                        faceSprite.draw(g, cameraX, cameraY);
                    }
                    faceSprite.update();
                    if (faceSprite.finished) {
                        running = false;
                    }
                    GameWorld.limitFrameRate();
                }
                break;
            }
            case 9: {
                short actorIndex = params[0];
                short animationIndex = params[1];
                Animation actor = getActor(actorIndex);
                actor.setAnimation(animationIndex, false);
                break;
            }
            case 10: {
                short toX = params[0];
                short toY = params[1];
                short speed = params[2];
                // Sets the camera target and speed, then draws frames until cameraMoving is false.
                // The speed is put back to 8 afterwards, so a pan speed lasts only for this
                // command.
                cameraMoving = true;
                targetX = toX;
                targetY = toY;
                cameraSpeed = speed;
                snapCamera = false;
                boolean running = true;
                while (running) {
                    Graphics g = GameWorld.beginFrame();
                    updateCamera(false);
                    renderScene(g);
                    if (!cameraMoving) {
                        running = false;
                    }
                    GameWorld.limitFrameRate();
                }
                cameraSpeed = 8;
                break;
            }
            case 11: {
                // params order is actor, animation, target x, target y. Command 12 is the case
                // that steps moving actors each frame.
                short actorIndex = params[0];
                short toY = params[3];
                short animationIndex = params[1];
                short toX = params[2];
                getActor(actorIndex).moveTo(animationIndex, toX, toY);
                break;
            }
            case 12: {
                // Move all actors toward their targets until the scene is interrupted
                boolean running = true;
                while (running) {
                    Graphics g = GameWorld.beginFrame();
                    updateCamera(false);
                    // Actors are stepped from the last index to the first. An actor stops once it
                    // is within threshold of its target on an axis it is moving along: with
                    // threshold 8, x 100 and targetX 106, it stops, its targets are set to -1 and
                    // onMoveFinished runs.
                    for (int i = actorCount - 1; i >= 0; i--) {
                        Animation actor = getActor(i);
                        if (actor.moving) {
                            actor.stepMove();
                        }
                        actor.prevX = actor.x;
                        actor.prevY = actor.y;
                        if (actor.speedX != 0 && Math.abs(actor.x - actor.targetX) <= actor.threshold
                                || actor.speedY != 0 && Math.abs(actor.y - actor.targetY) <= actor.threshold) {
                            actor.moving = false;
                            actor.speedX = 0;
                            actor.speedY = 0;
                            actor.targetX = -1;
                            actor.targetY = -1;
                            actor.onMoveFinished();
                        }
                        actor.update();
                        // allIdle is tested after each actor, so the loop can end mid-pass; actors
                        // not yet visited skip update on that frame, and renderScene still draws
                        // it.
                        if (allIdle()) {
                            running = false;
                            break;
                        }
                    }
                    renderScene(g);
                    GameWorld.limitFrameRate();
                }
                // The lead actor's threshold is set back to 8 after every walk.
                getLeadActor().threshold = 8;
                break;
            }
            case 13: {
                short actorIndex = params[0];
                short animationIndex = params[1];
                short startX = params[2];
                short startY = params[3];
                Animation actor = getActor(actorIndex);
                // Shows the actor and places it at params[2], params[3] with animation params[1].
                actor.visible = true;
                actor.setAnimation(animationIndex, false);
                actor.x = startX;
                actor.y = startY;
                break;
            }
            case 14: {
                short actorIndex = params[0];
                Animation actor = getActor(actorIndex);
                actor.visible = false;
                break;
            }
            case 15:
                // Commands 15 and 16 differ only in the flag that waitForKey passes on to
                // stepFade.
                waitForKey(true);
                break;
            case 16:
                waitForKey(false);
                break;
            case 17:
                openSkillMenu();
                break;
            case 18:
                openShop();
                break;
            case 19: {
                short sceneId = params[0];
                short entry = params[1];
                short slot = params[2];
                // params are scene id, entry and slot, passed straight to GameWorld.enterScene.
                GameWorld.enterScene(sceneId, entry, slot);
                break;
            }
            case 20: {
                short firststory = params[0];
                String msg = Counters.lookupString(firststory);
                // Commands 20 and 21 run the same steps: the looked-up text scrolls to its end,
                // then the game returns to the title.
                showScrollingText(msg);
                GameWorld.resetToTitle();
                break;
            }
            case 21: {
                short finishstory = params[0];
                String msg = Counters.lookupString(finishstory);
                showScrollingText(msg);
                GameWorld.resetToTitle();
                break;
            }
            case 22: {
                short counterIndex = params[0];
                String message = Counters.lookupString(params[1]);
                // The answer is stored as 1 for yes or 0 for no in the counter at params[0].
                if (Dialog.confirm(message)) {
                    Counters.counters[counterIndex] = 1;
                } else {
                    Counters.counters[counterIndex] = 0;
                }
                break;
            }
            case 23: {
                short slot = params[0];
                GameWorld.addToParty(slot);
                break;
            }
            case 24: {
                short slot = params[0];
                GameWorld.removeFromParty(slot);
                break;
            }
            case 25: {
                short item = params[0];
                short qty = params[1];
                GameWorld.getPlayer().addItem(item, qty);
                break;
            }
            case 26: {
                short exp = params[1];
                StringBuffer sb = new StringBuffer();
                GameWorld.getPlayer().appendExpGain(exp, sb);
                Dialog.show(null, null, sb.toString());
                break;
            }
            case 27: {
                short companionId = params[1];
                GameWorld.getPlayer().addCompanion(companionId);
                break;
            }
            case 28:
                GameWorld.getPlayer().restoreHp();
                break;
            case 29: {
                short counterIndex2 = params[0];
                short type = params[1];
                short amount = params[2];
                // A type of 1 negates amount before spendMoney, so type 1 with 50 passes -50. On
                // success the counter at params[0] is 1; otherwise it is 0, a message is shown and
                // purchase(0) is called.
                if (type == 1) {
                    amount = (short) -amount;
                }
                if (GameWorld.getPlayer().spendMoney(amount)) {
                    Counters.counters[counterIndex2] = 1;
                } else {
                    Counters.counters[counterIndex2] = 0;
                    Dialog.showMessage("金钱不足");
                    GameWorld.getLogic();
                    SkillShop logic = GameWorld.getLogic();
                    GameWorld.getLogic();
                    logic.purchase(0);
                }
                break;
            }
            case 30: {
                short actorIndex = params[0];
                short animationIndex = params[1];
                short toX = params[2];
                short toY = params[3];
                Animation actor = getActor(actorIndex);
                actor.visible = false;
                playFlashAt(actor.x, actor.y);
                playFlashAt(toX, toY);
                actor.setAnimation(animationIndex, false);
                actor.x = toX;
                actor.y = toY;
                actor.visible = true;
                break;
            }
            case 31: {
                short partner = params[0];
                // The script partner number is one-based, so params[0] of 1 selects partner 0.
                GameWorld.getPlayer().setPartner(partner - 1, false);
                break;
            }
            case 32: {
                short counterIndex = params[0];
                short stageId = params[1];
                // The battle runs on stage params[1] with the first value of its dropTable row,
                // and params[2] of 1 sets the flag. A win stores 1 in the counter and a loss
                // stores 0.
                if (Roles.runBattle(stageId, Labels.dropTable[stageId][0], params[2] == 1)) {
                    Counters.counters[counterIndex] = 1;
                } else {
                    Counters.counters[counterIndex] = 0;
                }
                break;
            }
            case 33: {
                short faceId = params[0];
                Dialog.showPortrait(faceId);
                break;
            }
            case 34: {
                short item = params[0];
                short qty = params[1];
                GameWorld.getPlayer().removeItem(item, qty);
                break;
            }
            case 35: {
                // Reads the item id from counter 20, so it has to be stored there before this
                // command. The text joins the title, the rank passed as an experience gain and the
                // price as gold, separated by the | character.
                ItemInfo item = new ItemInfo(Counters.counters[20]);
                StringBuffer sb = new StringBuffer();
                sb.append(item.title);
                sb.append("|");
                GameWorld.getPlayer().appendExpGain(item.rank, sb);
                sb.append("|");
                GameWorld.getPlayer().appendGoldGain(item.price, sb);
                Dialog.show(Bitmap.load("/i_55.png"), null, sb.toString());
                break;
            }
            case 36: {
                short imageIndex = params[0];
                String message = Counters.lookupString(params[1]);
                // params[0] picks one of the three pictures in showCgPanel.
                showCgPanel(imageIndex, message);
                break;
            }
            case 37:
                setMapVisible(params[0] == 1);
                break;
            case 38: {
                // Already unlocked, or bought now
                GameWorld.getLogic();
                SkillShop logic = GameWorld.getLogic();
                GameWorld.getLogic();
                boolean grabUnlocked = logic.isUnlocked(8);
                if (!grabUnlocked) {
                    SkillShop shop = GameWorld.getLogic();
                    GameWorld.getLogic();
                    grabUnlocked = shop.purchase(8);
                }
                // purchase(8) is tried only when skill 8 is locked; the outcome is written as 1 or
                // 0 to the counter at params[0].
                if (grabUnlocked) {
                    Counters.counters[params[0]] = 1;
                } else {
                    Counters.counters[params[0]] = 0;
                }
                break;
            }
            default:
                // Unknown commands report their number and change no scene state.
                GameUtils.showCrash("no implements command_".concat(String.valueOf(cmd)), new IllegalStateException());
                break;
        }
    }

    /**
     * Draws the text white on black. It starts 5 pixels below the screen and rises 3 pixels per
     * frame, with 22 pixels per line, ending once the bottom of the block is at or above the top
     * edge. Four lines on a 320-high screen take 139 frames.
     */
    private static void showScrollingText(String text) {
        String[] wrapped = GameUtils.wrapText(text, Screen.getWidth() - 30);
        int y = Screen.getHeight() + 5;
        boolean running = true;
        while (running) {
            Graphics g = GameWorld.beginFrame();
            g.clear(0);
            g.setColor(0xFFFFFF);
            int i = 0;
            while (i < wrapped.length) {
                // Only lines whose top lies between 44 pixels above the screen and its bottom edge
                // are drawn.
                if (y + i * 22 + 22 + 22 >= 0 && y + i * 22 <= Screen.getHeight()) {
                    g.drawString(wrapped[i], 15, y + i * 22, 20);
                }
                i++;
            }
            // i equals the line count here, so the test uses the bottom of the whole block.
            if (y + i * 22 <= 0) {
                running = false;
            }
            y -= 3;
            GameWorld.limitFrameRate();
        }
    }

    /**
     * This draws only the actors, with no camera update, until stepFade(ignoreMode, 0) returns
     * true.
     */
    private void waitForKey(boolean ignoreMode) {
        boolean waiting = true;
        while (waiting) {
            Graphics g = GameWorld.beginFrame();
            renderActors(g, false);
            if (g.stepFade(ignoreMode, 0)) {
                waiting = false;
            }
            GameWorld.limitFrameRate();
        }
    }

    /**
     * Returns a cached object for a name, either a Bitmap or an Animation, so callers must handle
     * both types.
     */
    public final Object loadResource(String name) {
        Object object = null;
        if (GameUtils.isNotBlank(name)) {
            // Screens up to 176 wide get static bitmaps. Wider screens get animated heads, unless
            // a battle has loaded its portraits; that case returns the Roles bitmap of the hero or of
            // the hero's partner (小唯 for partner 0, 龙女 for 1) and bypasses the pool. Pool slots
            // 0 to 2 hold a Bitmap or an Animation depending on width. Blank or unknown names give
            // null.
            if (Screen.getWidth() <= 176) {
                // Two names share each of slots 0 and 2, so both names in a pair get the same
                // object.
                if ("叶问天".equals(name) || "青年".equals(name)) {
                    if (pool[0] == null) {
                        pool[0] = Bitmap.load("/i_45.png");
                    }
                    object = pool[0];
                } else if ("小唯".equals(name)) {
                    if (pool[1] == null) {
                        pool[1] = Bitmap.load("/i_44.png");
                    }
                    object = pool[1];
                } else if ("龙女".equals(name) || "少女".equals(name)) {
                    if (pool[2] == null) {
                        pool[2] = Bitmap.load("/i_43.png");
                    }
                    object = pool[2];
                }
            } else if ("叶问天".equals(name) || "青年".equals(name)) {
                // When Roles.heroAvatar is set, the Roles bitmap is returned at once and the pool
                // is left alone.
                if (Roles.heroAvatar != null) {
                    if (Roles.heroHead == null) {
                        Roles.heroHead = Bitmap.load("/i_rolehead01.png");
                    }
                    return Roles.heroHead;
                }
                if (pool[0] == null) {
                    pool[0] = new Animation(new SpriteAnimation("/a_rolehead01", 0, true));
                }
                object = pool[0];
            } else if ("小唯".equals(name)) {
                // The Roles bitmap is used only when the player's partner number matches this
                // name; otherwise the pool slot is used.
                if (Roles.partnerAvatar != null && GameWorld.getPlayer().partner == 0) {
                    if (Roles.partnerHead == null) {
                        Roles.partnerHead = Bitmap.load("/i_rolehead02.png");
                    }
                    return Roles.partnerHead;
                }
                if (pool[1] == null) {
                    pool[1] = new Animation(new SpriteAnimation("/a_rolehead02", 0, true));
                }
                object = pool[1];
            } else if ("龙女".equals(name) || "少女".equals(name)) {
                if (Roles.partnerAvatar != null && GameWorld.getPlayer().partner == 1) {
                    if (Roles.partnerHead == null) {
                        Roles.partnerHead = Bitmap.load("/i_rolehead03.png");
                    }
                    return Roles.partnerHead;
                }
                if (pool[2] == null) {
                    pool[2] = new Animation(new SpriteAnimation("/a_rolehead03", 0, true));
                }
                object = pool[2];
            }
        }
        return object;
    }

    /**
     * Plays the glow at a world position and blocks until it finishes, drawing the actors under it
     * with the camera updated each frame.
     */
    private void playFlashAt(int x, int y) {
        if (glowSprite == null) {
            glowSprite = new Animation("/k_shanguang");
        }
        glowSprite.setPosition(x, y);
        glowSprite.setAnimation(0, true);
        while (!glowSprite.finished) {
            Graphics g = GameWorld.beginFrame();
            updateCamera(false);
            renderActors(g, true);
            glowSprite.draw(g, cameraX, cameraY);
            glowSprite.update();
            GameWorld.limitFrameRate();
        }
    }

    /**
     * Key *: the status screen, from its first tab.
     */
    private void openStatus() {
        Dialog.showStatus(0);
    }

    /**
     * Script command 17: the status screen on its skills tab.
     */
    private void openSkillMenu() {
        Dialog.showStatus(1);
    }

    /**
     * Script command 18: the shop.
     */
    private void openShop() {
        Dialog.showShop();
    }

    /**
     * The soft keys: 0 (left) opens the game menu (save, load, sound, title), 1 (right) the
     * status screen.
     */
    private void openSoftKeyMenu(int menu) {
        if (menu == 0) {
            Dialog.showGameMenu();
        } else {
            openStatus();
        }
    }

    /**
     * At most one key action runs per call: key 1024 takes priority, and while key 128 is down no
     * other key is checked. The tap test after them runs on every call.
     */
    protected final void onUpdate() {
        if (Screen.isKeyDown(1024)) {
            openStatus();
        } else if (!Screen.isKeyDown(128)) {
            if (Screen.isKeyPressed(64)) {
                GameWorld.getLogic();
                toggleDevourMode();
            } else if (Screen.isKeyDown(4096)) {
                openSoftKeyMenu(0);
            } else if (Screen.isKeyDown(8192)) {
                openSoftKeyMenu(1);
            }
        }
        GameWorld.getLogic();
        // The tap area exists only after paint has built one of the mode sprites, which needs
        // showSkillPanel; tunshiSprite is preferred for the size.
        Animation devourIcon = tunshiSprite != null ? tunshiSprite : tunshiFlashSprite;
        if (devourIcon != null) {
            // Same point as in paint, sized to the sprite's width and height.
            if (Screen.isTapped((Screen.getWidth() >> 1) - 9,
                    Screen.getHeight() - 23,
                    devourIcon.getSprite().getWidth(),
                    devourIcon.getSprite().getHeight())) {
                toggleDevourMode();
            }
        }
    }

    /**
     * qiSprite is dropped with the pool and rebuilt on the next toggle; the other sprites here are
     * kept.
     */
    public final void clearPool() {
        super.clearPool();
        qiSprite = null;
    }

    /**
     * Flips the mode first; then, only if skill 2 is unlocked, plays qiSprite at the lead actor
     * and blocks until it finishes. State 0 plays when the mode is now on and state 1 when it is
     * now off; a locked skill flips the mode with no animation.
     */
    private void toggleDevourMode() {
        GameWorld.getLogic().toggleDevourMode();
        SkillShop logic = GameWorld.getLogic();
        GameWorld.getLogic();
        if (logic.isUnlocked(2)) {
            boolean running = true;
            int direction = 1;
            if (GameWorld.getLogic().isDevourMode()) {
                direction = 0;
            }
            if (qiSprite == null) {
                qiSprite = new Animation("/k_juqi");
            }
            qiSprite.setPosition(getLeadActor().x, getLeadActor().y);
            qiSprite.setState(direction);
            while (running) {
                Graphics g = GameWorld.beginFrame();
                renderActors(g, false);
                qiSprite.draw(g, cameraX, cameraY);
                qiSprite.update();
                if (qiSprite.finished) {
                    running = false;
                }
                GameWorld.limitFrameRate();
            }
        }
    }

    /**
     * index 0, 1 and 2 map to the paths in reverse order, and only index 1 adds fades before and
     * after. The picture shows over scrolling text, then stays until OK is pressed.
     */
    private static void showCgPanel(int index, String text) {
        String[] paths = new String[]{"/cg3.png", "/cg2.png", "/cg1.png"};
        String path = paths[index];

        Bitmap image = Bitmap.load(path);
        boolean fadingOut = true;
        // For index 1 only, fades out over the actors first.
        while (fadingOut && index == 1) {
            Graphics g = GameWorld.beginFrame();
            GameWorld.getScene().renderActors(g, false);
            if (g.stepFade(true, 0)) {
                fadingOut = false;
            }
            GameWorld.limitFrameRate();
        }
        int centerX = Screen.getWidth() >> 1;
        int topOffset = 40;
        // Screens under 320 high put the picture 5 pixels from the top instead of 40.
        if (Screen.getHeight() < 320) {
            topOffset = 5;
        }
        int textTop = topOffset + image.getHeight() + 5;
        int textX = 10;
        int textWidth = Screen.getWidth() - textX * 2;
        // textX also serves as the side and bottom margin. On 240 by 320 with a 100-high picture:
        // textTop 145, width 220, height 165, and the text starts at y 310.
        int textMaxHeight = Screen.getHeight() - textTop - textX;
        String[] lines = GameUtils.wrapText(text, textWidth);
        boolean active = true;
        int currentTextY = textTop + textMaxHeight;
        boolean fadingIn = true;
        // Scroll the text upward inside a clip region below the picture
        while (active) {
            Graphics g = GameWorld.beginFrame();
            g.clear(0);
            g.drawImage(image, centerX, topOffset, 17);

            // Tested before the move, the loop ends once the block's bottom, currentTextY plus 21
            // per line, is above textTop; five lines in that layout end on frame 137.
            if (currentTextY + lines.length * 21 < textTop) {
                active = false;
            }
            // Text is clipped to the area under the picture, so lines scrolling up are hidden
            // before they reach it.
            int[] region = g.setClip(textX, textTop, textWidth, textMaxHeight);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], textX, currentTextY + 21 * i, 20, 0xFFFFFF);
            }
            g.restoreClip(region);
            g.drawImage(image, centerX, topOffset, 17);
            // The fade-in is stepped until it reports done and is then no longer called while the
            // text keeps scrolling.
            if (fadingIn && g.stepFade(false, 0)) {
                fadingIn = false;
            }
            currentTextY -= 2;
            GameWorld.limitFrameRate();
        }
        boolean waiting = true;
        while (waiting) {
            Graphics g = GameWorld.beginFrame();
            g.clear(0);
            g.drawImage(image, centerX, topOffset, 17);
            g.setColor(0xFFFFFF);
            g.drawSoftKeys(null, "返回");
            // Waits for the OK key, with the picture and a back soft key shown.
            if (Screen.isOkPressed()) {
                waiting = false;
            }
            GameWorld.limitFrameRate();
        }
        boolean fadingPicture = true;
        // For index 1, this loop fades the picture with stepFade(true, 0xFFFFFF), and the next
        // loop draws the scene with stepFade(false, 0xFFFFFF) until each reports done.
        while (fadingPicture && index == 1) {
            Graphics g = GameWorld.beginFrame();
            g.clear(0);
            g.drawImage(image, centerX, topOffset, 17);
            if (g.stepFade(true, 0xFFFFFF)) {
                fadingPicture = false;
            }
            GameWorld.limitFrameRate();
        }
        boolean fadingScene = true;
        while (fadingScene && index == 1) {
            Graphics g = GameWorld.beginFrame();
            GameWorld.getScene().renderActors(g, false);
            if (g.stepFade(false, 0xFFFFFF)) {
                fadingScene = false;
            }
            GameWorld.limitFrameRate();
        }
    }

    /**
     * Handles events whose first entry picks the type and whose later entries carry arguments;
     * unknown types are ignored.
     */
    public final void onEvent(int[] event) {
        switch (event[0]) {
            case 0:
                Dialog.slideBandsIn();
                break;
            case 1:
                Dialog.slideBandsOut();
                break;
            case 2: {
                int actorIndex = event[1];
                int sceneIndex = GameWorld.getScene().getSceneIndex();
                short level = Labels.encounterLevels[sceneIndex];
                int offset = 2;
                // The value is drawn from the scene's encounterLevels entry plus or minus 2, with a
                // lowest value of 1. An entry of 2 gives 1 to 4, and an entry of 10 gives 8 to 12.
                // A failed check sends the game back to the title.
                int min = Math.max(1, level - offset);
                // randomValue is passed to Roles.runBattle as its second argument, with stage -1.
                int max = level + offset;

                int randomValue = GameUtils.randomInt(min, max);

                if (Roles.runBattle(-1, randomValue, false)) {
                    // A win sets the actor's delay to 0 and deactivates it.
                    Animation actor = getActor(actorIndex);
                    actor.delayFrames = 0;
                    actor.active = false;
                } else {
                    GameWorld.resetToTitle();
                }
                break;
            }
            case 3: {
                int counterIndex = event[1];
                Counters.resetCounter(counterIndex);
                break;
            }
            case 4: {
                int spriteCount = 10;
                // The pool is built once: ten Animations sharing one SpriteAnimation, all marked
                // finished so every slot starts free.
                if (floatingSprites == null) {
                    floatingSprites = new Animation[spriteCount];

                    SpriteAnimation sharedSprite = new SpriteAnimation("/k_add1", 0, true);
                    for (int i = 0; i < floatingSprites.length; i++) {
                        floatingSprites[i] = new Animation();
                        floatingSprites[i].setSprite(sharedSprite);
                        floatingSprites[i].finished = true;
                    }
                }
                // Reuse the first idle sprite
                for (int i = 0; i < floatingSprites.length; i++) {
                    // The first free slot restarts 10 pixels above the lead actor; when all ten
                    // are busy, nothing is spawned.
                    if (floatingSprites[i].finished) {
                        floatingSprites[i].setAnimation(0, true);
                        floatingSprites[i].x = getLeadActor().x;
                        floatingSprites[i].y = getLeadActor().y - 10;
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
