package b4a.example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example's main activity as Android would, in test mode and outside it, and delivers
 * the events it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        for (boolean testMode : new boolean[]{true, false}) {
            System.out.println("-- test mode: " + testMode);
            main._testmode = testMode;
            Robolectric.buildActivity(main.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
