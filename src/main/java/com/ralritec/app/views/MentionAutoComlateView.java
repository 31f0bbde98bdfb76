/*
 * Multi-line text field that offers users to mention after an '@' and keeps each chosen name under
 * a bold MentionSpan carrying the user id. Picking a suggestion runs in order: terminateToken
 * creates a pending span with the name length, the text replacement fires onTextChanged, which
 * attaches the span and appends a space, then the item listener fills in the id and name.
 * onTextChanged also drops or shortens spans whose text was edited, and starts a user search for
 * the word being typed. getTextWithTags turns the spans into [user] tags.
 */
package com.ralritec.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.core.models.User;

import java.util.ArrayList;
import java.util.List;

public class MentionAutoComlateView extends AppCompatMultiAutoCompleteTextView {
	private boolean suppressChange = false;
	private int limit = 10;
	/**
	 * Created by terminateToken and cleared by applyMention; while it is set, the next inserted
	 * text receives it as a span.
	 */
	private MentionSpan pendingMention;
	private MultiAutoCompleteTextView.Tokenizer tokenizer;

	private MentionSearch helper;
	private View anchorView;

	/**
	 * Bold style plus the mentioned user and the text length the span is expected to cover.
	 */
	public static class MentionSpan extends StyleSpan {
		String userName;
		int userId;
		int spanLength;

		public MentionSpan(int style) {
			super(style);
		}

		public void setSpanLength(int spanLength) {
			this.spanLength = spanLength;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}
	}

	private class MentionTokenizer implements Tokenizer {
		@Override
		public int findTokenStart(CharSequence charSequence, int i) {
			for (int index = i; index > 0; index--) {
				if (charSequence.charAt(index - 1) == '@') {
					return index - 1;
				}
			}

			return i;
		}

		@Override
		public int findTokenEnd(CharSequence charSequence, int i) {
			return i;
		}

		@Override
		public CharSequence terminateToken(CharSequence charSequence) {
			pendingMention = new MentionSpan(Typeface.BOLD);
			pendingMention.setSpanLength(charSequence.length());
			return charSequence;
		}
	}

	public MentionAutoComlateView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setTokenizer(new MentionTokenizer());

