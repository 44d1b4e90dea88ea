/*
 * Reads the client id argument from a navigation Bundle into a map and writes it back out, using 0
 * wherever the key is absent. fromBundle is the only way to get an instance, and it puts the key
 * on both of its branches, so getClientIdArg always finds a value.
 */
package com.sollatix.checkinbeauty.screens.clients.appointments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments for AppointmentsHistoryFragment: the id of the client whose appointments it shows. A
 * missing key defaults to 0.
 */
public class AppointmentsHistoryFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private AppointmentsHistoryFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static AppointmentsHistoryFragmentArgs fromBundle(@NonNull Bundle bundle) {
    AppointmentsHistoryFragmentArgs __result = new AppointmentsHistoryFragmentArgs();
    // Sets the class loader before reading so that the bundle can unpack its contents.
    bundle.setClassLoader(AppointmentsHistoryFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("clientIdArg")) {
      int clientIdArg;
      clientIdArg = bundle.getInt("clientIdArg");
      __result.arguments.put("clientIdArg", clientIdArg);
    } else {
      __result.arguments.put("clientIdArg", 0);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getClientIdArg() {
    // Unboxes the stored Integer; fromBundle always stores one, so this doesn't fail on a missing
    // key.
    return (int) arguments.get("clientIdArg");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("clientIdArg")) {
      int clientIdArg = (int) arguments.get("clientIdArg");
      __result.putInt("clientIdArg", clientIdArg);
    } else {
      // Writes 0 when the key is absent, matching the default that fromBundle uses.
      __result.putInt("clientIdArg", 0);
    }
    return __result;
  }
}
