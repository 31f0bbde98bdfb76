/*
 * Owns one floating action button inflated into a given root and forwards its clicks to whichever
 * client is bound at that moment. Callers build it with create, then call setClient whenever the
 * active screen changes. A FabClient is bound and sets the icon and accent tint, while a
 * dismissable toggleable client or any other object clears the client and hides the button.
 * refresh asks the bound client's shouldShowFab to decide visibility, and it is also run on every
 * bind.
 */
package com.ralritec.app.ui.common.widgets;

import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;

public class FabController
{
    private FloatingActionButton fab;
    private FabClient client;

    private FabController() {}

    /**
     * The click listener reads client when the click happens, so rebinding later needs no new
     * listener, and with no client a click does nothing.
     */
    public static FabController create(ViewGroup root)
    {
        FabController res = new FabController();
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        View view = inflater.inflate(R.layout.view_fab, root, false);
        res.fab = view.findViewById(R.id.fab);
        root.addView(view);
        res.fab.setOnClickListener(v -> {
            if (res.client != null)
            {
                res.client.onFabClick();
            }
        });

        return res;
    }

    private void bindClient(FabClient c)
    {
        client = c;
        fab.setImageResource(c.getIconRes());
        fab.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.resolveThemeColor(fab.getContext(), R.attr.colorAccentSemiDark)));
        refresh();
    }

    public boolean hasClient()
    {
        return client != null;
    }

    public void clearClient()
    {
        client = null;
        fab.hide();
    }

    public void refresh()
    {
        if (client != null && client.shouldShowFab())
            fab.show();
        else
            fab.hide();
    }

    public void setClient(Object client)
    {
        // Passing the client that is already bound returns early and skips the icon, tint and
        // visibility updates; null for an unbound controller also stops here.
        if(client == this.client) return;
        Log.i("FABPROVIDER" , "trySetClient"  +(client!=null ? client.toString() : "null"));
        if (client instanceof ToggleableFabClient && ((ToggleableFabClient) client).isDismissable())
        {
            clearClient();
        }
        else if (client instanceof FabClient)
        {
            bindClient((FabClient) client);
        }
        else
        {
            clearClient();
        }
    }

    public interface FabCallbacks
    {
        void onStateChanged();
        void onDismiss();
    }

    public interface FabClient
    {
        boolean shouldShowFab();
        int getIconRes();
        void onFabClick();
    }

    public interface ToggleableFabClient extends FabClient
    {
        boolean isDismissable();
    }
}
