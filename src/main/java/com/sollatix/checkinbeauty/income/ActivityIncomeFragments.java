/*
 * Hosts the income screen. It picks one of two layouts from a stored color choice and fills a
 * ViewPager2 with pages from FragmentAdapter, starting on index 2. It then wires the bottom
 * navigation bar to open the other screens. onResume relies on the views that onCreate found.
 * toLeft and toRight are button handlers that jump the pager to fixed indices on either side of
 * the start page.
 */
package com.sollatix.checkinbeauty.income;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.sollatix.checkinbeauty.MainActivity;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.customers.ActivityCustomers;
import com.sollatix.checkinbeauty.settings.ActivitySettings;

public class ActivityIncomeFragments extends AppCompatActivity {
    BottomNavigationView bottomNavigationView;
    private ViewPager2 viewPager2;
    SharedPreferences sharedPreferencesColor;

    public static final String SHARED_PREFERENCES_COLOR = "shared_preferences_color";
    public static final String SP_SELECTED_COLOR = "sp_selected_color";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesColor = getSharedPreferences(ActivityIncomeFragments.SHARED_PREFERENCES_COLOR, Context.MODE_PRIVATE);

        // Only the stored value "tiffany" selects the alternate layout. "purple", a missing key
        // (which reads as "purple") or any other string falls back to the default layout, so both
        // layouts need the bottomNavigationView and viewPager2 ids looked up below.
        if (sharedPreferencesColor.getString(ActivityIncomeFragments.SP_SELECTED_COLOR, "purple").equals("purple")) {
            setContentView(R.layout.activity_income_fragments);
        } else if (sharedPreferencesColor.getString(ActivityIncomeFragments.SP_SELECTED_COLOR, "purple").equals("tiffany")) {
            setContentView(R.layout.activity_income_fragments_tiffany);
        } else {
            setContentView(R.layout.activity_income_fragments);
        }

        bottomNavigationView = findViewById(R.id.bottomNavigationView);

        FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager2 = findViewById(R.id.viewPager2);
        viewPager2.setAdapter(fragmentAdapter);
        // Keeps up to four pages on each side of the current one alive, so moving between them
        // does not rebuild their fragments.
        viewPager2.setOffscreenPageLimit(4);
        // Starts on page index 2; toLeft and toRight move to the indices 1 and 3 beside it.
        viewPager2.setCurrentItem(2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-marks the income tab each time the screen resumes; the menu_income case below returns
        // true without starting anything, so selecting it never leaves this screen.
        bottomNavigationView.setSelectedItemId(R.id.menu_income);

        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each other tab starts its activity with no transition animation and does not
                // finish this one; an id not listed returns false, which leaves the bar's
                // selection unchanged.
                switch (item.getItemId()) {
                    case R.id.menu_check_in_table:
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        overridePendingTransition(0,0);
                        return true;
                    case R.id.menu_customers:
                        startActivity(new Intent(getApplicationContext(), ActivityCustomers.class));
                        overridePendingTransition(0,0);
                        return true;
                    case R.id.menu_settings:
                        startActivity(new Intent(getApplicationContext(), ActivitySettings.class));
                        overridePendingTransition(0,0);
                        return true;
                    case R.id.menu_income:
                        return true;
                }
                return false;
            }
        });
    }

    // left button
    public void toLeft(View view) {
        // Jumps to absolute index 1, not one page back, so pressing it again from index 1 or 0
        // still lands on index 1.
        viewPager2.setCurrentItem(1);
    }

    // right button
    public void toRight(View view) {
        viewPager2.setCurrentItem(3);
    }
}
