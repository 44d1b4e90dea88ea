package com.sollatix.checkinbeauty;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the newer UI: runs MainActivity under Robolectric, attaches a NavHostFragment for the
 * navigation graph, opens the destination named by -Ddestination (default: the graph's start) with
 * the arguments of -Dargs=name=value,... and prints what it shows, as Start does. Run it with the
 * README's newer start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNewer {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewerHost.open(activity, System.getProperty("destination"), System.getProperty("args", ""));
        Fragment fragment = NewerHost.current(activity);
        System.out.println("=== " + activity.getString(R.string.app_name) + ": " + fragment.getClass().getSimpleName());
        Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog");
            Start.print(dialog.getWindow().getDecorView(), "");
        } else if (fragment.getView() != null) {
            Start.print(fragment.getView(), "");
        }
    }
}
