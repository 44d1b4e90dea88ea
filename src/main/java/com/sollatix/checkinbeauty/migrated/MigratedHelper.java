/*
 * Turns the compact stored records, whose fields are read through single-letter getters, into the
 * app's display models and totals for clients, notes, photos, services, finance and day schedules.
 * Every method is static and reads only its arguments: it scans the passed lists with nested
 * loops, copies matching fields into newly built objects and never modifies the inputs, so calls
 * need no particular order. Lookups by id walk the whole list, so a duplicated id resolves to its
 * last match and a missing one leaves the target object at its constructor defaults rather than
 * returning null. Notes are split by getG(): an empty value sends a note to the local client
 * lists, any text sends it to a master lookup or a placeholder client. Time-range filters are
 * half-open, counting from the start bound up to but excluding the end bound.
 */
package com.sollatix.checkinbeauty.migrated;

import android.content.Context;

import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.model.ClientGroupMigrated;
import com.sollatix.checkinbeauty.migrated.model.ClientMigrated;
import com.sollatix.checkinbeauty.migrated.model.ExpenseCategoryMigrated;
import com.sollatix.checkinbeauty.migrated.model.ExpenseMigrated;
import com.sollatix.checkinbeauty.migrated.model.FinanceMaster;
import com.sollatix.checkinbeauty.migrated.model.IncomeCategoryMigrated;
import com.sollatix.checkinbeauty.migrated.model.IncomeMigrated;
import com.sollatix.checkinbeauty.migrated.model.MonthNotesMigrated;
import com.sollatix.checkinbeauty.migrated.model.NoteMigrated;
import com.sollatix.checkinbeauty.migrated.model.PhotoMigrated;
import com.sollatix.checkinbeauty.migrated.model.QueueMigrated;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterClients;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterFinance;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterNotes;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterPhotos;
import com.sollatix.checkinbeauty.migrated.model.SaloonMasterServices;
import com.sollatix.checkinbeauty.migrated.model.SelectedServiceMigrated;
import com.sollatix.checkinbeauty.migrated.model.ServiceMigrated;
import com.sollatix.checkinbeauty.migrated.shared.SaloonMastersEntityModel;
import com.sollatix.checkinbeauty.models.AdditionalExpenseResult;
import com.sollatix.checkinbeauty.models.AdditionalFinance;
import com.sollatix.checkinbeauty.models.AdditionalFinanceToday;
import com.sollatix.checkinbeauty.models.AdditionalIncomeResult;
import com.sollatix.checkinbeauty.models.Appointment;
import com.sollatix.checkinbeauty.models.Client;
import com.sollatix.checkinbeauty.models.ClientGroup;
import com.sollatix.checkinbeauty.models.ClientProfile;
import com.sollatix.checkinbeauty.models.ClientSort;
import com.sollatix.checkinbeauty.models.ClientToNote;
import com.sollatix.checkinbeauty.models.Comment;
import com.sollatix.checkinbeauty.models.DayAppointment;
import com.sollatix.checkinbeauty.models.ExpenseResult;
import com.sollatix.checkinbeauty.models.FinanceCategory;
import com.sollatix.checkinbeauty.models.FinanceMonthDetails;
import com.sollatix.checkinbeauty.models.FinanceResult;
import com.sollatix.checkinbeauty.models.IncomeResult;
import com.sollatix.checkinbeauty.models.Note;
import com.sollatix.checkinbeauty.models.NoteFinanceToday;
import com.sollatix.checkinbeauty.models.NoteSortTime;
import com.sollatix.checkinbeauty.models.Photo;
import com.sollatix.checkinbeauty.models.SaloonAppointment;
import com.sollatix.checkinbeauty.models.SaloonClient;
import com.sollatix.checkinbeauty.models.SaloonClientToNote;
import com.sollatix.checkinbeauty.models.SaloonComment;
import com.sollatix.checkinbeauty.models.SaloonDayAppointment;
import com.sollatix.checkinbeauty.models.SaloonNote;
import com.sollatix.checkinbeauty.models.Service;
import com.sollatix.checkinbeauty.models.StorageNotePhoto;
import com.sollatix.checkinbeauty.models.TipsResult;
import com.sollatix.checkinbeauty.models.WaitingClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Holds no fields, so nothing is cached between calls and results depend only on the arguments.
 * Cost grows with the product of the list sizes involved, because every lookup is a linear scan
 * with no index or early exit.
 */
public final class MigratedHelper {

    /*Get list of clients to merge*/
    public static List<ClientToNote> getClientsToMerge(int editClientId, List<ClientMigrated> clients, List<ClientGroupMigrated> clientGroups) {
        // Builds merge candidates from every client whose isM() is false and whose getA() differs
        // from editClientId, in input order. The client being edited is left out so it cannot be
        // merged into itself; an editClientId that matches no client leaves every client with
        // isM() false in the list.
        List<ClientToNote> clientsToMerge = new ArrayList<>();
        for (int i = 0; i < clients.size(); i++) {
            if (!clients.get(i).isM() && clients.get(i).getA() != editClientId) {
                ClientToNote clientToNote = new ClientToNote();
                clientToNote.setClientId(clients.get(i).getA());
                clientToNote.setClientFirestoreId(clients.get(i).getC());
                clientToNote.setClientName(clients.get(i).getD());
                clientToNote.setClientPhoneNumber(clients.get(i).getE());
                // The group lookup compares the client's getB() with each group's getA(). The loop
                // does not stop at a hit, so with duplicate group ids the last one wins, and with
                // no match the group name and color keep the ClientToNote defaults.
                for (int j = 0; j < clientGroups.size(); j++) {
                    if (clients.get(i).getB() == clientGroups.get(j).getA()) {
                        clientToNote.setClientGroupName(clientGroups.get(j).getB());
                        clientToNote.setClientGroupColor(clientGroups.get(j).getC());
                    }
                }
                // Added after the group scan, so the row is complete before it enters the list;
                // clients without a group still produce a row.
                clientsToMerge.add(clientToNote);
            }
        }
        return clientsToMerge;
    }

