/*
 * Turns the Bundle passed to the category screen into typed values and back. fromBundle reads each
 * of the six keys or puts its default, so the getters can unbox and cast without null checks.
 * toBundle writes the same six keys for saving or passing on. The keys and defaults match those
 * written by the navigation action from the additional screen, so a value set there comes back
 * unchanged here.
 */
package com.sollatix.checkinbeauty.screens.finance.additional;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments for FinanceCategoryFragment: the category's kind (income or expense), id, name,
 * description, icon and colour. Missing keys default to false, 0 and "".
 */
public class FinanceCategoryFragmentArgs implements NavArgs {
  /**
   * Raw map of boxed values keyed like the Bundle; for instances made by fromBundle it holds all
   * six keys.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Private: instances come only from fromBundle.
   */
  private FinanceCategoryFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static FinanceCategoryFragmentArgs fromBundle(@NonNull Bundle bundle) {
    FinanceCategoryFragmentArgs __result = new FinanceCategoryFragmentArgs();
    // Gives the Bundle this class's loader before any read, so unparcelling can find the app's
    // classes.
    bundle.setClassLoader(FinanceCategoryFragmentArgs.class.getClassLoader());
    // A key holding false and a missing key both give false, so afterwards the two cases cannot be
    // told apart.
    if (bundle.containsKey("incomeArg")) {
      boolean incomeArg;
      incomeArg = bundle.getBoolean("incomeArg");
      __result.arguments.put("incomeArg", incomeArg);
    } else {
      __result.arguments.put("incomeArg", false);
    }
    // When the key is absent the id becomes 0, which looks the same as a stored id of 0.
    if (bundle.containsKey("categoryIdArg")) {
      int categoryIdArg;
      categoryIdArg = bundle.getInt("categoryIdArg");
      __result.arguments.put("categoryIdArg", categoryIdArg);
    } else {
      __result.arguments.put("categoryIdArg", 0);
    }
    if (bundle.containsKey("categoryNameArg")) {
      String categoryNameArg;
      categoryNameArg = bundle.getString("categoryNameArg");
      // A key holding null, or a value of another type that getString returns as null, throws
      // IllegalArgumentException here rather than later in a getter.
      if (categoryNameArg == null) {
        throw new IllegalArgumentException("Argument \"categoryNameArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("categoryNameArg", categoryNameArg);
    } else {
      // An absent name becomes the empty string, never null.
      __result.arguments.put("categoryNameArg", "");
    }
    if (bundle.containsKey("categoryDescriptionArg")) {
      String categoryDescriptionArg;
      categoryDescriptionArg = bundle.getString("categoryDescriptionArg");
      // Same rule as the name: a present null throws, and an absent key becomes "".
      if (categoryDescriptionArg == null) {
        throw new IllegalArgumentException("Argument \"categoryDescriptionArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("categoryDescriptionArg", categoryDescriptionArg);
    } else {
      __result.arguments.put("categoryDescriptionArg", "");
    }
    // Icon and colour are int indexes; absent ones default to 0.
    if (bundle.containsKey("categoryIconArg")) {
      int categoryIconArg;
      categoryIconArg = bundle.getInt("categoryIconArg");
      __result.arguments.put("categoryIconArg", categoryIconArg);
    } else {
      __result.arguments.put("categoryIconArg", 0);
    }
    if (bundle.containsKey("categoryColorArg")) {
      int categoryColorArg;
      categoryColorArg = bundle.getInt("categoryColorArg");
      __result.arguments.put("categoryColorArg", categoryColorArg);
    } else {
      __result.arguments.put("categoryColorArg", 0);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getIncomeArg() {
    // The unboxing cast relies on fromBundle having stored the key; a missing key would give null
    // and a NullPointerException.
    return (boolean) arguments.get("incomeArg");
  }

  @SuppressWarnings("unchecked")
  public int getCategoryIdArg() {
    return (int) arguments.get("categoryIdArg");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getCategoryNameArg() {
    // Never null for instances from fromBundle, which stored either the Bundle's string or "".
    return (String) arguments.get("categoryNameArg");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getCategoryDescriptionArg() {
    return (String) arguments.get("categoryDescriptionArg");
  }

  @SuppressWarnings("unchecked")
  public int getCategoryIconArg() {
    return (int) arguments.get("categoryIconArg");
  }

  @SuppressWarnings("unchecked")
  public int getCategoryColorArg() {
    return (int) arguments.get("categoryColorArg");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    // Writes all six keys, defaulted ones included, so fromBundle on the result gives equal
    // values. For example, a read with only categoryIdArg 5 writes false, 5, "", "", 0 and 0.
    Bundle __result = new Bundle();
    if (arguments.containsKey("incomeArg")) {
      boolean incomeArg = (boolean) arguments.get("incomeArg");
      __result.putBoolean("incomeArg", incomeArg);
    } else {
      __result.putBoolean("incomeArg", false);
    }
    if (arguments.containsKey("categoryIdArg")) {
      int categoryIdArg = (int) arguments.get("categoryIdArg");
      __result.putInt("categoryIdArg", categoryIdArg);
    } else {
      __result.putInt("categoryIdArg", 0);
    }
    if (arguments.containsKey("categoryNameArg")) {
      String categoryNameArg = (String) arguments.get("categoryNameArg");
      __result.putString("categoryNameArg", categoryNameArg);
    } else {
      __result.putString("categoryNameArg", "");
    }
    if (arguments.containsKey("categoryDescriptionArg")) {
      String categoryDescriptionArg = (String) arguments.get("categoryDescriptionArg");
      __result.putString("categoryDescriptionArg", categoryDescriptionArg);
    } else {
      __result.putString("categoryDescriptionArg", "");
    }
    if (arguments.containsKey("categoryIconArg")) {
      int categoryIconArg = (int) arguments.get("categoryIconArg");
      __result.putInt("categoryIconArg", categoryIconArg);
    } else {
      __result.putInt("categoryIconArg", 0);
    }
    if (arguments.containsKey("categoryColorArg")) {
      int categoryColorArg = (int) arguments.get("categoryColorArg");
      __result.putInt("categoryColorArg", categoryColorArg);
    } else {
      __result.putInt("categoryColorArg", 0);
    }
    return __result;
  }
}
