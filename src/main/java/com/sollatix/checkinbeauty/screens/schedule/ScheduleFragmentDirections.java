/*
 * Builds the navigation directions that leave the schedule screen: each static method returns a
 * NavDirections carrying one action id, and most of them carry no arguments. The master-screen
 * action instead returns a mutable object whose chained setters store five values in a private
 * map. The navigation library reads its action id and calls getArguments, which turns that map
 * into a Bundle and fills in defaults for any key that was never set. Equality of that object
 * depends on which keys were set as well as on their values.
 */
package com.sollatix.checkinbeauty.screens.schedule;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.sollatix.checkinbeauty.R;

import java.util.HashMap;

public class ScheduleFragmentDirections {
  /**
   * Private constructor: the class is only a holder for static factories and is never
   * instantiated.
   */
  private ScheduleFragmentDirections() {
  }

  /**
   * Returns a fresh object with an empty argument map, so setters called for one navigation never
   * carry over into another.
   */
  public static ActionScheduleFragmentToMasterFragment actionScheduleFragmentToMasterFragment() {
    return new ActionScheduleFragmentToMasterFragment();
  }

  /**
   * ActionOnlyNavDirections wraps only the action id, so the destination receives no arguments
   * from this call; the same holds for every other action-only factory below.
   */
  public static NavDirections actionScheduleFragmentToAddNoteDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_addNoteDialogFragment);
  }

  public static NavDirections actionScheduleFragmentToNoteEmptyDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_noteEmptyDialogFragment);
  }

  public static NavDirections actionScheduleFragmentToDayDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_dayDialogFragment);
  }

  public static NavDirections actionScheduleFragmentToSubscriptionsFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_subscriptionsFragment);
  }

  public static NavDirections actionScheduleFragmentToNoteClientDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_noteClientDialogFragment);
  }

  public static NavDirections actionScheduleFragmentToAuthRequiredDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_authRequiredDialogFragment);
  }

  public static NavDirections actionScheduleFragmentToWaitingListDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_waitingListDialogFragment);
  }

  public static NavDirections actionScheduleFragmentToMessageTemplatesDialogFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_messageTemplatesDialogFragment);
  }

  public static NavDirections actionScheduleFragmentToQiwiFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_qiwiFragment);
  }

  public static NavDirections actionScheduleFragmentToSaloonMastersFragment() {
    return new ActionOnlyNavDirections(R.id.action_scheduleFragment_to_saloonMastersFragment);
  }

  /**
   * Direction to the master screen that carries arguments; callers chain the setters on it before
   * handing it to the navigation controller.
   */
  public static class ActionScheduleFragmentToMasterFragment implements NavDirections {
    /**
     * Raw map keyed by argument name; a key is present only after its setter has run, and
     * getArguments, equals and the getters all depend on that presence.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Private so that instances come only from actionScheduleFragmentToMasterFragment.
     */
    private ActionScheduleFragmentToMasterFragment() {
    }

    public ActionScheduleFragmentToMasterFragment setMasterIdArg(@NonNull String masterIdArg) {
      // The @NonNull annotation is not enforced at run time for Java callers, so this explicit
      // check throws IllegalArgumentException before a null can reach the map; the other string
      // setters follow the same rule.
      if (masterIdArg == null) {
        throw new IllegalArgumentException("Argument \"masterIdArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterIdArg", masterIdArg);
      return this;
    }

    public ActionScheduleFragmentToMasterFragment setEditOtherScheduleArg(boolean editOtherScheduleArg) {
      // The boolean is autoboxed into the map and unboxed again when getArguments reads it.
      this.arguments.put("editOtherScheduleArg", editOtherScheduleArg);
      return this;
    }

    public ActionScheduleFragmentToMasterFragment setMasterThumbnailPathArg(@NonNull String masterThumbnailPathArg) {
      if (masterThumbnailPathArg == null) {
        throw new IllegalArgumentException("Argument \"masterThumbnailPathArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterThumbnailPathArg", masterThumbnailPathArg);
      return this;
    }

    public ActionScheduleFragmentToMasterFragment setMasterNameArg(@NonNull String masterNameArg) {
      if (masterNameArg == null) {
        throw new IllegalArgumentException("Argument \"masterNameArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterNameArg", masterNameArg);
      return this;
    }

    public ActionScheduleFragmentToMasterFragment setMasterSpecialityArg(@NonNull String masterSpecialityArg) {
      if (masterSpecialityArg == null) {
        throw new IllegalArgumentException("Argument \"masterSpecialityArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterSpecialityArg", masterSpecialityArg);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // Every key is written on each call, falling back to an empty string or false, so the
      // destination always finds all five entries; for example, setting only masterNameArg yields
      // a Bundle with that name, editOtherScheduleArg false and empty strings for the other three.
      Bundle __result = new Bundle();
      if (arguments.containsKey("masterIdArg")) {
        String masterIdArg = (String) arguments.get("masterIdArg");
        __result.putString("masterIdArg", masterIdArg);
      }
      else {
        __result.putString("masterIdArg", "");
      }
      if (arguments.containsKey("editOtherScheduleArg")) {
        boolean editOtherScheduleArg = (boolean) arguments.get("editOtherScheduleArg");
        __result.putBoolean("editOtherScheduleArg", editOtherScheduleArg);
      }
      else {
        __result.putBoolean("editOtherScheduleArg", false);
      }
      if (arguments.containsKey("masterThumbnailPathArg")) {
        String masterThumbnailPathArg = (String) arguments.get("masterThumbnailPathArg");
        __result.putString("masterThumbnailPathArg", masterThumbnailPathArg);
      }
      else {
        __result.putString("masterThumbnailPathArg", "");
      }
      if (arguments.containsKey("masterNameArg")) {
        String masterNameArg = (String) arguments.get("masterNameArg");
        __result.putString("masterNameArg", masterNameArg);
      }
      else {
        __result.putString("masterNameArg", "");
      }
      if (arguments.containsKey("masterSpecialityArg")) {
        String masterSpecialityArg = (String) arguments.get("masterSpecialityArg");
        __result.putString("masterSpecialityArg", masterSpecialityArg);
      }
      else {
        __result.putString("masterSpecialityArg", "");
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // Identifies the navigation-graph action that the controller follows; equals and hashCode
      // include it as well.
      return R.id.action_scheduleFragment_to_masterFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMasterIdArg() {
      // Reads the map directly without the defaults that getArguments applies, so it returns null
      // when setMasterIdArg was never called; the other string getters behave the same way.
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

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionScheduleFragmentToMasterFragment that = (ActionScheduleFragmentToMasterFragment) object;
      // Presence is compared before value, so an instance whose masterIdArg was set explicitly is
      // unequal to one that never got it, even when getArguments would give both the same value.
      if (arguments.containsKey("masterIdArg") != that.arguments.containsKey("masterIdArg")) {
        return false;
      }
      // Null-safe value comparison; when neither side set the key, both getters return null and
      // the check passes.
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
      // This is the same constant for every instance of this class, so two instances never differ
      // here.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Combines the five argument values and the action id with the multiply-by-31 scheme, in the
      // same field order as equals; the boolean contributes 1 for true and 0 for false.
      int result = 1;
      result = 31 * result + (getMasterIdArg() != null ? getMasterIdArg().hashCode() : 0);
      result = 31 * result + (getEditOtherScheduleArg() ? 1 : 0);
      result = 31 * result + (getMasterThumbnailPathArg() != null ? getMasterThumbnailPathArg().hashCode() : 0);
      result = 31 * result + (getMasterNameArg() != null ? getMasterNameArg().hashCode() : 0);
      result = 31 * result + (getMasterSpecialityArg() != null ? getMasterSpecialityArg().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Debug text built from the raw map values, so unset strings print as null rather than the
      // defaults that getArguments would send.
      return "ActionScheduleFragmentToMasterFragment(actionId=" + getActionId() + "){"
          + "masterIdArg=" + getMasterIdArg()
          + ", editOtherScheduleArg=" + getEditOtherScheduleArg()
          + ", masterThumbnailPathArg=" + getMasterThumbnailPathArg()
          + ", masterNameArg=" + getMasterNameArg()
          + ", masterSpecialityArg=" + getMasterSpecialityArg()
          + "}";
    }
  }
}
