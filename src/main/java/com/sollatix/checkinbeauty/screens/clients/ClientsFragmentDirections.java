/*
 * Static factory methods each return the directions for one action leaving the clients screen. The
 * two plain actions use ActionOnlyNavDirections with no arguments. The appointments-history action
 * takes its client id through a chained setter and turns it into a Bundle when getArguments is
 * read.
 */
package com.sollatix.checkinbeauty.screens.clients;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

import java.util.HashMap;

/**
 * Navigation actions leaving the clients screen. Only the action to a client's appointments
 * history carries an argument, the client id.
 */
public class ClientsFragmentDirections {
  private ClientsFragmentDirections() {
  }

  @NonNull
  public static ActionClientsFragmentToAppointmentsHistoryFragment actionClientsFragmentToAppointmentsHistoryFragment() {
    return new ActionClientsFragmentToAppointmentsHistoryFragment();
  }

  @NonNull
  public static NavDirections actionClientsFragmentToImportClientsFragment() {
    return new ActionOnlyNavDirections(R.id.action_clientsFragment_to_importClientsFragment);
  }

  @NonNull
  public static NavDirections actionClientsFragmentToSubscriptionsFragment() {
    return new ActionOnlyNavDirections(R.id.action_clientsFragment_to_subscriptionsFragment);
  }

  /**
   * Holds the client id once set; getArguments() writes 0 when it was not.
   */
  public static class ActionClientsFragmentToAppointmentsHistoryFragment implements NavDirections {
    /**
     * Raw map keyed by argument name; because of the unchecked cast on read, the methods suppress
     * warnings.
     */
    private final HashMap arguments = new HashMap();

    private ActionClientsFragmentToAppointmentsHistoryFragment() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionClientsFragmentToAppointmentsHistoryFragment setClientIdArg(int clientIdArg) {
      // Returns this so the call can chain onto the factory method; the int is boxed in the map.
      this.arguments.put("clientIdArg", clientIdArg);
      return this;
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("clientIdArg")) {
        // Only setClientIdArg writes this key, so the stored value is always a boxed int and
        // unboxes here.
        int clientIdArg = (int) arguments.get("clientIdArg");
        __result.putInt("clientIdArg", clientIdArg);
      } else {
        __result.putInt("clientIdArg", 0);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_clientsFragment_to_appointmentsHistoryFragment;
    }
  }
}
