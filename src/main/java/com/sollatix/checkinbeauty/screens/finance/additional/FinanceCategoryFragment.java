/*
 * Shows one income or expense category, chosen by navigation arguments, with its entries listed
 * newest first, an entry count and a total. The user can add, edit and delete entries, and edit or
 * delete the category itself. Each write takes one of two paths, chosen by the master's
 * isDbMigrated flag. One is a Firestore transaction on the single masters/{id}/database/finance
 * document, after which the screen waits for the SharedUser observer to call setFinance again. The
 * other is a SQLiteHelper call, after which the handler re-reads the category and redraws the
 * list, count and sum itself. For users without an active subscription, interstitials from two ad
 * networks are preloaded, and after a local add one of them, or a free-version dialog, is shown
 * once ten minutes have passed since the last recorded show.
 */
package com.sollatix.checkinbeauty.screens.finance.additional;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.migrated.MigratedHelper;
import com.sollatix.checkinbeauty.migrated.model.ExpenseCategoryMigrated;
import com.sollatix.checkinbeauty.migrated.model.ExpenseMigrated;
import com.sollatix.checkinbeauty.migrated.model.FinanceMigrated;
import com.sollatix.checkinbeauty.migrated.model.IncomeCategoryMigrated;
import com.sollatix.checkinbeauty.migrated.model.IncomeMigrated;
import com.sollatix.checkinbeauty.migrated.shared.FinanceModel;
import com.sollatix.checkinbeauty.models.AdditionalFinance;
import com.sollatix.checkinbeauty.models.FinanceCategory;
import com.sollatix.checkinbeauty.models.FinanceCategoryIconColor;
import com.sollatix.checkinbeauty.shared.MasterModel;
import com.sollatix.checkinbeauty.shared.SharedUser;
import com.sollatix.checkinbeauty.sqlite.SQLiteHelper;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The dialogs share mutable state with the fragment: timeButtonClick debounces every tap,
 * timestampForDB carries the chosen date, and the category fields are rewritten by the edit
 * dialog. Every write handler reads mMasterModel, so it relies on the SharedUser observer having
 * delivered a user model first.
 */
public class FinanceCategoryFragment extends Fragment {

	private FirebaseFirestore firebaseFirestore;
	private SQLiteDatabase sqLiteDatabase;
	private SharedUser sharedUser;
	private Context context;
	private View view;

	private ConstraintLayout constraintLayoutCategoryBackground;
	private LinearLayoutCompat linearLayoutCompatCategory;
	private AppCompatButton appCompatButtonAddFinance;
	private ImageFilterView imageFilterViewIcon;
	private RecyclerView recyclerViewFinances;
	private TextView textViewCategoryCount;
	private TextView textViewCategoryName;
	private TextView textViewCategoryDescription;
	private TextView textViewCategorySum;

	private SharedPreferences sharedPreferencesMaster;
	private SharedPreferences sharedPreferencesAds;
	private SharedPreferences sharedPreferencesFinance;
	/**
	 * Default used until onCreateView reads the saved currency code; the adapter receives this
	 * value once, so a later change only shows after the view is recreated.
	 */
	private String currency = "USD";

	private androidx.appcompat.app.AlertDialog alertDialogProgressCircle;
	private Handler handlerCircleLoading;
	private AlertDialog alertDialogAddFinance;
	private AlertDialog alertDialogEditCategory;
	private AlertDialog alertDialogDeleteFinance;
	private AlertDialog alertDialogDeleteFinanceCategory;
	private AlertDialog alertDialogFreeVersion;
	private AlertDialog alertDialogEditFinance;
	private AlertDialog alertDialogNoOwnSubscription;
	/**
	 * Elapsed-realtime of the last accepted tap on any control in this fragment or its dialogs. A
	 * tap closer to it than the handler's threshold (Utils.TIME_BUTTON_CLICK_PREVENT, 200 ms or
	 * 100 ms) is ignored. Because the value is shared, a tap on one control also blocks a quick
	 * tap on another.
	 */
	private long timeButtonClick = 0;
	/**
	 * Date of the entry being added or edited, in epoch seconds. A dialog sets it when it opens
	 * and the date picker overwrites it. The OK handlers and their transaction closures read the
	 * field when they run, not a copy taken at open time.
	 */
	private long timestampForDB;
	/**
	 * Lets setFinance run on the first non-null user model even for a local (non-migrated) master,
	 * whose later emissions are otherwise ignored.
	 */
	private boolean firstCall = true;

	/**
	 * True for an income category, false for an expense category; it selects the SQLite table, the
	 * Firestore arrays and the texts and backgrounds used throughout.
	 */
	private boolean income;
	private int categoryId;
	private String categoryName;
	private String categoryDescription;
	/**
	 * Used as an index into Utils.getFinanceIconList() when the edit dialog opens, so it has to be
	 * a valid position in that list.
	 */
	private int categoryIcon;
	/**
	 * Rewritten by the edit dialog as soon as a colour is tapped, before OK is pressed.
	 */
	private int categoryColor;

	/**
	 * Replaced as a whole on every reload and then handed to the adapter; sorting happens on the
	 * new list before it is passed on.
	 */
	private List<AdditionalFinance> additionalFinances = new ArrayList<>();
	private AdditionalFinanceAdapter additionalFinanceAdapter;

	private MasterModel mMasterModel;
	private FinanceModel mFinanceModel;

	// Google Ads
	private InterstitialAd mInterstitialAd;

	// Yandex Ads
	private com.yandex.mobile.ads.interstitial.InterstitialAd yandexInterstitialAd;
	private InterstitialAdLoader yandexInterstitialAdLoader;


	@SuppressLint("SetTextI18n")
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated root is kept in a field because the delayed back-navigation after a
		// category delete uses it to find the NavController.
		view = inflater.inflate(R.layout.fragment_finance_category, container, false);
		context = inflater.getContext();

		firebaseFirestore = FirebaseFirestore.getInstance();
		// One writable handle is opened here and passed into every SQLiteHelper write method
		// below; reads go through the helper instance instead.
		sqLiteDatabase = SQLiteHelper.getInstance(context).getWritableDatabase();

		// Without arguments the category fields keep their defaults (false, 0, null). A migrated
		// master overwrites the name, description, icon and colour in setFinance anyway.
		if (getArguments() != null) {
			income = FinanceCategoryFragmentArgs.fromBundle(getArguments()).getIncomeArg();
			categoryId = FinanceCategoryFragmentArgs.fromBundle(getArguments()).getCategoryIdArg();
			categoryName = FinanceCategoryFragmentArgs.fromBundle(getArguments()).getCategoryNameArg();
			categoryDescription = FinanceCategoryFragmentArgs.fromBundle(getArguments()).getCategoryDescriptionArg();
			categoryIcon = FinanceCategoryFragmentArgs.fromBundle(getArguments()).getCategoryIconArg();
			categoryColor = FinanceCategoryFragmentArgs.fromBundle(getArguments()).getCategoryColorArg();
		}

