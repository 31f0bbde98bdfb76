package com.ralritec.app.ui.base;

import androidx.lifecycle.q;

import com.ralritec.app.App;
import com.ralritec.core.web.WebService;

@Deprecated
public abstract class BaseViewModel
        extends androidx.lifecycle.w {

    /**
     * Read from the App singleton when each instance is built, so App must already be initialised.
     */
    protected final WebService webService =
            App.getInstance ().getWebService ();

    protected q<Integer> currentPage;
    public q<Integer> getCurrentPage () {
        return currentPage;
    }

    public BaseViewModel () {

        super ();

        currentPage =
                new q<> ();

        currentPage.p (-1);

    }

}
