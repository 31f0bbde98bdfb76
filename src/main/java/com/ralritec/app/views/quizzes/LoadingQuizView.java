/*
 * A quiz input view that reports whether it is loading. isLoading is true only when a loading view
 * is set and its mode is non-zero.
 */
package com.ralritec.app.views.quizzes;

import android.content.Context;

import com.ralritec.app.views.loading.LoadingView;

public abstract class LoadingQuizView extends QuizInputs {

	private LoadingView loadingView = null;

	public LoadingQuizView(Context context) {
		super(context);
	}

	protected final boolean isLoading() {
		return loadingView != null && loadingView.getMode() != 0;
	}

	protected LoadingView getLoadingView() {
		return null;
	}
}
