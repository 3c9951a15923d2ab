package unnamed;

/**
 * The blocking screens: title menu, game menu, save slots, questions, notices, speaker lines,
 * battle skill planning, the status screen and the shop. Each runs its own frame loop and draws
 * through MenuRenderer, and returns when the player is done with it.
 *
 * Keys: UP 1, DOWN 2, RIGHT 4, LEFT 8, FIRE 256, OK = FIRE or the left soft key, back = the right
 * soft key. A loop takes no key on its first frame, so the key that opened it does not act again.
 */
public final class Dialog {
	private static final int UP = 1;
	private static final int DOWN = 2;
	private static final int RIGHT = 4;
	private static final int LEFT = 8;
	private static final int BACK = 8192;

	// ---- battle skill planning ----

	/**
	 * Skill id of each action slot 0 to 8 (keys 1 to 9). Slot 0 is the basic attack combo, 1 to
	 * 5 the learned skills, 6 the joint attack with partner 0; 7 is the potion and 8 ends the
	 * plan, neither a skill.
	 */
	public static int[] skillIds = {0, 3, 4, 5, 6, 7, 8, -1, -1};

	/**
	 * The same for a hero whose active partner is 1: slot 6 is the joint attack with partner 1.
	 */
	public static int[] skillIdsAlt = {0, 3, 4, 5, 6, 7, 9, -1, -1};

	/**
	 * Actions that make the hero walk up to the enemy first.
	 */
	public static boolean[] approachFlags = {true, true, true, true, true, true, true, false, false};

	/**
	 * Icon frame in /k_skillicon.png per action slot: the skills' own icons, then the potion and
	 * the end-of-plan icons that follow them in the sheet.
	 */
	public static int[] skillIcons = {0, 1, 2, 3, 4, 5, 6, 8, 9};

	public static int[] skillIconsAlt = {0, 1, 2, 3, 4, 5, 7, 8, 9};

	/**
	 * Slots shown and ready at the start of a plan; a slot used once is cleared in the copy.
	 */
	private static final boolean[] skillFlags = {true, true, true, true, true, true, true, true, true};

	// keypad 1 to 9, in slot order
	private static final int[] keyMasks = {128, 1, 16, 8, 256, 4, 64, 2, 32};

	// ---- status screen ----

	/**
	 * The status screen tabs, in the order of the tab numbers the panels pass (1 to 5).
	 */
	public static String[] pages = {"队友", "技能", "装备", "任务", "地图"};

	public static int currentPage;

	// which screen stays behind a notice: 0 none, 1 status, 2 shop
	private static int openScreen;
	private static boolean onTabs;
	private static Heroine hero;
	private static int cellSize;
	private static int partnerSel;
	private static Collision[] skillList;
	private static int skillSel;
	private static int skillTop;
	private static GameData[] gridItems;
	private static int gridSel;
	private static int gridTop;
	private static int slotSel;
	private static Animation walk;
	private static Bitmap mapImage;
	private static Animation myMarker;
	private static Animation targetMarker;
	private static GameData[] stock;
	private static int shopRow;
	// the item the text box shows, and its text
	private static GameData textItem;
	private static String shownText;

	// ---- title menu ----

	private static int titleIndex;

	private static final String[] faceNames = {"叶问天", "小唯", "龙女"};

	private Dialog() {
	}

