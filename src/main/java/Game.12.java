/*
 * Game drives a landscape 480x320 canvas whose behaviour is spread over static methods that share
 * static fields rather than instance state. The pause menu is drawn in full only after resetFlag
 * is set and otherwise repaints just the items whose highlight changed, then routes a confirmed
 * choice to another screen. The race-result helpers set playerPlace by game mode, and addRaceScore
 * turns that place into earnings, totalScore and stage bonuses. checkUnlocks and queueValue record
 * unlocks in pendingEvents, and pointer presses are rotated into landscape coordinates before
 * input receives them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Game canvas: pause menu, sound setup, race results, unlocks, scoring and pointer input.
public class Game extends Canvas implements Runnable {

	/**
	 * The length of this array (7) is the item count passed to handleKeys, matching the seven menu
	 * items drawn.
	 */
	static final int[] menuOffsets = {4, 8, 12, 15, 5, 9, 10};
	private static int[] spriteIds = new int[19];
	static Graphics screenGraphics;
	static byte[] keyStates;
	public static MenuScreen input;
	private static int pointerX;
	private static int pointerY;
	static boolean resetFlag;
	static boolean dirtyA;
	static boolean redrawPending;
	private static boolean dirtyC;
	static int[] menuSelection;
	static boolean scoreShown;
	static boolean[] soundFlags;
	static byte[] saveData;
	static int gameMode;
	private static int[] spawnTable;
	private static boolean hasBonus;
	static int counter;
	static int[][][] entityData;
	static int animStep;
	static boolean soundEnabled;
	static boolean introDone;
	public static boolean sfxOn;
	public static boolean musicOn;
	static int totalScore;
	static int earnings;
	static Sprite[] textSprites;
	private static int selectedSpawn;
	static BallPhysics playerCar;
	static int playerPlace;
	static int stageIndex;
	private static int[][] radarBlips;
	private static boolean[] cleared;
	static boolean pointerHandled;
	private static int[][] bonusCounts;
	private static Player confirmSound;
	private static Player countdownSound;
	private static int[] placeRewards;
	private static int[][] itemInfo;
	static byte[][] carUpgrades;
	static int[][] pendingEvents;
	private static int[][] rewardBreakdown;

	private static void handlePause() {
		try {
			int x = 0;
			int y = 0;
			if (resetFlag) {
				// While any dirty flag is set, both the current and previous selection restart at
				// the first item, so no stale highlight is left.
				if (dirtyA || redrawPending || dirtyC) {
					menuSelection[1] = 0;
					menuSelection[0] = 0;
				}
				soundFlags[0] = true;
				// Fills spriteIds with 23 to 41, one id per entry.
				for (int i = 0; i < spriteIds.length; i++) {
					spriteIds[i] = i + 23;
				}
			}
			if (resetFlag) {
				setClipRect(0, 0, 480, 320);
				screenGraphics.setColor(0);
				fillInClip(0, 0, 480, 320);
				Hud.drawBackground(screenGraphics, Utils.getImage(3));
				textSprites[1].draw(0);
				drawSprite2(3, 1, 240, 17, 3);
				// Item y is 29 + (i + 1) * 33 + 16, so item 0 sits at 78 and item 6 at 276.
				for (int i = 0; i < 7; i++) {
					Hud.drawMenuItem(29 + (i + 1) * 33 + 16, i);
				}
				resetFlag = false;
				soundFlags[0] = false;
			} else if (soundFlags[0] || MenuScreen.needsRedraw) {
				Hud.drawMenuItem(29 + (menuSelection[0] + 1) * 33 + 16, menuSelection[0]);
				if (menuSelection[0] != menuSelection[1]) {
					// redraw the previously selected item without highlight
					int itemY = 29 + (menuSelection[1] + 1) * 33 + 16;
					setClipRect(0, 0, 480, 320);
					Hud.drawMenuItem(itemY, menuSelection[1]);
				}
				soundFlags[0] = false;
			}
			// Items 2 and 3 are toggles, and toggleOption's result decides whether the next frame
			// repaints.
			if (menuSelection[0] == 2) {
				soundFlags[0] = toggleOption(0);
			}
			if (menuSelection[0] == 3) {
				soundFlags[0] = toggleOption(1);
			}
			scoreShown = menuSelection[0] != 0;
			// Recording the previous selection after drawing lets the next frame clear its
			// highlight.
			menuSelection[1] = menuSelection[0];
			if (handleKeys(0, menuOffsets.length, 11, 12, true)) {
				switch (menuSelection[0]) {
					case 0:
						scoreShown = true;
						setScreen2(44);
						break;
					case 1:
						setScreen2(46);
						break;
					case 2:
						soundFlags[1] = true;
						break;
					case 3:
						soundFlags[1] = true;
						break;
					case 4:
						setScreen2(48);
						break;
					case 5:
						setScreen2(46);
						break;
					case 6:
						setScreen2(46);
						break;
					default:
						break;
				}
			}
			// A negative value in keyStates[18] leaves for screen 44, the same as confirming item
			// 0.
			if (keyStates[18] < 0) {
				setScreen2(44);
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer()
					.append("Exception in pause jitu").append(ex).toString());
		}
	}

	static void applyVolume() {
		// Volume is 0 only when both sound effects and music are off, and 100 otherwise.
		Utils.setVolume(0, !sfxOn && !musicOn ? 0 : 100);
	}

	// Reads the image tightly packed, then spreads its rows out to the given scan length.
	private static void readImagePixels(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width,
			int height) {
		// Passing width as the scan length packs the rows with no gaps, and the loop below spreads
		// them out.
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		int gap = scanLength - width;
		int shift = gap * height;
		if (shift == 0) {
			return;
		}
		// Rows are moved from last to first and right to left because each destination is at or
		// after its source. For example, with width 4, scan 6 and height 3, row 2 moves from 8..11
		// to 12..15, and zeroing the sources leaves the gaps as 0.
		for (int row = height - 1; row >= 0; row--) {
			shift -= gap;
			int start = row * width;
			for (int col = width - 1; col >= 0; col--) {
				int pixel = pixels[start + col];
				pixels[start + col] = 0;
				pixels[start + shift + col] = pixel;
			}
		}
	}

	private static void assignWinningResult() {
		playerCar.stage = stageIndex + 1;
		// Modes 0, 2, 3 and 4 get a random place. Mode 5 gets place 0, modes 1 and 6 get place 0
		// and a random spawnTable entry, and any other mode only sets the stage.
		if (gameMode != 0 && gameMode != 3 && gameMode != 4 && gameMode != 2) {
			if (gameMode == 5) {
				playerPlace = 0;
				return;
			}
			if (gameMode == 1 || gameMode == 6) {
				playerPlace = 0;
				selectedSpawn = spawnTable[Utils.random(0, 3)];
			}
			return;
		}
		playerPlace = (byte) Utils.random(0, 3);
	}

	private static void assignLosingResult() {
		playerCar.stage = stageIndex + 1;
		// On a loss, modes 0, 2, 3 and 4 get place 4 and mode 5 gets place 1. Modes 1 and 6 reset
		// selectedSpawn and leave playerPlace unchanged.
		if (gameMode != 0 && gameMode != 3 && gameMode != 4 && gameMode != 2) {
			if (gameMode == 5) {
				playerPlace = 1;
				return;
			}
			if (gameMode == 1 || gameMode == 6) {
				selectedSpawn = 0;
			}
			return;
		}
		playerPlace = 4;
	}

	private static void loadSounds() {
		try {
			// Both players are created together, so a failure before confirmSound is assigned
			// makes the next call retry both. Any exception is only printed.
			if (confirmSound == null) {
				countdownSound = Manager.createPlayer("".getClass().getResourceAsStream("/m_countdown.mid"), "audio/midi");
				confirmSound = Manager.createPlayer("".getClass().getResourceAsStream("/sfx_menu_confirm.mid"),
						"audio/midi");
				confirmSound.realize();
				confirmSound.prefetch();
				countdownSound.realize();
				countdownSound.prefetch();
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("ExceptionException").append(ex).toString());
		}
	}

	private static void checkUnlocks() {
		if (hasBonus) {
			int money = Hud.getMoney();
			int unlockIndex = -1;
			byte car = saveData[1];
			// A car whose first two upgrade levels are both above 10 gets applyHit on every later
			// upgrade entry.
			if (carUpgrades[car][0] > 10 && carUpgrades[car][1] > 10) {
				for (int i = 2; i < carUpgrades[car].length; i++) {
					applyHit(car, i, (byte) 1, (byte) 0, false);
				}
			}
			for (int i = 1; i < itemInfo.length; i++) {
				if (getFlag(itemInfo[i][0], 0, (byte) 0) == 1) {
					unlockIndex = i;
					break;
				}
			}
			// The search starts at index 1, so -1 means no unlockable item was found. A match is
			// applied only when the money from Hud covers its price in itemInfo[i][1], and the
			// item id is then queued in slot 0.
			if (unlockIndex > 0 && money >= itemInfo[unlockIndex][1]) {
				for (int i = 0; i < 2; i++) {
					applyHit(itemInfo[unlockIndex][0], i, (byte) 1, (byte) 0, false);
				}
				queueValue(0, itemInfo[unlockIndex][0]);
			}
		}
	}

	private static void addRaceScore() {
		// When no reward applies, rewardBreakdown[0][1] keeps its earlier value, and that value is
		// still added to earnings.
		if (gameMode == 5) {
			if (playerPlace == 0) {
				rewardBreakdown[0][1] = placeRewards[playerPlace];
			}
		} else if (playerPlace < 3) {
			rewardBreakdown[0][1] = placeRewards[playerPlace];
		}
		earnings += rewardBreakdown[0][1];
		// The whole running earnings is added to totalScore, not just this race's reward.
		totalScore += earnings;
		for (int i = 0; i < 10; i++) {
			// Each of the first 10 stages that Hud reports cleared and that cleared[] does not
			// mark adds 1000 per bonus count.
			if (!cleared[i] && Hud.isStageCleared(i) && bonusCounts[i][0] > 0) {
				totalScore += bonusCounts[i][0] * 1000;
			}
		}
		if (hasBonus) {
			Hud.saveProgress();
		}
	}

	// Moves range[0] towards range[1]; returns true once the maximum is reached.
	private static boolean stepTowardsMax(int[] range, int step) {
		// A step of zero or less snaps straight to the maximum. For example, {90, 100} with step
		// 15 reaches 105, which is clamped to 100, and the call returns true.
		if (step <= 0) {
			range[0] = range[1];
			return true;
		}
		range[0] += step;
		if (range[0] >= range[1]) {
			range[0] = range[1];
			return true;
		}
		return false;
	}

	// Stores the value in the first free (-1) entry of the given slot.
	static void queueValue(int slot, int value) {
		// Slots are created lazily, with 5 slots of 10 entries each set to -1. A value is dropped
		// silently when its slot is full, and a stored -1 counts as free.
		if (pendingEvents == null) {
			pendingEvents = new int[5][];
		}
		if (pendingEvents[slot] == null) {
			pendingEvents[slot] = new int[10];
			for (int i = 0; i < pendingEvents[slot].length; i++) {
				pendingEvents[slot][i] = -1;
			}
		}
		for (int i = 0; i < pendingEvents[slot].length; i++) {
			if (pendingEvents[slot][i] == -1) {
				pendingEvents[slot][i] = value;
				return;
			}
		}
	}

	public void pointerPressed(int x, int y) {
		pointerHandled = false;
		pointerX = x;
		pointerY = y;
		// rotate the touch point into the landscape layout
		int rotated = y;
		// The new x is the old y and the new y is 320 - (old x + 1), so a press at (10, 200)
		// becomes (200, 309). input still receives the raw coordinates.
		pointerY = 320 - (pointerX + 1);
		pointerX = rotated;
		input.onPress(x, y);
	}

	/**
	 * Release and drag events pass straight to input without rotation.
	 */
	public void pointerReleased(int x, int y) {
		input.onRelease(x, y);
	}

	public void pointerDragged(int x, int y) {
		input.onDrag(x, y);
	}

	private static void randomizeRadarBlips() {
		for (int i = 0; i < 5; i++) {
			radarBlips[i][0] = Utils.random(0, 2048);
			radarBlips[i][1] = Utils.random(0, 50);
		}
	}
}
