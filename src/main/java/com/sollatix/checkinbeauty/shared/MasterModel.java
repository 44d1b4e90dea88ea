/*
 * Plain mutable bean with twelve strings, two longs, two ints and thirteen booleans. Each field
 * has a setter and all but migrating have a getter. No setter validates or ties fields together:
 * for example, subsActive, trialBasic and trialPremium can all be true at once, so any rule
 * between them lives in the callers. Edits to a held instance reach LiveData observers only when
 * the object is set into a LiveData again.
 */
package com.sollatix.checkinbeauty.shared;

/**
 * The signed-in master's profile, subscription and settings flags, shared through UserModel.
 * String fields start empty so callers can test their length before the profile has loaded.
 */
public class MasterModel {
    private String id = "", authId = "", name = "", speciality = "", email = "", number = "",
            photoToken = "", thumbnailToken = "", promocode = "", saloonId = "", timeZone = "",
            dbToken = "";
    /**
     * Both start at 0 until a setter runs; nothing here fixes their unit or epoch.
     */
    private long dumped, expired;
    /**
     * Start at 0, so 0 is what callers see before the profile has loaded.
     */
    private int subsType, remindersTime;
    /**
     * All start false, so before loading, auth, subsActive, the trial flags and every option read
     * false.
     */
    private boolean loading, auth, dbMigrated, migrating, dbAutosave, subsActive, trialBasic,
            trialPremium, google, apple, crypto, online, reminders;

    public MasterModel() {
    }

    public String getId() {
        return id;
    }

    /**
     * Callers should pass non-null: the setter stores whatever it gets, and only the initial value
     * is sure to be empty rather than null; the same holds for every string setter.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhotoToken() {
        return photoToken;
    }

    public void setPhotoToken(String photoToken) {
        this.photoToken = photoToken;
    }

    public String getThumbnailToken() {
        return thumbnailToken;
    }

    public void setThumbnailToken(String thumbnailToken) {
        this.thumbnailToken = thumbnailToken;
    }

    public String getPromocode() {
        return promocode;
    }

    public void setPromocode(String promocode) {
        this.promocode = promocode;
    }

    public String getSaloonId() {
        return saloonId;
    }

    public void setSaloonId(String saloonId) {
        this.saloonId = saloonId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getDbToken() {
        return dbToken;
    }

    public void setDbToken(String dbToken) {
        this.dbToken = dbToken;
    }

    public long getDumped() {
        return dumped;
    }

    /**
     * Stored as given, with no check against expired or the current time.
     */
    public void setDumped(long dumped) {
        this.dumped = dumped;
    }

    public long getExpired() {
        return expired;
    }

    public void setExpired(long expired) {
        this.expired = expired;
    }

    public int getSubsType() {
        return subsType;
    }

    /**
     * Any int is stored; this class gives no meaning to particular values.
     */
    public void setSubsType(int subsType) {
        this.subsType = subsType;
    }

    public int getRemindersTime() {
        return remindersTime;
    }

    public void setRemindersTime(int remindersTime) {
        this.remindersTime = remindersTime;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public boolean isDbMigrated() {
        return dbMigrated;
    }

    /**
     * Independent of migrating; both can be true at once.
     */
    public void setDbMigrated(boolean dbMigrated) {
        this.dbMigrated = dbMigrated;
    }

    public void setMigrating(boolean migrating) {
        this.migrating = migrating;
    }

    public boolean isDbAutosave() {
        return dbAutosave;
    }

    public void setDbAutosave(boolean dbAutosave) {
        this.dbAutosave = dbAutosave;
    }

    public boolean isSubsActive() {
        return subsActive;
    }

    /**
     * Independent of expired: setting one does not update the other.
     */
    public void setSubsActive(boolean subsActive) {
        this.subsActive = subsActive;
    }

    public boolean isTrialBasic() {
        return trialBasic;
    }

    public void setTrialBasic(boolean trialBasic) {
        this.trialBasic = trialBasic;
    }

    public boolean isTrialPremium() {
        return trialPremium;
    }

    public void setTrialPremium(boolean trialPremium) {
        this.trialPremium = trialPremium;
    }

    public boolean isGoogle() {
        return google;
    }

    public void setGoogle(boolean google) {
        this.google = google;
    }

    public boolean isApple() {
        return apple;
    }

    public void setApple(boolean apple) {
        this.apple = apple;
    }

    public boolean isCrypto() {
        return crypto;
    }

    public void setCrypto(boolean crypto) {
        this.crypto = crypto;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isReminders() {
        return reminders;
    }

    public void setReminders(boolean reminders) {
        this.reminders = reminders;
    }
}
