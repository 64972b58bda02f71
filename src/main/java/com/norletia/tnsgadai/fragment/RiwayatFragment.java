/*
 * Shows the history area as three swipeable pages under matching tabs. A FragmentStateAdapter
 * creates the page for each position, and the TabLayoutMediator labels each tab from JUDUL at the
 * same index. JUDUL's order and length must therefore match the cases in createFragment.
 */
package com.norletia.tnsgadai.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norletia.tnsgadai.R;

/**
 * History tab of HomeActivity: one tab each for purchases, gold and sent money.
 */
public class RiwayatFragment extends Fragment {

    /**
     * Its length sets the page count; a title added without a new case gets RiwayatTopup as its
     * page.
     */
    private static final String[] JUDUL = {"Pembelian", "Emas", "Kirim Uang"};

    public RiwayatFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_riwayat, container, false);
        TabLayout tabLayout = v.findViewById(R.id.tabRiwayat);
        ViewPager2 pager = v.findViewById(R.id.pagerRiwayat);
        // The adapter is tied to this fragment's lifecycle and creates each page when the pager
        // needs it.
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0, and any position without a case, gets RiwayatTopup.
                switch (position) {
                    case 1:
                        return new RiwayatEmas();
                    case 2:
                        return new RiwayatKirwang();
                    default:
                        return new RiwayatTopup();
                }
            }

            @Override
            public int getItemCount() {
                return JUDUL.length;
            }
        });
        // attach links the tabs to the pager: tapping a tab changes the page, and swiping selects
        // the tab.
        new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(JUDUL[position]);
            }
        }).attach();
        return v;
    }
}