    /**
     * Returns a Service filled from the entry whose getA() equals id. Scanning the whole list
     * means a duplicated id yields the last entry, and an unknown id yields the blank Service made
     * on the next line, never null. The selected flag is not touched here.
     */
    public static Service getService(int id, List<ServiceMigrated> services) {
        Service service = new Service();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getA() == id) {
                service.setId(services.get(i).getA());
                service.setName(services.get(i).getB());
                service.setTime(services.get(i).getC());
                service.setPrice(services.get(i).getD());
            }
        }
        // With an empty services list the loop body never runs and the blank Service is returned.
        return service;
    }

    /*Get list of StorageNotePhotos*/
    public static List<StorageNotePhoto> getStorageNotePhotos(List<PhotoMigrated> photos, List<MonthNotesMigrated> monthNotes, List<ClientMigrated> clients, List<ClientGroupMigrated> clientGroups) {
        // Builds one entry per photo, in photo order. Paths are built as getC() +
        // "?alt=media&token=" + token, using getD() for the full image and getE() for the
        // thumbnail. When getC() is empty, getD() and getE() are used as complete paths.
        List<StorageNotePhoto> storageNotePhotos = new ArrayList<>();
        // Each photo gets its own StorageNotePhoto, so the output always has exactly photos.size()
        // entries, whether or not its note is found.
        for (int i = 0; i < photos.size(); i++) {
            StorageNotePhoto photo = new StorageNotePhoto();
            photo.setId(photos.get(i).getA());
            photo.setNoteId(photos.get(i).getB());
            if (photos.get(i).getC().length() > 0) {
                String photoPath =  photos.get(i).getC() + "?alt=media&token=" +photos.get(i).getD();
                String thumbnailPath =  photos.get(i).getC() + "?alt=media&token=" + photos.get(i).getE();
                photo.setPhotoPath(photoPath);
                photo.setThumbnailPath(thumbnailPath);
            } else {
                photo.setPhotoPath(photos.get(i).getD());
                photo.setThumbnailPath(photos.get(i).getE());
            }
            // Searches every month bucket for the note whose getA() equals the photo's getB(). The
            // scan does not stop at the first hit, so with duplicate note ids across buckets the
            // last one decides the timestamp, time and client fields. A photo whose note is not
            // found keeps the StorageNotePhoto defaults for all of those fields.
            for (int j = 0; j < monthNotes.size(); j++) {
                for (int k = 0; k < monthNotes.get(j).getNotes().size(); k++) {
                    if (monthNotes.get(j).getNotes().get(k).getA() == photos.get(i).getB()) {
                        photo.setTimestamp(monthNotes.get(j).getNotes().get(k).getB());
                        photo.setTime(monthNotes.get(j).getNotes().get(k).getC());
                        // Only a note with an empty getG() gets client details from the local
                        // clients and groups. A note with any text in getG() has its client fields
                        // reset to 0 and empty strings, so the photo shows no client even when
                        // that note's getE() is set.
                        if (monthNotes.get(j).getNotes().get(k).getG().equals("")) {
                            photo.setClientId(monthNotes.get(j).getNotes().get(k).getE());
                            // The client is matched by getA() against the note's getE(), then its
                            // group by getB(); a miss at either step leaves those fields at their
                            // defaults while clientId is already set from the note.
                            for (int l = 0; l < clients.size(); l++) {
                                if (clients.get(l).getA() == monthNotes.get(j).getNotes().get(k).getE()) {
                                    photo.setClientFirestoreId(clients.get(l).getC());
                                    photo.setClientName(clients.get(l).getD());
                                    for (int m = 0; m < clientGroups.size(); m++) {
                                        if (clientGroups.get(m).getA() == clients.get(l).getB()) {
                                            photo.setClientGroupName(clientGroups.get(m).getB());
                                            photo.setClientGroupColor(clientGroups.get(m).getC());
                                        }
                                    }
                                }
                            }
                        } else {
                            // Explicit resets rather than defaults, so the photo's client fields
                            // hold known values on this branch regardless of what the
                            // StorageNotePhoto constructor sets.
                            photo.setClientId(0);
                            photo.setClientFirestoreId("");
                            photo.setClientName("");
                            photo.setClientGroupName("");
                            photo.setClientGroupColor(0);
                        }
                    }
                }
            }
            // Added even when no note matched, so callers must tolerate photos with a zero client
            // id and no timestamp.
            storageNotePhotos.add(photo);
        }
        return storageNotePhotos;
    }

    /*Get detail of finance and empty note seats for SaloonMasters*/
    public static FinanceMonthDetails getSaloonFinanceMonthDetails(long startMonth, long endMonth, List<FinanceMaster> masters, SaloonMastersEntityModel saloonMastersEntityModel) {
        // Accumulators for the notes pass; the two counts drive the averages below and the seat
        // counts go to FinanceMonthDetails unchanged. All are int, so a sum past Integer.MAX_VALUE
        // wraps to a negative number.
        int incomesCount = 0;
        int tipsCount = 0;
        int nonemptiedSetsCount = 0;
        int emptiedSeatsCount = 0;
        int totalIncomes = 0;
        int totalTips = 0;
        int totalExpenses = 0;
        int additionalIncomes = 0;
        int additionalExpenses = 0;
        // Only masters flagged isSelected() contribute. An empty selection leaves masterIds empty,
        // so every count and sum stays 0 and the result is all zeros.
        List<String> masterIds = new ArrayList<>();
        for (int i = 0; i < masters.size(); i++) {
            if (masters.get(i).isSelected()) {
                masterIds.add(masters.get(i).getId());
            }
        }
        // Walks per-master buckets, then their month lists, then notes. A note counts only when
        // its getB() lies in the half-open range from startMonth up to but excluding endMonth, so
        // a note exactly at endMonth belongs to the next period.
        for (int j = 0; j < saloonMastersEntityModel.getMonthNotes().size(); j++) {
            // contains uses String.equals, so master ids must match exactly, including case.
            if (masterIds.contains(saloonMastersEntityModel.getMonthNotes().get(j).getMasterId())) {
                for (int k = 0; k < saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().size(); k++) {
                    for (int l = 0; l < saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().size(); l++) {
                        if (saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getB() >= startMonth
                                && saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getB() < endMonth) {
                            totalIncomes += saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getL();
                            totalTips += saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getM();
                            totalExpenses += saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getN();
                            // Income and tip counts include only notes with a positive value;
                            // zero-amount notes add nothing to the totals and also stay out of the
                            // divisors used for the averages, which keeps empty notes from pulling
                            // averages down.
                            if (saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getL() > 0) {
                                incomesCount++;
                            }
                            if (saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getM() > 0) {
                                tipsCount++;
                            }
                            // Seat classification: getE() above 0 counts as filled. The next test
                            // counts as empty only a note with getE() equal to 0 and both getF()
                            // and getG() empty.
                            if (saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getE() > 0) {
                                nonemptiedSetsCount++;
                            }
                            // A note with getE() equal to 0 but text in getF() or getG() falls in
                            // neither count, so filled plus empty need not equal the number of
                            // notes in range.
                            if (saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getE() == 0
                                    && saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getF().equals("")
                                    && saloonMastersEntityModel.getMonthNotes().get(j).getMonthNotes().get(k).getNotes().get(l).getG().equals("")) {
                                emptiedSeatsCount++;
                            }
                        }
                    }
                }
            }
        }
        // Integer division truncates toward zero: incomes 100, 50 and 51 on three notes give 201 /
        // 3 = 67. With no positive income or tip the guard returns 0 instead of throwing
        // ArithmeticException on division by zero.
        int averageIncome = incomesCount > 0 ? totalIncomes / incomesCount : 0;
        int averageTip = tipsCount > 0 ? totalTips / tipsCount : 0;
        // Additional incomes come from the finance lists of the same selected masters, tested by
        // getC() against the same half-open range and summed from getD(). They do not affect the
        // averages computed above.
        for (int i = 0; i < saloonMastersEntityModel.getFinance().size(); i++) {
            if (masterIds.contains(saloonMastersEntityModel.getFinance().get(i).getMasterId())) {
                for (int m = 0; m < saloonMastersEntityModel.getFinance().get(i).getIncomes().size(); m++) {
                    if (saloonMastersEntityModel.getFinance().get(i).getIncomes().get(m).getC() >= startMonth
                            && saloonMastersEntityModel.getFinance().get(i).getIncomes().get(m).getC() < endMonth) {
                        additionalIncomes += saloonMastersEntityModel.getFinance().get(i).getIncomes().get(m).getD();
                    }
                }
            }
        }
        // Second pass over the same finance lists for expenses, with identical master, range and
        // amount rules; an empty expenses list leaves the sum at 0.
        for (int i = 0; i < saloonMastersEntityModel.getFinance().size(); i++) {
            if (masterIds.contains(saloonMastersEntityModel.getFinance().get(i).getMasterId())) {
                for (int n = 0; n < saloonMastersEntityModel.getFinance().get(i).getExpenses().size(); n++) {
                    if (saloonMastersEntityModel.getFinance().get(i).getExpenses().get(n).getC() >= startMonth
                            && saloonMastersEntityModel.getFinance().get(i).getExpenses().get(n).getC() < endMonth) {
                        additionalExpenses += saloonMastersEntityModel.getFinance().get(i).getExpenses().get(n).getD();
                    }
                }
            }
        }
        // Argument order matters: filled seats, empty seats, the two averages, the three note
        // totals, then additional incomes and expenses.
        return new FinanceMonthDetails(nonemptiedSetsCount, emptiedSeatsCount, averageIncome, averageTip, totalIncomes, totalTips, totalExpenses, additionalIncomes, additionalExpenses);
    }

    /*Get detail of finance and empty note seats*/
    public static FinanceMonthDetails getFinanceMonthDetails(long startMonth, long endMonth, List<MonthNotesMigrated> monthNotes, List<IncomeMigrated> incomes, List<ExpenseMigrated> expenses) {
        // Single-master counterpart of getSaloonFinanceMonthDetails: same counters, same range
        // test on getB() and same seat rules, but over every month bucket given with no master
        // filter, and additional items come from the flat incomes and expenses lists.
        int incomesCount = 0;
        int tipsCount = 0;
        int nonemptiedSetsCount = 0;
        int emptiedSeatsCount = 0;
        int totalIncomes = 0;
        int totalTips = 0;
        int totalExpenses = 0;
        int additionalIncomes;
        int additionalExpenses;
        // Every bucket is scanned, not only the one for the month in question, so notes are
        // selected purely by their getB() value.
        for (int i = 0; i < monthNotes.size(); i++) {

            for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                // With startMonth 1000 and endMonth 2000, notes at getB() 1000 and 1999 are
                // counted while 999 and 2000 are not.
                if (monthNotes.get(i).getNotes().get(k).getB() >= startMonth && monthNotes.get(i).getNotes().get(k).getB() < endMonth) {
                    totalIncomes += monthNotes.get(i).getNotes().get(k).getL();
                    totalTips += monthNotes.get(i).getNotes().get(k).getM();
                    totalExpenses += monthNotes.get(i).getNotes().get(k).getN();
                    if (monthNotes.get(i).getNotes().get(k).getL() > 0) {
                        incomesCount++;
                    }
                    if (monthNotes.get(i).getNotes().get(k).getM() > 0) {
                        tipsCount++;
                    }
                    if (monthNotes.get(i).getNotes().get(k).getE() > 0) {
                        nonemptiedSetsCount++;
                    }
                    if (monthNotes.get(i).getNotes().get(k).getE() == 0
                            && monthNotes.get(i).getNotes().get(k).getF().equals("")
                            && monthNotes.get(i).getNotes().get(k).getG().equals("")) {
                        emptiedSeatsCount++;
                    }
                }
            }
        }
        // Same truncating averages: tips 30 and 25 on two notes plus a third note with tip 0 give
        // totalTips 55, tipsCount 2 and averageTip 27.
        int averageIncome = incomesCount > 0 ? totalIncomes / incomesCount : 0;
        int averageTip = tipsCount > 0 ? totalTips / tipsCount : 0;
        additionalIncomes = 0;
        // Additional items use getC() for the range test and getD() as the amount; an empty
        // incomes list gives 0.
        for (int m = 0; m < incomes.size(); m++) {
            if (incomes.get(m).getC() >= startMonth && incomes.get(m).getC() < endMonth) {
                additionalIncomes += incomes.get(m).getD();
            }
        }
        additionalExpenses = 0;
        // Expenses follow the identical pattern; both sums are independent of the note totals
        // above.
        for (int n = 0; n < expenses.size(); n++) {
            if (expenses.get(n).getC() >= startMonth && expenses.get(n).getC() < endMonth) {
                additionalExpenses += expenses.get(n).getD();
            }
        }
        // Same argument order as in getSaloonFinanceMonthDetails, so both methods feed the same
        // consumer of FinanceMonthDetails.
        return new FinanceMonthDetails(nonemptiedSetsCount, emptiedSeatsCount, averageIncome, averageTip, totalIncomes, totalTips, totalExpenses, additionalIncomes, additionalExpenses);
    }

    public static FinanceResult getSaloonFinanceResult(boolean showIncomes, boolean showTips, boolean showExpenses, boolean showAdditionalIncomes, boolean showAdditionalExpenses, List<FinanceMaster> masters, SaloonMastersEntityModel saloonMastersEntityModel) {
        // Builds raw series rather than totals: one entry per note per enabled flag, carrying
        // getB() and the matching amount. No date range is applied here, unlike the month-details
        // methods, so every note of every selected master appears.
        List<IncomeResult> incomesResult = new ArrayList<>();
        List<TipsResult> tipsResult = new ArrayList<>();
        List<ExpenseResult> expenseResult = new ArrayList<>();
        List<AdditionalIncomeResult> additionalIncomeResults = new ArrayList<>();
        List<AdditionalExpenseResult> additionalExpenseResults = new ArrayList<>();
        // Master selection works as in getSaloonFinanceMonthDetails; with nothing selected every
        // list in the result is empty.
        List<String> masterIds = new ArrayList<>();
        for (int i = 0; i < masters.size(); i++) {
            if (masters.get(i).isSelected()) {
                masterIds.add(masters.get(i).getId());
            }
        }

        // The outer flag test skips the nested walk when none of the three note series is wanted.
        // Inside, each series is filled independently, so enabling all three yields three lists of
        // equal length in the same note order, and notes with zero amounts still produce entries.
        if (showIncomes || showTips || showExpenses) {
            for (int i = 0; i < saloonMastersEntityModel.getMonthNotes().size(); i++) {
                if (masterIds.contains(saloonMastersEntityModel.getMonthNotes().get(i).getMasterId())) {
                    for (int m = 0; m < saloonMastersEntityModel.getMonthNotes().get(i).getMonthNotes().size(); m++) {
                        for (int n = 0; n < saloonMastersEntityModel.getMonthNotes().get(i).getMonthNotes().get(m).getNotes().size(); n++) {
                            // Incomes pair getB() with getL(), tips with getM() and expenses with
                            // getN(), matching the fields summed in getSaloonFinanceMonthDetails.
                            if (showIncomes) {
                                IncomeResult incomeResult = new IncomeResult(saloonMastersEntityModel.getMonthNotes().get(i).getMonthNotes().get(m).getNotes().get(n).getB(),
                                        saloonMastersEntityModel.getMonthNotes().get(i).getMonthNotes().get(m).getNotes().get(n).getL());
                                incomesResult.add(incomeResult);
                            }
                            if (showTips) {
                                TipsResult tipsResultItem = new TipsResult(saloonMastersEntityModel.getMonthNotes().get(i).getMonthNotes().get(m).getNotes().get(n).getB(),
                                        saloonMastersEntityModel.getMonthNotes().get(i).getMonthNotes().get(m).getNotes().get(n).getM());
                                tipsResult.add(tipsResultItem);
                            }
                            if (showExpenses) {
                                ExpenseResult expenseResultItem = new ExpenseResult(saloonMastersEntityModel.getMonthNotes().get(i).getMonthNotes().get(m).getNotes().get(n).getB(),
                                        saloonMastersEntityModel.getMonthNotes().get(i).getMonthNotes().get(m).getNotes().get(n).getN());
                                expenseResult.add(expenseResultItem);

                            }
                        }
                    }
                }
            }
        }

        // Additional items are read per selected master from getFinance(), every item included
        // whatever its getC(). Each list is filled only when its own flag is set; disabled series
        // stay as empty lists, never null.
        if (showAdditionalIncomes || showAdditionalExpenses) {
            for (int o = 0; o < saloonMastersEntityModel.getFinance().size(); o++) {
                if (masterIds.contains(saloonMastersEntityModel.getFinance().get(o).getMasterId())) {
                    // Incomes and expenses of one master are added before moving to the next
                    // master, so each series is grouped by master in getFinance() order.
                    if (showAdditionalIncomes) {
                        for (int x = 0; x < saloonMastersEntityModel.getFinance().get(o).getIncomes().size(); x++) {
                            AdditionalIncomeResult additionalIncomeResult = new AdditionalIncomeResult(saloonMastersEntityModel.getFinance().get(o).getIncomes().get(x).getC(),
                                    saloonMastersEntityModel.getFinance().get(o).getIncomes().get(x).getD());
                            additionalIncomeResults.add(additionalIncomeResult);
                        }
                    }
                    if (showAdditionalExpenses) {
                        for (int y = 0; y < saloonMastersEntityModel.getFinance().get(o).getExpenses().size(); y++) {
                            AdditionalExpenseResult additionalExpenseResult = new AdditionalExpenseResult(saloonMastersEntityModel.getFinance().get(o).getExpenses().get(y).getC(),
                                    saloonMastersEntityModel.getFinance().get(o).getExpenses().get(y).getD());
                            additionalExpenseResults.add(additionalExpenseResult);
                        }
                    }
                }
            }
        }
        // All five lists are always non-null, so the consumer can iterate them without null
        // checks.
        return new FinanceResult(incomesResult, tipsResult, expenseResult, additionalIncomeResults, additionalExpenseResults);
    }

    public static FinanceResult getFinanceResult(boolean showIncomes, boolean showTips, boolean showExpenses, boolean showAdditionalIncomes, boolean showAdditionalExpenses, List<MonthNotesMigrated> monthNotes, List<IncomeMigrated> incomes, List<ExpenseMigrated> expenses) {
        // Single-master form of getSaloonFinanceResult: the same per-note series built from all
        // month buckets with no date filter, and the additional series copied item by item from
        // the flat lists as getC() and getD() pairs.
        List<IncomeResult> incomesResult = new ArrayList<>();
        List<TipsResult> tipsResult = new ArrayList<>();
        List<ExpenseResult> expenseResult = new ArrayList<>();
        List<AdditionalIncomeResult> additionalIncomeResults = new ArrayList<>();
        List<AdditionalExpenseResult> additionalExpenseResults;
        // Skipping the walk when no note series is wanted avoids visiting every note for nothing;
        // the lists then remain empty.
        if (showIncomes || showTips || showExpenses) {
            for (int i = 0; i < monthNotes.size(); i++) {
                for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                    if (showIncomes) {
                        IncomeResult incomeResult = new IncomeResult(monthNotes.get(i).getNotes().get(k).getB(), monthNotes.get(i).getNotes().get(k).getL());
                        incomesResult.add(incomeResult);
                    }
                    if (showTips) {
                        TipsResult tipsResultItem = new TipsResult(monthNotes.get(i).getNotes().get(k).getB(), monthNotes.get(i).getNotes().get(k).getM());
                        tipsResult.add(tipsResultItem);
                    }
                    if (showExpenses) {
                        ExpenseResult expenseResultItem = new ExpenseResult(monthNotes.get(i).getNotes().get(k).getB(), monthNotes.get(i).getNotes().get(k).getN());
                        expenseResult.add(expenseResultItem);

                    }
                }
            }
        }
        // Every additional income is copied, with no range test; an empty incomes list simply
        // gives an empty series.
        if (showAdditionalIncomes) {
            for (int x = 0; x < incomes.size(); x++) {
                AdditionalIncomeResult additionalIncomeResult = new AdditionalIncomeResult(incomes.get(x).getC(), incomes.get(x).getD());
                additionalIncomeResults.add(additionalIncomeResult);
            }
        }
        // Assigned before the flag test, so the additional expenses list is non-null whether or
        // not showAdditionalExpenses is set.
        additionalExpenseResults = new ArrayList<>();
        if (showAdditionalExpenses) {
            for (int y = 0; y < expenses.size(); y++) {
                AdditionalExpenseResult additionalExpenseResult = new AdditionalExpenseResult(expenses.get(y).getC(), expenses.get(y).getD());
                additionalExpenseResults.add(additionalExpenseResult);
            }
        }
        return new FinanceResult(incomesResult, tipsResult, expenseResult, additionalIncomeResults, additionalExpenseResults);
    }

    public static FinanceCategory getAdditionalFinanceCategory(boolean income, int id, List<IncomeCategoryMigrated> incomeCategories, List<ExpenseCategoryMigrated> expenseCategories) {
        // The income flag picks which category list is searched for getA() equal to id; the other
        // list is ignored. A miss returns this blank FinanceCategory rather than null, and a
        // duplicated id resolves to the last match because the loop never breaks. Count and sum
        // are not filled here.
        FinanceCategory category = new FinanceCategory();
        // Both branches copy the same five fields in the same way, so income and expense
        // categories look identical to the caller.
        if (income) {
            for (int i = 0; i < incomeCategories.size(); i++) {
                if (incomeCategories.get(i).getA() == id) {
                    category.setId(incomeCategories.get(i).getA());
                    category.setName(incomeCategories.get(i).getB());
                    category.setDescription(incomeCategories.get(i).getC());
                    category.setIcon(incomeCategories.get(i).getD());
                    category.setColor(incomeCategories.get(i).getE());
                }
            }
        } else {
            for (int i = 0; i < expenseCategories.size(); i++) {
                if (expenseCategories.get(i).getA() == id) {
                    category.setId(expenseCategories.get(i).getA());
                    category.setName(expenseCategories.get(i).getB());
                    category.setDescription(expenseCategories.get(i).getC());
                    category.setIcon(expenseCategories.get(i).getD());
                    category.setColor(expenseCategories.get(i).getE());
                }
            }
        }
        // The same id can exist in both category lists; only the flag decides which one is
        // returned.
        return category;
    }

    public static List<AdditionalFinance> getAdditionalFinanceInCategory(boolean income, int categoryId, List<IncomeMigrated> incomes, List<ExpenseMigrated> expenses) {
        // Collects items of one category from the list chosen by the income flag, matching getB()
        // against categoryId, in input order. Each item copies getA() as id, getC() into the
        // timestamp, getD() into the amount and getE() into the comment. An unknown category gives
        // an empty list.
        List<AdditionalFinance> finance = new ArrayList<>();
        if (income) {
            for (int i = 0; i < incomes.size(); i++) {
                if (incomes.get(i).getB() == categoryId) {
                    AdditionalFinance financeItem = new AdditionalFinance();
                    financeItem.setId(incomes.get(i).getA());
                    financeItem.setCategoryId(incomes.get(i).getB());
                    financeItem.setTimestamp(incomes.get(i).getC());
                    financeItem.setAmount(incomes.get(i).getD());
                    financeItem.setComment(incomes.get(i).getE());
                    finance.add(financeItem);
                }
            }
        } else {
            for (int i = 0; i < expenses.size(); i++) {
                if (expenses.get(i).getB() == categoryId) {
                    AdditionalFinance financeItem = new AdditionalFinance();
                    financeItem.setId(expenses.get(i).getA());
                    financeItem.setCategoryId(expenses.get(i).getB());
                    financeItem.setTimestamp(expenses.get(i).getC());
                    financeItem.setAmount(expenses.get(i).getD());
                    financeItem.setComment(expenses.get(i).getE());
                    finance.add(financeItem);
                }
            }
        }
        return finance;
    }

    public static List<FinanceCategory> getExpenseCategories(List<ExpenseCategoryMigrated> categories, List<ExpenseMigrated> expenses) {
        // Produces one FinanceCategory per expense category, in category order, with the count and
        // sum of expenses whose getB() equals the category's getA(). For example, expenses of 200
        // and 300 in category 4 and none in category 5 give count 2 and sum 500 for 4, count 0 and
        // sum 0 for 5. Expenses pointing at no known category are counted nowhere.
        List<FinanceCategory> financeCategories = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            FinanceCategory financeCategory = new FinanceCategory();
            financeCategory.setId(categories.get(i).getA());
            financeCategory.setName(categories.get(i).getB());
            financeCategory.setDescription(categories.get(i).getC());
            financeCategory.setIcon(categories.get(i).getD());
            financeCategory.setColor(categories.get(i).getE());
            int count = 0;
            int sum = 0;
            for (int ii = 0; ii < expenses.size(); ii++) {
                // Each category rescans the whole expenses list, so the work is categories times
                // expenses.
                if (categories.get(i).getA() == expenses.get(ii).getB()) {
                    count++;
                    sum += expenses.get(ii).getD();
                }
            }
            // Categories with no expenses are still returned, with zero count and sum, so the list
            // length equals categories.size().
            financeCategory.setCount(count);
            financeCategory.setSum(sum);
            financeCategories.add(financeCategory);
        }
        return financeCategories;
    }

    public static List<FinanceCategory> getIncomeCategories(List<IncomeCategoryMigrated> categories, List<IncomeMigrated> incomes) {
        // Income twin of getExpenseCategories, with the same matching, counting and ordering rules
        // applied to incomes; a category without incomes gets count 0 and sum 0.
        List<FinanceCategory> financeCategories = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            FinanceCategory financeCategory = new FinanceCategory();
            financeCategory.setId(categories.get(i).getA());
            financeCategory.setName(categories.get(i).getB());
            financeCategory.setDescription(categories.get(i).getC());
            financeCategory.setIcon(categories.get(i).getD());
            financeCategory.setColor(categories.get(i).getE());
            int count = 0;
            int sum = 0;
            for (int ii = 0; ii < incomes.size(); ii++) {
                if (categories.get(i).getA() == incomes.get(ii).getB()) {
                    count++;
                    sum += incomes.get(ii).getD();
                }
            }
            financeCategory.setCount(count);
            financeCategory.setSum(sum);
            financeCategories.add(financeCategory);
        }
        return financeCategories;
    }

    public static AdditionalFinanceToday getAdditionalFinanceToday(long today, long tomorrow, List<IncomeMigrated> incomes, List<ExpenseMigrated> expenses) {
        // Sums getD() of additional incomes and of expenses whose getC() falls in the half-open
        // window from today up to but excluding tomorrow. The bounds are used as given, so any
        // window works: with today 5000 and tomorrow 6000, an item at 5000 counts and one at 6000
        // does not.
        AdditionalFinanceToday additionalFinanceToday = new AdditionalFinanceToday();
        int additionalIncomes = 0;
        for (int i = 0; i < incomes.size(); i++) {
            if (incomes.get(i).getC() >= today && incomes.get(i).getC() < tomorrow) {
                additionalIncomes += incomes.get(i).getD();
            }
        }
        int additionalExpenses = 0;
        for (int i = 0; i < expenses.size(); i++) {
            if (expenses.get(i).getC() >= today && expenses.get(i).getC() < tomorrow) {
                additionalExpenses += expenses.get(i).getD();
            }
        }
        // Both totals are set even when zero, so the result carries 0 rather than an unset value
        // for an empty day.
        additionalFinanceToday.setAdditionalIncome(additionalIncomes);
        additionalFinanceToday.setAdditionalExpenses(additionalExpenses);
        return additionalFinanceToday;
    }

    public static NoteFinanceToday getNoteFinanceToday(long today, long tomorrow, List<MonthNotesMigrated> monthNotes) {
        // Same half-open window as getAdditionalFinanceToday, but over notes: getB() is tested and
        // getL(), getM() and getN() are summed into income, tips and expenses.
        NoteFinanceToday noteFinanceToday = new NoteFinanceToday();
        int income = 0;
        int tips = 0;
        int expenses = 0;
        for (int i = 0; i < monthNotes.size(); i++) {
            for (int j = 0; j < monthNotes.get(i).getNotes().size(); j++) {
                // Unlike the per-client methods, notes with text in getG() are included here, and
                // there is no master filter.
                if (monthNotes.get(i).getNotes().get(j).getB() >= today && monthNotes.get(i).getNotes().get(j).getB() < tomorrow) {
                    income += monthNotes.get(i).getNotes().get(j).getL();
                    tips += monthNotes.get(i).getNotes().get(j).getM();
                    expenses += monthNotes.get(i).getNotes().get(j).getN();
                }
            }
        }
        noteFinanceToday.setIncome(income);
        noteFinanceToday.setTips(tips);
        noteFinanceToday.setExpenses(expenses);
        return noteFinanceToday;
    }

    /*Get list of note ids of the client*/
    public static List<Integer> getNoteIds(int id, List<MonthNotesMigrated> monthNotes) {
        // Returns getA() of every note whose getE() equals id and whose getG() is empty, in bucket
        // and note order. Notes with text in getG() are left out even when they carry the same
        // client id; an unknown id gives an empty list.
        List<Integer> noteIds = new ArrayList<>();
        for (int i = 0; i < monthNotes.size(); i++) {
            for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                if (monthNotes.get(i).getNotes().get(k).getE() == id) {
                    // length() == 0 works here as the empty-string test used elsewhere through
                    // equals("").
                    if (monthNotes.get(i).getNotes().get(k).getG().length() == 0) {
                        noteIds.add(monthNotes.get(i).getNotes().get(k).getA());
                    }
                }
            }
        }
        return noteIds;
    }

    public static List<String> getImportedClients(List<ClientMigrated> clients) {
        // Collects getD() from every client in input order, with no isM() filter and no
        // de-duplication, so the list size equals clients.size().
        List<String> list = new ArrayList<>();
        for (int i = 0; i < clients.size(); i++) {
            list.add(clients.get(i).getD());
        }
        return list;
    }

    public static List<ClientSort> getClientsSort(List<ClientMigrated> clients, List<ClientGroupMigrated> clientGroups, List<MonthNotesMigrated> monthNotes) {
        // Builds one summary row per client whose isM() is false. This method does not sort; rows
        // come in client input order with their totals ready for the caller to order.
        List<ClientSort> clientSortList = new ArrayList<>();
        for (int i = 0; i < clients.size(); i++) {
            if (!clients.get(i).isM()) {
                ClientSort clientSort = new ClientSort();
                clientSort.setId(clients.get(i).getA());
                clientSort.setClientFirestoreId(clients.get(i).getC());
                clientSort.setName(clients.get(i).getD());
                clientSort.setPhoneNumber(clients.get(i).getE());
                // Last matching group wins; a client whose getB() matches no group keeps the
                // ClientSort defaults for group name and color.
                for (int j = 0; j < clientGroups.size(); j++) {
                    if (clients.get(i).getB() == clientGroups.get(j).getA()) {
                        clientSort.setGroupName(clientGroups.get(j).getB());
                        clientSort.setGroupColor(clientGroups.get(j).getC());
                    }
                }
                // Totals cover only notes whose getE() equals the client's getA() and whose getG()
                // is empty; each such note adds one appointment. The notes are rescanned for every
                // client, so cost is clients times notes.
                int income = 0;
                int tips = 0;
                int appointments = 0;
                long timestamp = 0;
                for (int k = 0; k < monthNotes.size(); k++) {
                    for (int l = 0; l < monthNotes.get(k).getNotes().size(); l++) {
                        if (monthNotes.get(k).getNotes().get(l).getE() == clients.get(i).getA()) {
                            if (monthNotes.get(k).getNotes().get(l).getG().length() == 0) {
                                income += monthNotes.get(k).getNotes().get(l).getL();
                                tips += monthNotes.get(k).getNotes().get(l).getM();
                                appointments++;
                                // timestamp keeps the largest getB() seen, starting from 0, so the
                                // last appointment is the latest one regardless of the order notes
                                // are stored in.
                                if (timestamp < monthNotes.get(k).getNotes().get(l).getB()) {
                                    timestamp = monthNotes.get(k).getNotes().get(l).getB();
                                }
                            }
                        }
                    }
                }
                clientSort.setIncome(income);
                clientSort.setTips(tips);
                clientSort.setAppointments(appointments);
                // A client with no qualifying note, or only notes with getB() of 0 or less, keeps
                // timestamp 0 and an empty lastAppointment string instead of a formatted date.
                if (timestamp > 0) {
                    clientSort.setTimestamp(timestamp);
                    clientSort.setLastAppointment(Utils.getDateFromTimestamp(timestamp));
                } else {
                    clientSort.setTimestamp(0);
                    clientSort.setLastAppointment("");
                }
                clientSortList.add(clientSort);
            }
        }
        return clientSortList;
    }

    public static List<String> getDayNotesEmptySeatsTimes(String selectedDate, List<MonthNotesMigrated> monthNotes, String selectedMonthId) {
        // Returns getC() of every note dated selectedDate inside the bucket whose getId() equals
        // selectedMonthId, whether or not the note has a client. Order follows the stored note
        // order and duplicate times are kept.
        List<String> noteTimes = new ArrayList<>();
        for (int i = 0; i < monthNotes.size(); i++) {
            // Other buckets are skipped even if they hold notes with the same date string, so the
            // month id must match the bucket holding that date.
            if (monthNotes.get(i).getId().equals(selectedMonthId)) {
                for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                    if (monthNotes.get(i).getNotes().get(k).getD().equals(selectedDate)) {
                        noteTimes.add(monthNotes.get(i).getNotes().get(k).getC());
                    }
                }
            }
        }
        return noteTimes;
    }

    public static Note getNoteClientAnotherMaster(int noteId, List<MonthNotesMigrated> monthNotes, String monthId, List<SaloonMasterClients> masters,
                                         List<ServiceMigrated> services, List<SelectedServiceMigrated> selectedServices, List<PhotoMigrated> photos) {
        // Finds the note with getA() equal to noteId in the bucket whose id equals monthId and
        // builds a Note from it. If no note matches, the blank Note is returned with no client,
        // photo or service lists set.
        Note note = new Note();

        // A matching note in any later bucket with the same id would overwrite the fields again,
        // because none of the loops stop at a hit.
        for (int i = 0; i < monthNotes.size(); i++) {
            if (monthNotes.get(i).getId().equals(monthId)) {
                for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                    if (monthNotes.get(i).getNotes().get(k).getA() == noteId) {
                        note.setId(monthNotes.get(i).getNotes().get(k).getA());
                        note.setTimestamp(monthNotes.get(i).getNotes().get(k).getB());
                        note.setTime(monthNotes.get(i).getNotes().get(k).getC());
                        note.setDate(monthNotes.get(i).getNotes().get(k).getD());
                        note.setClientId(monthNotes.get(i).getNotes().get(k).getE());
                        note.setMasterFirestoreId(monthNotes.get(i).getNotes().get(k).getG());
                        note.setServiceTime(monthNotes.get(i).getNotes().get(k).getI());
                        note.setComment(monthNotes.get(i).getNotes().get(k).getJ());
                        note.setPersonalEvent(monthNotes.get(i).getNotes().get(k).getK());
                        note.setIncome(monthNotes.get(i).getNotes().get(k).getL());
                        note.setTips(monthNotes.get(i).getNotes().get(k).getM());
                        note.setExpenses(monthNotes.get(i).getNotes().get(k).getN());
                        // The client comes from the master entry whose getMasterId() equals the
                        // note's getG(); the note's getE() then picks the client inside that
                        // master's list. A note whose getG() matches no master, or whose client is
                        // missing from that master, is returned with no client set.
                        for (int j = 0; j < masters.size(); j++) {
                            if (monthNotes.get(i).getNotes().get(k).getG().equals(masters.get(j).getMasterId())) {
                                String masterName = masters.get(j).getMasterName();
                                for (int l = 0; l < masters.get(j).getClients().size(); l++) {
                                    if (masters.get(j).getClients().get(l).getA() == monthNotes.get(i).getNotes().get(k).getE()) {
                                        Client client = new Client();
                                        client.setId(masters.get(j).getClients().get(l).getA());
                                        client.setGroupId(masters.get(j).getClients().get(l).getB());
                                        client.setFirestoreId(masters.get(j).getClients().get(l).getC());
                                        client.setName(masters.get(j).getClients().get(l).getD());
                                        client.setPhoneNumber(masters.get(j).getClients().get(l).getE());
                                        client.setComment(masters.get(j).getClients().get(l).getF());
                                        client.setInstagram(masters.get(j).getClients().get(l).getG());
                                        client.setFacebook(masters.get(j).getClients().get(l).getH());
                                        client.setTelegram(masters.get(j).getClients().get(l).getI());
                                        client.setDeleted(masters.get(j).getClients().get(l).isM());
                                        // Client photo paths follow the same rule as note photos:
                                        // a non-empty getJ() is a prefix combined with getK() and
                                        // getL() as tokens; otherwise getK() and getL() are used
                                        // directly as complete paths.
                                        if (masters.get(j).getClients().get(l).getJ().length() > 0) {
                                            String photoPath =  masters.get(j).getClients().get(l).getJ() + "?alt=media&token=" +
                                                    masters.get(j).getClients().get(l).getK();
                                            String thumbnailPath =  masters.get(j).getClients().get(l).getJ() + "?alt=media&token=" +
                                                    masters.get(j).getClients().get(l).getL();
                                            client.setPhotoPath(photoPath);
                                            client.setThumbnailPath(thumbnailPath);
                                        } else {
                                            client.setPhotoPath(masters.get(j).getClients().get(l).getK());
                                            client.setThumbnailPath(masters.get(j).getClients().get(l).getL());
                                        }
                                        client.setMasterName(masterName);
                                        client.setMasterId(monthNotes.get(i).getNotes().get(k).getG());
                                        // One ClientGroup object is reused across the group scan
                                        // and attached only on a match, so a client whose group id
                                        // is unknown keeps whatever group the Client constructor
                                        // sets.
                                        ClientGroup clientGroup = new ClientGroup();
                                        for (int m = 0; m < masters.get(j).getGroups().size(); m++) {
                                            if (masters.get(j).getClients().get(l).getB() == masters.get(j).getGroups().get(m).getA()) {
                                                clientGroup.setId(masters.get(j).getGroups().get(m).getA());
                                                clientGroup.setName(masters.get(j).getGroups().get(m).getB());
                                                clientGroup.setColor(masters.get(j).getGroups().get(m).getC());
                                                client.setClientGroup(clientGroup);
                                            }
                                        }
                                        note.setClient(client);
                                    }
                                }
                            }
                        }

                        // Photos are matched by getB() against noteId in the photos list passed
                        // in, not in the master entry, so the list given must hold the photos for
                        // this note. Paths are built with the same prefix-and-token rule as above.
                        List<Photo> photoList = new ArrayList<>();
                        for (int n = 0; n < photos.size(); n++) {
                            if (photos.get(n).getB() == noteId) {
                                Photo photo = new Photo();
                                photo.setId(photos.get(n).getA());
                                photo.setNoteId(photos.get(n).getB());
                                if (photos.get(n).getC().length() > 0) {
                                    String photoPath =  photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getD();
                                    String thumbnailPath =  photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getE();
                                    photo.setPhotoPath(photoPath);
                                    photo.setThumbnailPath(thumbnailPath);
                                } else {
                                    photo.setPhotoPath(photos.get(n).getD());
                                    photo.setThumbnailPath(photos.get(n).getE());
                                }
                                photoList.add(photo);
                            }
                        }
                        note.setPhotos(photoList);

                        // Each selected-service row with getC() equal to noteId is resolved to the
                        // service whose getA() equals its getB(). A row pointing at an unknown
                        // service adds nothing, two rows for the same service add it twice, and
                        // every added service is marked unselected.
                        List<Service> servicesList = new ArrayList<>();
                        for (int p = 0; p < selectedServices.size(); p++) {
                            if (selectedServices.get(p).getC() == noteId) {
                                for (int q = 0; q < services.size(); q++) {
                                    if (services.get(q).getA() == selectedServices.get(p).getB()) {
                                        Service service = new Service();
                                        service.setId(services.get(q).getA());
                                        service.setName(services.get(q).getB());
                                        service.setTime(services.get(q).getC());
                                        service.setPrice(services.get(q).getD());
                                        service.setSelected(false);
                                        servicesList.add(service);
                                    }
                                }
                            }
                        }
                        // Photos and services are set inside the match, which is why they stay
                        // unset on a Note whose id was not found.
                        note.setServices(servicesList);
                    }
                }
            }
        }
        return note;
    }

    public static SaloonNote getSaloonNoteClientAnotherMaster(int noteId, List<MonthNotesMigrated> monthNotes, String monthId,
                                                       List<SaloonMasterClients> clients, List<ServiceMigrated> services, List<SelectedServiceMigrated> selectedServices,
                                                       List<PhotoMigrated> photos) {
        // Same lookups and rules as getNoteClientAnotherMaster, but the result is a SaloonNote and
        // the client is stored as a SaloonClient through setSaloonClient. The master name comes
        // from the matched master entry, the master id from the note's getG().
        SaloonNote note = new SaloonNote();
        for (int i = 0; i < monthNotes.size(); i++) {
            if (monthNotes.get(i).getId().equals(monthId)) {
                for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                    if (monthNotes.get(i).getNotes().get(k).getA() == noteId) {
                        note.setId(monthNotes.get(i).getNotes().get(k).getA());
                        note.setTimestamp(monthNotes.get(i).getNotes().get(k).getB());
                        note.setTime(monthNotes.get(i).getNotes().get(k).getC());
                        note.setDate(monthNotes.get(i).getNotes().get(k).getD());
                        note.setClientId(monthNotes.get(i).getNotes().get(k).getE());
                        note.setMasterFirestoreId(monthNotes.get(i).getNotes().get(k).getG());
                        note.setServiceTime(monthNotes.get(i).getNotes().get(k).getI());
                        note.setComment(monthNotes.get(i).getNotes().get(k).getJ());
                        note.setPersonalEvent(monthNotes.get(i).getNotes().get(k).getK());
                        note.setIncome(monthNotes.get(i).getNotes().get(k).getL());
                        note.setTips(monthNotes.get(i).getNotes().get(k).getM());
                        note.setExpenses(monthNotes.get(i).getNotes().get(k).getN());
                        // A note with an empty getG() matches a master only if some master id is
                        // itself empty; otherwise no client is attached.
                        for (int j = 0; j < clients.size(); j++) {
                            if (monthNotes.get(i).getNotes().get(k).getG().equals(clients.get(j).getMasterId())) {
                                String masterName = clients.get(j).getMasterName();
                                for (int l = 0; l < clients.get(j).getClients().size(); l++) {
                                    if (clients.get(j).getClients().get(l).getA() == monthNotes.get(i).getNotes().get(k).getE()) {
                                        SaloonClient client = new SaloonClient();
                                        client.setId(clients.get(j).getClients().get(l).getA());
                                        client.setGroupId(clients.get(j).getClients().get(l).getB());
                                        client.setFirestoreId(clients.get(j).getClients().get(l).getC());
                                        client.setName(clients.get(j).getClients().get(l).getD());
                                        client.setPhoneNumber(clients.get(j).getClients().get(l).getE());
                                        client.setComment(clients.get(j).getClients().get(l).getF());
                                        client.setInstagram(clients.get(j).getClients().get(l).getG());
                                        client.setFacebook(clients.get(j).getClients().get(l).getH());
                                        client.setTelegram(clients.get(j).getClients().get(l).getI());
                                        client.setDeleted(clients.get(j).getClients().get(l).isM());
                                        if (clients.get(j).getClients().get(l).getJ().length() > 0) {
                                            String photoPath = clients.get(j).getClients().get(l).getJ() + "?alt=media&token=" +
                                                    clients.get(j).getClients().get(l).getK();
                                            String thumbnailPath = clients.get(j).getClients().get(l).getJ() + "?alt=media&token=" +
                                                    clients.get(j).getClients().get(l).getL();
                                            client.setPhotoPath(photoPath);
                                            client.setThumbnailPath(thumbnailPath);
                                        } else {
                                            client.setPhotoPath(clients.get(j).getClients().get(l).getK());
                                            client.setThumbnailPath(clients.get(j).getClients().get(l).getL());
                                        }
                                        client.setMasterName(masterName);
                                        client.setMasterId(monthNotes.get(i).getNotes().get(k).getG());
                                        ClientGroup clientGroup = new ClientGroup();
                                        for (int m = 0; m < clients.get(j).getGroups().size(); m++) {
                                            if (clients.get(j).getClients().get(l).getB() == clients.get(j).getGroups().get(m).getA()) {
                                                clientGroup.setId(clients.get(j).getGroups().get(m).getA());
                                                clientGroup.setName(clients.get(j).getGroups().get(m).getB());
                                                clientGroup.setColor(clients.get(j).getGroups().get(m).getC());
                                                client.setClientGroup(clientGroup);
                                            }
                                        }
                                        // Set once per matching client; with a duplicated client
                                        // id inside one master the last copy is kept.
                                        note.setSaloonClient(client);
                                    }
                                }
                            }
                        }

                        // Photo and service lists are built the same way as in
                        // getNoteClientAnotherMaster, from the flat lists passed in and keyed by
                        // noteId.
                        List<Photo> photoList = new ArrayList<>();
                        for (int n = 0; n < photos.size(); n++) {
                            if (photos.get(n).getB() == noteId) {
                                Photo photo = new Photo();
                                photo.setId(photos.get(n).getA());
                                photo.setNoteId(photos.get(n).getB());
                                if (photos.get(n).getC().length() > 0) {
                                    String photoPath = photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getD();
                                    String thumbnailPath = photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getE();
                                    photo.setPhotoPath(photoPath);
                                    photo.setThumbnailPath(thumbnailPath);
                                } else {
                                    photo.setPhotoPath(photos.get(n).getD());
                                    photo.setThumbnailPath(photos.get(n).getE());
                                }
                                photoList.add(photo);
                            }
                        }
                        note.setPhotos(photoList);

                        List<Service> servicesList = new ArrayList<>();
                        for (int p = 0; p < selectedServices.size(); p++) {
                            if (selectedServices.get(p).getC() == noteId) {
                                for (int q = 0; q < services.size(); q++) {
                                    if (services.get(q).getA() == selectedServices.get(p).getB()) {
                                        Service service = new Service();
                                        service.setId(services.get(q).getA());
                                        service.setName(services.get(q).getB());
                                        service.setTime(services.get(q).getC());
                                        service.setPrice(services.get(q).getD());
                                        service.setSelected(false);
                                        servicesList.add(service);
                                    }
                                }
                            }
                        }
                        note.setServices(servicesList);
                    }
                }
            }
        }
        return note;
    }

    public static SaloonNote getSaloonNoteClient(int noteId, List<MonthNotesMigrated> monthNotes, String monthId, List<ClientMigrated> clients,
                                List<ClientGroupMigrated> clientGroups, List<ServiceMigrated> services, List<SelectedServiceMigrated> selectedServices,
                                List<PhotoMigrated> photos, String retrievedMasterName, String retrievedMasterId) {
        // Builds a SaloonNote whose client comes from the caller's own clients and groups rather
        // than from a master list. The note itself is located by monthId and noteId exactly as in
        // the other note builders.
        SaloonNote note = new SaloonNote();
        for (int i = 0; i < monthNotes.size(); i++) {
            if (monthNotes.get(i).getId().equals(monthId)) {
                for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                    if (monthNotes.get(i).getNotes().get(k).getA() == noteId) {
                        note.setId(monthNotes.get(i).getNotes().get(k).getA());
                        note.setTimestamp(monthNotes.get(i).getNotes().get(k).getB());
                        note.setTime(monthNotes.get(i).getNotes().get(k).getC());
                        note.setDate(monthNotes.get(i).getNotes().get(k).getD());
                        note.setClientId(monthNotes.get(i).getNotes().get(k).getE());
                        note.setMasterFirestoreId(monthNotes.get(i).getNotes().get(k).getG());
                        note.setServiceTime(monthNotes.get(i).getNotes().get(k).getI());
                        note.setComment(monthNotes.get(i).getNotes().get(k).getJ());
                        note.setPersonalEvent(monthNotes.get(i).getNotes().get(k).getK());
                        note.setIncome(monthNotes.get(i).getNotes().get(k).getL());
                        note.setTips(monthNotes.get(i).getNotes().get(k).getM());
                        note.setExpenses(monthNotes.get(i).getNotes().get(k).getN());
                        // Clients are matched by getA() against the note's getE() without looking
                        // at getG(), so notes with and without text in getG() both get a local
                        // client.
                        for (int j = 0; j < clients.size(); j++) {
                            if (clients.get(j).getA() == monthNotes.get(i).getNotes().get(k).getE()) {
                                SaloonClient client = new SaloonClient();
                                client.setId(clients.get(j).getA());
                                client.setGroupId(clients.get(j).getB());
                                client.setFirestoreId(clients.get(j).getC());
                                client.setName(clients.get(j).getD());
                                client.setPhoneNumber(clients.get(j).getE());
                                client.setComment(clients.get(j).getF());
                                client.setInstagram(clients.get(j).getG());
                                client.setFacebook(clients.get(j).getH());
                                client.setTelegram(clients.get(j).getI());
                                client.setDeleted(clients.get(j).isM());
                                if (clients.get(j).getJ().length() > 0) {
                                    String photoPath =  clients.get(j).getJ() + "?alt=media&token=" + clients.get(j).getK();
                                    String thumbnailPath =  clients.get(j).getJ() + "?alt=media&token=" + clients.get(j).getL();
                                    client.setPhotoPath(photoPath);
                                    client.setThumbnailPath(thumbnailPath);
                                } else {
                                    client.setPhotoPath(clients.get(j).getK());
                                    client.setThumbnailPath(clients.get(j).getL());
                                }
                                client.setMasterName(retrievedMasterName);
                                // The master id depends on the note: text in getG() gives
                                // retrievedMasterId, an empty getG() gives an empty id, although
                                // the name is set from retrievedMasterName in both cases.
                                if (monthNotes.get(i).getNotes().get(k).getG().length() > 0) {
                                    client.setMasterId(retrievedMasterId);
                                } else {
                                    client.setMasterId("");
                                }
                                // As in the other builders, the group is attached only when a
                                // group matches.
                                ClientGroup clientGroup = new ClientGroup();
                                for (int m = 0; m < clientGroups.size(); m++) {
                                    if (clients.get(j).getB() == clientGroups.get(m).getA()) {
                                        clientGroup.setId(clientGroups.get(m).getA());
                                        clientGroup.setName(clientGroups.get(m).getB());
                                        clientGroup.setColor(clientGroups.get(m).getC());
                                        client.setClientGroup(clientGroup);
                                    }
                                }
                                note.setSaloonClient(client);
                            }
                        }

                        // Photos and services come from the flat lists keyed by noteId, with the
                        // same path and resolution rules as the other note builders.
                        List<Photo> photoList = new ArrayList<>();
                        for (int n = 0; n < photos.size(); n++) {
                            if (photos.get(n).getB() == noteId) {
                                Photo photo = new Photo();
                                photo.setId(photos.get(n).getA());
                                photo.setNoteId(photos.get(n).getB());
                                if (photos.get(n).getC().length() > 0) {
                                    String photoPath = photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getD();
                                    String thumbnailPath = photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getE();
                                    photo.setPhotoPath(photoPath);
                                    photo.setThumbnailPath(thumbnailPath);
                                } else {
                                    photo.setPhotoPath(photos.get(n).getD());
                                    photo.setThumbnailPath(photos.get(n).getE());
                                }
                                photoList.add(photo);
                            }
                        }
                        note.setPhotos(photoList);

                        List<Service> servicesList = new ArrayList<>();
                        for (int p = 0; p < selectedServices.size(); p++) {
                            if (selectedServices.get(p).getC() == noteId) {
                                for (int q = 0; q < services.size(); q++) {
                                    if (services.get(q).getA() == selectedServices.get(p).getB()) {
                                        Service service = new Service();
                                        service.setId(services.get(q).getA());
                                        service.setName(services.get(q).getB());
                                        service.setTime(services.get(q).getC());
                                        service.setPrice(services.get(q).getD());
                                        service.setSelected(false);
                                        servicesList.add(service);
                                    }
                                }
                            }
                        }
                        note.setServices(servicesList);
                    }
                }
            }
        }
        return note;
    }

    public static Note getNoteClient(int noteId, List<MonthNotesMigrated> monthNotes, String monthId, List<ClientMigrated> clients,
                                List<ClientGroupMigrated> clientGroups, List<ServiceMigrated> services, List<SelectedServiceMigrated> selectedServices,
                                List<PhotoMigrated> photos, Context context) {
        // Builds a Note for the single-master view. A note with an empty getG() gets its client
        // from the local list; one with text in getG() gets a placeholder client whose name and
        // group names come from string resources, so context is read only on that branch.
        Note note = new Note();
        for (int i = 0; i < monthNotes.size(); i++) {
            if (monthNotes.get(i).getId().equals(monthId)) {
                for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                    if (monthNotes.get(i).getNotes().get(k).getA() == noteId) {
                        note.setId(monthNotes.get(i).getNotes().get(k).getA());
                        note.setTimestamp(monthNotes.get(i).getNotes().get(k).getB());
                        note.setTime(monthNotes.get(i).getNotes().get(k).getC());
                        note.setDate(monthNotes.get(i).getNotes().get(k).getD());
                        note.setClientId(monthNotes.get(i).getNotes().get(k).getE());
                        note.setMasterFirestoreId(monthNotes.get(i).getNotes().get(k).getG());
                        note.setServiceTime(monthNotes.get(i).getNotes().get(k).getI());
                        note.setComment(monthNotes.get(i).getNotes().get(k).getJ());
                        note.setPersonalEvent(monthNotes.get(i).getNotes().get(k).getK());
                        note.setIncome(monthNotes.get(i).getNotes().get(k).getL());
                        note.setTips(monthNotes.get(i).getNotes().get(k).getM());
                        note.setExpenses(monthNotes.get(i).getNotes().get(k).getN());
                        // On this branch a note whose getE() matches no local client is returned
                        // without a client.
                        if (monthNotes.get(i).getNotes().get(k).getG().length() == 0) {
                            for (int j = 0; j < clients.size(); j++) {
                                if (clients.get(j).getA() == monthNotes.get(i).getNotes().get(k).getE()) {
                                    Client client = new Client();
                                    client.setId(clients.get(j).getA());
                                    client.setGroupId(clients.get(j).getB());
                                    client.setFirestoreId(clients.get(j).getC());
                                    client.setName(clients.get(j).getD());
                                    client.setPhoneNumber(clients.get(j).getE());
                                    client.setComment(clients.get(j).getF());
                                    client.setInstagram(clients.get(j).getG());
                                    client.setFacebook(clients.get(j).getH());
                                    client.setTelegram(clients.get(j).getI());
                                    client.setDeleted(clients.get(j).isM());
                                    if (clients.get(j).getJ().length() > 0) {
                                        String photoPath =  clients.get(j).getJ() + "?alt=media&token=" + clients.get(j).getK();
                                        String thumbnailPath =  clients.get(j).getJ() + "?alt=media&token=" + clients.get(j).getL();
                                        client.setPhotoPath(photoPath);
                                        client.setThumbnailPath(thumbnailPath);
                                    } else {
                                        client.setPhotoPath(clients.get(j).getK());
                                        client.setThumbnailPath(clients.get(j).getL());
                                    }
                                    client.setMasterId("");
                                    client.setMasterName("");
                                    ClientGroup clientGroup = new ClientGroup();
                                    for (int m = 0; m < clientGroups.size(); m++) {
                                        if (clients.get(j).getB() == clientGroups.get(m).getA()) {
                                            clientGroup.setId(clientGroups.get(m).getA());
                                            clientGroup.setName(clientGroups.get(m).getB());
                                            clientGroup.setColor(clientGroups.get(m).getC());
                                            client.setClientGroup(clientGroup);
                                        }
                                    }
                                    note.setClient(client);
                                }
                            }
                        } else {
                            // Placeholder client: keeps the note's getE() as id, uses group id 1
                            // and color 0, empty contact and photo fields, and stores getG() as
                            // its master id.
                            Client client = new Client();
                            client.setId(monthNotes.get(i).getNotes().get(k).getE());
                            // Group id 1 here and on the ClientGroup below are set together, so
                            // the client's group id and its attached group agree.
                            client.setGroupId(1);
                            client.setFirestoreId("");
                            client.setName(context.getString(R.string.client_name_unknown));
                            client.setPhoneNumber("");
                            client.setComment("");
                            client.setInstagram("");
                            client.setFacebook("");
                            client.setTelegram("");
                            client.setDeleted(false);
                            client.setPhotoPath("");
                            client.setThumbnailPath("");
                            client.setMasterId(monthNotes.get(i).getNotes().get(k).getG());
                            client.setMasterName("");
                            ClientGroup clientGroup = new ClientGroup();
                            clientGroup.setId(1);
                            clientGroup.setName(context.getString(R.string.group_name_unknown));
                            clientGroup.setColor(0);
                            client.setClientGroup(clientGroup);
                            note.setClient(client);
                        }
                        // Photos and services are filled for both branches, so a placeholder
                        // client still shows the note's photos and services.
                        List<Photo> photoList = new ArrayList<>();
                        for (int n = 0; n < photos.size(); n++) {
                            if (photos.get(n).getB() == noteId) {
                                Photo photo = new Photo();
                                photo.setId(photos.get(n).getA());
                                photo.setNoteId(photos.get(n).getB());
                                if (photos.get(n).getC().length() > 0) {
                                    String photoPath = photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getD();
                                    String thumbnailPath = photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getE();
                                    photo.setPhotoPath(photoPath);
                                    photo.setThumbnailPath(thumbnailPath);
                                } else {
                                    photo.setPhotoPath(photos.get(n).getD());
                                    photo.setThumbnailPath(photos.get(n).getE());
                                }
                                photoList.add(photo);
                            }
                        }
                        note.setPhotos(photoList);
                        List<Service> servicesList = new ArrayList<>();
                        for (int p = 0; p < selectedServices.size(); p++) {
                            if (selectedServices.get(p).getC() == noteId) {
                                for (int q = 0; q < services.size(); q++) {
                                    if (services.get(q).getA() == selectedServices.get(p).getB()) {
                                        Service service = new Service();
                                        service.setId(services.get(q).getA());
                                        service.setName(services.get(q).getB());
                                        service.setTime(services.get(q).getC());
                                        service.setPrice(services.get(q).getD());
                                        service.setSelected(false);
                                        servicesList.add(service);
                                    }
                                }
                            }
                        }
                        note.setServices(servicesList);
                    }
                }
            }
        }
        return note;
    }

    public static Note getNoteEmpty(int id, List<MonthNotesMigrated> monthNotes, String monthYear) {
        // Copies only the scalar note fields for the note whose getA() equals id in the monthYear
        // bucket; no client, photos or services are set. A missing note returns a blank Note.
        Note note = new Note();
        for (int i = 0; i < monthNotes.size(); i++) {
            if (monthNotes.get(i).getId().equals(monthYear)) {
                for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                    if (monthNotes.get(i).getNotes().get(k).getA() == id) {
                        note.setId(monthNotes.get(i).getNotes().get(k).getA());
                        note.setTimestamp(monthNotes.get(i).getNotes().get(k).getB());
                        note.setTime(monthNotes.get(i).getNotes().get(k).getC());
                        note.setDate(monthNotes.get(i).getNotes().get(k).getD());
                        note.setClientId(monthNotes.get(i).getNotes().get(k).getE());
                        // getG() is not copied here, so the master id of the returned Note stays
                        // at its default.
                        note.setServiceTime(monthNotes.get(i).getNotes().get(k).getI());
                        note.setComment(monthNotes.get(i).getNotes().get(k).getJ());
                        note.setPersonalEvent(monthNotes.get(i).getNotes().get(k).getK());
                        note.setIncome(monthNotes.get(i).getNotes().get(k).getL());
                        note.setTips(monthNotes.get(i).getNotes().get(k).getM());
                        note.setExpenses(monthNotes.get(i).getNotes().get(k).getN());
                    }
                }
            }
        }
        return note;
    }

    public static String getNextNoteTimeThisDay(List<MonthNotesMigrated> monthNotes, String monthYear, String selectedDate, int startTime, int priorNoteLength) {
        // Finds the latest start among notes on selectedDate in the monthYear bucket, as minutes
        // since midnight, and proposes the next slot from it. timeInt starting at 0 also serves as
        // the marker for no note found.
        int timeInt = 0;
        for (int i = 0; i < monthNotes.size(); i++) {
            if (monthNotes.get(i).getId().equals(monthYear)) {
                for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                    if (monthNotes.get(i).getNotes().get(k).getD().equals(selectedDate)) {
                        String timeTemp = monthNotes.get(i).getNotes().get(k).getC();
                        // Notes with an empty time are skipped; any other time must be at least
                        // five characters with digits at positions 0-1 and 3-4, or parseInt or
                        // substring throws.
                        if (timeTemp.length() > 0) {
                            // For 14:30, 14 * 60 + 30 gives 870.
                            int minutes = Integer.parseInt(timeTemp.substring(0, 2)) * 60;
                            minutes += Integer.parseInt(timeTemp.substring(3, 5));
                            if (minutes > timeInt) {
                                timeInt = minutes;
                            }
                        }
                    }
                }
            }
        }
        String time;
        // With a latest time of 870 and priorNoteLength 60, temp is 930 and the result is 15:30. A
        // day with no timed notes, or whose latest note is 00:00, leaves timeInt at 0 and takes
        // the startTime branch.
        if (timeInt > 0) {
            int temp = timeInt + priorNoteLength;
            // The cap at 1439 keeps the proposal at 23:59 instead of rolling past midnight: 23:30
            // is 1410, plus 90 is 1500, capped to 1439.
            if (temp > 1439) {
                temp = 1439;
            }
            int h = temp / 60;
            int min = temp % 60;
            time = String.format("%02d", h) + ":" + String.format("%02d", min);
        } else {
            // startTime is taken as minutes since midnight, so 540 gives 09:00; it is not capped,
            // so a value of 1440 or more gives an hour of 24 or more.
            int h = startTime / 60;
            int min = startTime % 60;
            time = String.format("%02d", h) + ":" + String.format("%02d", min);
        }
        return time;
    }

    public static List<WaitingClient> getWaitingList(List<QueueMigrated> waitingClients, List<ClientMigrated> clients, List<ClientGroupMigrated> clientGroups) {
        // Produces one WaitingClient per queue entry, in queue order, including entries whose
        // client id matches no client; those keep default name, firestore id and group fields.
        List<WaitingClient> waitingClientList = new ArrayList<>();
        for (int i = 0; i < waitingClients.size(); i++) {
            WaitingClient waitingClient = new WaitingClient();
            waitingClient.setId(waitingClients.get(i).getA());
            waitingClient.setClientId(waitingClients.get(i).getB());
            waitingClient.setComment(waitingClients.get(i).getC());
            for (int j = 0; j < clients.size(); j++) {
                // The queue's getB() is matched against each client's getA(), then the client's
                // getB() against each group's getA(); later matches overwrite earlier ones.
                if (clients.get(j).getA() == waitingClients.get(i).getB()) {
                    waitingClient.setClientFirestoreId(clients.get(j).getC());
                    waitingClient.setClientName(clients.get(j).getD());
                    for (int k = 0; k < clientGroups.size(); k++) {
                        if (clients.get(j).getB() == clientGroups.get(k).getA()) {
                            waitingClient.setGroupName(clientGroups.get(k).getB());
                            waitingClient.setGroupColor(clientGroups.get(k).getC());
                        }
                    }
                }
            }
            waitingClientList.add(waitingClient);
        }
        return waitingClientList;
    }

    public static List<SaloonComment> getSaloonCommentsHistory(int clientId, String masterId, List<SaloonMasterNotes> masterNotes) {
        // Collects non-empty comments from getJ() for clientId across all masters, each tagged
        // with the name of the master whose entry held the note and with its getB() as timestamp
        // and formatted date.
        List<SaloonComment> comments = new ArrayList<>();
        for (int i = 0; i < masterNotes.size(); i++) {
            String master = masterNotes.get(i).getMasterId();
            String masterName = masterNotes.get(i).getMasterName();
            // Inside the entry for masterId, notes count only if their getG() is empty.
            if (master.equals(masterId)) {
                for (int k = 0; k < masterNotes.get(i).getMonthNotes().size(); k++) {
                    for (int l = 0; l < masterNotes.get(i).getMonthNotes().get(k).getNotes().size(); l++) {
                        if (masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getE() == clientId) {
                            if (masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getG().length() == 0) {
                                if (masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getJ().length() > 0) {
                                    SaloonComment comment = new SaloonComment();
                                    comment.setDate(Utils.getDateFromTimestamp(masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getB()));
                                    comment.setComment(masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getJ());
                                    comment.setMasterName(masterName);
                                    comment.setTimestamp(masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getB());
                                    comments.add(comment);
                                }
                            }
                        }
                    }
                }
            } else {
                // Inside any other master's entry, notes count only if their getG() equals
                // masterId, so a note stored under another master but marked with masterId is
                // still part of this history.
                for (int k = 0; k < masterNotes.get(i).getMonthNotes().size(); k++) {
                    for (int l = 0; l < masterNotes.get(i).getMonthNotes().get(k).getNotes().size(); l++) {
                        if (masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getE() == clientId) {
                            if (masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getG().equals(masterId)) {
                                if (masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getJ().length() > 0) {
                                    SaloonComment comment = new SaloonComment();
                                    comment.setDate(Utils.getDateFromTimestamp(masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getB()));
                                    comment.setComment(masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getJ());
                                    comment.setMasterName(masterName);
                                    comment.setTimestamp(masterNotes.get(i).getMonthNotes().get(k).getNotes().get(l).getB());
                                    comments.add(comment);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Sorted newest first by timestamp; Long.compare avoids the overflow that subtracting two
        // longs and casting to int could cause, and List.sort is stable, so equal timestamps keep
        // their collection order.
        comments.sort(new Comparator<SaloonComment>() {
            @Override
            public int compare(SaloonComment o1, SaloonComment o2) {
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });
        return comments;
    }

    public static List<Comment> getCommentsHistory(int clientId, List<MonthNotesMigrated> monthNotes) {
        // Produces the comment history of one client from a single set of month buckets, keeping
        // notes for clientId with an empty getG() and a non-empty getJ(). Output is oldest first,
        // the reverse of getSaloonCommentsHistory.
        List<Comment> comments = new ArrayList<>();
        // A separate list is sorted, so the caller's month buckets keep their stored order.
        List<NoteMigrated> notes = new ArrayList<>();
        for (int i = 0; i < monthNotes.size(); i++) {
            notes.addAll(monthNotes.get(i).getNotes());
        }
        // Ascending by getB(); List.sort is stable, so notes with equal getB() keep their bucket
        // order.
        notes.sort(new Comparator<NoteMigrated>() {
            @Override
            public int compare(NoteMigrated o1, NoteMigrated o2) {
                return Long.compare(o1.getB(), o2.getB());
            }
        });
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getE() == clientId) {
                if (notes.get(i).getG().length() == 0) {
                    if (notes.get(i).getJ().length() > 0) {
                        Comment comment = new Comment();
                        comment.setDate(Utils.getDateFromTimestamp(notes.get(i).getB()));
                        comment.setComment(notes.get(i).getJ());
                        comments.add(comment);
                    }
                }
            }
        }
        return comments;
    }

    public static List<SaloonAppointment> getSaloonAppointmentsHistory(int clientId, String masterId, List<SaloonMasterNotes> masterNotes, List<SaloonMasterServices> masterServices, List<SaloonMasterPhotos> masterPhotos) {
        // Builds appointment rows for clientId with the same two-branch note filter as
        // getSaloonCommentsHistory, but without requiring a comment. Rows come in master, month
        // and note order; this method applies no sort.
        List<SaloonAppointment> appointments = new ArrayList<>();
        for (int m = 0; m < masterNotes.size(); m++) {
            String master = masterNotes.get(m).getMasterId();
            String masterName = masterNotes.get(m).getMasterName();
            // For the entry of masterId, notes count only if their getG() is empty; each row
            // records that master's id and name and the bucket id as monthYear.
            if (master.equals(masterId)) {
                for (int i = 0; i < masterNotes.get(m).getMonthNotes().size(); i++) {

                    for (int k = 0; k < masterNotes.get(m).getMonthNotes().get(i).getNotes().size(); k++) {
                        if (masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getE() == clientId) {
                            if (masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getG().length() == 0) {
                                SaloonAppointment appointment = new SaloonAppointment();
                                appointment.setNoteId(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getA());
                                appointment.setTimestamp(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getB());
                                appointment.setTime(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getC());
                                appointment.setComment(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getJ());
                                appointment.setPersonalEvent(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getK());
                                appointment.setIncome(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getL());
                                appointment.setTips(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getM());
                                appointment.setExpenses(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getN());
                                appointment.setMasterId(master);
                                appointment.setMasterName(masterName);
                                appointment.setMonthYear(masterNotes.get(m).getMonthNotes().get(i).getId());
                                // Photos are taken only from the photo list of the master whose
                                // entry holds the note (master, not masterId), matched by note id,
                                // so a note id that also exists under another master does not pull
                                // in that master's photos.
                                List<Photo> photos = new ArrayList<>();
                                for (int n = 0; n < masterPhotos.size(); n++) {
                                    if (master.equals(masterPhotos.get(n).getMasterId())) {
                                        for (int p = 0; p < masterPhotos.get(n).getPhotos().size(); p++) {
                                            if (masterPhotos.get(n).getPhotos().get(p).getB() == masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getA()) {
                                                Photo photo = new Photo();
                                                photo.setId(masterPhotos.get(n).getPhotos().get(p).getA());
                                                photo.setNoteId(masterPhotos.get(n).getPhotos().get(p).getB());
                                                if (masterPhotos.get(n).getPhotos().get(p).getC().length() > 0) {
                                                    String photoPath = masterPhotos.get(n).getPhotos().get(p).getC() + "?alt=media&token=" + masterPhotos.get(n).getPhotos().get(p).getD();
                                                    String thumbnailPath = masterPhotos.get(n).getPhotos().get(p).getC() + "?alt=media&token=" + masterPhotos.get(n).getPhotos().get(p).getE();
                                                    photo.setPhotoPath(photoPath);
                                                    photo.setThumbnailPath(thumbnailPath);
                                                } else {
                                                    photo.setPhotoPath(masterPhotos.get(n).getPhotos().get(p).getD());
                                                    photo.setThumbnailPath(masterPhotos.get(n).getPhotos().get(p).getE());
                                                }
                                                photos.add(photo);
                                            }
                                        }
                                    }
                                }

                                // Services resolve in two steps within that same master's data:
                                // selected rows whose getC() equals the note id, then the service
                                // whose getA() equals the row's getB(). Rows pointing at missing
                                // services are skipped.
                                List<Service> services = new ArrayList<>();
                                for (int q = 0; q < masterServices.size(); q++) {
                                    if (master.equals(masterServices.get(q).getMasterId())) {
                                        for (int r = 0; r < masterServices.get(q).getSelectedServices().size(); r++) {
                                            if (masterServices.get(q).getSelectedServices().get(r).getC() == masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getA()) {
                                                for (int s = 0; s < masterServices.get(q).getServices().size(); s++) {
                                                    if (masterServices.get(q).getServices().get(s).getA() == masterServices.get(q).getSelectedServices().get(r).getB()) {
                                                        Service service = new Service();
                                                        service.setId(masterServices.get(q).getServices().get(s).getA());
                                                        service.setName(masterServices.get(q).getServices().get(s).getB());
                                                        service.setTime(masterServices.get(q).getServices().get(s).getC());
                                                        service.setPrice(masterServices.get(q).getServices().get(s).getD());
                                                        service.setSelected(false);
                                                        services.add(service);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Photos and services are attached even when empty, so every row
                                // carries non-null lists.
                                appointment.setPhotos(photos);
                                appointment.setServices(services);
                                appointments.add(appointment);
                            }
                        }
                    }
                }
            } else {
                // Other masters' entries contribute only notes whose getG() equals masterId; these
                // rows carry that other master's id and name and use its photos and services.
                for (int i = 0; i < masterNotes.get(m).getMonthNotes().size(); i++) {
                    for (int k = 0; k < masterNotes.get(m).getMonthNotes().get(i).getNotes().size(); k++) {
                        if (masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getE() == clientId) {
                            if (masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getG().equals(masterId)) {
                                SaloonAppointment appointment = new SaloonAppointment();
                                appointment.setNoteId(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getA());
                                appointment.setTimestamp(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getB());
                                appointment.setTime(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getC());
                                appointment.setComment(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getJ());
                                appointment.setPersonalEvent(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getK());
                                appointment.setIncome(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getL());
                                appointment.setTips(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getM());
                                appointment.setExpenses(masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getN());
                                appointment.setMasterId(master);
                                appointment.setMasterName(masterName);
                                appointment.setMonthYear(masterNotes.get(m).getMonthNotes().get(i).getId());
                                List<Photo> photos = new ArrayList<>();
                                for (int n = 0; n < masterPhotos.size(); n++) {
                                    if (master.equals(masterPhotos.get(n).getMasterId())) {
                                        for (int p = 0; p < masterPhotos.get(n).getPhotos().size(); p++) {
                                            if (masterPhotos.get(n).getPhotos().get(p).getB() == masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getA()) {
                                                Photo photo = new Photo();
                                                photo.setId(masterPhotos.get(n).getPhotos().get(p).getA());
                                                photo.setNoteId(masterPhotos.get(n).getPhotos().get(p).getB());
                                                if (masterPhotos.get(n).getPhotos().get(p).getC().length() > 0) {
                                                    String photoPath = masterPhotos.get(n).getPhotos().get(p).getC() + "?alt=media&token=" + masterPhotos.get(n).getPhotos().get(p).getD();
                                                    String thumbnailPath = masterPhotos.get(n).getPhotos().get(p).getC() + "?alt=media&token=" + masterPhotos.get(n).getPhotos().get(p).getE();
                                                    photo.setPhotoPath(photoPath);
                                                    photo.setThumbnailPath(thumbnailPath);
                                                } else {
                                                    photo.setPhotoPath(masterPhotos.get(n).getPhotos().get(p).getD());
                                                    photo.setThumbnailPath(masterPhotos.get(n).getPhotos().get(p).getE());
                                                }
                                                photos.add(photo);
                                            }
                                        }
                                    }
                                }

                                List<Service> services = new ArrayList<>();
                                for (int q = 0; q < masterServices.size(); q++) {
                                    if (master.equals(masterServices.get(q).getMasterId())) {
                                        for (int r = 0; r < masterServices.get(q).getSelectedServices().size(); r++) {
                                            if (masterServices.get(q).getSelectedServices().get(r).getC() == masterNotes.get(m).getMonthNotes().get(i).getNotes().get(k).getA()) {
                                                for (int s = 0; s < masterServices.get(q).getServices().size(); s++) {
                                                    if (masterServices.get(q).getServices().get(s).getA() == masterServices.get(q).getSelectedServices().get(r).getB()) {
                                                        Service service = new Service();
                                                        service.setId(masterServices.get(q).getServices().get(s).getA());
                                                        service.setName(masterServices.get(q).getServices().get(s).getB());
                                                        service.setTime(masterServices.get(q).getServices().get(s).getC());
                                                        service.setPrice(masterServices.get(q).getServices().get(s).getD());
                                                        service.setSelected(false);
                                                        services.add(service);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                appointment.setPhotos(photos);
                                appointment.setServices(services);
                                appointments.add(appointment);
                            }
                        }
                    }
                }
            }
        }
        return appointments;
    }

    public static List<Appointment> getAppointmentsHistory(int clientId, List<MonthNotesMigrated> monthNotes, List<PhotoMigrated> photos, List<SelectedServiceMigrated> selectedServices, List<ServiceMigrated> services) {
        // Single-master appointment rows for clientId, in bucket and note order, with photos and
        // services attached from the flat lists by the note's getA().
        List<Appointment> appointments = new ArrayList<>();
        for (int i = 0; i < monthNotes.size(); i++) {
            for (int k = 0; k < monthNotes.get(i).getNotes().size(); k++) {
                if (monthNotes.get(i).getNotes().get(k).getE() == clientId) {
                    // Notes with text in getG() are excluded, so only the local client's own
                    // appointments appear.
                    if (monthNotes.get(i).getNotes().get(k).getG().length() == 0) {
                        Appointment appointment = new Appointment();
                        appointment.setNoteId(monthNotes.get(i).getNotes().get(k).getA());
                        appointment.setTimestamp(monthNotes.get(i).getNotes().get(k).getB());
                        appointment.setTime(monthNotes.get(i).getNotes().get(k).getC());
                        appointment.setComment(monthNotes.get(i).getNotes().get(k).getJ());
                        appointment.setPersonalEvent(monthNotes.get(i).getNotes().get(k).getK());
                        appointment.setIncome(monthNotes.get(i).getNotes().get(k).getL());
                        appointment.setTips(monthNotes.get(i).getNotes().get(k).getM());
                        appointment.setExpenses(monthNotes.get(i).getNotes().get(k).getN());
                        // The filter above admits only an empty getG(), so masterFirestoreId is
                        // set to an empty string on every row.
                        appointment.setMasterFirestoreId(monthNotes.get(i).getNotes().get(k).getG());
                        appointment.setMonthYear(monthNotes.get(i).getId());
                        List<Photo> photoList = new ArrayList<>();
                        for (int n = 0; n < photos.size(); n++) {
                            if (photos.get(n).getB() == monthNotes.get(i).getNotes().get(k).getA()) {
                                Photo photo = new Photo();
                                photo.setId(photos.get(n).getA());
                                photo.setNoteId(photos.get(n).getB());
                                if (photos.get(n).getC().length() > 0) {
                                    String photoPath =  photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getD();
                                    String thumbnailPath =  photos.get(n).getC() + "?alt=media&token=" + photos.get(n).getE();
                                    photo.setPhotoPath(photoPath);
                                    photo.setThumbnailPath(thumbnailPath);
                                } else {
                                    photo.setPhotoPath(photos.get(n).getD());
                                    photo.setThumbnailPath(photos.get(n).getE());
                                }
                                photoList.add(photo);
                            }
                        }

                        List<Service> servicesList = new ArrayList<>();
                        for (int m = 0; m < selectedServices.size(); m++) {
                            if (selectedServices.get(m).getC() == monthNotes.get(i).getNotes().get(k).getA()) {
                                for (int p = 0; p < services.size(); p++) {
                                    if (services.get(p).getA() == selectedServices.get(m).getB()) {
                                        Service service = new Service();
                                        service.setId(services.get(p).getA());
                                        service.setName(services.get(p).getB());
                                        service.setTime(services.get(p).getC());
                                        service.setPrice(services.get(p).getD());
                                        service.setSelected(false);
                                        servicesList.add(service);
                                    }
                                }
                            }
                        }

                        appointment.setPhotos(photoList);
                        appointment.setServices(servicesList);
                        appointments.add(appointment);
                    }
                }
            }
        }
        return appointments;
    }

    public static List<ClientGroup> getClientGroups(List<ClientGroupMigrated> list) {
        // Straight conversion, one ClientGroup per entry in input order, with no de-duplication.
        List<ClientGroup> clientGroups = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ClientGroup clientGroup = new ClientGroup();
            clientGroup.setId(list.get(i).getA());
            clientGroup.setName(list.get(i).getB());
            clientGroup.setColor(list.get(i).getC());
            clientGroups.add(clientGroup);
        }
        return clientGroups;
    }

    public static SaloonClient getSaloonClient(int clientId, String masterId, List<SaloonMasterClients> clients) {
        // Looks up clientId inside the entry whose getMasterId() equals masterId and copies the
        // client with that master's id and name. A miss returns this blank SaloonClient.
        SaloonClient client = new SaloonClient();
        for (int i = 0; i < clients.size(); i++) {
            if (clients.get(i).getMasterId().equals(masterId)) {
                for (int k = 0; k < clients.get(i).getClients().size(); k++) {
                    if (clients.get(i).getClients().get(k).getA() == clientId) {
                        client.setId(clients.get(i).getClients().get(k).getA());
                        client.setGroupId(clients.get(i).getClients().get(k).getB());
                        client.setFirestoreId(clients.get(i).getClients().get(k).getC());
                        client.setName(clients.get(i).getClients().get(k).getD());
                        client.setPhoneNumber(clients.get(i).getClients().get(k).getE());
                        client.setComment(clients.get(i).getClients().get(k).getF());
                        client.setInstagram(clients.get(i).getClients().get(k).getG());
                        client.setFacebook(clients.get(i).getClients().get(k).getH());
                        client.setTelegram(clients.get(i).getClients().get(k).getI());
                        client.setMasterId(clients.get(i).getMasterId());
                        client.setMasterName(clients.get(i).getMasterName());
                        client.setDeleted(clients.get(i).getClients().get(k).isM());
                        if (clients.get(i).getClients().get(k).getJ().length() > 0) {
                            String photoPath =  clients.get(i).getClients().get(k).getJ() + "?alt=media&token=" +
                                    clients.get(i).getClients().get(k).getK();
                            String thumbnailPath =  clients.get(i).getClients().get(k).getJ() + "?alt=media&token=" +
                                    clients.get(i).getClients().get(k).getL();
                            client.setPhotoPath(photoPath);
                            client.setThumbnailPath(thumbnailPath);
                        } else {
                            client.setPhotoPath(clients.get(i).getClients().get(k).getK());
                            client.setThumbnailPath(clients.get(i).getClients().get(k).getL());
                        }
                        // Unlike the note builders, the group is attached after the scan whether
                        // or not it matched, so a found client always has a non-null, possibly
                        // blank, ClientGroup.
                        ClientGroup clientGroup = new ClientGroup();
                        for (int m = 0; m < clients.get(i).getGroups().size(); m++) {
                            if (clients.get(i).getClients().get(k).getB() == clients.get(i).getGroups().get(m).getA()) {
                                clientGroup.setId(clients.get(i).getGroups().get(m).getA());
                                clientGroup.setName(clients.get(i).getGroups().get(m).getB());
                                clientGroup.setColor(clients.get(i).getGroups().get(m).getC());
                            }
                        }
                        client.setClientGroup(clientGroup);
                    }
                }
            }
        }
        return client;
    }

    public static ClientProfile getClientProfile(int clientId, List<ClientMigrated> clients, List<ClientGroupMigrated> clientGroups, List<MonthNotesMigrated> monthNotes) {
        // Pairs the client found by clientId with payment totals. An unknown clientId still yields
        // a profile with a blank Client and totals from any notes that carry that id.
        ClientProfile profile = new ClientProfile();
        Client client = new Client();
        for (int i = 0; i < clients.size(); i++) {
            if (clients.get(i).getA() == clientId) {
                client.setId(clients.get(i).getA());
                client.setGroupId(clients.get(i).getB());
                client.setFirestoreId(clients.get(i).getC());
                client.setName(clients.get(i).getD());
                client.setPhoneNumber(clients.get(i).getE());
                client.setComment(clients.get(i).getF());
                client.setInstagram(clients.get(i).getG());
                client.setFacebook(clients.get(i).getH());
                client.setTelegram(clients.get(i).getI());
                client.setDeleted(clients.get(i).isM());
                if (clients.get(i).getJ().length() > 0) {
                    String photoPath =  clients.get(i).getJ() + "?alt=media&token=" + clients.get(i).getK();
                    String thumbnailPath =  clients.get(i).getJ() + "?alt=media&token=" + clients.get(i).getL();
                    client.setPhotoPath(photoPath);
                    client.setThumbnailPath(thumbnailPath);
                } else {
                    client.setPhotoPath(clients.get(i).getK());
                    client.setThumbnailPath(clients.get(i).getL());
                }
                // The group is attached even without a match, leaving a blank ClientGroup on the
                // client.
                ClientGroup clientGroup = new ClientGroup();
                for (int k = 0; k < clientGroups.size(); k++) {
                    if (clients.get(i).getB() == clientGroups.get(k).getA()) {
                        clientGroup.setId(clientGroups.get(k).getA());
                        clientGroup.setName(clientGroups.get(k).getB());
                        clientGroup.setColor(clientGroups.get(k).getC());
                    }
                }
                client.setClientGroup(clientGroup);
            }
        }
        profile.setClient(client);
        // payed sums getL() and tips sums getM() over notes whose getE() equals clientId and whose
        // getG() is empty; two such notes with 500 and 50, then 700 and 0, give payed 1200 and
        // tips 50.
        int payed = 0;
        int tips = 0;
        for (int l = 0; l < monthNotes.size(); l++) {
            for (int m = 0; m < monthNotes.get(l).getNotes().size(); m++) {
                if (monthNotes.get(l).getNotes().get(m).getE() == clientId) {
                    if (monthNotes.get(l).getNotes().get(m).getG().length() == 0) {
                        payed += monthNotes.get(l).getNotes().get(m).getL();
                        tips += monthNotes.get(l).getNotes().get(m).getM();
                    }
                }
            }
        }
        profile.setPayed(payed);
        profile.setTips(tips);
        return profile;
    }

    public static List<Service> getSelectedServices(List<Integer> selectedItems, List<ServiceMigrated> services) {
        // Output follows the order of services, not of selectedItems: services 3 and 7 with
        // selections 7 and 3 give 3 then 7. A selected id listed twice adds the service twice, ids
        // with no service are ignored, and each result is marked unselected.
        List<Service> selectedServices = new ArrayList<>();
        for (int i = 0; i < services.size(); i++) {
            for (int j = 0; j < selectedItems.size(); j++) {
                if (services.get(i).getA() == selectedItems.get(j)) {
                    Service service = new Service();
                    service.setId(services.get(i).getA());
                    service.setName(services.get(i).getB());
                    service.setTime(services.get(i).getC());
                    service.setPrice(services.get(i).getD());
                    service.setSelected(false);
                    selectedServices.add(service);
                }
            }
        }
        return selectedServices;
    }

    public static List<SaloonClientToNote> getSaloonClientsToNote(List<SaloonMasterClients> masterClients) {
        // Flattens all masters' clients into one pick list, skipping those with isM() true, and
        // tags each with its master's id and name. The same client id under two masters yields two
        // rows, told apart by masterId.
        List<SaloonClientToNote> clientsToNote = new ArrayList<>();
        for (int i = 0; i < masterClients.size(); i++) {
            String masterId = masterClients.get(i).getMasterId();
            String masterName = masterClients.get(i).getMasterName();
            for (int k = 0; k < masterClients.get(i).getClients().size(); k++) {
                if (!masterClients.get(i).getClients().get(k).isM()) {
                    SaloonClientToNote saloonClientToNote = new SaloonClientToNote();
                    saloonClientToNote.setMasterId(masterId);
                    saloonClientToNote.setMasterName(masterName);
                    saloonClientToNote.setClientId(masterClients.get(i).getClients().get(k).getA());
                    saloonClientToNote.setClientFirestoreId(masterClients.get(i).getClients().get(k).getC());
                    saloonClientToNote.setClientName(masterClients.get(i).getClients().get(k).getD());
                    saloonClientToNote.setClientPhoneNumber(masterClients.get(i).getClients().get(k).getE());
                    // Groups are looked up only within the same master's entry, since group ids
                    // are compared inside one master's data.
                    for (int j = 0; j < masterClients.get(i).getGroups().size(); j++) {
                        if (masterClients.get(i).getClients().get(k).getB() == masterClients.get(i).getGroups().get(j).getA()) {
                            saloonClientToNote.setClientGroupName(masterClients.get(i).getGroups().get(j).getB());
                            saloonClientToNote.setClientGroupColor(masterClients.get(i).getGroups().get(j).getC());
                        }
                    }
                    clientsToNote.add(saloonClientToNote);
                }
            }
        }
        return clientsToNote;
    }

    public static List<ClientToNote> getClientsToNote(List<ClientMigrated> clients, List<ClientGroupMigrated> clientGroups) {
        // Same pick list as getClientsToMerge but excluding no client id: every client whose isM()
        // is false, in input order, with group name and color from the last matching group.
        List<ClientToNote> clientsToNote = new ArrayList<>();
        for (int i = 0; i < clients.size(); i++) {
            if (!clients.get(i).isM()) {
                ClientToNote clientToNote = new ClientToNote();
                clientToNote.setClientId(clients.get(i).getA());
                clientToNote.setClientFirestoreId(clients.get(i).getC());
                clientToNote.setClientName(clients.get(i).getD());
                clientToNote.setClientPhoneNumber(clients.get(i).getE());
                for (int j = 0; j < clientGroups.size(); j++) {
                    if (clients.get(i).getB() == clientGroups.get(j).getA()) {
                        clientToNote.setClientGroupName(clientGroups.get(j).getB());
                        clientToNote.setClientGroupColor(clientGroups.get(j).getC());
                    }
                }
                clientsToNote.add(clientToNote);
            }
        }
        return clientsToNote;
    }

    public static Client getSaloonClientToNote(int clientId, String retrievedMasterId, List<SaloonMasterClients> masterClients) {
        // Builds a full Client for clientId from the entry of retrievedMasterId. Master id and
        // name are not set on the result, unlike getSaloonClient. A miss returns this blank
        // Client.
        Client client = new Client();
        for (int i = 0; i < masterClients.size(); i++) {
            if (retrievedMasterId.equals(masterClients.get(i).getMasterId())) {
                for (int k = 0; k < masterClients.get(i).getClients().size(); k++) {
                    if (masterClients.get(i).getClients().get(k).getA() == clientId) {
                        client.setId(masterClients.get(i).getClients().get(k).getA());
                        client.setGroupId(masterClients.get(i).getClients().get(k).getB());
                        client.setFirestoreId(masterClients.get(i).getClients().get(k).getC());
                        client.setName(masterClients.get(i).getClients().get(k).getD());
                        client.setPhoneNumber(masterClients.get(i).getClients().get(k).getE());
                        client.setComment(masterClients.get(i).getClients().get(k).getF());
                        client.setInstagram(masterClients.get(i).getClients().get(k).getG());
                        client.setFacebook(masterClients.get(i).getClients().get(k).getH());
                        client.setTelegram(masterClients.get(i).getClients().get(k).getI());
                        client.setDeleted(masterClients.get(i).getClients().get(k).isM());
                        if (masterClients.get(i).getClients().get(k).getJ().length() > 0) {
                            String photoPath =  masterClients.get(i).getClients().get(k).getJ() + "?alt=media&token=" +
                                    masterClients.get(i).getClients().get(k).getK();
                            String thumbnailPath =  masterClients.get(i).getClients().get(k).getJ() + "?alt=media&token=" +
                                    masterClients.get(i).getClients().get(k).getL();
                            client.setPhotoPath(photoPath);
                            client.setThumbnailPath(thumbnailPath);
                        } else {
                            client.setPhotoPath(masterClients.get(i).getClients().get(k).getK());
                            client.setThumbnailPath(masterClients.get(i).getClients().get(k).getL());
                        }
                        // The group is attached after the scan whether or not it matched, so a
                        // found client carries a ClientGroup that may be blank.
                        ClientGroup clientGroup = new ClientGroup();
                        for (int m = 0; m < masterClients.get(i).getGroups().size(); m++) {
                            if (masterClients.get(i).getClients().get(k).getB() == masterClients.get(i).getGroups().get(m).getA()) {
                                clientGroup.setId(masterClients.get(i).getGroups().get(m).getA());
                                clientGroup.setName(masterClients.get(i).getGroups().get(m).getB());
                                clientGroup.setColor(masterClients.get(i).getGroups().get(m).getC());
                            }
                        }
                        client.setClientGroup(clientGroup);
                    }
                }
            }
        }
        return client;
    }

    public static Client getClientToNote(int clientId, List<ClientMigrated> clients, List<ClientGroupMigrated> clientGroups) {
        // Local counterpart of getSaloonClientToNote: the last client whose getA() equals clientId
        // is copied and given a ClientGroup, blank when its group id is unknown. Master fields are
        // not set, and a miss returns the blank Client.
        Client client = new Client();
        for (int i = 0; i < clients.size(); i++) {
            if (clients.get(i).getA() == clientId) {
                client.setId(clients.get(i).getA());
                client.setGroupId(clients.get(i).getB());
                client.setFirestoreId(clients.get(i).getC());
                client.setName(clients.get(i).getD());
                client.setPhoneNumber(clients.get(i).getE());
                client.setComment(clients.get(i).getF());
                client.setInstagram(clients.get(i).getG());
                client.setFacebook(clients.get(i).getH());
                client.setTelegram(clients.get(i).getI());
                client.setDeleted(clients.get(i).isM());
                if (clients.get(i).getJ().length() > 0) {
                    String photoPath =  clients.get(i).getJ() + "?alt=media&token=" + clients.get(i).getK();
                    String thumbnailPath =  clients.get(i).getJ() + "?alt=media&token=" + clients.get(i).getL();
                    client.setPhotoPath(photoPath);
                    client.setThumbnailPath(thumbnailPath);
                } else {
                    client.setPhotoPath(clients.get(i).getK());
                    client.setThumbnailPath(clients.get(i).getL());
                }
                ClientGroup clientGroup = new ClientGroup();
                for (int m = 0; m < clientGroups.size(); m++) {
                    if (clients.get(i).getB() == clientGroups.get(m).getA()) {
                        clientGroup.setId(clientGroups.get(m).getA());
                        clientGroup.setName(clientGroups.get(m).getB());
                        clientGroup.setColor(clientGroups.get(m).getC());
                    }
                }
                client.setClientGroup(clientGroup);
            }
        }
        return client;
    }

    public static List<Service> getServiceList(List<ServiceMigrated> services) {
        // Accepts null and returns an empty list in that case, so the result is always iterable;
        // every converted service is marked unselected.
        List<Service> servicesList = new ArrayList<>();
        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                Service service = new Service();
                service.setId(services.get(i).getA());
                service.setName(services.get(i).getB());
                service.setTime(services.get(i).getC());
                service.setPrice(services.get(i).getD());
                service.setSelected(false);
                servicesList.add(service);
            }
        }
        return servicesList;
    }

    public static List<SaloonDayAppointment> getSaloonDayAppointments(String selectedDate, String retrievedMasterId, List<NoteMigrated> notes,
                                                                      List<SaloonMasterClients> masterClients, List<ServiceMigrated> services, List<SelectedServiceMigrated> selectedServices) {
        // Builds a saloon day schedule from notes dated selectedDate whose getE() is above 0, so
        // notes without a client id are left out.
        List<SaloonDayAppointment> appointments = new ArrayList<>();
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getD().equals(selectedDate)) {
                if (notes.get(i).getE() > 0) {
                    SaloonDayAppointment appointment = new SaloonDayAppointment();
                    appointment.setNoteId(notes.get(i).getA());
                    appointment.setNoteTime(notes.get(i).getC());
                    appointment.setNoteServiceTime(notes.get(i).getI());
                    appointment.setClientId(notes.get(i).getE());
                    appointment.setClientFirestoreId(notes.get(i).getF());
                    // The sort key is the time with its colon removed: 09:30 becomes 930 and 14:05
                    // becomes 1405, which orders correctly while every time has the HH:mm shape.
                    // An empty or non-numeric time makes parseInt throw NumberFormatException.
                    appointment.setSort(Integer.parseInt(notes.get(i).getC().replace(":", "")));
                    // A note with text in getG() is matched to the master with that id; a note
                    // with an empty getG() is matched to retrievedMasterId. The client then comes
                    // from the matched master's list, and no master match leaves master and client
                    // fields at their defaults.
                    for (int j = 0; j < masterClients.size(); j++) {
                        if (notes.get(i).getG().length() > 0) {
                            if (notes.get(i).getG().equals(masterClients.get(j).getMasterId())) {
                                appointment.setMasterFirestoreId(masterClients.get(j).getMasterId());
                                appointment.setMasterName(masterClients.get(j).getMasterName());
                                for (int k = 0; k < masterClients.get(j).getClients().size(); k++) {
                                    if (masterClients.get(j).getClients().get(k).getA() == notes.get(i).getE()) {
                                        appointment.setClientName(masterClients.get(j).getClients().get(k).getD());
                                        appointment.setClientPhoneNumber(masterClients.get(j).getClients().get(k).getE());
                                        appointment.setInstagram(masterClients.get(j).getClients().get(k).getG());
                                        appointment.setFacebook(masterClients.get(j).getClients().get(k).getH());
                                        appointment.setTelegram(masterClients.get(j).getClients().get(k).getI());
                                        appointment.setClientDeleted(masterClients.get(j).getClients().get(k).isM());
                                        for (int m = 0; m < masterClients.get(j).getGroups().size(); m++) {
                                            if (masterClients.get(j).getGroups().get(m).getA() == masterClients.get(j).getClients().get(k).getB()) {
                                                appointment.setClientGroupName(masterClients.get(j).getGroups().get(m).getB());
                                                appointment.setClientGroupColor(masterClients.get(j).getGroups().get(m).getC());
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // On this branch the master id written is retrievedMasterId itself,
                            // equal to the matched entry's id by the test above.
                            if (retrievedMasterId.equals(masterClients.get(j).getMasterId())) {
                                appointment.setMasterFirestoreId(retrievedMasterId);
                                appointment.setMasterName(masterClients.get(j).getMasterName());
                                for (int k = 0; k < masterClients.get(j).getClients().size(); k++) {
                                    if (masterClients.get(j).getClients().get(k).getA() == notes.get(i).getE()) {
                                        appointment.setClientName(masterClients.get(j).getClients().get(k).getD());
                                        appointment.setClientPhoneNumber(masterClients.get(j).getClients().get(k).getE());
                                        appointment.setInstagram(masterClients.get(j).getClients().get(k).getG());
                                        appointment.setFacebook(masterClients.get(j).getClients().get(k).getH());
                                        appointment.setTelegram(masterClients.get(j).getClients().get(k).getI());
                                        appointment.setClientDeleted(masterClients.get(j).getClients().get(k).isM());
                                        for (int m = 0; m < masterClients.get(j).getGroups().size(); m++) {
                                            if (masterClients.get(j).getGroups().get(m).getA() == masterClients.get(j).getClients().get(k).getB()) {
                                                appointment.setClientGroupName(masterClients.get(j).getGroups().get(m).getB());
                                                appointment.setClientGroupColor(masterClients.get(j).getGroups().get(m).getC());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Services are resolved against the flat services and selectedServices lists
                    // passed in, by the note's getA(); the selected flag is left at its default
                    // here.
                    List<Service> saloonServices = new ArrayList<>();
                    for (int l = 0; l < selectedServices.size(); l++) {
                        if (selectedServices.get(l).getC() == notes.get(i).getA()) {
                            for (int m = 0; m < services.size(); m++) {
                                if (services.get(m).getA() == selectedServices.get(l).getB()) {
                                    Service service = new Service();
                                    service.setId(services.get(m).getA());
                                    service.setName(services.get(m).getB());
                                    service.setTime(services.get(m).getC());
                                    service.setPrice(services.get(m).getD());
                                    saloonServices.add(service);
                                }
                            }
                        }
                    }

                    appointment.setServices(saloonServices);
                    appointments.add(appointment);
                }
            }
        }
        // Ascending by the numeric time key; List.sort is stable, so notes at the same time keep
        // their input order.
        appointments.sort(new Comparator<SaloonDayAppointment>() {
            @Override
            public int compare(SaloonDayAppointment o1, SaloonDayAppointment o2) {
                return Integer.compare(o1.getSort(), o2.getSort());
            }
        });
        return appointments;
    }

    public static List<DayAppointment> getDayAppointmentsWhileInSaloon(String selectedDate, String retrievedMasterId, List<NoteMigrated> notes,
                                                                        List<SaloonMasterClients> masterClients, List<ServiceMigrated> services, List<SelectedServiceMigrated> selectedServices) {

        // Same selection, master resolution, services and ordering as getSaloonDayAppointments,
        // but fills DayAppointment rows and copies only name, phone, deleted flag and group,
        // without the social fields.
        List<DayAppointment> appointments = new ArrayList<>();
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getD().equals(selectedDate)) {
                if (notes.get(i).getE() > 0) {
                    DayAppointment appointment = new DayAppointment();
                    appointment.setNoteId(notes.get(i).getA());
                    appointment.setNoteTime(notes.get(i).getC());
                    appointment.setNoteServiceTime(notes.get(i).getI());
                    appointment.setClientId(notes.get(i).getE());
                    appointment.setClientFirestoreId(notes.get(i).getF());
                    // Same HH:mm precondition as in getSaloonDayAppointments; a malformed time
                    // throws NumberFormatException.
                    appointment.setSort(Integer.parseInt(notes.get(i).getC().replace(":", "")));
                    for (int j = 0; j < masterClients.size(); j++) {
                        if (notes.get(i).getG().length() > 0) {
                            if (notes.get(i).getG().equals(masterClients.get(j).getMasterId())) {
                                appointment.setMasterFirestoreId(masterClients.get(j).getMasterId());
                                appointment.setMasterName(masterClients.get(j).getMasterName());
                                for (int k = 0; k < masterClients.get(j).getClients().size(); k++) {
                                    if (masterClients.get(j).getClients().get(k).getA() == notes.get(i).getE()) {
                                        appointment.setClientName(masterClients.get(j).getClients().get(k).getD());
                                        appointment.setClientPhoneNumber(masterClients.get(j).getClients().get(k).getE());
                                        appointment.setClientDeleted(masterClients.get(j).getClients().get(k).isM());
                                        for (int m = 0; m < masterClients.get(j).getGroups().size(); m++) {
                                            if (masterClients.get(j).getGroups().get(m).getA() == masterClients.get(j).getClients().get(k).getB()) {
                                                appointment.setClientGroupName(masterClients.get(j).getGroups().get(m).getB());
                                                appointment.setClientGroupColor(masterClients.get(j).getGroups().get(m).getC());
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (retrievedMasterId.equals(masterClients.get(j).getMasterId())) {
                                appointment.setMasterFirestoreId(retrievedMasterId);
                                appointment.setMasterName(masterClients.get(j).getMasterName());
                                for (int k = 0; k < masterClients.get(j).getClients().size(); k++) {
                                    if (masterClients.get(j).getClients().get(k).getA() == notes.get(i).getE()) {
                                        appointment.setClientName(masterClients.get(j).getClients().get(k).getD());
                                        appointment.setClientPhoneNumber(masterClients.get(j).getClients().get(k).getE());
                                        appointment.setClientDeleted(masterClients.get(j).getClients().get(k).isM());
                                        for (int m = 0; m < masterClients.get(j).getGroups().size(); m++) {
                                            if (masterClients.get(j).getGroups().get(m).getA() == masterClients.get(j).getClients().get(k).getB()) {
                                                appointment.setClientGroupName(masterClients.get(j).getGroups().get(m).getB());
                                                appointment.setClientGroupColor(masterClients.get(j).getGroups().get(m).getC());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    List<Service> saloonServices = new ArrayList<>();
                    for (int l = 0; l < selectedServices.size(); l++) {
                        if (selectedServices.get(l).getC() == notes.get(i).getA()) {
                            for (int m = 0; m < services.size(); m++) {
                                if (services.get(m).getA() == selectedServices.get(l).getB()) {
                                    Service service = new Service();
                                    service.setId(services.get(m).getA());
                                    service.setName(services.get(m).getB());
                                    service.setTime(services.get(m).getC());
                                    service.setPrice(services.get(m).getD());
                                    saloonServices.add(service);
                                }
                            }
                        }
                    }

                    appointment.setServices(saloonServices);
                    appointments.add(appointment);
                }
            }
        }
        // Stable ascending sort by the numeric time key, as in the saloon schedule.
        appointments.sort(new Comparator<DayAppointment>() {
            @Override
            public int compare(DayAppointment o1, DayAppointment o2) {
                return Integer.compare(o1.getSort(), o2.getSort());
            }
        });
        return appointments;
    }

    public static List<DayAppointment> getDayAppointments(String selectedDate, List<NoteMigrated> notes, List<ClientMigrated> clients,
                                                   List<ClientGroupMigrated> clientGroups, List<ServiceMigrated> services, List<SelectedServiceMigrated> selectedServiceMigrateds, Context context) {
        // Single-master day schedule from notes on selectedDate whose getE() is above 0. Master
        // name and id start blank so rows that take no master branch still hold empty strings.
        List<DayAppointment> appointments = new ArrayList<>();
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getD().equals(selectedDate)) {
                if (notes.get(i).getE() > 0) {
                    DayAppointment appointment = new DayAppointment();
                    appointment.setNoteId(notes.get(i).getA());
                    appointment.setNoteTime(notes.get(i).getC());
                    appointment.setNoteServiceTime(notes.get(i).getI());
                    appointment.setClientId(notes.get(i).getE());
                    appointment.setClientFirestoreId(notes.get(i).getF());
                    appointment.setSort(Integer.parseInt(notes.get(i).getC().replace(":", "")));
                    appointment.setMasterName("");
                    appointment.setMasterFirestoreId("");
                    // This repeats the outer getE() test, so exactly one branch runs and the split
                    // is decided by getG() alone.
                    if (notes.get(i).getE() > 0 && notes.get(i).getG().length() == 0) {
                            for (int j = 0; j < clients.size(); j++) {
                                if (clients.get(j).getA() == notes.get(i).getE()) {
                                    appointment.setClientName(clients.get(j).getD());
                                    appointment.setClientPhoneNumber(clients.get(j).getE());
                                    appointment.setClientDeleted(clients.get(j).isM());
                                    for (int k = 0; k < clientGroups.size(); k++) {
                                        if (clientGroups.get(k).getA() == clients.get(j).getB()) {
                                            appointment.setClientGroupName(clientGroups.get(k).getB());
                                            appointment.setClientGroupColor(clientGroups.get(k).getC());
                                        }
                                    }
                                }
                            }
                        appointment.setMasterFirestoreId("");
                        } else if (notes.get(i).getE() > 0 && notes.get(i).getG().length() > 0) {
                            // A note with text in getG() gets the unknown-client and unknown-group
                            // strings from context, color 0 and getG() as master id; the local
                            // clients are not searched for it.
                            appointment.setClientName(context.getString(R.string.client_name_unknown));
                            appointment.setClientPhoneNumber("");
                            appointment.setClientGroupName(context.getString(R.string.group_name_unknown));
                            appointment.setClientGroupColor(0);
                            appointment.setMasterFirestoreId(notes.get(i).getG());
                        }

                    // Services are resolved from the flat lists by the note's getA(), as in the
                    // saloon schedules.
                    List<Service> saloonServices = new ArrayList<>();
                    for (int l = 0; l < selectedServiceMigrateds.size(); l++) {
                        if (selectedServiceMigrateds.get(l).getC() == notes.get(i).getA()) {
                            for (int m = 0; m < services.size(); m++) {
                                if (services.get(m).getA() == selectedServiceMigrateds.get(l).getB()) {
                                    Service service = new Service();
                                    service.setId(services.get(m).getA());
                                    service.setName(services.get(m).getB());
                                    service.setTime(services.get(m).getC());
                                    service.setPrice(services.get(m).getD());
                                    saloonServices.add(service);
                                }
                            }
                        }
                    }

                    appointment.setServices(saloonServices);
                    appointments.add(appointment);
                }
            }
        }
        // Stable ascending sort by the numeric time key, so the schedule runs from earliest to
        // latest.
        appointments.sort(new Comparator<DayAppointment>() {
            @Override
            public int compare(DayAppointment o1, DayAppointment o2) {
                return Integer.compare(o1.getSort(), o2.getSort());
            }
        });
        return appointments;
    }

    public static String getPreviousNoteTime(String selectedDate, List<NoteMigrated> notes) {
        // Returns the latest time string among notes on selectedDate, or an empty string when
        // there are none.
        List<NoteSortTime> times = new ArrayList<>();
        String previousTime = "";
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getD().equals(selectedDate)) {
                NoteSortTime noteSortTime = new NoteSortTime();
                noteSortTime.setTime(notes.get(i).getC());
                // Times are ranked by their digits as an int: 08:15 is 815 and 17:00 is 1700.
                noteSortTime.setTimeInt(Integer.parseInt((notes.get(i).getC().replace(":", ""))));
                times.add(noteSortTime);
            }
        }
        // After the ascending sort the last element is the latest time; with equal times, the one
        // stored last among them is returned.
        if (times.size() > 0) {
            times.sort(new Comparator<NoteSortTime>() {
                @Override
                public int compare(NoteSortTime o1, NoteSortTime o2) {
                    return Integer.compare(o1.getTimeInt(), o2.getTimeInt());
                }
            });
            previousTime = times.get(times.size() - 1).getTime();
        }
        return previousTime;
    }

    public static boolean checkTimeThisDay(String selectedDate, String selectedTime, List<NoteMigrated> notes) {
        // True when any note on selectedDate has exactly the string selectedTime. Comparison is
        // textual, so 9:00 does not match 09:00, and the loop runs to the end even after a match.
        boolean time = false;
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getD().equals(selectedDate)) {
                if (notes.get(i).getC().equals(selectedTime)) {
                    time = true;
                }
            }
        }
        return time;
    }

    public static String getNoteTimePreviousDay(String selectedDate, List<NoteMigrated> notes) {
        // Derives the day before by decrementing the last two characters of selectedDate as a day
        // number and re-padding to two digits; the rest of the string is kept as is. For a date
        // ending in 10 the day-before string ends in 09.
        int dayTemp = Integer.parseInt(selectedDate.substring(selectedDate.length() - 2));
        dayTemp --;
        String dateOneDayBefore = selectedDate.substring(0, selectedDate.length() - 2) + String.format("%02d",dayTemp);
        List<NoteSortTime> timesOneDayBefore = new ArrayList<>();
        // The same derivation gives two and three days back, ending in 08 and 07 for a selected
        // day of 10.
        int dayTempTwo = Integer.parseInt(selectedDate.substring(selectedDate.length() - 2));
        dayTempTwo -= 2;
        String dateTwoDaysBefore = selectedDate.substring(0, selectedDate.length() - 2) + String.format("%02d",dayTempTwo);
        List<NoteSortTime> timesTwoDaysBefore = new ArrayList<>();
        int dayTempThree = Integer.parseInt(selectedDate.substring(selectedDate.length() - 2));
        dayTempThree -= 3;
        String dateThreeDaysBefore = selectedDate.substring(0, selectedDate.length() - 2) + String.format("%02d",dayTempThree);
        List<NoteSortTime> timesThreeDaysBefore = new ArrayList<>();
        String previousTime = "";
        // dayNumber starts at 1 and rises by one per note already on selectedDate, so it is the
        // position of the next note of that day: with two notes there, dayNumber is 3.
        int dayNumber = 1;
        // One pass sorts notes into the three earlier days by exact date match; a note on none of
        // them is ignored.
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getD().equals(selectedDate)) {
                dayNumber++;
            }
            if (notes.get(i).getD().equals(dateOneDayBefore)) {
                NoteSortTime noteSortTime = new NoteSortTime();
                noteSortTime.setTime(notes.get(i).getC());
                noteSortTime.setTimeInt(Integer.parseInt((notes.get(i).getC().replace(":", ""))));
                timesOneDayBefore.add(noteSortTime);
            }
            if (notes.get(i).getD().equals(dateTwoDaysBefore)) {
                NoteSortTime noteSortTime = new NoteSortTime();
                noteSortTime.setTime(notes.get(i).getC());
                noteSortTime.setTimeInt(Integer.parseInt((notes.get(i).getC().replace(":", ""))));
                timesTwoDaysBefore.add(noteSortTime);
            }
            if (notes.get(i).getD().equals(dateThreeDaysBefore)) {
                NoteSortTime noteSortTime = new NoteSortTime();
                noteSortTime.setTime(notes.get(i).getC());
                noteSortTime.setTimeInt(Integer.parseInt((notes.get(i).getC().replace(":", ""))));
                timesThreeDaysBefore.add(noteSortTime);
            }
        }
        // From the day before, the note time at position dayNumber in ascending order is taken:
        // with dayNumber 3 and times 09:00, 11:00, 13:00 and 15:00 the result is 13:00.
        if (timesOneDayBefore.size() > 0) {
            timesOneDayBefore.sort(new Comparator<NoteSortTime>() {
                @Override
                public int compare(NoteSortTime o1, NoteSortTime o2) {
                    return Integer.compare(o1.getTimeInt(), o2.getTimeInt());
                }
            });
            // If that day has fewer notes than dayNumber, nothing is picked and previousTime stays
            // empty, which triggers the next fallback.
            for (int k = 0; k < timesOneDayBefore.size(); k++) {
                if (dayNumber == k + 1) {
                    previousTime = timesOneDayBefore.get(k).getTime();
                }
            }
        }
        // The two-days-back fallback runs only when dayTemp is above 1, that is, a selected day of
        // at least 3, which keeps the derived day at 01 or above.
        if (previousTime.equals("")) {
            if (dayTemp > 1) {
                if (timesTwoDaysBefore.size() > 0) {
                    timesTwoDaysBefore.sort(new Comparator<NoteSortTime>() {
                        @Override
                        public int compare(NoteSortTime o1, NoteSortTime o2) {
                            return Integer.compare(o1.getTimeInt(), o2.getTimeInt());
                        }
                    });
                    for (int k = 0; k < timesTwoDaysBefore.size(); k++) {
                        if (dayNumber == k + 1) {
                            previousTime = timesTwoDaysBefore.get(k).getTime();
                        }
                    }
                }
            }
        }
        // The three-days-back fallback needs a selected day of at least 4, for the same reason.
        if (previousTime.equals("")) {
            if (dayTemp > 2) {
                if (timesThreeDaysBefore.size() > 0) {
                    timesThreeDaysBefore.sort(new Comparator<NoteSortTime>() {
                        @Override
                        public int compare(NoteSortTime o1, NoteSortTime o2) {
                            return Integer.compare(o1.getTimeInt(), o2.getTimeInt());
                        }
                    });
                    for (int k = 0; k < timesThreeDaysBefore.size(); k++) {
                        if (dayNumber == k + 1) {
                            previousTime = timesThreeDaysBefore.get(k).getTime();
                        }
                    }
                }
            }
        }
        // When none of the three days has a note at position dayNumber, the result is an empty
        // string.
        return previousTime;
    }
}
