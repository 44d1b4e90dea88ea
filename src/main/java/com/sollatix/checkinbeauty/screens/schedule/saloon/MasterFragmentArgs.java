/*
 * Carries five arguments for a destination: a master id, thumbnail path, name and speciality as
 * strings, and an edit-other-schedule flag. All values live in one map keyed by argument name.
 * fromBundle and fromSavedStateHandle fill that map from incoming state, the getters cast the
 * entries back, and toBundle and toSavedStateHandle write them out again. A missing key falls back
 * to an empty string or false, while a string key that is present but null throws
 * IllegalArgumentException. The nested Builder puts keys in one at a time, and build copies them
 * into a new instance.
 */
package com.sollatix.checkinbeauty.screens.schedule.saloon;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class MasterFragmentArgs implements NavArgs {
  /**
   * Untyped map from argument name to a String or Boolean. Instances from the two factory methods
   * hold all five keys, while one made by Builder holds only the keys that were set.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used only by the factory methods, which then put every key into the map.
   */
  private MasterFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private MasterFragmentArgs(HashMap argumentsMap) {
    // Copies the Builder's entries, so later setter calls on that Builder do not change this
    // instance.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static MasterFragmentArgs fromBundle(@NonNull Bundle bundle) {
    MasterFragmentArgs __result = new MasterFragmentArgs();
    // Sets this class's loader on the bundle before any key is read, so values still in parcelled
    // form are unparcelled with it.
    bundle.setClassLoader(MasterFragmentArgs.class.getClassLoader());
    // A present key holding a null string throws, and an absent key stores the default. For
    // example, a bundle holding only masterNameArg gives that name, an empty id, thumbnail and
    // speciality, and false for the flag.
    if (bundle.containsKey("masterIdArg")) {
      String masterIdArg;
      masterIdArg = bundle.getString("masterIdArg");
      if (masterIdArg == null) {
        throw new IllegalArgumentException("Argument \"masterIdArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("masterIdArg", masterIdArg);
    } else {
      __result.arguments.put("masterIdArg", "");
    }
    if (bundle.containsKey("editOtherScheduleArg")) {
      boolean editOtherScheduleArg;
      // getBoolean gives false both for a stored false and for a value that is not a boolean, so
      // no null check is needed here.
      editOtherScheduleArg = bundle.getBoolean("editOtherScheduleArg");
      __result.arguments.put("editOtherScheduleArg", editOtherScheduleArg);
    } else {
      __result.arguments.put("editOtherScheduleArg", false);
    }
    if (bundle.containsKey("masterThumbnailPathArg")) {
      String masterThumbnailPathArg;
      masterThumbnailPathArg = bundle.getString("masterThumbnailPathArg");
      if (masterThumbnailPathArg == null) {
        throw new IllegalArgumentException("Argument \"masterThumbnailPathArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("masterThumbnailPathArg", masterThumbnailPathArg);
    } else {
      __result.arguments.put("masterThumbnailPathArg", "");
    }
    if (bundle.containsKey("masterNameArg")) {
      String masterNameArg;
      masterNameArg = bundle.getString("masterNameArg");
      if (masterNameArg == null) {
        throw new IllegalArgumentException("Argument \"masterNameArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("masterNameArg", masterNameArg);
    } else {
      __result.arguments.put("masterNameArg", "");
    }
    if (bundle.containsKey("masterSpecialityArg")) {
      String masterSpecialityArg;
      masterSpecialityArg = bundle.getString("masterSpecialityArg");
      if (masterSpecialityArg == null) {
        throw new IllegalArgumentException("Argument \"masterSpecialityArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("masterSpecialityArg", masterSpecialityArg);
    } else {
      __result.arguments.put("masterSpecialityArg", "");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static MasterFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    MasterFragmentArgs __result = new MasterFragmentArgs();
    // Same rules as fromBundle, but reads typed values from the handle and has no class loader
    // step.
    if (savedStateHandle.contains("masterIdArg")) {
      String masterIdArg;
      masterIdArg = savedStateHandle.get("masterIdArg");
      if (masterIdArg == null) {
        throw new IllegalArgumentException("Argument \"masterIdArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("masterIdArg", masterIdArg);
    } else {
      __result.arguments.put("masterIdArg", "");
    }
    if (savedStateHandle.contains("editOtherScheduleArg")) {
      boolean editOtherScheduleArg;
      // The handle returns a Boolean that is unboxed here, so a stored null throws
      // NullPointerException, not IllegalArgumentException.
      editOtherScheduleArg = savedStateHandle.get("editOtherScheduleArg");
      __result.arguments.put("editOtherScheduleArg", editOtherScheduleArg);
    } else {
      __result.arguments.put("editOtherScheduleArg", false);
    }
    if (savedStateHandle.contains("masterThumbnailPathArg")) {
      String masterThumbnailPathArg;
      masterThumbnailPathArg = savedStateHandle.get("masterThumbnailPathArg");
      if (masterThumbnailPathArg == null) {
        throw new IllegalArgumentException("Argument \"masterThumbnailPathArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("masterThumbnailPathArg", masterThumbnailPathArg);
    } else {
      __result.arguments.put("masterThumbnailPathArg", "");
    }
    if (savedStateHandle.contains("masterNameArg")) {
      String masterNameArg;
      masterNameArg = savedStateHandle.get("masterNameArg");
      if (masterNameArg == null) {
        throw new IllegalArgumentException("Argument \"masterNameArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("masterNameArg", masterNameArg);
    } else {
      __result.arguments.put("masterNameArg", "");
    }
    if (savedStateHandle.contains("masterSpecialityArg")) {
      String masterSpecialityArg;
      masterSpecialityArg = savedStateHandle.get("masterSpecialityArg");
      if (masterSpecialityArg == null) {
        throw new IllegalArgumentException("Argument \"masterSpecialityArg\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("masterSpecialityArg", masterSpecialityArg);
    } else {
      __result.arguments.put("masterSpecialityArg", "");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getMasterIdArg() {
    // Getters cast the stored object. A key absent from the map, which happens only for an
    // instance made by Builder, returns null despite the annotation.
    return (String) arguments.get("masterIdArg");
  }

  @SuppressWarnings("unchecked")
  public boolean getEditOtherScheduleArg() {
    // Unboxes the stored Boolean, so an absent key throws NullPointerException instead of
    // returning false.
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

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    // Writes all five keys even when some are missing from the map, using the defaults for those.
    // For example, an instance built with only setMasterIdArg("7") gives a bundle with id "7",
    // empty strings for the rest and false for the flag.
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

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Works like toBundle but writes into a SavedStateHandle, with the same defaults for missing
    // keys.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("masterIdArg")) {
      String masterIdArg = (String) arguments.get("masterIdArg");
      __result.set("masterIdArg", masterIdArg);
    } else {
      __result.set("masterIdArg", "");
    }
    if (arguments.containsKey("editOtherScheduleArg")) {
      boolean editOtherScheduleArg = (boolean) arguments.get("editOtherScheduleArg");
      __result.set("editOtherScheduleArg", editOtherScheduleArg);
    } else {
      __result.set("editOtherScheduleArg", false);
    }
    if (arguments.containsKey("masterThumbnailPathArg")) {
      String masterThumbnailPathArg = (String) arguments.get("masterThumbnailPathArg");
      __result.set("masterThumbnailPathArg", masterThumbnailPathArg);
    } else {
      __result.set("masterThumbnailPathArg", "");
    }
    if (arguments.containsKey("masterNameArg")) {
      String masterNameArg = (String) arguments.get("masterNameArg");
      __result.set("masterNameArg", masterNameArg);
    } else {
      __result.set("masterNameArg", "");
    }
    if (arguments.containsKey("masterSpecialityArg")) {
      String masterSpecialityArg = (String) arguments.get("masterSpecialityArg");
      __result.set("masterSpecialityArg", masterSpecialityArg);
    } else {
      __result.set("masterSpecialityArg", "");
    }
    return __result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object object) {
    // Checks identity first, then the exact class, so an instance of a subclass never equals one
    // of this class.
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    MasterFragmentArgs that = (MasterFragmentArgs) object;
    // For each argument, both instances must either hold the key or lack it before the values are
    // compared, so an instance without masterIdArg differs from one holding the default empty
    // string.
    if (arguments.containsKey("masterIdArg") != that.arguments.containsKey("masterIdArg")) {
      return false;
    }
    // Compares the string values with equals and handles null on either side.
    if (getMasterIdArg() != null ? !getMasterIdArg().equals(that.getMasterIdArg()) : that.getMasterIdArg() != null) {
      return false;
    }
    if (arguments.containsKey("editOtherScheduleArg") != that.arguments.containsKey("editOtherScheduleArg")) {
      return false;
    }
    // Compares the flag as a primitive, after both getters have unboxed it.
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
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Combines the five values by the usual multiply-by-31 scheme, with a null string counting as
    // 0 and the flag as 1 or 0. With all defaults, where an empty string hashes to 0, the result
    // runs 1, 31, 961, 29791, 923521 and ends at 28629151.
    result = 31 * result + (getMasterIdArg() != null ? getMasterIdArg().hashCode() : 0);
    result = 31 * result + (getEditOtherScheduleArg() ? 1 : 0);
    result = 31 * result + (getMasterThumbnailPathArg() != null ? getMasterThumbnailPathArg().hashCode() : 0);
    result = 31 * result + (getMasterNameArg() != null ? getMasterNameArg().hashCode() : 0);
    result = 31 * result + (getMasterSpecialityArg() != null ? getMasterSpecialityArg().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Reads each value through its getter, so the flag is unboxed here the same way
    // getEditOtherScheduleArg does it.
    return "MasterFragmentArgs{"
        + "masterIdArg=" + getMasterIdArg()
        + ", editOtherScheduleArg=" + getEditOtherScheduleArg()
        + ", masterThumbnailPathArg=" + getMasterThumbnailPathArg()
        + ", masterNameArg=" + getMasterNameArg()
        + ", masterSpecialityArg=" + getMasterSpecialityArg()
        + "}";
  }

  /**
   * Mutable builder with its own map. build can be called more than once, and each call copies the
   * current entries into a new instance.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(MasterFragmentArgs original) {
      // Starts from a copy of the original's entries, so setters change only the builder.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder() {
    }

    @NonNull
    public MasterFragmentArgs build() {
      MasterFragmentArgs result = new MasterFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setMasterIdArg(@NonNull String masterIdArg) {
      // Checks for null at runtime, because the annotation alone does not stop a Java caller from
      // passing null.
      if (masterIdArg == null) {
        throw new IllegalArgumentException("Argument \"masterIdArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterIdArg", masterIdArg);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setEditOtherScheduleArg(boolean editOtherScheduleArg) {
      // Stored boxed as a Boolean; there is no null check because a primitive cannot be null.
      this.arguments.put("editOtherScheduleArg", editOtherScheduleArg);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setMasterThumbnailPathArg(@NonNull String masterThumbnailPathArg) {
      if (masterThumbnailPathArg == null) {
        throw new IllegalArgumentException("Argument \"masterThumbnailPathArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterThumbnailPathArg", masterThumbnailPathArg);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setMasterNameArg(@NonNull String masterNameArg) {
      if (masterNameArg == null) {
        throw new IllegalArgumentException("Argument \"masterNameArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterNameArg", masterNameArg);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setMasterSpecialityArg(@NonNull String masterSpecialityArg) {
      if (masterSpecialityArg == null) {
        throw new IllegalArgumentException("Argument \"masterSpecialityArg\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("masterSpecialityArg", masterSpecialityArg);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMasterIdArg() {
      // Builder getters read the builder's current map and cast the same way, so an unset key
      // gives null, or a NullPointerException for the flag.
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
  }
}
