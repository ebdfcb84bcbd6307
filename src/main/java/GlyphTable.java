/**
 * Entries of the career hub list (state 23): text id drawn with font 1 and cell of sprite 25
 * drawn as its icon, one row each, in the order of the hub node's targets: region map, car
 * dealer, trophies, garage. The labels reuse those screens' title texts.
 */
final class GlyphTable {
    static int[] labelTextIds = {90, 91, 99, 94};
    static int[] iconGroups = {0, 1, 3, 2};
}
