/*
 * Shows a single daily quiz and reports whether the answer was right in a result popup that can be
 * dragged up and down. loadDailyQuiz reuses the cached challenge or requests GetDailyQuiz with the
 * referral id from the arguments. It switches the loading view to mode 1 before the request, 0 on
 * success and 2 on failure, and failure offers a retry. After checkAnswer, the quiz selector calls
 * onResult, which stores lastResult, swaps the visible buttons and shows the popup. The popup and
 * try-again button then use lastResult to decide between retrying and closing. Routing-manager ids
 * 1 and 2 are requested while resumed and released on pause.
 */
package com.ralritec.app.ui.learn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.app.views.quizzes.QuizSelector;
import com.ralritec.app.views.quizzes.QuizInputs;
import com.ralritec.core.models.challenge.Challenge;
import com.ralritec.core.web.GetQuizResult;
import com.ralritec.core.web.ParamMap;

public class DailyQuizFragment extends AppFragment implements View.OnClickListener, QuizInputs.QuizResultListener {
	private Challenge challenge;
	private String referralId;
	private LoadingView loadingView;
	/**
	 * Is -1 until an answer is checked. A value of 1 is treated as correct, and 0 lets the popup
	 * and try-again reset the quiz.
	 */
	private int lastResult = -1;
	private QuizSelector quizSelector;
	private Button quizCheckButton;
	private Button openCourseButton;
	private Button tryAgainButton;
	private ViewGroup quizResultContainer;
	private ViewGroup quizResultPopup;
	private ImageView quizResultIcon;
	private TextView quizResultText;
	private View buttonContainer;

	private void loadDailyQuiz() {
		// A challenge loaded before, for example before the view was recreated, is shown without a
		// new request.
		if (challenge != null) {
			loadingView.setMode(0);
			quizSelector.setQuiz(challenge);
			buttonContainer.setVisibility(View.VISIBLE);
			return;
		}

		loadingView.setMode(1);

		getApp().getWebService().request(GetQuizResult.class, "GetDailyQuiz",
				ParamMap.create().add("referralId", referralId),
				getQuizResult -> {
					if (getQuizResult.isSuccessful()) {
						challenge = getQuizResult.getChallenge();
						loadingView.setMode(0);
						quizSelector.setQuiz(challenge);
						buttonContainer.setVisibility(View.VISIBLE);
					} else {
						loadingView.setMode(2);
					}
				});
	}

	private void resetQuiz() {
		// Sets the same challenge again, clears the result and restores the check button.
		quizSelector.setQuiz(challenge);
		lastResult = -1;
		quizResultContainer.setVisibility(View.GONE);
		quizCheckButton.setVisibility(View.VISIBLE);
		openCourseButton.setVisibility(View.GONE);
		tryAgainButton.setVisibility(View.GONE);
	}

	private void setupDragListener() {
		quizResultPopup.setOnTouchListener(new View.OnTouchListener() {
			private final float maxClickDistance = getResources().getDimension(R.dimen.max_click_drag);
			private float downY;
			private float offset;
			private float minY;
			private float maxY;
			private boolean isClick;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						downY = event.getRawY();
						// The offset between the popup top and the finger keeps the popup from
						// jumping under the touch point.
						offset = quizResultPopup.getY() - downY;
						minY = quizResultContainer.getY() + getTopMarginOffset();
						// The popup may move only inside the result container. For example, minY
						// 100, container height 500 and popup height 200 give maxY 400.
						maxY = minY + quizResultContainer.getHeight() - quizResultPopup.getHeight();
						isClick = true;
						return true;
					case MotionEvent.ACTION_MOVE:
						final float y = event.getRawY();
						// Clamps the new top to [minY, maxY]. Continuing the example, offset plus
						// y of 450 sets the top to 400.
						quizResultPopup.setY(Math.min(maxY, Math.max(minY, offset + y)));

						// Once the finger moves past the click threshold, releasing no longer
						// counts as a tap.
						if (Math.abs(downY - y) > maxClickDistance) {
							isClick = false;
						}
						return true;
					case MotionEvent.ACTION_UP:
						if (isClick) {
							// A tap without dragging is sent to onClick as a popup click.
							quizResultPopup.performClick();
						}
						return true;
				}

				// Other actions, such as cancel, are not consumed.
				return false;
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.quiz_result_popup:
				// Tapping the popup resets only after a result of 0; any other result leaves it
				// open.
				if (lastResult == 0) {
					resetQuiz();
				}
				break;
			case R.id.try_again_button:
				// A result of 0 retries the quiz; any other result, such as a correct answer
				// labelled "close", leaves the page.
				if (lastResult == 0) {
					resetQuiz();
				} else {
					clearBackStack();
				}
				break;
			case R.id.quiz_check_button:
				quizSelector.checkAnswer();
				break;
			case R.id.open_course_button:
				getApp().getEventsLogger().logEvent("daily_quiz_open_course");
				// This button becomes visible only after a result, so the challenge is loaded by
				// then.
				navigateToPageDelayed(CourseFragment.class, CourseFragment.createArgs(challenge.getCourseId()));
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.page_title_daily_quiz);

		if (getArguments() != null) {
			referralId = getArguments().getString("arg_referral_id");
		}

		getApp().getEventsLogger().logEvent("daily_quiz_open");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_daily_quiz, container, false);

