/*
 * Builds a tabbed screen solely from its argument Bundle. onCreate reads the starting tab, the
 * toolbar flag, a title and a page count, then adds one pager page per index; getInitialTab and
 * shouldShowToolbar later report the values it stored.
 */
package com.ralritec.app.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralritec.R;
import com.ralritec.app.ui.base.TabFragment;

public class ComposedTabFragment extends TabFragment {

    private int defaultTab = 0;
    private boolean showBottomNavTabs = true;

    @Override
    public String getPageName() {
        return "";
    }

    @Override
    public int getInitialTab() {
        return defaultTab;
    }

    @Override
    public boolean shouldShowToolbar() {
        return showBottomNavTabs;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Bundle args = getArguments();

        // Missing keys keep the defaults: tab 0 and a shown toolbar.
        defaultTab = args.getInt("default_tab", defaultTab);
        showBottomNavTabs = args.getBoolean("show_bottom_nav_tabs", true);

        String name = args.getString("name");
        // A literal name wins over a resource id; with neither, or with name_res of 0, the title
        // is left as it was.
        if (name == null) {
            int nameRes = args.getInt("name_res");
            if (nameRes > 0) {
                name = getString(nameRes);
            }
        }

        if (name != null) {
            setTitle(name);
        }

        // Pages are added only on first creation; with saved state the pager adapter is not
        // refilled here.
        if (savedState == null) {
            int count = args.getInt("page_count");
            for (int i = 0; i < count; i++) {
                getPagerAdapter().addPage(TabPage.fromBundle(args, i));
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composed_tab, container, false);
    }

}
