/*
 * Prints a text outline of the legacy screen. It builds MainActivity and runs the main looper so
 * that posted start-up work finishes. It then walks the decor view and, if the latest dialog is
 * still showing, that dialog's decor view. StartNewer reuses print for a fragment's view or
 * dialog.
 */
package com.sollatix.checkinbeauty;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program: runs MainActivity under Robolectric and prints what the screen shows (the
 * texts of the visible views, and the open dialog). Run it with the README's start command; it is
 * not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("=== " + activity.getString(R.string.app_name) + ": MainActivity");
        print(activity.getWindow().getDecorView(), "");
        // The latest dialog may already be dismissed, so isShowing decides whether it is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // A bottom navigation bar prints as a single line of bracketed item titles, such as "[A]
        // [B]", and its children are not visited.
        if (view instanceof BottomNavigationView) {
            Menu menu = ((BottomNavigationView) view).getMenu();
            StringBuilder bar = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) bar.append("[").append(menu.getItem(i).getTitle()).append("] ");
            System.out.println(indent + bar.toString().trim());
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of nesting adds one space to the indent.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + " ");
        }
    }
}
