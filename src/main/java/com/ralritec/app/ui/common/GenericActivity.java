/*
 * Hosts a single fragment whose class name and arguments arrive as the intent extras fragment and
 * args. On first creation the fragment is built by reflection and added to the container; after
 * recreation the restored one is looked up instead. In both cases an AppFragment decides whether
 * the toolbar becomes a visible action bar, its up arrow, title and elevation, and supplies the
 * page name that is tracked. The hosted fragment's class is kept for getCurrentClass, and blocking
 * checks are forwarded to the fragment when it implements BlockingScreen.
 */
package com.ralritec.app.ui.common;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.notifications.NotificationsController;

import java.lang.reflect.InvocationTargetException;

public class GenericActivity extends BaseActivity implements NotificationsController.BlockingScreen {

    private NotificationsController.BlockingScreen blockingScreen;
    private Toolbar toolbar;
    private Class<?> fragmentClass;

    /**
     * Any of the caught reflection failures is printed and yields null, in which case onCreate
     * adds nothing and the container stays empty.
     */
    private Fragment createFragment() {
        try {
            Class fragmentClass = Class.forName(getIntent().getStringExtra("fragment"));
            Bundle fragmentArgs = getIntent().getBundleExtra("args");

            // The named class needs an accessible no-argument constructor; the args Bundle,
            // possibly null, becomes the fragment's arguments.
            Fragment fragment = (Fragment) fragmentClass.getConstructor().newInstance();
            fragment.setArguments(fragmentArgs);
            return fragment;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void applyActionBar(AppFragment f) {
        ActionBar bar = getSupportActionBar();
        // A positive title resource takes precedence; otherwise the fragment's string title is
        // used even when null. Without an action bar nothing changes.
        if (bar != null) {
            int titleRes = f.getTitleRes();
            if (titleRes > 0) {
                bar.setTitle(titleRes);
            } else {
                String title = f.getTitle();
                bar.setTitle(title);
            }
        }
    }

    @Override
    public int getMenuRes() {
        // Returns the toolbar's bottom edge in pixels while it is not GONE, so a hidden toolbar
        // reports 0.
        if (toolbar != null && toolbar.getVisibility() != View.GONE) {
            return toolbar.getBottom();
        } else {
            return 0;
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    public void refreshActionBar() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof AppFragment) {
            applyActionBar((AppFragment) f);
        }
    }

    @Override
    protected void applyToolbarLayout(int newPaddingPx) {
        super.applyToolbarLayout(newPaddingPx);

        // A fragment that blocks navigation has its view rebuilt by detach then attach; any other
        // AppFragment just gets the new padding as its top margin. commitAllowingStateLoss lets
        // this run even after state has been saved.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof AppFragment) {
            if (((AppFragment) f).isBlockingNavigation()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.detach(f);
                ft.attach(f);
                ft.commitAllowingStateLoss();
            } else {
                ((AppFragment) f).applyTopMargin(newPaddingPx);
            }
        }
    }

    @Override
    public boolean isBlocking() {
        // False whenever the hosted fragment does not implement BlockingScreen.
        return (blockingScreen != null && blockingScreen.isBlocking());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        String screenName = null;
        Fragment f = null;

        if (savedInstanceState == null) {
            f = createFragment();
            if (f != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, f);
                // commitNow runs synchronously, so the fragment is already in the container when
                // findFragmentById is used later, for example by refreshActionBar.
                transaction.commitNow();

                if (f instanceof AppFragment) {
                    AppFragment af = (AppFragment) f;
                    // Every fragment gets the toolbar as action bar. It is shown only for fragments
                    // that allow skip and are not full screen; otherwise it is hidden.
                    setSupportActionBar(toolbar);
                    if (af.allowsSkip() && !af.isFullScreen()) {
                        // The up arrow is enabled only for fragments that do not allow back press.
                        if (!af.allowsBackPress()) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        }
                    } else {
                        toolbar.setVisibility(View.GONE);
                    }

                    applyActionBar(af);
                    screenName = af.getPageName();

                    // setElevation exists from Lollipop on; an elevation of -1 keeps the toolbar's
                    // layout value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (af.getToolbarElevation() != -1.0f) {
                            toolbar.setElevation(af.getToolbarElevation());
                        }
                    }
                }
            }
        } else {
            // After recreation the fragment manager has restored the fragment, so it is looked up
            // rather than built again from the intent.
            f = getSupportFragmentManager().findFragmentById(R.id.container);
            if (f instanceof AppFragment) {
                AppFragment af = (AppFragment) f;
                setSupportActionBar(toolbar);
                if (af.allowsSkip() && !af.isFullScreen()) {
                    if (!af.allowsBackPress()) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                    // Unlike first creation, the title is applied here only when the toolbar shows.
                    applyActionBar(af);
                } else {
                    toolbar.setVisibility(View.GONE);
                }
                screenName = af.getPageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (af.getToolbarElevation() != -1.0f) {
                        toolbar.setElevation(af.getToolbarElevation());
                    }
                }
            }
        }

        // Set after both branches, so a restored fragment still answers isBlocking.
        if (f instanceof NotificationsController.BlockingScreen) {
            blockingScreen = (NotificationsController.BlockingScreen) f;
        }

        if (screenName != null) {
            trackScreen(screenName);
        }

        // Stays null when no fragment was created or found, and getCurrentClass then returns null.
        if (f != null) {
            fragmentClass = f.getClass();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When redirectIfBlocked reports true the screen is not tracked again.
        if (redirectIfBlocked()) {
            return;
        }

        // Each restart tracks the page name again, as onCreate did on creation.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof AppFragment) {
            trackScreen(((AppFragment) f).getPageName());
        }
    }

    @Override
    protected Class<?> getCurrentClass() {
        return fragmentClass;
    }
}