	/**
	 * One pass of the title menu: shows it until an entry is chosen, does that entry and returns.
	 * GameWorld calls it again while the state stays 0.
	 */
	public static void runTitleMenu() {
		if (GameUtils.soundEnabled) {
			GameUtils.playSound(0, true);
		}
		SkillShop shop = GameWorld.getLogic();
		int[] order = shop.getMenuIndices();
		// "More games" (6 and 7) shows only where the channel allows it.
		int count = 0;
		int[] entries = new int[order.length];
		for (int i = 0; i < order.length; i++) {
			if ((order[i] != 6 && order[i] != 7) || shop.isAvailable(order[i])) {
				entries[count++] = order[i];
			}
		}
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = titleLabel(entries[i]);
		}
		if (titleIndex >= count) {
			titleIndex = 0;
		}
		int choice = -1;
		int frame = 0;
		while (choice == -1) {
			Graphics g = GameWorld.beginFrame();
			g.clear(0);
			MenuRenderer.drawMenu(g, null, items, titleIndex, true, false, -1);
			g.setColor(0xFFFFFF);
			g.drawSoftKeys("确定", null);
			int tapped = menuTap(null, items);
			if (frame > 0) {
				if (Screen.isKeyPressed(UP)) {
					titleIndex = GameUtils.wrapIndex(titleIndex - 1, 0, count - 1);
				} else if (Screen.isKeyPressed(DOWN)) {
					titleIndex = GameUtils.wrapIndex(titleIndex + 1, 0, count - 1);
				} else if (Screen.isOkPressed()) {
					choice = entries[titleIndex];
				} else if (tapped != -1) {
					titleIndex = tapped;
					choice = entries[tapped];
				}
			}
			frame++;
			GameWorld.limitFrameRate();
		}
		switch (choice) {
			case 0:
				GameWorld.initNewGame();
				break;
			case 1:
				GameWorld.continueGame();
				break;
			case 2:
				toggleSound();
				break;
			case 3:
				showBox(null, "方向键：移动、选择|确定键：调查、确认|*键或右软键：状态|左软键：系统菜单|7键：吞噬模式|战斗中1-8键：选择技能|9键：结束选择", null);
				break;
			case 4:
				showBox(null, shop.getAboutText(), null);
				break;
			case 5:
				GameWorld.stop();
				break;
			case 6:
			case 7:
				Launcher.openUrl(((GamePayment) shop).getMoreGamesUrl(), false);
				break;
		}
	}

	private static String titleLabel(int entry) {
		switch (entry) {
			case 0:
				return "开始游戏";
			case 1:
				return "继续游戏";
			case 2:
				return soundLabel();
			case 3:
				return "游戏帮助";
			case 4:
				return "关于游戏";
			case 5:
				return "退出游戏";
			case 6:
				return "更多游戏";
			default:
				return "精品游戏";
		}
	}

	private static String soundLabel() {
		return GameUtils.soundEnabled ? "声音：开" : "声音：关";
	}

	/**
	 * The title music (clip 0) starts or stops with the setting.
	 */
	private static void toggleSound() {
		GameUtils.soundEnabled = !GameUtils.soundEnabled;
		if (GameUtils.soundEnabled) {
			GameUtils.playSound(0, true);
		} else {
			GameUtils.stopSound();
		}
	}

	/**
	 * The item of a drawMenu panel (footer layout, centred on the screen) tapped this frame, or
	 * -1. Same sizes as drawMenu: 110 px wide, a header adds 46 px, items are 21 px apart.
	 */
	private static int menuTap(String header, String[] items) {
		int panelWidth = 110;
		int panelHeight = 5;
		if (GameUtils.isNotBlank(header)) {
			int textWidth = Screen.getGraphics().getFont().measureText(header);
			if (textWidth > panelWidth) {
				panelWidth = textWidth + 18;
			}
			panelHeight = 46;
		}
		panelHeight += items.length * 21 - 1 + 5;
		int panelX = Screen.getWidth() - panelWidth >> 1;
		int panelY = Screen.getHeight() - panelHeight >> 1;
		if (panelY < 0) panelY = 1;
		int itemY = GameUtils.isNotBlank(header) ? panelY + 36 : panelY + 5;
		for (int i = 0; i < items.length; i++) {
			if (Screen.isTapped(panelX + 5, itemY + i * 21, panelWidth - 10, 20)) {
				return i;
			}
		}
		return -1;
	}

	// the bottom-right corner, where the back label sits
	private static boolean backTapped() {
		return Screen.isTapped(Screen.getWidth() - 40, Screen.getHeight() - 30, 40, 30);
	}

	/**
	 * The game menu of the map (left soft key): save, load, sound, back to the title.
	 */
	public static void showGameMenu() {
		int sel = 0;
		String header = "系统菜单";
		String[] items = new String[4];
		boolean running = true;
		int frame = 0;
		while (running) {
			items[0] = "保存游戏";
			items[1] = "读取游戏";
			items[2] = soundLabel();
			items[3] = "返回标题";
			Graphics g = GameWorld.beginFrame();
			MenuRenderer.drawBackground(g);
			MenuRenderer.drawMenu(g, header, items, sel, true, false, -1);
			g.setColor(0xFFFFFF);
			g.drawSoftKeys("确定", "返回");
			int tapped = menuTap(header, items);
			int choice = -1;
			if (frame > 0) {
				if (Screen.isKeyPressed(UP)) {
					sel = GameUtils.wrapIndex(sel - 1, 0, items.length - 1);
				} else if (Screen.isKeyPressed(DOWN)) {
					sel = GameUtils.wrapIndex(sel + 1, 0, items.length - 1);
				} else if (Screen.isOkPressed()) {
					choice = sel;
				} else if (tapped != -1) {
					sel = tapped;
					choice = tapped;
				} else if (Screen.isKeyPressed(BACK) || backTapped()) {
					running = false;
				}
			}
			frame++;
			GameWorld.limitFrameRate();
			switch (choice) {
				case 0:
					if (chooseSlot(true)) {
						running = false;
					}
					break;
				case 1:
					if (chooseSlot(false)) {
						running = false;
					}
					break;
				case 2:
					toggleSound();
					break;
				case 3:
					if (confirm("是否返回标题画面")) {
						GameWorld.resetToTitle();
						running = false;
					}
					break;
			}
		}
		// the key that closed the menu must not open it again
		Screen.releaseAll();
	}

	/**
	 * The slot picker. Loading (save false) refuses an empty slot and loads slot 1 to 3; saving
	 * writes the slot and its two name lines. Returns true when a game was loaded or saved, false
	 * when the player backs out.
	 */
	public static boolean chooseSlot(boolean save) {
		String[][] names = GameWorld.loadNames();
		boolean[] empty = GameWorld.getEmptySlots();
		int sel = 0;
		int picked = -1;
		int noticeFrames = 0;
		boolean running = true;
		int frame = 0;
		while (running) {
			Graphics g = GameWorld.beginFrame();
			MenuRenderer.drawChoiceList(g, sel, names);
			if (noticeFrames > 0) {
				MenuRenderer.drawCenteredMessage(g, "此存档为空", MenuRenderer.labelColors[0], true);
				noticeFrames--;
			}
			// the same rows as drawChoiceList
			int itemWidth = Screen.getWidth() - 30;
			int itemX = Screen.getWidth() - itemWidth >> 1;
			int spacing = (Screen.getHeight() - 42 * names.length) / (names.length + 2);
			int tapped = -1;
			for (int i = 0; i < names.length; i++) {
				if (Screen.isTapped(itemX, spacing + (spacing + 42) * i, itemWidth, 42)) {
					tapped = i;
				}
			}
			int choice = -1;
			if (frame > 0) {
				if (Screen.isKeyPressed(UP)) {
					sel = GameUtils.wrapIndex(sel - 1, 0, names.length - 1);
				} else if (Screen.isKeyPressed(DOWN)) {
					sel = GameUtils.wrapIndex(sel + 1, 0, names.length - 1);
				} else if (Screen.isOkPressed()) {
					choice = sel;
				} else if (tapped != -1) {
					sel = tapped;
					choice = tapped;
				} else if (Screen.isKeyPressed(BACK) || backTapped()) {
					running = false;
				}
			}
			if (choice != -1) {
				if (!save && empty[choice]) {
					noticeFrames = 15;
				} else {
					picked = choice;
					running = false;
				}
			}
			frame++;
			GameWorld.limitFrameRate();
		}
		if (picked == -1) {
			return false;
		}
		if (save) {
			GameWorld.saveSlot(picked + 1);
			names[picked][0] = Labels.sceneNames[GameWorld.getScene().getSceneIndex()];
			names[picked][1] = "Lv" + GameWorld.getPlayer().level;
			GameWorld.saveNames(names);
			show("保存成功", true);
		} else {
			GameWorld.loadSlot(picked + 1);
		}
		return true;
	}

	/**
	 * A yes/no question. True for yes (OK, the left soft key or a tap on it).
	 */
	public static boolean confirm(String question) {
		String[] lines = GameUtils.wrapText(question, 155);
		int answer = -1;
		int frame = 0;
		while (answer == -1) {
			Graphics g = GameWorld.beginFrame();
			drawBackdrop(g, null);
			int tapped = MenuRenderer.showConfirmDialog(g, lines, 0, 0);
			if (frame > 0) {
				if (tapped != -1) {
					answer = tapped;
				} else if (Screen.isOkPressed()) {
					answer = 1;
				} else if (Screen.isKeyPressed(BACK)) {
					answer = 0;
				}
			}
			frame++;
			GameWorld.limitFrameRate();
		}
		return answer == 1;
	}

	/**
	 * A one-line notice, kept until a key or a tap. fullScreen false centres it in the 176x208
	 * panel area, over the status screen or shop when one is open.
	 */
	public static void show(String text, boolean fullScreen) {
		boolean running = true;
		int frame = 0;
		while (running) {
			Graphics g = GameWorld.beginFrame();
			drawBackdrop(g, null);
			MenuRenderer.drawCenteredMessage(g, text, MenuRenderer.labelColors[0], fullScreen);
			if (dismissed(frame)) {
				running = false;
			}
			frame++;
			GameWorld.limitFrameRate();
		}
	}

	public static void showMessage(String text) {
		show(text, true);
	}

	/**
	 * The image (if any) above a framed box of the '|'-separated lines, over the scene or battle,
	 * until a key. The second argument is not used.
	 */
	public static void show(Bitmap image, Object unused, String text) {
		showBox(image, text, null);
	}

	/**
	 * The same with the given battle kept behind it.
	 */
	public static void show(Bitmap image, Object unused, String text, Object unused2, Roles backdrop) {
		showBox(image, text, backdrop);
	}

	private static void showBox(Bitmap image, String text, Roles backdrop) {
		int boxWidth = Screen.getWidth() - 16;
		String[] lines = GameUtils.wrapText(text, boxWidth - 16);
		int rowHeight = Screen.getGraphics().getFont().getHeight() + 6;
		int boxHeight = lines.length * rowHeight + 16;
		int imageHeight = image != null ? image.getHeight() + 4 : 0;
		int top = Screen.getHeight() - imageHeight - boxHeight >> 1;
		if (top < 0) top = 0;
		int boxX = Screen.getWidth() - boxWidth >> 1;
		int boxY = top + imageHeight;
		boolean running = true;
		int frame = 0;
		while (running) {
			Graphics g = GameWorld.beginFrame();
			drawBackdrop(g, backdrop);
			if (image != null) {
				g.drawImage(image, Screen.getWidth() >> 1, top, 17);
			}
			MenuRenderer.drawFrame(g, boxX, boxY, boxWidth, boxHeight);
			for (int i = 0; i < lines.length; i++) {
				g.drawStringBox(lines[i], boxX, boxY + 8 + i * rowHeight, boxWidth, rowHeight, MenuRenderer.labelColors[0]);
			}
			if (dismissed(frame)) {
				running = false;
			}
			frame++;
			GameWorld.limitFrameRate();
		}
	}

	/**
	 * A story line (script command 2). side 0 puts the speaker's portrait on the right, any other
	 * value on the left.
	 */
	public static void showLine(String speaker, String text, StoryScene scene, int side) {
		speak(speaker, text, scene.loadResource(speaker), null, side != 0);
	}

	/**
	 * A line in battle, over the battle. left puts the portrait on the left, the enemy's side.
	 */
	public static void show(String speaker, String text, Roles backdrop, boolean left) {
		speak(speaker, text, GameWorld.getScene().loadResource(speaker), backdrop, left);
	}

	/**
	 * The text is revealed left to right, two lines a page. A key shows the rest of the page,
	 * then turns to the next page, and after the last page closes.
	 */
	private static void speak(String speaker, String text, Object face, Roles backdrop, boolean left) {
		if (speaker == null) speaker = "";
		String[] lines = TextUtil.wrapColoredText(text, Screen.getWidth() - 36);
		String[] shown = new String[2];
		int[] widths = new int[2];
		int[] offsets = new int[2];
		int page = 0;
		boolean running = true;
		int frame = 0;
		while (running) {
			for (int i = 0; i < 2; i++) {
				int line = page * 2 + i;
				shown[i] = line < lines.length ? lines[line] : null;
				widths[i] = shown[i] != null ? TextUtil.measureText(shown[i]) + 2 : 0;
			}
			Graphics g = GameWorld.beginFrame();
			drawBackdrop(g, backdrop);
			drawFace(g, face, left);
			MenuRenderer.drawSpeechPanel(g, speaker, shown, MenuRenderer.labelColors[0], 0, offsets);
			boolean revealed = true;
			for (int i = 0; i < 2; i++) {
				if (offsets[i] < widths[i]) {
					offsets[i] += 12;
					revealed = false;
					break;
				}
			}
			if (dismissed(frame)) {
				if (!revealed) {
					offsets[0] = widths[0];
					offsets[1] = widths[1];
				} else if ((page + 1) * 2 < lines.length) {
					page++;
					offsets[0] = 0;
					offsets[1] = 0;
				} else {
					running = false;
				}
			}
			frame++;
			GameWorld.limitFrameRate();
		}
	}

	// The portrait stands on the panel: at the left above the name tab, or at the right.
	private static void drawFace(Graphics g, Object face, boolean left) {
		int panelY = Screen.getHeight() - 60;
		if (face instanceof Bitmap) {
			if (left) {
				g.drawImage((Bitmap) face, 4, panelY - 31, 36);
			} else {
				g.drawImage((Bitmap) face, Screen.getWidth() - 4, panelY, 40);
			}
		} else if (face instanceof Animation) {
			Animation head = (Animation) face;
			if (left) {
				head.drawAt(g, 40, panelY - 31);
			} else {
				head.drawAt(g, Screen.getWidth() - 40, panelY);
			}
			head.update();
		}
	}

	/**
	 * True once a key or a tap after the screen's first frame dismisses it.
	 */
	private static boolean dismissed(int frame) {
		return frame > 0 && (Screen.isSkipPressed() || Screen.isTapped(0, 0, Screen.getWidth(), Screen.getHeight()));
	}

	/**
	 * Script command 33: the portrait of face 0 (the hero), 1 (小唯) or 2 (龙女) in the middle of
	 * the scene until a key.
	 */
	public static void showPortrait(int faceId) {
		Object face = GameWorld.getScene().loadResource(faceNames[faceId]);
		boolean running = true;
		int frame = 0;
		while (running) {
			Graphics g = GameWorld.beginFrame();
			drawBackdrop(g, null);
			if (face instanceof Bitmap) {
				g.drawImage((Bitmap) face, Screen.getWidth() >> 1, Screen.getHeight() >> 1, 3);
			} else if (face instanceof Animation) {
				((Animation) face).drawAt(g, Screen.getWidth() >> 1, Screen.getHeight() >> 1);
				((Animation) face).update();
			}
			if (dismissed(frame)) {
				running = false;
			}
			frame++;
			GameWorld.limitFrameRate();
		}
	}

	/**
	 * Scene event 0: the black bands slide in (a cut scene starts).
	 */
	public static void slideBandsIn() {
		GameWorld.getScene().slideIn();
	}

	/**
	 * Scene event 1: the bands slide out again.
	 */
	public static void slideBandsOut() {
		GameWorld.getScene().slideOut();
	}

	/**
	 * The battle behind a dialog: the given one, else the running battle or the scene
	 * (drawBackground), else black at the title. A notice over the status screen or the shop keeps
	 * that screen behind it.
	 */
	private static void drawBackdrop(Graphics g, Roles backdrop) {
		if (backdrop != null) {
			backdrop.draw(g);
		} else if (openScreen == 1) {
			drawStatus(g);
		} else if (openScreen == 2) {
			drawShop(g);
		} else if (Roles.instance != null || GameWorld.getScene() != null) {
			MenuRenderer.drawBackground(g);
		} else {
			g.clear(0);
		}
	}

	// ---- battle skill planning ----

	public static boolean[] copySkillFlags() {
		boolean[] copy = new boolean[skillFlags.length];
		System.arraycopy(skillFlags, 0, copy, 0, skillFlags.length);
		return copy;
	}

	/**
	 * Lets the player fill the plan (up to actions.length actions) with keys 1 to 9 or taps on
	 * the 3x3 slots. Each slot but 0 is used at most once, a skill needs MP left (the cost may
	 * take it below 0), a slot flags marks unavailable is refused with its reason in red. Key 9
	 * (slot 8) ends the plan; a full plan ends by itself. Returns the filled actions, or null when
	 * slot 8 comes before any action, which repeats last turn's plan.
	 */
	public static int[] chooseSkills(Roles roles, Heroine hero, boolean[] flags, String[] blockReasons, int[] actions) {
		String[] logLines = new String[20];
		int[] logOffsets = new int[20];
		int[] logColors = new int[20];
		int lineIndex = 0;
		StringBuffer sb = new StringBuffer();
		int color = 0;
		int logWidth = 143;
		int logHeight = 47;
		if (Screen.getHeight() <= 208) {
			logWidth = 98;
			logHeight = 40;
		} else if (Screen.getHeight() <= 240) {
			logWidth = 136;
			logHeight = 66;
		}
		int[] table = roles.getSkillTable();
		boolean[] ready = copySkillFlags();
		int[] lastCast = null;
		int count = 0;
		int mp = hero.mp;
		int[] result = null;
		// frames still drawn after the plan is full, so the last icon is seen arriving
		int closing = -1;
		boolean running = true;
		int frame = 0;
		while (running) {
			Graphics g = GameWorld.beginFrame();
			roles.drawBackdrop(g);
			roles.drawActors(g);
			roles.drawEffects(g);
			roles.drawFlash(g);
			roles.drawHUD(g, false);
			int tapped = MenuRenderer.drawSkillSlotsWithSelection(g, hero, flags, actions, ready, lastCast);
			lastCast = null;
			MenuRenderer.drawLogLines(g, logLines, logOffsets, logColors, logWidth, logHeight);
			roles.drawFrame(g, mp);
			if (closing >= 0) {
				if (closing-- == 0) {
					result = actions;
					running = false;
				}
			} else if (frame > 0) {
				for (int key = 0; key < keyMasks.length; key++) {
					if (!Screen.isKeyPressed(keyMasks[key]) && tapped != key) continue;
					if (key == 8) {
						result = count > 0 ? actions : null;
						running = false;
						break;
					}
					if (!flags[key]) {
						if (blockReasons[key] != null) {
							sb.append(blockReasons[key]);
							color = 0xFF0000;
						}
						break;
					}
					if (!ready[key]) break;
					if (key == 7) {
						sb.append("使用药品");
					} else {
						if (mp <= 0) {
							sb.append("真气不足");
							color = 0xFF0000;
							break;
						}
						Collision skill = key == 0 ? new Collision(0, 0) : new Collision(table[key], hero.getCompanionLevel(table[key]));
						sb.append(skill.name);
						sb.append("消耗");
						sb.append(skill.cost);
						mp -= skill.cost;
					}
					color = 0x00FFFF;
					if (key != 0) {
						ready[key] = false;
					}
					lastCast = new int[] {key, count, 0};
					actions[count++] = key;
					if (count == actions.length) {
						closing = 4;
					}
					break;
				}
			}
			if (sb.length() > 0) {
				String[] wrapped = TextUtil.wrapColoredText(sb.toString(), logWidth - 10);
				int lineNo = 0;
				// New lines take only empty ring slots, each 20 px below the one before.
				while (lineNo < wrapped.length && logLines[lineIndex] == null) {
					logLines[lineIndex] = wrapped[lineNo];
					logColors[lineIndex] = color;
					if (lineIndex == 0) {
						logOffsets[lineIndex] = logOffsets[logLines.length - 1] + 20;
					} else {
						logOffsets[lineIndex] = logOffsets[lineIndex - 1] + 20;
					}
					if (logOffsets[lineIndex] < 0) logOffsets[lineIndex] = 0;
					lineIndex = GameUtils.wrapIndex(lineIndex + 1, 0, logLines.length - 1);
					lineNo++;
				}
				sb.delete(0, sb.length());
			}
			// Lines rise 3 px a frame and are cleared once above -logHeight - 25.
			for (int line = 0; line < logLines.length; line++) {
				if (logOffsets[line] < -logHeight - 25) {
					logLines[line] = null;
					logOffsets[line] = 0;
				} else {
					logOffsets[line] -= 3;
				}
			}
			frame++;
			GameWorld.limitFrameRate();
		}
		return result;
	}

	// ---- status screen ----

	/**
	 * The status screen from the map, opened at the given tab (0 partners, 1 skills, 2 equipment,
	 * 3 task, 4 map). LEFT/RIGHT pick a tab, DOWN or OK enters it, UP at its top goes back to the
	 * tabs, back closes the screen.
	 */
	public static void showStatus(int page) {
		MenuRenderer.loadButtonImages();
		hero = GameWorld.getPlayer();
		cellSize = Bitmap.load("/k_98.png").getWidth();
		currentPage = page;
		onTabs = page != 1;
		partnerSel = 0;
		skillSel = 0;
		skillTop = 0;
		gridSel = -1;
		gridTop = 0;
		slotSel = -1;
		buildSkillList();
		gridItems = hero.getItems();
		Animation lead = GameWorld.getScene().getLeadActor();
		walk = new Animation(lead.getSprite());
		walk.setState(lead.animIndex);
		mapImage = Bitmap.load("/k_map.png");
		myMarker = new Animation(GameWorld.getScene().mapSigns[0].getSprite());
		myMarker.setState(3);
		targetMarker = new Animation(GameWorld.getScene().mapSigns[0].getSprite());
		targetMarker.setState(2);
		if (!onTabs && skillList.length == 0) {
			onTabs = true;
		}
		runScreen(1);
		walk = null;
		mapImage = null;
		myMarker = null;
		targetMarker = null;
		skillList = null;
	}

	/**
	 * Runs the status screen (1) or the shop (2) until it closes, then lets go of its button
	 * images and of the keys that closed it.
	 */
	private static void runScreen(int screen) {
		openScreen = screen;
		boolean running = true;
		int frame = 0;
		while (running) {
			Graphics g = GameWorld.beginFrame();
			drawBackdrop(g, null);
			if (frame > 0) {
				running = screen == 1 ? updateStatus() : updateShop();
			}
			frame++;
			GameWorld.limitFrameRate();
		}
		openScreen = 0;
		gridItems = null;
		MenuRenderer.releaseButtonImages();
		Screen.releaseAll();
	}

	private static void buildSkillList() {
		short[] ids = hero.companionIds;
		skillList = new Collision[ids.length];
		for (int i = 0; i < ids.length; i++) {
			int level = hero.companionLevels[i];
			Collision skill = new Collision(ids[i], level);
			StringBuffer sb = new StringBuffer();
			sb.append("等级").append(level);
			// Only advanced skills gain exp and levels.
			if (ItemInfo.isAdvanced(ids[i])) {
				sb.append("|经验").append(hero.getCompanionExp(ids[i]));
				sb.append("/").append(hero.getCompanionUpgradeCost(ids[i]));
			}
			sb.append("|消耗真气").append(skill.cost);
			sb.append("|").append(skill.description);
			skill.description = sb.toString();
			skillList[i] = skill;
		}
	}

	// partners 0 and 1 have joined when their party flag (1 or 2) is set
	private static boolean[] partnersPresent() {
		return new boolean[] {GameWorld.inParty(1), GameWorld.inParty(2)};
	}

	private static int[] partnerCards() {
		boolean[] present = partnersPresent();
		int count = (present[0] ? 1 : 0) + (present[1] ? 1 : 0);
		int[] cards = new int[count];
		int n = 0;
		for (int i = 0; i < 2; i++) {
			if (present[i]) cards[n++] = i;
		}
		return cards;
	}

	// the hero's stats in the stats grid order: power, defense, attack, hit
	private static String[] statLabels() {
		return new String[] {Integer.toString(hero.power), Integer.toString(hero.defense), Integer.toString(hero.attack), Integer.toString(hero.hitRate)};
	}

	private static void drawStatus(Graphics g) {
		MenuRenderer.drawBackground(g);
		switch (currentPage) {
			case 0: {
				boolean[] present = partnersPresent();
				int[][] groups = new int[2][];
				for (int i = 0; i < 2; i++) {
					if (present[i]) {
						groups[i] = new int[] {Counters.counters[3 + i], 100, Counters.counters[5 + i], 100};
					}
				}
				MenuRenderer.drawFriendsPanel(g, hero, partnerSel, groups, statLabels(), present);
				if (!onTabs) MenuRenderer.focusCard(partnerSel);
				break;
			}
			case 1: {
				int rows = Math.min(2, skillList.length - skillTop);
				Object[] shown = new Object[rows];
				for (int i = 0; i < rows; i++) {
					shown[i] = skillList[skillTop + i];
				}
				MenuRenderer.drawSkillsPanel(g, shown, skillSel - skillTop, skillSel, Math.max(1, skillList.length - 1));
				if (!onTabs) MenuRenderer.focusItem(skillSel - skillTop);
				break;
			}
			case 2: {
				GameData selected = gridSel >= 0 ? gridItems[gridSel] : null;
				GameData[] equipped = hero.getEquipped();
				String[] deltas = null;
				if (selected != null) {
					deltas = equipDeltas(selected);
				} else if (slotSel >= 0 && equipped[slotSel] != null) {
					deltas = removeDeltas(equipped[slotSel]);
				}
				int sel = gridSel >= 0 ? gridSel - gridTop * 4 : -1;
				MenuRenderer.drawEquipPanel(g, hero, gridPage(gridItems), sel, gridTop, gridScrollMax(gridItems), equipped, deltas, walk, slotSel);
				if (selected != null && !onTabs) {
					MenuRenderer.drawTextBox(g, itemText(selected, false), sel);
				}
				if (!onTabs) {
					if (gridSel >= 0) {
						MenuRenderer.focusGridItem(sel);
					} else {
						MenuRenderer.focusSlot(slotSel);
					}
				}
				break;
			}
			case 3: {
				Object[] tasks;
				if (Counters.counters[20] < ItemInfo.titles.length) {
					tasks = new Object[] {new ItemInfo(Counters.counters[20])};
				} else {
					tasks = new Object[0];
				}
				MenuRenderer.drawTaskPanel(g, tasks, 0);
				break;
			}
			default:
				MenuRenderer.drawMapPanel(g, mapImage, myMarker, targetMarker);
				break;
		}
		if (onTabs) MenuRenderer.focusCurrentTab();
		MenuRenderer.updateCursor(g);
		g.setColor(MenuRenderer.labelColors[0]);
		g.drawSoftKeys(null, "返回");
	}

	/**
	 * The keys and taps of one frame of the status screen. Returns false when it closes.
	 */
	private static boolean updateStatus() {
		if (Screen.isKeyPressed(BACK) || backTapped()) {
			return false;
		}
		int ox = Screen.getWidth() - 176 >> 1;
		int oy = Screen.getHeight() - 208 >> 1;
		for (int i = 0; i < pages.length; i++) {
			if (Screen.isTapped(ox + 4 + i * 34, oy + 4, 32, 22)) {
				currentPage = i;
				onTabs = true;
				return true;
			}
		}
		if (onTabs) {
			if (Screen.isKeyPressed(LEFT)) {
				currentPage = GameUtils.wrapIndex(currentPage - 1, 0, pages.length - 1);
			} else if (Screen.isKeyPressed(RIGHT)) {
				currentPage = GameUtils.wrapIndex(currentPage + 1, 0, pages.length - 1);
			} else if (Screen.isKeyPressed(DOWN) || Screen.isOkPressed()) {
				enterPage();
			}
			return true;
		}
		switch (currentPage) {
			case 0:
				updatePartners(ox, oy);
				break;
			case 1:
				updateSkills(ox, oy);
				break;
			case 2:
				updateEquipment(ox, oy);
				break;
		}
		return true;
	}

	// Tasks and the map have nothing to select, so the cursor stays on the tabs there.
	private static void enterPage() {
		switch (currentPage) {
			case 0:
				if (partnerCards().length > 0) {
					partnerSel = 0;
					onTabs = false;
				}
				break;
			case 1:
				if (skillList.length > 0) {
					onTabs = false;
				}
				break;
			case 2:
				onTabs = false;
				if (gridItems.length > 0) {
					gridSel = gridTop * 4;
					slotSel = -1;
				} else {
					gridSel = -1;
					slotSel = 0;
				}
				break;
		}
	}

	private static void updatePartners(int ox, int oy) {
		int[] cards = partnerCards();
		if (partnerSel >= cards.length) partnerSel = 0;
		int chosen = -1;
		for (int i = 0; i < cards.length; i++) {
			if (Screen.isTapped(ox + 6, oy + 24 + i * 67, 164, 67)) {
				partnerSel = i;
				chosen = i;
			}
		}
		if (Screen.isKeyPressed(UP)) {
			if (partnerSel == 0) {
				onTabs = true;
			} else {
				partnerSel--;
			}
		} else if (Screen.isKeyPressed(DOWN)) {
			if (partnerSel < cards.length - 1) partnerSel++;
		} else if (Screen.isOkPressed()) {
			chosen = partnerSel;
		}
		if (chosen != -1) {
			hero.setPartner(cards[chosen], true);
		}
	}

	private static void updateSkills(int ox, int oy) {
		for (int i = 0; i < Math.min(2, skillList.length - skillTop); i++) {
			if (Screen.isTapped(ox + 16, oy + 43 + i * (cellSize + 2), 146, cellSize)) {
				skillSel = skillTop + i;
			}
		}
		if (Screen.isKeyPressed(UP)) {
			if (skillSel == 0) {
				onTabs = true;
			} else {
				skillSel--;
			}
		} else if (Screen.isKeyPressed(DOWN)) {
			if (skillSel < skillList.length - 1) skillSel++;
		}
		// two rows show at a time
		if (skillSel < skillTop) skillTop = skillSel;
		if (skillSel > skillTop + 1) skillTop = skillSel - 1;
	}

	private static void updateEquipment(int ox, int oy) {
		int count = gridItems.length;
		for (int i = 0; i < 16; i++) {
			int index = gridTop * 4 + i;
			if (index < count && Screen.isTapped(ox + 66 + i % 4 * (cellSize + 2), oy + 60 + i / 4 * (cellSize + 3), cellSize, cellSize)) {
				if (gridSel == index) {
					equip(gridItems[index]);
				} else {
					gridSel = index;
					slotSel = -1;
				}
				return;
			}
		}
		for (int s = 0; s < 4; s++) {
			if (Screen.isTapped(ox + 11 + s % 2 * (cellSize + 3), oy + 112 + s / 2 * (cellSize + 3), cellSize, cellSize)) {
				if (slotSel == s) {
					unequip(s);
				} else {
					slotSel = s;
					gridSel = -1;
				}
				return;
			}
		}
		if (gridSel >= 0) {
			int row = gridSel / 4;
			int col = gridSel % 4;
			if (Screen.isKeyPressed(LEFT)) {
				if (col > 0) {
					gridSel--;
				} else {
					// from the grid's first column to the right column of the worn slots
					slotSel = row - gridTop < 2 ? 1 : 3;
					gridSel = -1;
				}
			} else if (Screen.isKeyPressed(RIGHT)) {
				if (col < 3 && gridSel + 1 < count) gridSel++;
			} else if (Screen.isKeyPressed(UP)) {
				if (row == 0) {
					onTabs = true;
				} else {
					gridSel -= 4;
				}
			} else if (Screen.isKeyPressed(DOWN)) {
				if (gridSel + 4 < count) {
					gridSel += 4;
				} else if ((row + 1) * 4 < count) {
					gridSel = count - 1;
				}
			} else if (Screen.isOkPressed()) {
				equip(gridItems[gridSel]);
			}
			if (gridSel >= 0) {
				if (gridSel / 4 < gridTop) gridTop = gridSel / 4;
				if (gridSel / 4 > gridTop + 3) gridTop = gridSel / 4 - 3;
			}
		} else {
			int row = slotSel / 2;
			int col = slotSel % 2;
			if (Screen.isKeyPressed(LEFT)) {
				if (col == 1) slotSel--;
			} else if (Screen.isKeyPressed(RIGHT)) {
				if (col == 0) {
					slotSel++;
				} else if (count > 0) {
					gridSel = Math.min(count - 1, (gridTop + row * 2) * 4);
					slotSel = -1;
				}
			} else if (Screen.isKeyPressed(UP)) {
				if (row == 0) {
					onTabs = true;
				} else {
					slotSel -= 2;
				}
			} else if (Screen.isKeyPressed(DOWN)) {
				if (row == 0) slotSel += 2;
			} else if (Screen.isOkPressed()) {
				unequip(slotSel);
			}
		}
	}

	/**
	 * Wears the item in its slot (GameData.itemSlots: 0 the weapon, 1 to 4 the worn slots); what
	 * was worn there goes back to the items.
	 */
	private static void equip(GameData item) {
		int slot = GameData.itemSlots[item.id];
		if (slot < 0 || slot > 4) {
			show("无法装备", false);
			return;
		}
		short old;
		if (slot == 0) {
			old = hero.weaponId;
			hero.weaponId = item.id;
		} else {
			old = hero.equipment[slot];
			hero.equipment[slot] = item.id;
		}
		hero.removeItem(item.id);
		if (old != -1) {
			hero.addItem(old);
		}
		hero.recalcStats();
		refreshItems();
	}

	private static void unequip(int slot) {
		short id = hero.equipment[slot + 1];
		if (id == -1) return;
		hero.equipment[slot + 1] = -1;
		hero.addItem(id);
		hero.recalcStats();
		refreshItems();
	}

	private static void refreshItems() {
		gridItems = hero.getItems();
		if (gridSel >= gridItems.length) gridSel = gridItems.length - 1;
		if (gridSel < 0 && slotSel < 0) slotSel = 0;
		if (gridTop > 0 && gridTop * 4 >= gridItems.length) gridTop = Math.max(0, (gridItems.length - 1) / 4 - 3);
	}

	// the 16 items of the grid page that starts at gridTop
	private static GameData[] gridPage(GameData[] items) {
		GameData[] page = new GameData[16];
		for (int i = 0; i < 16; i++) {
			int index = gridTop * 4 + i;
			if (index < items.length) page[i] = items[index];
		}
		return page;
	}

	private static int gridScrollMax(GameData[] items) {
		return Math.max(1, (items.length + 3) / 4 - 4);
	}

	/**
	 * What wearing the item would change, against what its slot holds now, in the stats grid
	 * order (power, defense, attack, hit); null for a zero change. Null for items not worn.
	 */
	private static String[] equipDeltas(GameData item) {
		int slot = GameData.itemSlots[item.id];
		if (slot < 0 || slot > 4) return null;
		GameData worn = null;
		if (slot == 0) {
			worn = new GameData(hero.weaponId, 1);
		} else if (hero.equipment[slot] != -1) {
			worn = new GameData(hero.equipment[slot], 1);
		}
		int[] now = worn != null ? bonuses(worn) : new int[4];
		int[] next = bonuses(item);
		String[] deltas = new String[4];
		for (int i = 0; i < 4; i++) {
			deltas[i] = Heroine.formatSignedOrNull(next[i] - now[i]);
		}
		return deltas;
	}

	private static String[] removeDeltas(GameData worn) {
		int[] now = bonuses(worn);
		String[] deltas = new String[4];
		for (int i = 0; i < 4; i++) {
			deltas[i] = Heroine.formatSignedOrNull(-now[i]);
		}
		return deltas;
	}

	private static int[] bonuses(GameData item) {
		return new int[] {item.powerBonus, item.defenseBonus, item.attackBonus, item.hitBonus};
	}

	/**
	 * The item's text for the text box: its note, its non-zero bonuses, and in the shop its price.
	 * The same String while the item stays selected, so drawTextBox keeps scrolling it (the shop's
	 * stock, which shows the price, and the hero's items are different objects).
	 */
	private static String itemText(GameData item, boolean withPrice) {
		if (item == textItem) {
			return shownText;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(GameData.itemNotes[item.id]);
		// the stat names the skill texts use (defense is the crit chance)
		appendBonus(sb, "力量", item.powerBonus, "");
		appendBonus(sb, "攻击", item.attackBonus, "");
		appendBonus(sb, "会心", item.defenseBonus, "");
		appendBonus(sb, "闪避", item.hitBonus, "");
		appendBonus(sb, "生命", item.hpBonus, "");
		appendBonus(sb, "真气", item.mpBonus, "");
		appendBonus(sb, "金钱", item.moneyBonusPct, "%");
		appendBonus(sb, "经验", item.expBonusPct, "%");
		if (withPrice) {
			sb.append("|价格：").append(GameData.itemValues[item.id]);
		}
		textItem = item;
		shownText = sb.toString();
		return shownText;
	}

	private static void appendBonus(StringBuffer sb, String label, int value, String unit) {
		if (value != 0) {
			sb.append("|").append(label).append(Heroine.formatSigned(value)).append(unit);
		}
	}

	// ---- shop ----

	/**
	 * The shop: row 0 buys (the items with a price), row 1 sells the hero's items at half
	 * price, row 2 leaves. OK or RIGHT enters a row's grid, LEFT at its first column goes back to
	 * the rows; OK on an item asks the quantity.
	 */
	public static void showShop() {
		MenuRenderer.loadButtonImages();
		hero = GameWorld.getPlayer();
		cellSize = Bitmap.load("/k_98.png").getWidth();
		EventQueue list = new EventQueue(GameData.itemCount);
		for (int id = 0; id < GameData.itemCount; id++) {
			if (GameData.itemValues[id] > 0) {
				list.add(new GameData(id, -1));
			}
		}
		stock = new GameData[list.size()];
		list.toArray(stock);
		gridItems = hero.getItems();
		shopRow = 0;
		gridSel = -1;
		gridTop = 0;
		runScreen(2);
		stock = null;
	}

	private static GameData[] shopList() {
		return shopRow == 1 ? gridItems : stock;
	}

	private static void drawShop(Graphics g) {
		MenuRenderer.drawBackground(g);
		GameData[] list = shopList();
		GameData selected = gridSel >= 0 ? list[gridSel] : null;
		int sel = gridSel >= 0 ? gridSel - gridTop * 4 : -1;
		String[] deltas = selected != null ? equipDeltas(selected) : null;
		MenuRenderer.drawShopPanel(g, hero, gridPage(list), sel, gridTop, gridScrollMax(list), shopRow, deltas);
		if (selected != null) {
			MenuRenderer.drawTextBox(g, itemText(selected, shopRow == 0), sel);
			MenuRenderer.focusGridItem(sel);
		} else {
			MenuRenderer.focusRow(shopRow);
		}
		MenuRenderer.updateCursor(g);
		g.setColor(MenuRenderer.labelColors[0]);
		g.drawSoftKeys(null, "返回");
	}

	private static boolean updateShop() {
		if (Screen.isKeyPressed(BACK) || backTapped()) {
			return false;
		}
		int ox = Screen.getWidth() - 176 >> 1;
		int oy = Screen.getHeight() - 208 >> 1;
		GameData[] list = shopList();
		for (int r = 0; r < 3; r++) {
			if (Screen.isTapped(ox + 14, oy + 68 + r * 20, 40, 16)) {
				if (r == 2) return false;
				shopRow = r;
				gridSel = -1;
				gridTop = 0;
				return true;
			}
		}
		for (int i = 0; i < 16; i++) {
			int index = gridTop * 4 + i;
			if (shopRow != 2 && index < list.length && Screen.isTapped(ox + 66 + i % 4 * (cellSize + 2), oy + 60 + i / 4 * (cellSize + 3), cellSize, cellSize)) {
				if (gridSel == index) {
					trade(list[index]);
				} else {
					gridSel = index;
				}
				return true;
			}
		}
		if (gridSel < 0) {
			if (Screen.isKeyPressed(UP)) {
				if (shopRow > 0) shopRow--;
			} else if (Screen.isKeyPressed(DOWN)) {
				if (shopRow < 2) shopRow++;
			} else if (Screen.isOkPressed() || Screen.isKeyPressed(RIGHT)) {
				if (shopRow == 2) return false;
				if (list.length > 0) {
					gridSel = 0;
					gridTop = 0;
				}
			}
			return true;
		}
		int row = gridSel / 4;
		int col = gridSel % 4;
		if (Screen.isKeyPressed(LEFT)) {
			if (col > 0) {
				gridSel--;
			} else {
				gridSel = -1;
			}
		} else if (Screen.isKeyPressed(RIGHT)) {
			if (col < 3 && gridSel + 1 < list.length) gridSel++;
		} else if (Screen.isKeyPressed(UP)) {
			if (row > 0) gridSel -= 4;
		} else if (Screen.isKeyPressed(DOWN)) {
			if (gridSel + 4 < list.length) {
				gridSel += 4;
			} else if ((row + 1) * 4 < list.length) {
				gridSel = list.length - 1;
			}
		} else if (Screen.isOkPressed()) {
			trade(list[gridSel]);
		}
		if (gridSel >= 0) {
			if (gridSel / 4 < gridTop) gridTop = gridSel / 4;
			if (gridSel / 4 > gridTop + 3) gridTop = gridSel / 4 - 3;
		}
		return true;
	}

	/**
	 * The quantity dialog, then the purchase or sale. The left arrow (LEFT or UP) adds one, the
	 * right arrow (RIGHT or DOWN) takes one away, as drawTradeDialog shows them.
	 */
	private static void trade(GameData item) {
		boolean selling = shopRow == 1;
		int unitPrice = selling ? GameData.itemValues[item.id] / 2 : GameData.itemValues[item.id];
		int maxQuantity;
		if (selling) {
			if (unitPrice <= 0) {
				show("无法出售", false);
				return;
			}
			maxQuantity = hero.getItemCount(item.id);
		} else {
			maxQuantity = Math.min(99, hero.money / unitPrice);
			if (maxQuantity < 1) {
				show("金钱不足", false);
				return;
			}
		}
		int ox = Screen.getWidth() - 176 >> 1;
		int oy = Screen.getHeight() - 208 >> 1;
		int quantity = 1;
		int answer = -1;
		int frame = 0;
		while (answer == -1) {
			Graphics g = GameWorld.beginFrame();
			drawShop(g);
			MenuRenderer.drawTradeDialog(g, item.name, unitPrice, quantity, maxQuantity, selling, hero.money);
			if (frame > 0) {
				if (Screen.isKeyPressed(LEFT | UP) || Screen.isTapped(ox + 26, oy + 70, 20, 23)) {
					if (quantity < maxQuantity) quantity++;
				} else if (Screen.isKeyPressed(RIGHT | DOWN) || Screen.isTapped(ox + 130, oy + 70, 20, 23)) {
					if (quantity > 1) quantity--;
				} else if (Screen.isOkPressed() || Screen.isTapped(ox + 18, oy + 136, 40, 30)) {
					answer = 1;
				} else if (Screen.isKeyPressed(BACK) || Screen.isTapped(ox + 118, oy + 136, 40, 30)) {
					answer = 0;
				}
			}
			frame++;
			GameWorld.limitFrameRate();
		}
		if (answer == 0) return;
		int total = unitPrice * quantity;
		if (selling) {
			if (hero.removeItem(item.id, (short) quantity)) {
				hero.addMoney(total);
				gridItems = hero.getItems();
				if (gridSel >= gridItems.length) gridSel = gridItems.length - 1;
				show("出售成功", false);
			} else {
				show("数量不足", false);
			}
		} else {
			if (hero.spendMoney(-total)) {
				hero.addItem(item.id, (short) quantity);
				gridItems = hero.getItems();
				show("购买成功", false);
			} else {
				show("金钱不足", false);
			}
		}
	}
}
