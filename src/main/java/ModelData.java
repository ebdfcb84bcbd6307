/**
 * Region map mesh.
 *
 * The mesh is a PLACEHOLDER for missing art: a flat grid of triangles covering the map view
 * (x -20..140, y 0..66 in half pixels at the default offset), plus six small triangles whose
 * marked vertex is a region marker (GarageScreen.regionMarkers). Rows are
 * [unused, x1, y1, x2, y2, x3, y3]; 742 triangles, 100 per table, 42 in the last.
 */
final class ModelData {
    static final int[][] GARAGE_GRID_0 = new int[100][7];
    static final int[][] GARAGE_GRID_1 = new int[100][7];
    static final int[][] GARAGE_GRID_2 = new int[100][7];
    static final int[][] GARAGE_GRID_3 = new int[100][7];
    static final int[][] GARAGE_GRID_4 = new int[100][7];
    static final int[][] GARAGE_GRID_5 = new int[100][7];
    static final int[][] GARAGE_GRID_6 = new int[100][7];
    static final int[][] GARAGE_GRID_7 = new int[42][7];

    static {
        int[][][] tables = {GARAGE_GRID_0, GARAGE_GRID_1, GARAGE_GRID_2, GARAGE_GRID_3, GARAGE_GRID_4,
                GARAGE_GRID_5, GARAGE_GRID_6, GARAGE_GRID_7};
        // Triangle, vertex, x, y of regions 0..5. The cursor visits regions 0, 3, 5, 1, 2, 4
        // (GarageScreen.slotOrder), so the markers run left to right in that order, inside the
        // view where drawRegionMap never pans.
        int[] markers = {296, 0, 26, 40, 492, 0, 80, 14, 561, 0, 98, 40, 521, 2, 44, 16, 567, 1, 114, 20,
                654, 2, 62, 36};
        int cell = 0;
        for (int t = 0; t < 742; t++) {
            int[] row = tables[t / 100][t % 100];
            int m = 0;
            while (m < markers.length && markers[m] != t) {
                m += 4;
            }
            if (m < markers.length) {
                for (int v = 0; v < 3; v++) {
                    int k = (v - markers[m + 1] + 3) % 3;
                    row[1 + v * 2] = markers[m + 2] + (k == 1 ? 2 : 0);
                    row[2 + v * 2] = markers[m + 3] + (k == 2 ? 2 : 0);
                }
            } else {
                // 8 rows x 46 columns of cells, two triangles each (736 in all).
                int c = (cell >> 1) % 46;
                int r = (cell >> 1) / 46;
                int x0 = -20 + c * 160 / 46;
                int x1 = -20 + (c + 1) * 160 / 46;
                int y0 = r * 66 / 8;
                int y1 = (r + 1) * 66 / 8;
                if ((cell & 1) == 0) {
                    row[1] = x0; row[2] = y0; row[3] = x1; row[4] = y0; row[5] = x0; row[6] = y1;
                } else {
                    row[1] = x1; row[2] = y0; row[3] = x1; row[4] = y1; row[5] = x0; row[6] = y1;
                }
                cell++;
            }
        }
    }
}
