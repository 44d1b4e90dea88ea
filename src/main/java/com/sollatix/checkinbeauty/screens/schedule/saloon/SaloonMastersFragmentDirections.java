/*
 * Builds navigation directions out of the saloon masters screen. One action carries no arguments
 * and goes to the finance screen; the other collects master details through chained setters and
 * goes to the master screen. Setter values are kept in a map keyed by argument name and copied
 * into a Bundle only when the navigation component asks for the arguments, with defaults filling
 * any argument never set. Equality, hashing and the text form all read back through the same
 * getters, so two directions match only when they set the same arguments to the same values for
 * the same action.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

import java.util.HashMap;

/**
 * Holds only static factories; the private constructor stops it from being instantiated.
 */
public class SaloonMastersFragmentDirections {
  private SaloonMastersFragmentDirections() {
  }

  /**
   * Returns an empty directions object. Callers chain the setters they need before navigating, and
   * anything left unset falls back to its default in getArguments.
   */
  @NonNull
  public static ActionSaloonMastersFragmentToMasterFragment actionSaloonMastersFragmentToMasterFragment(
      ) {
    return new ActionSaloonMastersFragmentToMasterFragment();
  }

  /**
   * This action needs no arguments, so a plain wrapper around the action id is enough.
   */
  @NonNull
  public static NavDirections actionSaloonMastersFragmentToSaloonFinanceFragment() {
    return new ActionOnlyNavDirections(R.id.action_saloonMastersFragment_to_saloonFinanceFragment);
  }

  /**
   * Directions to the master screen whose arguments wait in a map until navigation turns them into
   * a Bundle.
   */
  public static class ActionSaloonMastersFragmentToMasterFragment implements NavDirections {
    /**
     * Holds only the arguments explicitly set, keyed by name. Whether a key is present is what
     * getArguments and equals check, so an unset argument differs from one set to its default
     * value.
     */
    private final HashMap arguments = new HashMap();

    private ActionSaloonMastersFragmentToMasterFragment() {
    }