		quizSelector = view.findViewById(R.id.quiz_selector);
		quizCheckButton = view.findViewById(R.id.quiz_check_button);
		openCourseButton = view.findViewById(R.id.open_course_button);
		tryAgainButton = view.findViewById(R.id.try_again_button);
		quizResultContainer = view.findViewById(R.id.quiz_result);
		quizResultPopup = view.findViewById(R.id.quiz_result_popup);
		quizResultIcon = view.findViewById(R.id.quiz_result_icon);
		quizResultText = view.findViewById(R.id.quiz_result_text);
		loadingView = view.findViewById(R.id.loading_view);
		loadingView.setErrorRes(R.string.error_unknown_text);
		loadingView.setLoadingRes(R.string.loading);
		// Retry simply runs the whole load again.
		loadingView.setOnRetryListener(() -> loadDailyQuiz());
		buttonContainer = view.findViewById(R.id.button_container);

		quizCheckButton.setOnClickListener(this);
		openCourseButton.setOnClickListener(this);
		quizResultPopup.setOnClickListener(this);
		tryAgainButton.setOnClickListener(this);

		// The action buttons stay hidden until the quiz loads and is answered.
		openCourseButton.setVisibility(View.GONE);
		buttonContainer.setVisibility(View.GONE);
		tryAgainButton.setVisibility(View.GONE);
		quizSelector.setNightMode(getMainActivity().isNightMode());
		quizSelector.setListener(this);
		quizSelector.setInputListener(new QuizInputs.QuizInputListener() {
			@Override
			public void onSubmit() {
				getApp().hideKeyboard();
			}

			@Override
			public void onOptionClick(View view) {
				getApp().showKeyboard(view);
			}
		});

		setupDragListener();
		// Loading starts only after every view and listener is bound, because the request callback
		// touches them.
		loadDailyQuiz();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Releases the ids requested in onResume, keeping the two calls paired.
		getApp().getRoutingManager().release(1, 2);
	}

	@Override
	public void onResult(int responseType) {
		lastResult = responseType;
		getApp().getEventsLogger().logEvent("daily_quiz_check");

		// Only response type 1 counts as correct; every other value takes the wrong-answer path.
		final boolean correct = responseType == 1;

		tryAgainButton.setText(correct ? R.string.action_close : R.string.action_retry);
		quizCheckButton.setVisibility(View.GONE);
		openCourseButton.setVisibility(View.VISIBLE);
		tryAgainButton.setVisibility(View.VISIBLE);

		getApp().getRoutingManager().play(correct ? 1 : 2);

		quizResultIcon.setImageResource(correct ? R.drawable.quiz_correct_icon : R.drawable.quiz_wrong_icon);
		quizResultText.setText(correct ? R.string.quiz_correct_text : R.string.quiz_wrong_text);
		quizResultText.setTextColor(ContextCompat.getColor(getContext(), correct ? R.color.correct_text : R.color.wrong_text));
		quizResultContainer.setVisibility(View.VISIBLE);

		// setAnimation schedules the slide-in for the popup's next draw.
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
		quizResultPopup.setAnimation(anim);
	}

	@Override
	public void onResume() {
		super.onResume();

		getApp().getRoutingManager().request(1, 2);
	}
}
