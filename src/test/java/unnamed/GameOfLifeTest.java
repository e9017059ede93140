/*
 * Checks GameOfLife.nextGeneration on small grids where 1 is live and 0 is dead: a blinker's two
 * phases, a still block, and cells past the grid edge counting as dead.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GameOfLifeTest {

    @Test
    public void blinkerTurnsAndTurnsBack() {
        int[][] across = {{0, 0, 0}, {1, 1, 1}, {0, 0, 0}};
        int[][] down = {{0, 1, 0}, {0, 1, 0}, {0, 1, 0}};
        assertArrayEquals(down, GameOfLife.nextGeneration(across));
        assertArrayEquals(across, GameOfLife.nextGeneration(down));
        // The input grid must come back unchanged, so nextGeneration builds a new array.
        assertArrayEquals(new int[][] {{0, 0, 0}, {1, 1, 1}, {0, 0, 0}}, across);
    }

    @Test
    public void blockStays() {
        int[][] block = {{0, 0, 0, 0}, {0, 1, 1, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}};
        assertArrayEquals(block, GameOfLife.nextGeneration(block));
    }

    @Test
    public void offGridNeighboursAreDead() {
        // A blinker on column 0: with wrapping, column 3 would be born too.
        int[][] edge = {{0, 1, 1, 1, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
        // edge[0][2] survives with 2 neighbours, edge[1][2] is born with 3, and the ends die with
        // 1; without wrapping, edge[3][2] stays dead.
        int[][] next = {{0, 0, 1, 0, 0}, {0, 0, 1, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
        assertArrayEquals(next, GameOfLife.nextGeneration(edge));
    }
}
