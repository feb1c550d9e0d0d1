/*
 * Hosts a three-page ViewPager of remote-control screens with a circle page indicator. The pages
 * are nested child fragments made by SectionsPagerAdapter. It asks the Application, cast to
 * ISmartTvProvider, for the connected device and picks the webOS or Netcast fragment family by
 * which named service that device offers. In either family, positions 0 and 1 map to the
 * volume/channel and number pad screens, and any other position maps to the media screen.
 */
package com.jallaza.remotec.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.device.ConnectableDevice;
import com.jallaza.remotec.ISmartTvProvider;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.netcast.NetcastMediaFragment;
import com.jallaza.remotec.ui.netcast.NetcastNumberPadFragment;
import com.jallaza.remotec.ui.netcast.NetcastVolumeChFragment;
import com.jallaza.remotec.ui.webos.WebOsMediaFragment;
import com.jallaza.remotec.ui.webos.WebOsNumberPadFragment;
import com.jallaza.remotec.ui.webos.WebOsVolumeChFragment;
import com.viewpagerindicator.CirclePageIndicator;

public class RemoconFragment extends Fragment {

	private SectionsPagerAdapter				pagerAdapter;
	private ViewPager							viewPager;
	private CirclePageIndicator					indicator;

	public RemoconFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.level1_fragment_remocon, container, false);

		// Set up the ViewPager with the sections adapter.
		pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		// The child fragment manager is used because the page fragments live inside this fragment
		// rather than directly in the activity.
		viewPager = (ViewPager) rootView.findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);

		indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);

		return rootView;
	}

	private Fragment createWebOsFragment(int position) {
		Fragment fragment = null;
		// Any position other than 0 or 1 falls through to the media screen.
		if (position == 0) {
			fragment = new WebOsVolumeChFragment();
		}
		else if (position == 1) {
			fragment = new WebOsNumberPadFragment();
		}
		else {
			fragment = new WebOsMediaFragment();
		}
		return fragment;
	}

	private Fragment createNetcastFragment(int position) {
		Fragment fragment = null;
		if (position == 0) {
			fragment = new NetcastVolumeChFragment();
		}
		else if (position == 1) {
			fragment = new NetcastNumberPadFragment();
		}
		else {
			fragment = new NetcastMediaFragment();
		}
		return fragment;
	}

	public ISmartTvProvider getSmartTvProvider() {
		// Throws ClassCastException if the application class does not implement ISmartTvProvider,
		// and needs getActivity() to be non-null, so call it only while attached.
		return ((ISmartTvProvider) getActivity().getApplication());
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			ConnectableDevice connectedDevice = getSmartTvProvider().getCurrentDevice();
			// With no device, or with a device offering neither service, every position gets a
			// WebOsVolumeChFragment, so all three pages show the volume/channel screen.
			if (connectedDevice == null) {
				fragment = new WebOsVolumeChFragment();
			}
			else if (connectedDevice.getServiceByName("webOS TV") != null) {
				fragment = createWebOsFragment(position);
			}
			else if (connectedDevice.getServiceByName("Netcast TV") != null) {
				fragment = createNetcastFragment(position);
			}
			else {
				fragment = new WebOsVolumeChFragment();
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0 to 2 get a null title.
			switch (position) {
			case 0:
				return "SECTION 1";
			case 1:
				return "SECTION 2";
			case 2:
				return "SECTION 3";
			}
			return null;
		}
	}
}
