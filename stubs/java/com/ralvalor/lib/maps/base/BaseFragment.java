// Stand-in for the map engine library's fragment base (com.ralvalor.lib.maps.base.BaseFragment):
// a plain support-library Fragment that the app's pages extend.
package com.ralvalor.lib.maps.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
