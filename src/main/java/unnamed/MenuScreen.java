/*
 * A tutorial variant of the battle screen that replaces the first turn's planning with a five-step
 * walkthrough. Once the static tutorialShown flag is set, planTurn hands every later turn to the
 * parent class. Each step draws the full battle frame plus a tip panel built by drawTipPanel and
 * drawBorder. It waits until the key listed for that step in keyParams is entered, and logs the
 * result in a scrolling message area. The keys accepted across the steps become chosenActions,
 * from which the skill arrays used by the rest of the turn are derived.
 */
package unnamed;

public final class MenuScreen extends Roles {
  /**
   * Static, so the tutorial runs only once across all instances until the flag is reset.
   */
  public static boolean tutorialShown;
  private int[][] panelAnchors;
  private int[] iconIndex;
  private int[][] keyParams;
  /**
   * Key masks in slot order; slot k is accepted only if keyMasks[k] equals the step's keyParams
   * entry at index k.
   */
  private static int[] keyMasks;
  private Bitmap iconBack;
  private Bitmap iconFront;
  private Bitmap glowImage;
  private Animation cursor;
  /**
   * Edge colors in top, right, bottom, left order for drawBorder; -1 leaves that edge undrawn.
   */
  private int[] outerColors = { 0, 0, -1, 0 };
  private int[] innerColors = { 12960707, 12960707, -1, 12960707 };
  /**
   * Vertical text offset in pixels inside the 70-pixel clip; it counts down while long text
   * scrolls.
   */
  private int textScroll = 0;
  /**
   * The last text wrapped, so cachedLines is rebuilt only when the tip text changes.
   */
  private String cachedText = null;
  private String[] cachedLines;

  static {
    MenuScreen.tutorialShown = false;
    MenuScreen.keyMasks = new int[] {
        128, 1, 16, 8, 256, 4, 64, 2, 32,
    };
  }

  /**
   * Each entry of panelAnchors, iconIndex and keyParams belongs to one tutorial step.
   * panelAnchors holds the panel anchor, whose y depends on screen height. keyParams holds the
   * key mask expected per slot, and -1 never matches.
   */
  public MenuScreen(final int stageId, final int level, final boolean canRetreat) {
    super(stageId, level, canRetreat);
    this.panelAnchors = new int[][] {
        { 12, 180 }, { 12, 180 }, { 12, 180 }, { 36, 180 }, { 60, 180 }
    };
    this.iconIndex = new int[] { 0, 0, 0, 1, 2 };
    this.keyParams = new int[][] { { 128 }, { 128 }, { 128 }, { -1, 1 }, { -1, -1, 16 } };
    // Smaller screens move every panel anchor up so the 80-pixel box stays on screen.
    if (Screen.getHeight() <= 208) {
      this.panelAnchors = new int[][] {
          { 12, 134 }, { 12, 134 }, { 12, 134 }, { 36, 134 }, { 60, 134 }
      };
      return;
    }
    if (Screen.getHeight() <= 240) {
      this.panelAnchors = new int[][] {
          { 12, 100 }, { 12, 100 }, { 12, 100 }, { 36, 100 }, { 60, 100 }
      };
      return;
    }
    this.panelAnchors = new int[][] {
        { 12, 180 }, { 12, 180 }, { 12, 180 }, { 36, 180 }, { 60, 180 }
    };
  }

  public final void initBattle() {
    super.initBattle();
    this.iconBack = Bitmap.load("/k_71.png");
    this.iconFront = Bitmap.load("/k_70.png");
    // A 32x32 tile later spread with drawTiled to shade the panel body and its tail.
    this.glowImage = Bitmap.createTranslucent(32, 32, 16777215, 50);
    this.cursor = new Animation(new SpriteAnimation("/k_72", 0, true));
    this.cursor.setState(0);
  }

  /**
   * Draws a rectangle outline whose corners are cut back by `cut` pixels on each edge. Any
   * negative color skips its edge, so callers can leave one side open.
   */
  private static void drawBorder(final Graphics graphics, final int cut, final int x, final int y, final int width, final int height, final int[] colors) {
    final int right = width - 1;
    final int bottom = height - 1;
    if (colors[0] >= 0) {
      graphics.drawLine(x + cut, y, x + right - cut, y, colors[0]);
    }
    if (colors[1] >= 0) {
      graphics.drawLine(x + right, y + cut, x + right, y + bottom - cut, colors[1]);
    }
    if (colors[2] >= 0) {
      graphics.drawLine(x + right - cut, y + bottom, x + cut, y + bottom, colors[2]);
    }
    if (colors[3] >= 0) {
      graphics.drawLine(x, y + bottom - cut, x, y + cut, colors[3]);
    }
  }

