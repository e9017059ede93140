/*
 * Launches CELLular in MicroEmulator's headless device, drives it through DisplayAccess key
 * presses and menu commands, then checks the cells and cursor by reading pixels of the device
 * display image. start() fills the shared midlet, access and grid size fields that every test and
 * helper uses. Each action is followed by sync(), so pixel reads happen only after the event
 * thread has handled it and painted. stop() quits the MIDlet unless a test has already ended it.
 */
package au.com.obranor.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

import unnamed.CellCanvas;

/** Starts CELLular in MicroEmulator's headless device and reads what its screen shows. */
public class CELLularTest {
    /**
     * Colours compared with pixel reads, with the alpha byte already masked off.
     */
    private static final int LIVE = 0x0000AA;
    private static final int DEAD = 0xFFFFFF;
    private static final int CURSOR = 0xFF0000;

    private CELLular midlet;
    private DisplayAccess access;
    private int columns;
    private int rows;
    private int midX;
    private int midY;

    @Before
    public void start() throws InterruptedException {
        // The system class loader is asked for so that the cast on the next line sees the same
        // CELLular class the test was compiled against.
        Headless.main(new String[] {"--appclassloader", "system", CELLular.class.getName()});
        midlet = (CELLular) MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The display shows the canvas once the event thread has handled setCurrent.
        for (int i = 0; i < 100 && access.getCurrent() != midlet.canvas; i++) Thread.sleep(20);
        // Integer division drops any partial cell: for example, width 176 and cellSize 8 give 22
        // columns.
        columns = midlet.canvas.getWidth() / CellCanvas.cellSize;
        rows = midlet.canvas.getHeight() / CellCanvas.cellSize;
        // Halving rounds down, so 22 columns give 11 and 21 give 10.
        midX = columns >> 1;
        midY = rows >> 1;
        sync();
    }

    @After
    public void stop() {
        // The guard skips quit() when exitEndsTheMidlet has already destroyed this MIDlet.
        if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.quit();
    }

    @Test
    public void startShowsGridWithCursorMidGrid() {
        assertSame(midlet.canvas, access.getCurrent());
        assertTrue(cursorAt(midX, midY));
        assertEquals(DEAD, cell(0, 0));
        assertNotNull(offered("Play"));
        assertNotNull(offered("Random"));
        assertNotNull(offered("Clear"));
        assertNotNull(offered("Exit"));
        // Pause is offered only while playing.
        assertNull(offered("Pause"));
    }

    @Test
    public void arrowsMoveOneCellAndStopAtTheEdge() {
        key(Canvas.LEFT, false);
        assertTrue(cursorAt(midX - 1, midY));
        assertFalse(cursorAt(midX, midY));
        key(Canvas.UP, false);
        assertTrue(cursorAt(midX - 1, midY - 1));
        // Held keys also move, and the cursor clamps at the edge: from midX - 1, a full width of
        // left presses ends at column 0.
        for (int i = 0; i < columns; i++) key(Canvas.LEFT, true);
        for (int i = 0; i < rows; i++) key(Canvas.DOWN, true);
        assertTrue(cursorAt(0, rows - 1));
        // Fire does not repeat when held.
        key(Canvas.FIRE, true);
        assertEquals(DEAD, cell(0, rows - 1));
    }

    @Test
    public void fireTogglesTheCellUnderTheCursor() {
        key(Canvas.FIRE, false);
        assertEquals(LIVE, cell(midX, midY));
        key(Canvas.FIRE, false);
        assertEquals(DEAD, cell(midX, midY));
    }

    @Test(timeout = 10000)
    public void randomFillsAndClearEmpties() throws InterruptedException {
        command("Random");
        settle();
        int live = live();
        // Random must leave some cells live and some dead.
        assertTrue(live > 0 && live < columns * rows);
        // Clear chosen from the menu, on the event thread, during Random's fade waits for it and
        // then empties the grid.
        command("Random");
        midlet.display.callSerially(() -> access.commandAction(offered("Clear"), midlet.canvas));
        settle();
        // Two 600 ms waits give Random's fade and the Clear queued behind it time to finish before
        // counting.
        settle();
        assertEquals(0, live());
        // Play chosen during Random's fade plays the random grid.
        command("Random");
        command("Play");
        settle();
        assertTrue(live() > 0);
        // Stops play so no generation runs during teardown.
        command("Pause");
    }

