/*
 * Launches the app's player under the Robolectric runner and prints each title it lists, one per
 * line, to standard output.
 */
package com.fennora.lagudjtrukoleng2020offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: launches the player as the launcher does, runs the services
 * it starts, and prints the titles its screen lists. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Has no assertions, so it fails only if launching or listing throws.
     */
    @Test
    public void start() {
        Audioplayer_1598603863_64866d6a8a player = new AppRunner().launch();
        for (String title : AppRunner.titles(player)) {
            System.out.println(title);
        }
    }
}