  private void drawTipPanel(final Graphics graphics, final int index) {
    final int x = this.panelAnchors[index][0];
    final int y = this.panelAnchors[index][1];
    final int boxX = x - 10;
    // The 80-pixel box ends at y - 23, just above the tail that runs down toward the anchor.
    final int boxY = y - 22 - 80;
    drawBorder(graphics, 7, boxX, boxY, 130, 80, this.outerColors);
    drawBorder(graphics, 6, boxX + 1, boxY + 1, 128, 78, this.innerColors);
    // With the bottom border skipped, these two segments redraw the bottom edge and leave an
    // opening from x to x + 7 for the tail.
    graphics.drawLine(x - 3, y - 23, x, y - 23, this.outerColors[0]);
    graphics.drawLine(x - 3, y - 24, x, y - 24, this.innerColors[0]);
    graphics.drawLine(x + 7, y - 23, x + 112, y - 23, this.outerColors[0]);
    graphics.drawLine(x + 7, y - 24, x + 112, y - 24, this.innerColors[0]);
    graphics.drawTiled(this.glowImage, boxX + 2, boxY + 2, 126, 76);
    graphics.drawTiled(this.glowImage, x + 2, y - 24, 5, 7);
    graphics.drawTiled(this.glowImage, x + 2, y - 17, 3, 11);
    graphics.drawTiled(this.iconBack, boxX, boxY, 130, 80);
    graphics.drawImage(this.iconFront, x, y, 36);
    // tutorial text, scrolled upwards when it does not fit in four lines
    final String text = GameText.tutorialTexts[index];
    if (text != null) {
      final int textX = x - 10 + 10;
      final int textY = y - 22 - 70 - 5;
      // Either test can trigger a re-wrap: a new String object or different contents.
      if (this.cachedText != text || !this.cachedText.equals(text)) {
        this.cachedText = text;
        this.cachedLines = GameUtils.wrapText(text, 110);
        // Up to four 21-pixel lines fit the 70-pixel area; longer text starts below the area and
        // scrolls up.
        if (this.cachedLines.length > 4) {
          this.textScroll = 70;
        } else {
          this.textScroll = 0;
        }
      }
      final int[] clip = graphics.setClip(textX, textY, 110, 70);
      for (int i = 0; i < this.cachedLines.length; i++) {
        final int lineY = this.textScroll + i * 21;
        // Lines partly inside the clip are still drawn; the rest are skipped.
        if (lineY >= -21 && lineY <= 70) {
          graphics.drawString(this.cachedLines[i], textX, textY + lineY, 20, 0);
        }
      }
      graphics.restoreClip(clip);
      if (this.cachedLines.length > 4) {
        this.textScroll -= 2;
        // Restarts once the last line has moved fully above the top. With 6 lines (126 pixels)
        // that happens when textScroll falls below -125, about 98 frames after starting at 70.
        if (this.textScroll + this.cachedLines.length * 21 - 1 < 0) {
          this.textScroll = 70;
        }
      }
    }
    this.cursor.setState(this.iconIndex[index]);
    // The cursor sits 5 pixels inside the bottom-right corner of the box and advances one frame
    // per draw.
    this.cursor.drawAt(graphics, boxX + 130 - 5, boxY + 80 - 5);
    this.cursor.update();
  }

