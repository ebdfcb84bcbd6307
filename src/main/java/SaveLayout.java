/**
 * Byte offsets of the one save record (record store "a4") that Game's save() writes and load()
 * reads. All ints are big-endian. Bytes 0..8 (version and options), 9..38 (6x5 result codes),
 * 39..158 (6x5 result values, 4 bytes each) and 159.. (one 9-byte row per vehicle, 11 rows) are
 * fixed in save()/load(); the parts below follow them without gaps.
 */
final class SaveLayout {
    // After the 11 vehicle rows of 9 bytes: 9 rows x 4 bytes of part states.
    static final int slotsOffset = 159 + 11 * 9;
    // 6 x 5 bytes of progress states.
    static final int statesOffset = slotsOffset + 9 * 4;
    // One byte per vehicle (11).
    static final int valuesOffset = statesOffset + 6 * 5;
    static final int valuesLength = 11;
    static final int totalOffset = valuesOffset + valuesLength;
    static final int moneyOffset = totalOffset + 4;
    static final int bestOffset = moneyOffset + 4;
    static final int pointsOffset = bestOffset + 4;
    // One length byte, then up to 30 name bytes.
    static final int nameOffset = pointsOffset + 4;
    static final int codeOffset = nameOffset + 1 + 30;
    static final int flagOffset = codeOffset + 4;
    // Record length; load() discards a record of any other length.
    static final int size = flagOffset + 1;
}