		sharedPreferencesMaster = context.getSharedPreferences("shared_preferences_master", Context.MODE_PRIVATE);
		sharedPreferencesAds = context.getSharedPreferences("shared_preferences_ads", Context.MODE_PRIVATE);
		sharedPreferencesFinance = context.getSharedPreferences("shared_preferences_finance", Context.MODE_PRIVATE);
		// Only the currency code comes from preferences; Utils.getCurrency turns it into the
		// displayed prefix in setFinance and in the local write paths.
		currency = sharedPreferencesFinance.getString("sp_finance_currency", "USD");

		alertDialogProgressCircle = Utils.createProgressCircle(context);

		linearLayoutCompatCategory = view.findViewById(R.id.linearLayoutCompatCategory);
		appCompatButtonAddFinance = view.findViewById(R.id.appCompatButtonAddFinance);
		constraintLayoutCategoryBackground = view.findViewById(R.id.constraintLayoutCategoryBackground);
		imageFilterViewIcon = view.findViewById(R.id.imageFilterViewIcon);
		textViewCategoryCount = view.findViewById(R.id.textViewCategoryCount);
		textViewCategoryName = view.findViewById(R.id.textViewCategoryName);
		textViewCategoryDescription = view.findViewById(R.id.textViewCategoryDescription);
		textViewCategorySum = view.findViewById(R.id.textViewCategorySum);
		recyclerViewFinances = view.findViewById(R.id.recyclerViewFinances);

		recyclerViewFinances.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
		// The adapter starts on the still-empty list; setFinance supplies real data once the user
		// model arrives.
		additionalFinanceAdapter = new AdditionalFinanceAdapter(currency, income, additionalFinances);
		recyclerViewFinances.setAdapter(additionalFinanceAdapter);

		// Scoped to the activity, so this fragment sees the same user model as the other screens.
		// Each new emission refreshes the master and finance models that the write handlers read.
		sharedUser = new ViewModelProvider(requireActivity()).get(SharedUser.class);
		sharedUser.getUserModel().observe(getViewLifecycleOwner(), userModel -> {
			if (userModel != null) {
				mMasterModel = userModel.getMasterModel();
				mFinanceModel = userModel.getFinanceModel();

				// setFinance runs for the first non-null emission and, for a migrated master, for
				// every later one, so changes stored in Firestore show when they come back. The
				// local branches redraw themselves after each write.
				if (firstCall || mMasterModel.isDbMigrated()) {
					firstCall = false;
					setFinance();
				}

				// Runs on every emission for a non-subscriber. Both loaders return early while an
				// ad is already held, so repeated emissions do not stack requests.
				if (!mMasterModel.isSubsActive()) {
					loadAds();
					loadYandexAds();
				}
			}
		});

