/*
 * Hosts one contest: it loads an existing contest by id from "Challenge/GetContest" or creates one
 * from opponent and course ids through "Challenge/CreateContest". It then swaps child
 * BasePlayFragment screens into R.id.container according to the player's status. Children report
 * back through PlayCallbacks: selecting a contest shows GameFragment, an update writes the score
 * and a derived status and shows the status screen again, a layout change creates a new contest,
 * and completion declines the contest. The contest field is the shared state handed to each child
 * and saved by id, while saved child fragments are discarded so the contest is fetched again.
 * While GameFragment is on top, transparency, visibility callbacks and blocking are taken from it.
 */
package com.ralritec.app.ui.play;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.ui.common.navigation.MatchDestination;
import com.ralritec.app.ui.notifications.NotificationsController;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.challenge.Contest;
import com.ralritec.core.web.GetPracticeResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.WebService;

import app.bundle.BundleBuilder;

public class PlayFragment extends AppFragment implements BasePlayFragment.PlayCallbacks,
        NotificationsController.BlockingScreen {
    private LoadingView loadingView;
    /**
     * Id of an existing contest; 0 means none, in which case loadCurrentContest creates a contest
     * from the arguments.
     */
    private int contestId;
    /**
     * Replaced by every successful server response and by child callbacks, and given to each child
     * before it is committed.
     */
    private Contest contest;
    private ViewGroup contentContainer;
    /**
     * Set once a load or create response reaches an active view, successful or not, so a recreated
     * view does not repeat the request; retry calls loadCurrentContest directly.
     */
    private boolean loaded;

    /**
     * Carries only the contest id, so onCreate takes the load path.
     */
    public static MatchDestination contestRoute(int contestId) {
        MatchDestination destination = MatchDestination.of(PlayFragment.class);
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("extra_contest_id", contestId);
        destination.withArgs(builder.getBundle());
        return destination;
    }

    /**
     * Without a contest id onCreate finds 0 and a contest is created; an id of 0 is sent as null,
     * e.g. PlaySearchFragment passes opponent 0 for a random player.
     */
    public static MatchDestination challengeRoute(Integer opponentId, Integer courseId) {
        MatchDestination destination = MatchDestination.of(PlayFragment.class);
        BundleBuilder builder = new BundleBuilder();
        builder.putInt("extra_course_id", courseId);
        builder.putInt("extra_opponent_id", opponentId);
        destination.withArgs(builder.getBundle());
        return destination;
    }

    private void loadContest(int contestId) {
        loadingView.setMode(1);

        getApp().getWebService().request(GetPracticeResult.class, "Challenge/GetContest", ParamMap.create()
                .add("id", contestId), result -> {
            // A response for an inactive view is dropped and leaves loaded false, so the next view
            // repeats the request.
            if (!isViewActive())
                return;

            loaded = true;

            if (result.isSuccessful()) {
                contest = result.getContest();
                showStatusFragment();
                contentContainer.setVisibility(View.VISIBLE);
                loadingView.setMode(0);
                // The title is the course's language name, a space, then the challenges page
                // title.
                setTitle(getApp().getAdManager().findCourseInfo(contest.getCourseId()).getLanguageName() + " " + getString(R.string.page_title_challenges));
            } else
                loadingView.setMode(2);
        });
    }

    private void loadCurrentContest() {
        // A positive id loads; otherwise opponent and course come from the arguments, each
        // defaulting to 0.
        if (contestId > 0)
            loadContest(contestId);
        else {
            Bundle args = getArguments();
            createContest(args.getInt("extra_opponent_id", 0), args.getInt("extra_course_id", 0));
        }
    }

    /**
     * The child is built through its public no-argument constructor, so each class passed here
     * needs one; any exception is printed and nothing is committed.
     */
    private void showChild(Class<? extends BasePlayFragment> clazz, Bundle extras) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        try {
            BasePlayFragment fragment = clazz.getConstructor().newInstance();
            fragment.setArguments(extras);
            fragment.setListener(this);
            transaction.replace(R.id.container, fragment);
            // Looked up before commit, so this is the child about to be replaced.
            BasePlayFragment currentFragment = (BasePlayFragment) fm.findFragmentById(R.id.container);

            // Shared-element animation runs only when a previous child exists, on Lollipop or
            // later, and that child has a footer view; its footer and header are matched by the
            // names "player_avatar" and "opponent_avatar".
            if (currentFragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentFragment.getFooterView() != null) {
                fragment.setSharedElementEnterTransition(new SharedElementTransition());
                fragment.setEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade));
                currentFragment.setExitTransition(new Fade());
                transaction.addSharedElement(currentFragment.getFooterView(), "player_avatar");
                transaction.addSharedElement(currentFragment.getHeaderView(), "opponent_avatar");
            }

            // Set before commit so the child already holds the contest when it starts.
            fragment.setContest(contest);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showStatusFragment() {
        // Statuses 3, 4 and 5 show PlayStartFragment and any other shows ChallengeResultFragment;
        // e.g. status 1, 2 or 8 from onContestUpdated leads to the result screen.
        int status = contest.getPlayer().getStatus();

        if (status == 3 || status == 4 || status == 5)
            showChild(PlayStartFragment.class, null);
        else
            showChild(ChallengeResultFragment.class, null);
    }

    private void createContest(int opponentId, int weaponId) {
        loadingView.setMode(1);
        WebService service = getApp().getWebService();
        // Ids of 0 or below are sent as null, e.g. opponent 0 and course 7 send opponentId null
        // and courseId 7.
        ParamMap params = ParamMap.create()
                .add("opponentId", opponentId > 0 ? opponentId : null);

        Integer course = weaponId > 0 ? weaponId : null;
        service.request(GetPracticeResult.class, "Challenge/CreateContest", params.add("courseId", course), result -> {
            if (!isViewActive())
                return;

            loaded = true;

            if (result.isSuccessful()) {
                // The tracked action ends with the course id as passed, e.g. "start-challenge-7".
                getApp().getAnalyticsTracker().trackAction("start-challenge-" + weaponId);
                contentContainer.setVisibility(View.VISIBLE);
                contest = result.getContest();
                showChild(PlayStartFragment.class, null);
                loadingView.setMode(0);
                setTitle(getApp().getAdManager().findCourseInfo(contest.getCourseId()).getLanguageName() + " " + getString(R.string.page_title_challenges));
            } else {
                // Faults 1 and 256 each show a non-cancelable dialog whose positive button clears
                // the back stack, with the loading view reset meanwhile; any other failure hides
                // the content and shows error mode with retry.
                if(result.getError().hasFault(1)) {
                    MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                    builder.setTitle(R.string.challenge_blocked_popup_title);
                    builder.setMessage(R.string.challenge_blocked_popup_text);
                    builder.setPositiveButton(R.string.action_ok);
                    builder.setCancelable(false);
                    builder.setListener((whichButton) -> {
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            clearBackStack();
                        }
                    });

                    builder.create().showDialog(getChildFragmentManager());
                    loadingView.setMode(0);
                }
                else if(result.getError().hasFault(256)) {
                    MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
                    builder.setTitle(R.string.challenge_limit_popUp_title);
                    builder.setMessage(R.string.challenge_limit_popUp_text);
                    builder.setPositiveButton(R.string.challenge_dialog_positive_button_text);
                    builder.setCancelable(false);
                    builder.setListener((whichButton) -> {
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            clearBackStack();
                        }
                    });

                    builder.create().showDialog(getChildFragmentManager());
                    loadingView.setMode(0);
                }
                else {
                    contentContainer.setVisibility(View.GONE);
                    loadingView.setMode(2);
                }
            }
        });
    }

    @Override
    public boolean isTransparent() {
        // Only a GameFragment child decides transparency; any other child falls back to the base
        // behaviour.
        AppFragment fragment = (AppFragment) getChildFragmentManager().findFragmentById(R.id.container);

        if (fragment instanceof GameFragment)
            return fragment.isTransparent();

        return super.isTransparent();
    }

    @Override
    public void onContestUpdated(Contest contest, int myScore, int opponentScore) {
        this.contest = contest;
        this.contest.getPlayer().setScore(myScore);

        if (this.contest.getOpponent().getStatus() == 5)
            this.contest.getPlayer().setStatus(myScore > opponentScore ? 1 : myScore == opponentScore ? 8 : 2);
        else
            this.contest.getPlayer().setStatus(5);

        showStatusFragment();
        getApp().getNotifications().refresh();
    }

    @Override
    public void onLayoutChanged(int opponentId, int courseId) {
        createContest(opponentId, courseId);
    }

    @Override
    public void onContestSelected(Contest contest) {
        this.contest = contest;

        // Moving status 3 to 4 keeps a later showStatusFragment on PlayStartFragment, since 4 is
        // one of its statuses.
        if (this.contest.getPlayer().getStatus() == 3)
            this.contest.getPlayer().setStatus(4);

        showChild(GameFragment.class, null);
        getApp().getAdManager().findCourseInfo(this.contest.getCourseId()).getLanguageName();
    }

    @Override
    public void applyTopMargin(int topMargin) {
        super.applyTopMargin(topMargin);
        Fragment topFragment = getChildFragmentManager().findFragmentById(R.id.container);

        if (topFragment instanceof AppFragment) {
            // A blocking child is detached and reattached to rebuild its view instead of receiving
            // the margin; commitAllowingStateLoss lets this commit even after state has been
            // saved.
            if (((AppFragment) topFragment).isBlockingNavigation()) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.detach(topFragment);
                transaction.attach(topFragment);
                transaction.commitAllowingStateLoss();
            } else
                ((AppFragment) topFragment).applyTopMargin(topMargin);
        }
    }

    @Override
    public void setVisibilityCallback(AppFragment.VisibilityCallback callback) {
        AppFragment fragment = (AppFragment) getChildFragmentManager().findFragmentById(R.id.container);

        // Only a GameFragment child receives the callback; otherwise it is ignored.
        if (fragment instanceof GameFragment)
            fragment.setVisibilityCallback(callback);
    }

    @Override
    public boolean isBlocking() {
        // Blocking holds exactly while GameFragment occupies the container.
        return getChildFragmentManager().findFragmentById(R.id.container) instanceof GameFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Skip restoring child fragments; the contest is loaded again instead
        if (savedInstanceState != null)
            savedInstanceState.remove("android:support:fragments");

        // The removal has to come before super.onCreate, where saved children would otherwise be
        // restored.
        super.onCreate(savedInstanceState);

        // A saved id, written only when a contest existed, wins; otherwise the argument is used,
        // defaulting to 0, which creates a new contest.
        if (savedInstanceState != null && savedInstanceState.getInt("extra_contest_id", -1) >= 0)
            contestId = savedInstanceState.getInt("extra_contest_id");
        else
            contestId = getArguments().getInt("extra_contest_id", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play, container, false);
        contentContainer = (ViewGroup) view.findViewById(R.id.container);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        // Retry repeats either the load or the create, depending on contestId.
        loadingView.setOnRetryListener(this::loadCurrentContest);

        if (!loaded)
            loadCurrentContest();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the shown contest's id means a contest created here is reloaded by id after
        // restore instead of created again.
        if (contest != null)
            outState.putInt("extra_contest_id", contest.getId());
    }

    @Override
    public void onCompleted() {
        getApp().getWebService().request(GetPracticeResult.class, "Challenge/DeclineContest", ParamMap.create()
                .add("id", contest.getId()), result -> {
            if (!isViewActive())
                return;

            if (result.isSuccessful())
                clearBackStack();
            else {
                contentContainer.setVisibility(View.GONE);
                loadingView.setMode(2);
            }
        });
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Runs bounds, transform and image changes at the same time for the shared avatar views.
     */
    private class SharedElementTransition extends TransitionSet {
        private SharedElementTransition() {
            setOrdering(ORDERING_TOGETHER);
            addTransition(new ChangeBounds()).
                    addTransition(new ChangeTransform()).
                    addTransition(new ChangeImageTransform());
        }
    }
}
