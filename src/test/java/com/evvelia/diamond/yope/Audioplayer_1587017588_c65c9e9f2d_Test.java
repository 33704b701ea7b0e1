/*
 * Runs every PlayerScreenTest check on the Audioplayer_1587017588_c65c9e9f2d screen, the class its
 * player() returns.
 */
package com.evvelia.diamond.yope;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1587017588_c65c9e9f2d_Test extends PlayerScreenTest {
    @Override
    protected Class<? extends Activity> player() {
        return Audioplayer_1587017588_c65c9e9f2d.class;
    }
}