		setOnItemClickListener((parent, view, position, id) -> {
			User user = (User) parent.getAdapter().getItem(position);

			applyMention(user.getId(), user.getName());

			((MentionAdapter) getAdapter()).clear();
		});
	}

	/**
	 * Expects pendingMention to be set by a prior terminateToken.
	 */
	private void applyMention(int userId, String userName) {
		pendingMention.setUserId(userId);
		pendingMention.setUserName(userName);
		pendingMention = null;
	}

	/**
	 * Moves the anchor view to the cursor's line so the dropdown opens next to the text being
	 * typed; the anchor is 20 px taller than the line.
	 */
	private void updateAnchorPosition() {
		if (anchorView != null) {
			int lineNumber = getLayout().getLineForOffset(getSelectionEnd());

			Rect bound = new Rect();

			getLineBounds(lineNumber, bound);

			int y = bound.top - getScrollY();

			anchorView.getLayoutParams().height = 20 + bound.height();

			anchorView.setY(y);
			anchorView.requestLayout();
		}
	}

	private String getActiveAnnotation() {
		String annotation = "";

		int position = this.getSelectionStart();

		if (position == 1 && getText().charAt(0) == '@') {
			return annotation;
		}

		if (position <= 1) {
			return null;
		}

		if (position != this.getSelectionEnd()) {
			return null;
		}

		String text = this.getText().toString();

		// No mention is active right after whitespace in the middle of the text.
		if (position < text.length() && text.charAt(position - 1) <= ' ') {
			return null;
		}

		while (position > 0) {
			char c = text.charAt(position - 1);

			if (c <= ' ') {
				return null;
			}

			if (c == '@') {
				return annotation;
			}

			annotation = c + annotation;
			position--;
		}

		return null;
	}

	/**
	 * Swaps elements in place until they are ordered by span start, which getTextWithTags needs
	 * for its running offset.
	 */
	private MentionSpan[] sortSpansByStart(MentionSpan[] list) {
		for (int i = 0; i < list.length; i++) {
			for (int j = i; j < list.length; j++) {
				if (getText().getSpanStart(list[i]) > (getText().getSpanStart(list[j]))) {
					MentionSpan span = list[i];

					list[i] = list[j];
					list[j] = span;
				}
			}
		}

		return list;
	}

	/**
	 * Replaces the whole text with the token; the setText inside fires onTextChanged, which
	 * attaches the pending span at 0.
	 */
	public void completeToken(int id, String token) {
		this.tokenizer.terminateToken(token);
		this.setText(token);

		applyMention(id, token);

		setSelection(getText().length());
	}

	public String getTextWithTags() {
		String text = getText().toString();

		MentionSpan[] mentionSpans = getText().getSpans(0, text.length(), MentionSpan.class);

		sortSpansByStart(mentionSpans);

		int i = 0;

		for (MentionSpan span : mentionSpans) {
			int spanStart = getText().getSpanStart(span);
			int spanEnd = getText().getSpanEnd(span);

			String formatter = "[user id=\"%s\"]";

			String replaceTag = String.format(formatter, span.userId) + span.userName + "[/user]";

			// i is how far the rebuilt string has shifted from the editable; each tag adds its
			// length minus the length of the text it replaces.
			text = text.substring(0, spanStart + i) + replaceTag + (spanEnd > getText().length() ? "" : text.substring(spanEnd + i));

			i = i + replaceTag.length() - (spanEnd - spanStart);
		}

		return text.trim();
	}

	@Override
	protected void onTextChanged(CharSequence sequence, int start, int beforeCount, int sourceCount) {
		super.onTextChanged(sequence, start, beforeCount, sourceCount);

		// Skips the single callback caused by this method's own edits below.
		if (suppressChange) {
			suppressChange = false;

			return;
		}

		// Double check if all spans are ready to fullfill the text requiremets.
		MentionSpan[] mentionSpans = getText().getSpans(0, getText().length(), MentionSpan.class);

		List<Integer> mentionUserIds = new ArrayList<>(mentionSpans.length);

		for (MentionSpan mention : mentionSpans) {
			mentionUserIds.add(mention.userId);

			int spanEnd = getText().getSpanEnd(mention);
			int spanStart = getText().getSpanStart(mention);

			// A span longer than recorded had text typed inside it, so the mention is dropped.
			if ((spanEnd - spanStart) > mention.spanLength) {
				getText().removeSpan(mention);
				mentionUserIds.remove((Integer) mention.userId);
			} else if ((spanEnd - spanStart) < mention.spanLength) {
				// One character deleted: only whole words of the name still present are kept, so
				// "Ann Lee" edited to "Ann Le" becomes "Ann" with length 3.
				if ((spanEnd - spanStart) == mention.spanLength - 1) {
					// The length of the text is one character smaller than the length of the span.

					String[] newWords = mention.userName.split(" ");
					String[] newWordsText = sequence.subSequence(spanStart, spanEnd).toString().split(" ");
					String newText = "";

					for (int j = 0; j < newWords.length; j++) {
						for (int k = 0; k < newWordsText.length; k++) {
							if (newWords[j].equals(newWordsText[k])) {
								newText += newWords[j] + " ";
								break;
							}
						}
					}

					mention.userName = newText.trim();
					mention.spanLength = newText.trim().length();

					suppressChange = true;

					setText(getText().replace(spanStart, spanEnd, newText.trim()));

					setSelection(spanStart + mention.spanLength);
				} else {
					// Larger deletions remove the mention entirely.
					getText().removeSpan(mention);
				}
			}
		}

		// Analyze text and find defined tags for search and complete all processes.
		String annotation = getActiveAnnotation();

		// Users already mentioned are excluded, and no search runs once limit mentions exist.
		if ((annotation != null) && (helper != null) && mentionSpans.length < limit) {
			helper.searchUsers(annotation, mentionUserIds, users -> {
				MentionAdapter adapter = (MentionAdapter) getAdapter();

				if (adapter == null) {
					adapter = new MentionAdapter();
					setAdapter(adapter);
				}

				updateAnchorPosition();

				adapter.setItems(users);

				showDropDown();
			});
		} else if (((beforeCount > 0) || (sourceCount > 0)) && ( pendingMention == null) && (getAdapter() != null)) {
			((MentionAdapter) getAdapter()).clear();
		}

		// Attaches the pending span to the text just inserted by a completion, then inserts a
		// space after it under suppressChange.
		if ((sourceCount > 0) && ( pendingMention != null) && (sequence.charAt(start) != ' ' )) {
			int end = start + pendingMention.spanLength;
			getText().setSpan(pendingMention, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputMethodManager != null && inputMethodManager.isFullscreenMode()) {
				inputMethodManager.displayCompletions(this, new CompletionInfo[3]);
			}

			suppressChange = true;

			getText().insert(end, " ");
		}
	}

	public void setAnchorView(View anchorView) {
		this.anchorView = anchorView;
	}

	public void setHelper(MentionSearch helper) {
		this.helper = helper;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setTextWithTags(CharSequence text) {
		if (text != null) {
			// Existing mention spans are removed before the content is replaced with the formatted
			// text.
			CharSequence sequence = TextFormatter.format(getContext(), text, false);

			Editable editable = getText();

			MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);

			for (MentionSpan span : spans) {
				editable.removeSpan(span);
			}

			editable.replace(0, editable.length(), sequence);
		}
	}

	@Override
	public void setTokenizer(MultiAutoCompleteTextView.Tokenizer tokenizer) {
		super.setTokenizer(tokenizer);

		this.tokenizer = tokenizer;
	}

	@Override
	public Editable getText() {
		return super.getText();
	}

	@Override
	public int getThreshold() {
		return 1;
	}
}
