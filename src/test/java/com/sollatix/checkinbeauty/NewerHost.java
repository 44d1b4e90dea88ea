package com.sollatix.checkinbeauty;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavArgument;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavType;
import androidx.navigation.fragment.NavHostFragment;

import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The newer UI's way in for tests and StartNewer: attaches a NavHostFragment to the activity's
 * content (over the legacy views, which stay as they are) and opens a destination of
 * R.xml.nav_graph by its id name, that destination standing as the graph's start. Look views up
 * in {@link #current} (its view, or its dialog), not in the activity.
 */
public final class NewerHost {
    private static final String TAG = "newer_nav_host";

    private NewerHost() {
    }

    /** The NavHostFragment in the activity's content, attached (with no graph yet) if missing. */
    public static NavHostFragment host(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        NavHostFragment host = (NavHostFragment) fm.findFragmentByTag(TAG);
        if (host == null) {
            resetLocalDatabase();
            // On a device Picasso's provider gives it its context at start; Robolectric starts no
            // provider, so the offline Picasso of the tests stands in for it.
            ScreenTest.offlinePicasso();
            host = new NavHostFragment();
            fm.beginTransaction().add(android.R.id.content, host, TAG).setPrimaryNavigationFragment(host).commitNow();
        }
        return host;
    }

    /**
     * SQLiteHelper keeps one instance for the process; each Robolectric test has a new application
     * whose database starts empty, so the instance made for an earlier test is dropped.
     */
    public static void resetLocalDatabase() {
        try {
            java.lang.reflect.Field instance = SQLiteHelper.class.getDeclaredField("sqLiteHelper");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the destination (null: the graph's own start) with the given arguments. */
    public static NavController open(FragmentActivity activity, String destination, Bundle args) {
        return open(activity, destination, args, null);
    }

    /** Opens the destination with arguments written "name=value,...", typed as the graph declares them. */
    public static NavController open(FragmentActivity activity, String destination, String args) {
        return open(activity, destination, new Bundle(), args);
    }

    @SuppressWarnings("unchecked")
    private static NavController open(FragmentActivity activity, String destination, Bundle args, String spec) {
        NavController nav = host(activity).getNavController();
        NavGraph graph = nav.getNavInflater().inflate(R.xml.nav_graph);
        if (destination != null && !destination.isEmpty()) graph.setStartDestination(id(destination));
        NavDestination node = graph.findNode(graph.getStartDestination());
        if (node == null) throw new IllegalArgumentException("No destination " + destination + " in nav_graph");
        for (String pair : spec == null ? new String[0] : spec.split(",")) {
            if (pair.trim().isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String name = kv[0].trim(), value = kv.length > 1 ? kv[1] : "";
            NavArgument declared = node.getArguments().get(name);
            NavType<Object> type = (NavType<Object>) (declared != null ? declared.getType()
                    : value.matches("true|false") ? NavType.BoolType
                    : value.matches("-?\\d{1,9}") ? NavType.IntType
                    : value.matches("-?\\d+L?") ? NavType.LongType
                    : value.matches("-?\\d*\\.\\d+") ? NavType.FloatType : NavType.StringType);
            type.put(args, name, type.parseValue(value));
        }
        nav.setGraph(graph, args);
        ShadowLooper.idleMainLooper();
        return nav;
    }

    /** The resource id of a destination or action named like R.id.name. */
    public static int id(String name) {
        try {
            return R.id.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No R.id." + name, e);
        }
    }

    /** The fragment on top: the open dialog fragment if there is one, else the current screen. */
    public static Fragment current(FragmentActivity activity) {
        List<Fragment> fragments = host(activity).getChildFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
