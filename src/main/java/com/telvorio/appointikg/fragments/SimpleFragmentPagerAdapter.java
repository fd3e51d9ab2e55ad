/*
 * Supplies the four tabs of a pager: appointments, patients, doctors and locations, each paired
 * with a title from string resources. getItem and getPageTitle use the same position order, and
 * getCount of 4 limits positions to 0 through 3, so anything above 2 maps to locations.
 */
package com.telvorio.appointikg.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.telvorio.appointikg.R;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;


    public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    // Returns a new fragment to display a category based on their position
    @Override
    public Fragment getItem(int position) {

        // A new fragment instance is created per call. Positions must stay in step with
        // getPageTitle.
        if (position == 0) {
            return new AppointmentsFragment();
        } else if (position == 1) {
            return new PatientsFragment();
        } else if (position == 2) {
            return new DoctorsFragment();
        }
        return new LocationsFragment();
    }

    @Override   // Returns the number of views available.
    public int getCount() {
        // Must equal the number of pages handled by getItem and getPageTitle.
        return 4;
    }

    @Override   // Returns the page title that corresponds to the position
    public CharSequence getPageTitle(int position) {

        if (position == 0) {
            return mContext.getString(R.string.appointments);
        } else if (position == 1) {
            return mContext.getString(R.string.patients);
        } else if (position == 2) {
            return mContext.getString(R.string.doctors);
        }
        // Position 3, and any larger position, falls through to the locations title.
        return mContext.getString(R.string.locations);
    }
}
