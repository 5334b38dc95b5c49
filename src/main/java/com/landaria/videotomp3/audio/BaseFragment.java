/*
 * Base for the app's fragments. It keeps the Context received in onAttach so getContext returns
 * it, falling back to the framework's value before attach. It calls the subclass's initViews once
 * the view exists, and findView looks up ids inside that view.
 */
package com.landaria.videotomp3.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    private Context context = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Context getContext() {
        if (context != null) {
            return context;
        }

        return super.getContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    public abstract void initViews();

    public View findView(@IdRes int id) {
        return getView().findViewById(id);
    }
}
