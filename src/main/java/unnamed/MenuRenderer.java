/*
 * Draws the game's menu panels, battle HUD, dialogs and loading screen, keeping all its state in
 * static fields. Loader methods fill the static images and release methods null them again, so the
 * matching load must run before any drawing that uses those images: loadImages for title bars, the
 * speech panel and the number font, loadButtonImages for the tabbed panels and the sliding cursor,
 * and loadHeaderImages and loadAllImages for the HUD. Panel methods wrap their drawing in
 * beginLayout and endLayout, which place a fixed 176x208 layout at the screen centre. The focus
 * methods set a cursor target that updateCursor moves toward and draws on each call. The two text
 * boxes keep wrapped lines and a scroll position between calls.
 */
package unnamed;

public final class MenuRenderer {
	private static int[] shadowColors;
	private static int[] warningColors;
	/**
	 * Index 0 is the main text colour; index 1 is drawn one pixel down and right under text as a
	 * shadow in drawSpeechPanel and drawChoiceList.
	 */
	public static final int[] labelColors;
	private static int[] frameColors;
	private static int[] panelColors;
	private static int[] buttonColors;
	private static int[] selectedButtonColors;
	private static int[] idleButtonColors;
	private static int[] dialogColors;
	private static int[] barColors;
	public static final int[] digitSpacing;
	public static Bitmap numberFont;
	private static int[] smallFontSpacing;
	private static Bitmap smallFont;
	private static int[] wideFontSpacing;
	private static Bitmap altFont;
	private static Bitmap highlightFont;
	private static Bitmap titleBackground;
	private static Bitmap smallButtonImage;
	private static Bitmap buttonHalfImage;
	public static Bitmap shadowTile;
	/**
	 * Two edge-colour rows for drawEdges, built in the static block from frameColors: row 0 goes
	 * on the two outer tab borders, row 1 on the inner one.
	 */
	private static int[][] buttonColorGrid;
	private static int lastThumbOffset;
	/**
	 * listScrollOffset, lastListText and listLines belong to drawListBox. One set is shared by
	 * every panel that calls it, so switching text restarts the scroll.
	 */
	private static int listScrollOffset;
	private static String lastListText;
	private static String[] listLines;
	/**
	 * textScrollOffset, lastText and textLines are drawTextBox's own copy of the same cache.
	 */
	private static int textScrollOffset;
	private static String lastText;
	private static String[] textLines;
	private static Bitmap sideBannerImage;
	private static Bitmap sectionTitleImage;
	private static Bitmap cellBackground;
	private static Bitmap dialogButtonImage;
	private static Bitmap panelBackground;
	private static Bitmap infoFrame;
	private static Bitmap headerBar;
	private static Bitmap tabIcon;
	private static Bitmap itemIconSheet;
	private static Bitmap selectedMarker;
	private static Animation selectList;
	private static Bitmap tabInactive;
	private static Bitmap tabActive;
	private static Bitmap slotFrame;
	private static Bitmap barBackground;
	private static Bitmap slotIcon;
	private static Bitmap starImage;
	private static Bitmap pageArrow;
	private static Bitmap iconBar;
	private static Bitmap cardFrame;
	private static Bitmap gaugeBar;
	private static Bitmap gaugeFill;
	private static Bitmap separatorImage;
	private static Bitmap skillIcon;
	private static Bitmap skillIconAlt;
	private static Bitmap countIcon;
	private static Bitmap amountBadge;
	private static Bitmap amountIcon;
	private static Bitmap emptySlotImage;
	private static Bitmap supplyIcon;
	private static Bitmap supplyIconAlt;
	private static Bitmap loadingImage;
	private static Bitmap[] scrollButtons;
	/**
	 * currentX and currentY are where the selection cursor is drawn, targetX and targetY where it
	 * is heading, and speedX and speedY the step per updateCursor call. moveCursorTo writes them
	 * and updateCursor consumes them.
	 */
	private static int currentX;
	private static int currentY;
	private static int targetX;
	private static int targetY;
	private static int speedX;
	private static int speedY;
	private static int[] savedTranslation;
	public static Bitmap topBarImage;
	public static Bitmap bottomBarImage;
	private static int[] countFontSpacing;
	private static int[] amountFontSpacing;
	private static int[] gaugeGradient;
	/**
	 * Set by drawEnemyBar to the enemy bar width minus 4. The starting 169 is what that gives on a
	 * 240-wide screen (173 - 4). drawMenu declares a local of the same name and does not touch
	 * this field.
	 */
	public static int panelWidth;

	/**
	 * Creates the images read by drawTitleBar, drawSpeechPanel, drawStatsGrid and drawBackground,
	 * plus numberFont, which loadAllImages also loads. The gradient and translucent images are
	 * built in code rather than read from files.
	 */
	public static void loadImages() {
		titleBackground = Bitmap.load("/k_99.png");
		smallButtonImage = Bitmap.createGradient(32, 60, 16772790, 14069604);
		buttonHalfImage = Bitmap.createGradient(32, 26, 16772790, 14069604);
		shadowTile = Bitmap.createTranslucent(32, 32, 0, 30);
		numberFont = Bitmap.load("/i_24.png");
	}

