/*
 * Computes one generation of Conway's Game of Life on a bounded grid, where positions past an edge
 * count as dead rather than wrapping around.
 */
package unnamed;

public final class GameOfLife {

    /**
     * Expects a non-empty rectangular grid of 0s and 1s and returns a fresh grid, leaving the
     * input unchanged.
     */
    public static int[][] nextGeneration(int[][] cells) {
        final int[][] newCells = new int[cells.length][cells[0].length];

        for (int i = 0; i<cells.length; i++)
        {
            for (int j = 0; j<cells[0].length; j++)
            {
                // Each guard skips a neighbour outside the grid, so a corner cell sums at most
                // three.
                int sum = 0;
                if (j>=1) sum += cells[i][j-1]; // up
                if (j<cells[0].length-1) sum += cells[i][j+1]; // down
                if (i>=1) sum += cells[i-1][j]; // left
                if (i<cells.length-1) sum += cells[i+1][j]; // right

                if (j>=1 && i>=1) sum += cells[i-1][j-1]; // upper left
                if (j>=1 && i<cells.length-1) sum += cells[i+1][j-1]; // upper right
                if (j<cells[0].length-1 && i>=1) sum += cells[i-1][j+1]; // lower left
                if (j<cells[0].length-1 && i<cells.length-1) sum += cells[i+1][j+1]; // lower right

                // A live cell survives with 2 or 3 neighbours; a dead cell is born with exactly 3.
                if (cells[i][j] == 1) {
                    if (sum < 2 || sum > 3) {
                        newCells[i][j] = 0;
                    } else {
                        newCells[i][j] = 1;
                    }
                } else {
                    if (sum == 3) {
                        newCells[i][j] = 1;
                    } else {
                        newCells[i][j] = 0;
                    }
                }
            }
        }

        return newCells;
    }
}
