/*
 * Checks the graph in R.xml.nav_graph against the compiled code. setUp inflates it through the
 * NavController of the NavHostFragment that NewerHost attaches to a fresh MainActivity, and every
 * test reads that one field. The tests check the start node, load each destination's class by
 * name, and call each factory method of every Directions class under screens, following the action
 * it returns.
 */
package com.sollatix.checkinbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavAction;
import androidx.navigation.NavDestination;
import androidx.navigation.NavDirections;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.DialogFragmentNavigator;
import androidx.navigation.fragment.FragmentNavigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The newer UI's navigation graph: it inflates under MainActivity, each destination's class exists
 * (a Fragment, or a DialogFragment for a dialog), and every action of every Directions class under
 * screens leads from its screen's destination to a destination of the graph.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationGraphTest {
    private NavGraph graph;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A host fragment is attached only to get a NavInflater; the graph is inflated but never
        // set on the controller, so no destination opens.
        graph = NewerHost.host(activity).getNavController().getNavInflater().inflate(R.xml.nav_graph);
    }

    @Test
    public void graphInflatesWithScheduleAsStart() {
        assertEquals(R.id.scheduleFragment, graph.getStartDestination());
        assertNotNull(graph.findNode(R.id.settingsFragment));
    }

    @Test
    public void everyDestinationClassExists() {
        List<String> missing = new ArrayList<>();
        // Each node is cast to a fragment or dialog destination, so a node of any other kind fails
        // the test with a ClassCastException instead of being listed.
        for (NavDestination node : graph) {
            boolean dialog = node instanceof DialogFragmentNavigator.Destination;
            String name = dialog ? ((DialogFragmentNavigator.Destination) node).getClassName()
                    : ((FragmentNavigator.Destination) node).getClassName();
            try {
                // A missing class is collected so that all absent names are reported together,
                // while a class of the wrong kind fails at once in the assertion below.
                Class<?> type = Class.forName(name);
                assertTrue(name, (dialog ? DialogFragment.class : Fragment.class).isAssignableFrom(type));
            } catch (ClassNotFoundException e) {
                missing.add(name);
            }
        }
        assertEquals("destination classes missing", Collections.emptyList(), missing);
    }

    @Test
    public void everyDirectionsActionLeadsToADestination() throws Exception {
        List<Class<?>> directions = directionsClasses();
        assertFalse(directions.isEmpty());
        for (Class<?> type : directions) {
            // For example, ScheduleFragmentDirections gives ScheduleFragment, lowered to
            // scheduleFragment, which NewerHost.id looks up as R.id.scheduleFragment.
            String screen = type.getSimpleName().replace("Directions", "");
            NavDestination source = graph.findNode(NewerHost.id(Character.toLowerCase(screen.charAt(0)) + screen.substring(1)));
            assertNotNull(type.getSimpleName() + ": no source destination", source);
            for (Method method : type.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || !NavDirections.class.isAssignableFrom(method.getReturnType())) continue;
                NavDirections action = (NavDirections) method.invoke(null, defaults(method.getParameterTypes()));
                // The Bundle is built but not checked, so any exception while packing the
                // arguments fails the test here.
                action.getArguments();
                // NavDestination.getAction also looks in the parent graphs, so an action declared
                // on the graph itself counts too.
                NavAction navAction = source.getAction(action.getActionId());
                assertNotNull(type.getSimpleName() + "." + method.getName() + ": no action", navAction);
                assertNotNull(method.getName() + ": no destination", graph.findNode(navAction.getDestinationId()));
            }
        }
    }

    /** Every top-level *Directions class compiled under com.sollatix.checkinbeauty.screens. */
    private static List<Class<?>> directionsClasses() throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        String root = "com/sollatix/checkinbeauty/screens";
        for (URL url : Collections.list(NavigationGraphTest.class.getClassLoader().getResources(root))) {
            // Only directories can be walked, so classes found inside a jar are skipped.
            if (!"file".equals(url.getProtocol())) continue;
            // Four levels above the screens directory is the class-path root, so relativising
            // gives a path such as com/sollatix/checkinbeauty/screens/x/AFragmentDirections.class.
            Path base = Paths.get(url.toURI()).resolve("../../../..").normalize();
            try (Stream<Path> files = Files.walk(Paths.get(url.toURI()))) {
                // Nested files such as AFragmentDirections$ActionB.class end with
                // "$ActionB.class", not "Directions.class", so only top-level classes are kept.
                for (Path f : files.filter(f -> f.toString().endsWith("Directions.class")).collect(Collectors.toList())) {
                    classes.add(Class.forName(base.relativize(f).toString().replace(".class", "").replace('/', '.')));
                }
            }
        }
        return classes;
    }

    /**
     * Gives false, 0, 0L, 0f or "" to parameters of those types and null to any other type.
     */
    private static Object[] defaults(Class<?>[] parameters) {
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> p = parameters[i];
            values[i] = p == boolean.class ? false : p == int.class ? 0 : p == long.class ? 0L
                    : p == float.class ? 0f : p == String.class ? "" : null;
        }
        return values;
    }
}
