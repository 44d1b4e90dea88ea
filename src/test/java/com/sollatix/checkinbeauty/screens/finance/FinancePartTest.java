/*
 * Exercises the finance screens under Robolectric. Each test seeds rows into SQLite, or a finance
 * document into Firestore for a migrated master, then opens a destination by name in one shared
 * MainActivity, taps its controls and checks the texts shown against what was stored. Amounts on
 * screen are compared through money, which adds the currency prefix. createCategory fills in and
 * confirms the create dialog, and signInMigratedMaster prepares the master together with an empty
 * finance document, which it returns for later reads.
 */
package com.sollatix.checkinbeauty.screens.finance;

import static com.sollatix.checkinbeauty.ScreenTest.click;
import static com.sollatix.checkinbeauty.ScreenTest.done;
import static com.sollatix.checkinbeauty.ScreenTest.exec;
import static com.sollatix.checkinbeauty.ScreenTest.openView;
import static com.sollatix.checkinbeauty.ScreenTest.prefs;
import static com.sollatix.checkinbeauty.ScreenTest.query;
import static com.sollatix.checkinbeauty.ScreenTest.rows;
import static com.sollatix.checkinbeauty.ScreenTest.shows;
import static com.sollatix.checkinbeauty.ScreenTest.startMainActivity;
import static com.sollatix.checkinbeauty.ScreenTest.text;
import static com.sollatix.checkinbeauty.ScreenTest.topDialog;
import static com.sollatix.checkinbeauty.ScreenTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.NewerHost;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.database.DBHelper;
import com.sollatix.checkinbeauty.firestore.FirestoreMaster;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.screens.finance.additional.AdditionalFragment;
import com.sollatix.checkinbeauty.screens.finance.additional.FinanceCategoryFragment;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The newer finance screens, opened through NewerHost: monthly results, additional income and
 * expense categories (SQLite and, for a migrated master, Firestore) and one category's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class FinancePartTest {
    /** 15 March 2024, 12:00 UTC, in seconds as the app stores timestamps. */
    private static final long MARCH_15 = 1710504000L;
    /**
     * Resolves the string resources for the expected currency and dialog texts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started by the first open call and reused by every later one in the same test.
     */
    private MainActivity activity;

    @Before
    public void freshDatabase() {
        // Every test starts from empty local tables and with no signed-in user.
        NewerHost.resetLocalDatabase();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void monthlyResultsFollowTheTogglesAndTheMonthOpensItsDetails() {
        // The first note carries income 1000, tips 200 and expenses 300. The second note, an hour
        // later and with client 0, adds nothing to the sums but still counts as a note.
        exec("INSERT INTO note (timestamp, client_id, income, tips, expenses) VALUES (" + MARCH_15 + ", 1, 1000, 200, 300)");
        exec("INSERT INTO note (timestamp, client_id) VALUES (" + (MARCH_15 + 3600) + ", 0)");
        // One additional income of 50 and one additional expense of 20, both in category 1 and on
        // the same day.
        exec("INSERT INTO income (category_id, timestamp, amount) VALUES (1, " + MARCH_15 + ", 50)");
        exec("INSERT INTO expense (category_id, timestamp, amount) VALUES (1, " + MARCH_15 + ", 20)");
        View screen = open("financeResultFragment", "");

        // With only incomes on, the total is 1000; adding tips gives 1200.
        assertEquals(money("1 000"), text(screen, R.id.textViewTotal));
        click(screen.findViewById(R.id.textViewOptionTips));
        assertEquals(money("1 200"), text(screen, R.id.textViewTotal));
        click(screen.findViewById(R.id.textViewOptionExpenses));
        click(screen.findViewById(R.id.textViewOptionAdditionalIncomes));
        click(screen.findViewById(R.id.textViewOptionAdditionalExpenses));
        // With expenses and both additional kinds also on, the total is 1200 - 300 + 50 - 20 =
        // 930. Turning incomes off then gives 930 - 1000 = -70.
        assertEquals(money("930"), text(screen, R.id.textViewTotal));
        click(screen.findViewById(R.id.textViewOptionIncomes));
        assertEquals(money("-70"), text(screen, R.id.textViewTotal));

        // A year header and the March row; the month opens its details with all five kinds.
        List<View> rows = rows(screen, R.id.recyclerViewMonths);
        assertEquals(2, rows.size());
        assertEquals("2024", text(rows.get(0), R.id.textViewYear));
        click(rows.get(1).findViewById(R.id.relativeLayoutMonth));
        View dialog = topDialog().getWindow().getDecorView();
        // The month dialog counts both notes and totals every kind regardless of the toggles: 1000
        // + 200 - 300 + 50 - 20 = 930, not the -70 shown on the list.
        assertEquals("2", text(dialog, R.id.textViewTotalNotes));
        assertEquals("50 %", text(dialog, R.id.textViewWorkLoad));
        assertEquals(money("930"), text(dialog, R.id.textViewTotal));
        click(dialog.findViewById(R.id.appCompatButtonOk));
        // OK closes the dialog and leaves none open.
        assertNull(topDialog());
    }

    @Test
    public void categoriesShowTheirSumsAndANewOneNeedsAName() {
        // The new income category gets id 1, which both incomes reference.
        exec("INSERT INTO category_income (name, description, icon, color) VALUES ('Courses', '', 1, 2)");
        exec("INSERT INTO income (category_id, timestamp, amount) VALUES (1, " + MARCH_15 + ", 300)");
        exec("INSERT INTO income (category_id, timestamp, amount) VALUES (1, " + MARCH_15 + ", 1200)");
        View screen = open("additionalFragment", "incomeArg=true");
        // 300 + 1200 = 1500, shown with a space between the thousands. The expected text has two
        // spaces after the currency, because money adds one more.
        assertEquals(money(" 1 500"), text(screen, R.id.textViewTotal));
        assertEquals("Courses", text(rows(screen, R.id.recyclerViewCategories).get(0), R.id.textViewCategoryName));

        click(screen.findViewById(R.id.appCompatButtonCreateCategory));
        View dialog = topDialog().getWindow().getDecorView();
        type(dialog, R.id.appCompatEditTextCategoryName, "   ");
        // A name of only spaces is refused: the dialog stays open and no category is added.
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertNotNull(topDialog());
        assertEquals(List.of("Courses"), query("SELECT name FROM category_income"));

        // The saved name is trimmed and loses its apostrophe, becoming "Kids lessons". Colour row
        // 3 and icon row 5 are stored as color 3 and icon 5.
        type(dialog, R.id.appCompatEditTextCategoryName, " Kid's lessons ");
        type(dialog, R.id.appCompatEditTextDescription, "weekends");
        click(rows(dialog, R.id.recyclerViewColors).get(3));
        click(rows(dialog, R.id.recyclerViewIcons).get(5));
        click(dialog.findViewById(R.id.appCompatButtonOk));
        assertNull(topDialog());
        assertEquals(List.of("Courses|1|2", "Kids lessons|5|3"), query("SELECT name, icon, color FROM category_income"));
        assertEquals(2, rows(screen, R.id.recyclerViewCategories).size());
    }

    @Test
    public void legacyAdditionalExpensesAreImportedOnce() {
        // The Rent expense category is created through the current helper and gets id 1. The old
        // 700 expense goes into the legacy additionalexpenses table of the older DBHelper
        // database.
        SQLiteHelper helper = SQLiteHelper.getInstance(context);
        helper.createExpenseCategory(helper.getWritableDatabase(), "Rent", "", 18, 5);
        new DBHelper(context).getWritableDatabase().execSQL("INSERT INTO additionalexpenses "
                + "(dateinseconds3, date3, expenses3, category3, catname3) VALUES (" + MARCH_15 + ", '', 700, 0, 'rent')");
        View screen = open("additionalFragment", "incomeArg=false");

        // Opening the expenses list offers to import the old entries. Yes copies the 700 into
        // expense under category 1, Rent.
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of("1|700"), query("SELECT category_id, amount FROM expense"));
        assertEquals(money(" 700"), text(screen, R.id.textViewTotal));
        // The import clears this preference flag, so reopening the screen shows no import dialog.
        assertFalse(prefs("shared_preferences_finance").getBoolean("sp_finance_check_old_expenses", true));

        open("additionalFragment", "incomeArg=false");
        assertNull(topDialog());
    }

    @Test
    public void aCategoryAddsEditsAndDeletesEntriesAndIsEditedAndDeleted() {
        // One expense category, id 1, whose description "studio" must survive the rename.
        exec("INSERT INTO category_expense (name, description, icon, color) VALUES ('Rent', 'studio', 3, 4)");
        View list = open("additionalFragment", "incomeArg=false");
        click(rows(list, R.id.recyclerViewCategories).get(0).findViewById(R.id.constraintLayoutCategory));
        assertTrue(NewerHost.current(activity) instanceof FinanceCategoryFragment);
        View screen = NewerHost.current(activity).requireView();
        assertEquals("Rent", text(screen, R.id.textViewCategoryName));

        click(screen.findViewById(R.id.appCompatButtonAddFinance));
        // The apostrophe used as a thousands separator is dropped: "1'500" is stored as 1500.
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextAmount, "1'500");
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextComment, "March");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("1|1500|March"), query("SELECT category_id, amount, comment FROM expense"));
        assertEquals("1", text(screen, R.id.textViewCategoryCount));
        assertEquals(money(" 1 500"), text(screen, R.id.textViewCategorySum));

        // Tapping an entry opens its edit dialog. Changing only the amount keeps the comment
        // March.
        click(rows(screen, R.id.recyclerViewFinances).get(0));
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextAmount, "1600");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("1|1600|March"), query("SELECT category_id, amount, comment FROM expense"));

        click(rows(screen, R.id.recyclerViewFinances).get(0));
        click(topDialog().findViewById(R.id.imageFilterViewDeleteFinance));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of(), query("SELECT amount FROM expense"));
        // With no entries left, the count view is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textViewCategoryCount).getVisibility());

        click(screen.findViewById(R.id.linearLayoutCompatCategory));
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextCategoryName, "Studio rent");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        // Renaming changes only the name; the description "studio" stays.
        assertEquals(List.of("Studio rent|studio"), query("SELECT name, description FROM category_expense"));
        assertEquals("Studio rent", text(screen, R.id.textViewCategoryName));

        click(screen.findViewById(R.id.linearLayoutCompatCategory));
        click(topDialog().findViewById(R.id.imageFilterViewDeleteFinanceCategory));
        click(topDialog().findViewById(R.id.appCompatButtonYes));
        assertEquals(List.of(), query("SELECT name FROM category_expense"));
        // Deleting the open category returns to the category list.
        assertTrue(NewerHost.current(activity) instanceof AdditionalFragment);
    }

    @Test
    public void aRenamedCategoryKeepsItsNewNameWhenEditedAgain() {
        exec("INSERT INTO category_expense (name, description, icon, color) VALUES ('Rent', 'studio', 3, 4)");
        View list = open("additionalFragment", "incomeArg=false");
        click(rows(list, R.id.recyclerViewCategories).get(0).findViewById(R.id.constraintLayoutCategory));
        View screen = NewerHost.current(activity).requireView();

        click(screen.findViewById(R.id.linearLayoutCompatCategory));
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextCategoryName, "Studio rent");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        // The second edit must start from the new name. It changes only the description, and the
        // name checked afterwards is still Studio rent.
        click(screen.findViewById(R.id.linearLayoutCompatCategory));
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextDescription, "downtown");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        assertEquals(List.of("Studio rent|downtown"), query("SELECT name, description FROM category_expense"));
    }

    @Test
    public void aMigratedMasterWithItsSubscriptionCreatesTheCategoryInFirestore() {
        // An expiry a day ahead gives a live subscription.
        DocumentReference finance = signInMigratedMaster(System.currentTimeMillis() + 86_400_000L);
        View screen = open("additionalFragment", "incomeArg=true");

        createCategory(screen, "Online");

        FinanceMigrated stored = done(finance.get()).toObject(FinanceMigrated.class);
        // The first category takes id 1 in Firestore. The write is counted once in the master
        // preferences, and the local table stays empty.
        assertEquals(1, stored.getIncomeCategoryLastId());
        assertEquals("Online", stored.getIncomeCategories().get(0).getB());
        assertEquals(1, prefs("shared_preferences_master").getInt("sp_master_last_stat_writes", 0));
        assertEquals("Online", text(rows(screen, R.id.recyclerViewCategories).get(0), R.id.textViewCategoryName));
        assertEquals(List.of(), query("SELECT name FROM category_income"));
    }

    @Test
    public void aMigratedCategoryShowsTheEntryJustAdded() {
        DocumentReference finance = signInMigratedMaster(System.currentTimeMillis() + 86_400_000L);
        View list = open("additionalFragment", "incomeArg=true");
        createCategory(list, "Online");
        click(rows(list, R.id.recyclerViewCategories).get(0).findViewById(R.id.constraintLayoutCategory));
        View screen = NewerHost.current(activity).requireView();

        click(screen.findViewById(R.id.appCompatButtonAddFinance));
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextAmount, "700");
        click(topDialog().findViewById(R.id.appCompatButtonOk));
        // The new entry's amount, 700, is in field D of the first income, and the category screen
        // shows it without being reopened.
        assertEquals(700, done(finance.get()).toObject(FinanceMigrated.class).getIncomes().get(0).getD());
        assertEquals(1, rows(screen, R.id.recyclerViewFinances).size());
        assertEquals("1", text(screen, R.id.textViewCategoryCount));
        assertEquals(money(" 700"), text(screen, R.id.textViewCategorySum));
    }

    @Test
    public void aMigratedMasterWithoutItsSubscriptionIsRefused() {
        // An expiry a day ago means the subscription has ended.
        DocumentReference finance = signInMigratedMaster(System.currentTimeMillis() - 86_400_000L);
        View screen = open("additionalFragment", "incomeArg=true");

        createCategory(screen, "Online");

        // The no-subscription notice comes over the still open create dialog; nothing is stored.
        assertTrue(shows(topDialog().getWindow().getDecorView(), context.getString(R.string.dialog_no_subscription_message)));
        assertTrue(done(finance.get()).toObject(FinanceMigrated.class).getIncomeCategories().isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    /** A signed-in master with a migrated database, subscription type 2 ending at expiry (ms). */
    private DocumentReference signInMigratedMaster(long expiry) {
        // A random email gives each test its own new Firebase user.
        String email = UUID.randomUUID() + "@example.com";
        String uid = done(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret")).getUser().getUid();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // A new master document with a random id, which its own id field repeats.
        DocumentReference master = firestore.collection("masters").document();
        FirestoreMaster firestoreMaster = new FirestoreMaster();
        firestoreMaster.setId(master.getId());
        firestoreMaster.setAuthId(uid);
        firestoreMaster.setDbMigrated(true);
        firestoreMaster.setSubsType(2);
        firestoreMaster.setExpired(new Date(expiry));
        done(master.set(firestoreMaster));
        DocumentReference finance = master.collection("database").document("finance");
        // The finance document starts with zero counters and four empty lists. ArrayList is used
        // so the lists can be changed later.
        done(finance.set(new FinanceMigrated(0, 0, 0, 0, master.getId(), "finance",
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>())));
        return finance;
    }

    /** Taps the list screen's create button, types this name in the create dialog and taps OK. */
    private void createCategory(View screen, String name) {
        // The name is typed exactly as given, with no trimming; the dialog's own rules decide
        // whether it is accepted.
        click(screen.findViewById(R.id.appCompatButtonCreateCategory));
        type(topDialog().getWindow().getDecorView(), R.id.appCompatEditTextCategoryName, name);
        click(topDialog().findViewById(R.id.appCompatButtonOk));
    }

    private View open(String destination, String args) {
        if (activity == null) activity = startMainActivity(true);
        return openView(activity, destination, args);
    }

    /** An amount as the finance screens show it, in the default currency (USD). */
    private String money(String amount) {
        // The currency string and the amount are joined by one space. Callers that pass a leading
        // space, as in " 1 500", therefore expect two spaces.
        return context.getString(R.string.usd) + " " + amount;
    }
}
