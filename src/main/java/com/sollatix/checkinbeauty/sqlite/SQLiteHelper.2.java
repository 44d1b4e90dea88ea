package com.sollatix.checkinbeauty.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.models.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Migrates data from the old DBHelper schema into this helper's tables. The old tables are used as
 * scratch space along the way.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

   /**
    * Needed to open the old DBHelper database during migration.
    */
   private final Context context;

   /**
    * Copies checkin, weekends, waitinglist, additionalincome and additionalexpenses rows into the
    * new tables. Here db is the new database, and the steps must run in this order. Old columns
    * are overwritten with new ids: col gets the client id, smsstatus the service id, date2 and
    * date3 the category ids, and messenger the waiting-list client id. Later steps read those ids
    * back.
    */
   private void copyDataFromDBHelper(SQLiteDatabase db) {

      //get info from DBHelper to convert
      DBHelper dbHelper = new DBHelper(context);
      SQLiteDatabase dbR;
      // dbR and db1 come from the same DBHelper. Reads go through dbR and the staging updates
      // through db1.
      dbR = dbHelper.getReadableDatabase();
      SQLiteDatabase db1;
      db1 = dbHelper.getReadableDatabase();

      //update Empty name field TO PHONE NUMBER
      Cursor c = dbR.query(
              "checkin",
              new String[]{"_id", "col", "time", "date", "name", "phone", "service", "description",
                      "income", "dateinseconds", "directexpenses", "tips", "eventdetails", "smsstatus",
                      "instagramlink", "serviceTime", "personalEvent"},
              "name=? and phone!=?",
              new String[]{"", ""},
              null,
              null,
              null
      );

      if (c != null) {
         ContentValues cv = new ContentValues();

         // A visit with an empty name but a phone gets the phone as its name, so it still yields a
         // client below. Rows with both name and phone empty are left out.
         while (c.moveToNext()) {
            int id = c.getInt(0);
            String phone = c.getString(5);
            if (phone.length() > 0) {
               // cv only ever holds "name", so reusing it across rows carries nothing stale.
               cv.put("name", phone);
               db1.update(
                       "checkin", //table
                       cv, //values
                       "_id = '" + id + "'", //where
                       null
               );
            }
         }
         c.close();
      }

      //create clients--------------------------------------------------------------------------------
      c = dbR.query(
              true,
              "checkin",
              new String[]{"_id", "col", "time", "date", "name", "phone", "service", "description",
                      "income", "dateinseconds", "directexpenses", "tips", "eventdetails", "smsstatus",
                      "instagramlink", "serviceTime", "personalEvent"},
              "name!=?",
              new String[]{""},
              "name",
              null,
              null,
              null
      );

      // The query is distinct and grouped by name, so each distinct checkin name produces at most
      // one client.
      if (c != null) {
         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            if (c.getString(4) != null) {
               String name = c.getString(4).replace("'", "");
               // A name of one to six spaces becomes "no name" rather than being dropped.
               if (name.equals(" ")
                       || name.equals("  ")
                       || name.equals("   ")
                       || name.equals("    ")
                       || name.equals("     ")
                       || name.equals("      ")) {
                  name = "no name";
               }
               try {
                  if (name.length() > 0) {
                     // Each part is title-cased, and one-letter parts are upper-cased. For
                     // example, "aNNA" becomes "Anna" and "j" becomes "J", joined by single
                     // spaces.
                     List<String> columnList = Utils.convertStringToListCustomSepatator(name, " ");
                     StringBuilder nameValue = new StringBuilder();
                     for (int i = 0; i < columnList.size(); i++) {
                        String part = columnList.get(i).toLowerCase();
                        if (part.length() > 1) {
                           nameValue
                                   .append(part.substring(0, 1).toUpperCase(Locale.getDefault()) + part.substring(1).toLowerCase(Locale.getDefault()));
                           nameValue.append(" ");
                        } else {
                           nameValue.append(part.toUpperCase(Locale.getDefault()));
                           nameValue.append(" ");
                        }
                     }
                     // Drops the trailing space. If the split yields no parts, setLength(-1)
                     // throws, and the catch below logs it and skips this client.
                     nameValue.setLength(nameValue.length() - 1);

                     String formattedName = (nameValue.toString());

                     String phone;
                     if (c.getString(5) != null) {
                        phone = c.getString(5);
                     } else {
                        phone = "";
                     }

                     String comment;
                     if (c.getString(7) != null) {
                        comment = c.getString(7).replace("'", "");
                     } else {
                        comment = "";
                     }

                     String instagram;
                     if (c.getString(14) != null) {
                        instagram = c.getString(14);
                     } else {
                        instagram = "";
                     }

                     cv.put("client_group", 1);
                     cv.put("firestore_id", "");
                     cv.put("name", formattedName);
                     cv.put("phone_number", phone);
                     cv.put("comment", comment);
                     cv.put("instagram", instagram);
                     cv.put("facebook", "");
                     cv.put("photo_path", "");
                     cv.put("thumbnail_path", "");
                     // old name kept temporarily to link checkin rows to the new client
                     cv.put("telegram", name);
                     // Every key is put on each pass, so the reused cv never leaks a field from
                     // the previous client.
                     db.insert("client", null, cv);
                  }
               } catch (Exception e) {
                  Log.d("FS", "client name error: " + e.getMessage());
               }
            }
         }
         c.close();
      }

      //create services---------------------------------------------------------------------------------
      c = dbR.query(
              true,
              "checkin",
              new String[]{"_id", "col", "time", "date", "name", "phone", "service", "description",
                      "income", "dateinseconds", "directexpenses", "tips", "eventdetails", "smsstatus",
                      "instagramlink", "serviceTime", "personalEvent"},
              "service!=?",
              new String[]{""},
              "service",
              null,
              null,
              null
      );

      // The query is grouped by service, so each distinct non-empty service name becomes one
      // service with an empty time and price 0.
      if (c != null) {
         ContentValues cv = new ContentValues();
         while (c.moveToNext()) {
            if (c.getString(6) != null) {
               cv.put("name", c.getString(6).replace("'", ""));
               cv.put("time", "");
               cv.put("price", 0);
               db.insert("service", null, cv);
            }
         }
         c.close();
      }

      // Clears col and smsstatus before they are reused for new ids. Checkin rows that match no
      // client or service therefore keep 0.
      ContentValues resetCv = new ContentValues();
      resetCv.put("col", 0);
      resetCv.put("smsstatus", 0);
      db1.update("checkin", resetCv, null, null);

      // Writes each new client's _id into checkin.col wherever the checkin name equals the name
      // parked in telegram.
      Cursor clients = db.query("client", new String[]{"_id", "client_group", "firestore_id", "name", "phone_number", "comment", "instagram", "facebook", "telegram"},
              null, null, null, null, null);
      if (clients != null) {
         ContentValues cc = new ContentValues();
         while (clients.moveToNext()) {
               int id = clients.getInt(0);
               String name = clients.getString(8);
               cc.put("col", id);
               db1.update("checkin", cc, "name = ?", new String[]{name});
         }
         clients.close();
      }

      // Runs only after linking, because until then telegram is the only link between a client and
      // its checkin rows.
      ContentValues clearTelegram = new ContentValues();
      clearTelegram.put("telegram", "");
      db.update("client", clearTelegram, null, null);

      // Writes each new service's _id into checkin.smsstatus by exact service-name match.
      Cursor services = db.query("service", new String[]{"_id", "name"}, null, null, null, null, null);
      if (services != null) {
         ContentValues cc = new ContentValues();
         while (services.moveToNext()) {
               int id = services.getInt(0);
               String name = services.getString(1);
               cc.put("smsstatus", id);
               db1.update("checkin", cc, "service = ?", new String[]{name});
         }
         services.close();
      }

      //Migrate notes----------------------------------------------------------------------
      c = dbR.query(
              "checkin",
              new String[]{"_id", "col", "time", "date", "name", "phone", "service", "description", "income", "dateinseconds", "directexpenses", "tips", "eventdetails", "smsstatus", "instagramlink", "serviceTime", "personalEvent"},
              null, null, null, null, null
      );

      if (c != null) {
         int timestamp;
         String time;
         String date;
         int clientId;
         String serviceTime;
         String comment;
         int personalEvent;
         int income;
         int tips;
         int expenses;

         ContentValues insertNote = new ContentValues();

         // Each checkin row becomes one note. Here col and smsstatus are read as the client and
         // service ids staged above.
         while (c.moveToNext()) {
            clientId = c.getInt(1);
            time = "";
            if (c.getString(2) != null) time = c.getString(2);
            date = "";
            if (c.getString(3) != null) date = c.getString(3);
            // Stored values are read as float and rounded to the nearest int, so 12.5 becomes 13.
            income = Math.round(c.getFloat(8));
            timestamp = Math.round(c.getFloat(9));
            expenses = Math.round(c.getFloat(10));
            tips = Math.round(c.getFloat(11));
            comment = "";
            if (c.getString(12) != null) comment = c.getString(12).replace("'", "");
            int serviceID = c.getInt(13);
            // A visit with no linked client also loses its service link.
            if (clientId == 0) serviceID = 0;
            serviceTime = "";
            if (c.getString(15) != null) serviceTime = c.getString(15);
            personalEvent = c.getInt(16);

            insertNote.put("timestamp", timestamp);
            insertNote.put("time", time);
            insertNote.put("date", date);
            insertNote.put("client_id", clientId);
            insertNote.put("service_time", serviceTime);
            insertNote.put("comment", comment);
            insertNote.put("personal_event", personalEvent);
            insertNote.put("income", income);
            insertNote.put("tips", tips);
            insertNote.put("expenses", expenses);

            long noteId = db.insert("note", null, insertNote);
            // The note-to-service link is only written when a service id was staged.
            if (serviceID > 0) {
               ContentValues selectedService = new ContentValues();
               selectedService.put("selected_service_note_id", noteId);
               selectedService.put("selected_service_service_id", serviceID);
               db.insert("selected_service", null, selectedService);
            }
         }
         c.close();
      }
      //GET NON-WORK DAYS---------------------------------------------------------------------------------------
      c = dbR.query(
              "weekends",
              new String[]{"_id", "date5"},
              null, null, null, null, null
      );

      if (c != null) {

         ContentValues cc = new ContentValues();
         while (c.moveToNext()) {
            if (c.getString(1) != null) {
               cc.put("date", c.getString(1));
               db.insert("weekend", null, cc);
            }
         }
         c.close();
      }

      //GET WAITING LIST CLIENTS---------------------------------------------------------------------------------------
      Cursor clientsList = db.query("client", new String[]{"_id", "name", "phone_number"},
              null, null, null, null, null);
      // Stores each client's _id in waitinglist.messenger for rows with the same phone. Where
      // clients share a phone, the last one read wins.
      if (clientsList != null) {
         ContentValues cc = new ContentValues();
         while (clientsList.moveToNext()) {
            int id = clientsList.getInt(0);
            String phone = clientsList.getString(2);
            cc.put("messenger", id);
            db1.update("waitinglist", cc, "phone = ?", new String[]{phone});
         }
         clientsList.close();
      }

      //GET WAITING LIST SERVICES---------------------------------------------------------------------------------------
      Cursor servicesList = db.query("service", new String[]{"_id", "name"},
              null, null, null, null, null);
      // Replaces each waiting-list service name with the matching new service _id as text.
      if (servicesList != null) {
         ContentValues cc = new ContentValues();
         while (servicesList.moveToNext()) {
            int id = servicesList.getInt(0);
            String name = servicesList.getString(1);
            cc.put("service", String.valueOf(id));
            db1.update("waitinglist", cc, "service = ?", new String[]{name});
         }
         servicesList.close();
      }

      //GET WAITING LIST---------------------------------------------------------------------------------------
      c = dbR.query(
              "waitinglist",
              new String[]{"dateinseconds", "name", "phone", "service", "clientdetails", "comment", "messenger", "instagramlink"},
              null, null, null, null, null
      );

      if (c != null) {

         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            Math.round(c.getFloat(1));
            String comment;
            if (c.getString(6) != null) {
               comment = c.getString(6).replace("'", "");
            } else {
               comment = "";
            }

            int clientId = c.getInt(7);

            if (c.getString(4) != null) c.getString(4);

            cv.put("client_id", clientId);
            cv.put("comment", comment);

            db.insert("queue", null, cv);

         }
         c.close();
      }

      //GET ADDITIONAL INCOME CATEGORIES----------------------------------------------------------------------
      c = dbR.query(
              true,
              "additionalincome",
              new String[]{"_id", "dateinseconds2", "date2", "income2", "category2", "catname2"},
              "catname2!=?",
              new String[]{""},
              "catname2",
              null,
              null,
              null
      );

      // One income category per distinct catname2. The old category number is kept as both icon
      // and color, and the next step matches on that.
      if (c != null) {

         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            int category2 = c.getInt(4);

            if (c.getString(5) != null) {
               String inc2 = c.getString(5).replace("'", "");
               // Names longer than one character get an upper-case first letter and a lower-case
               // rest, so "rENT" becomes "Rent". A one-character name becomes "no name".
               if (inc2.length() > 1) {
                  inc2 = inc2.substring(0, 1).toUpperCase(Locale.getDefault())
                          + inc2.substring(1).toLowerCase(Locale.getDefault());
               } else {
                  inc2 = "no name";
               }

               cv.put("name", inc2);
               cv.put("description", "");
               cv.put("icon", category2);
               cv.put("color", category2);

               db.insert("category_income", null, cv);
            }
         }
         c.close();
      }

      //GET ADDITIONAL INCOME DATA----------------------------------------------------------------------
      Cursor categoryIncome = db.query("category_income",
              new String[]{"_id", "name", "description", "icon", "color"},
              null, null, null, null, null);

      // Stores each new category _id as text in additionalincome.date2 for rows whose category2
      // equals the category's icon.
      if (categoryIncome != null) {
         ContentValues cc = new ContentValues();

         while (categoryIncome.moveToNext()) {
            int catId = categoryIncome.getInt(0);
            int income2 = categoryIncome.getInt(3);
            cc.put("date2", String.valueOf(catId));
            db1.update("additionalincome", cc, "category2 = '" + income2 + "'", null);

         }
         categoryIncome.close();
      }

      c = dbR.query(
              "additionalincome",
              new String[]{"_id", "dateinseconds2", "date2", "income2", "category2", "catname2"},
              null, null, null, null, null
      );

      if (c != null) {

         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            int timestamp = Math.round(c.getFloat(1));
            int income = Math.round(c.getFloat(3));

            String dateLine = c.getString(2);
            int catId;
            try {
               // Rows that no category matched still hold their original date2 text. That text, or
               // a null, fails to parse and gives 0.
               catId = Integer.parseInt(dateLine);
            } catch (NumberFormatException nfe) {
               Log.d("LOG", "NFE income");
               catId = 0;
            }

            // Only rows with a staged category id become income rows.
            if (catId > 0) {

               cv.put("category_id", catId);
               cv.put("amount", income);
               cv.put("timestamp", timestamp);
               cv.put("comment", "");
               db.insert("income", null, cv);
            }
         }
         c.close();
      }

      //GET ADDITIONAL EXPENSE CATEGORIES----------------------------------------------------------------------
      c = dbR.query(
              true,
              "additionalexpenses",
              new String[]{"_id", "dateinseconds3", "date3", "expenses3", "category3", "catname3"},
              "catname3!=?",
              new String[]{""},
              "category3",
              null,
              null,
              null
      );

      // Grouped by category3, so there is one expense category per old category number.
      if (c != null) {

         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {

            int icon;
            int color;

            int category3 = c.getInt(4);
            // Old categories 0 to 4 get fixed icon and color pairs. For example, 2 gives icon 14
            // and color 2. Any other number keeps itself as the icon, with color 9.
            switch (category3) {
               case 0:
                  icon = 18;
                  color = 5;
                  break;
               case 1:
                  icon = 17;
                  color = 1;
                  break;
               case 2:
                  icon = 14;
                  color = 2;
                  break;
               case 3:
                  icon = 12;
                  color = 3;
                  break;
               case 4:
                  icon = 6;
                  color = 0;
                  break;
               default:
                  icon = category3;
                  color = 9;
            }

            if (c.getString(5) != null) {
               String text2 = c.getString(5).replace("'", "");
               if (text2.length() > 1) {
                  text2 = text2.substring(0, 1).toUpperCase(Locale.getDefault())
                          + text2.substring(1).toLowerCase(Locale.getDefault());
               } else {
                  text2 = "no name";
               }
               cv.put("name", text2);
               cv.put("description", "");
               cv.put("icon", icon);
               cv.put("color", color);
               db.insert("category_expense", null, cv);
            }
         }
         c.close();
      }

      //GET ADDITIONAL EXPENSE DATA------------------------------------------------------------------------
      Cursor categoryExpense = db.query("category_expense",
              new String[]{"_id", "name", "description", "icon", "color"},
              null, null, null, null, null);

      if (categoryExpense != null) {
         ContentValues cc = new ContentValues();
         while (categoryExpense.moveToNext()) {
            int catId = categoryExpense.getInt(0);
            int category3 = categoryExpense.getInt(3);

            // map the new icon back to the old category number
            switch (category3) {
               case 18:
                  category3 = 0;
                  break;
               case 17:
                  category3 = 1;
                  break;
               case 14:
                  category3 = 2;
                  break;
               case 12:
                  category3 = 3;
                  break;
               case 6:
                  category3 = 4;
                  break;
            }
            // Icons outside the switch pass through unchanged. This matches the default branch
            // above, where icon equals the old category number.
            cc.put("date3", String.valueOf(catId));
            // Stores the new category _id as text in date3 for every old row of that category. The
            // next query parses it back.
            db1.update("additionalexpenses", cc, "category3 = '" + category3 + "'", null);
         }
         categoryExpense.close();
      }

      c = dbR.query(
              "additionalexpenses",
              new String[]{"_id", "dateinseconds3", "date3", "expenses3", "category3", "catname3"},
              null, null, null, null, null
      );

      if (c != null) {
         ContentValues cv = new ContentValues();
         while (c.moveToNext()) {

            int timestamp = Math.round(c.getFloat(1));
            int expenses = Math.round(c.getFloat(3));

            String dateLine = c.getString(2);
            int catId;
            try {
               catId = Integer.parseInt(dateLine);
            } catch (NumberFormatException nfe) {
               Log.d("LOG", "NFE expense");
               catId = 0;
            }

            if (catId > 0) {
               cv.put("category_id", catId);
               cv.put("amount", expenses);
               cv.put("timestamp", timestamp);
               cv.put("comment", "");
               db.insert("expense", null, cv);
            }
         }
         c.close();
      }
   }

   //INCOME-EXPENSE--------------------------------------------------------------------------------------------
   public void copyOldExpenses(SQLiteDatabase db, SQLiteDatabase db1) {
      // Repeats the expense-data part of the migration on its own: db is the new database and db1
      // the old one. The reverse icon mapping must stay in step with the one in
      // copyDataFromDBHelper.
      Cursor c;

      //GET ADDITIONAL EXPENSE CATEGORIES----------------------------------------------------------------------
      c = db.query("category_expense",
              new String[] {"_id", "name", "description", "icon", "color"},
              null, null, null, null, null);

      if (c != null) {
         ContentValues cv = new ContentValues();

         while (c.moveToNext()) {
            Log.d("FS", "");
            int catId = c.getInt(0);

            // Only categories with _id below 6 restage old rows here.
            if (catId < 6) {


            int category3 = c.getInt(3);

            switch (category3) {
               case 18:
                  category3 = 0;
                  break;
               case 17:
                  category3 = 1;
                  break;
               case 14:
                  category3 = 2;
                  break;
               case 12:
                  category3 = 3;
                  break;
               case 6:
                  category3 = 4;
                  break;
            }
            cv.put("date3", String.valueOf(catId));
            db1.update("additionalexpenses", cv, "category3 = '" + category3 + "'", null);
         }
      }
         c.close();
      }

      // Old expense rows are converted as in copyDataFromDBHelper. Rows whose date3 does not parse
      // as a positive id are skipped.
      c = db1.query(
              "additionalexpenses",
              new String[] {"_id", "dateinseconds3", "date3", "expenses3", "category3", "catname3"},
              null, null, null, null, null
      );

      if (c != null) {
         ContentValues cv = new ContentValues();

         int timestamp;
         int expenses;

         while (c.moveToNext()) {

            timestamp = Math.round(c.getFloat(1));
            expenses = Math.round(c.getFloat(3));

            String dateLine = c.getString(2);
            int catId;
            try {
               catId = Integer.parseInt(dateLine);
            } catch(NumberFormatException nfe) {
               Log.d("LOG", "NFE expense");
               catId = 0;
            }

            if (catId > 0) {
               cv.put("category_id", catId);
               cv.put("amount", expenses);
               cv.put("timestamp", timestamp);
               cv.put("comment", "");
               db.insert("expense", null, cv);
            }
         }
         c.close();
      }

   }

   /**
    * Returns the notes whose timestamp falls in the half-open range [dateFrom, dateTo). If nothing
    * matches, the list is empty.
    */
   public List<Note> getNotes(long dateFrom, long dateTo) {
      List<Note> noteList = new ArrayList<Note>();
      // dateTo is exclusive, so consecutive ranges that share a bound never return the same note
      // twice.
      String selectQuery = "SELECT * FROM note WHERE timestamp >= '" + dateFrom + "' AND timestamp < '" + dateTo + "'";
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor cursor = db.rawQuery(selectQuery, null);

      if (cursor.getCount()>0) {
         while (cursor.moveToNext()) {
            Note note = new Note();
            // SELECT * is read by position, so these indices depend on the note table's column
            // order, starting with _id and timestamp.
            note.setId(cursor.getInt(0));
            note.setTimestamp(cursor.getLong(1));
            note.setTime(cursor.getString(2));
            note.setDate(cursor.getString(3));
            note.setClientId(cursor.getInt(4));
            note.setServiceTime(cursor.getString(5));
            note.setComment(cursor.getString(6));
            note.setPersonalEvent(cursor.getInt(7));
            note.setIncome(cursor.getInt(8));
            note.setTips(cursor.getInt(9));
            note.setExpenses(cursor.getInt(10));

            noteList.add(note);
         }
      }
      cursor.close();
      return noteList;
   }

   /**
    * Inserts a note and lets SQLite assign the _id.
    */
   public boolean addNote(SQLiteDatabase db, long timestamp, String time, String date, int clientId, String serviceTime,
                          String comment, int pers, int income, int tips, int expenses) {

      ContentValues insertNote = new ContentValues();
      insertNote.put("timestamp", timestamp);
      insertNote.put("time", time);
      insertNote.put("date", date);
      insertNote.put("client_id", clientId);
      insertNote.put("service_time", serviceTime);
      insertNote.put("comment", comment);
      insertNote.put("personal_event", pers);
      insertNote.put("income", income);
      insertNote.put("tips", tips);
      insertNote.put("expenses", expenses);

      boolean createSuccessful;

      // The result only says whether insert threw. The returned row id is not examined.
      try {
         db.insert("note", null, insertNote);
         createSuccessful = true;
      } catch(Exception e){
         Log.d("FS", "DB Insert exception: " + e);
         createSuccessful = false;
      }

      return createSuccessful;
   }

   /**
    * Like addNote, but writes the given noteId as _id instead of letting one be assigned.
    */
   public boolean addNoteMigrateToDevice(SQLiteDatabase db, int noteId, long timestamp, String time, String date, int clientId,
                                         String serviceTime, String comment, int pers, int income, int tips, int expenses) {

      ContentValues insertNote = new ContentValues();
      insertNote.put("_id", noteId);
      insertNote.put("timestamp", timestamp);
      insertNote.put("time", time);
      insertNote.put("date", date);
      insertNote.put("client_id", clientId);
      insertNote.put("service_time", serviceTime);
      insertNote.put("comment", comment);
      insertNote.put("personal_event", pers);
      insertNote.put("income", income);
      insertNote.put("tips", tips);
      insertNote.put("expenses", expenses);

      boolean createSuccessful;

      try {
         db.insert("note", null, insertNote);
         createSuccessful = true;
      } catch(Exception e){
         Log.d("FS", "DB Insert exception: " + e);
         createSuccessful = false;
      }

      return createSuccessful;
   }

   /**
    * Returns the new row id narrowed to int. A thrown exception gives 0.
    */
   public int addNoteReturnId(SQLiteDatabase db, long timestamp, String time, String date, int clientId, String serviceTime,
                              String comment, int pers, int income, int tips, int expenses) {

      ContentValues insertNote = new ContentValues();
      insertNote.put("timestamp", timestamp);
      insertNote.put("time", time);
      insertNote.put("date", date);
      insertNote.put("client_id", clientId);
      insertNote.put("service_time", serviceTime);
      insertNote.put("comment", comment);
      insertNote.put("personal_event", pers);
      insertNote.put("income", income);
      insertNote.put("tips", tips);
      insertNote.put("expenses", expenses);

      int noteId;

      try {
         // A failed insert that does not throw returns -1, which is passed through as is.
         noteId = (int) db.insert("note", null, insertNote);
      } catch(Exception e){
         Log.d("FS", "DB Insert exception: " + e);
         noteId = 0;
      }

      return noteId;
   }
}
