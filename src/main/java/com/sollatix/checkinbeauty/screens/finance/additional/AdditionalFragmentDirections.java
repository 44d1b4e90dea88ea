/*
 * Builds the navigation action from the additional finance list to one category's screen. A caller
 * gets the action from the static factory, chains setters for the arguments it knows, and hands it
 * to navigation. Navigation takes the destination from getActionId and the Bundle from
 * getArguments. The Bundle keys are the ones FinanceCategoryFragmentArgs.fromBundle reads, so
 * values set here arrive there unchanged.
 */
package com.sollatix.checkinbeauty.screens.finance.additional;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

import java.util.HashMap;

/**
 * Navigation actions leaving the additional income or expenses screen. The only action opens a
 * category with its kind, id, name, description, icon and colour.
 */
public class AdditionalFragmentDirections {
  /**
   * Private: the class only offers its static factory.
   */
  private AdditionalFragmentDirections() {
  }

  @NonNull
  public static ActionAdditionalFragmentToFinanceCategoryFragment actionAdditionalFragmentToFinanceCategoryFragment() {
    // Starts with an empty argument map; each setter then adds one key.
    return new ActionAdditionalFragmentToFinanceCategoryFragment();
  }

  /**
   * Holds only the arguments whose setters were called; getArguments() writes the defaults (false,
   * 0 and "") for the others, so the category screen always finds every key.
   */
  public static class ActionAdditionalFragmentToFinanceCategoryFragment implements NavDirections {
    /**
     * Holds boxed values under their Bundle key names; getArguments casts them back to boolean,
     * int or String.
     */
    private final HashMap arguments = new HashMap();

    private ActionAdditionalFragmentToFinanceCategoryFragment() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionAdditionalFragmentToFinanceCategoryFragment setIncomeArg(boolean incomeArg) {
      // Setters return this so calls can chain, and a repeated call overwrites the earlier value.
      this.arguments.put("incomeArg", incomeArg);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionAdditionalFragmentToFinanceCategoryFragment setCategoryIdArg(int categoryIdArg) {
      this.arguments.put("categoryIdArg", categoryIdArg);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionAdditionalFragmentToFinanceCategoryFragment setCategoryNameArg(@NonNull String categoryNameArg) {
      // Rejects null at once, so getArguments never writes a null string; fromBundle on the
      // category screen would also throw on a null name.
      if (categoryNameArg == null) {
        throw new IllegalArgumentException("Argument \"categoryNameArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("categoryNameArg", categoryNameArg);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionAdditionalFragmentToFinanceCategoryFragment setCategoryDescriptionArg(@NonNull String categoryDescriptionArg) {
      // Same check as for the name: empty strings pass and only null is refused.
      if (categoryDescriptionArg == null) {
        throw new IllegalArgumentException("Argument \"categoryDescriptionArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("categoryDescriptionArg", categoryDescriptionArg);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionAdditionalFragmentToFinanceCategoryFragment setCategoryIconArg(int categoryIconArg) {
      this.arguments.put("categoryIconArg", categoryIconArg);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionAdditionalFragmentToFinanceCategoryFragment setCategoryColorArg(int categoryColorArg) {
      this.arguments.put("categoryColorArg", categoryColorArg);
      return this;
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // Writes all six keys every time. For example, after only setIncomeArg(true) and
      // setCategoryIdArg(7), the Bundle holds true, 7, "", "", 0 and 0.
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

    @Override
    public int getActionId() {
      // Names the action resource that navigation resolves to the category destination.
      return R.id.action_additionalFragment_to_financeCategoryFragment;
    }
  }
}