		// Tapping the category header opens the edit dialog for name, description, icon and
		// colour.
		linearLayoutCompatCategory.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			startAlertEditCategory();
		});

		// The adapter passes the tapped entry's id, timestamp, amount and comment, which prefill
		// the edit dialog.
		additionalFinanceAdapter.setOnAdditionalFinanceCLickListener((id, timestamp, amount, comment) -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			startAlertEditFinance(id, timestamp, amount, comment);
		});

		appCompatButtonAddFinance.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			startAlertAddFinance();
		});

		return view;
	}

	@SuppressLint("SetTextI18n")
	private void setFinance() {
		// For a migrated master, the category's look and text come from the Firestore-backed model
		// rather than the navigation arguments. This is how an edit made by startAlertEditCategory
		// reaches the header after the document changes.
		if (mMasterModel.isDbMigrated()) {
			FinanceCategory financeCategory = MigratedHelper.getAdditionalFinanceCategory(income, categoryId, mFinanceModel.getFinanceMigrated().getIncomeCategories(),
					mFinanceModel.getFinanceMigrated().getExpenseCategories());
			categoryColor = financeCategory.getColor();
			categoryIcon = financeCategory.getIcon();
			categoryName = financeCategory.getName();
			categoryDescription = financeCategory.getDescription();

			additionalFinances = MigratedHelper.getAdditionalFinanceInCategory(income, categoryId, mFinanceModel.getFinanceMigrated().getIncomes(), mFinanceModel.getFinanceMigrated().getExpenses());
		} else
			additionalFinances = SQLiteHelper.getInstance(context).getAdditionalFinanceInCategory(income, categoryId);
		// Descending by timestamp, so the newest entry is first: timestamps 100, 300, 200 are
		// shown as 300, 200, 100.
		additionalFinances.sort((additionalFinance1, additionalFinance2) -> Long.compare(additionalFinance2.getTimestamp(), additionalFinance1.getTimestamp()));
		additionalFinanceAdapter.setAdditionalFinances(additionalFinances);

		// The sum badge uses one background for income and another for expenses; the category's
		// own colour only tints the header at the next step.
		if (income)
			textViewCategorySum.setBackground(ContextCompat.getDrawable(context, R.drawable.background_income));
		else
			textViewCategorySum.setBackground(ContextCompat.getDrawable(context, R.drawable.background_expenses));

		// categoryColor and categoryIcon are stored codes; Utils maps them to drawable resources.
		constraintLayoutCategoryBackground.setBackground(ContextCompat.getDrawable(context, Utils.getFinanceCategoryBackground(categoryColor)));
		imageFilterViewIcon.setImageDrawable(ContextCompat.getDrawable(context, Utils.getFinanceCategoryIcon(categoryIcon)));
		textViewCategoryName.setText(categoryName);
		textViewCategoryDescription.setText(categoryDescription);
		// INVISIBLE rather than GONE, so the badge keeps its space and the header layout does not
		// shift when the list becomes empty.
		if (additionalFinances.size() > 0) {
			textViewCategoryCount.setText(String.valueOf(additionalFinances.size()));
			textViewCategoryCount.setVisibility(View.VISIBLE);
		} else {
			textViewCategoryCount.setVisibility(View.INVISIBLE);
		}

		// The text is the currency prefix, two spaces, then the formatted total. For amounts 1500
		// and 250 the loop gives 1750, which Utils.getThousandFormat formats after the prefix.
		String categorySum = Utils.getCurrency(currency, context) + "  ";
		int sum = 0;
		for (int i = 0; i < additionalFinances.size(); i++) {
			sum += additionalFinances.get(i).getAmount();
		}
		categorySum += Utils.getThousandFormat(sum);
		textViewCategorySum.setText(categorySum);
	}

	private void startAlertAddFinance() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_additional_finance, null);

		TextView textViewDate = dialogView.findViewById(R.id.textViewDate);
		AppCompatEditText appCompatEditTextAmount = dialogView.findViewById(R.id.appCompatEditTextAmount);
		AppCompatEditText appCompatEditTextComment = dialogView.findViewById(R.id.appCompatEditTextComment);
		AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

		// The dialog opens on the current moment, converted from milliseconds to seconds and
		// normalised by Utils.getTimestampForDB before it is displayed.
		timestampForDB = Utils.getTimestampForDB(System.currentTimeMillis() / 1000);
		textViewDate.setText(Utils.getDateFromTimestamp(timestampForDB));

		// DatePickerDialog reports a zero-based month, hence month + 1. The picked day is stored
		// as 10:00 local time. For example, day 5 with month index 2 becomes 5 March at 10:00 in
		// the device zone.
		DatePickerDialog.OnDateSetListener onDateSetListener = (datePicker, year, month, day) -> {
			LocalDate localDate = LocalDate.of(year, month + 1, day);
			LocalDateTime localDateTime = localDate.atStartOfDay().plusHours(10);
			// The offset is looked up for that exact local time in the system zone's rules, so
			// daylight-saving periods give the correct epoch second for 10:00 local.
			timestampForDB = localDateTime.toEpochSecond(ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(localDateTime));
			textViewDate.setText(Utils.getDateFromTimestamp(timestampForDB));
		};

		int day = Utils.getDayFromTimestamp(timestampForDB);
		// The picker opens on the date now in timestampForDB. The month is shifted back to
		// zero-based because DatePickerDialog expects that form.
		int month = Utils.getMonthFromTimestamp(timestampForDB) - 1;
		int year = Utils.getYearFromTimestamp(timestampForDB);
		DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DatePickerDialog, onDateSetListener, year, month, day);

		if (income)
			appCompatEditTextAmount.setHint(context.getString(R.string.hint_additional_income));
		else
			appCompatEditTextAmount.setHint(context.getString(R.string.hint_additional_expense));

		builder.setView(dialogView);

		alertDialogAddFinance = builder.create();
		// The window background is cleared so only the dialog layout's own shape is visible;
		// getWindow() is non-null once create() has run.
		Objects.requireNonNull(alertDialogAddFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
		alertDialogAddFinance.show();

		// Listeners are attached after show(). They only fire on user taps, so the order does not
		// matter to them.
		textViewDate.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			datePickerDialog.show();
		});

		appCompatButtonOk.setOnClickListener(v -> {
			// A shorter 200 ms threshold guards the OK button instead of
			// Utils.TIME_BUTTON_CLICK_PREVENT.
			if (SystemClock.elapsedRealtime() - timeButtonClick < 200)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();

			// With an empty or blank amount nothing happens and the dialog stays open. Apostrophes
			// are stripped before parsing, so "1'500" is read as 1500.
			if (appCompatEditTextAmount.getText() != null && appCompatEditTextAmount.getText().toString().trim().length() > 0) {
				// fix " ' "
				int amount = Integer.parseInt(appCompatEditTextAmount.getText().toString().trim().replace("'", ""));
				String comment = "";
				if (appCompatEditTextComment.getText() != null && appCompatEditTextComment.getText().toString().trim().length() > 0) {
					comment = appCompatEditTextComment.getText().toString().trim().replace("'", "");
				}
				// A migrated master can write only with an active subscription of type 2 and a
				// network connection. Otherwise it gets the no-subscription dialog or a toast, and
				// nothing is stored.
				if (mMasterModel.isDbMigrated()) {
					if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
						if (Utils.isNetworkAvailable(context)) {
							showLoading();

							// The whole finance dataset of a master sits in this one document, in
							// the arrays incomes, expenses, incomeCategories and expenseCategories
							// plus the two last-id counters.
							DocumentReference financeReference = firebaseFirestore.collection("masters").document(mMasterModel.getId())
									.collection("database").document("finance");

							String finalComment = comment;
							// The new id is computed inside the transaction from the document's
							// current counter. Because Firestore retries a transaction when the
							// document changes underneath it, the id is taken again from fresh
							// data on a retry. For example, incomeLastId 41 gives the new entry id
							// 42, and the counter is set to 42.
							firebaseFirestore.runTransaction((transaction) -> {
								FinanceMigrated finance = transaction.get(financeReference).toObject(FinanceMigrated.class);
								if (finance != null) {
									if (income) {
										// income
										int lastId = finance.getIncomeLastId();
										lastId++;

										IncomeMigrated incomeM = new IncomeMigrated();
										// The new record gets, in order, the new id, this
										// category's id, the chosen timestamp, the amount and the
										// comment.
										incomeM.setA(lastId);
										incomeM.setB(categoryId);
										incomeM.setC(timestampForDB);
										incomeM.setD(amount);
										incomeM.setE(finalComment);

										// add one income to the entire income array
										transaction.update(financeReference, "incomeLastId", lastId, "incomes", FieldValue.arrayUnion(incomeM));
									} else {
										// expense
										int lastId = finance.getExpenseLastId();
										lastId++;

										ExpenseMigrated expenseM = new ExpenseMigrated();
										expenseM.setA(lastId);
										expenseM.setB(categoryId);
										expenseM.setC(timestampForDB);
										expenseM.setD(amount);
										expenseM.setE(finalComment);

										transaction.update(financeReference, "expenseLastId", lastId, "expenses", FieldValue.arrayUnion(expenseM));
									}
								}
								// A missing document makes toObject return null. No update is made
								// and the success listener receives false.
								return finance != null;
							}).addOnSuccessListener(added -> {
								Log.d("FS", "Transaction success!");

								// The local usage counters grow by one read and one write only
								// when the document existed and was updated.
								if (added) {
									// read and write operation counter
									int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
									sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", ++reads).apply();
									int write = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
									sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", ++write).apply();
								}
								// The list is not redrawn here; for a migrated master it changes
								// only when setFinance runs on the next user model emission.
								hideLoading();
								alertDialogAddFinance.dismiss();

							}).addOnFailureListener(e -> {
								Log.d("FS", "Transaction failure.", e);

								hideLoading();
								Toast.makeText(context, context.getString(R.string.toast_error_add_finance), Toast.LENGTH_LONG).show();
							});
						} else {
							Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
						}
					} else {
						startAlertNoSubscription();
					}
				} else {
					// The local path re-reads the category from SQLite and repeats the list, count
					// and sum steps of setFinance, without touching the header.
					if (SQLiteHelper.getInstance(context).addAdditionalFinance(sqLiteDatabase, income, categoryId, timestampForDB, amount, comment)) {
						additionalFinances = SQLiteHelper.getInstance(context).getAdditionalFinanceInCategory(income, categoryId);
						additionalFinances.sort((additionalFinance1, additionalFinance2) -> Long.compare(additionalFinance2.getTimestamp(), additionalFinance1.getTimestamp()));
						additionalFinanceAdapter.setAdditionalFinances(additionalFinances);

						if (additionalFinances.size() > 0) {
							textViewCategoryCount.setText(String.valueOf(additionalFinances.size()));
							textViewCategoryCount.setVisibility(View.VISIBLE);
						} else {
							textViewCategoryCount.setVisibility(View.INVISIBLE);
						}

						String categorySum = Utils.getCurrency(currency, context) + "  ";
						int sum = 0;
						for (int i = 0; i < additionalFinances.size(); i++) {
							sum += additionalFinances.get(i).getAmount();
						}
						categorySum += Utils.getThousandFormat(sum);
						textViewCategorySum.setText(categorySum);

						alertDialogAddFinance.dismiss();
						// An ad or the free-version dialog may follow only a successful local add;
						// edits, deletes and migrated adds never trigger it.
						showAdsOrDialogFreeVersion();
					} else {
						Toast.makeText(context, context.getString(R.string.toast_error_add_finance), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	private void startAlertEditFinance(int id, long timestamp, int amount, String comment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_additional_finance, null);

		TextView textViewDate = dialogView.findViewById(R.id.textViewDate);
		ImageFilterView imageFilterViewDeleteFinance = dialogView.findViewById(R.id.imageFilterViewDeleteFinance);
		AppCompatEditText appCompatEditTextAmount = dialogView.findViewById(R.id.appCompatEditTextAmount);
		AppCompatEditText appCompatEditTextComment = dialogView.findViewById(R.id.appCompatEditTextComment);
		AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

		// The entry's own timestamp is normalised and becomes the starting date in the label and
		// the picker.
		timestampForDB = Utils.getTimestampForDB(timestamp);
		textViewDate.setText(Utils.getDateFromTimestamp(timestampForDB));

		DatePickerDialog.OnDateSetListener onDateSetListener = (datePicker, year, month, day) -> {
			LocalDate localDate = LocalDate.of(year, month + 1, day);
			LocalDateTime localDateTime = localDate.atStartOfDay().plusHours(10);
			timestampForDB = localDateTime.toEpochSecond(ZoneId.of(ZoneId.systemDefault().getId()).getRules().getOffset(localDateTime));
			textViewDate.setText(Utils.getDateFromTimestamp(timestampForDB));
		};

		int day = Utils.getDayFromTimestamp(timestampForDB);
		int month = Utils.getMonthFromTimestamp(timestampForDB) - 1;
		int year = Utils.getYearFromTimestamp(timestampForDB);
		DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DatePickerDialog, onDateSetListener, year, month, day);

		if (income)
			appCompatEditTextAmount.setHint(context.getString(R.string.hint_additional_income));
		else
			appCompatEditTextAmount.setHint(context.getString(R.string.hint_additional_expense));

		// An amount of zero or less leaves the field empty, so the hint shows instead.
		if (amount > 0) appCompatEditTextAmount.setText(String.valueOf(amount));
		appCompatEditTextComment.setText(comment);

		builder.setView(dialogView);

		alertDialogEditFinance = builder.create();
		Objects.requireNonNull(alertDialogEditFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
		alertDialogEditFinance.show();

		imageFilterViewDeleteFinance.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			// The delete confirmation opens on top of this dialog; after a successful delete both
			// are closed.
			startAlertDeleteFinance(id);
		});

		textViewDate.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			datePickerDialog.show();
		});

		appCompatButtonOk.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < 200)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();

			if (appCompatEditTextAmount.getText() != null && appCompatEditTextAmount.getText().toString().trim().length() > 0) {
				// fix " ' "
				int newAmount = Integer.parseInt(appCompatEditTextAmount.getText().toString().trim().replace("'", ""));
				String newComment = "";
				if (appCompatEditTextComment.getText() != null && appCompatEditTextComment.getText().toString().trim().length() > 0) {
					newComment = appCompatEditTextComment.getText().toString().trim().replace("'", "");
				}

				if (mMasterModel.isDbMigrated()) {
					if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
						if (Utils.isNetworkAvailable(context)) {
							showLoading();

							DocumentReference financeReference = firebaseFirestore.collection("masters").document(mMasterModel.getId())
									.collection("database").document("finance");

							String finalNewComment = newComment;
							// Entries are matched by id. Each match is removed with arrayRemove,
							// which needs an object equal to the stored one, so the read copy is
							// passed. A rebuilt copy is then added with arrayUnion, keeping the id
							// and category and taking the new timestamp, amount and comment.
							// edited counts the matches and stays 0 when the document or the entry
							// is missing.
							firebaseFirestore.runTransaction((transaction) -> {
								FinanceMigrated finance = transaction.get(financeReference).toObject(FinanceMigrated.class);
								int edited = 0;
								if (finance != null) {
									if (income) {
										// income
										for (int i = 0; i < finance.getIncomes().size(); i++) {
											if (finance.getIncomes().get(i).getA() == id) {
												IncomeMigrated incomeM = new IncomeMigrated();
												incomeM.setA(finance.getIncomes().get(i).getA());
												incomeM.setB(finance.getIncomes().get(i).getB());
												incomeM.setC(timestampForDB);
												incomeM.setD(newAmount);
												incomeM.setE(finalNewComment);

												transaction.update(financeReference, "incomes", FieldValue.arrayRemove(finance.getIncomes().get(i)));
												// The remove and the add go in as two updates in the
												// same transaction, applied in that order, so the
												// field ends up holding the new version rather than
												// both.
												transaction.update(financeReference, "incomes", FieldValue.arrayUnion(incomeM));
												edited++;
											}
										}
									} else {
										// expense
										for (int i = 0; i < finance.getExpenses().size(); i++) {
											if (finance.getExpenses().get(i).getA() == id) {
												ExpenseMigrated expenseM = new ExpenseMigrated();
												expenseM.setA(finance.getExpenses().get(i).getA());
												expenseM.setB(finance.getExpenses().get(i).getB());
												expenseM.setC(timestampForDB);
												expenseM.setD(newAmount);
												expenseM.setE(finalNewComment);

												transaction.update(financeReference, "expenses", FieldValue.arrayRemove(finance.getExpenses().get(i)));
												transaction.update(financeReference, "expenses", FieldValue.arrayUnion(expenseM));
												edited++;
											}
										}
									}
								}
								return edited;
							}).addOnSuccessListener(edited -> {
								Log.d("FS", "Transaction success!");

								// read and write operation counter
								int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
								// One read and two writes are counted per matched entry. With one
								// match the read counter grows by 1 and the write counter by 2;
								// with no match both stay the same.
								sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + edited).apply();
								int write = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
								sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", write + 2 * edited).apply();
								hideLoading();
								alertDialogEditFinance.dismiss();

							}).addOnFailureListener(e -> {
								Log.d("FS", "Transaction failure.", e);

								hideLoading();
								Toast.makeText(context, context.getString(R.string.toast_error_edit_finance), Toast.LENGTH_LONG).show();
							});
						} else {
							Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
						}
					} else {
						startAlertNoSubscription();
					}
				} else {
					// The local edit targets the row by entry id, and the category list is then
					// reloaded to show the new values and order.
					if (SQLiteHelper.getInstance(context).editAdditionalFinance(sqLiteDatabase, income, id, timestampForDB, newAmount, newComment)) {
						additionalFinances = SQLiteHelper.getInstance(context).getAdditionalFinanceInCategory(income, categoryId);
						additionalFinances.sort((additionalFinance1, additionalFinance2) -> Long.compare(additionalFinance2.getTimestamp(), additionalFinance1.getTimestamp()));
						additionalFinanceAdapter.setAdditionalFinances(additionalFinances);

						if (additionalFinances.size() > 0) {
							textViewCategoryCount.setText(String.valueOf(additionalFinances.size()));
							textViewCategoryCount.setVisibility(View.VISIBLE);
						} else {
							textViewCategoryCount.setVisibility(View.INVISIBLE);
						}

						String categorySum = Utils.getCurrency(currency, context) + "  ";
						int sum = 0;
						for (int i = 0; i < additionalFinances.size(); i++) {
							sum += additionalFinances.get(i).getAmount();
						}
						categorySum += Utils.getThousandFormat(sum);
						textViewCategorySum.setText(categorySum);

						alertDialogEditFinance.dismiss();
					} else {
						Toast.makeText(context, context.getString(R.string.toast_error_edit_finance), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Confirmation dialog for deleting one entry; it is opened from the edit dialog and closes
	 * that dialog as well when the delete succeeds.
	 */
	private void startAlertDeleteFinance(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

		TextView cardTextViewCardQuestion = dialogView.findViewById(R.id.textViewConfirmQuestion);
		cardTextViewCardQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_finance));

		AppCompatButton appCompatButtonNo = dialogView.findViewById(R.id.appCompatButtonNo);
		AppCompatButton appCompatButtonYes = dialogView.findViewById(R.id.appCompatButtonYes);

		builder.setView(dialogView);

		alertDialogDeleteFinance = builder.create();
		Objects.requireNonNull(alertDialogDeleteFinance.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
		alertDialogDeleteFinance.show();

		appCompatButtonNo.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			alertDialogDeleteFinance.dismiss();
		});

		// Removes every entry with the given id from the income or expense array. deleted counts
		// them, and both usage counters grow by that number.
		appCompatButtonYes.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();

			if (mMasterModel.isDbMigrated()) {
				if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
					if (Utils.isNetworkAvailable(context)) {
						showLoading();

						DocumentReference financeReference = firebaseFirestore.collection("masters").document(mMasterModel.getId())
								.collection("database").document("finance");

						firebaseFirestore.runTransaction((transaction) -> {
							FinanceMigrated finance = transaction.get(financeReference).toObject(FinanceMigrated.class);
							int deleted = 0;
							if (finance != null) {
								if (income) {
									// income
									for (int i = 0; i < finance.getIncomes().size(); i++) {
										if (finance.getIncomes().get(i).getA() == id) {
											transaction.update(financeReference, "incomes", FieldValue.arrayRemove(finance.getIncomes().get(i)));
											deleted++;
										}
									}
								} else {
									// expense
									for (int i = 0; i < finance.getExpenses().size(); i++) {
										if (finance.getExpenses().get(i).getA() == id) {
											transaction.update(financeReference, "expenses", FieldValue.arrayRemove(finance.getExpenses().get(i)));
											deleted++;
										}
									}
								}
							}
							return deleted;
						}).addOnSuccessListener(deleted -> {
							Log.d("FS", "Transaction success!");

							// read and write operation counter
							int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
							sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + deleted).apply();
							int write = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
							sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", write + deleted).apply();

							hideLoading();
							alertDialogDeleteFinance.dismiss();
							// The edit dialog underneath is closed too, because its entry no
							// longer exists.
							if (alertDialogEditFinance != null) alertDialogEditFinance.dismiss();

						}).addOnFailureListener(e -> {
							Log.d("FS", "Transaction failure.", e);

							hideLoading();
							Toast.makeText(context, context.getString(R.string.toast_error_delete_finance), Toast.LENGTH_LONG).show();
						});
					} else {
						Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
					}
				} else {
					startAlertNoSubscription();
				}
			} else {
				if (SQLiteHelper.getInstance(context).deleteFinance(sqLiteDatabase, income, id)) {
					additionalFinances = SQLiteHelper.getInstance(context).getAdditionalFinanceInCategory(income, categoryId);
					additionalFinances.sort((additionalFinance1, additionalFinance2) -> Long.compare(additionalFinance2.getTimestamp(), additionalFinance1.getTimestamp()));
					additionalFinanceAdapter.setAdditionalFinances(additionalFinances);

					if (additionalFinances.size() > 0) {
						textViewCategoryCount.setText(String.valueOf(additionalFinances.size()));
						textViewCategoryCount.setVisibility(View.VISIBLE);
					} else {
						textViewCategoryCount.setVisibility(View.INVISIBLE);
					}

					String categorySum = Utils.getCurrency(currency, context) + "  ";
					int sum = 0;
					for (int i = 0; i < additionalFinances.size(); i++) {
						sum += additionalFinances.get(i).getAmount();
					}
					categorySum += Utils.getThousandFormat(sum);
					textViewCategorySum.setText(categorySum);

					alertDialogDeleteFinance.dismiss();
					// The field may still hold an earlier edit dialog. Dismissing a dialog that is
					// already closed has no effect.
					if (alertDialogEditFinance != null) alertDialogEditFinance.dismiss();
				} else {
					Toast.makeText(context, context.getString(R.string.toast_error_delete_finance), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void startAlertEditCategory() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_finance_category, null);

		ImageFilterView imageFilterViewDeleteFinanceCategory = dialogView.findViewById(R.id.imageFilterViewDeleteFinanceCategory);
		AppCompatEditText appCompatEditTextCategoryName = dialogView.findViewById(R.id.appCompatEditTextCategoryName);
		AppCompatEditText appCompatEditTextDescription = dialogView.findViewById(R.id.appCompatEditTextDescription);
		RecyclerView recyclerViewColors = dialogView.findViewById(R.id.recyclerViewColors);
		RecyclerView recyclerViewIcons = dialogView.findViewById(R.id.recyclerViewIcons);
		AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);

		// The horizontal LinearLayoutManager is replaced at once by a wrapping, centred flexbox
		// layout, so the colours and icons flow in rows.
		recyclerViewColors.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
		FlexboxLayoutManager flexboxLayoutManagerColor = new FlexboxLayoutManager(context);
		flexboxLayoutManagerColor.setFlexDirection(FlexDirection.ROW);
		flexboxLayoutManagerColor.setJustifyContent(JustifyContent.CENTER);
		recyclerViewColors.setLayoutManager(flexboxLayoutManagerColor);
		recyclerViewColors.setNestedScrollingEnabled(false);
		FinanceCategoryColorAdapter financeCategoryColorAdapter = new FinanceCategoryColorAdapter();
		financeCategoryColorAdapter.setColors(Utils.getFinanceColorList());
		recyclerViewColors.setAdapter(financeCategoryColorAdapter);

		recyclerViewIcons.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
		FlexboxLayoutManager flexboxLayoutManagerIcon = new FlexboxLayoutManager(context);
		flexboxLayoutManagerIcon.setFlexDirection(FlexDirection.ROW);
		flexboxLayoutManagerIcon.setJustifyContent(JustifyContent.CENTER);
		recyclerViewIcons.setLayoutManager(flexboxLayoutManagerIcon);
		recyclerViewIcons.setNestedScrollingEnabled(false);
		FinanceCategoryIconAdapter financeCategoryIconAdapter = new FinanceCategoryIconAdapter();
		// Every icon takes the current category colour and starts unselected; then the entry at
		// position categoryIcon is marked selected. This treats the icon code as its list
		// position.
		List<FinanceCategoryIconColor> financeCategoryIconColors = Utils.getFinanceIconList();
		for (int i = 0; i < financeCategoryIconColors.size(); i++) {
			financeCategoryIconColors.get(i).setColor(categoryColor);
			financeCategoryIconColors.get(i).setSelected(false);
		}
		financeCategoryIconColors.get(categoryIcon).setSelected(true);
		financeCategoryIconAdapter.setIconsColors(financeCategoryIconColors);
		recyclerViewIcons.setAdapter(financeCategoryIconAdapter);

		appCompatEditTextCategoryName.setText(categoryName);
		appCompatEditTextDescription.setText(categoryDescription);

		builder.setView(dialogView);

		alertDialogEditCategory = builder.create();
		Objects.requireNonNull(alertDialogEditCategory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
		alertDialogEditCategory.show();

		imageFilterViewDeleteFinanceCategory.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			startAlertDeleteFinanceCategory();
		});

		// Picking a colour updates categoryColor at once and recolours every icon in the dialog.
		// The field keeps the new value even if the dialog is closed without pressing OK.
		financeCategoryColorAdapter.setOnFinanceCategoryColorClickListener(color -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < 100)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();

			categoryColor = color;
			for (int i = 0; i < financeCategoryIconColors.size(); i++) {
				financeCategoryIconColors.get(i).setColor(color);
				financeCategoryIconAdapter.notifyDataSetChanged();
			}
		});

		// The adapter reports both the icon code and its position. The code is compared with
		// categoryIcon, while the position decides which item is marked selected. Tapping the
		// already chosen icon changes nothing.
		financeCategoryIconAdapter.setOnFinanceCategoryIconClickListener((icon, isSelected, position) -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < 100)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();

			if (categoryIcon != icon) {
				for (int i = 0; i < financeCategoryIconColors.size(); i++) {
					financeCategoryIconColors.get(i).setSelected(false);
				}
				financeCategoryIconColors.get(position).setSelected(true);
				financeCategoryIconAdapter.notifyDataSetChanged();

				categoryIcon = icon;
			}
		});

		appCompatButtonOk.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < 200)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();

			// A blank name leaves the dialog open and stores nothing; the description may be
			// empty. Apostrophes are removed from both.
			if (appCompatEditTextCategoryName.getText() != null && appCompatEditTextCategoryName.getText().toString().trim().length() > 0) {

				String name = appCompatEditTextCategoryName.getText().toString().trim();
				// fix " ' "
				String newName = name.replace("'", "");
				String newDescriptions = "";
				if (appCompatEditTextDescription.getText() != null && appCompatEditTextDescription.getText().toString().trim().length() > 0) {
					String descriptions = appCompatEditTextDescription.getText().toString().trim();
					// fix " ' "
					newDescriptions = descriptions.replace("'", "");
				}

				if (mMasterModel.isDbMigrated()) {
					if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
						if (Utils.isNetworkAvailable(context)) {
							showLoading();

							DocumentReference financeReference = firebaseFirestore.collection("masters").document(mMasterModel.getId())
									.collection("database").document("finance");

							String finalNewDescriptions = newDescriptions;
							// The category is matched by id, removed in its stored form and added
							// back with the new name, description, icon and colour. The counters
							// then grow by one read and two writes per match.
							firebaseFirestore.runTransaction((transaction) -> {
								FinanceMigrated finance = transaction.get(financeReference).toObject(FinanceMigrated.class);
								int edited = 0;
								if (finance != null) {
									if (income) {
										// income
										for (int i = 0; i < finance.getIncomeCategories().size(); i++) {
											if (finance.getIncomeCategories().get(i).getA() == categoryId) {
												IncomeCategoryMigrated incomeCategoryM = new IncomeCategoryMigrated();
												incomeCategoryM.setA(finance.getIncomeCategories().get(i).getA());
												incomeCategoryM.setB(newName);
												incomeCategoryM.setC(finalNewDescriptions);
												incomeCategoryM.setD(categoryIcon);
												incomeCategoryM.setE(categoryColor);

												transaction.update(financeReference, "incomeCategories", FieldValue.arrayRemove(finance.getIncomeCategories().get(i)));
												transaction.update(financeReference, "incomeCategories", FieldValue.arrayUnion(incomeCategoryM));
												edited++;
											}
										}
									} else {
										// expense
										for (int i = 0; i < finance.getExpenseCategories().size(); i++) {
											if (finance.getExpenseCategories().get(i).getA() == categoryId) {
												ExpenseCategoryMigrated expenseCategoryM = new ExpenseCategoryMigrated();
												expenseCategoryM.setA(finance.getExpenseCategories().get(i).getA());
												expenseCategoryM.setB(newName);
												expenseCategoryM.setC(finalNewDescriptions);
												expenseCategoryM.setD(categoryIcon);
												expenseCategoryM.setE(categoryColor);

												transaction.update(financeReference, "expenseCategories", FieldValue.arrayRemove(finance.getExpenseCategories().get(i)));
												transaction.update(financeReference, "expenseCategories", FieldValue.arrayUnion(expenseCategoryM));
												edited++;
											}
										}
									}
								}
								return edited;
							}).addOnSuccessListener(edited -> {
								Log.d("FS", "Transaction success!");

								// read and write operation counter
								int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
								sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", reads + edited).apply();
								int write = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
								sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", write + 2 * edited).apply();

								hideLoading();
								// For a migrated master the header is redrawn by setFinance once
								// the document change arrives through SharedUser.
								alertDialogEditCategory.dismiss();

							}).addOnFailureListener(e -> {
								Log.d("FS", "Transaction failure.", e);

								hideLoading();
								Toast.makeText(context, context.getString(R.string.toast_error_edit_category), Toast.LENGTH_LONG).show();
							});
						} else {
							Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
						}
					} else {
						startAlertNoSubscription();
					}
				} else {
					// Income and expense categories are edited through separate helper methods;
					// both receive the icon and colour fields the dialog has already updated.
					boolean isSuccessEditCategory;
					if (income)
						isSuccessEditCategory = SQLiteHelper.getInstance(context).editIncomeCategory(
								sqLiteDatabase, categoryId, newName, newDescriptions, categoryIcon, categoryColor);
					else
						isSuccessEditCategory = SQLiteHelper.getInstance(context).editExpenseCategory(
								sqLiteDatabase, categoryId, newName, newDescriptions, categoryIcon, categoryColor);

					// On success the header is redrawn from the new values, and the name and
					// description fields are updated so a later edit dialog opens prefilled with
					// them.
					if (isSuccessEditCategory) {
						constraintLayoutCategoryBackground.setBackground(ContextCompat.getDrawable(context, Utils.getFinanceCategoryBackground(categoryColor)));
						imageFilterViewIcon.setImageDrawable(ContextCompat.getDrawable(context, Utils.getFinanceCategoryIcon(categoryIcon)));
						categoryName = newName;
						categoryDescription = newDescriptions;
						textViewCategoryName.setText(newName);
						textViewCategoryDescription.setText(newDescriptions);

						alertDialogEditCategory.dismiss();
					} else {
						Toast.makeText(context, context.getString(R.string.toast_error_edit_category), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Confirmation dialog for deleting the whole category; its question text depends on whether
	 * the category is income or expense.
	 */
	private void startAlertDeleteFinanceCategory() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

		TextView cardTextViewCardQuestion = dialogView.findViewById(R.id.textViewConfirmQuestion);
		if (income) cardTextViewCardQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_finance_category_income));
		else cardTextViewCardQuestion.setText(context.getString(R.string.dialog_confirm_question_delete_finance_category_expense));

		AppCompatButton appCompatButtonNo = dialogView.findViewById(R.id.appCompatButtonNo);
		AppCompatButton appCompatButtonYes = dialogView.findViewById(R.id.appCompatButtonYes);

		builder.setView(dialogView);

		alertDialogDeleteFinanceCategory = builder.create();
		Objects.requireNonNull(alertDialogDeleteFinanceCategory.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
		alertDialogDeleteFinanceCategory.show();

		appCompatButtonNo.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			alertDialogDeleteFinanceCategory.dismiss();
		});

		// In one transaction this collects every entry whose category id matches and the category
		// record with the matching id. A single update then removes the category and, through
		// arrayRemove with the collected array, all of its entries. With no matching entries the
		// entries array is left as it is.
		appCompatButtonYes.setOnClickListener(v -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();

			if (mMasterModel.isDbMigrated()) {
				if (mMasterModel.isSubsActive() && mMasterModel.getSubsType() == 2) {
					if (Utils.isNetworkAvailable(context)) {
						showLoading();

						DocumentReference financeReference = firebaseFirestore.collection("masters").document(mMasterModel.getId())
								.collection("database").document("finance");

						String description = categoryDescription;

						firebaseFirestore.runTransaction((transaction) -> {
							FinanceMigrated finance = transaction.get(financeReference).toObject(FinanceMigrated.class);
							if (finance != null) {
								if (income) {
									// income
									List<IncomeMigrated> incomes = new ArrayList<>();
									for (int i = 0; i < finance.getIncomes().size(); i++) {
										if (finance.getIncomes().get(i).getB() == categoryId) {
											incomes.add(finance.getIncomes().get(i));
										}
									}
									IncomeCategoryMigrated incomeCategory = new IncomeCategoryMigrated();
									for (int i = 0; i < finance.getIncomeCategories().size(); i++) {
										if (finance.getIncomeCategories().get(i).getA() == categoryId) {
											incomeCategory = finance.getIncomeCategories().get(i);
										}
									}
									transaction.update(financeReference, "incomeCategories", FieldValue.arrayRemove(incomeCategory), "incomes", FieldValue.arrayRemove(incomes.toArray()));
								} else {
									// expense
									List<ExpenseMigrated> expenses = new ArrayList<>();
									for (int i = 0; i < finance.getExpenses().size(); i++) {
										if (finance.getExpenses().get(i).getB() == categoryId) {
											expenses.add(finance.getExpenses().get(i));
										}
									}
									ExpenseCategoryMigrated expenseCategory = new ExpenseCategoryMigrated();
									for (int i = 0; i < finance.getExpenseCategories().size(); i++) {
										if (finance.getExpenseCategories().get(i).getA() == categoryId) {
											expenseCategory = finance.getExpenseCategories().get(i);
										}
									}
									transaction.update(financeReference, "expenseCategories", FieldValue.arrayRemove(expenseCategory), "expenses", FieldValue.arrayRemove(expenses.toArray()));
								}
							}
							return finance != null;
						}).addOnSuccessListener(deleted -> {
							Log.d("FS", "Transaction success!");

							// The whole delete is counted as one read and one write, however many
							// entries were removed.
							if (deleted) {
								// read and write operation counter
								int reads = sharedPreferencesMaster.getInt("sp_master_last_stat_reads", 0);
								sharedPreferencesMaster.edit().putInt("sp_master_last_stat_reads", ++reads).apply();
								int writes = sharedPreferencesMaster.getInt("sp_master_last_stat_writes", 0);
								sharedPreferencesMaster.edit().putInt("sp_master_last_stat_writes", ++writes).apply();
							}

							hideLoading();
							alertDialogDeleteFinanceCategory.dismiss();
							if (alertDialogEditCategory != null) alertDialogEditCategory.dismiss();
							// After the dialogs close, the screen leaves its category with a short
							// delay. The getView() check skips the navigation if the view has
							// already been destroyed by then.
							new Handler().postDelayed(() -> { if (getView() != null) Navigation.findNavController(view).popBackStack(); }, Utils.FRAGMENT_NAVIGATION_DELAY);

						}).addOnFailureListener(e -> {
							Log.d("FS", "Transaction failure.", e);

							hideLoading();
							Toast.makeText(context, context.getString(R.string.toast_error_delete_category), Toast.LENGTH_LONG).show();
						});
					} else {
						Toast.makeText(context, context.getString(R.string.toast_error_please_turn_on_internet), Toast.LENGTH_LONG).show();
					}
				} else {
					startAlertNoSubscription();
				}
			} else {
				// The local delete is a single helper call. On success the screen pops back in the
				// same delayed way as the migrated path, without reloading the list.
				if (SQLiteHelper.getInstance(context).deleteFinanceCategory(sqLiteDatabase, income, categoryId)) {
					alertDialogDeleteFinanceCategory.dismiss();
					if (alertDialogEditCategory != null) alertDialogEditCategory.dismiss();
					new Handler().postDelayed(() -> { if (getView() != null) Navigation.findNavController(view).popBackStack(); }, Utils.FRAGMENT_NAVIGATION_DELAY);
				} else {
					Toast.makeText(context, context.getString(R.string.toast_error_delete_category), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Shown when a migrated master tries to write without an active subscription of type 2; it
	 * only informs and closes.
	 */
	private void startAlertNoSubscription() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_no_subscription, null);
		AppCompatButton appCompatButtonOk = dialogView.findViewById(R.id.appCompatButtonOk);
		builder.setView(dialogView);
		alertDialogNoOwnSubscription = builder.create();
		Objects.requireNonNull(alertDialogNoOwnSubscription.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
		alertDialogNoOwnSubscription.show();
		appCompatButtonOk.setOnClickListener(view -> {
			if (SystemClock.elapsedRealtime() - timeButtonClick < 200)
				return;
			timeButtonClick = SystemClock.elapsedRealtime();
			alertDialogNoOwnSubscription.dismiss();
		});
	}

	// Ads
	private void showAdsOrDialogFreeVersion() {
		// Subscribers never see ads. For others, 600000 ms is ten minutes since the last show
		// stored in sp_ads_last_show. For example, a show recorded nine minutes ago blocks the ad;
		// eleven minutes ago allows it. A loaded Google ad is preferred, then a Yandex ad, and
		// only with neither does the free-version dialog come up.
		if (!mMasterModel.isSubsActive()) {
			if (System.currentTimeMillis() > sharedPreferencesAds.getLong("sp_ads_last_show", 0) + 600000) {
				if (mInterstitialAd != null) {
					Log.d("FS", "Ad show");
					mInterstitialAd.show(requireActivity());
				} else {
					if (yandexInterstitialAd != null) {
						showYandexAd();
					} else {
						showFreeVersionDialog();
						Log.d("FS", "Ad not show, because mInterstitialAd is null");
					}
				}
			} else {
				Log.d("FS", "time not elapsed for show ads");
			}
		}
	}

	/**
	 * The event listener is attached before show(). The last-show time is recorded only when the
	 * ad is actually displayed. On dismissal the used ad is released and a new one is requested,
	 * so the next call finds a fresh ad.
	 */
	private void showYandexAd() {
		yandexInterstitialAd.setAdEventListener(new InterstitialAdEventListener() {
			@Override
			public void onAdShown() {
				sharedPreferencesAds.edit().putLong("sp_ads_last_show", System.currentTimeMillis()).apply();
			}

			@Override
			public void onAdFailedToShow(@NonNull AdError adError) {
			}

			@Override
			public void onAdDismissed() {
				if (yandexInterstitialAd != null) {
					yandexInterstitialAd.setAdEventListener(null);
					yandexInterstitialAd = null;
				}
				loadYandexAds();
			}

			@Override
			public void onAdClicked() {
			}

			@Override
			public void onAdImpression(@Nullable ImpressionData impressionData) {
			}
		});
		yandexInterstitialAd.show(requireActivity());
	}

	/**
	 * Skips the request while an ad is held. After a dismissal or a failure to show, the ad is
	 * dropped and a new one is loaded at once. After a load failure the field stays null until the
	 * next user model emission calls this again.
	 */
	private void loadAds() {
		Log.d("FS", "loadGoogleAds()");
		if (mInterstitialAd == null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", adRequest,
					new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
							mInterstitialAd = interstitialAd;
							Log.d("FS", "onAdLoaded");

							mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
								@Override
								public void onAdClicked() {
									Log.d("FS", "Ad was clicked.");
								}

								@Override
								public void onAdDismissedFullScreenContent() {
									Log.d("FS", "Ad dismissed fullscreen content.");
									mInterstitialAd = null;
									loadAds();
								}

								@Override
								public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {
									Log.e("FS", "Ad failed to show fullscreen content.");
									mInterstitialAd = null;
									loadAds();
								}

								@Override
								public void onAdImpression() {
									Log.d("FS", "Ad recorded an impression.");
								}

								@Override
								public void onAdShowedFullScreenContent() {
									Log.d("FS", "Ad showed fullscreen content.");
									// The ten-minute interval counts from the moment the ad
									// appears, not from when it was requested.
									sharedPreferencesAds.edit().putLong("sp_ads_last_show", System.currentTimeMillis()).apply();
								}
							});
						}

						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							mInterstitialAd = null;
							Log.d("FS", "onAdFailedToLoad");
						}
					});
		}
	}

	/**
	 * A new loader is created for each request made while no Yandex ad is held; a loaded ad is
	 * kept in yandexInterstitialAd until showYandexAd's dismissal handler clears it.
	 */
	private void loadYandexAds() {
		Log.d("FS", "loadYandexAds()");
		if (yandexInterstitialAd == null) {
			yandexInterstitialAdLoader = new InterstitialAdLoader(context);
			yandexInterstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
				@Override
				public void onAdLoaded(@NonNull com.yandex.mobile.ads.interstitial.InterstitialAd interstitialAd) {
					Log.d("FS", "yandex onAdLoaded()");
					yandexInterstitialAd = interstitialAd;
				}

				@Override
				public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
					Log.d("FS", "yandex onAdFailedToLoad()");
				}
			});
			AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder("R-M-XXXXXXX-X").build();
			yandexInterstitialAdLoader.loadAd(adRequestConfiguration);
		}
	}

	/**
	 * Shown only when the device locale's country is "RU" and ten minutes have passed since the
	 * last recorded show. The dialog cannot be cancelled, and its close button becomes visible
	 * only after a ten-second countdown.
	 */
	private void showFreeVersionDialog() {
		if (Locale.getDefault().getCountry().equals("RU")) {
			if (System.currentTimeMillis() > sharedPreferencesAds.getLong("sp_ads_last_show", 0) + 600000) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setCancelable(false);

				View dialogView = getLayoutInflater().inflate(R.layout.dialog_free_version, null);
				AppCompatButton appCompatButtonClose = dialogView.findViewById(R.id.appCompatButtonClose);
				TextView textViewTimer = dialogView.findViewById(R.id.textViewTimer);

				// The countdown ticks every 1000 ms and shows whole seconds left. 9999 ms
				// remaining is shown as 9; at the end the label is cleared and the close button is
				// shown.
				new CountDownTimer(10000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						long leftSeconds = millisUntilFinished / 1000;
						textViewTimer.setText(String.valueOf(leftSeconds));
					}

					@Override
					public void onFinish() {
						textViewTimer.setText("");
						appCompatButtonClose.setVisibility(View.VISIBLE);
					}
				}.start();

				builder.setView(dialogView);

				alertDialogFreeVersion = builder.create();
				Objects.requireNonNull(alertDialogFreeVersion.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

				alertDialogFreeVersion.show();

				appCompatButtonClose.setOnClickListener((v) -> {
					if (SystemClock.elapsedRealtime() - timeButtonClick < 200)
						return;
					timeButtonClick = SystemClock.elapsedRealtime();

					// Closing the dialog counts as a show, which starts the next ten-minute
					// interval.
					sharedPreferencesAds.edit().putLong("sp_ads_last_show", System.currentTimeMillis()).apply();
					alertDialogFreeVersion.dismiss();
				});
			}
		}
	}

	/**
	 * The spinner appears only if the operation takes longer than Utils.QUERY_LOADING_DELAY, so
	 * fast transactions finish without it flashing. Each call replaces the stored handler, so
	 * hideLoading cancels only the most recent pending show.
	 */
	private void showLoading() {
		handlerCircleLoading = new Handler();
		handlerCircleLoading.postDelayed(() -> alertDialogProgressCircle.show(), Utils.QUERY_LOADING_DELAY);
	}

	/**
	 * This both cancels a spinner that has not appeared yet and closes one that has; the
	 * transaction listeners call it on success and on failure.
	 */
	private void hideLoading() {
		if (handlerCircleLoading != null) handlerCircleLoading.removeCallbacksAndMessages(null);
		if (alertDialogProgressCircle != null) alertDialogProgressCircle.dismiss();
	}
}
