/*
 * Provides stateless static helpers shared across the app. Lookup tables turn small integer
 * positions or string keys into drawable, color and string resources. JPEG loops shrink a picked
 * image under a byte limit, and java.time helpers read timestamps as epoch seconds in the device's
 * default zone. Other helpers build notification titles, bodies and channel choices from
 * event-type strings, launch dialer, SMS and messenger intents with fallbacks, write a master's
 * service list to Firestore, and generate random or digit-encoded codes. The only fields are
 * constants, so calls need no order, but several text helpers depend on each other: the
 * notification builders use getDateFromDBDate, which uses setLocalizedMonthName.
 */
package com.sollatix.checkinbeauty;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.firestore.FirestoreService;
import com.sollatix.checkinbeauty.models.FinanceCategoryIconColor;
import com.sollatix.checkinbeauty.models.Service;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Every member is static and every field is a constant. Some string constants serve as switch
 * labels or comparison keys in the methods below, so renaming a value changes which branch
 * matches.
 */
public final class Utils {

    /**
     * Built-in client group keys. getClientGroupName swaps exactly these three for localized
     * labels and returns any other key unchanged.
     */
    public static final String CLIENT_GROUP_REGULAR = "_regular";
    public static final String CLIENT_GROUP_VIP = "_vip";
    public static final String CLIENT_GROUP_BLACK_LIST = "_black_list";

    public static final String GOOGLE_PLAY_SUBSCRIPTION_OLD_1_MONTH = "monthly_subscription";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_OLD_6_MONTHS = "six_month_subscription";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_OLD_12_MONTHS = "year_subscription";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_BASIC_PRODUCT_1 = "basic-1";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_BASIC_PRODUCT_6 = "basic-6";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_BASIC_PRODUCT_12 = "basic-12";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_BASIC = "basic";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_PREMIUM_PRODUCT_1 = "premium-1";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_PREMIUM_PRODUCT_6 = "premium-6";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_PREMIUM_PRODUCT_12 = "premium-12";
    public static final String GOOGLE_PLAY_SUBSCRIPTION_PREMIUM = "premium";

    /**
     * Subscription levels. getSubscriptionType maps 0 to 3 to labels and returns an empty string
     * for any other value.
     */
    public static final int SUBSCRIPTION_TYPE_NONE = 0;
    public static final int SUBSCRIPTION_TYPE_BASIC = 1;
    public static final int SUBSCRIPTION_TYPE_PREMIUM = 2;
    public static final int SUBSCRIPTION_TYPE_PREMIUM_PLUS = 3;

    public static final int STORAGE_PHOTO_LIMIT_AUTH = 10;
    public static final int STORAGE_PHOTO_LIMIT_SUBS_BASIC = 1000;
    public static final int STORAGE_PHOTO_LIMIT_SUBS_PREMIUM = 5000;

    public static final int GOOGLE_STORAGE_ERROR_OBJECT_NOT_FOUND = -13010;
    /**
     * Query fragment meant to follow an object name and carry a download token. Each base URL
     * below ends in "%2F", the percent-encoded slash, so an object name appended directly lands
     * inside that folder path.
     */
    public static final String GOOGLE_STORAGE_MEDIA_TOKEN_BASE_URL = "?alt=media&token=";
    public static final String GOOGLE_STORAGE_CLIENT_PHOTO_BASE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/client-photo%2F";
    public static final String GOOGLE_STORAGE_CLIENT_THUMBNAIL_BASE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/client-thumbnail%2F";
    public static final String GOOGLE_STORAGE_PERSONAL_CLIENT_PHOTO_BASE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/personal-client-photo%2F";
    public static final String GOOGLE_STORAGE_PERSONAL_CLIENT_THUMBNAIL_BASE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/personal-client-thumbnail%2F";
    public static final String GOOGLE_STORAGE_NOTE_PHOTO_BASE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/note-photo%2F";
    public static final String GOOGLE_STORAGE_NOTE_THUMBNAIL_BASE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/note-thumbnail%2F";
    public static final String GOOGLE_STORAGE_MASTER_PHOTO_BASE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/master-photo%2F";
    public static final String GOOGLE_STORAGE_MASTER_THUMBNAIL_BASE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT_ID.appspot.com/o/master-thumbnail%2F";

    public static final String ADS_RELEASE_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
    public static final String ADS_TEST_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    public static final int TIME_BUTTON_CLICK_PREVENT = 250;
    public static final int FRAGMENT_NAVIGATION_DELAY = 150;
    public static final int QUERY_LOADING_DELAY = 300;

    /**
     * Client sort modes as consecutive integers 0 to 4; none of the methods in this class read
     * them.
     */
    public static final int CLIENT_SORT_TYPE_NAME = 0;
    public static final int CLIENT_SORT_TYPE_INCOME = 1;
    public static final int CLIENT_SORT_TYPE_TIPS = 2;
    public static final int CLIENT_SORT_TYPE_APPOINTMENTS = 3;
    public static final int CLIENT_SORT_TYPE_LAST_APPOINTMENT = 4;

    /**
     * Channel ids chosen by getNotificationChannel, where the general channel is the fallback for
     * any type it does not list.
     */
    public static final String NOTIFICATION_CHANNEL_ID_GENERAL = "notification_channel_id_general";
    public static final String NOTIFICATION_CHANNEL_ID_SALOON_MY_SCHEDULE = "notification_channel_id_my_schedule";
    public static final String NOTIFICATION_CHANNEL_ID_SALOON_OTHER_SCHEDULE = "notification_channel_other_schedule";

    /**
     * These are compile-time constants, which is what lets getFCMTitle and getFCMBody use them as
     * case labels; any other type string falls to an empty title or body.
     */
    public static final String FCM_EVENT_YOU_HAVE_APPOINTMENTS_TODAY = "fcm_event_you_have_appointments_today";
    public static final String FCM_EVENT_YOU_HAVE_NEW_APPOINTMENT = "fcm_event_you_have_new_appointment";
    public static final String FCM_EVENT_YOUR_APPOINTMENT_CANCELLED = "fcm_event_your_appointment_cancelled";
    public static final String FCM_EVENT_CLIENT_ACCEPTED_INVITE = "fcm_event_client_accepted_invite";

