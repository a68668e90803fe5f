/*
 * Starts the emulated game, polls until its state is 4 (the main menu), checks the menu id and its
 * Russian item text, then sends DOWN, DOWN, UP to the canvas and checks the selection follows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void theGameStartsAndShowsItsMainMenuInRussian() throws Exception {
        Emulator emulator = Emulator.startRunning();
        // Waits at most 300 × 50 ms, about 15 seconds.
        for (int i = 0; i < 300 && emulator.state() != 4; i++) {
            Thread.sleep(50);
        }
        assertEquals("GameController reaches the main menu", 4, emulator.state());
        assertEquals(0, emulator.menuId());
        // Strips spaces before each newline so padding is ignored.
        assertEquals("Играть\nНастройки\nРекорды\nПомощь\nРегистрация\nВыход\n", emulator.menuText().replaceAll(" \n", "\n"));

        int[] selected = (int[]) Emulator.get(emulator.menu(), "selectedIndex");
        pressLive(emulator, Emulator.DOWN);
        pressLive(emulator, Emulator.DOWN);
        // Starting from 0, two DOWN presses give 2.
        assertEquals("Down moves the selection", 2, selected[0]);
        pressLive(emulator, Emulator.UP);
        assertEquals("Up moves it back", 1, selected[0]);
    }

    private static void pressLive(Emulator emulator, int key) throws InterruptedException {
        Emulator.call(emulator.canvas, "keyPressed", new Object[] {Integer.valueOf(key)});
        // The pauses give the running game time to handle each event.
        Thread.sleep(200);
        Emulator.call(emulator.canvas, "keyReleased", new Object[] {Integer.valueOf(key)});
        Thread.sleep(200);
    }
}