  public final void planTurn() {
    if (MenuScreen.tutorialShown) {
      super.planTurn();
      return;
    }
    // Each tutorial step needs its expected key. For example, at step 3 keyParams is {-1, 1}, so
    // slot 0 (mask 128) fails against -1 and gets the error text, while slot 1 (mask 1) matches.
    this.playRecovery();
    final String validationMsg = this.validateSkills();
    final boolean[] available = this.getAvailableSkills(null);
    final String[] messages = {
        this.getSkillBlockReason(0), this.getSkillBlockReason(1), this.getSkillBlockReason(2),
        this.getSkillBlockReason(3), this.getSkillBlockReason(4), this.getSkillBlockReason(5),
        this.getSkillBlockReason(6), null, null
    };
    final int[] sequence = {
        -1, -1, -1, -1, -1, -1
    };
    Heroine hero = this.hero;
    final Roles roles = this;
    int skillCount = 0;

    final String[] logLines = new String[20];
    final int[] logOffsets = new int[20];
    final int[] logColors = new int[20];
    int lineIndex = 0;
    final StringBuffer sb = new StringBuffer();
    int color = 0;
    int mp = hero.mp;
    int logWidth = 143;
    int logHeight = 47;
    if (Screen.getHeight() <= 208) {
      logWidth = 98;
      logHeight = 40;
    } else if (Screen.getHeight() <= 240) {
      logWidth = 136;
      logHeight = 66;
    }
    boolean specialUsed = false;
    // A working copy of the skill-ready flags, so the tutorial can clear them without touching the
    // originals.
    final boolean[] readyFlags = Dialog.copySkillFlags();
    int[] lastCast = null;
    for (int step = 0; step < this.keyParams.length; ++step) {
      final int[] expectedKeys = this.keyParams[step];
      boolean waiting = true;
      int frames = 4;
      // run frames until the expected key is entered, then a few more
      while (waiting || frames-- > 0) {
        final Graphics graphics = GameWorld.beginFrame();
        roles.drawBackdrop(graphics);
        roles.drawActors(graphics);
        roles.drawEffects(graphics);
        roles.drawFlash(graphics);
        roles.drawHUD(graphics, false);
        int selected = MenuRenderer.drawSkillSlotsWithSelection(graphics, hero, available, sequence, readyFlags, lastCast);
        // The cast marker is passed to the renderer for one frame only.
        lastCast = null;
        MenuRenderer.drawLogLines(graphics, logLines, logOffsets, logColors, logWidth, logHeight);
        roles.drawFrame(graphics, mp);
        this.drawTipPanel(graphics, step);
        for (int key = 0; key < MenuScreen.keyMasks.length; ++key) {
          if (waiting && (Screen.isKeyPressed(MenuScreen.keyMasks[key]) || selected == key)) {
            // Slots beyond the step's list, or whose mask differs from the entry at the same
            // index, log the error text in red.
            if (key >= expectedKeys.length || MenuScreen.keyMasks[key] != expectedKeys[key]) {
              sb.append("请按教程输入指令");
              color = 16711680;
              break;
            }
            if (key > 6 || hero.hasCompanion(roles.getSkillTable()[key])) {
              final Collision skill = new Collision(roles.getSkillTable()[key], 0);
              if (!available[key] && key == 6) {
                color = 16711680;
                sb.append(messages[6]);
                break;
              }
              if (key == 6 && specialUsed) {
                break;
              }
              if (!available[key]) {
                color = 16711680;
                sb.append(messages[key]);
                break;
              }
              // Without the ready flag or with no MP left, the step stays waiting.
              if (readyFlags[key] && mp > 0) {
                if (key == 6) {
                  specialUsed = true;
                }
                // Slot 0 keeps its flag, so the first three steps can each press it again.
                if (key != 0) {
                  readyFlags[key] = false;
                }
                lastCast = new int[] {
                    key, skillCount, 0
                };
                sequence[skillCount++] = key;
                sb.append(skill.name);
                color = 65535;
                sb.append("消耗");
                sb.append(skill.cost);
                mp -= skill.cost;
                waiting = false;
              }
              break;
            }
          }
        }
        if (sb.length() > 0) {
          final String[] wrapped = TextUtil.wrapColoredText(sb.toString(), logWidth - 10);
          int lineNo = 0;
          // New lines go only into empty ring slots, so when all 20 are in use the extra wrapped
          // lines are dropped.
          while (lineNo < wrapped.length && logLines[lineIndex] == null) {
            logLines[lineIndex] = wrapped[lineNo];
            logColors[lineIndex] = color;
            if (lineIndex == 0) {
              // Each line is placed 20 pixels below the previous slot; slot 0 follows the last
              // slot because the buffer wraps.
              logOffsets[lineIndex] = logOffsets[logLines.length - 1] + 20;
            } else {
              logOffsets[lineIndex] = logOffsets[lineIndex - 1] + 20;
            }
            logOffsets[lineIndex] = ((logOffsets[lineIndex] < 0) ? 0 : logOffsets[lineIndex]);
            lineIndex++;
            lineIndex = GameUtils.wrapIndex(lineIndex, 0, logLines.length - 1);
            ++lineNo;
          }
          sb.delete(0, sb.length());
        }
        for (int line = 0; line < logLines.length; ++line) {
          // Lines scroll up 3 pixels per frame and are freed once above -logHeight - 25, e.g. -72
          // when logHeight is 47.
          if (logOffsets[line] < -logHeight - 25) {
            logLines[line] = null;
            logOffsets[line] = 0;
          } else {
            logOffsets[line] -= 3;
          }
        }
        if (waiting) {
          frames = 4;
        }
        GameWorld.limitFrameRate();
      }
    }
    // Later turns skip the tutorial and use the parent's planning.
    MenuScreen.tutorialShown = true;
    if (sequence != null) {
      this.chosenActions = sequence;
    }
    else if (validationMsg != null) {
      final int fillCount = Math.min(this.hero.mp / new Collision(0, 0).cost + 1, sequence.length);
      for (int i = 0; i < fillCount; ++i) {
        sequence[i] = 0;
      }
      this.chosenActions = sequence;
    }
    // The derived arrays are built from chosenActions, so this must follow its assignment.
    this.chosenSkills = this.buildSkillSlots(this.chosenActions, this.getSkillTable());
    this.skillOrder = this.mapSkillIndices(this.chosenActions, this.chosenSkills);
    this.usableSkills = Roles.filterByIndex(this.chosenActions, Dialog.approachFlags);
    // Taller screens get a longer message timer, 40 against 10.
    if (Screen.getHeight() >= 320) {
      this.messageTimer = 40;
    }
    else {
      this.messageTimer = 10;
    }
  }
}
