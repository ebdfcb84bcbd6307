/*
 * A Canvas-based game class whose state lives entirely in static fields, shared by level setup,
 * per-segment actor sorting and a menu system. Menus form a stack of script nodes: jumpTo reads
 * the next node from a commandScripts row, pushes the current node onto actionQueue at depth
 * activeSlot, and switches screens through setScreen2; goBack pops that stack. Each menu screen
 * draws its static parts once into an offscreen buffer between pushScreen and popScreen when
 * redrawPending, resetFlag or a per-slot soundFlags entry asks for it. Every frame it then draws
 * the backdrop, draws the highlighted item on top and reads input through handleKeys. A negative
 * keyStates entry is treated as a press throughout.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class Game extends Canvas implements Runnable {
	static final int[] menuItemsBasic = { 78, 79, 82 };
	static final int[] menuItemsExtra = { 78, 79, 82, 86 };
	/**
	 * Indexed by menu id; column 1 selects an entry of sprites, and a value of 16 there means cell
	 * 14 is used, any other value cell 10.
	 */
	static final int[][] menuLayout;
	static Graphics screenGraphics;
	/**
	 * Key state per key code; every check here only tests for a negative value.
	 */
	static byte[] keyStates;
	static int frameCounter = 0;
	static int frameDelta2;
	public static SoundPlayerThread camera;
	static int levelNumber = 0;
	static int currentScreen;
	static boolean resetFlag;
	static boolean redrawPending;
	private static Graphics bufGraphics;
	private static Image backgroundImage;
	private static Graphics savedScreen;
	static Sprite bgSprite;
	static Sprite cursorSprite2;
	static Sprite cursorSprite;
	static Sprite glowSprite;
	static Sprite backItems;
	/**
	 * Highlighted item per menu slot; enterState clears the first 10 entries, so the array needs
	 * at least 10.
	 */
	static int[] selectedIndex;
	static boolean menuOpen;
	static boolean scoreShown;
	/**
	 * Per-slot flag set by handleKeys whenever the selection moves; drawMenu rebuilds its buffered
	 * panel when it is set, and the drawers clear it afterwards.
	 */
	static boolean[] soundFlags;
	/**
	 * Stack of commandScripts node ids; activeSlot is the number of entries in use.
	 */
	private static int[] actionQueue;
	static int activeSlot;
	private static int currentNode;
	static byte[] saveData;
	static int pageIndex;
	private static boolean active;
	static boolean isPaused;
	static int[] scoreValues;
	static boolean finished;
	static boolean soundEnabled;
	public static boolean debugMode;
	public static boolean extraOn;
	static int totalScore;
	static int energy;
	static int rate;
	private static int lastPressTime;
	private static int lastKeyAction;
	private static long elapsedMillis;
	static int dirtyFlags2;
	static boolean quitRequested;
	static int cameraY;
	private static int cameraTarget;
	private static int cameraLag;
	private static int gearIndex;
	private static int prevAngle;
	static boolean animFlag;
	static Sprite[] sprites;
	private static int[] hitTimers;
	private static int cooldown;
	private static int bonusTimer;
	private static int accuracy;
	static Sprite[] textSprites;
	private static int kills;
	private static boolean collided;
	static byte[] mapData;
	static byte[] animData;
	static int focalLength;
	private static int camHeight;
	static int distance;
	private static int curveAngle;
	private static int camOffset;
	private static int nextIndex;
	private static int angleDelta;
	private static int ballState;
	private static int lapCount;
	private static int bounceOffset;
	static int originX;
	static int originY;
	static int bounceTimer;
	static int cameraHeight;
	private static int baseX;
	private static int lastTime;
	private static int gearShift;
	private static int baseY;
	private static int fuelLast;
	private static int bobOffset;
	static int segmentCount;
	static int ballCount;
	private static int levelLimit;
	private static int[] nodeIndex;
	private static short[] nodeCount;
	/**
	 * For each visible segment, actors sorted by descending sortKey, with nodeCount holding how
	 * many entries are filled.
	 */
	private static BallPhysics[][] laneNodes;
	private static short[] nodeLaneCount;
	/**
	 * For each visible segment, actors of kind 0 or 3 in arrival order, with nodeLaneCount holding
	 * the fill count.
	 */
	private static BallPhysics[][] itemCards;
	static BallPhysics playerCar;
	static BallPhysics enemyActor;
	static BallPhysics[] actorPool;
	static int playerPlace;
	static int carCount;
	private static int scoreA;
	private static int scoreB;
	private static String message;
	private static int messageTimer;
	static long bonusTicks;
	private static int hitCount;
	private static int idleTicks;
	private static int comboCount;
	private static int bonusTimer2;
	static int frameIndex;
	static boolean loaded;
	static int[] modifierTable;
	static short[][] carSpecs;
	private static int shakeRemaining;
	static int mapWidth;
	static boolean backPressed;
	private static int[] itemFlags;
	private static Player music;

	public static boolean isExtended = false;

	public static boolean isAlternate = false;

	static byte[] tileMarks;
	static byte[][] rowMarks;
	static int[][] entryTable;

	/**
	 * Files an enabled actor under its segment, counted from nodeIndex[0]. It goes into laneNodes
	 * in sorted position and, for kinds 0 and 3, also into itemCards.
	 */
	private static void updateCar(BallPhysics ball) {
		int seg;
		if (!ball.enabled) {
			return;
		}
		// The offset wraps around the track, so with segmentCount 40, nodeIndex[0] 38 and nodeIdx
		// 2, seg is -36 + 40 = 4.
		if ((seg = ball.nodeIdx - nodeIndex[0]) < 0) {
			seg += segmentCount;
		}
		// Segments 0 to 10 are always accepted. Segment 11 is accepted only for actors whose
		// sortKey is below angleDelta, and in every case only when inRange(seg) agrees.
		if ((seg < 11 || seg == 11 && ball.sortKey < angleDelta) && ball.inRange(seg)) {
			int node = nodeCount[seg];
			BallPhysics[] cars = laneNodes[seg];
			int insertIdx = 0;
			// keep the segment's list sorted by descending depth
			if (node < cars.length) {
				// Uses >= so a new actor goes after existing actors with an equal key, keeping
				// ties in arrival order.
				while (insertIdx < node && cars[insertIdx].sortKey >= ball.sortKey) {
					insertIdx++;
				}
				// Shifts the tail down one place to open insertIdx; when the list is already full
				// the actor is left out of it.
				for (int i = node; i > insertIdx; i--) {
					cars[i] = cars[i - 1];
				}
				cars[insertIdx] = ball;
				nodeCount[seg]++;
			}
			if (ball.kind == 0 || ball.kind == 3) {
				itemCards[seg][nodeLaneCount[seg]] = ball;
				nodeLaneCount[seg]++;
			}
		}
	}

	/**
	 * Puts every per-level value back to its start state, choosing counts, places and timers from
	 * pageIndex, and finally clears entryTable.
	 */
	private static void resetLevel() {
		focalLength = 158;
		camHeight = 1200;
		bobOffset = 0;
		active = false;
		isPaused = false;
		quitRequested = false;
		for (int i = 0; i < 2; i++) {
			actorPool[i].enabled = false;
		}
		if (pageIndex != 2 && pageIndex != 3) {
			enemyActor.enabled = false;
		}
		// The car is placed at the start first, because nextIndex and angleDelta below are read
		// from its nodeIdx and sortKey.
		playerCar.setSegments(0, segmentCount - 1, 1023, 0);
		playerCar.posX = 0;
		playerCar.posY = 0;
		playerCar.enabled = true;

		BallPhysics.pathIndex = 0;
		BallPhysics.lastSegment = -1;

		curveAngle = 0;
		camOffset = 0;

		nextIndex = playerCar.nodeIdx;
		angleDelta = playerCar.sortKey - 700;
		ballState = playerCar.speedValue;
		lapCount = 0;
		originX = 0;
		originY = 0;
		// A negative offset borrows one segment, so sortKey 300 gives -400, then 624 with
		// nextIndex moved back one segment, wrapping to segmentCount - 1 below zero.
		if (angleDelta < 0) {
			angleDelta += 1024;
			if (--nextIndex < 0) {
				nextIndex += segmentCount;
			}
		}
		gearShift = 0;
		cameraHeight = 194;
		BallPhysics.scale = 4096;
		short maxSpeed = carSpecs[saveData[0]][3];
		// rate is 4096 * maxSpeed / boosted speed in 12-bit fixed point, so maxSpeed 100 with
		// modifierTable[4] of 1024 gives a boosted speed of 125 and a rate of 409600 / 125 = 3276.
		int speedWithBoost = maxSpeed + (maxSpeed * modifierTable[4] >> 12);
		rate = (maxSpeed << 12) / speedWithBoost;
		energy = 1024;
		totalScore = 0;
		hitCount = 0;
		idleTicks = 0;
		comboCount = 0;
		ballState = playerCar.speedValue;
		kills = 0;
		lastKeyAction = -1;
		lastPressTime = 0;
		// The actor count depends on the page: 4 on page 4, 3 on page 6, otherwise 7.
		if (pageIndex == 4) {
			ballCount = 4;
		} else if (pageIndex == 6) {
			ballCount = 3;
		} else {
			ballCount = 7;
		}
		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				// Both columns scale with levelLimit over 128, so levelLimit 128 gives 30 for the
				// first three lanes and 20 for the rest.
				BallPhysics.lanePenalties[i][1] = 30 * levelLimit >> 7;
			} else {
				BallPhysics.lanePenalties[i][1] = 20 * levelLimit >> 7;
			}
			BallPhysics.lanePenalties[i][0] = BallPhysics.lanePenalties[i][1];
		}
		// Pages 2 and 3 keep enemyActor enabled and skip resetBalls, so the other actors carry
		// over their state.
		if (pageIndex != 2 && pageIndex != 3) {
			BallPhysics.resetBalls();
		}
		if (pageIndex == 5) {
			playerPlace = 1;
		} else if (pageIndex == 3) {
			playerPlace = 0;
		} else if (pageIndex == 4) {
			playerPlace = 5;
			mapWidth = 0;
		} else if (pageIndex == 2) {
			playerPlace = 3;
		} else {
			playerPlace = ballCount;
		}
		initRandomRanges();
		elapsedMillis = 0L;
		for (int i = 0; i < scoreValues.length; i++) {
			scoreValues[i] = 0;
		}
		playerCar.lapTag = 0;
		BallPhysics.speedMode = 1;
		if (pageIndex == 5) {
			bonusTimer2 = 20;
		} else if (pageIndex == 3 || pageIndex == 4) {
			playerCar.setSegments(0, segmentCount - 1, -7168, 0);
			playerCar.lockTimer = 68266;
			bonusTicks = 0L;
			playerCar.lapTag = -1;
		} else if (pageIndex == 2) {
			playerCar.setSegments(0, segmentCount - 1, -7168, 0);
			playerCar.lockTimer = 68266;
			scoreA = 0;
			scoreB = 0;
			message = "";
			messageTimer = 0;
			playerCar.lapTag = -1;
		} else if (pageIndex == 1) {
			playerCar.lapTag = -1;
		}
		carCount = 0;
		animFlag = false;
		for (int i = 0; i < 1; i++) {
			hitTimers[i] = 0;
		}
		cooldown = 0;
		bonusTimer = 0;
		accuracy = 0;
		lastTime = baseX;
		fuelLast = baseY;
		gearShift = 0;
		BallPhysics.initBall();
		collided = false;
		dirtyFlags2 = 0;
		// The camera fields all start equal to energy, so the camera begins at rest with no lag to
		// catch up.
		cameraY = energy;
		cameraLag = energy;
		cameraTarget = energy;
		gearIndex = playerPlace;
		prevAngle = 1024;
		distance = 0;
		shakeRemaining = 0;
		moveOrigin(0, 0);
		frameIndex = 0;
		bounceTimer = 0;
		bounceOffset = 0;
		BallPhysics.bounceCount = 0;
		BallPhysics.lapPhase = 0;
		loaded = false;
		// Each row is nulled before the table is dropped, and a null table is skipped.
		if (entryTable != null) {
			for (int i = 0; i < entryTable.length; i++) {
				entryTable[i] = null;
			}
			entryTable = null;
		}
	}

	/**
	 * Opens a menu at the given node with an empty stack, clearing the selection and repaint flags
	 * of all 10 slots.
	 */
	private static void enterState(int stateId) {
		int ctr = 0;
		while (ctr < 10) {
			selectedIndex[ctr] = 0;
			soundFlags[ctr] = false;
			ctr++;
		}
		activeSlot = 0;
		currentNode = stateId;
		menuOpen = true;
	}

	/**
	 * Follows the target in column slot + 3 of the current node's row, where column 0 of a row is
	 * its screen action; a target of -1 behaves like going back.
	 */
	static void jumpTo(int slot) {
		int nextNode;
		if ((nextNode = commandScripts[currentNode][slot + 3]) == -1) {
			goBack();
			return;
		}
		int action = commandScripts[nextNode][0];
		// The current node is pushed before the switch, so goBack can restore it; activeSlot grows
		// by one per jump.
		actionQueue[activeSlot] = currentNode;
		if (isAlternate && isExtended && action == 56) {
			SoundBank.stopSound(0);
		}
		setScreen2(action);
		currentNode = nextNode;
		activeSlot++;
	}

	/**
	 * Always sets backPressed, but at depth 0 nothing else changes.
	 */
	static void goBack() {
		backPressed = true;
		if (activeSlot > 0) {
			activeSlot--;
			currentNode = actionQueue[activeSlot];
			menuOpen = true;
			setScreen2(commandScripts[currentNode][0]);
		}
	}

	/**
	 * Moves the selection for slot activeSlot over itemCount items and returns true only when a
	 * confirm key is pressed while menuOpen. prevKey and nextKey pick which key pair moves up or
	 * down.
	 */
	static boolean handleKeys(int activeSlot, int itemCount, int prevKey, int nextKey, boolean allowScroll) {
		// A confirm press may also start music, but only when scoreShown and debugMode are set,
		// selectedIndex[1] is nonzero and sound channel 0 is idle; any exception from that is
		// ignored.
		if (menuOpen && (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0)) {
			if (scoreShown) {
				try {
					if (!SoundBank.isPlaying(0)) {
						if (selectedIndex[1] != 0 && debugMode) {
							music.start();
						}
					}
				} catch (Exception err) {
				}
			}
			backPressed = true;
			return true;
		}
		// Moving up from item 0 wraps to the last item, so with 2 items index 0 becomes 1.
		if ((prevKey == 11 || prevKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
			if (selectedIndex[activeSlot] == 0) {
				selectedIndex[activeSlot] = itemCount - 1;
			} else {
				selectedIndex[activeSlot] = selectedIndex[activeSlot] - 1;
			}
			backPressed = false;
			soundFlags[activeSlot] = true;
		}
		if ((prevKey == 13 || prevKey == 5) && (keyStates[13] < 0 || keyStates[5] < 0)) {
			if (selectedIndex[activeSlot] == 0) {
				selectedIndex[activeSlot] = itemCount - 1;
			} else {
				selectedIndex[activeSlot] = selectedIndex[activeSlot] - 1;
			}
			backPressed = false;
			soundFlags[activeSlot] = true;
		}
		// Moving down from the last item wraps to 0.
		if ((nextKey == 12 || nextKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
			if (selectedIndex[activeSlot] == itemCount - 1) {
				selectedIndex[activeSlot] = 0;
			} else {
				selectedIndex[activeSlot] = selectedIndex[activeSlot] + 1;
			}
			backPressed = false;
			soundFlags[activeSlot] = true;
		}
		if ((nextKey == 14 || nextKey == 7) && (keyStates[14] < 0 || keyStates[7] < 0)) {
			if (selectedIndex[activeSlot] == itemCount - 1) {
				selectedIndex[activeSlot] = 0;
			} else {
				selectedIndex[activeSlot] = selectedIndex[activeSlot] + 1;
			}
			backPressed = false;
			soundFlags[activeSlot] = true;
		}
		return false;
	}

	/**
	 * On a confirm press, flips option 0, 1 or 2 and saves the new settings. It returns true only
	 * when a flip happened; any other id never changes anything.
	 */
	private static boolean toggleOption(int optionId) {
		boolean changed = false;
		if (optionId == 0) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				extraOn = !extraOn;
				updateFade();
				save();
				if (extraOn) {
					if (levelNumber == 19) {
						SoundBank.playSound(0, 0, 1);
					} else {
						SoundBank.playSound(9, 0, 1);
					}
				} else {
					SoundBank.stopSound(0);
					if (debugMode) {
						music.start();
					}
				}
				changed = true;
			}
		} else if (optionId == 1) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				System.out.println("MARLO ===========================");
				debugMode = !debugMode;
				updateFade();
				save();
				if (debugMode) {
					System.out.println("xxxx play sound confinre");
					if (!SoundBank.isPlaying(0)) {
						music.start();
					}
				} else {
					music.stop();
				}
				changed = true;
			}
		} else if (optionId == 2) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				soundEnabled = !soundEnabled;
				changed = true;
				save();
			}
		}
		return changed;
	}

	/**
	 * For ids 0 to 2, reports whether a confirm key is down; any other id gives false.
	 */
	private static boolean isOptionActive(int optionId) {
		boolean active = false;
		if (optionId == 0) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				active = true;
			}
		} else if (optionId == 1) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				active = true;
			}
		} else if (optionId == 2) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				active = true;
			}
		}
		return active;
	}

	/**
	 * Sends drawing to the offscreen buffer until popScreen. The pair cannot nest, because a
	 * second push would store the buffer as the saved screen.
	 */
	static void pushScreen() {
		savedScreen = screenGraphics;
		screenGraphics = bufGraphics;
	}

	static void popScreen() {
		screenGraphics = savedScreen;
		savedScreen = null;
	}

	static void drawBackground() {
		screenGraphics.drawImage(backgroundImage, 0, 0, 0);
	}

	/**
	 * Returns true only when it had to cache the cell for this palette slot, picking cell 14 for
	 * sprite 16 and cell 10 otherwise.
	 */
	private static boolean loadMenuImage(int menuId, int slot) {
		boolean changed = false;
		Sprite ms;
		if ((ms = sprites[menuLayout[menuId][1]]).images == null || ms.images[slot] == null || ms.images[slot][0] == null) {
			int index = 0;
			if (menuLayout[menuId][1] == 16) {
				index = 14;
			} else {
				index = 10;
			}
			ms.cacheCell(index, slot);
			changed = true;
		}
		return changed;
	}

	/**
	 * Clears the same cell choice from every palette that has images, using sprite 17 instead
	 * while finished is set.
	 */
	private static void redrawMenuItem(int itemIndex) {
		int index = 0;
		int imgIdx = menuLayout[itemIndex][1];
		Sprite ms;
		if ((ms = sprites[finished ? 17 : imgIdx]).images == null) {
			return;
		}
		index = 0;
		if (menuLayout[itemIndex][1] == 16) {
			index = 14;
		} else {
			index = 10;
		}
		for (int i = 0; i < ms.paletteCount; i++) {
			if (ms.images[i] != null) {
				ms.clearImages(index, i);
			}
		}
	}

	/**
	 * Draws a two-item menu and returns true when an item is chosen. The panel is rebuilt into the
	 * buffer only when the slot's flag or resetFlag is set, and the highlight is redrawn every
	 * frame.
	 */
	private static boolean drawMenu(int sel) {
		if (soundFlags[sel] || resetFlag) {
			int itemCount;
			int yPos;
			// resetFlag forces a rebuild and also puts the selection back on item 0.
			if (resetFlag) {
				selectedIndex[sel] = 0;
			}
			resetFlag = false;
			soundFlags[sel] = false;
			pushScreen();
			setClipRect(0, 0, 480, 320);
			if (backPressed) {
				GarageScreen.drawPanelBackground(screenGraphics, null);
			}
			if (levelNumber == 35) {
				wrapText(SoundBank.getText(150), 1, 228);
			}
			screenGraphics.setColor(0);
			fillInClip(0, 0, 480, 320);
			GarageScreen.drawFramePanel(screenGraphics, 0, 20, 480, 280, 7223, 13141, 1, false);
			backItems.drawCells(screenGraphics, 0, 240, 160, 0);
			(textSprites[1]).paletteIndex = 0;
			itemCount = 2;
			yPos = 0;
			while (yPos < itemCount) {
				// Item i sits at y = 80 + (i + 2) * 40, so 160 and 200; item 1 uses sprite cell 16
				// and item 0 cell 15.
				GarageScreen.drawCarPanel(screenGraphics, 240, 80 + ((yPos + 1 + 1) * 40), false);
				drawSprite2(yPos == 1 ? 16 : 15, 1, 240, 80 + ((yPos + 1 + 1) * 40), 3);
				yPos++;
			}
			if (levelNumber == 35) {
				textSprites[0].setPalette(0);
				drawText(SoundBank.getText(293), 0, 240, 50, 3);
			}
			popScreen();
			// The full clip is set again on the real screen after drawing returns to it.
			setClipRect(0, 0, 480, 320);
			soundFlags[sel] = false;
		}
		// The backdrop covers the previous frame's highlight before the current one is drawn.
		drawBackground();
		GarageScreen.drawCarPanel(screenGraphics, 240, 80 + ((selectedIndex[sel] + 1 + 1) * 40), true);
		if (MenuScreen.isSoundActive()) {
			textSprites[1].paletteIndex = 1;
		} else {
			textSprites[1].paletteIndex = 0;
		}
		drawSprite2(selectedIndex[sel] == 1 ? 16 : 15, 1, 240, 80 + ((selectedIndex[sel] + 1 + 1) * 40), 3);
		// Key 18 counts as a choice: it selects item 1 when levelNumber is 17, otherwise item 0,
		// and returns true.
		if (keyStates[18] < 0) {
			if (levelNumber == 17) {
				selectedIndex[sel] = 1;
			} else {
				selectedIndex[sel] = 0;
			}
			return true;
		}
		return handleKeys(sel, 2, 11, 12, true);
	}

	private static void loadAssets() {
		animData = null;
		animData = wrapBytes(SoundBank.loadBytes(SoundBank.findId(194, 200)), 0, 368);
		mapData = SoundBank.loadBytes(193);
	}

	private static void requestRedraw() {
		soundEnabled = true;
	}

	/**
	 * Shows a list of GlyphTable.xOffsets.length entries, 46 pixels apart from y 68, building the
	 * panel once per redrawPending. Confirm jumps to the node for the selected entry and key 18
	 * goes back.
	 */
	private static void drawSelectionScreen() {
		if (redrawPending) {
			selectedIndex[activeSlot] = 0;
		}
		SoundBank.playSound(0, 0, 1);
		if (redrawPending || soundFlags[activeSlot]) {
			int itemIdx;
			int rowY;
			if (redrawPending) {
				pushScreen();
				itemIdx = 0;
				while (itemIdx < 4) {
					itemFlags[itemIdx] = -1;
					itemIdx++;
				}
				// Entry 1 gets a new marker when any tileMarks value from index 1 on equals 1;
				// entries 0 and 2 keep -1, so they never blink.
				itemIdx = 1;
				while (itemIdx < tileMarks.length) {
					if (tileMarks[itemIdx] == 1) {
						itemFlags[1] = 0;
						break;
					}
					itemIdx++;
				}
				itemIdx = 0;
				// Entry 3 gets a marker when any row has a 1 past index 0; break only ends the
				// scan of that row.
				while (itemIdx < rowMarks.length) {
					int j = 1;
					while (j < rowMarks[itemIdx].length) {
						if (rowMarks[itemIdx][j] == 1) {
							itemFlags[3] = 0;
							break;
						}
						j++;
					}
					itemIdx++;
				}
				GarageScreen.drawDialog(screenGraphics, SoundBank.getText(89), 40, 48, 400, 154, SoundBank.getText(2), null, true, true, false);
				rowY = 68;
				textSprites[1].setPalette(0);
				itemIdx = 0;
				while (itemIdx < GlyphTable.xOffsets.length) {
					GarageScreen.drawCarPanel(screenGraphics, 330, rowY, false);
					drawSprite2(GlyphTable.xOffsets[itemIdx], 1, 335, rowY, 3);
					(sprites[25]).drawCells(screenGraphics, GlyphTable.glyphIndexes[itemIdx], 175, rowY, 0);
					rowY += 46;
					itemIdx++;
				}
				popScreen();
			}
			soundFlags[activeSlot] = false;
		}
		drawBackground();
		if (MenuScreen.isSoundActive()) {
			textSprites[1].setPalette(1);
		} else {
			textSprites[1].setPalette(0);
		}
		// Selected entry i is redrawn highlighted at y = 68 + i * 46, so entry 2 is at 160.
		int rowY = 68 + (selectedIndex[activeSlot] * 46);
		GarageScreen.drawCarPanel(screenGraphics, 330, rowY, true);
		drawSprite2(GlyphTable.xOffsets[selectedIndex[activeSlot]], 1, 335, rowY, 3);
		(sprites[25]).drawCells(screenGraphics, GlyphTable.glyphIndexes[selectedIndex[activeSlot]], 175, rowY, 0);
		int itemIdx = 0;
		// blink a marker on entries flagged as new
		while (itemIdx < GlyphTable.xOffsets.length) {
			// frameCounter % 10 < 5 shows the marker for 5 frames out of every 10.
			if (itemFlags[itemIdx] > -1 && frameCounter % 10 < 5) {
				(sprites[25]).drawCells(screenGraphics, 6, 175, 68 + (itemIdx * 46), 0);
			}
			itemIdx++;
		}
		if (redrawPending) {
			redrawPending = false;
		}
		// The selected index is used directly as the script slot, so the entry order must match
		// the node's target columns.
		if (handleKeys(activeSlot, GlyphTable.xOffsets.length, 11, 12, true)) {
			jumpTo(selectedIndex[activeSlot]);
		}
		if (keyStates[18] < 0) {
			goBack();
		}
	}

	/**
	 * Shows the overall completion percentage and a browsable list of 10 entries, each with two
	 * texts and an unlocked or locked icon; the static header is built and saved while
	 * redrawPending is set.
	 */
	private static void drawResultScreen() {
		textSprites[0].setPalette(0);
		if (redrawPending) {
			int route;
			pushScreen();
			GarageScreen.drawDialog(screenGraphics, SoundBank.getText(99), 158, 48, 320, 160, SoundBank.getText(2), null, true, true, false);
			// Integer percentage of 150 stars, so 75 stars gives 50 and 149 gives 99.
			route = 100 * GarageScreen.totalStars() / 150;
			String drawTextTempStr;
			drawText(drawTextTempStr = "" + route + "% " + SoundBank.getText(101), 1, 315, 60, 3);
			textSprites[0].setPalette(0);
			drawText(SoundBank.getText(103), 0, 180, 88, 36);
			sprites[28].setPalette(0);

			sprites[28].drawCells(screenGraphics, 0, 450, 88, 0);
			textSprites[0].setPalette(1);
			drawText("" + GarageScreen.totalStars() + "/" + 150, 0, 440, 88, 40);

			textSprites[0].setPalette(0);
			save();
			popScreen();
		}
		// The return value is ignored, so confirm does nothing here and only the selection moves,
		// using the 13 and 14 key pair.
		handleKeys(activeSlot, 10, 13, 14, true);
		int sel = selectedIndex[activeSlot];
		drawBackground();
		GarageScreen.drawSpecPanel(screenGraphics, 104, 319, 33, 25, 1077913, 10145002, 10145002, 12380668);
		textSprites[1].setPalette(0);
		// Entry sel uses text id 238 + sel for its title and 248 + sel for its body, so the 10
		// entries take two consecutive blocks of 10 ids.
		measureText(wrapText(SoundBank.getText(sel + 238), 1, 320), 1, 315, 165, 3);
		if (GarageScreen.isUnlocked(sel)) {
			sprites[25].drawCells(screenGraphics, 3, 318, 119, 0);
		} else {
			// The lock icon is loaded from the resource on every frame it is shown, and a load
			// failure simply leaves it undrawn.
			try {
				screenGraphics.setColor(0);
				Image imgLock = Image.createImage("lock_small.png");
				screenGraphics.drawImage(imgLock, 318, 119, 3);
			} catch (Exception err) {
			}
		}
		measureText(wrapText(SoundBank.getText(sel + 248), 0, 320), 0, 317, 195, 3);
		soundFlags[activeSlot] = false;
		GarageScreen.drawArrowPair(screenGraphics, 196, 439, 119, false);
		if (keyStates[18] < 0) {
			goBack();
		}
	}
}
