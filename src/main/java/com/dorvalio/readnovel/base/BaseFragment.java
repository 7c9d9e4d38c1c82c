package com.dorvalio.readnovel.base;

import android.support.v4.app.Fragment;

/**
 * 各页 Fragment 的基类
 */
public class BaseFragment extends Fragment {
}