	/**
	 * Draws a border three rings deep, each ring one pixel inside the last: two rings in
	 * frameColors[0] and one in frameColors[1], then fills the rest with frameColors[2]. With w =
	 * 20 the fill is 14 wide.
	 */
	private static void drawRaisedFrame(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h, 1, frameColors[0]);
		g.drawRect(x + 1, y + 1, w - 2, h - 2, frameColors[0]);
		g.drawRect(x + 2, y + 2, w - 4, h - 4, frameColors[1]);
		g.fillSolidRect(x + 3, y + 3, w - 6, h - 6, frameColors[2]);
	}

	/**
	 * Draws two rings and a fill from colors[0], colors[1] and colors[2], so colors needs three
	 * entries. panelColors and the shop button colour sets are passed here.
	 */
	private static void drawPanelFrame(Graphics g, int x, int y, int w, int h, int[] colors) {
		g.drawRect(x, y, w, h, colors[0]);
		g.drawRect(x + 1, y + 1, w - 2, h - 2, colors[1]);
		g.fillSolidRect(x + 2, y + 2, w - 4, h - 4, colors[2]);
	}

	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		drawRaisedFrame(g, x, y, w, h);
	}

	/**
	 * The fill is drawn first so that the outline stays on top of it.
	 */
	private static void drawSelectedFrame(Graphics g, int x, int y, int w, int h) {
		g.fillSolidRect(x, y, w, h, 15120485);
		g.drawRect(x, y, w, h, 1, 10975288);
	}

	/**
	 * Draws a 165-wide box with two soft-key labels. It returns 1 when the bottom-left 30x30
	 * corner is tapped, 0 for the bottom-right corner and -1 otherwise, so callers check the
	 * result on every call.
	 */
	public static int showConfirmDialog(Graphics g, String[] lines, int unused_a, int unused_b) {
		int lineHeight = Screen.getGraphics().getFont().getHeight();
		int rowHeight = lineHeight + 4;
		// The height is 36 pixels above the text rows, one row of font height + 4 per line, and 20
		// below. With a 12-pixel font and 2 lines it is 36 + 32 + 20 = 88.
		int panelHeight = 36 + lines.length * rowHeight + 20;
		// Subtraction binds tighter than >>, so this is (width - 165) / 2, which is 37 on a
		// 240-wide screen.
		int x0 = Screen.getWidth() - 165 >> 1;
		int y0 = (Screen.getHeight() - panelHeight >> 1) - 10;
		int textY = y0 + 18;
		int textX = x0 + 5;
		drawFrame(g, x0, y0, 165, panelHeight);
		g.setColor(labelColors[0]);
		// A single line is centred on the box midpoint x0 + 82. Longer messages are drawn
		// left-aligned, 5 pixels in.
		boolean centerAll = lines.length == 1;
		for (int i = 0; i < lines.length; i++) {
			if (!centerAll) {
				g.drawString(lines[i], textX, textY + i * rowHeight, 20);
			} else {
				g.drawString(lines[i], x0 + 82, textY + i * rowHeight, 17);
			}
		}
		g.drawSoftKeys("\u662f", "\u5426", x0, y0, 165, panelHeight, 8);
		// The graphics translation is added to the box corners so that the hit squares line up
		// with where the translated box appears.
		if (Screen.isTapped(x0 + g.getTranslateX(), y0 + panelHeight - 30 + g.getTranslateY(), 30, 30)) {
			return 1;
		}
		if (Screen.isTapped(x0 + 165 - 30 + g.getTranslateX(), y0 + panelHeight - 30 + g.getTranslateY(), 30, 30)) {
			return 0;
		}
		return -1;
	}

	/**
	 * Draws a fixed 20-pixel-tall button: a border in colors[0], inner edges in colors[1], a
	 * 10-row upper band in colors[2] and a 6-row lower band in colors[3]. colors needs four
	 * entries, as the selected and idle button sets have.
	 */
	private static void drawButtonFrame(Graphics g, int x, int y, int w, int h, int[] colors, boolean pressed) {
		g.drawRect(x, y, w, 20, 1, colors[0]);
		g.drawEdges(x + 1, y + 1, w - 2, 18, new int[]{colors[1], -1, colors[1], colors[1]});
		g.fillSolidRect(x + 2, y + 2, w - 3, 10, colors[2]);
		g.fillSolidRect(x + 2, y + 10 + 2, w - 3, 6, colors[3]);
	}

	/**
	 * Outlines a cell in red and marks the inside of each corner with a single dot. It is used for
	 * the selected item or slot.
	 */
	private static void drawCornerFrame(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h, 1, 0xFF0000);
		g.drawDot(x + 1, y + 1);
		g.drawDot(x + w - 1, y + 1);
		g.drawDot(x + 1, y + h - 1);
		g.drawDot(x + w - 1, y + h - 1);
	}

	/**
	 * scrollImages[0] is the end cap, drawn at the top and again flipped at the bottom. [1] is
	 * tiled down the track between the caps, and [2] is the thumb. The thumb moves in a range 2
	 * pixels inside each end of the track.
	 */
	private static void drawScrollBar(Graphics g, Bitmap[] scrollImages, int x, int y, int totalHeight, int pos, int max) {
		int trackTop = y + scrollImages[0].getHeight();
		int trackHeight = totalHeight - (scrollImages[0].getHeight() << 1);
		int thumbTrackTop = trackTop + 2;
		int thumbTrackHeight = trackHeight - 4;
		g.drawImageFlipped(scrollImages[0], false, false, x, y, 20);
		g.drawImageFlipped(scrollImages[0], false, true, x, y + totalHeight, 36);
		g.drawTiled(scrollImages[1], x, trackTop, scrollImages[0].getWidth(), trackHeight);
		// With totalHeight 54 and a cap 8 pixels tall, the thumb range is 54 - 16 - 4 = 34 pixels,
		// so pos 3 of max 6 gives 17. max must not be zero, or the division throws
		// ArithmeticException.
		int thumbOffset = pos * thumbTrackHeight / max;
		// The thumb eases toward its new spot instead of jumping there. When lastThumbOffset holds
		// Integer.MIN_VALUE, the thumb takes the raw offset. Otherwise it moves halfway each
		// frame, rounded toward the target: from 10 toward 30 it shows 20, then 25. lastThumbOffset
		// is shared by every scroll bar drawn through here.
		if (lastThumbOffset == Integer.MIN_VALUE) {
			lastThumbOffset = thumbOffset;
		} else if (lastThumbOffset != thumbOffset) {
			thumbOffset = lastThumbOffset = thumbOffset + lastThumbOffset + (thumbOffset > lastThumbOffset ? 1 : 0) >> 1;
		}
		g.drawImageFlipped(scrollImages[2], false, false, x, thumbTrackTop + thumbOffset, 6);
	}

	/**
	 * Draws a 26-pixel-tall bar. A block offset one pixel down and right acts as its shadow, then
	 * come two border rings, then buttonHalfImage tiled inside, so loadImages must have run first.
	 */
	private static void drawTitleBar(Graphics g, int x, int y, int w) {
		g.fillRect(x + 1, y + 1, w, 26, 1, 0x777777);
		g.drawRect(x, y, w, 26, 1, frameColors[0]);
		g.drawRect(x + 1, y + 1, w - 2, 24, frameColors[1]);
		g.drawTiled(buttonHalfImage, x + 2, y + 2, w - 4, 22);
	}

	/**
	 * Draws a 60-pixel strip along the bottom of the screen, with a title tab holding header just
	 * above it. Each item gets its own 24-pixel row, revealed by its clip width.
	 */
	public static void drawSpeechPanel(Graphics g, String header, String[] items, int color, int unused, int[] clipWidths) {
		int baseY = Screen.getHeight() - 60;
		int boxWidth = 80;
		int boxY = baseY - 5 - 26;
		int textBase = baseY + 8;
		// Headers longer than 4 characters widen the tab from 80 to 90 pixels.
		if (header.length() > 4) boxWidth += 10;
		g.drawRect(0, baseY, Screen.getWidth(), 60, 1, frameColors[0]);
		g.drawRect(1, baseY + 1, Screen.getWidth() - 2, 58, frameColors[1]);
		g.drawTiled(smallButtonImage, 2, baseY + 2, Screen.getWidth() - 4, 56);
		drawTitleBar(g, 0, boxY, boxWidth);
		g.setColor(color);
		for (int i = 0; i < items.length; i++) {
			// A null item is skipped but keeps its row, so later items do not move up.
			if (items[i] == null) continue;
			// clipWidths[i] is the clip width for item i, so growing values reveal the text left to
			// right. clipWidths must be at least as long as items.
			int[] clip = g.setClip(18, textBase + i * 24, clipWidths[i], 20);
			TextUtil.drawText(g, items[i], 18, textBase + i * 24 + 10, 6);
			g.restoreClip(clip);
		}
		int anchor = 3;
		int headerY = boxY + 13;
		// The header is drawn twice: first one pixel down and right in labelColors[1], then in
		// place in labelColors[0], which gives it a shadow.
		g.drawString(header, (boxWidth >> 1) + 1, headerY + 1, anchor, labelColors[1]);
		g.drawString(header, boxWidth >> 1, headerY, anchor, labelColors[0]);
	}

	/**
	 * Draws a title bar across the middle of the screen, 25 pixels in from each side.
	 */
	public static void drawHeaderPanel(Graphics g, String text, int textColor, int maxWidth, int unused) {
		int boxHeight = 26;
		// The bar sits 12 pixels above centre. On a 208-tall screen boxY = 104 - 13 - 12 = 79, and
		// the text is centred at 92.
		int boxY = (Screen.getHeight() >> 1) - (boxHeight >> 1) - 12;
		int textY = boxY + 13;
		drawTitleBar(g, 25, boxY, Screen.getWidth() - 50);
		g.setColor(textColor);
		// maxWidth is the width of the text, and halving the spare width centres it: (240 - 100)
		// >> 1 = 70.
		int textX = (Screen.getWidth() - maxWidth) >> 1;
		TextUtil.drawText(g, text, textX, textY, 6);
	}

	/**
	 * When fullScreen is false, the bar is placed in the 176x208 layout area translated by
	 * beginLayout. Otherwise it uses the real screen size.
	 */
	public static void drawCenteredMessage(Graphics g, String text, int textColor, boolean fullScreen) {
		int bgWidth = fullScreen ? Screen.getWidth() : 176;
		int bgHeight = fullScreen ? Screen.getHeight() : 208;
		if (!fullScreen) {
			beginLayout(g);
		}
		int barHeight = 26;
		// On the 208-tall layout the bar starts at 91 and the text is centred at 104, the middle.
		int barY = (bgHeight - barHeight) >> 1;
		int textY = barY + (barHeight >> 1);
		drawTitleBar(g, 14, barY, bgWidth - 28);
		g.setColor(textColor);
		g.drawString(text, bgWidth >> 1, textY, 3);
		if (!fullScreen) {
			endLayout(g);
		}
	}

	/**
	 * Draws the menu with no header and no highlighted item, passing on items, selectedIndex and
	 * hasFooter.
	 */
	public static void drawMenuPanel(Graphics g, String footer, String[] items, int selectedIndex, boolean hasFooter) {
		drawMenu(g, null, items, selectedIndex, hasFooter, false, -1);
	}

	/**
	 * Sizes the box to its content, centres it and draws a 20-pixel button for each non-blank
	 * item. hasFooter chooses a 110- or 70-pixel box, and also whether the box is centred on the
	 * real screen or in the 176x208 layout area. A header wider than that widens the box to its
	 * text width + 18.
	 */
	public static void drawMenu(Graphics g, String header, String[] items, int selectedIndex, boolean hasFooter, boolean unused, int highlightIndex) {
		int baseWidth = 100;
		if (!hasFooter) {
			baseWidth = 60;
		}
		int panelWidth = baseWidth + 10;
		if (GameUtils.isNotBlank(header)) {
			int textWidth = g.getFont().measureText(header);
			if (textWidth > panelWidth) {
				panelWidth = textWidth + 10 + 8;
			}
		}
		// The height is 46 with a header or 5 without, plus 21 per non-blank item less one, plus 5
		// more. A header with 3 items gives 46 + 63 - 1 + 5 = 113.
		int panelHeight = 0;
		boolean hasHeader;
		if (!GameUtils.isBlank(header)) {
			panelHeight += 36;
			panelHeight += 10;
			hasHeader = true;
		} else {
			panelHeight += 5;
			hasHeader = false;
		}
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (!GameUtils.isBlank(items[i])) {
					panelHeight += 21;
				}
			}
			panelHeight--;
		}
		panelHeight += 5;

		int screenW = 176;
		int screenH = 208;
		// beginLayout is not called here, so the layout-area position is relative to whatever
		// translation the caller has set.
		int panelX = screenW - panelWidth >> 1;
		int panelY = screenH - panelHeight >> 1;
		if (hasFooter) {
			panelX = Screen.getWidth() - panelWidth >> 1;
			panelY = Screen.getHeight() - panelHeight >> 1;
		}
		// A box taller than the area would start above the top, so it is moved to y = 1 instead.
		if (panelY < 0) panelY = 1;

		int headerX = panelX;
		int headerY = panelY + 5;
		int itemX = panelX + 5;
		int itemWidth = panelWidth - 10;
		int itemY = hasHeader ? panelY + 5 + 31 : panelY + 5;

		g.fillSolidRect(panelX, panelY, panelWidth, panelHeight, dialogColors[2]);
		g.drawRect(panelX, panelY, panelWidth, panelHeight, dialogColors[0]);
		g.drawRect(panelX + 1, panelY + 1, panelWidth - 2, panelHeight - 2, dialogColors[1]);

		if (!GameUtils.isBlank(header)) {
			g.drawStringBox(header, headerX, headerY, panelWidth, 30, warningColors);
		}

		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				// Items are placed at itemY + i * 21, so each blank item pulls itemY back 21 to
				// close its gap. For A, blank, B, the B row lands at itemY + 21, right under A.
				if (GameUtils.isBlank(items[i])) {
					itemY -= 21;
					continue;
				}
				// The selected item gets selectedButtonColors. highlightIndex only changes the
				// text colour, so one item can be both selected and highlighted.
				if (i != selectedIndex) {
					drawButtonFrame(g, itemX, itemY + i * 21, itemWidth, 20, idleButtonColors, false);
					if (i == highlightIndex) {
						g.drawStringBox(items[i], itemX, itemY + i * 21, itemWidth, 20, 0xFFFF);
					} else {
						g.drawStringBox(items[i], itemX, itemY + i * 21, itemWidth, 20, 0xFFFFFF);
					}
				} else {
					drawButtonFrame(g, itemX, itemY + i * 21, itemWidth, 20, selectedButtonColors, false);
					if (i == highlightIndex) {
						g.drawStringBox(items[i], itemX, itemY + i * 21, itemWidth, 20, 0xFFFF);
					} else {
						g.drawStringBox(items[i], itemX, itemY + i * 21, itemWidth, 20, 0xFFFFFF);
					}
				}
			}
		}
	}

	/**
	 * Draws text with highlightFont and wideFontSpacing at anchor 3, the anchor this class uses
	 * for points at a box's centre. Both fonts come from loadAllImages.
	 */
	public static void drawHighlightText(Graphics g, String text, int x, int y, int unused) {
		g.drawBitmapText(highlightFont, text, wideFontSpacing, x, y, 3);
	}

	public static void drawNormalText(Graphics g, String text, int x, int y, int unused) {
		g.drawBitmapText(altFont, text, wideFontSpacing, x, y, 3);
	}

	/**
	 * Draws value in decimal with numberFont, which loadImages or loadAllImages must have loaded.
	 */
	private static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		g.drawBitmapText(numberFont, Integer.toString(value), digitSpacing, x, y, anchor);
	}

	/**
	 * Draws wrapped text in a fixed box 132 wide and 81 tall at (22, 105) in layout coordinates.
	 * More than 4 lines makes the text scroll upward 2 pixels per call and start again from the
	 * bottom.
	 */
	private static void drawListBox(Graphics g, String text) {
		if (text == null) return;
		// The != test compares references, so the text is rewrapped and the scroll restarted
		// whenever a different String object arrives, even one with equal contents. Passing the
		// same object on each call keeps the scroll going.
		if (lastListText != text || !lastListText.equals(text)) {
			lastListText = text;
			listLines = GameUtils.wrapText(text, 22 * 6);
			if (listLines.length > 4) {
				listScrollOffset = 3 * 27;
			} else {
				listScrollOffset = 0;
			}
		}
		int[] clip = g.setClip(22, 105, 22 * 6, 3 * 27);
		for (int i = 0; i < listLines.length; i++) {
			int lineY = listScrollOffset + i * 21;
			// Rows are 21 pixels apart, and lines lying wholly above or below the clip are
			// skipped.
			if (lineY < -21 || lineY > 3 * 27) continue;
			g.drawString(listLines[i], 22, lineY + 105, 20, labelColors[0]);
		}
		g.restoreClip(clip);
		if (listLines.length > 4) {
			listScrollOffset -= 2;
			// Wraps around once the last line has left the top, that is when the offset drops
			// below -125 with 6 lines. Starting from 81, that happens on the 104th call (81 - 208
			// = -127).
			if (listScrollOffset + (listLines.length * 21) - 1 < 0) {
				listScrollOffset = 3 * 27;
			}
		}
	}

	/**
	 * Draws a scrolling text box next to a cell of a 4-column grid: below the cell's row for rows
	 * 0 to 2, and above it for later rows. It opens and closes its own layout.
	 */
	public static void drawTextBox(Graphics g, String text, int selectedIndex) {
		if (text == null) return;
		int boxHeight = 64;
		int boxWidth = 22 * 6;
		int row = selectedIndex / 4;
		int boxY;
		// Rows are 23 pixels apart from y = 88. Row 1 puts the box at 111, and row 3 at 88 + 46 -
		// 64 = 70.
		if (row <= 2) {
			boxY = 88 + row * (22 + 1);
		} else {
			boxY = 88 + (row - 1) * (22 + 1) - boxHeight;
		}
		// Uses the same reference-then-equals cache as drawListBox, with its own fields. Text is
		// wrapped to 122 pixels and scrolls when it has more than 3 lines, starting at the box's
		// 64-pixel bottom.
		if (lastText != text || !lastText.equals(text)) {
			lastText = text;
			textLines = GameUtils.wrapText(text, boxWidth - 10);
			if (textLines.length > 3) {
				textScrollOffset = boxHeight;
			} else {
				textScrollOffset = 0;
			}
		}
		// The frame is drawn 5 pixels above the text area and 74 tall, so it surrounds the
		// 64-pixel clip with 5 pixels on each side.
		int drawY = boxY - 5;
		beginLayout(g);
		g.drawTiled(panelBackground, 22, drawY, 132, 74);
		g.drawRect(22, drawY, 132, 74, 1, 12222977);
		g.drawRect(23, drawY + 1, 130, 72, 12222977);
		int[] clip = g.setClip(22 + 5, boxY, boxWidth - 10, boxHeight);
		for (int i = 0; i < textLines.length; i++) {
			int lineY = textScrollOffset + i * 21;
			if (lineY < -21 || lineY > boxHeight) continue;
			g.drawString(textLines[i], 22 + 5, boxY + lineY, 20, 0x663300);
		}
		g.restoreClip(clip);
		endLayout(g);
		// The scroll is advanced after drawing, so the next call shows the new position.
		if (textLines.length > 3) {
			textScrollOffset -= 2;
			if (textScrollOffset + (textLines.length * 21) - 1 < 0) {
				textScrollOffset = boxHeight;
			}
		}
	}

	/**
	 * Draws frame iconFrame of itemIconSheet at anchor 3; callers pass the cell's centre point.
	 */
	private static void drawItemIcon(Graphics g, int iconFrame, int x, int y, int unused) {
		g.drawFrame(itemIconSheet, GameData.itemIconFrames, iconFrame, false, false, x, y, 3);
	}

	/**
	 * enabled picks skillIcon, and skillIconAlt otherwise. Both sheets are cut into
	 * Collision.iconCount + 2 frames and drawn with the same anchor as the cell image at that
	 * point.
	 */
	private static void drawSkillIcon(Graphics g, int iconId, int x, int y, int anchor, boolean enabled) {
		if (enabled) {
			g.drawFrame(skillIcon, Collision.iconCount + 2, iconId, false, false, x, y, 20);
		} else {
			g.drawFrame(skillIconAlt, Collision.iconCount + 2, iconId, false, false, x, y, 20);
		}
	}

	/**
	 * Draws what sits behind a menu. When a Roles instance exists, only that is drawn. Otherwise
	 * the scene's actors are drawn, and on screens wider than 176 also a shade over everything,
	 * two side banner frames at the bottom corners and the scene's paint pass.
	 */
	public static void drawBackground(Graphics g) {
		Roles battle = Roles.instance;
		SpriteScene scene = GameWorld.getScene();
		if (battle != null) {
			battle.draw(g);
			return;
		}
		if (scene != null) {
			// The translate and restoreTranslate pair leaves the caller's translation as it was
			// once the scene is drawn.
			int[] translation = g.translate(0, 0);
			scene.renderActors(g, false);
			int oldWidth = 176;
			// The banner image is loaded the first time it is needed and then kept; no release
			// method here clears it.
			if (Screen.getWidth() > oldWidth && sideBannerImage == null) {
				sideBannerImage = Bitmap.load("/i_56.png");
			}
			if (Screen.getWidth() > oldWidth) {
				g.drawTiled(shadowTile, 0, 0, Screen.getWidth(), Screen.getHeight());
				g.drawFrame(sideBannerImage, 2, 0, false, false, 3, Screen.getHeight() - 3, 36);
				g.drawFrame(sideBannerImage, 2, 1, false, false, Screen.getWidth() - 3, Screen.getHeight() - 3, 40);
				scene.paint(g, false);
			}
			g.restoreTranslate(translation);
		}
	}

	/**
	 * Loads the tabbed-panel assets. It must run before any focus method, updateCursor, or panel
	 * that uses cellBackground, the scroll buttons or the tab images. cellBackground is also set
	 * by loadAllImages from another file, and skillIcon by both loaders, so the loader run last
	 * decides those two.
	 */
	public static void loadButtonImages() {
		sectionTitleImage = Bitmap.load("/k_26.png");
		dialogButtonImage = Bitmap.load("/k_91.png");
		panelBackground = Bitmap.createTranslucent(32, 32, 16118972, 80);
		smallFont = Bitmap.load("/k_05.png");
		tabInactive = Bitmap.load("/k_07.png");
		tabActive = Bitmap.load("/k_08.png");
		slotFrame = Bitmap.load("/k_14.png");
		barBackground = Bitmap.createGradient(32, 15, 16772790, 14069604);
		slotIcon = Bitmap.load("/k_15.png");
		starImage = Bitmap.load("/k_01.png");
		cellBackground = Bitmap.load("/k_98.png");
		scrollButtons = new Bitmap[3];
		scrollButtons[0] = Bitmap.load("/k_96.png");
		scrollButtons[1] = Bitmap.load("/k_95.png");
		scrollButtons[2] = Bitmap.load("/k_97.png");
		pageArrow = Bitmap.load("/k_94.png");
		iconBar = Bitmap.load("/k_93.png");
		selectList = new Animation("/k_select");
		selectList.setState(0);
		// Clearing ready makes the next moveCursorTo snap instead of sliding.
		selectList.ready = false;
		skillIcon = Bitmap.load("/k_skillicon.png");
		selectedMarker = Bitmap.load("/k_46.png");
		infoFrame = Bitmap.load("/k_40.png");
		headerBar = Bitmap.load("/k_41.png");
		tabIcon = Bitmap.load("/k_42.png");
		itemIconSheet = Bitmap.load("/k_itemicon.png");
		cardFrame = Bitmap.load("/k_09.png");
	}

	/**
	 * Nulls every field loadButtonImages set, including cellBackground and skillIcon, which HUD
	 * drawing after loadAllImages also reads. After this, panels and focus methods need
	 * loadButtonImages again; drawFriendsPanel checks only barBackground for null.
	 */
	public static void releaseButtonImages() {
		tabActive = null;
		tabInactive = null;
		sectionTitleImage = null;
		slotFrame = null;
		cellBackground = null;
		dialogButtonImage = null;
		itemIconSheet = null;
		headerBar = null;
		tabIcon = null;
		panelBackground = null;
		infoFrame = null;
		selectedMarker = null;
		skillIcon = null;
		selectList = null;
		barBackground = null;
		slotIcon = null;
		starImage = null;
		scrollButtons = null;
		pageArrow = null;
		iconBar = null;
		smallFont = null;
		cardFrame = null;
	}

	/**
	 * The first call after loadButtonImages snaps straight to the target, because ready is false
	 * then. Later calls set a step of half the distance, so updateCursor arrives in about two
	 * frames: 35 to 103 goes 69, then 103. The step is recomputed only when the target changes.
	 */
	private static void moveCursorTo(int gridX, int gridY) {
		if (selectList.ready) {
			if (targetX != gridX || targetY != gridY) {
				targetX = gridX;
				targetY = gridY;
				speedX = (targetX - currentX) / 2;
				speedY = (targetY - currentY) / 2;
			}
		} else {
			currentX = gridX;
			currentY = gridY;
			targetX = gridX;
			targetY = gridY;
			selectList.ready = true;
		}
	}

	/**
	 * Tabs are 34 pixels apart, as drawTabBar places them, so page 2 aims the cursor at x = 103.
	 */
	public static void focusCurrentTab() {
		moveCursorTo(35 + Dialog.currentPage * 34, 25);
	}

	/**
	 * Cards are one per 68 pixels, so row 1 aims at y = 155.
	 */
	public static void focusCard(int rowIndex) {
		moveCursorTo(70, 87 + rowIndex * 68);
	}

	/**
	 * Aims at the bottom of a skill row, using the same cellSize + 2 row step and 43 offset as
	 * drawSkillsPanel.
	 */
	public static void focusItem(int row) {
		int cellSize = cellBackground.getWidth();
		moveCursorTo(131, cellSize + 43 + (cellSize + 2) * row);
	}

	/**
	 * Aims at the bottom-right corner of a cell in the 4x4 item grid, with the same steps as
	 * drawItemGrid. With 20-pixel cells, index 5 gives (108, 103).
	 */
	public static void focusGridItem(int index) {
		int cellSize = cellBackground.getWidth();
		moveCursorTo(
			66 + index % 4 * (cellSize + 2) + cellSize,
			60 + index / 4 * (cellSize + 3) + cellSize
		);
	}

	/**
	 * Rows are 20 pixels apart, so row 2 aims at y = 124.
	 */
	public static void focusRow(int row) {
		moveCursorTo(54, 68 + row * 20 + 16);
	}

	/**
	 * Aims at the bottom-right corner of one of the 2x2 equipment slots drawn by drawEquipPanel.
	 * With 20-pixel cells, slot 3 gives (54, 155).
	 */
	public static void focusSlot(int slot) {
		int cellSize = cellBackground.getWidth();
		moveCursorTo(
			11 + slot % 2 * (cellSize + 3) + cellSize,
			112 + slot / 2 * (cellSize + 3) + cellSize
		);
	}

	/**
	 * Steps the cursor once per call, draws it inside the layout area and then advances its
	 * animation. Calling it after the panel is drawn puts the cursor on top.
	 */
	public static void updateCursor(Graphics g) {
		if (currentX != targetX) {
			// When less than one step remains, the cursor snaps to the target instead of
			// overshooting it.
			if (Math.abs(targetX - currentX) < Math.abs(speedX)) {
				currentX = targetX;
			} else {
				currentX += speedX;
			}
		}
		if (currentY != targetY) {
			if (Math.abs(targetY - currentY) < Math.abs(speedY)) {
				currentY = targetY;
			} else {
				currentY += speedY;
			}
		}
		beginLayout(g);
		selectList.drawAt(g, currentX, currentY);
		endLayout(g);
		selectList.update();
	}

	/**
	 * All panel layouts are written for a 176x208 area, and this centres that area on the real
	 * screen. On 240x320 it translates by (32,56). The result is kept in one static slot, so a
	 * beginLayout must be closed by endLayout before the next beginLayout, or the outer endLayout
	 * gets the inner token.
	 */
	public static void beginLayout(Graphics g) {
		savedTranslation = g.translate((Screen.getWidth() - 176) >> 1, (Screen.getHeight() - 208) >> 1);
	}

	/**
	 * Restores the token saved by the most recent beginLayout.
	 */
	public static void endLayout(Graphics g) {
		g.restoreTranslate(savedTranslation);
	}

	/**
	 * Fills the whole 176x208 layout area with a framed panel, so it belongs between beginLayout
	 * and endLayout.
	 */
	private static void drawPanelBackground(Graphics g) {
		drawPanelFrame(g, 0, 0, 176, 208, panelColors);
	}

	/**
	 * tabIndex -1 draws a plain frame with a header strip and no tabs. Any other value draws one
	 * tab per Dialog.pages entry with the frame below them. fullHeight picks a frame height of 182
	 * instead of 157 or 139.
	 */
	private static void drawTabBar(Graphics g, int tabIndex, boolean fullHeight) {
		if (tabIndex == -1) {
			int h = 157;
			if (fullHeight) h = 182;
			drawRaisedFrame(g, 4, 4, 22 * 7 + 14, h);
			g.drawTiled(headerBar, 4, 4, 22 * 7 + 14, 22);
		} else {
			int current = Dialog.currentPage;
			int total = Dialog.pages.length;
			for (int i = 0; i < total; i++) {
				Bitmap tab;
				int offsetY;
				int drop;
				// Inactive tabs are drawn one pixel lower than the current one and use the
				// inactive sprite.
				if (i != current) {
					tab = tabInactive;
					offsetY = 6;
					drop = 1;
				} else {
					tab = tabActive;
					offsetY = 4;
					drop = 0;
				}
				int tabX = 4 + i * 34;
				int tabY = 4 + drop;
				g.drawEdges(tabX, tabY, 32, 22, buttonColorGrid[0]);
				g.drawEdges(tabX + 1, tabY + 1, 30, 20, buttonColorGrid[0]);
				g.drawEdges(tabX + 2, tabY + 2, 28, 18, buttonColorGrid[1]);
				g.fillSolidRect(tabX + 3, tabY + 3, 26, 16, frameColors[2]);
				// Tab i shows frame i of a strip of total frames, centred on the tab.
				g.drawSprite(tab, 1, total, 0, i, false, false, tabX + 16, offsetY + 4, 17);
			}
			int h = 139;
			if (fullHeight) h = 182;
			drawRaisedFrame(g, 4, 22, 22 * 7 + 14, h);
			// The three lines in the fill colour paint over the frame's top border under the
			// current tab, and the two short lines redraw its sides, so the tab opens into the
			// frame. For page 1 this spans x 41 to 66.
			int leftX = 4 + current * 34 + 3;
			int rightX = leftX + 25;
			g.drawLine(leftX, 22, rightX, 22, frameColors[2]);
			g.drawLine(leftX, 23, rightX, 23, frameColors[2]);
			g.drawLine(leftX, 24, rightX, 24, frameColors[2]);
			g.drawLine(leftX - 1, 22, leftX - 1, 23, frameColors[1]);
			g.drawLine(rightX + 1, 22, rightX + 1, 23, frameColors[1]);
		}
	}

	/**
	 * Draws the 2x2 stat box along the bottom of the layout area. Each cell has a slotFrame icon
	 * and a value bar, with its text centred in the bar.
	 */
	private static void drawStatsGrid(Graphics g, Heroine hero, String[] labels) {
		int[] values = null;
		if (hero != null) {
			// The order is power, defense, attack, hitRate, read as index row*2 + col.
			values = new int[]{hero.power, hero.defense, hero.attack, hero.hitRate};
		}
		g.drawTiled(titleBackground, 4, 163, 168, 41);
		g.drawRect(4, 163, 168, 41, 3, buttonColors[0]);
		g.drawRect(5, 164, 166, 39, 2, buttonColors[1]);
		g.drawRect(6, 165, 164, 37, 1, buttonColors[2]);
		g.fillSolidRect(7, 166, 162, 35, buttonColors[3]);
		g.drawLine(7, 183, 169, 183, buttonColors[2]);
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 2; col++) {
				int index = (row << 1) + col;
				String value = null;
				// The text for a cell follows these cases. With no labels, it is the number, or
				// nothing without a hero. A null label needs a hero, or IllegalArgumentException
				// is thrown. A label with a hero is appended to the number, so 12 and label x give
				// 12x. A label without a hero is shown alone.
				if (labels == null) {
					if (values != null) {
						value = Integer.toString(values[index]);
					}
				} else if (labels[index] == null) {
					if (values == null) {
						throw new IllegalArgumentException();
					}
					value = Integer.toString(values[index]);
				} else if (values != null) {
					value = values[index] + labels[index];
				} else {
					value = labels[index];
				}
				g.drawSprite(slotFrame, 1, 4, 0, index, false, false, 11 + col * 79, 166 + row * 18 + 8, 6);
				int barColor = 14342263;
				int barHeight = 13;
				int barWidth = 47;
				int barX = 38 + col * 79;
				int barY = 168 + row * 18;
				g.drawRect(barX, barY, barWidth, barHeight, 1, barColor);
				g.fillSolidRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2, barColor);
				if (value != null) g.drawBitmapText(smallFont, value, smallFontSpacing, barX + 23, barY + 6 + 1, 3);
			}
		}
	}

	/**
	 * skills holds Collision entries. When the array is not empty, selectedIndex must point at a
	 * non-null entry, because its description is read without a check. Each row is cellSize + 2
	 * tall from y = 43, and every entry is drawn. The bottom box scrolls the description through
	 * drawListBox.
	 */
	public static void drawSkillsPanel(Graphics g, Object[] skills, int selectedIndex, int scrollPos, int maxScroll) {
		beginLayout(g);
		drawPanelBackground(g);
		drawTabBar(g, 2, true);
		if (skills.length > 0) {
			Collision skill = null;
			g.drawRect(16, 36, 146, 56, 1, 10975288);
			g.fillSolidRect(153, 37, 9, 54, 10975288);
			drawScrollBar(g, scrollButtons, 153, 37, 54, scrollPos, maxScroll);
			int cellSize = cellBackground.getWidth();
			int rowHeight = cellSize + 2;
			for (int i = 0; i < skills.length; i++) {
				skill = (Collision)skills[i];
				int rowY = i * rowHeight;
				if (skill != null) {
					g.drawFrame(pageArrow, 2, 0, false, false, 47, rowY + 50, 20);
					g.drawFrame(pageArrow, 2, 1, false, false, 148, rowY + 50, 24);
					g.drawLine(65, rowY + 63, 130, rowY + 63, 15120485);
					g.drawImage(cellBackground, 24, rowY + 43, 20);
					drawSkillIcon(g, skill.iconId, 24, rowY + 43, 20, true);
					// The selected skill's name is drawn in its own text colour.
					if (i == selectedIndex) {
						g.drawStringBox(skill.name, 16, rowY + 43, 146, cellSize, 0xFF0000);
					} else {
						g.drawStringBox(skill.name, 16, rowY + 43, 146, cellSize, 6039817);
					}
				}
			}
			g.fillRect(17, 100, 142, 91, 1, 15120485);
			g.drawRect(17, 100, 142, 91, 1, 10975288);
			drawListBox(g, ((Collision)skills[selectedIndex]).description);
		} else {
			g.drawStringBox("\u6682\u65e0\u6280\u80fd", 0, 21, 176, 136, 6039817);
		}
		endLayout(g);
	}

	/**
	 * Draws the same panel with no equipment slot selected.
	 */
	public static void drawEquipPanel(Graphics g, Heroine hero, GameData[] gridItems, int selectedIndex, int scrollPos, int maxScroll, GameData[] equippedItems, String[] extraLabels, Animation movementFrames) {
		drawEquipPanel(g, hero, gridItems, selectedIndex, scrollPos, maxScroll, equippedItems, extraLabels, movementFrames, -1);
	}

	/**
	 * equippedItems needs 4 entries, read as row*2 + col. movementFrames is drawn and advanced on
	 * every call.
	 */
	public static void drawEquipPanel(Graphics g, Heroine hero, GameData[] gridItems, int selectedIndex, int scrollPos, int maxScroll, GameData[] equippedItems, String[] extraLabels, Animation movementFrames, int selectedSlot) {
		beginLayout(g);
		drawPanelBackground(g);
		drawTabBar(g, 3, false);
		drawStatsGrid(g, hero, extraLabels);
		// In the status line, a selected grid item takes priority over a selected slot. With
		// neither selected, a prompt string is shown, and a null entry shows a separate string.
		if (selectedIndex == -1 && selectedSlot == -1) {
			drawStatusText(g, "\u8bf7\u9009\u62e9");
		} else if (selectedIndex != -1) {
			if (gridItems[selectedIndex] == null) {
				drawStatusText(g, "\u672a\u9009\u62e9");
			} else {
				drawStatusText(g, gridItems[selectedIndex].name);
			}
		} else if (selectedSlot != -1) {
			if (equippedItems[selectedSlot] == null) {
				drawStatusText(g, "\u672a\u88c5\u5907");
			} else {
				drawStatusText(g, equippedItems[selectedSlot].name);
			}
		}
		drawSelectedFrame(g, 9, 54, 48, 55);
		// infoFrame has 10 frames, picked in reverse order of weaponId, so weaponId 0 shows frame
		// 9. weaponId must be 0 to 9 for the index to stay within those frames.
		g.drawFrame(infoFrame, 10, 9 - GameWorld.getPlayer().weaponId, false, false, 14, 81, 6);
		movementFrames.drawAt(g, 41, 100);
		movementFrames.update();
		int cellSize = cellBackground.getWidth();
		int step = cellSize + 3;
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 2; col++) {
				int index = (row << 1) + col;
				// Equipment slots step cellSize + 3 both ways, the spacing focusSlot assumes.
				int cellX = 11 + col * step;
				int cellY = 112 + row * step;
				g.drawImage(cellBackground, cellX, cellY, 20);
				GameData item = equippedItems[index];
				if (item != null) {
					drawItemIcon(g, item.iconFrame, cellX + (cellSize >> 1), cellY + (cellSize >> 1), 3);
				}
				if (selectedSlot == index) {
					// The corner frame here is a fixed 20x20, while the item grid uses cellSize.
					drawCornerFrame(g, cellX, cellY, 20, 20);
				}
			}
		}
		drawItemGrid(g, gridItems, selectedIndex, scrollPos, maxScroll);
		endLayout(g);
	}

	/**
	 * Writes text into the banner at the top of the panel, above the grids.
	 */
	private static void drawStatusText(Graphics g, String text) {
		drawSelectedFrame(g, 9, 27, 158, 22);
		g.drawStringBox(text, 9, 27, 158, 22, 200601);
	}

	/**
	 * Draws a 4x4 block of items with a scroll bar beside it. Columns step cellSize + 2 and rows
	 * cellSize + 3.
	 */
	private static void drawItemGrid(Graphics g, GameData[] gridItems, int selectedItem, int scrollPos, int maxScroll) {
		int cellSize = cellBackground.getWidth();
		int step = cellSize + 2;
		int gap = cellSize + 3;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				int index = (row << 2) + col;
				int x = 66 + col * step;
				int y = 60 + row * gap;
				// gridItems needs 16 entries, laid out row*4 + col.
				GameData item = gridItems[index];
				g.drawImage(cellBackground, x, y, 20);
				if (item != null) {
					drawItemIcon(g, item.iconFrame, x + (cellSize >> 1), y + (cellSize >> 1), 3);
					// A negative badgeValue hides the number; zero and above are drawn at the
					// cell's bottom-right corner.
					if (item.badgeValue >= 0) {
						drawNumber(g, item.badgeValue, x + (cellSize - 1), y + (cellSize - 1), 40);
					}
				}
				if (selectedItem == index) {
					drawCornerFrame(g, x, y, cellSize, cellSize);
				}
			}
		}
		g.drawRect(60, 54, 106, 101, 1, 10975288);
		g.fillSolidRect(157, 55, 9, 99, 10975288);
		drawScrollBar(g, scrollButtons, 157, 55, 99, scrollPos, maxScroll);
	}

	/**
	 * Lists one card per non-null relationship group, stacked 67 pixels apart, each with two rows
	 * showing a current/max value and five stars. Each group array holds current and maximum in
	 * pairs: indexes 0 and 1 for row 0, and 2 and 3 for row 1.
	 */
	public static void drawFriendsPanel(Graphics g, Heroine hero, int selectedIndex, int[][] relationshipGroups, String[] statLabels, boolean[] partnersPresent) {
		beginLayout(g);
		drawPanelBackground(g);
		drawTabBar(g, 1, false);
		drawStatsGrid(g, null, statLabels);
		// With neither entry of partnersPresent set, only a message is shown and the groups are
		// not read.
		if (!partnersPresent[0] && !partnersPresent[1]) {
			g.drawStringBox("\u6682\u65e0\u961f\u53cb", 0, 21, 176, 136, 6039817);
		} else {
			int gridIndex = 0;
			Heroine player = GameWorld.getPlayer();
			for (int group = 0; group < relationshipGroups.length; group++) {
				if (relationshipGroups[group] == null) continue;
				int y = gridIndex * 67;
				int[] favorSlots = relationshipGroups[group];
				int slotBaseY = y + 32;
				int nameY = slotBaseY + 4;
				int valueY = nameY + 1;
				int slotY = slotBaseY + 20;
				StringBuffer sb = new StringBuffer();
				for (int s = 0; s < 2; s++) {
					int offsetY = s * 29;
					int favorY = slotBaseY + offsetY;
					g.drawRect(73, favorY, 95, 19, 1, 14069604);
					g.drawRect(74, favorY + 1, 93, 17, 14069604);
					g.drawRect(74, favorY + 1, 93, 17, 1, 7426865);
					if (barBackground != null) {
						g.drawTiled(barBackground, 75, favorY + 2, 91, 15);
					}
					g.drawSprite(slotIcon, 1, 2, 0, s, false, false, 78, nameY + offsetY, 20);
					if (favorSlots != null) {
						int current = favorSlots[0 + (s << 1)];
						int max = favorSlots[1 + (s << 1)];
						sb.delete(0, sb.length());
						sb.append(current);
						// highlightIndex is the position of the last digit of current: 12/20 gives
						// 1. It is passed to drawBitmapTextHighlight.
						int highlightIndex = sb.length() - 1;
						sb.append("/");
						sb.append(max);
						g.drawBitmapTextHighlight(smallFont, sb.toString(), smallFontSpacing, 135, valueY + offsetY, 17, highlightIndex);
						// Stars round down: 7 of 10 gives 7 * 5 / 10 = 3 filled stars. A max of
						// zero throws ArithmeticException.
						int starsFilled = current * 5 / max;
						for (int star = 0; star < 5; star++) {
							int frame = star < starsFilled ? 0 : 1;
							g.drawSprite(starImage, 2, 2, s, frame, false, false, 108 + star * 12, slotY + offsetY, 20);
						}
					}
				}
				// The card picture is frame number group of cardFrame's two frames.
				g.drawFrame(cardFrame, 2, group, false, false, 7, 91 + gridIndex * 67, 36);
				gridIndex++;
			}
			g.drawLine(6, 91, 169, 91, 15120485);
			int gridIndex2 = 0;
			// Markers go in a second pass so they are drawn over every card. The group index is
			// compared with the player's partner field.
			for (int group = 0; group < relationshipGroups.length; group++) {
				if (relationshipGroups[group] == null) continue;
				int y = gridIndex2 * 67;
				if (player.partner == group) {
					g.drawImage(selectedMarker, 79, y + 102, 40);
				}
				gridIndex2++;
			}
		}
		endLayout(g);
	}

	/**
	 * Draws the 3x3 skill grid and the bar of assigned skills, and returns the last grid slot
	 * found tapped, or -1. When dragState is given, it holds the grid slot being dragged, the bar
	 * slot, and a flag choosing which icon follows the drag.
	 */
	public static int drawSkillSlotsWithSelection(Graphics g, Heroine hero, boolean[] slotsEnabled, int[] skillSlots, boolean[] slotStates, int[] dragState) {
		int tapped = -1;
		// The grid's top scales with screen height and is 182 on a 320-tall screen. Up to 208 tall
		// it gets 19 more, giving 118 + 19 = 137 at 208. From 209 to 240 tall it is height - 139,
		// so 101 at 240.
		int gridBaseY = 182 * Screen.getHeight() / 320;
		if (Screen.getHeight() <= 208) {
			gridBaseY = 182 * Screen.getHeight() / 320 + 19;
		} else if (Screen.getHeight() <= 240) {
			gridBaseY = Screen.getHeight() - (22 + 50) - 2 - 65;
		}
		int[] skillIcons;
		if (hero.partner == 0) {
			skillIcons = Dialog.skillIcons;
		} else {
			skillIcons = Dialog.skillIconsAlt;
		}
		if (slotsEnabled != null) {
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					int slot = row * 3 + col;
					int x = 2 + col * (22 + 2);
					int y = gridBaseY + row * 24;
					g.drawImage(cellBackground, x, y, 20);
					// Only slots marked in slotStates can be tapped. The 24x24 hit square reaches
					// one pixel past the cell on the top and left.
					if (slotStates[slot] && Screen.isTapped(x - 1, y - 1, 24, 24)) tapped = slot;
					// Slots 1 to 6 hide their icon while dragState[0] names them. Slots 0, 7 and 8
					// are always drawn when slotStates allows.
					if (slotStates[slot] && (slot <= 0 || slot > 6 || dragState == null || dragState[0] != slot)) {
						drawSkillIcon(g, skillIcons[slot], x, y, 20, slotsEnabled[slot]);
						drawNumber(g, slot + 1, x + 1, y + 1, 20);
						// Slot 7 also shows the hero's special item count in its corner when that
						// count is zero or more.
						if (slot == 7) {
							int specialCount = hero.getSpecialItemCount();
							if (specialCount >= 0) {
								drawNumber(g, specialCount, x + 22 - 4, y + 22 - 3, 40);
							}
						}
					}
				}
			}
		}
		int slotRowY = 31;
		int slotWidth = 33;
		int separatorOffset = 0;
		// Screens 176 wide or narrower space the bar slots 29 apart instead of 33 and pull the
		// separators 4 pixels left.
		if (Screen.getWidth() <= 176) {
			separatorOffset = -4;
			slotWidth = 29;
		}
		if (skillSlots != null) {
			for (int col = 0; col < skillSlots.length; col++) {
				int x = 2 + col * slotWidth;
				if (col != skillSlots.length - 1) {
					g.drawImage(separatorImage, x + 20 + separatorOffset, 41, 6);
				}
				g.drawImage(cellBackground, x, slotRowY, 20);
				g.drawRect(x, slotRowY, 20, 20, 16768644);
				// The bar slot named by dragState[1] is left empty while dragging, and -1 marks an
				// empty slot.
				if (dragState == null || dragState[1] != col) {
					if (skillSlots[col] == -1) continue;
					drawSkillIcon(g, skillIcons[skillSlots[col]], x, slotRowY, 20, true);
				}
			}
		}
		if (dragState != null) {
			int sourceIndex = dragState[0];
			int destSlot = dragState[1];
			// x and y are the sums of the grid cell's and the bar slot's positions, so halving
			// them puts the dragged icon midway between the two. Source 4, bar slot 1, width 33
			// and grid top 182 give (61, 237), then (30, 118).
			int x = 2 + sourceIndex % 3 * 24 + 2 + destSlot * slotWidth;
			int y = gridBaseY + sourceIndex / 3 * 24 + 22 + 9;
			int centerX = x / 2;
			int centerY = y / 2;
			int iconIndex;
			// A flag of 0 shows the bar slot's skill; any other value shows the grid slot's.
			if (dragState[2] == 0) {
				iconIndex = skillSlots[destSlot];
			} else {
				iconIndex = sourceIndex;
			}
			drawSkillIcon(g, skillIcons[iconIndex], centerX, centerY, 20, true);
		}
		return tapped;
	}

	/**
	 * Draws the grid and the bar with no drag in progress.
	 */
	public static int drawSkillSlots(Graphics g, Heroine hero, boolean[] slotsEnabled, int[] skillSlots, boolean[] slotStates) {
		return drawSkillSlotsWithSelection(g, hero, slotsEnabled, skillSlots, slotStates, null);
	}

	/**
	 * Draws the enemy's health bar at the top left with its name and level, plus the count of item
	 * 49 at the top right. The bar width is scaled from 173 pixels at 240 wide, giving 126 at 176.
	 */
	public static void drawEnemyBar(Graphics g, Heroine hero, Enemy enemy, int damageDisplay) {
		int barWidth = 173;
		barWidth = barWidth * Screen.getWidth() / 240;
		panelWidth = barWidth - 4;
		g.drawRect(2, 2, barWidth, 29 - 5, 1, 8997674);
		g.drawRect(3, 3, barWidth - 2, 29 - 7, 3745308);
		// hp fills the inner width in proportion: at width 173, 50 of 200 hp gives 169 * 50 / 200
		// = 42. maxHp must not be zero.
		int hpW = (barWidth - 4) * enemy.hp / enemy.maxHp;
		g.drawTiled(gaugeFill, hpW + 4, 4, barWidth - 4 - hpW, 29 - 9);
		if (enemy.hp > 0) {
			// A living enemy whose share rounds down to 0 still gets a 1-pixel sliver.
			if (hpW == 0) {
				g.fillSolidRect(4, 4, 1, 29 - 9, 15694633);
			} else {
				g.fillSolidRect(4, 4, hpW, 29 - 9, 15694633);
				g.drawEdges(4, 4, hpW, 29 - 9, gaugeGradient);
			}
		}
		// damageDisplay is drawn just to the right of the remaining health.
		if (damageDisplay > 0) {
			g.fillSolidRect(hpW + 4, 4, damageDisplay, 29 - 9, 0xFF0000);
		}
		g.drawString(new StringBuffer().append(enemy.name).append("   \u7b49\u7ea7").append(enemy.level).toString(), 8, 14, 6, 0xFFFFFF);
		if (hero.getItemCount(49) > 0) {
			g.drawImage(supplyIcon, Screen.getWidth() - 3, 3, 24);
			drawNumber(g, hero.getItemCount(49), Screen.getWidth() - 3 - 2, 22, 40);
		} else {
			g.drawImage(supplyIconAlt, Screen.getWidth() - 3, 3, 24);
			drawNumber(g, 0, Screen.getWidth() - 3 - 2, 22, 40);
		}
	}

	public static void drawHeroGauges(Graphics g, Heroine hero, Bitmap avatarLeft, Bitmap avatarRight) {
		drawHeroGaugesFull(g, hero, avatarLeft, avatarRight, -1);
	}

	/**
	 * Draws three gauges for hp, mp and favor, stacked 17 pixels apart in the middle of the bottom
	 * bar, with an avatar in each bottom corner. gaugeBar holds three strips of equal height, one
	 * per gauge. topBarImage from loadHeaderImages sets the bar height.
	 */
	public static void drawHeroGaugesFull(Graphics g, Heroine hero, Bitmap avatarLeft, Bitmap avatarRight, int mpOverride) {
		int barHeight = topBarImage.getHeight();
		int screenWidth = Screen.getWidth();
		int barY = Screen.getHeight() - barHeight;
		// The raised frame behind the gauges is drawn only on screens wider than 176.
		if (Screen.getWidth() > 176) {
			drawRaisedFrame(g, 0, barY, screenWidth, barHeight);
		}
		int gaugeW = gaugeBar.getWidth();
		int gaugeH = gaugeBar.getHeight() / 3;
		int gaugeX = (Screen.getWidth() - gaugeW) / 2;
		int gaugeY = barY + 9;
		int gaugeBoxW = gaugeW + 4;
		int gaugeBoxH = gaugeH + 4;
		int gaugeBoxX = gaugeX - 2;
		int gaugeBoxY = gaugeY - 2;
		int[][] gaugeValues = new int[][]{{hero.hp, hero.maxHp}, {hero.mp, hero.maxMp}, {hero.favor, hero.favorLimit}};
		// Only a positive override replaces the shown magic value. Zero or less keeps
		// hero.mp. The hero itself is not changed.
		if (mpOverride > 0) gaugeValues[1][0] = mpOverride;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 3; i++) {
			g.fillRect(gaugeBoxX, gaugeBoxY + i * 17, gaugeBoxW, gaugeBoxH, 1, 10844985);
			g.drawRect(gaugeBoxX + 1, gaugeBoxY + 1 + i * 17, gaugeBoxW - 2, gaugeBoxH - 2, 1, 2360839);
			// With a 60-pixel strip, 30 of 120 gives 15 pixels. A zero maximum throws
			// ArithmeticException, and nothing is drawn while the result is 0 or less.
			int filled = gaugeW * gaugeValues[i][0] / gaugeValues[i][1];
			if (filled > 0) {
				g.drawRegion(gaugeBar, 0, i * gaugeH, filled, gaugeH, false, false, gaugeX, gaugeY + i * 17, 20);
			}
			sb.delete(0, sb.length());
			sb.append(gaugeValues[i][0]);
			// As in drawFriendsPanel, the index of the value's last digit goes to
			// drawBitmapTextHighlight.
			int highlightIndex = sb.length() - 1;
			sb.append("/");
			sb.append(gaugeValues[i][1]);
			g.drawBitmapTextHighlight(numberFont, sb.toString(), digitSpacing, gaugeX + (gaugeW >> 1), gaugeBoxY + 9 + i * 17, 17, highlightIndex);
		}
		g.drawImage(avatarLeft, 3, Screen.getHeight() - 3, 36);
		g.drawImage(avatarRight, Screen.getWidth() - 3, Screen.getHeight() - 3, 40);
	}

	/**
	 * Draws lines in a clipped log box whose position depends on screen height. lines, offsets and
	 * colors are matched by index, so offsets and colors need at least as many entries as lines.
	 */
	public static void drawLogLines(Graphics g, String[] lines, int[] offsets, int[] colors, int width, int height) {
		int x = 85;
		int y = 195;
		// Up to 208 tall the box is at (74, 110), up to 240 tall at (170, 103), and otherwise at
		// (85, 195).
		if (Screen.getHeight() <= 208) {
			x = 74;
			y = 110;
		} else if (Screen.getHeight() <= 240) {
			x = 170;
			y = 103;
		}
		boolean drawn = false;
		int[] clip = g.setClip(x, y, width, height);
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null) continue;
			// The background and border are drawn once, with the first non-null line. If every
			// line is null, nothing is drawn.
			if (!drawn) {
				g.drawTiled(gaugeFill, x + 1, y + 1, width - 2, height - 2);
			}
			// offsets[i] is added to y + height, so offsets are measured from the clip's
			// bottom edge.
			g.drawString(lines[i], x + 5, y + height + offsets[i], 20, colors[i]);
			if (!drawn) {
				g.drawRect(x, y, width, height, 1, 0x444444);
				drawn = true;
			}
		}
		g.restoreClip(clip);
	}

	/**
	 * Draws a full-screen list of 42-pixel choice boxes plus the two soft-key labels. Each choices
	 * row needs at least two entries, since entry 1 decides its layout.
	 */
	public static void drawChoiceList(Graphics g, int selectedIndex, String[][] choices) {
		int itemWidth = Screen.getWidth() - 30;
		int itemX = Screen.getWidth() - itemWidth >> 1;
		int itemHeight = 42;
		int totalHeight = itemHeight * choices.length;
		// The spare height is split into choices.length + 2 gaps. On a 320-tall screen with 3
		// choices that is (320 - 126) / 5 = 38, so boxes start at 38, 118 and 198, with two gaps
		// left below the last box.
		int spacing = Screen.getHeight() - totalHeight;
		spacing /= choices.length + 2;
		int baseY = spacing + itemHeight;
		drawFrame(g, 0, 0, Screen.getWidth(), Screen.getHeight());
		for (int i = 0; i < choices.length; i++) {
			int textColor;
			if (i != selectedIndex) {
				textColor = 6039817;
			} else {
				textColor = 0xFF0000;
			}
			int itemY = spacing + baseY * i;
			g.drawRect(itemX + 1, itemY + 1, itemWidth, itemHeight, labelColors[1]);
			g.drawRect(itemX, itemY, itemWidth, itemHeight, textColor);
			// A blank second entry shows the first entry centred in the box; otherwise every entry
			// gets its own 20-pixel row. Text is drawn twice, first one pixel offset in
			// labelColors[1] as a shadow.
			if (GameUtils.isBlank(choices[i][1])) {
				g.drawStringBox(choices[i][0], itemX + 1, itemY + 1, itemWidth, itemHeight, labelColors[1]);
				g.drawStringBox(choices[i][0], itemX, itemY, itemWidth, itemHeight, 6039817);
			} else {
				for (int j = 0; j < choices[i].length; j++) {
					g.drawStringBox(choices[i][j], itemX + 1, itemY + j * (20 + 20) / 2 + 1, itemWidth, 20, labelColors[1]);
					g.drawStringBox(choices[i][j], itemX, itemY + j * (20 + 20) / 2, itemWidth, 20, 6039817);
				}
			}
		}
		g.setColor(labelColors[1]);
		// The soft keys are drawn first in the shadow colour with a box one pixel larger, then
		// again at the normal place.
		g.drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de", 0, 0, Screen.getWidth() + 1, Screen.getHeight() + 1);
		g.setColor(6039817);
		g.drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
	}

	/**
	 * Draws a centred 123x57 box with a bar 89 wide. The bar's inner 83 pixels are split between
	 * filled and empty by percent: 50 gives 41 filled and 42 empty. The percentage text goes below
	 * the bar.
	 */
	public static void drawProgressBar(Graphics g, int percent) {
		int boxWidth = 123;
		int boxHeight = 57;
		int boxX = Screen.getWidth() - boxWidth >> 1;
		int boxY = Screen.getHeight() - boxHeight >> 1;
		drawFrame(g, boxX, boxY, boxWidth, boxHeight);
		int barX = boxX + 22;
		int barY = boxY + 11;
		int barWidth = 89;
		int barHeight = 14;
		int textX = barX + (barWidth >> 1);
		int textY = barY + barHeight + 11;
		StringBuffer sb = new StringBuffer();
		sb.append(percent);
		sb.append("%");
		g.drawString(sb.toString(), textX, textY, 3, 0);
		int max = 100;
		g.fillRect(barX, barY, barWidth, barHeight, 1, barColors[0]);
		g.drawRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2, 1, barColors[1]);
		g.drawRect(barX + 2, barY + 2, barWidth - 4, barHeight - 4, barColors[2]);
		int filledWidth = percent * (barWidth - 6) / max;
		int emptyWidth = barWidth - 6 - filledWidth;
		if (filledWidth > 0) {
			g.fillSolidRect(barX + 3, barY + 3, filledWidth, barHeight - 6, barColors[3]);
		}
		if (emptyWidth > 0) {
			g.fillSolidRect(barX + 3 + filledWidth, barY + 3, emptyWidth, barHeight - 6, barColors[4]);
		}
	}

	/**
	 * Draws a quantity dialog with the title, the count out of maxQuantity with arrows, the total
	 * price and the money, plus two soft-key labels. One arrow hides when quantity equals
	 * maxQuantity, the other when quantity is 1.
	 */
	public static void drawTradeDialog(Graphics g, String title, int unitPrice, int quantity, int maxQuantity, boolean forSelling, int money) {
		boolean showLeftArrow = quantity != maxQuantity;
		boolean showRightArrow = quantity != 1;
		// One StringBuffer is cleared and reused to build all three strings.
		StringBuffer sb = new StringBuffer();
		sb.append(quantity);
		sb.append("/");
		sb.append(maxQuantity);
		sb.append(" ");
		sb.append("\u4e2a");
		String countText = sb.toString();
		sb.delete(0, sb.length());
		sb.append("\u603b\u4ef7\uff1a ");
		sb.append(quantity * unitPrice);
		String totalText = sb.toString();
		sb.delete(0, sb.length());
		sb.append("\u91d1\u94b1\uff1a ");
		sb.append(money);
		String moneyText = sb.toString();
		beginLayout(g);
		boolean fullScreen = false;
		// areaWidth and areaHeight are the room left around the 140x125 box in the 176x208 layout,
		// 36 and 83. Halving them puts the box at (18, 41), centred.
		int areaWidth = 36;
		int areaHeight = 83;
		if (fullScreen) {
			areaWidth = Screen.getWidth() - 140;
			areaHeight = Screen.getHeight() - 125;
		}
		int boxWidth = 140;
		int boxHeight = 125;
		int boxX = areaWidth >> 1;
		int boxY = areaHeight >> 1;
		drawFrame(g, boxX, boxY, boxWidth, boxHeight);
		int lineY = boxY + 4;
		int lineHeight = 23;
		g.drawStringBox(title, boxX, lineY, boxWidth, lineHeight, 6039817);
		lineY += 25;
		g.drawStringBox(countText, boxX, lineY, boxWidth, lineHeight, 6039817);
		if (showLeftArrow) {
			g.drawSprite(dialogButtonImage, 1, 2, 0, 0, false, true, boxX + 18, lineY + 11, 3);
		}
		if (showRightArrow) {
			g.drawSprite(dialogButtonImage, 1, 2, 0, 0, false, false, boxX + boxWidth - 18, lineY + 11, 3);
		}
		lineY += 25;
		g.drawString(totalText, boxX + 15, lineY + 11, 6, 6039817);
		lineY += 25;
		g.drawString(moneyText, boxX + 15, lineY + 11, 6, 6039817);
		g.setColor(6039817);
		g.drawSoftKeys("\u786e\u5b9a", "\u53d6\u6d88", boxX, boxY, boxWidth, boxHeight, 6);
		endLayout(g);
	}

	/**
	 * topBarImage must be loaded before drawHeroGaugesFull, which reads its height.
	 */
	public static void loadHeaderImages() {
		topBarImage = Bitmap.load("/i_35.png");
		bottomBarImage = Bitmap.load("/i_36.png");
	}

	/**
	 * Loads the battle HUD images and moves the loading bar to 20, 30 and 40 percent along the
	 * way. drawLoadingScreen loads its image only on a call with 0, so a drawLoadingScreen(0) call
	 * must come before this.
	 */
	public static void loadAllImages(boolean unused) {
		gaugeBar = Bitmap.load("/i_34.png");
		numberFont = Bitmap.load("/i_24.png");
		gaugeFill = Bitmap.createTranslucent(32, 32, 0, 60);
		cellBackground = Bitmap.load("/i_20.png");
		drawLoadingScreen(20);
		separatorImage = Bitmap.load("/i_37.png");
		altFont = Bitmap.load("/i_97.png");
		highlightFont = Bitmap.load("/i_98.png");
		drawLoadingScreen(30);
		skillIcon = Bitmap.load("/k_skillicon.png");
		skillIconAlt = Bitmap.load("/k_skillicon.png", 1);
		countIcon = Bitmap.load("/i_48.png");
		drawLoadingScreen(40);
		amountBadge = Bitmap.load("/i_49.png");
		amountIcon = Bitmap.load("/i_47.png");
		emptySlotImage = Bitmap.load("/i_96.png");
		supplyIcon = Bitmap.load("/i_buqu.png");
		supplyIconAlt = Bitmap.load("/i_buqu.png", 1);
	}

	/**
	 * Nulls the HUD images; numberFont and the side banner stay loaded.
	 */
	public static void releaseAllImages() {
		topBarImage = null;
		bottomBarImage = null;
		gaugeBar = null;
		gaugeFill = null;
		cellBackground = null;
		separatorImage = null;
		altFont = null;
		highlightFont = null;
		skillIcon = null;
		skillIconAlt = null;
		amountIcon = null;
		countIcon = null;
		amountBadge = null;
		emptySlotImage = null;
		supplyIcon = null;
		supplyIconAlt = null;
	}

	/**
	 * Draws the map with one marker for the current scene and one for the target scene.
	 * markerPositions is in map-image coordinates, offset here by the map's corner at (18, 39).
	 * Only the target marker's animation is advanced.
	 */
	public static void drawMapPanel(Graphics g, Bitmap mapImage, Animation myMarker, Animation targetMarker) {
		beginLayout(g);
		drawPanelBackground(g);
		drawTabBar(g, 5, true);
		g.drawImage(mapImage, 18, 39, 20);
		g.drawRect(17, 38, mapImage.getWidth() + 2, mapImage.getHeight() + 2, 13141339);
		// markerPositions stores x,y pairs, hence the index is shifted left by one.
		int myIndex = GameWorld.getScene().getSceneIndex() << 1;
		myMarker.drawAt(g, 18 + Labels.markerPositions[myIndex], 39 + Labels.markerPositions[myIndex + 1]);
		// Counters.counters[7] indexes objectiveScenes, which yields a scene index into
		// markerPositions just like the current scene's.
		int targetIndex = Labels.objectiveScenes[Counters.counters[7]] << 1;
		targetMarker.drawAt(g, 18 + Labels.markerPositions[targetIndex], 39 + Labels.markerPositions[targetIndex + 1]);
		targetMarker.update();
		endLayout(g);
	}

	/**
	 * Shop panel: no tabs, a status line, three buttons on the left showing tabIcon frames 0 to 2,
	 * the hero's money below them and the 4x4 item grid.
	 */
	public static void drawShopPanel(Graphics g, Heroine hero, GameData[] gridItems, int selectedIndex, int scrollPos, int maxScroll, int shopRow, String[] extraLabels) {
		beginLayout(g);
		drawPanelBackground(g);
		drawTabBar(g, -1, false);
		drawStatsGrid(g, hero, extraLabels);
		if (selectedIndex == -1) {
			drawStatusText(g, "\u8bf7\u9009\u62e9");
		} else if (gridItems[selectedIndex] == null) {
			drawStatusText(g, "\u672a\u9009\u62e9");
		} else {
			drawStatusText(g, gridItems[selectedIndex].name);
		}
		drawSelectedFrame(g, 10, 58, 48, 71);
		for (int i = 0; i < 3; i++) {
			// Only the row equal to shopRow (0 to 2) uses the selected colours.
			if (shopRow == i) {
				drawPanelFrame(g, 14, 68 + i * (16 + 4), 40, 16, selectedButtonColors);
			} else {
				drawPanelFrame(g, 14, 68 + i * (16 + 4), 40, 16, idleButtonColors);
			}
			g.drawSprite(tabIcon, 1, 3, 0, i, false, false, 14 + (40 >> 1), 68 + i * (16 + 4) + (16 >> 1), 3);
		}
		int displayMoney = hero.money;
		g.drawImage(sectionTitleImage, 34, 141, 3);
		drawNumber(g, displayMoney, 34, 156, 3);
		drawItemGrid(g, gridItems, selectedIndex, scrollPos, maxScroll);
		endLayout(g);
	}

	/**
	 * The top box shows the title and level of taskInfos[0] whatever selectedIndex is. The lower
	 * box scrolls the displayText of the selected entry, which must be non-null.
	 */
	public static void drawTaskPanel(Graphics g, Object[] taskInfos, int selectedIndex) {
		beginLayout(g);
		drawPanelBackground(g);
		drawTabBar(g, 4, true);
		if (taskInfos.length > 0) {
			g.drawRect(16, 36, 146, 56, 1, 10975288);
			g.fillSolidRect(17, 37, 144, 54, 15120485);
			// The lines run between the two iconBar copies, inset by the image width at each end.
			// The right copy is the left one mirrored.
			g.drawLine(19 + iconBar.getWidth(), 39, 159 - iconBar.getWidth(), 39, 16767884);
			g.drawLine(19 + iconBar.getWidth(), 40, 159 - iconBar.getWidth(), 40, 10975288);
			g.drawLine(19 + iconBar.getWidth(), 41, 159 - iconBar.getWidth(), 41, 16767884);
			g.drawLine(19 + iconBar.getWidth(), 61, 159 - iconBar.getWidth(), 61, 10975288);
			g.drawImage(iconBar, 19, 39, 20);
			g.drawImageFlipped(iconBar, true, false, 159, 39, 24);
			ItemInfo info = (ItemInfo)taskInfos[0];
			if (info != null) g.drawStringBox(info.title, 19, 39, 140, 23, 200601);
			g.drawRect(19, 62, 140, 27, 1, 16767884);
			if (info != null) {
				g.drawStringBox("\u4efb\u52a1\u7b49\u7ea7\uff1a" + info.level, 19, 62, 140, 27, 0);
			}
			g.fillRect(17, 100, 142, 91, 1, 15120485);
			g.drawRect(17, 100, 142, 91, 1, 10975288);
			drawListBox(g, ((ItemInfo)taskInfos[selectedIndex]).displayText);
		} else {
			g.drawStringBox("\u6682\u65e0\u4efb\u52a1", 0, 21, 176, 21 * 8 + 19, 6039817);
		}
		endLayout(g);
	}

	/**
	 * Draws a hit counter on the right side, 89/320 of the way down the screen (57 on a 208-tall
	 * screen). The hit count sits left of amountIcon and the total damage beside it. hits of -1
	 * shows emptySlotImage instead.
	 */
	public static void drawHitBadge(Graphics g, int hits, int totalDamage) {
		int x = Screen.getWidth() - 29;
		int y = 89 * Screen.getHeight() / 320;
		if (hits != -1) {
			g.drawImage(amountIcon, x, y, 36);
			g.drawBitmapText(countIcon, Integer.toString(hits), countFontSpacing, x - 2, y, 40);
			g.drawBitmapText(amountBadge, Integer.toString(totalDamage), amountFontSpacing, x + amountIcon.getWidth() - 5, y + 5, 24);
		} else {
			g.drawImage(emptySlotImage, x, y, 33);
		}
	}

	/**
	 * Draws one whole loading frame by itself: it starts the frame, redraws the scene and the
	 * intro banner, draws the loading picture and waits out the frame rate. percent 0 loads the
	 * picture and 100 drops it, so calls must run from 0 up to 100.
	 */
	public static void drawLoadingScreen(int percent) {
		Graphics g = GameWorld.beginFrame();
		if (percent == 0) {
			loadingImage = Bitmap.load("/k_loading.png");
		}
		GameWorld.getScene().renderActors(g, false);
		GameWorld.getScene().paint(g, true);
		int startX = (Screen.getWidth() + Roles.introImageA.getWidth()) / 2;
		Roles.drawIntroBanner(g, startX, Screen.getWidth() - startX, Roles.introImageA, Roles.introImageB);
		g.drawFrame(loadingImage, 2, 1, false, false, Screen.getWidth() >> 1, Screen.getHeight() >> 1, 3);
		// The image holds two frames side by side. Frame 1 is drawn whole, and the bottom part of
		// frame 0 is drawn over it, rising with percent: a 40-pixel image at 30 percent shows 12
		// rows. The y argument, (height + image height) / 2, is the centred picture's bottom edge.
		int fillHeight = loadingImage.getHeight() * percent / 100;
		g.drawRegion(loadingImage, 0, loadingImage.getHeight() - fillHeight, loadingImage.getWidth() / 2, fillHeight, false, false, Screen.getWidth() >> 1, Screen.getHeight() + loadingImage.getHeight() >> 1, 33);
		if (percent == 100) {
			loadingImage = null;
		}
		GameWorld.limitFrameRate();
	}

	static {
		shadowColors = new int[]{0, 5921370};
		warningColors = new int[]{16711680, 5921370};
		labelColors = new int[]{6039817, 13414282};
		frameColors = new int[]{10975288, 16772790, 16767884};
		panelColors = new int[]{10975288, 16768391, 4995378};
		buttonColors = new int[]{16767884, 14069604, 7426865, 9473334};
		selectedButtonColors = new int[]{12340737, 16757535, 15832585, 13395974};
		idleButtonColors = new int[]{7361082, 8810056, 8152908, 6968381};
		dialogColors = new int[]{918273, 13141339, 16767884};
		barColors = new int[]{6772539, 1836545, 11096320, 15763479, 1836545};
		// Each spacing table has three entries. digitSpacing goes with numberFont,
		// smallFontSpacing with smallFont, and wideFontSpacing with altFont and highlightFont.
		digitSpacing = new int[]{5, 7, 4};
		smallFontSpacing = new int[]{5, 8, 6};
		wideFontSpacing = new int[]{7, 9, 7};
		// buttonColorGrid reads frameColors, so it must stay after frameColors is assigned above.
		buttonColorGrid = new int[][]{
			{frameColors[0], frameColors[0], -1, frameColors[0]},
			{frameColors[1], frameColors[1], -1, frameColors[1]}
		};
		listScrollOffset = 0;
		lastListText = null;
		textScrollOffset = 0;
		lastText = null;
		currentX = 0;
		currentY = 0;
		targetX = 0;
		targetY = 0;
		// The first moveCursorTo after loadButtonImages snaps without using these steps; they are
		// replaced once a target changes after that.
		speedX = 15;
		speedY = 15;
		countFontSpacing = new int[]{13, 15, 13};
		amountFontSpacing = new int[]{8, 11, 8};
		gaugeGradient = new int[]{16169848, 11233083, 15159824, -1};
		panelWidth = 169;
	}
}
