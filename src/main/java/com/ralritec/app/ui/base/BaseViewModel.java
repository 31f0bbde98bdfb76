/*
 * Base view model that takes the app-wide web service at construction and exposes a current-page
 * LiveData for the UI to observe.
 */
package com.ralritec.app.ui.base;

import androidx.lifecycle.MutableLiveData;

import com.ralritec.app.App;
import com.ralritec.core.web.WebService;

@Deprecated
public abstract class BaseViewModel
        extends androidx.lifecycle.ViewModel {

    protected final WebService webService =
            App.getInstance ().getWebService ();

    protected MutableLiveData<Integer> currentPage;
    public MutableLiveData<Integer> getCurrentPage () {
        return currentPage;
    }

    public BaseViewModel () {

        super ();

        currentPage =
                new MutableLiveData<> ();

        // The page starts at -1, so observers receive a value right away. setValue must run on the
        // main thread, so this constructor must too.
        currentPage.setValue (-1);

    }

}
