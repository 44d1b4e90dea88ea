package com.sollatix.checkinbeauty.income;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Supplies the five income pages to the ViewPager2 of ActivityIncomeFragments. Today's figures sit
 * at index 2, where the activity opens, with the additional income list on its left (index 1,
 * toLeft) and the additional expenses list on its right (index 3, toRight).
 */
public class FragmentAdapter extends FragmentStateAdapter {

    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new MonthlyProfitFragment();
            case 1:
                return new AdditionalIncomeFragment();
            case 3:
                return new AdditionalExpensesFragment();
            case 4:
                return new MaxResultsFragment();
            case 2:
            default:
                return new FragmentToday();
        }
    }

    @Override
    public int getItemCount() {
        return 5;
    }
}
