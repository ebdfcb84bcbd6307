/**
 * Holds the model the game has current; initGame clears it at the start.
 */
final class ModelTable {
    static Object current;
}
