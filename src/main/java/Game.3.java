/*
 * Holds the game's shared static state and the helpers that act on it. Text is wrapped and drawn
 * through the fonts array onto the shared graphics target. Progress is packed into one
 * fixed-layout record in the "a4" record store and unpacked again. Level progress is queried and
 * updated through small numeric codes. Collisions feed points, a fill meter and event flags.
 * Vehicle stats, level data, the character map and fonts are read in a fixed field order from
 * SoundBank entries. initCharMap has to run before loadFont, because each font takes the charMap
 * and fontSpacing arrays that exist at that moment.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Game extends Canvas implements Runnable {
    static final int[] CODES = {78, 79, 82};
    /**
     * Per-level rows: column 0 is the SoundBank entry that loadLevelInfo selects, and column 6 is
     * the starting levelValues byte that resetProgress restores.
     */
    static final int[][] LEVELS;
    /**
     * Number of 9-byte entries of records that save and load copy, starting at byte 159 of the
     * save buffer.
     */
    private static int recordCount;
    /**
     * Target of every draw helper below, so it must be set before any of them runs.
     */
    static Graphics graphics;
    static byte[] byteData;
    static int count;
    static int position;
    static long timestamp;
    static int state;
    /**
     * Amount taken off the popup timer on each drawPopup call, so the popup's speed follows how
     * often it is drawn.
     */
    private static int tickStep;
    private static int selectedIndex;
    static Sprite[] sprites;
    static boolean extraFlag;
    private static boolean sixthOption;
    static byte[] codeBytes;
    static int gameMode;
    /**
     * Tallies indexed by addPoints: one index sums awarded points and an optional second index
     * counts awards.
     */
    static int[] counters;
    private static int[] levelTypes;
    static boolean firstOption;
    static boolean secondOption;
    public static boolean fourthOption;
    public static boolean thirdOption;
    private static int selectedLevel;
    static int points;
    /**
     * Rows of 5 bytes stored from byte 9 of the save record; resetProgress fills them with -1.
     */
    static byte[][] resultCodes;
    /**
     * Integers stored big-endian from byte 39 of the save record; they share the row and column
     * bounds that resetProgress takes from resultCodes.
     */
    static int[][] resultValues;
    static int money;
    static int bestValue;
    static int score;
    /**
     * Fill level in 12-bit fixed point, where 4096 is full; addPoints and awardEvent both cap it
     * there.
     */
    static int meter;
    /**
     * Scale applied to meter gains, where 4096 means 1.0.
     */
    static int meterRate;
    private static int messageId;
    /**
     * Bit set: 0x80000 marks any award, 0x40 a non-bonus score and 0x10 a side-0 collision in mode
     * 1.
     */
    static int eventFlags;
    private static int[] popupTypes;
    /**
     * Only slot 0 is read; drawPopup animates while it is above zero and counts it down from 4096.
     */
    private static int[] popupTimers;
    private static int bonusScore;
    private static int bonusTimer;
    private static int effectTime;
    static Sprite[] fonts;
    private static int hitCount;
    /**
     * Maps a character code to its glyph index, with 560 entries built by initCharMap; every font
     * holds this same array.
     */
    private static short[] charMap;
    /**
     * Four spacing values per font, read by initCharMap; findLineEnd uses entry 3 as the width of
     * a space.
     */
    private static short[][] fontSpacing;
    static byte[][] records;
    private static int[][] levelMasks;
    static int[][] levelColors;
    private static byte[] levelStyles;
    static short[][] levelParams;
    private static boolean[] unlocked;
    /**
     * Points per award type, indexed by the type argument of addPoints and by popupTypes.
     */
    static final int[] POINTS;
    private static int[] charCodes;
    private static int messageTimer;
    private static String playerName;
    private static boolean fifthOption;
    /**
     * Per-level progress codes: 0 and 1 are plain states, 2 and above carry a rating, and 11 and
     * above form a further tier (see getLevelState).
     */
    static byte[][] levelStates;
    static byte[] levelValues;
    /**
     * Nine rows of 4 bytes each, saved at SaveLayout.slotsOffset.
     */
    static byte[][] slotStates;
    private static int totalValue;

    // Returns the index at which a line starting at start has to be broken to fit maxWidth
    private static int findLineEnd(String text, int font, int start, int maxWidth) {
        // Walks word by word. A word is measured only when a space or the end of the line closes
        // it, and breakPos remembers the last break that still fit.
        int pos = start;
        int length = text.length();
        int inWord = 1;
        int width = 0;
        int breakPos = pos;
        int wordStart = pos;
        // Spaces alone can push width past maxWidth; the loop then ends and the last fitting break
        // is returned.
        while (width < maxWidth) {
            // "\" followed by a digit is an escape sequence
            if (pos + 1 < length && text.charAt(pos) == '\\' && text.charAt(pos + 1) >= '0' && text.charAt(pos + 1) <= '9') {
                // An escape ends the line at its own position, so the caller sees end == start
                // when the escape opens a line. Only an escape at index 0 is stepped over here.
                if (pos != 0) {
                    return pos;
                }
                pos += 2;
            }
            if (pos != length && text.charAt(pos) != '\n') {
                // On reaching a space, the word is closed without advancing pos. The next pass,
                // now outside the word, adds the space width and moves on.
                if (inWord != 0) {
                    if (text.charAt(pos) == ' ') {
                        fonts[font].measure(text, wordStart, pos);
                        if ((width += Sprite.textWidth) >= maxWidth) {
                            // If no earlier break exists, a word too wide for the line still
                            // breaks at its own end, so the line is never empty.
                            if (breakPos == start) {
                                breakPos = pos;
                            }
                            return breakPos;
                        }
                        breakPos = pos;
                        inWord = 0;
                        continue;
                    }
                    pos++;
                    continue;
                }
                // Between words, each space adds spacing[3]. The first non-space starts a new word
                // without advancing pos.
                if (text.charAt(pos) == ' ') {
                    width += fonts[font].spacing[3];
                    pos++;
                    continue;
                }
                wordStart = pos;
                inWord = 1;
                continue;
            }
            // End of text or a newline: the last word is measured. For example, with maxWidth 50,
            // word widths 20 and 20 and a space of 4, "ab cd" totals 44, so the break goes at
            // index 5, the length.
            if (inWord != 0) {
                fonts[font].measure(text, wordStart, pos);
                width += Sprite.textWidth;
            }
            if (width < maxWidth || breakPos == start) {
                breakPos = pos;
            }
            return breakPos;
        }
        return breakPos;
    }

    static final byte[] wrapText(byte[] text, int font, int maxWidth) {
        try {
            String wrapped;
            // Decodes UTF-8, wraps, and re-encodes. Any failure yields null rather than throwing.
            return (wrapped = wrapText(new String(text, "UTF-8"), font, maxWidth)).getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // Inserts line breaks so that every line fits maxWidth
    static final String wrapText(String text, int font, int maxWidth) {
        // result is edited in place as breaks are chosen, so findLineEnd always scans the text
        // with earlier breaks already inserted.
        int start = 0;
        int length = text.length();
        String result = new String(text);
        while (start < length) {
            int end;
            // An escape at the start of a line gives end == start; stepping start by one moves the
            // scan past the backslash.
            if ((end = findLineEnd(result, font, start, maxWidth)) == start && text.charAt(end) == '\\') {
                start++;
                continue;
            }
            // When no progress is possible, for example maxWidth of zero or less, the rest is kept
            // as one line and the loop ends.
            if (end == start && text.charAt(end) != '\n') {
                end = length;
            }
            if (end < length) {
                // A break that lands on a backslash gets a newline in front of it. end is moved
                // past the inserted character so the next line starts after it.
                if (result.charAt(end) == '\\') {
                    result = new StringBuffer().append(result.substring(0, end)).append('\n').append('\\')
                            .append(result.substring(end + 1)).toString();
                    end++;
                } else {
                    // Otherwise the break character (a space or a newline) is replaced by a
                    // newline, which keeps the length unchanged.
                    result = new StringBuffer().append(result.substring(0, end)).append('\n').append(result.substring(end + 1))
                            .toString();
                }
            }
            start = end + 1;
        }
        return result;
    }

    static final void drawText(int textId, int font, int x, int y, int anchor) {
        fonts[font].drawString(graphics, SoundBank.getText(textId), x, y, anchor, false);
    }

    private static void drawTextEntry(int textId, int font, int x, int y, int anchor, boolean flag) {
        fonts[font].drawString(graphics, SoundBank.getText(textId), x, y, anchor, false);
    }

    static final void drawString(String text, int font, int x, int y, int anchor) {
        fonts[font].drawString(graphics, text, x, y, anchor, false);
    }

    private static void drawDefaultFont(String text, int font, int x, int y, int anchor, boolean flag) {
        fonts[0].drawString(graphics, text, x, y, anchor, false);
    }

    /**
     * Decoding failures are swallowed, so nothing is drawn for invalid bytes.
     */
    static final void drawBytes(byte[] text, int font, int x, int y, int anchor) {
        try {
            fonts[font].drawString(graphics, new String(text, "UTF-8"), x, y, anchor, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns whatever drawWrapped returns, or 0 if decoding fails.
     */
    static final int drawWrappedBytes(byte[] text, int font, int x, int y, int anchor) {
        try {
            return fonts[font].drawWrapped(graphics, new String(text, "UTF-8"), x, y, anchor);
        } catch (Exception e) {
            return 0;
        }
    }

    static final int drawWrappedString(String text, int font, int x, int y, int anchor) {
        return fonts[font].drawWrapped(graphics, text, x, y, 3);
    }

    static boolean save() throws RecordStoreException {
        // The buffer starts zero-filled, so an absent name is stored as length 0, which load reads
        // back as an empty name.
        byte[] data = new byte[SaveLayout.size];
        RecordStore store = RecordStore.openRecordStore("a4", true);
        // Version byte; load restores the fields only when this is 1.
        data[0] = 1;
        data[1] = (byte) selectedIndex;
        data[2] = (byte) (firstOption ? 1 : 0);
        data[7] = (byte) selectedLevel;
        data[3] = (byte) (secondOption ? 1 : 0);
        data[4] = (byte) (thirdOption ? 1 : 0);
        data[5] = (byte) (fourthOption ? 1 : 0);
        data[6] = (byte) (fifthOption ? 1 : 0);
        data[8] = (byte) (sixthOption ? 1 : 0);
        for (int i = 0; i < resultCodes.length; i++) {
            System.arraycopy(resultCodes[i], 0, data, 9 + i * 5, 5);
        }
        for (int i = 0; i < resultValues.length; i++) {
            for (int j = 0; j < resultValues[i].length; j++) {
                // Shift binds looser than addition, so the offset is 39 + (i*rowLength + j)*4. For
                // example, i=1, j=2 with rows of 3 gives 39 + 20 = byte 59, written high byte
                // first.
                data[39 + (i * resultValues[i].length + j << 2)] = (byte) (resultValues[i][j] >> 24);
                data[39 + (i * resultValues[i].length + j << 2) + 1] = (byte) (resultValues[i][j] >>> 16);
                data[39 + (i * resultValues[i].length + j << 2) + 2] = (byte) (resultValues[i][j] >>> 8);
                data[39 + (i * resultValues[i].length + j << 2) + 3] = (byte) resultValues[i][j];
            }
        }
        for (int i = 0; i < recordCount; i++) {
            System.arraycopy(records[i], 0, data, 159 + i * 9, 9);
        }
        for (int i = 0; i < 9; i++) {
            System.arraycopy(slotStates[i], 0, data, SaveLayout.slotsOffset + (i << 2), 4);
        }
        for (int i = 0; i < levelStates.length; i++) {
            System.arraycopy(levelStates[i], 0, data, SaveLayout.statesOffset + i * levelStates[i].length, levelStates[i].length);
        }
        System.arraycopy(levelValues, 0, data, SaveLayout.valuesOffset, SaveLayout.valuesLength);
        data[SaveLayout.totalOffset] = (byte) (totalValue >> 24);
        data[SaveLayout.totalOffset + 1] = (byte) (totalValue >>> 16);
        data[SaveLayout.totalOffset + 2] = (byte) (totalValue >>> 8);
        data[SaveLayout.totalOffset + 3] = (byte) totalValue;
        data[SaveLayout.moneyOffset] = (byte) (money >> 24);
        data[SaveLayout.moneyOffset + 1] = (byte) (money >>> 16);
        data[SaveLayout.moneyOffset + 2] = (byte) (money >>> 8);
        data[SaveLayout.moneyOffset + 3] = (byte) money;
        data[SaveLayout.bestOffset] = (byte) (bestValue >> 24);
        data[SaveLayout.bestOffset + 1] = (byte) (bestValue >>> 16);
        data[SaveLayout.bestOffset + 2] = (byte) (bestValue >>> 8);
        data[SaveLayout.bestOffset + 3] = (byte) bestValue;
        data[SaveLayout.pointsOffset] = (byte) (points >> 24);
        data[SaveLayout.pointsOffset + 1] = (byte) (points >>> 16);
        data[SaveLayout.pointsOffset + 2] = (byte) (points >>> 8);
        data[SaveLayout.pointsOffset + 3] = (byte) points;
        if (playerName != null && playerName.length() > 0) {
            data[SaveLayout.nameOffset] = (byte) playerName.length();
            // getBytes uses the platform default encoding, and playerName.length() bytes of it are
            // copied after the length byte.
            System.arraycopy(playerName.getBytes(), 0, data, SaveLayout.nameOffset + 1, playerName.length());
        }
        System.arraycopy(codeBytes, 0, data, SaveLayout.codeOffset, 4);
        data[SaveLayout.flagOffset] = (byte) (extraFlag ? 1 : 0);
        // An existing store always keeps its data in record 1, which is overwritten here.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        // First save: the buffer was already filled, so the reset changes only the in-memory state
        // before record 1 is created.
        resetProgress();
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        return false;
    }

    private static boolean load() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("a4", true);
        byte[] data = null;
        if (store.getNumRecords() > 0) {
            data = store.getRecord(1);
        }
        // Cleared first, so unlocked is never left from an earlier load.
        unlocked = new boolean[10];
        for (int i = 0; i < 10; i++) {
            unlocked[i] = false;
        }
        // A record of the wrong size, or no record at all, is treated as missing. Defaults are
        // then restored and written back through save().
        if (data != null && data.length == SaveLayout.size) {
            byte version;
            // With another version byte the stored fields are ignored and the current values stay,
            // yet the record still counts as loaded.
            if ((version = data[0]) == 1) {
                selectedIndex = data[1];
                firstOption = data[2] != 0;
                secondOption = data[3] != 0;
                thirdOption = data[4] != 0;
                fourthOption = data[5] != 0;
                fifthOption = data[6] != 0;
                selectedLevel = data[7];
                sixthOption = data[8] != 0;
                for (int i = 0; i < resultCodes.length; i++) {
                    System.arraycopy(data, 9 + i * 5, resultCodes[i], 0, 5);
                }
                for (int i = 0; i < resultValues.length; i++) {
                    for (int j = 0; j < resultValues[i].length; j++) {
                        // Each byte is masked with 0xff so a negative byte does not sign-extend
                        // over the higher bytes; bytes FF FF FF FF decode to -1.
                        resultValues[i][j] = (data[39 + (i * resultValues[i].length + j << 2)] & 0xff) << 24
                                | (data[39 + (i * resultValues[i].length + j << 2) + 1] & 0xff) << 16
                                | (data[39 + (i * resultValues[i].length + j << 2) + 2] & 0xff) << 8
                                | data[39 + (i * resultValues[i].length + j << 2) + 3] & 0xff;
                    }
                }
                for (int i = 0; i < recordCount; i++) {
                    System.arraycopy(data, 159 + i * 9, records[i], 0, 9);
                }
                for (int i = 0; i < 9; i++) {
                    System.arraycopy(data, SaveLayout.slotsOffset + (i << 2), slotStates[i], 0, 4);
                }
                for (int i = 0; i < levelStates.length; i++) {
                    System.arraycopy(data, SaveLayout.statesOffset + i * levelStates[i].length, levelStates[i], 0, levelStates[i].length);
                }
                System.arraycopy(data, SaveLayout.valuesOffset, levelValues, 0, SaveLayout.valuesLength);
                totalValue = (data[SaveLayout.totalOffset] & 0xff) << 24 | (data[SaveLayout.totalOffset + 1] & 0xff) << 16
                        | (data[SaveLayout.totalOffset + 2] & 0xff) << 8 | data[SaveLayout.totalOffset + 3] & 0xff;
                money = (data[SaveLayout.moneyOffset] & 0xff) << 24 | (data[SaveLayout.moneyOffset + 1] & 0xff) << 16
                        | (data[SaveLayout.moneyOffset + 2] & 0xff) << 8 | data[SaveLayout.moneyOffset + 3] & 0xff;
                bestValue = (data[SaveLayout.bestOffset] & 0xff) << 24 | (data[SaveLayout.bestOffset + 1] & 0xff) << 16
                        | (data[SaveLayout.bestOffset + 2] & 0xff) << 8 | data[SaveLayout.bestOffset + 3] & 0xff;
                points = (data[SaveLayout.pointsOffset] & 0xff) << 24 | (data[SaveLayout.pointsOffset + 1] & 0xff) << 16
                        | (data[SaveLayout.pointsOffset + 2] & 0xff) << 8 | data[SaveLayout.pointsOffset + 3] & 0xff;
                byte nameLength = data[SaveLayout.nameOffset];
                byte[] nameBytes = new byte[nameLength];
                System.arraycopy(data, SaveLayout.nameOffset + 1, nameBytes, 0, nameLength);
                // Decoded with the platform default encoding, matching the encoding save used.
                playerName = new String(nameBytes);
                System.arraycopy(data, SaveLayout.codeOffset, codeBytes, 0, 4);
                extraFlag = data[SaveLayout.flagOffset] != 0;
            }
            unlocked = new boolean[10];
            for (int i = 0; i < 10; i++) {
                // Unlock flags come from Flags, not from the record.
                unlocked[i] = Flags.isSet(i);
            }
            return true;
        }
        resetProgress();
        save();
        return false;
    }

    static int getLevelState(int row, int col, byte query) {
        // Queries 0, 1, 2 and 11 return 1 or 0 as a flag; query 8 returns a rating and any other
        // query returns 0.
        switch (query) {
            case 0:
                if (levelStates[row][col] == 0) {
                    return 1;
                }
                return 0;
            case 1:
                if (levelStates[row][col] == 1) {
                    return 1;
                }
                return 0;
            case 2:
                if (levelStates[row][col] >= 2) {
                    return 1;
                }
                return 0;
            case 8:
                {
                    int rating;
                    // Rating is the state minus 2, but states above 10 return state minus 10. For
                    // example, 5 gives 3, 10 gives 8, 13 gives 3, and 0 or 1 give 0.
                    if ((rating = levelStates[row][col] - 2) < 0) {
                        return 0;
                    }
                    int extra;
                    if ((extra = levelStates[row][col] - 10) > 0) {
                        return extra;
                    }
                    return rating;
                }
            case 11:
                if (levelStates[row][col] >= 11) {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    static void setLevelState(int row, int col, byte state, byte value, boolean force) {
        // A state below 8 is written as given, but unless forced it never demotes a level already
        // at 2 or higher.
        if (state < 8) {
            if (force || levelStates[row][col] < 2) {
                levelStates[row][col] = state;
                return;
            }
        } else {
            // Otherwise value, not state, is stored, and only as an increase unless forced. With a
            // current value of 5, a value of 4 is ignored and 7 is kept.
            byte newValue = value;
            if (force || levelStates[row][col] < newValue) {
                levelStates[row][col] = newValue;
            }
        }
    }

    // Restores the default progress
    private static void resetProgress() {
        for (int i = 0; i < resultCodes.length; i++) {
            // resultValues is cleared with the bounds of resultCodes, so its rows must be at least
            // as long.
            for (int j = 0; j < resultCodes[i].length; j++) {
                resultCodes[i][j] = -1;
                resultValues[i][j] = -1;
            }
        }
        for (int i = 0; i < levelValues.length; i++) {
            // Requires LEVELS to have at least as many rows as levelValues.
            levelValues[i] = (byte) LEVELS[i][6];
        }
        for (int i = 0; i < levelStates.length; i++) {
            for (int j = 0; j < levelStates[i].length; j++) {
                setLevelState(i, j, (byte) 0, (byte) 0, true);
            }
        }
        for (int i = 0; i < slotStates.length; i++) {
            for (int j = 0; j < slotStates[i].length; j++) {
                // Rows 0 and 1, and column 0 of every row, start at 2; every other entry starts at
                // 0.
                if (i != 0 && i != 1 && j != 0) {
                    slotStates[i][j] = 0;
                } else {
                    slotStates[i][j] = 2;
                }
            }
        }
        // Runs after the forced clear, so levels (0,0) and (0,1) end in state 1 and every other
        // level stays 0.
        for (int i = 0; i < 2; i++) {
            setLevelState(0, i, (byte) 1, (byte) 0, true);
        }
    }

    private static void addPoints(int type, int meterGain, int totalIndex, int countIndex, boolean bonus) {
        // Every award sets bit 0x80000, extends effectTime and adds the value to
        // counters[totalIndex]. countIndex is counted only when it is zero or more.
        int value = POINTS[type];
        // * binds tighter than >>, so the gain is meterGain*meterRate/4096. At meterRate 4096, a
        // gain of 1536 adds 1536, and the result is capped at 4096.
        if ((meter += meterGain * meterRate >> 12) > 4096) {
            meter = 4096;
        }
        eventFlags |= 0x80000;
        // Bonus points go to bonusScore and restart bonusTimer at 8192; other points go to score
        // and set bit 0x40.
        if (bonus) {
            bonusScore += value;
            bonusTimer = 8192;
        } else {
            eventFlags |= 0x40;
            score += value;
        }
        effectTime += 15;
        counters[totalIndex] += value;
        if (countIndex >= 0) {
            counters[countIndex]++;
        }
    }

    // Draws the rising "+points" popup
    static void drawPopup(int x, int y) {
        for (int i = 0; i < 1; i++) {
            if (popupTimers[0] > 0) {
                // Lift grows from 0 to 30 pixels as the timer falls from 4096; a timer of 2048
                // lifts the text by 15.
                int offset = (4096 - popupTimers[0]) * 30 / 4096;
                fonts[1].color = 0;
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP. The colour of font 1 is set to 0
                // just before drawing.
                drawString(new StringBuffer().append("+").append(POINTS[popupTypes[0]]).toString(), 1, x, y - offset, 17);
                popupTimers[0] -= tickStep;
            }
        }
    }

    static void awardEvent(int event) {
        // Maps each event to a point type, meter gain and counter pair. Event 1 is the only bonus
        // award, and unknown events award nothing.
        switch (event) {
            case 0:
                addPoints(2, 10, 3, 4, false);
                break;
            case 1:
                addPoints(3, 16, 3, 4, true);
                break;
            case 2:
                addPoints(1, 0, 3, 4, false);
                break;
            case 3:
                addPoints(0, 1536, 1, 2, false);
                break;
            case 4:
                addPoints(4, 0, 7, 8, false);
                break;
            default:
                break;
        }
        if (meter > 4096) {
            meter = 4096;
        }
        // The message is shown for every event, including unknown ones; its id is the event number
        // plus 92.
        messageTimer = 50;
        messageId = event + 92;
    }

    static void onCollision(BallPhysics ball, int side) {
        // Side 0 in mode 1 flags 0x10 for any ball and counts hits only from type-1 balls. A
        // type-1 ball at side 0 then awards event 3.
        if (side == 0) {
            if (gameMode == 1) {
                if (ball.type == 1) {
                    hitCount++;
                }
                eventFlags |= 0x10;
            }
            if (ball.type == 1) {
                awardEvent(3);
                return;
            }
        } else if (ball.type == 2) {
            awardEvent(2);
        }
    }

    private static int loadVehicle(int id, BallPhysics ball) {
        int result = -1;
        try {
            // Fields are read in a fixed order that has to match the stored entry. Any exception
            // stops reading silently and leaves the ball partly filled.
            SoundBank.open("/6");
            SoundBank.select(id);
            ball.init(0, 0, 0, 0);
            // The first byte is the return value, so -1 means the read failed before it.
            result = SoundBank.readByte();
            ball.enabled = SoundBank.readByte() != 0;
            ball.mass = SoundBank.readShort() << 12;
            ball.grip = SoundBank.scale(SoundBank.readShort(), 8);
            // speeds are converted from km/h
            for (int i = 0; i < 4; i++) {
                int speed = SoundBank.readShort();
                // Result in 12-bit fixed point; a stored 36 gives (36<<12)*10/36 = 40960, which is
                // 10.0.
                ball.gearSpeeds[i] = (speed << 12) * 10 / 36;
            }
            int stepCount = SoundBank.readByte();
            // Slot 0 is fixed at 0, so the table holds stepCount+1 entries.
            ball.speedSteps = new int[stepCount + 1];
            ball.speedSteps[0] = 0;
            for (int i = 0; i < stepCount; i++) {
                int speed = SoundBank.readShort();
                ball.speedSteps[i + 1] = (speed << 12) * 10 / 36;
            }
            ball.stats = new short[12];
            int accelerationValue;
            // Scaled to hundredths in 12-bit fixed point: a stored 50 gives (500<<12)/1000 = 2048,
            // which is 0.5.
            int acceleration = ((accelerationValue = SoundBank.readByte()) * 10 << 12) / 1000;
            ball.stats[0] = (short) acceleration;
            int brakingValue;
            int braking = ((brakingValue = SoundBank.readByte()) * 10 << 12) / 1000;
            ball.stats[1] = (short) braking;
            ball.stats[2] = (short) (SoundBank.readByte() * 100);
            ball.power = ball.stats[2];
            ball.stats[4] = (short) SoundBank.readByte();
            ball.stats[5] = (short) SoundBank.readByte();
            ball.stats[6] = (short) SoundBank.readByte();
            ball.stats[7] = (short) SoundBank.readByte();
            ball.stats[8] = (short) SoundBank.readByte();
            int stat = SoundBank.readByte();
            ball.stats[9] = (short) (stat * 10);
            ball.stats[10] = (short) SoundBank.readByte();
            ball.stats[11] = (short) SoundBank.readByte();
            // Shape lists are kept only for a type-0 ball and go into the shared static
            // BallPhysics.shapes. Other balls skip the same bytes so the category byte is read at
            // the right place.
            if (ball.type == 0) {
                BallPhysics.shapes = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int shapeCount = SoundBank.readByte();
                    BallPhysics.shapes[i] = new byte[shapeCount * 3];
                    if (shapeCount > 0) {
                        SoundBank.read(BallPhysics.shapes[i], 0, shapeCount * 3);
                    }
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    int shapeCount;
                    SoundBank.skip((shapeCount = SoundBank.readByte()) * 3);
                }
            }
            ball.category = (byte) SoundBank.readByte();
        } catch (Exception e) {}
        return result;
    }

    private static void loadLevelInfo(int level) {
        // Reads from whatever SoundBank resource is currently open, so the caller must have opened
        // the one holding level entries.
        SoundBank.select(LEVELS[level][0]);
        levelTypes[level] = SoundBank.readByte();
        SoundBank.skip(13);
        // Skips a block whose length comes from its own count byte (count*2 + 11 bytes) and then
        // six shape lists of 3 bytes per shape, to reach the colour table.
        SoundBank.skip(SoundBank.readByte() * 2 + 11);
        for (int i = 0; i < 6; i++) {
            int shapeCount;
            SoundBank.skip((shapeCount = SoundBank.readByte()) * 3);
        }
        int colorCount = SoundBank.readByte();
        levelColors[level] = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // Each colour is assembled as opaque ARGB from three bytes.
            levelColors[level][i] = 0xff000000 | SoundBank.readByte() << 16 | (SoundBank.readByte() & 0xff) << 8 | SoundBank.readByte() & 0xff;
        }
        levelStyles[level] = (byte) SoundBank.readByte();
        levelParams[level][0] = (short) SoundBank.readShort();
        levelParams[level][1] = (short) SoundBank.readShort();
        levelParams[level][2] = (short) SoundBank.readByte();
        levelParams[level][3] = (short) SoundBank.readByte();
        int maskCount = SoundBank.readByte();
        for (int i = 0; i < maskCount; i++) {
            int slot = SoundBank.readByte();
            // Each listed slot receives a 16-bit mask, so levelMasks[level] must have at least 9
            // entries.
            levelMasks[level][slot] = SoundBank.readShort();
        }
        for (int i = 0; i < 9; i++) {
            // Bit 0 is forced on in all nine slots.
            levelMasks[level][i] |= 1;
        }
        // Slot 0 always allows every colour: 3 colours give (1<<3)-1 = 7.
        levelMasks[level][0] = (1 << colorCount) - 1;
    }

    // Builds the character lookup table and reads the font spacings
    private static void initCharMap() {
        charMap = new short[560];
        fontSpacing = new short[2][4];
        try {
            int length = charCodes.length;
            for (int i = 0; i < charMap.length; i++) {
                charMap[i] = 0;
            }
            // Each character code maps to its position in charCodes. Codes not listed map to 0,
            // and every code must be below 560.
            for (int i = 0; i < length; i++) {
                charMap[charCodes[i]] = (byte) i;
            }
            for (int i = 0; i < 2; i++) {
                // SoundBank entries 1 and 2 hold four spacings each, for fonts 0 and 1. A failure
                // leaves the remaining spacings at zero.
                SoundBank.select(i + 1);
                for (int j = 0; j < 4; j++) {
                    fontSpacing[i][j] = (short) SoundBank.readShort();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadFont(int imageId, int font) {
        fonts[font] = null;
        // The font shares the charMap array and its own fontSpacing row rather than copies, so
        // initCharMap must have run first.
        fonts[font] = new Sprite();
        fonts[font].cacheImages(SoundBank.loadImage(imageId), 0, 0, -1);
        fonts[font].charMap = charMap;
        fonts[font].spacing = fontSpacing[font];
    }
}