    @Test
    public void playTurnsABlinkerAndPauseStopsIt() throws InterruptedException {
        // Draws a vertical blinker at (midX, midY - 1) to (midX, midY + 1), leaving the cursor at
        // (midX, midY + 1), as the end of the test checks.
        key(Canvas.UP, false);
        key(Canvas.FIRE, false);
        key(Canvas.DOWN, false);
        key(Canvas.FIRE, false);
        key(Canvas.DOWN, false);
        key(Canvas.FIRE, false);
        // Snapshots live threads so that the set difference after Play holds only the threads that
        // the first Play started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        command("Play");
        Set<Thread> first = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        first.removeAll(before);
        // Pause and Play again while the first generation is still waiting.
        command("Pause");
        command("Play");
        assertNull(offered("Play"));
        assertNull(offered("Random"));
        assertNull(offered("Clear"));
        assertNotNull(offered("Exit"));
        boolean turned = false;
        // Polls for up to 3 seconds (60 tries of 50 ms) for the horizontal phase.
        for (int i = 0; i < 60 && !turned; i++) {
            Thread.sleep(50);
            turned = cell(midX - 1, midY) == LIVE && cell(midX + 1, midY) == LIVE
                    && cell(midX, midY - 1) == DEAD;
        }
        assertTrue(turned);
        // Each thread from the first Play must end within a second, showing that Pause stopped it.
        for (Thread old : first) {
            old.join(1000);
            assertFalse(old.isAlive());
        }
        command("Pause");
        assertNotNull(offered("Play"));
        assertNotNull(offered("Random"));
        assertNotNull(offered("Clear"));
        assertTrue(cursorAt(midX, midY + 1));
        // If play were still running, the blinker would flip this cell during the two waits.
        int left = cell(midX - 1, midY);
        settle();
        settle();
        assertEquals(left, cell(midX - 1, midY));
    }

    @Test
    public void exitEndsTheMidlet() {
        // Not command(): once the MIDlet is destroyed, no event thread serves sync()'s repaint.
        access.commandAction(offered("Exit"), midlet.canvas);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Returns null when no command with that label is on the current screen, which the tests use
     * to show a command is not offered.
     */
    private Command offered(String label) {
        for (Enumeration e = access.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            Command command = ((CommandUI) e.nextElement()).getCommand();
            if (command.getLabel().equals(label)) return command;
        }
        return null;
    }

    private void command(String label) {
        access.commandAction(offered(label), midlet.canvas);
        sync();
    }

    private void key(int gameAction, boolean held) {
        // Maps the game action to this device's key code.
        int keyCode = midlet.canvas.getKeyCode(gameAction);
        if (held) access.keyRepeated(keyCode); else access.keyPressed(keyCode);
        sync();
    }

    /** Returns once the event thread has handled all that was sent before, and painted. */
    private void sync() {
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();
    }

    /** Waits out a fade of 5 steps of 80 ms. */
    private void settle() throws InterruptedException {
        // A fade takes 400 ms (5 × 80), so 600 ms leaves a 200 ms margin.
        Thread.sleep(600);
        sync();
    }

    private int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // The paintable area's origin offsets canvas coordinates into the whole display image.
        Rectangle origin = display.getDisplayPaintable();
        int[] rgb = new int[1];
        display.getDisplayImage().getRGB(rgb, 0, 1, origin.x + x, origin.y + y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private int cell(int x, int y) {
        // Reads a cell's top-left pixel, which the cursor marker does not cover.
        return pixel(x * CellCanvas.cellSize, y * CellCanvas.cellSize);
    }

    private int live() {
        int live = 0;
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) if (cell(x, y) == LIVE) live++;
        }
        return live;
    }

    private boolean cursorAt(int x, int y) {
        // Samples 2 pixels into the cell, where the cursor marker is drawn, apart from the corner
        // that cell() reads.
        return pixel((x * CellCanvas.cellSize) + 2, (y * CellCanvas.cellSize) + 2) == CURSOR;
    }
}
