package com.sollatix.checkinbeauty.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreSQLiteNote;
import com.sollatix.checkinbeauty.models.AdditionalExpenseResult;
import com.sollatix.checkinbeauty.models.AdditionalFinance;
import com.sollatix.checkinbeauty.models.AdditionalIncomeResult;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.ExpenseResult;
import com.sollatix.checkinbeauty.models.FinanceMonthDetails;
import com.sollatix.checkinbeauty.models.FinanceResult;
import com.sollatix.checkinbeauty.models.IncomeResult;
import com.sollatix.checkinbeauty.models.TipsResult;

import java.util.ArrayList;
import java.util.List;

/**
 * All reads go through getReadableDatabase(), while writes use the SQLiteDatabase passed in by the
 * caller. Write methods return false only when an exception escapes, and log it under the tag FS.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * The _id is left for SQLite to assign; compare addIncomeCategoryMigrateToDevice, which
     * supplies it. A rejected insert returns -1 rather than throwing, so true only means no
     * exception.
     */
    public boolean createIncomeCategory(SQLiteDatabase db, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.insert("category_income", null, args);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper createIncomeCategory error: " + e);
            return false;
        }
    }

    /**
     * The incoming _id is kept so that category_id values in migrated income and expense rows
     * still point at this category. SQLiteDatabase.insert returns -1 instead of throwing when a
     * row is rejected, for example on an _id that already exists. So true here only means no
     * exception was raised.
     */
    public boolean addIncomeCategoryMigrateToDevice(SQLiteDatabase db, int categoryId, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("_id", categoryId);
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.insert("category_income", null, args);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper addIncomeCategoryMigrateToDevice error: " + e);
            return false;
        }
    }

    public boolean createExpenseCategory(SQLiteDatabase db, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.insert("category_expense", null, args);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper createExpenseCategory error: " + e);
            return false;
        }
    }

    public boolean addExpenseCategoryMigrateToDevice(SQLiteDatabase db, int categoryId, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("_id", categoryId);
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.insert("category_expense", null, args);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper addExpenseCategoryMigrateToDevice error: " + e);
            return false;
        }
    }

    /**
     * The flags gate the queries by position, not by name. showIncome gates the tips query,
     * showTips the note expenses query, showExpenses the income table and isPersonalFinance the
     * expense table. Each list goes to FinanceResult in that same order, and a list stays empty
     * when its flag is false.
     */
    public FinanceResult getFinanceResult(boolean shoParticipation, boolean showIncome, boolean showTips, boolean showExpenses, boolean isPersonalFinance) {
        List<IncomeResult> participationResults = new ArrayList<>();
        if (shoParticipation) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE income > '0'", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    IncomeResult incomeResult = new IncomeResult(cursor.getLong(1), cursor.getInt(8));
                    participationResults.add(incomeResult);
                }
            }
            cursor.close();
        }

        List<TipsResult> incomeResults = new ArrayList<>();
        if (showIncome) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE tips > '0'", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    TipsResult tipsResult = new TipsResult(cursor.getLong(1), cursor.getInt(9));
                    incomeResults.add(tipsResult);
                }
            }
            cursor.close();
        }

        List<ExpenseResult> tipsResults = new ArrayList<>();
        if (showTips) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM note WHERE expenses > '0'", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ExpenseResult expenseResult = new ExpenseResult(cursor.getLong(1), cursor.getInt(10));
                    tipsResults.add(expenseResult);
                }
            }
            cursor.close();
        }

        List<AdditionalIncomeResult> expenseResults = new ArrayList<>();
        if (showExpenses) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM income", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AdditionalIncomeResult additionalIncomeResult = new AdditionalIncomeResult(cursor.getLong(2), cursor.getInt(3));
                    expenseResults.add(additionalIncomeResult);
                }
            }
            cursor.close();
        }

        List<AdditionalExpenseResult> additionalIncomeResults = new ArrayList<>();
        if (isPersonalFinance) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM expense", null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AdditionalExpenseResult additionalExpenseResult = new AdditionalExpenseResult(cursor.getLong(2), cursor.getInt(3));
                    additionalIncomeResults.add(additionalExpenseResult);
                }
            }
            cursor.close();
        }

        return new FinanceResult(participationResults, incomeResults, tipsResults, expenseResults, additionalIncomeResults);
    }

    /**
     * Reads income and expense rows by position: 0 _id, 1 category_id, 2 timestamp, 3 amount, 4
     * comment. getFinanceResult relies on 2 and 3 as well.
     */
    public List<AdditionalFinance> getAdditionalFinanceInCategory(boolean isIncome, int categoryId) {
        List<AdditionalFinance> finances = new ArrayList<>();

        Cursor cursor;
        if (isIncome) {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM income WHERE category_id = '" + categoryId + "'", null);
        } else {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM expense WHERE category_id = '" + categoryId + "'", null);
        }

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                AdditionalFinance additionalFinance = new AdditionalFinance();
                additionalFinance.setId(cursor.getInt(0));
                additionalFinance.setCategoryId(cursor.getInt(1));
                additionalFinance.setTimestamp(cursor.getLong(2));
                additionalFinance.setAmount(cursor.getInt(3));
                additionalFinance.setComment(cursor.getString(4));
                finances.add(additionalFinance);
            }
        }
        cursor.close();
        return finances;
    }

    public boolean addAdditionalFinance(SQLiteDatabase db, boolean isIncome, int categoryId, long timestamp, int amount, String comment) {
        try {
            if (isIncome) {
                ContentValues args = new ContentValues();
                args.put("category_id", categoryId);
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.insert("income", null, args);
            } else {
                ContentValues args = new ContentValues();
                args.put("category_id", categoryId);
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.insert("expense", null, args);
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper addAdditionalFinance error: " + e);
            return false;
        }
    }

    /**
     * Keeps the given _id, as the category migration does. A clash with an existing row makes
     * insert return -1 while the method still returns true.
     */
    public boolean addAdditionalFinanceMigrateToDevice(SQLiteDatabase db, boolean isIncome, int financeId, int categoryId, long timestamp, int amount, String comment) {
        try {
            if (isIncome) {
                ContentValues args = new ContentValues();
                args.put("_id", financeId);
                args.put("category_id", categoryId);
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.insert("income", null, args);
            } else {
                ContentValues args = new ContentValues();
                args.put("_id", financeId);
                args.put("category_id", categoryId);
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.insert("expense", null, args);
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper addAdditionalFinanceMigrateToDevice error: " + e);
            return false;
        }
    }

    /**
     * The category is not changed here, only time, amount and comment. An id that matches no row
     * updates nothing and still returns true.
     */
    public boolean editAdditionalFinance(SQLiteDatabase db, boolean isIncome, int financeId, long timestamp, int amount, String comment) {
        try {
            if (isIncome) {
                ContentValues args = new ContentValues();
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.update("income", args, "_id = '" + financeId + "'", null);
            } else {
                ContentValues args = new ContentValues();
                args.put("timestamp", timestamp);
                args.put("amount", amount);
                args.put("comment", comment);
                db.update("expense", args, "_id = '" + financeId + "'", null);
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper editAdditionalFinance error: " + e);
            return false;
        }
    }

    public boolean deleteFinance(SQLiteDatabase db, boolean isIncome, int financeId) {
        try {
            if (isIncome) {
                db.execSQL("DELETE FROM income WHERE _id = '" + financeId + "'");
            } else {
                db.execSQL("DELETE FROM expense WHERE _id = '" + financeId + "'");
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper deleteFinance error: " + e);
            return false;
        }
    }

    /**
     * Matches on _id. A missing category updates nothing and still returns true.
     */
    public boolean editIncomeCategory(SQLiteDatabase db, int categoryId, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.update("category_income", args, "_id = '" + categoryId + "'", null);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper editIncomeCategory error: " + e);
            return false;
        }
    }

    public boolean editExpenseCategory(SQLiteDatabase db, int categoryId, String categoryName, String categoryDiscription, int categoryIcon, int categoryColor) {
        try {
            ContentValues args = new ContentValues();
            args.put("name", categoryName);
            args.put("description", categoryDiscription);
            args.put("icon", categoryIcon);
            args.put("color", categoryColor);
            db.update("category_expense", args, "_id = '" + categoryId + "'", null);
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper editExpenseCategory error: " + e);
            return false;
        }
    }

    public boolean deleteFinanceCategory(SQLiteDatabase db, boolean isIncome, int categoryId) {
        try {
            // Entries are removed before their category. If the second statement throws, the
            // category is left behind with no entries, rather than entries pointing at a deleted
            // category.
            if (isIncome) {
                db.execSQL("DELETE FROM income WHERE category_id = '" + categoryId + "'");
                db.execSQL("DELETE FROM category_income WHERE _id = '" + categoryId + "'");
            } else {
                db.execSQL("DELETE FROM expense WHERE category_id = '" + categoryId + "'");
                db.execSQL("DELETE FROM category_expense WHERE _id = '" + categoryId + "'");
            }
            return true;
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper deleteFinanceCategory error: " + e);
            return false;
        }
    }

    public FinanceMonthDetails getFinanceMonthDetails(long timestampFrom, long timestampTo) {
        // The range is half-open: timestamp >= from and timestamp < to. The start of the next
        // month can be passed as timestampTo without counting a boundary note twice. COUNT(*)
        // always yields one row, so the else branch stays at 0 only if no row comes back.
        Cursor cursorClient = this.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM note WHERE client_id > '0' AND timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int countClient;
        if (cursorClient.moveToFirst()) {
            countClient = cursorClient.getInt(0);
        } else {
            countClient = 0;
        }
        cursorClient.close();

        // Only client_id 0 counts as a non-client note. A negative client_id is counted in neither
        // total.
        Cursor cursorNonClient = this.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM note WHERE client_id = '0' AND timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int countNonClient;
        if (cursorNonClient.moveToFirst()) {
            countNonClient = cursorNonClient.getInt(0);
        } else {
            countNonClient = 0;
        }
        cursorNonClient.close();

        // AVG counts every note in the range, including notes whose income is 0. Incomes of 3000,
        // 0 and 0 give an average of 1000, not 3000. getInt drops any fraction, so 1250.75 is
        // reported as 1250.
        Cursor cursorParticipation = this.getReadableDatabase().rawQuery("SELECT SUM(income), AVG(income) FROM note WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumIncome = 0, avgIncome = 0;
        if (cursorParticipation.moveToFirst()) {
            sumIncome = cursorParticipation.getInt(0);
            avgIncome = cursorParticipation.getInt(1);
        }
        cursorParticipation.close();

        Cursor cursorSumTips = this.getReadableDatabase().rawQuery("SELECT SUM(tips), AVG(tips) FROM note WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumTips = 0, avgTips = 0;
        if (cursorSumTips.moveToFirst()) {
            sumTips = cursorSumTips.getInt(0);
            avgTips = cursorSumTips.getInt(1);
        }
        cursorSumTips.close();

        Cursor cursorSumExpenses = this.getReadableDatabase().rawQuery("SELECT SUM(expenses) FROM note WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumExpenses = 0;
        if (cursorSumExpenses.moveToFirst()) {
            sumExpenses = cursorSumExpenses.getInt(0);
        }
        cursorSumExpenses.close();

        Cursor cursorSumIncome = this.getReadableDatabase().rawQuery("SELECT SUM(amount) FROM income WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumAdditionalIncome = 0;
        if (cursorSumIncome.moveToFirst()) {
            sumAdditionalIncome = cursorSumIncome.getInt(0);
        }
        cursorSumIncome.close();

        Cursor cursorSumExpense = this.getReadableDatabase().rawQuery("SELECT SUM(amount) FROM expense WHERE timestamp >= '" + timestampFrom + "' AND timestamp < '" + timestampTo + "'", null);
        int sumAdditionalExpense = 0;
        if (cursorSumExpense.moveToFirst()) {
            sumAdditionalExpense = cursorSumExpense.getInt(0);
        }
        cursorSumExpense.close();

        return new FinanceMonthDetails(countClient, countNonClient, avgIncome, avgTips, sumIncome, sumTips, sumExpenses, sumAdditionalIncome, sumAdditionalExpense);
    }

    public boolean attachClient(SQLiteDatabase db, int clientId, String clientFirestoreId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});

        boolean result = false;
        // The firestore_id is written only when no client already has it. This keeps one local
        // client per remote id as far as this method goes. If the id is taken, the method returns
        // false without touching clientId.
        if (cursor.getCount() == 0) {
            try {
                ContentValues args = new ContentValues();
                args.put("firestore_id", clientFirestoreId);
                db.update("client", args, "_id = '" + clientId + "'", null);
                result = true;
            } catch (Exception e) {
                Log.d("FS", "SQLiteHelper attachClient: " + e.getMessage());
            }
        }
        cursor.close();

        return result;
    }

    public boolean addOnlineAppointment(SQLiteDatabase db, int noteId, String clientFirestoreId, List<Integer> servicesId) {
        boolean result = false;
        try {
            Cursor cursorClient = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});
            if (cursorClient.moveToFirst()) {
                Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);
                // Column 4 of note is client_id, so the appointment is taken only when the note
                // exists and has no client yet. Otherwise nothing is written and false is
                // returned.
                if (cursor.moveToFirst() && cursor.getInt(4) == 0) {
                    ContentValues args = new ContentValues();
                    args.put("client_id", cursorClient.getInt(0));
                    db.update("note", args, "_id = '" + noteId + "'", null);

                    // Each id gets its own row, so a repeated id is inserted twice. An empty list
                    // links the client and still returns true.
                    if (servicesId.size() > 0) {
                        for (int i = 0; i < servicesId.size(); i++) {
                            ContentValues argsService = new ContentValues();
                            argsService.put("selected_service_note_id", noteId);
                            argsService.put("selected_service_service_id", servicesId.get(i));
                            db.insert("selected_service", null, argsService);
                        }
                    }

                    result = true;
                }
                cursor.close();
            }
            cursorClient.close();
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper updateNoteAppointment: " + e.getMessage());
        }
        return result;
    }

    public boolean removeOnlineAppointment(SQLiteDatabase db, int noteId, String clientFirestoreId) {
        boolean result = false;
        try {
            Cursor cursorClient = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});
            if (cursorClient.moveToFirst()) {
                // The client is cleared only if the note currently points at this exact client, so
                // another client's booking is left in place.
                Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "' AND client_id = '" + cursorClient.getInt(0) + "'", null);
                if (cursor.moveToFirst()) {
                    ContentValues args = new ContentValues();
                    args.put("client_id", 0);
                    db.update("note", args, "_id = '" + noteId + "'", null);
                    result = true;
                }
                cursor.close();
            }
            cursorClient.close();

            // The selected services for the note are deleted whenever no exception is raised. This
            // also happens when the client is unknown, or the note is not held by that client and
            // result stays false.
            db.execSQL("DELETE FROM selected_service WHERE selected_service_note_id = '" + noteId + "'");
        } catch (Exception e) {
            Log.d("FS", "SQLiteHelper removeOnlineAppointment: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns an empty string when no client has this remote id. The name is read from column 3 of
     * client.
     */
    public String getClientName(String clientFirestoreId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});

        String clientName = "";
        if (cursor.moveToFirst()) {
            clientName = cursor.getString(3);
        }
        cursor.close();

        return clientName;
    }

    /**
     * Returns 0 when no client matches. In note.client_id, 0 is also the value meaning no client.
     */
    public int getClientId(String clientFirestoreId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});

        int clientId = 0;
        if (cursor.moveToFirst()) {
            clientId = cursor.getInt(0);
        }
        cursor.close();

        return clientId;
    }

    /**
     * Returns an empty string when the client is missing. The remote id is read from column 2 of
     * client.
     */
    public String getClientFirestoreId(int clientId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE _id = '" + clientId + "'", null);

        String clientFirestoreId = "";
        if (cursor.moveToFirst()) {
            clientFirestoreId = cursor.getString(2);
        }
        cursor.close();

        return clientFirestoreId;
    }

    public List<Comment> getCommentsHistory(int clientId) {
        List<Comment> comments = new ArrayList<>();

        // comment != '' also drops NULL comments, because the comparison with NULL is not true.
        // Results come newest first.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE client_id = '" + clientId + "' AND comment != '' ORDER BY timestamp DESC", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Comment comment = new Comment();
                comment.setDate(Utils.getDateFromTimestamp(cursor.getLong(1)));
                comment.setComment(cursor.getString(6));
                comments.add(comment);
            }
        }
        cursor.close();

        return comments;
    }

    /**
     * Ids with no service row are skipped, so the result can be shorter than the input and
     * positions need not line up. A repeated id yields its name twice. One query runs per id.
     */
    public List<String> getServicesNames(List<Integer> servicesId) {
        List<String> servicesNames = new ArrayList<>();

        for (int i = 0; i < servicesId.size(); i++) {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM service WHERE _id = '" + servicesId.get(i) + "'", null);
            if (cursor.moveToFirst()) {
                servicesNames.add(cursor.getString(1));
            }
            cursor.close();
        }

        return servicesNames;
    }

    /**
     * Loads every expense row just to take the row count. An empty table gives 0.
     */
    public int getExpensesCount() {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM expense", null);
        int expensesCount = 0;
        if (cursor.getCount() > 0) {
            expensesCount = cursor.getCount();
        }
        cursor.close();

        return expensesCount;
    }

    public boolean isNoteExists(int noteId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);

        boolean result = cursor.getCount() != 0;
        cursor.close();

        return result;
    }

    /**
     * Only a positive client_id counts as a local client. A missing note gives false.
     */
    public boolean isLocalClientNoted(int noteId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);
        boolean result = false;

        if (cursor.moveToFirst()) {
            int clientId = cursor.getInt(4);
            if (clientId > 0) {
                result = true;
            }
        }
        cursor.close();

        return result;
    }

    /**
     * Returns false when the remote id matches no client, or when the note does not exist. A note
     * with client_id 0 also counts as held by another client, unless the matched client's _id is
     * 0.
     */
    public boolean isNotedAnotherClient(int noteId, String clientFirestoreId) {
        Cursor cursorClient = this.getReadableDatabase().rawQuery("SELECT * FROM client WHERE firestore_id = ?", new String[]{clientFirestoreId});
        boolean result = false;

        if (cursorClient.moveToFirst()) {
            int clientId = cursorClient.getInt(0);

            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note WHERE _id = '" + noteId + "'", null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(4) != clientId) {
                    result = true;
                }
            }
            cursor.close();
        }
        cursorClient.close();

        return result;
    }

    /**
     * Fixed column positions are used here: 0 _id, 1 timestamp, 2 time, 3 date, 4 client_id, 5
     * service time, 6 comment, 7 personal event, 8 income, 9 tips, 10 expenses. The other note
     * queries in this class read the same positions, so a change to the column order has to be
     * matched in all of them.
     */
    public List<FirestoreSQLiteNote> getFirestoreSQLiteNotes() {
        List<FirestoreSQLiteNote> notes = new ArrayList<>();

        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM note", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FirestoreSQLiteNote firestoreSQLiteNote = new FirestoreSQLiteNote();
                firestoreSQLiteNote.setId(cursor.getInt(0));
                firestoreSQLiteNote.setTimestamp(cursor.getLong(1));
                firestoreSQLiteNote.setTime(cursor.getString(2));
                firestoreSQLiteNote.setDate(cursor.getString(3));
                firestoreSQLiteNote.setClientId(cursor.getInt(4));
                firestoreSQLiteNote.setServiceTime(cursor.getString(5));
                firestoreSQLiteNote.setComment(cursor.getString(6));
                firestoreSQLiteNote.setPersonalEvent(cursor.getInt(7));
                firestoreSQLiteNote.setIncome(cursor.getInt(8));
                firestoreSQLiteNote.setTips(cursor.getInt(9));
                firestoreSQLiteNote.setExpenses(cursor.getInt(10));
                notes.add(firestoreSQLiteNote);
            }
        }
        cursor.close();

        return notes;
    }
}
