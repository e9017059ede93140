/*
 * Shows and animates a Game of Life grid of cellSize-pixel cells drawn into the GameCanvas
 * off-screen buffer. Every grid change goes through startTransition, which keeps the shown grid in
 * cells and the target in pending and fades the differing cells over five frames on its own thread
 * while animating is set. Commands run on the event thread and call awaitTransition first, so each
 * change diffs against a settled grid. Play starts a thread that feeds each next generation to
 * startTransition. When stopped, the arrows move a red cursor and FIRE toggles a cell.
 */
package unnamed;

import au.com.obranor.cellular.CELLular;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class CellCanvas extends GameCanvas implements CommandListener {

    /**
     * Pixel pitch of one cell; cells are filled cellSize-1 square, so 6 gives a 5x5 block with a
     * one-pixel gap.
     */
    public static int cellSize = 6;

    private static final Command clearCommand = new Command("Clear", Command.ITEM, 3);
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private static final Command playCommand = new Command("Play", Command.ITEM, 1);
    private static final Command pauseCommand = new Command("Pause", Command.ITEM, 1);
    private static final Command randomCommand = new Command("Random", Command.ITEM, 3);
    private static Random random = new Random();

    /**
     * Fade tables are read at step-1 for steps 1 to 5. The birth rows end on the live colour
     * (0,0,0xAA) and the death rows end on white, so step 5 matches the steady colours.
     */
    private static final int[] birthRed =
            {0xC0, 0xA0, 0x70, 0x30, 0x00};

    private static final int[] birthGreen =
            {0xC0, 0xA0, 0x70, 0x30, 0x00};

    private static final int[] birthBlue =
            {0xE0, 0xD0, 0xC0, 0xB0, 0xAA};

    private static final int[] deathRed =
            {0x30, 0x70, 0xA0, 0xC8, 0xFF};

    private static final int[] deathGreen =
            {0x30, 0x70, 0xA0, 0xC8, 0xFF};

    private static final int[] deathBlue =
            {0xBB, 0xC0, 0xD0, 0xE0, 0xFF};

    private int canvasWidth;
    private int canvasHeight;
    /**
     * Grid on screen, indexed [column][row], 1 for alive and 0 for dead.
     */
    private int[][] cells;
    /**
     * Grid a fade is heading to; outside a transition it is the same array as cells, so every cell
     * draws in its steady colour.
     */
    private int[][] pending;
    private Thread transitionThread;
    private Thread simulationThread;
    private CELLular midlet;
    /**
     * True from startTransition until the fade thread has adopted the new grid; awaitTransition
     * polls it.
     */
    private boolean animating;
    /**
     * Set by Play and cleared by Pause; it keeps the simulation loop going and hides the cursor.
     */
    private boolean running;
    private int cursorX;
    private int cursorY;
    /**
     * Cell whose old cursor cross still has to be erased, or -1 when there is none.
     */
    private int prevCursorX;
    private int prevCursorY;

    public CellCanvas(final CELLular midlet) {
        // false leaves key events flowing to keyPressed and keyRepeated.
        super(false);

        addCommand(playCommand);
        addCommand(randomCommand);
        addCommand(clearCommand);
        addCommand(exitCommand);
        setCommandListener(this);

        canvasWidth = getWidth();
        canvasHeight = getHeight();

        this.midlet = midlet;

        // Integer division drops leftover pixels, e.g. a 176x208 canvas gives 29 columns and 34
        // rows.
        cells = new int[canvasWidth/cellSize][canvasHeight/cellSize];
        pending = cells;
        running = false;
        cursorX = ((canvasWidth/cellSize) >> 1);
        cursorY = ((canvasHeight/cellSize) >> 1);
        prevCursorX = -1;
        prevCursorY = -1;
    }

    /**
     * The steady grid is drawn into the off-screen buffer, then the buffer is shown on g. The
     * drawing is skipped while animating so a repaint cannot overwrite transition frames.
     */
    public final void paint(Graphics g) {
        if (!animating) {
            drawTransitionStep(5);
            // After the steady draw the target becomes the current grid, so later fades diff
            // against it.
            cells = pending;
        }
        super.paint(g);
    }

    /**
     * The target must be the same size as cells. animating is set before the thread starts, so
     * awaitTransition called after this waits out five 80 ms frames.
     */
    public final void startTransition(final int[][] pending) {
        this.pending = pending;
        animating = true;
        transitionThread = new Thread(new Runnable() {
            public final void run() {
                for (int i = 1; i<=5; i++) {
                    drawTransitionStep(i);
                    // Not flushGraphics(), which waits for the event thread that Random or Clear
                    // may hold in awaitTransition.
                    repaint();
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                    }
                }
                // The target is adopted before animating clears, so anyone released from
                // awaitTransition reads the new grid.
                cells = CellCanvas.this.pending;
                animating = false;
            }});
        transitionThread.start();
    }

    /**
     * Draws frame step, which must be 1 to 5, into the buffer without showing it; changed cells
     * take row step-1 of the fade tables, e.g. a dying cell at step 2 gets (0x70, 0x70, 0xC0).
     */
    public final void drawTransitionStep(final int step) {
        Graphics g = getGraphics();
        for (int i = 0; i<pending.length; i++)
        {
            for (int j = 0; j<pending[0].length; j++)
            {
                if (pending[i][j] == cells[i][j]) {
                    if (pending[i][j] == 1) {
                        g.setColor(0, 0, 0xAA);
                    } else {
                        g.setColor(0xFF, 0xFF, 0xFF);
                    }
                } else if (pending[i][j] == 0) { // cell dies
                    g.setColor(deathRed[step-1], deathGreen[step-1], deathBlue[step-1]);
                } else { // cell is born
                    g.setColor(birthRed[step-1], birthGreen[step-1], birthBlue[step-1]);
                }

                g.fillRect(i * cellSize, j * cellSize, cellSize - 1, cellSize - 1);
            }
        }
        
        drawCursor(g);
    }

    /**
     * Only while stopped: a red plus through the cell, offset (6-1)>>1 = 2 so each arm spans
     * pixels 0 to 4; the old cross is then painted in its cell's steady colour and cleared, so it
     * is erased once.
     */
    private void drawCursor(Graphics g) {
        if (!running) {
            g.setColor(0xFF,0x00,0x00);
            g.drawLine(cursorX*cellSize + ((cellSize-1)>>1), cursorY*cellSize,
                    cursorX*cellSize + ((cellSize-1)>>1), (cursorY + 1)*cellSize - 2);
            g.drawLine(cursorX*cellSize, cursorY*cellSize + ((cellSize-1)>>1),
                    (cursorX + 1)*cellSize - 2, cursorY*cellSize + ((cellSize-1)>>1));

            if (prevCursorX > -1) {
                if (cells[prevCursorX][prevCursorY] == 1) {
                    g.setColor(0, 0, 0xAA);
                } else {
                    g.setColor(0xFF, 0xFF, 0xFF);
                }
                g.drawLine(prevCursorX*cellSize + ((cellSize-1)>>1), prevCursorY*cellSize,
                        prevCursorX*cellSize + ((cellSize-1)>>1), (prevCursorY + 1)*cellSize - 2);
                g.drawLine(prevCursorX*cellSize, prevCursorY*cellSize + ((cellSize-1)>>1),
                        (prevCursorX + 1)*cellSize - 2, prevCursorY*cellSize + ((cellSize-1)>>1));
                prevCursorX = -1;
                prevCursorY = -1;
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Random waits for any fade so the new grid diffs against a settled one, then sets each
        // cell alive with even odds from nextInt(2).
        if (command == randomCommand) {
            awaitTransition();
            final int[][] newCells = new int[cells.length][cells[0].length];
            for (int i = 0; i<newCells.length; i++)
            {
                for (int j = 0; j<newCells[0].length; j++)
                {
                    if (random.nextInt(2) == 0) {
                        newCells[i][j] = 1;
                    } else {
                        newCells[i][j] = 0;
                    }
                }
            }
            startTransition(newCells);
        } else if (command == exitCommand) {
            midlet.quit();
        } else if (command == playCommand) {
            removeCommand(playCommand);
            removeCommand(clearCommand);
            removeCommand(randomCommand);
            addCommand(pauseCommand);

            simulationThread = new Thread(new Runnable() {
                public final void run() {
                    // The first generation is computed from the grid that a running fade ends on.
                    awaitTransition();
                    // A thread replaced by a later Play ends, so only one runs.
                    while (running && simulationThread == Thread.currentThread()) {
                        long start = System.currentTimeMillis();
                        final int[][] nextGen = GameOfLife.nextGeneration(cells);
                        long duration = System.currentTimeMillis() - start;
                        try {
                            // Pads each step to at least 300 ms, e.g. 40 ms of work leaves a 260
                            // ms sleep.
                            if (duration < 300) {
                                Thread.sleep(300 - duration);
                            }
                        } catch (InterruptedException e) {
                        }
                        // A pause or a later Play during the sleep drops the computed generation.
                        if (running && simulationThread == Thread.currentThread())
                            startTransition(nextGen);
                        // Waiting here lets cells hold the new generation before the next one is
                        // computed.
                        awaitTransition();
                    }
                }});
            // Set before start so the new thread's loop condition is true on its first check.
            running = true;
            simulationThread.start();
        } else if (command == pauseCommand) {
            running = false;
            removeCommand(pauseCommand);
            addCommand(playCommand);
            addCommand(clearCommand);
            addCommand(randomCommand);
            // Once any fade is done, the settled grid is redrawn with the cursor and flushed
            // straight to the screen.
            awaitTransition();
            pending = cells;
            this.drawTransitionStep(5);
            flushGraphics();
        } else if (command == clearCommand) {
            awaitTransition();
            // An all-zero grid of full size, so every live cell fades to white.
            final int[][] newCells = new int[canvasWidth / cellSize][canvasHeight / cellSize];
            startTransition(newCells);
        }
    }

    /**
     * Returns at once when no fade is running; otherwise polls every 100 ms until it ends.
     */
    private void awaitTransition() {
        while (animating) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

   /**
    * Holding an arrow keeps the cursor moving; FIRE is left out so a held key does not toggle a
    * cell over and over.
    */
   public final void keyRepeated(final int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.UP:
            case Canvas.DOWN:
                keyPressed(keyCode);
                break;
            default:
                break;
        }
      
   }

    public final void keyPressed(final int keyCode) {
        switch (getGameAction(keyCode))
        {
            // Toggles the cell under the cursor in cells and paints only that cell and the cursor,
            // then flushes.
            case Canvas.FIRE:
                Graphics g = getGraphics();

                if (cells[cursorX][cursorY] == 1) {
                    cells[cursorX][cursorY] = 0;
                    g.setColor(0xFF, 0xFF, 0xFF);
                } else {
                    cells[cursorX][cursorY] = 1;
                    g.setColor(0, 0, 0xAA);
                }

                g.fillRect(cursorX * cellSize, cursorY * cellSize, cellSize - 1, cellSize - 1);
                drawCursor(g);
                flushGraphics();
                break;
            case Canvas.LEFT:
                // Each move records the old position for drawCursor to erase; at an edge nothing
                // moves and only the current cross is redrawn.
                if (cursorX > 0) {
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    cursorX--;
                }
                drawCursor(getGraphics());
                flushGraphics();
                break;
            case Canvas.RIGHT:
                if (cursorX < (canvasWidth / cellSize) - 1) {
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    cursorX++;
                }
                drawCursor(getGraphics());
                flushGraphics();
                break;
            case Canvas.UP:
                if (cursorY > 0) {
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    cursorY--;
                }
                drawCursor(getGraphics());
                flushGraphics();
                break;
            case Canvas.DOWN:
                if (cursorY < (canvasHeight / cellSize) - 1) {
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    cursorY++;
                }
                drawCursor(getGraphics());
                flushGraphics();
                break;
        }
    }
}