    /**
     * The null check enforces at runtime what the annotation only declares. Like every setter
     * here, it returns this so calls can be chained.
     */
    @NonNull
    public ActionSaloonMastersFragmentToMasterFragment setMasterIdArg(@NonNull String masterIdArg) {
      if (masterIdArg == null) {
        throw new IllegalArgumentException("Argument \"masterIdArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterIdArg", masterIdArg);
      return this;
    }

    @NonNull
    public ActionSaloonMastersFragmentToMasterFragment setEditOtherScheduleArg(boolean editOtherScheduleArg) {
      this.arguments.put("editOtherScheduleArg", editOtherScheduleArg);
      return this;
    }

    @NonNull
    public ActionSaloonMastersFragmentToMasterFragment setMasterThumbnailPathArg(
        @NonNull String masterThumbnailPathArg) {
      if (masterThumbnailPathArg == null) {
        throw new IllegalArgumentException("Argument \"masterThumbnailPathArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterThumbnailPathArg", masterThumbnailPathArg);
      return this;
    }

    @NonNull
    public ActionSaloonMastersFragmentToMasterFragment setMasterNameArg(@NonNull String masterNameArg) {
      if (masterNameArg == null) {
        throw new IllegalArgumentException("Argument \"masterNameArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterNameArg", masterNameArg);
      return this;
    }

    @NonNull
    public ActionSaloonMastersFragmentToMasterFragment setMasterSpecialityArg(
        @NonNull String masterSpecialityArg) {
      if (masterSpecialityArg == null) {
        throw new IllegalArgumentException("Argument \"masterSpecialityArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterSpecialityArg", masterSpecialityArg);
      return this;
    }

    /**
     * Copies each argument into a fresh Bundle under its own key, using an empty string for an
     * unset string argument and false for an unset flag. For example, after only
     * setMasterIdArg("42") the Bundle holds masterIdArg "42", editOtherScheduleArg false, and ""
     * for the thumbnail path, name and speciality.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("masterIdArg")) {
        String masterIdArg = (String) arguments.get("masterIdArg");
        __result.putString("masterIdArg", masterIdArg);
      } else {
        __result.putString("masterIdArg", "");
      }
      if (arguments.containsKey("editOtherScheduleArg")) {
        boolean editOtherScheduleArg = (boolean) arguments.get("editOtherScheduleArg");
        __result.putBoolean("editOtherScheduleArg", editOtherScheduleArg);
      } else {
        __result.putBoolean("editOtherScheduleArg", false);
      }
      if (arguments.containsKey("masterThumbnailPathArg")) {
        String masterThumbnailPathArg = (String) arguments.get("masterThumbnailPathArg");
        __result.putString("masterThumbnailPathArg", masterThumbnailPathArg);
      } else {
        __result.putString("masterThumbnailPathArg", "");
      }
      if (arguments.containsKey("masterNameArg")) {
        String masterNameArg = (String) arguments.get("masterNameArg");
        __result.putString("masterNameArg", masterNameArg);
      } else {
        __result.putString("masterNameArg", "");
      }
      if (arguments.containsKey("masterSpecialityArg")) {
        String masterSpecialityArg = (String) arguments.get("masterSpecialityArg");
        __result.putString("masterSpecialityArg", masterSpecialityArg);
      } else {
        __result.putString("masterSpecialityArg", "");
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // The id of the navigation action this object stands for; equals and hashCode include it
      // too.
      return R.id.action_saloonMastersFragment_to_masterFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMasterIdArg() {
      return (String) arguments.get("masterIdArg");
    }

    @SuppressWarnings("unchecked")
    public boolean getEditOtherScheduleArg() {
      return (boolean) arguments.get("editOtherScheduleArg");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMasterThumbnailPathArg() {
      return (String) arguments.get("masterThumbnailPathArg");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMasterNameArg() {
      return (String) arguments.get("masterNameArg");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMasterSpecialityArg() {
      return (String) arguments.get("masterSpecialityArg");
    }

    /**
     * Two directions are equal only when both have or both lack each argument, the values match,
     * and the action ids are the same. Strings compare by content, and a null value matches only
     * null.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSaloonMastersFragmentToMasterFragment that = (ActionSaloonMastersFragmentToMasterFragment) object;
      // A set argument never equals an unset one, even when the set value is the same as the
      // default getArguments would use.
      if (arguments.containsKey("masterIdArg") != that.arguments.containsKey("masterIdArg")) {
        return false;
      }
      if (getMasterIdArg() != null ? !getMasterIdArg().equals(that.getMasterIdArg()) : that.getMasterIdArg() != null) {
        return false;
      }
      if (arguments.containsKey("editOtherScheduleArg") != that.arguments.containsKey("editOtherScheduleArg")) {
        return false;
      }
      if (getEditOtherScheduleArg() != that.getEditOtherScheduleArg()) {
        return false;
      }
      if (arguments.containsKey("masterThumbnailPathArg") != that.arguments.containsKey("masterThumbnailPathArg")) {
        return false;
      }
      if (getMasterThumbnailPathArg() != null ? !getMasterThumbnailPathArg().equals(that.getMasterThumbnailPathArg()) : that.getMasterThumbnailPathArg() != null) {
        return false;
      }
      if (arguments.containsKey("masterNameArg") != that.arguments.containsKey("masterNameArg")) {
        return false;
      }
      if (getMasterNameArg() != null ? !getMasterNameArg().equals(that.getMasterNameArg()) : that.getMasterNameArg() != null) {
        return false;
      }
      if (arguments.containsKey("masterSpecialityArg") != that.arguments.containsKey("masterSpecialityArg")) {
        return false;
      }
      if (getMasterSpecialityArg() != null ? !getMasterSpecialityArg().equals(that.getMasterSpecialityArg()) : that.getMasterSpecialityArg() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    /**
     * Combines the five argument values and the action id in a fixed order, multiplying the
     * running total by 31 before adding each part. The flag adds 1 or 0 and a null string adds 0.
     * For example, starting from 1, a null id gives 31, and a true flag then gives 31*31+1 = 962.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getMasterIdArg() != null ? getMasterIdArg().hashCode() : 0);
      result = 31 * result + (getEditOtherScheduleArg() ? 1 : 0);
      result = 31 * result + (getMasterThumbnailPathArg() != null ? getMasterThumbnailPathArg().hashCode() : 0);
      result = 31 * result + (getMasterNameArg() != null ? getMasterNameArg().hashCode() : 0);
      result = 31 * result + (getMasterSpecialityArg() != null ? getMasterSpecialityArg().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    /**
     * Shows the action id and every argument, read through the getters.
     */
    @Override
    public String toString() {
      return "ActionSaloonMastersFragmentToMasterFragment(actionId=" + getActionId() + "){"
          + "masterIdArg=" + getMasterIdArg()
          + ", editOtherScheduleArg=" + getEditOtherScheduleArg()
          + ", masterThumbnailPathArg=" + getMasterThumbnailPathArg()
          + ", masterNameArg=" + getMasterNameArg()
          + ", masterSpecialityArg=" + getMasterSpecialityArg()
          + "}";
    }
  }
}
