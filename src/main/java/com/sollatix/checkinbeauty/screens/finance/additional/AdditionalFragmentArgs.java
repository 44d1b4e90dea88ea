/*
 * Reads and writes the one boolean argument of the additional income or expense screen through a
 * Bundle under the key "incomeArg". fromBundle fills an internal map, getIncomeArg reads from it,
 * and toBundle writes it back out, so a round trip keeps the value.
 */
package com.sollatix.checkinbeauty.screens.finance.additional;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments for AdditionalFragment: whether it shows income (true) or expense (false)
 * categories. A missing key defaults to false.
 */
public class AdditionalFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name. fromBundle always stores the key, so the unboxing cast in
   * getIncomeArg does not meet null for instances built there.
   */
  private final HashMap arguments = new HashMap();

  private AdditionalFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static AdditionalFragmentArgs fromBundle(@NonNull Bundle bundle) {
    AdditionalFragmentArgs __result = new AdditionalFragmentArgs();
    // Gives the Bundle this class's loader before any read, so unparcelling can find the app's
    // classes.
    bundle.setClassLoader(AdditionalFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("incomeArg")) {
      boolean incomeArg;
      incomeArg = bundle.getBoolean("incomeArg");
      __result.arguments.put("incomeArg", incomeArg);
    } else {
      __result.arguments.put("incomeArg", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getIncomeArg() {
    // Unboxes the stored value; it relies on fromBundle having put the key, which is the only way
    // to get an instance.
    return (boolean) arguments.get("incomeArg");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("incomeArg")) {
      boolean incomeArg = (boolean) arguments.get("incomeArg");
      __result.putBoolean("incomeArg", incomeArg);
    } else {
      __result.putBoolean("incomeArg", false);
    }
    return __result;
  }
}