    /**
     * Uses the active network only. A network that is still connecting already counts as
     * available, and no active network at all gives false. The caller's context must provide the
     * connectivity service or the cast result is null.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns the positions 0 to 9, which are the indices that getAppColorBackgroundItem,
     * getPersonalEventBackground and getPersonalEventTextColor each handle with their own case; a
     * fresh list is built on every call.
     */
    public static List<Integer> getAppColorList() {
        List<Integer> colorList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            colorList.add(i);
        }
        return colorList;
    }

    /**
     * Maps a palette position to a note background drawable. Any position outside 0 to 9 falls
     * back to the purple background, the same one position 7 returns.
     */
    public static int getPersonalEventBackground(int position) {
        switch (position) {
            case 0: return R.drawable.background_note_personal_burgundy;
            case 1: return R.drawable.background_note_personal_coral;
            case 2: return R.drawable.background_note_personal_orange;
            case 3: return R.drawable.background_note_personal_gold;
            case 4: return R.drawable.background_note_personal_olive;
            case 5: return R.drawable.background_note_personal_ocean;
            case 6: return R.drawable.background_note_personal_tiffany;
            case 7: return R.drawable.background_note_personal_purple;
            case 8: return R.drawable.background_note_personal_rose;
            case 9: return R.drawable.background_note_personal_chocolate;
            default: return R.drawable.background_note_personal_purple;
        }
    }

    /**
     * textColor starts at purple, so any position outside 0 to 9 yields the same color as position
     * 0. The order of colors here is independent of the order in getPersonalEventBackground; each
     * table must be changed on its own.
     */
    public static int getPersonalEventTextColor(int position) {
        int textColor = R.color.purple;
        switch (position) {
            case 0: textColor = R.color.purple;
                break;
            case 1: textColor = R.color.tiffany;
                break;
            case 2: textColor = R.color.ocean;
                break;
            case 3: textColor = R.color.olive;
                break;
            case 4: textColor = R.color.gold;
                break;
            case 5: textColor = R.color.orange;
                break;
            case 6: textColor = R.color.chocolate;
                break;
            case 7: textColor = R.color.burgundy;
                break;
            case 8: textColor = R.color.coral;
                break;
            case 9: textColor = R.color.rose;
                break;
        }
        return textColor;
    }

    /**
     * Returns positions 0 to 9, the range getFinanceCategoryBackground covers with explicit cases;
     * a new list is created each call.
     */
    public static List<Integer> getFinanceColorList() {
        List<Integer> colorList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            colorList.add(i);
        }
        return colorList;
    }

    /**
     * Covers positions 0 to 23, matching the 24 entries built by getFinanceIconList. Anything
     * else, including negative values, returns a separate scissors drawable rather than one from
     * the table.
     */
    public static int getFinanceCategoryIcon(int position) {
        switch (position) {
            case 0: return R.drawable.bitmap_finance_icon_credit_card;
            case 1: return R.drawable.bitmap_finance_icon_contract;
            case 2: return R.drawable.bitmap_finance_icon_cosmetic;
            case 3: return R.drawable.bitmap_finance_icon_open_box;
            case 4: return R.drawable.bitmap_finance_icon_coins;
            case 5: return R.drawable.bitmap_finance_icon_botox;
            case 6: return R.drawable.bitmap_finance_icon_chair;
            case 7: return R.drawable.bitmap_finance_icon_scissors;
            case 8: return R.drawable.bitmap_finance_icon_face_mask;
            case 9: return R.drawable.bitmap_finance_icon_tshirt;
            case 10: return R.drawable.bitmap_finance_icon_gift;
            case 11: return R.drawable.bitmap_finance_icon_gloves;
            case 12: return R.drawable.bitmap_finance_icon_hair_dryer;
            case 13: return R.drawable.bitmap_finance_icon_home;
            case 14: return R.drawable.bitmap_finance_icon_makeup;
            case 15: return R.drawable.bitmap_finance_icon_mascara;
            case 16: return R.drawable.bitmap_finance_icon_mop;
            case 17: return R.drawable.bitmap_finance_icon_nail_polish;
            case 18: return R.drawable.bitmap_finance_icon_nail_scissors;
            case 19: return R.drawable.bitmap_finance_icon_cleaning;
            case 20: return R.drawable.bitmap_finance_icon_profile_user;
            case 21: return R.drawable.bitmap_finance_icon_rise;
            case 22: return R.drawable.bitmap_finance_icon_support;
            case 23: return R.drawable.bitmap_finance_icon_coffee;
            default: return R.drawable.f_icon_scissors;
        }
    }

    /**
     * Ten finance backgrounds for positions 0 to 9; any other position reuses the ocean background
     * of position 0.
     */
    public static int getFinanceCategoryBackground(int position) {
        switch (position) {
            case 0: return R.drawable.bitmap_finance_ocean;
            case 1: return R.drawable.bitmap_finance_spring;
            case 2: return R.drawable.bitmap_finance_rose;
            case 3: return R.drawable.bitmap_finance_yellow;
            case 4: return R.drawable.bitmap_finance_green;
            case 5: return R.drawable.bitmap_finance_purple;
            case 6: return R.drawable.bitmap_finance_red;
            case 7: return R.drawable.bitmap_finance_gold;
            case 8: return R.drawable.bitmap_finance_brown;
            case 9: return R.drawable.bitmap_finance_gray;
            default: return R.drawable.bitmap_finance_ocean;
        }
    }

    /**
     * Builds one entry per icon position 0 to 23, each with 0 as the second argument. Only the
     * first entry gets true as its third argument, so a fresh list always starts with position 0
     * marked.
     */
    public static List<FinanceCategoryIconColor> getFinanceIconList() {
        List<FinanceCategoryIconColor> iconList = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            iconList.add(new FinanceCategoryIconColor(i, 0, i == 0));
        }
        return iconList;
    }

    /**
     * Same 0 to 9 range as getAppColorList; out-of-range positions reuse the purple item of
     * position 0.
     */
    public static int getAppColorBackgroundItem(int position) {
        switch (position) {
            case 0: return R.drawable.background_app_color_item_purple;
            case 1: return R.drawable.background_app_color_item_tiffany;
            case 2: return R.drawable.background_app_color_item_ocean;
            case 3: return R.drawable.background_app_color_item_olive;
            case 4: return R.drawable.background_app_color_item_gold;
            case 5: return R.drawable.background_app_color_item_orange;
            case 6: return R.drawable.background_app_color_item_chocolate;
            case 7: return R.drawable.background_app_color_item_burgundy;
            case 8: return R.drawable.background_app_color_item_coral;
            case 9: return R.drawable.background_app_color_item_rose;
            default: return R.drawable.background_app_color_item_purple;
        }
    }

    /**
     * Only builds the crop intent; the caller must launch it and read the result. Output is JPEG
     * at imageQuality with the aspect ratio fixed at widthRatio:heightRatio, because free-style
     * cropping is disabled. The result is scaled down to fit maxResultWidth by maxResultHeight.
     */
    public static Intent startUCrop(Context context, Uri imageUri, int imageQuality, float widthRatio, float heightRatio, int maxResultWidth, int maxResultHeight) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(imageQuality);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(false);

        options.setStatusBarColor(ContextCompat.getColor(context, R.color.black));
        options.setToolbarColor(ContextCompat.getColor(context, R.color.black));
        options.setToolbarWidgetColor(ContextCompat.getColor(context, R.color.white));

        TypedValue typedValue = new TypedValue();
        // Reads colorPrimary from the caller's theme with reference resolution enabled, so
        // typedValue.data holds the final color. The active controls therefore follow the app
        // theme, while the bars stay black and white.
        context.getTheme().resolveAttribute(com.google.android.material.R.attr.colorPrimary, typedValue, true);
        int colorPrimary = typedValue.data;
        options.setActiveControlsWidgetColor(colorPrimary);
        options.setToolbarTitle("");

        // A random UUID prefix gives each crop its own file in the cache directory, so two crops
        // started in a row do not overwrite each other's output.
        String fileName = UUID.randomUUID().toString() + "fileName" + ".jpg";

        UCrop uCrop = UCrop.of(imageUri, Uri.fromFile(new File(context.getCacheDir(), fileName)));
        uCrop.withAspectRatio(widthRatio, heightRatio);
        uCrop.withMaxResultSize(maxResultWidth, maxResultHeight);
        uCrop.withOptions(options);

        return uCrop.getIntent(context);
    }

    /**
     * Loads the full-size bitmap and re-encodes it as JPEG, lowering quality by 3 after each pass,
     * and keeps the last encoding. The loop stops as soon as the output is under limitSize.
     * Otherwise it goes on while the next quality is still at least 28, and below that only while
     * the output is 250_000 bytes or more. Any failure, including a missing image, is logged and
     * yields null.
     */
    public static byte[] getByteArrayNotePhoto(Context context, Uri imageUri, int imageQuality, int limitSize) {
        byte[] byteArray = null;
        try {
            int QUALITY = imageQuality;
            int PICTURE_SIZE_LIMIT = 250_000;
            int currentSize;
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
            // Example: imageQuality 90 and limitSize 200_000, with a 600_000-byte result at 90,
            // retries at 87, 84 and so on. It stops at the first pass under 200_000 bytes. If that
            // pass never comes, compress eventually gets a quality below 0 and throws; the catch
            // then returns the last successful encoding.
            do {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
                currentSize = out.toByteArray().length;
                // The decrement runs before the loop test, so the test sees the quality the next
                // pass would use, not the one just applied.
                QUALITY -= 3;
                byteArray = out.toByteArray();
            } while ((QUALITY >= 28 || currentSize >= PICTURE_SIZE_LIMIT) && currentSize >= limitSize);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FS", "error: " + e.getMessage());
        }

        return byteArray;
    }

    /**
     * Center-crops and scales the image to an imageSize square with ThumbnailUtils, then runs the
     * quality loop. Unlike the photo variant, there is no floor on size here: from a start of 100
     * the last quality tried is 28, even if the result is still over limitSize.
     */
    public static byte[] getByteArrayNoteThumbnail(Context context, Uri imageUri, int imageQuality, int imageSize, int limitSize) {
        byte[] byteArray = null;
        try {
            int QUALITY = imageQuality;
            int currentSize;
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);

            Bitmap tempBitmap = ThumbnailUtils.extractThumbnail(bitmap, imageSize, imageSize);
            // Example: starting at 100, passes run at 100, 97, …, 31, 28. After the pass at 28 the
            // quality drops to 25 and the test fails, so at most 25 encodings happen.
            do {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                tempBitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
                currentSize = out.toByteArray().length;
                QUALITY -= 3;
                byteArray = out.toByteArray();
            } while (QUALITY >= 28 && currentSize >= limitSize);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FS", "error: " + e.getMessage());
        }

        return byteArray;
    }

    /**
     * Same loop as getByteArrayNotePhoto, with both thresholds supplied by the caller. It ends
     * once a pass is under uploadImageSizeLimit. Below quality 28 it continues only while the
     * output is at least thumbnailLimitSize.
     */
    public static byte[] getByteArrayMasterPhoto(Context context, Uri imageUri, int imageQuality, int uploadImageSizeLimit, int thumbnailLimitSize) {
        byte[] byteArray = null;
        try {
            int QUALITY = imageQuality;
            int currentSize;
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
            do {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
                currentSize = out.toByteArray().length;
                QUALITY -= 3;
                byteArray = out.toByteArray();
                // Logs the quality the next pass would use, not the one that produced currentSize,
                // because the value was already decremented.
                Log.d("FS", "Photo imageQuality: " + QUALITY);
                Log.d("FS", "Photo currentSize: " + currentSize);
            } while ((QUALITY >= 28 || currentSize >= thumbnailLimitSize) && currentSize >= uploadImageSizeLimit);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FS", "error: " + e.getMessage());
        }

        return byteArray;
    }

    /**
     * Thumbnail counterpart of getByteArrayMasterPhoto; it behaves like getByteArrayNoteThumbnail
     * apart from the extra logging of each pass.
     */
    public static byte[] getByteArrayMasterThumbnail(Context context, Uri imageUri, int imageQuality, int imageSize, int limitSize) {
        byte[] byteArray = null;
        try {
            int QUALITY = imageQuality;
            int currentSize;
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);

            Bitmap tempBitmap = ThumbnailUtils.extractThumbnail(bitmap, imageSize, imageSize);
            do {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                tempBitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
                currentSize = out.toByteArray().length;
                QUALITY -= 3;
                byteArray = out.toByteArray();
                Log.d("FS", "Thumbnail imageQuality: " + QUALITY);
                Log.d("FS", "Thumbnail currentSize: " + currentSize);
            } while (QUALITY >= 28 && currentSize >= limitSize);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FS", "error: " + e.getMessage());
        }

        return byteArray;
    }

    /**
     * Builds, but does not show, a spinner dialog whose transparent window leaves only the
     * inflated layout visible. The caller owns show() and dismiss().
     */
    public static AlertDialog createProgressCircle(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.dialog_progress_circle);
        // Non-cancelable, so outside touches and the default back handling do not close it. The
        // key listener below is the only built-in way out.
        builder.setCancelable(false);
        AlertDialog alertDialogProgressCircle = builder.create();
        alertDialogProgressCircle.getWindow()
                .setBackgroundDrawableResource(android.R.color.transparent);

        // Dismisses on the release of the back key and consumes that event. The press event
        // returns false, so the back key dismisses the dialog exactly once per full press.
        alertDialogProgressCircle.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    alertDialogProgressCircle.dismiss();
                    return true;
                }
                return false;
            }
        });

        return alertDialogProgressCircle;
    }

    /**
     * Copies the whole local database file into memory in 1024-byte chunks, so memory use grows
     * with the file size. If the file is missing or a read fails, the IOException is logged and
     * null is returned, because bytes is only set after the read finishes.
     */
    public static byte[] getDatabaseByteArray(Context context) {
        byte[] bytes = null;
        try {
            File file = context.getDatabasePath("check_in_beauty.db");
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int len;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while ((len = fileInputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            bytes = outputStream.toByteArray();
            fileInputStream.close();
            Log.d("FS", "byteArray.length: " + bytes.length);
        } catch (IOException e) {
            Log.d("FS", "create byte array db for dump error");
            return bytes;
        }
        return bytes;
    }

    /**
     * Scales by the display density and rounds to the nearest pixel. For example, 16 dp at density
     * 2.75 gives 44 px, and 3 dp at 1.5 gives 4.5, which rounds to 5.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // Turns a nominative Russian or Ukrainian month name into its genitive form; other names come back lower-cased.
    public static String setLocalizedMonthName(String monthName) {
        String newMonthName;
        // toLowerCase uses the default locale, so input in any case matches these lower-case keys.
        switch (monthName.toLowerCase()) {
            case "январь":
                newMonthName = "января";
                break;
            case "февраль":
                newMonthName = "февраля";
                break;
            case "март":
                newMonthName = "марта";
                break;
            case "апрель":
                newMonthName = "апреля";
                break;
            case "май":
                newMonthName = "мая";
                break;
            case "июнь":
                newMonthName = "июня";
                break;
            case "июль":
                newMonthName = "июля";
                break;
            case "август":
                newMonthName = "августа";
                break;
            case "сентябрь":
                newMonthName = "сентября";
                break;
            case "октябрь":
                newMonthName = "октября";
                break;
            case "ноябрь":
                newMonthName = "ноября";
                break;
            case "декабрь":
                newMonthName = "декабря";
                break;
            case "січень":
                newMonthName = "січня";
                break;
            case "лютий":
                newMonthName = "лютого";
                break;
            case "березень":
                newMonthName = "березня";
                break;
            case "квітень":
                newMonthName = "квітня";
                break;
            case "травень":
                newMonthName = "травня";
                break;
            case "червень":
                newMonthName = "червня";
                break;
            case "липень":
                newMonthName = "липня";
                break;
            case "серпень":
                newMonthName = "серпня";
                break;
            case "вересень":
                newMonthName = "вересня";
                break;
            case "жовтень":
                newMonthName = "жовтня";
                break;
            case "листопад":
                newMonthName = "листопада";
                break;
            case "грудень":
                newMonthName = "грудня";
                break;
            default: newMonthName = monthName.toLowerCase();
        }
        return newMonthName;
    }

    /**
     * Reads time as "HH:mm" from fixed positions, so it needs two-digit hours and minutes; a
     * shorter string throws. It takes the calendar date of timestamp (in seconds) in the device
     * zone, sets that clock time, subtracts remindBefore minutes and returns epoch milliseconds.
     * Example: time "00:30" with remindBefore 60 lands at 23:30 on the previous day.
     */
    public static long getRemindersTimestampOld(String time, long timestamp, int remindBefore) {
        String hoursStr = time.substring(0, 2);
        String minutesStr = time.substring(3, 5);

        int hours = Integer.parseInt(hoursStr);
        int minutes = Integer.parseInt(minutesStr);

        // Incoming timestamps are in seconds, hence the multiplication by 1000. The offset is
        // taken at that instant so the local date matches the device clock, including
        // daylight-saving shifts.
        Instant timestampNew = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime appointmentDateTime = OffsetDateTime.ofInstant(timestampNew, ZoneId.of(ZoneId.systemDefault().getId()).getRules()
                .getOffset(timestampNew));
        LocalDate localDate = LocalDate.from(appointmentDateTime);

        LocalDateTime newReminderTimestamp = localDate.atStartOfDay().plusHours(hours).plusMinutes(minutes).minusMinutes(remindBefore);
        // The offset is recomputed for the reminder's own local time because it can differ from
        // the appointment's. For a local time inside a gap or overlap, ZoneRules returns the
        // offset before the transition.
        ZoneOffset newReminderTimeOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(newReminderTimestamp);

        return newReminderTimestamp.toEpochSecond(newReminderTimeOffset) * 1000;
    }

    /**
     * Returns true only if the reminder moment (date plus time minus remindBefore minutes) is
     * still after the current wall-clock time in the chosen zone. An empty timezone means the
     * device zone, and an unknown zone id makes ZoneId.of throw.
     */
    public static boolean createRemind(String time, String date, String timezone, int remindBefore) {
        ZoneId zoneId;
        if (timezone.length() > 0) {
            zoneId = ZoneId.of(timezone);
        } else {
            zoneId = ZoneId.of(ZoneId.systemDefault().getId());
        }

        // Both sides of the comparison are local date-times in the same zone, so no epoch
        // conversion is needed. Example: now 09:00, time "10:00" and remindBefore 30 gives 09:30,
        // which is true.
        LocalDateTime currentDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), zoneId);

        String hoursStr = time.substring(0, 2);
        String minutesStr = time.substring(3, 5);

        int hours = Integer.parseInt(hoursStr);
        int minutes = Integer.parseInt(minutesStr);

        final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withLocale(Locale.getDefault());
        // date must be "yyyy-MM-dd"; any other shape throws DateTimeParseException.
        LocalDate localDate = LocalDate.parse(date, dateFormatter);

        LocalDateTime newReminderTimestamp = localDate.atStartOfDay().plusHours(hours).plusMinutes(minutes).minusMinutes(remindBefore);
        return newReminderTimestamp.isAfter(currentDate);
    }

    /**
     * Same calculation as getRemindersTimestampOld, returned as a Date built through Calendar from
     * the millisecond value.
     */
    public static Date getFirestoreRemindersTimestampOld(String time, long timestamp, int remindBefore) {
        String hoursStr = time.substring(0, 2);
        String minutesStr = time.substring(3, 5);

        int hours = Integer.parseInt(hoursStr);
        int minutes = Integer.parseInt(minutesStr);

        Instant timestampNew = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime appointmentDateTime = OffsetDateTime.ofInstant(timestampNew, ZoneId.of(ZoneId.systemDefault().getId()).getRules()
                .getOffset(timestampNew));
        LocalDate localDate = LocalDate.from(appointmentDateTime);

        LocalDateTime newReminderTimestamp = localDate.atStartOfDay().plusHours(hours).plusMinutes(minutes).minusMinutes(remindBefore);
        ZoneOffset newReminderTimeOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(newReminderTimestamp);

        long timestampPreviousReminderFormat = newReminderTimestamp.toEpochSecond(newReminderTimeOffset) * 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampPreviousReminderFormat);
        return calendar.getTime();
    }

    /**
     * Unlike the "Old" variants, this takes an explicit "yyyy-MM-dd" date and zone. The reminder
     * wall time is placed in that zone (the device zone when timezone is empty) and converted to
     * an absolute Date.
     */
    public static Date getFirestoreRemindersTimestamp(String time, String date, String timezone, int remindBefore) {
        String hoursStr = time.substring(0, 2);
        String minutesStr = time.substring(3, 5);

        int hours = Integer.parseInt(hoursStr);
        int minutes = Integer.parseInt(minutesStr);

        ZoneId zoneId;
        if (timezone.length() > 0) {
            zoneId = ZoneId.of(timezone);
        } else {
            zoneId = ZoneId.of(ZoneId.systemDefault().getId());
        }

        final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withLocale(Locale.getDefault());
        LocalDate localDate = LocalDate.parse(date, dateFormatter);

        LocalDateTime newReminderTimestamp = localDate.atStartOfDay().plusHours(hours).plusMinutes(minutes).minusMinutes(remindBefore);
        // atZone keeps the earlier offset in an overlap and moves a time that falls in a
        // daylight-saving gap later by the length of the gap.
        return Date.from(newReminderTimestamp.atZone(zoneId).toInstant());
    }

    /**
     * Formats the four-digit year of the timestamp's date in the device zone, for example "2031"
     * rather than "31".
     */
    public static String getYearStringFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        LocalDate localDate = LocalDate.from(offsetDateTime);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy").withZone(ZoneId.systemDefault());
        return dateTimeFormatter.format(localDate);
    }

    /**
     * Same year extraction as getYearStringFromTimestamp, parsed to an int.
     */
    public static int getYearFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        LocalDate localDate = LocalDate.from(offsetDateTime);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy").withZone(ZoneId.systemDefault());
        return Integer.parseInt(dateTimeFormatter.format(localDate));
    }

    /**
     * Returns the month as 1 to 12; the "MM" text such as "03" parses to 3.
     */
    public static int getMonthFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        LocalDate localDate = LocalDate.from(offsetDateTime);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("MM").withZone(ZoneId.systemDefault());
        return Integer.parseInt(dateTimeFormatter.format(localDate));
    }

    /**
     * Returns the two-digit month text, for example "03", not a number; it is the unparsed form of
     * getMonthFromTimestamp.
     */
    public static String getNumberFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        LocalDate localDate = LocalDate.from(offsetDateTime);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("MM").withZone(ZoneId.systemDefault());
        return dateTimeFormatter.format(localDate);
    }

    /**
     * Returns day of month 1 to 31 of the timestamp's local date.
     */
    public static int getDayFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        LocalDate localDate = LocalDate.from(offsetDateTime);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd").withZone(ZoneId.systemDefault());
        return Integer.parseInt(dateTimeFormatter.format(localDate));
    }

    /**
     * Keeps only the calendar date of the given ZonedDateTime, as seen in its own zone, then
     * returns epoch seconds for 10:00 on that date in the device zone.
     */
    public static long getTimestampFromZonedDateTime(ZonedDateTime zonedDateTime) {
        LocalDate localDate = zonedDateTime.toLocalDate();
        // Fixing the clock at 10:00 makes every moment of one local day map to the same value. For
        // example, 08:15 and 22:40 on the same date both give that day's 10:00.
        LocalDateTime dateTime = localDate.atStartOfDay().plusHours(10);
        ZoneOffset zoneOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(dateTime);
        return dateTime.toEpochSecond(zoneOffset);
    }

    /**
     * Produces "MM-yyyy", for example "03-2031", from the ZonedDateTime's own local date.
     */
    public static String getFirestoreMonthYearFromZonedDateTime(ZonedDateTime zonedDateTime) {
        LocalDate localDate = zonedDateTime.toLocalDate();
        return DateTimeFormatter.ofPattern("MM-yyyy").format(localDate);
    }

    /**
     * Normalizes a timestamp in seconds to 10:00 on its local date in the device zone, in seconds,
     * the same rule as getTimestampFromZonedDateTime. Values from either method can therefore be
     * compared directly.
     */
    public static long getTimestampForDB(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        LocalDate localDate = LocalDate.from(offsetDateTime);

        LocalDateTime dateTime = localDate.atStartOfDay().plusHours(10);
        ZoneOffset zoneOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(dateTime);

        return dateTime.toEpochSecond(zoneOffset);
    }

    /**
     * The end is 23:59:00, not 23:59:59, so a moment within the last minute of the day falls after
     * this boundary. The result is in epoch seconds.
     */
    public static long getEndOfDayFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        LocalDate localDate = LocalDate.from(offsetDateTime);

        LocalDateTime endOfDay = localDate.atStartOfDay().plusHours(23).plusMinutes(59);
        ZoneOffset endOfDayOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(endOfDay);

        return endOfDay.toEpochSecond(endOfDayOffset);
    }

    /**
     * Returns local midnight of the timestamp's date in epoch seconds; paired with
     * getEndOfDayFromTimestamp it brackets one day.
     */
    public static long getStartOfDayFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        LocalDate localDate = LocalDate.from(offsetDateTime);

        LocalDateTime startOfDay = localDate.atStartOfDay();
        ZoneOffset startOfDayOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(startOfDay);

        return startOfDay.toEpochSecond(startOfDayOffset);
    }

    /**
     * Cuts year, month and day from fixed positions of a "yyyy-MM-dd" string. A different layout
     * either throws or reads wrong fields, and an impossible date makes LocalDate.of throw.
     */
    public static long getEndOfDayTimestampFromDate(String date) {
        int year = Integer.parseInt(date.substring(0, 4));
        int month = Integer.parseInt(date.substring(5, 7));
        int day = Integer.parseInt(date.substring(8, 10));

        LocalDate localDate = LocalDate.of(year, month, day);
        LocalDateTime endOfDay = localDate.atStartOfDay().plusHours(23).plusMinutes(59);
        ZoneOffset endOfDayOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(endOfDay);

        return endOfDay.toEpochSecond(endOfDayOffset);
    }

    /**
     * Formats the ZonedDateTime's local date as "yyyy-MM-dd", the same layout the date-string
     * parsers expect.
     */
    public static String getDateFromZonedDateTime(ZonedDateTime zonedDateTime) {
        LocalDate localDate = zonedDateTime.toLocalDate();
        return DateTimeFormatter.ofPattern("yyyy-MM-dd").format(localDate);
    }

    /**
     * Finds the year of the timestamp and returns 31 December at 23:59:59 in the device zone, as
     * epoch seconds.
     */
    public static long getEndOfYearFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        YearMonth yearMonth = YearMonth.from(offsetDateTime);

        // End of month followed by lastDayOfYear always lands on 31 December of the same year,
        // whatever the starting month.
        LocalDate localDate = yearMonth.atEndOfMonth().with(TemporalAdjusters.lastDayOfYear());
        ZoneOffset endOfDayOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(localDate.atStartOfDay());
        // LocalTime.MAX carries nanoseconds that toEpochSecond drops, so the result is 23:59:59.
        // That is one minute later than the 23:59 used by the day-end helpers. The offset was
        // taken at midnight of that date.
        LocalDateTime endOfYear = localDate.atTime(LocalTime.MAX);
        return endOfYear.toEpochSecond(endOfDayOffset);
    }

    /**
     * Last day of the timestamp's month at 23:59:59 local, in epoch seconds. For example, February
     * of a leap year ends on the 29th, because YearMonth accounts for length.
     */
    public static long getEndOfMonthFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        YearMonth yearMonth = YearMonth.from(offsetDateTime);

        LocalDate localDate = yearMonth.atEndOfMonth();
        ZoneOffset endOfDayOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(localDate.atStartOfDay());
        LocalDateTime endOfMonth = localDate.atTime(LocalTime.MAX);
        return endOfMonth.toEpochSecond(endOfDayOffset);
    }

    /**
     * First day of the timestamp's month at 00:00 in the device zone, in epoch seconds.
     */
    public static long getStartOfMonthFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        YearMonth yearMonth = YearMonth.from(offsetDateTime);

        LocalDate localDate = yearMonth.atDay(1);
        ZoneOffset startOfDayOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(localDate.atStartOfDay());
        return localDate.atStartOfDay().toEpochSecond(startOfDayOffset);
    }

    /**
     * Same month start, shifted forward by a fixed number of seconds.
     */
    public static long getStartOfMonthFromTimestampForOnlineMonthNotes(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        YearMonth yearMonth = YearMonth.from(offsetDateTime);

        LocalDate localDate = yearMonth.atDay(1);
        ZoneOffset startOfDayOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(localDate.atStartOfDay());
        long startOfMonthTimestamp = localDate.atStartOfDay().toEpochSecond(startOfDayOffset);

        // 172_800 seconds is 2 × 86_400, so the result is 00:00 on the 3rd of the month. A
        // daylight-saving change in those two days moves it by the size of that shift.
        return startOfMonthTimestamp + 172_800;
    }

    /**
     * "LLLL" gives the stand-alone month name in the default locale. The optional pass through
     * setLocalizedMonthName lower-cases it and, for Russian or Ukrainian names, turns it into the
     * genitive form used after a day number.
     */
    public static String getMonthNameFromTimestamp(long timestamp, boolean isLocalizedMonthName) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("LLLL");
        monthFormatter.withLocale(Locale.getDefault());
        String monthName = monthFormatter.format(offsetDateTime);

        return isLocalizedMonthName ? setLocalizedMonthName(monthName) : monthName;
    }

    /**
     * Stand-alone month name followed by the four-digit year, with the case supplied by the
     * locale's formatter.
     */
    public static String getMonthYearFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        return DateTimeFormatter.ofPattern("LLLL yyyy").format(offsetDateTime);
    }

    /**
     * Same "MM-yyyy" key as getFirestoreMonthYearFromZonedDateTime, derived from a timestamp in
     * seconds in the device zone.
     */
    public static String getFirestoreMonthYearFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        return DateTimeFormatter.ofPattern("MM-yyyy").format(offsetDateTime);
    }

    /**
     * 24-hour "HH:mm" of the timestamp in the device zone, for example "07:05".
     */
    public static String getTimeFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        return DateTimeFormatter.ofPattern("HH:mm").format(offsetDateTime);
    }

    /**
     * Day then stand-alone month name, without genitive conversion. Only a leading zero of the day
     * is removed, so "05 …" becomes "5 …".
     */
    public static String getDateWithoutYearFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        String tempDate = DateTimeFormatter.ofPattern("dd LLLL").format(offsetDateTime);

        return tempDate.startsWith("0") ? tempDate.substring(1) : tempDate;
    }

    /**
     * Builds "day month year" with the day unpadded and the month lower-cased and, for Russian or
     * Ukrainian, in genitive form. Example: day 5 of March in a Russian locale reads "5 марта"
     * followed by the year.
     */
    public static String getDateFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");
        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("LLLL");
        DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");

        String day = dayFormatter.format(offsetDateTime);
        day = day.startsWith("0") ? day.substring(1) : day;
        String month = setLocalizedMonthName(monthFormatter.format(offsetDateTime));
        String year = yearFormatter.format(offsetDateTime);

        return day + " " + month + " " + year;
    }

    /**
     * Same output as getDateFromTimestamp but starting from a "yyyy-MM-dd" string. Bad input
     * throws DateTimeParseException, which also surfaces through every notification builder that
     * calls this method.
     */
    public static String getDateFromDBDate(String date) {
        final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withLocale(Locale.getDefault());
        LocalDate localDate = LocalDate.parse(date, dateFormatter);
        DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");
        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("LLLL");
        DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");

        String day = dayFormatter.format(localDate);
        day = day.startsWith("0") ? day.substring(1) : day;
        String month = setLocalizedMonthName(monthFormatter.format(localDate));
        String year = yearFormatter.format(localDate);

        return day + " " + month + " " + year;
    }

    /**
     * Day and localized genitive month without a year; getFCMBody passes 0 here when the timestamp
     * text cannot be parsed.
     */
    public static String getDateFromTimestampFCM(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");
        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("LLLL");

        String day = dayFormatter.format(offsetDateTime);
        day = day.startsWith("0") ? day.substring(1) : day;
        String month = setLocalizedMonthName(monthFormatter.format(offsetDateTime));

        return day + " " + month;
    }

    /**
     * Same output as getDateFromTimestampFCM: unpadded day plus localized month.
     */
    public static String getExampleDateLongFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");
        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("LLLL");

        String day = dayFormatter.format(offsetDateTime);
        day = day.startsWith("0") ? day.substring(1) : day;
        String month = setLocalizedMonthName(monthFormatter.format(offsetDateTime));

        return day + " " + month;
    }

    /**
     * Identical to getTimeFromTimestamp: "HH:mm" in the device zone.
     */
    public static String getExampleTimeFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        return DateTimeFormatter.ofPattern("HH:mm").format(offsetDateTime);
    }

    /**
     * "dd.MM" with only the day's leading zero removed, so "05.03" becomes "5.03" while the month
     * keeps its zero.
     */
    public static String getExampleDateShortFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        String dateShort = DateTimeFormatter.ofPattern("dd.MM").format(offsetDateTime);

        return dateShort.startsWith("0") ? dateShort.substring(1) : dateShort;
    }

    /**
     * Formats the timestamp's local date as "yyyy-MM-dd", the layout getDateFromDBDate,
     * createRemind and getFirestoreRemindersTimestamp parse.
     */
    public static String getDBDateFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        return DateTimeFormatter.ofPattern("yyyy-MM-dd").format(offsetDateTime);
    }

    /**
     * Day of month as text without padding, for example "7" instead of "07".
     */
    public static String getDayOfMonthFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        String dayString = DateTimeFormatter.ofPattern("dd").format(offsetDateTime);

        return dayString.startsWith("0") ? dayString.substring(1) : dayString;
    }

    /**
     * "EEEE" gives the full weekday name in the default locale.
     */
    public static String getDayOfWeekFromTimestamp(long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(instant));
        return DateTimeFormatter.ofPattern("EEEE").format(offsetDateTime);
    }

    /**
     * Numbering runs Monday = 1 to Sunday = 7. Any other number, including 0, returns an empty
     * string.
     */
    public static String getDayOfWeek(int dayNumber, Context context) {
        String day;
        switch (dayNumber) {
            case 1:
                day = context.getString(R.string.day_of_week_monday);
                break;
            case 2:
                day = context.getString(R.string.day_of_week_tuesday);
                break;
            case 3:
                day = context.getString(R.string.day_of_week_wednesday);
                break;
            case 4:
                day = context.getString(R.string.day_of_week_thursday);
                break;
            case 5:
                day = context.getString(R.string.day_of_week_friday);
                break;
            case 6:
                day = context.getString(R.string.day_of_week_saturday);
                break;
            case 7:
                day = context.getString(R.string.day_of_week_sunday);
                break;
            default:
                day = "";
                break;
        }
        return day;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * involved. An empty number shows a toast instead.
     */
    public static void phoneCall(String phoneNumber, Context context) {
        if (phoneNumber.length() > 0) {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(phoneIntent);
        } else {
            Toast.makeText(context, context.getString(R.string.toast_error_no_phone_number), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uri.fromParts encodes the number as the scheme-specific part, so characters such as '+'
     * survive; an empty number only shows a toast.
     */
    public static void startSMS(String phoneNumber, Context context) {
        if (phoneNumber.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.toast_error_no_phone_number), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both branches first restrict the intent to the chosen app's package. When the package is
     * found, startActivity runs with no catch. Otherwise up to three attempts follow, each after
     * the previous one throws; the last clears the package restriction so any handler of the link
     * may open it.
     */
    public static void startWhatsApp(String phoneNumber, Context context, boolean isBusiness) {
        if (phoneNumber.length() > 0) {
            String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
            Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
            whatsAppIntent.setData(Uri.parse(url));
            // The link carries the number and an empty text parameter. The isBusiness flag picks
            // which package the intent is pinned to and which error toast ends the fallback chain.
            whatsAppIntent.setPackage(isBusiness ? "com.whatsapp.w4b" : "com.whatsapp");
            if (isBusiness) {
                boolean appInstalled = isAppInstalled("com.whatsapp.w4b", context);
                if (appInstalled) {
                    context.startActivity(whatsAppIntent);
                } else {
                    try {
                        context.startActivity(whatsAppIntent);
                    } catch (Exception e) {
                        try {
                            whatsAppIntent.setPackage("");
                            context.startActivity(whatsAppIntent);
                        } catch (Exception e2) {
                            try {
                                // Clearing the package lets the system resolve the link to any
                                // installed handler, for example a browser.
                                whatsAppIntent.setPackage(null);
                                context.startActivity(whatsAppIntent);
                            } catch (Exception e3) {
                                Toast.makeText(context, context.getString(R.string.error_toast_whatsapp_business_not_installed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } else {
                boolean appInstalled = isAppInstalled("com.whatsapp", context);
                if (appInstalled) {
                    context.startActivity(whatsAppIntent);
                } else {
                    try {
                        context.startActivity(whatsAppIntent);
                    } catch (Exception e) {
                        try {
                            whatsAppIntent.setPackage("");
                            context.startActivity(whatsAppIntent);
                        } catch (Exception e2) {
                            try {
                                whatsAppIntent.setPackage(null);
                                context.startActivity(whatsAppIntent);
                            } catch (Exception e3) {
                                Toast.makeText(context, context.getString(R.string.error_toast_whatsapp_messenger_not_installed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(context, context.getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First targets a named activity inside the messenger's package with a tel: URI. If that start
     * throws, it retries pinned to the package only. After either start succeeds, non-empty
     * textForVBClipboard is copied to the clipboard.
     */
    public static void startViber(String phoneNumber, String textForVBClipboard, Context context) {
        if (phoneNumber.length() > 0) {
            boolean appInstalled = isAppInstalled("com.viber.voip", context);
            if (appInstalled) {
                try {
                    // Uri.encode percent-encodes characters such as '+' and spaces in the number
                    // before it goes into the tel: URI.
                    Uri uri = Uri.parse("tel:" + Uri.encode(phoneNumber));
                    Intent intentVB = new Intent(Intent.ACTION_VIEW);
                    intentVB.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
                    intentVB.setData(uri);
                    context.startActivity(intentVB);
                    if (textForVBClipboard.length() > 0) {
                        copyReminderToClipboard(textForVBClipboard, context);
                    }
                } catch (Exception e) {
                    try {
                        Uri uri = Uri.parse("tel:" + Uri.encode(phoneNumber));
                        Intent intentVB = new Intent(Intent.ACTION_VIEW);
                        intentVB.setPackage("com.viber.voip");
                        intentVB.setData(uri);
                        context.startActivity(intentVB);
                        if (textForVBClipboard.length() > 0) {
                            copyReminderToClipboard(textForVBClipboard, context);
                        }
                    } catch (Exception e2) {
                        Toast.makeText(context, R.string.error_toast_open_viber, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(context, R.string.error_toast_viber_not_installed, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.error_toast_no_phone_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The phone number wins, opened as a t.me link. Otherwise a telegram value starting with "@"
     * becomes a link with the "@" dropped, and any other value is opened as a full link unchanged.
     * The clipboard copy follows a successful start.
     */
    public static void startTelegram(String phoneNumber, String telegram, String textForCopyBuffer, Context context) {
        if (phoneNumber.length() > 0) {
            try {
                String url = "https://t.me/" + phoneNumber;
                Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
                telegramIntent.setData(Uri.parse(url));
                context.startActivity(telegramIntent);
                if (textForCopyBuffer.length() > 0) {
                    copyReminderToClipboard(textForCopyBuffer, context);
                }
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.error_toast_open_telegram), Toast.LENGTH_SHORT).show();
            }
        } else if (telegram.length() > 0) {
            try {
                String url = telegram.startsWith("@") ?
                        "https://t.me/" + telegram.substring(1) : telegram;
                Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
                telegramIntent.setData(Uri.parse(url));
                context.startActivity(telegramIntent);
                if (textForCopyBuffer.length() > 0) {
                    copyReminderToClipboard(textForCopyBuffer, context);
                }
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.error_toast_open_telegram), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.error_toast_no_telegram_link), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the app's URI scheme with the link as its href parameter. If that start throws, it
     * opens the raw link with any handler. A clipboard copy follows whichever start succeeds.
     */
    public static void startFacebook(String facebookLink, String textForCopyBuffer, Context context) {
        if (facebookLink.length() > 0) {
            try {
                String url = "fb://facewebmodal/f?href=" + facebookLink;
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                facebookIntent.setData(Uri.parse(url));
                context.startActivity(facebookIntent);
                if (textForCopyBuffer.length() > 0) {
                    copyReminderToClipboard(textForCopyBuffer, context);
                }
            } catch (Exception e) {
                try {
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    facebookIntent.setData(Uri.parse(facebookLink));
                    context.startActivity(facebookIntent);
                    if (textForCopyBuffer.length() > 0) {
                        copyReminderToClipboard(textForCopyBuffer, context);
                    }
                } catch (Exception ex) {}
                Toast.makeText(context, context.getString(R.string.error_toast_open_facebook), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.error_toast_no_facebook_link), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the app's launch intent, turned into ACTION_VIEW on the given link. If the package has
     * no launch intent the result is null: nothing starts, no fallback runs and no toast appears.
     * Only an exception switches to the plain ACTION_VIEW fallback below.
     */
    public static void startInstagram(String instagramLink, String textForCopyBuffer, Context context) {
        if (instagramLink.length() > 0) {
            try {
                PackageManager manager = context.getPackageManager();
                Intent appIntent = manager.getLaunchIntentForPackage("com.instagram.android");
                if (appIntent != null) {
                    appIntent.setAction(Intent.ACTION_VIEW);
                    appIntent.setData(Uri.parse(instagramLink));
                    context.startActivity(appIntent);
                    if (textForCopyBuffer.length() > 0) {
                        copyReminderToClipboard(textForCopyBuffer, context);
                    }
                }
            } catch (Exception e) {
                try {
                    Intent appIntent = new Intent(Intent.ACTION_VIEW);
                    appIntent.setData(Uri.parse(instagramLink));
                    context.startActivity(appIntent);
                    if (textForCopyBuffer.length() > 0) {
                        copyReminderToClipboard(textForCopyBuffer, context);
                    }
                } catch (Exception ex) {}
                Toast.makeText(context, context.getString(R.string.error_toast_open_instagram), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.error_toast_no_instagram_link), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the primary clip with plain text under an empty label. The messenger helpers call
     * it only after startActivity returns, so a failed launch leaves the clipboard untouched.
     */
    private static void copyReminderToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Looks the package up with GET_ACTIVITIES. It returns false only when the package manager
     * throws NameNotFoundException; any other exception propagates.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Encodes the two flags as one of four codes: both allowed "1", view only "2", edit only "3",
     * neither "4". getSaloonPermissionsDescription reverses the same mapping.
     */
    public static String getSaloonPermissionsType(boolean otherScheduleView, boolean otherScheduleEdit) {
        if (otherScheduleView && otherScheduleEdit) {
            return "1";
        } else if (otherScheduleView && !otherScheduleEdit) {
            return "2";
        } else if (!otherScheduleView && otherScheduleEdit) {
            return "3";
        } else {
            return "4";
        }
    }

    /**
     * Turns a code from getSaloonPermissionsType into two lines, view then edit, each marked
     * allowed or disallowed. Any other code gives an empty string.
     */
    public static String getSaloonPermissionsDescription(String permissionsType, Context context) {
        StringBuilder description = new StringBuilder();
        if (permissionsType.equals("1")) {
            description.append(context.getString(R.string.permission_allowed)).append(" - ").append(context.getString(R.string.view_other_schedule))
                    .append("\n").append(context.getString(R.string.permission_allowed)).append(" - ").append(context.getString(R.string.edit_other_schedule));
        } else if (permissionsType.equals("2")) {
            description.append(context.getString(R.string.permission_allowed)).append(" - ").append(context.getString(R.string.view_other_schedule))
                    .append("\n").append(context.getString(R.string.permission_disallowed)).append(" - ").append(context.getString(R.string.edit_other_schedule));
        } else if (permissionsType.equals("3")) {
            description.append(context.getString(R.string.permission_disallowed)).append(" - ").append(context.getString(R.string.view_other_schedule))
                    .append("\n").append(context.getString(R.string.permission_allowed)).append(" - ").append(context.getString(R.string.edit_other_schedule));
        } else if (permissionsType.equals("4")) {
            description.append(context.getString(R.string.permission_disallowed)).append(" - ").append(context.getString(R.string.view_other_schedule))
                    .append("\n").append(context.getString(R.string.permission_disallowed)).append(" - ").append(context.getString(R.string.edit_other_schedule));
        }
        return description.toString();
    }

    /**
     * Sorts the caller's list in place by name, ignoring case, then writes it with the currency to
     * the master's document. An empty list writes nothing, so the currency is not updated either.
     * Firestore's update fails when the document does not exist, and the listeners only log the
     * outcome.
     */
    public static void saveServicesOnline(FirebaseFirestore firebaseFirestore, List<Service> serviceList, String ownerId, String currency) {
        List<FirestoreService> firestoreServiceList = new ArrayList<>();
        if (serviceList.size() > 0) {
            // The sort mutates the list passed in, and a service with a null name makes
            // compareToIgnoreCase throw.
            serviceList.sort(new Comparator<Service>() {
                @Override
                public int compare(Service o1, Service o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            for (int i = 0; i < serviceList.size(); i++) {
                firestoreServiceList.add(new FirestoreService(serviceList.get(i).getId(), serviceList.get(i).getName(),
                        serviceList.get(i).getTime(), serviceList.get(i).getPrice()));
            }
            // Both fields go in one update call, so they are applied together. The service array
            // replaces the stored one entirely rather than merging with it.
            firebaseFirestore.collection("masters")
                    .document(ownerId)
                    .update("services", firestoreServiceList,
                            "currency", currency)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("FS", "Utils.saveServicesOnline onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("FS", "Utils.saveServicesOnline onFailure");
                        }
                    });
        }
    }

    /**
     * Maps an ISO-style code to its localized name; unknown codes fall back to the dollar label.
     * The resource is named _try because try is a Java keyword.
     */
    public static String getCurrency(String code, Context context) {
        String currencyName;
        switch (code) {
            case "BYN": currencyName = context.getString(R.string.byn);
                break;
            case "EUR": currencyName = context.getString(R.string.eur);
                break;
            case "PLN": currencyName = context.getString(R.string.pln);
                break;
            case "KZT": currencyName = context.getString(R.string.kzt);
                break;
            case "RUB": currencyName = context.getString(R.string.rub);
                break;
            case "UAH": currencyName = context.getString(R.string.uah);
                break;
            case "USD": currencyName = context.getString(R.string.usd);
                break;
            case "MDL": currencyName = context.getString(R.string.mdl);
                break;
            case "UZS": currencyName = context.getString(R.string.uzs);
                break;
            case "AMD": currencyName = context.getString(R.string.amd);
                break;
            case "TMT": currencyName = context.getString(R.string.tmt);
                break;
            case "BGN": currencyName = context.getString(R.string.bgn);
                break;
            case "GEL": currencyName = context.getString(R.string.gel);
                break;
            case "NIS": currencyName = context.getString(R.string.nis);
                break;
            case "KGS": currencyName = context.getString(R.string.kgs);
                break;
            case "TRY": currencyName = context.getString(R.string._try);
                break;
            case "TJS": currencyName = context.getString(R.string.tjs);
                break;
            default: currencyName = context.getString(R.string.usd);
        }
        return currencyName;
    }

    /**
     * Lists the 17 supported codes in display order; each one has a matching case in getCurrency.
     */
    public static List<String> getCurrencyList() {
        List<String> currencyList = new ArrayList<>();

        currencyList.add("USD");
        currencyList.add("EUR");
        currencyList.add("RUB");
        currencyList.add("UAH");
        currencyList.add("KZT");
        currencyList.add("BYN");
        currencyList.add("MDL");
        currencyList.add("PLN");
        currencyList.add("UZS");
        currencyList.add("AMD");
        currencyList.add("TMT");
        currencyList.add("BGN");
        currencyList.add("GEL");
        currencyList.add("NIS");
        currencyList.add("KGS");
        currencyList.add("TRY");
        currencyList.add("TJS");

        return currencyList;
    }

    /**
     * Places the "HH:mm" time on the timestamp's local date and compares it with that same
     * timestamp, not with the current time. Example: timestamp at 10:00 local with time "10:30" is
     * true, "09:00" is false, and an equal time is also false.
     */
    public static boolean isEmptySeatInFuture(String time, long timestamp) {
        String hoursStr = time.substring(0, 2);
        String minutesStr = time.substring(3, 5);

        int hours = Integer.parseInt(hoursStr);
        int minutes = Integer.parseInt(minutesStr);

        Instant timestampNew = Instant.ofEpochMilli(timestamp * 1000);
        OffsetDateTime appointmentDateTime = OffsetDateTime.ofInstant(timestampNew, ZoneId.of(ZoneId.systemDefault().getId()).getRules()
                .getOffset(timestampNew));
        LocalDate localDate = LocalDate.from(appointmentDateTime);

        LocalDateTime newLocalDateTime = localDate.atStartOfDay().plusHours(hours).plusMinutes(minutes);
        ZoneOffset newZoneOffset = ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(newLocalDateTime);

        long newTimestamp = newLocalDateTime.toEpochSecond(newZoneOffset);

        return newTimestamp > timestamp;
    }

    /**
     * Covers the client event types; any other type returns an empty title. When the client name
     * is empty, a generic title without a name is used.
     */
    public static String getClientFCMTitle(String type, String clientName, Context context) {
        String title = "";
        switch (type) {
            case "fcm_event_client_attached":
                title = clientName.length() > 0 ? clientName + " " + context.getString(R.string.fcm_title_accepted_invite) :
                        context.getString(R.string.fcm_title_client_accepted_invite);
                break;
            case "fcm_event_client_new_online_appointment_in_master":
                title = context.getString(R.string.fcm_title_new_online_appointment_in_master);
                break;
            case "fcm_event_client_new_online_appointment_for_you":
                title = clientName.length() > 0 ? clientName + " " + context.getString(R.string.fcm_title_you_have_new_appointment) :
                        context.getString(R.string.fcm_title_client_you_have_new_appointment);
                break;
            case "fcm_event_client_online_appointment_cancelled_for_you":
                title = context.getString(R.string.fcm_title_your_appointment_cancelled);
                break;
            case "fcm_event_client_online_appointment_cancelled_in_master":
                title = context.getString(R.string.fcm_title_online_appointment_cancelled_in_master);
                break;
        }

        return title;
    }

    /**
     * Each date passes through getDateFromDBDate, so date must be "yyyy-MM-dd". note is always
     * appended after a line break, leaving a trailing newline when it is empty. Unknown types
     * return an empty body.
     */
    public static String getClientFCMBody(String type, String clientName, String masterName, String date,
                                          String time, String note, Context context) {
        String body = "";
        String newDate;
        switch (type) {
            case "fcm_event_client_attached":
                body = context.getString(R.string.fcm_body_client_accepted_invite);
                break;
            case "fcm_event_client_new_online_appointment_in_master":
                newDate = Utils.getDateFromDBDate(date);
                body = masterName + " " + context.getString(R.string.new_online_appointment_in_master_body) + " " +
                        clientName + "\n" + newDate + " " + context.getString(R.string.on) + " " +
                        time + "\n" + note;
                break;
            case "fcm_event_client_new_online_appointment_for_you":
                newDate = Utils.getDateFromDBDate(date);
                body = newDate + " " + context.getString(R.string.on) + " " + time + "\n" + note;
                break;
            case "fcm_event_client_online_appointment_cancelled_for_you":
                newDate = Utils.getDateFromDBDate(date);
                body = clientName.length() > 0 ? clientName + " " + context.getString(R.string.cancelled_appointment) + "\n" +
                        newDate + " " + context.getString(R.string.on) + " " + time :
                        newDate + " " + context.getString(R.string.on) + " " + time;
                break;
            case "fcm_event_client_online_appointment_cancelled_in_master":
                newDate = Utils.getDateFromDBDate(date);
                body = masterName + " " + context.getString(R.string.online_appointment_cancelled_in_master_body) + " " +
                        clientName + "\n" + newDate + " " + context.getString(R.string.on) + " " + time;
                break;
        }

        return body;
    }

    /**
     * Handles only the four FCM_EVENT constants; any other type returns an empty string, never
     * null.
     */
    @NonNull
    public static String getFCMTitle(String type, String clientName, Context context) {
        String title = "";
        switch (type) {
            case Utils.FCM_EVENT_YOUR_APPOINTMENT_CANCELLED:
                title = context.getString(R.string.fcm_title_your_appointment_cancelled);
                break;
            case Utils.FCM_EVENT_CLIENT_ACCEPTED_INVITE:
                title = clientName.length() > 0 ? clientName + " " + context.getString(R.string.fcm_title_accepted_invite) :
                        context.getString(R.string.fcm_title_client_accepted_invite);
                break;
            case Utils.FCM_EVENT_YOU_HAVE_NEW_APPOINTMENT:
                title = clientName.length() > 0 ? clientName + " " + context.getString(R.string.fcm_title_you_have_new_appointment) :
                        context.getString(R.string.fcm_title_client_you_have_new_appointment);
                break;
            case Utils.FCM_EVENT_YOU_HAVE_APPOINTMENTS_TODAY:
                title = context.getString(R.string.fcm_title_you_have_appointments_today);
                break;
        }
        return title;
    }

    /**
     * The date is formatted before the switch, so even types that ignore it run the conversion.
     * Text that does not parse as a long becomes 0, which formats as the epoch's first day in the
     * device zone.
     */
    @NonNull
    public static String getFCMBody(String type, String dateTimestamp, String time, String clientName, List<String> schedule, Context context) {
        String body = "";
        long newDateTimestamp;
        try {
            newDateTimestamp = Long.parseLong(dateTimestamp);
        } catch (Exception e) {
            newDateTimestamp = 0;
        }
        String date = Utils.getDateFromTimestampFCM(newDateTimestamp);

        switch (type) {
            case Utils.FCM_EVENT_YOUR_APPOINTMENT_CANCELLED:
                body = clientName.length() > 0 ? clientName + " " + context.getString(R.string.cancelled_appointment) +
                        " " + date + " " + context.getString(R.string.on) + " " + time + "\n\n" +
                        context.getString(R.string.sorry_about_that) :
                        date + " " + context.getString(R.string.on) + " " + time + "\n\n" +
                        context.getString(R.string.sorry_about_that);
                break;
            case Utils.FCM_EVENT_CLIENT_ACCEPTED_INVITE:
                body = context.getString(R.string.fcm_body_client_accepted_invite);
                break;
            case Utils.FCM_EVENT_YOU_HAVE_NEW_APPOINTMENT:
                StringBuilder stringBuilder = new StringBuilder()
                        .append(date).append(" ").append(context.getString(R.string.on)).append(" ").append(time);
                // Each schedule entry is followed by its own line break, so a non-empty schedule
                // leaves the body ending with a newline.
                if (schedule.size() > 0) {
                    stringBuilder.append("\n");
                    for (int i = 0; i < schedule.size(); i++) {
                        stringBuilder.append(schedule.get(i)).append("\n");
                    }
                }
                body = stringBuilder.toString();
                break;
            case Utils.FCM_EVENT_YOU_HAVE_APPOINTMENTS_TODAY:
                body = context.getString(R.string.fcm_body_you_have_appointments_today) + " " + time;
                break;
            default:
                break;
        }
        return body;
    }

    /**
     * Income-change types build "new (changed from old)" and new-income types build "+ amount"
     * from the raw strings. The join and leave titles fall back to generic wording when name is
     * empty. Unknown types give an empty title.
     */
    public static String getSaloonFCMTitle(String type, String name, String amount,
                                           String newIncome, String oldIncome, Context context) {
        String title = "";
        switch (type) {
            case "fcm_event_saloon_appointment_cancelled_for_master":
                title = context.getString(R.string.appointment_cancelled_for_master_title);
                break;
            case "fcm_event_saloon_appointment_cancelled_for_master_self":
                title = context.getString(R.string.appointment_cancelled_for_master_self_title);
                break;
            case "fcm_event_saloon_appointment_cancelled_for_you":
                title = context.getString(R.string.appointment_cancelled_for_you_title);
                break;
            case "fcm_event_saloon_changed_income_for_you":
            case "fcm_event_saloon_changed_income_in_master":
            case "fcm_event_saloon_changed_income_in_master_self":
                title = newIncome + " " + "(" + context.getString(R.string.changed_from) + " " + oldIncome + ")";
                break;
            case "fcm_event_saloon_leave":
                title = name + " " + context.getString(R.string.leaved_saloon_title);
                if (name.length() == 0) {
                    title = context.getString(R.string.master_leaved_saloon_title);
                }
                break;
            case "fcm_event_saloon_join":
                title = name.length() > 0 ? name + " " + context.getString(R.string.joined_saloon_title) :
                        context.getString(R.string.master_joined_saloon_title);
                break;
            case "fcm_event_saloon_new_appointment_for_you":
                title = context.getString(R.string.new_appointment_for_you_title);
                break;
            case "fcm_event_saloon_new_appointment_in_master":
                title = context.getString(R.string.new_appointment_in_master_title);
                break;
            case "fcm_event_saloon_new_appointment_in_master_self":
                title = context.getString(R.string.new_appointment_in_master_self_title);
                break;
            case "fcm_event_saloon_new_income_for_you":
            case "fcm_event_saloon_new_income_in_master":
            case "fcm_event_saloon_new_income_in_master_self":
                title = "+ " + amount;
                break;
            case "fcm_event_saloon_new_transfer_for_you":
                title = context.getString(R.string.new_transfer_for_you_title);
                break;
            case "fcm_event_saloon_new_transfer_in_master":
                title = context.getString(R.string.new_transfer_in_master_title);
                break;
            case "fcm_event_saloon_new_transfer_in_master_self":
                title = context.getString(R.string.new_transfer_in_master_self_title);
                break;
            case "fcm_event_saloon_permissions":
                title = context.getString(R.string.your_permissions_changed_title);
                break;
        }
        return title;
    }

    /**
     * Every date used here goes through getDateFromDBDate, so each must be "yyyy-MM-dd" or the
     * call throws. Types that need no date skip the conversion. Unknown types return an empty
     * body.
     */
    public static String getSaloonFCMBody(String type, String name, String clientName, String schedule,
                                          String date, String time, String note,
                                          String newDateFrom, String newTimeFrom,
                                          String newDateTo, String newTimeTo,
                                          String permissions, Context context) {
        String body = "";
        String newDate;
        String newDateOne;
        String newDateTwo;
        switch (type) {
            case "fcm_event_saloon_appointment_cancelled_for_master":
                newDate = getDateFromDBDate(date);
                body = name + " " + context.getString(R.string.in_schedule) + " " +
                        clientName + " " + context.getString(R.string.cancelled_appointment_with_client) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) + " " + time;
                break;
            case "fcm_event_saloon_appointment_cancelled_for_master_self":
                newDate = getDateFromDBDate(date);
                body = clientName + " " + context.getString(R.string.appointment_cancelled_for_master_self_body) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) + " " + time;
                break;
            case "fcm_event_saloon_appointment_cancelled_for_you":
                newDate = getDateFromDBDate(date);
                body = name + " " + context.getString(R.string.appointment_cancelled_for_you_body) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) + " " + time;
                break;
            case "fcm_event_saloon_changed_income_for_you":
                newDate = getDateFromDBDate(date);
                body = name + " " + context.getString(R.string.changed_income_for_you_body) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) +
                        " " + time + "\n" + note;
                break;
            case "fcm_event_saloon_changed_income_in_master":
                newDate = getDateFromDBDate(date);
                body = name + " " + context.getString(R.string.in_schedule) + " " + clientName +
                        " " + context.getString(R.string.changed_income_in_appointment_with_client) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) +
                        " " + time + "\n" + note;
                break;
            case "fcm_event_saloon_changed_income_in_master_self":
                newDate = getDateFromDBDate(date);
                body = clientName + " " + context.getString(R.string.changed_income_in_master_self_body) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) +
                        " " + time + "\n" + note;
                break;
            case "fcm_event_saloon_leave":
                body = context.getString(R.string.leaved_saloon_body);
                break;
            case "fcm_event_saloon_join":
                body = context.getString(R.string.joined_saloon_body);
                break;
            case "fcm_event_saloon_new_appointment_for_you":
                newDate = getDateFromDBDate(date);
                body = name + " " + context.getString(R.string.new_appointment_for_you_body) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) +
                        " " + time + "\n" +  note;
                break;
            case "fcm_event_saloon_new_appointment_in_master":
                newDate = getDateFromDBDate(date);
                body = name + " " + context.getString(R.string.in_schedule) + " " + clientName +
                        " " + context.getString(R.string.created_appointment_with_client) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) +
                        " " + time + "\n" + note;
                break;
            case "fcm_event_saloon_new_appointment_in_master_self":
                newDate = getDateFromDBDate(date);
                body = clientName + " " + context.getString(R.string.new_appointment_in_master_self_body) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) +
                        " " + time + "\n" +  note;
                break;
            case "fcm_event_saloon_new_income_for_you":
                newDate = getDateFromDBDate(date);
                body = name + " " + context.getString(R.string.new_income_for_you_body) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) +
                        " " + time + "\n" + note;
                break;
            case "fcm_event_saloon_new_income_in_master":
                newDate = getDateFromDBDate(date);
                body = name + " " + context.getString(R.string.in_schedule) + " " + clientName +
                        " " + context.getString(R.string.added_income_in_appointment_with_client) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) +
                        " " + time + "\n" + note;
                break;
            case "fcm_event_saloon_new_income_in_master_self":
                newDate = getDateFromDBDate(date);
                body = clientName + " " + context.getString(R.string.new_income_in_master_self_body) +
                        " " + schedule + "\n" + newDate + " " + context.getString(R.string.on) +
                        " " + time + "\n" + note;
                break;
            case "fcm_event_saloon_new_transfer_for_you":
                // Transfer bodies list the new slot (the "To" date and time) first, then the word
                // from R.string.instead, then the old slot (the "From" values).
                newDateOne = getDateFromDBDate(newDateFrom);
                newDateTwo = getDateFromDBDate(newDateTo);
                body = name + " " + context.getString(R.string.new_transfer_for_you_body) +
                        " " + schedule + "\n" + newDateTwo + " " + context.getString(R.string.on) +
                        " " + newTimeTo + "\n" + context.getString(R.string.instead) + "\n" + newDateOne +
                        " " + context.getString(R.string.on) + " " + newTimeFrom + "\n" + note;
                break;
            case "fcm_event_saloon_new_transfer_in_master":
                newDateOne = getDateFromDBDate(newDateFrom);
                newDateTwo = getDateFromDBDate(newDateTo);
                body = name + " " + context.getString(R.string.in_schedule) + " " + clientName +
                        " " + context.getString(R.string.transferred_note_with_client) +
                        " " + schedule + "\n" + newDateTwo + " " + context.getString(R.string.on) +
                        " " + newTimeTo + "\n" + context.getString(R.string.instead) + "\n" +
                        newDateOne + " " + context.getString(R.string.on) + " " + newTimeFrom + "\n" + note;
                break;
            case "fcm_event_saloon_new_transfer_in_master_self":
                newDateOne = getDateFromDBDate(newDateFrom);
                newDateTwo = getDateFromDBDate(newDateTo);
                body = clientName + " " + context.getString(R.string.new_transfer_in_master_self_body) +
                        " " + schedule + "\n" + newDateTwo + " " + context.getString(R.string.on) +
                        " " + newTimeTo + "\n" + context.getString(R.string.instead) + "\n" + newDateOne +
                        " " + context.getString(R.string.on) + " " + newTimeFrom + "\n" + note;
                break;
            case "fcm_event_saloon_permissions":
                body = name + " " + context.getString(R.string.your_permissions_changed_body) + "\n" + permissions;
                break;
        }
        return body;
    }

    /**
     * Types ending in for_you go to the my-schedule channel and types ending in in_master or
     * in_master_self go to the other-schedule channel. Everything else, such as join, leave and
     * permissions events, stays on the general channel.
     */
    public static String getNotificationChannel(String type) {
        String channel = Utils.NOTIFICATION_CHANNEL_ID_GENERAL;
        switch (type) {
            case "fcm_event_saloon_appointment_cancelled_for_you":
            case "fcm_event_saloon_changed_income_for_you":
            case "fcm_event_saloon_new_appointment_for_you":
            case "fcm_event_saloon_new_income_for_you":
            case "fcm_event_saloon_new_transfer_for_you":
            case "fcm_event_client_new_online_appointment_for_you":
            case "fcm_event_client_online_appointment_cancelled_for_you":
                channel = Utils.NOTIFICATION_CHANNEL_ID_SALOON_MY_SCHEDULE;
                break;
            case "fcm_event_saloon_appointment_cancelled_for_master":
            case "fcm_event_saloon_appointment_cancelled_for_master_self":
            case "fcm_event_saloon_changed_income_in_master":
            case "fcm_event_saloon_changed_income_in_master_self":
            case "fcm_event_saloon_new_appointment_in_master":
            case "fcm_event_saloon_new_appointment_in_master_self":
            case "fcm_event_saloon_new_income_in_master":
            case "fcm_event_saloon_new_income_in_master_self":
            case "fcm_event_saloon_new_transfer_in_master":
            case "fcm_event_saloon_new_transfer_in_master_self":
            case "fcm_event_client_new_online_appointment_in_master":
            case "fcm_event_client_online_appointment_cancelled_in_master":
                channel = Utils.NOTIFICATION_CHANNEL_ID_SALOON_OTHER_SCHEDULE;
                break;
        }

        return channel;
    }

    /**
     * Splits on SERVICE_LIST_SEPARATOR. Arrays.asList returns a fixed-size list, so add or remove
     * on it throws. Trailing empty pieces are dropped by split, and an empty text yields one empty
     * element.
     */
    public static List<String> convertStringToList(String text) {
        return Arrays.asList(text.split(SERVICE_LIST_SEPARATOR));
    }

    /**
     * The separator is a regular expression, so characters such as "." or "|" must be escaped by
     * the caller to be split on literally.
     */
    public static List<String> convertStringToListCustomSepatator(String text, String separator) {
        return Arrays.asList(text.split(separator));
    }

    /**
     * Declared after its use but still a compile-time constant, so it already holds its value when
     * convertStringToList first runs.
     */
    private static final String SERVICE_LIST_SEPARATOR = "_";

    /**
     * Keys other than the three built-in ones are returned unchanged, so a custom group name shows
     * as stored.
     */
    public static String getClientGroupName(String clientGroupKey, Context context) {
        String clientGroup = clientGroupKey;
        if (clientGroup.equals(CLIENT_GROUP_VIP)) {
            clientGroup = context.getString(R.string.client_group_vip);
        } else if (clientGroup.equals(CLIENT_GROUP_REGULAR)) {
            clientGroup = context.getString(R.string.client_group_regular);
        } else if (clientGroup.equals(CLIENT_GROUP_BLACK_LIST)) {
            clientGroup = context.getString(R.string.client_group_black_list);
        }
        return clientGroup;
    }

    /**
     * Group keys 0 to 11 map to label backgrounds; any other key keeps the regular background that
     * key 0 also uses.
     */
    public static int getClientGroupBackground(int groupKey) {
        int group = R.drawable.background_text_view_client_group_regular;
        switch (groupKey) {
            case 0: group = R.drawable.background_text_view_client_group_regular;
                break;
            case 1: group = R.drawable.background_text_view_client_group_gold;
                break;
            case 2: group = R.drawable.background_text_view_client_group_black_list;
                break;
            case 3: group = R.drawable.background_text_view_client_group_olive;
                break;
            case 4: group = R.drawable.background_text_view_client_group_orangle;
                break;
            case 5: group = R.drawable.background_text_view_client_group_coral;
                break;
            case 6: group = R.drawable.background_text_view_client_group_rose;
                break;
            case 7: group = R.drawable.background_text_view_client_group_burgundy;
                break;
            case 8: group = R.drawable.background_text_view_client_group_purple;
                break;
            case 9: group = R.drawable.background_text_view_client_group_tiffany;
                break;
            case 10: group = R.drawable.background_text_view_client_group_chocolate;
                break;
            case 11: group = R.drawable.background_text_view_client_group_ocean;
                break;
        }
        return group;
    }

    /**
     * Same key-to-color order as getClientGroupBackground, applied to photo frames; unknown keys
     * also use the regular frame.
     */
    public static int getClientGroupPhotoBackground(int groupKey) {
        int group = R.drawable.background_photo_client_group_regular;
        switch (groupKey) {
            case 0: group = R.drawable.background_photo_client_group_regular;
                break;
            case 1: group = R.drawable.background_photo_client_group_gold;
                break;
            case 2: group = R.drawable.background_photo_client_group_black_list;
                break;
            case 3: group = R.drawable.background_photo_client_group_olive;
                break;
            case 4: group = R.drawable.background_photo_client_group_orange;
                break;
            case 5: group = R.drawable.background_photo_client_group_coral;
                break;
            case 6: group = R.drawable.background_photo_client_group_rose;
                break;
            case 7: group = R.drawable.background_photo_client_group_burgundy;
                break;
            case 8: group = R.drawable.background_photo_client_group_purple;
                break;
            case 9: group = R.drawable.background_photo_client_group_tiffany;
                break;
            case 10: group = R.drawable.background_photo_client_group_chocolate;
                break;
            case 11: group = R.drawable.background_photo_client_group_ocean;
                break;
        }
        return group;
    }

    /**
     * 62 symbols in all: 10 digits and 26 letters in each case.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";

    /**
     * Draws 10 symbols independently from a SecureRandom, giving 62^10, about 8.4 × 10^17,
     * possible codes. Nothing here checks for repeats.
     */
    public static String generatePromocode(){
        Random random=new SecureRandom();
        StringBuilder sb = new StringBuilder(10);
        for(int i = 0; i < 10; i++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Same draw for any length. A length of 0 returns an empty string, and a negative length makes
     * the StringBuilder constructor throw NegativeArraySizeException.
     */
    public static String generateRandomString(int length) {
        Random random=new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for(int i = 0; i < length; i++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * v must be attached to a window, because its window token tells the input method which
     * window's keyboard to hide.
     */
    public static void hideKeyboard(Context context, View v) {
        InputMethodManager imm
                = (InputMethodManager)context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static String getSubscriptionType(int subscriptionType, Context context) {
        String type = "";
        if (subscriptionType == SUBSCRIPTION_TYPE_NONE) {
            type = context.getString(R.string.subscription_not_active);
        } else if (subscriptionType == SUBSCRIPTION_TYPE_BASIC) {
            type = context.getString(R.string.subscription_type_basic);
        } else if (subscriptionType == SUBSCRIPTION_TYPE_PREMIUM) {
            type = context.getString(R.string.subscription_type_premium);
        } else if (subscriptionType == SUBSCRIPTION_TYPE_PREMIUM_PLUS) {
            type = context.getString(R.string.subscription_type_premium_plus);
        }
        return type;
    }

    /**
     * Inserts a space before every group of three digits, working from the right. Example: 1234567
     * becomes "1 234 567". The loop bound skips position 1 for negatives, so -1234 becomes "-1
     * 234" and -123 stays "-123".
     */
    public static String getThousandFormat(int number) {
        StringBuilder tData = new StringBuilder();
        tData.append(Integer.toString(number));
        int offset = tData.length();
        for (int i = offset - 3; i > (number < 0 ? 1 : 0); i = i - 3) {
            tData.insert(i, " ");
        }
        return tData.toString();
    }

    // Decodes a string of three-letter tokens (see numberToString) back into a number; 0 if it cannot be parsed.
    public static int stringToNumber(String code) {
        int number;
        // Only lengths 3, 6, 9 and 12 are decoded token by token, so one to four digits
        // round-trip. Any other length goes to parseInt unchanged, which accepts a plain numeral
        // and turns the rest into 0.
        if (code.length() == 3) {
            code = replaceCharBackward(code);
        } else if (code.length() == 6) {
            code = replaceCharBackward(code.substring(0, 3)) + replaceCharBackward(code.substring(3, 6));
        } else if (code.length() == 9) {
            code = replaceCharBackward(code.substring(0, 3)) + replaceCharBackward(code.substring(3, 6))
                    + replaceCharBackward(code.substring(6, 9));
        } else if (code.length() == 12) {
            code = replaceCharBackward(code.substring(0, 3)) + replaceCharBackward(code.substring(3, 6))
                    + replaceCharBackward(code.substring(6, 9)) + replaceCharBackward(code.substring(9, 12));
        }
        // An unparsable result, such as a code with the wrong length, falls back to 0. That means
        // a result of 0 cannot tell a real zero from bad input.
        try {
            number = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            number = 0;
        }
        return number;
    }

    // Encodes each digit of the number as a three-letter token.
    public static String numberToString(int promocode) {
        StringBuilder code = new StringBuilder();
        String codeInt = String.valueOf(promocode);
        // Each character is looked up on its own. A minus sign has no case in replaceChar and
        // passes through as "-", so a negative number's code does not have a length that
        // stringToNumber decodes.
        for (int run = 0; run < codeInt.length(); run++) {
            String temp = codeInt.substring(run, run + 1);
            temp = temp.replace(temp, replaceChar(temp));
            code.append(temp);
        }
        return code.toString();
    }

    /**
     * Forward table for single digits; any other one-character string comes back unchanged.
     */
    private static String replaceChar(String code) {
        switch (code) {
            case "0":
                code = "jSu";
                break;
            case "1":
                code = "Mle";
                break;
            case "2":
                code = "Kjx";
                break;
            case "3":
                code = "lqN";
                break;
            case "4":
                code = "oRf";
                break;
            case "5":
                code = "Ffc";
                break;
            case "6":
                code = "yLm";
                break;
            case "7":
                code = "wZp";
                break;
            case "8":
                code = "bgV";
                break;
            case "9":
                code = "iAs";
                break;
        }
        return code;
    }

    /**
     * Reverse table without a case for zero: the default returns "0" both for the zero token and
     * for any token it does not recognize.
     */
    private static String replaceCharBackward(String code) {
        switch (code) {
            case "Mle":
                code = "1";
                break;
            case "Kjx":
                code = "2";
                break;
            case "lqN":
                code = "3";
                break;
            case "oRf":
                code = "4";
                break;
            case "Ffc":
                code = "5";
                break;
            case "yLm":
                code = "6";
                break;
            case "wZp":
                code = "7";
                break;
            case "bgV":
                code = "8";
                break;
            case "iAs":
                code = "9";
                break;
            default:
                code = "0";
                break;
        }
        return code;
    }

}
