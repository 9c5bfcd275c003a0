package com.lanrefen.iamjoy.ui;

import android.app.Fragment;
import android.view.View;

/**
 * Base of the home tabs (android.app fragments).
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
