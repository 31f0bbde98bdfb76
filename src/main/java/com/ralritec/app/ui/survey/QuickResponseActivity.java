/*
 * Shows a small dialog-style screen at the top of the display for replying to a conversation from
 * a notification. The conversation id, notification id, message text and title come from the
 * launching intent's extras; opening the screen cancels that notification. The send button stays
 * disabled and dimmed until the input holds non-blank text, and a send passes the trimmed text to
 * the messenger manager, hides the keyboard and closes the screen.
 */
package com.ralritec.app.ui.survey;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.notifications.InlineNotificationService;

public class QuickResponseActivity extends BaseActivity {

    private ImageButton sendButton;
    private EditText messageInput;
    private String conversationId;
    private int notificationId;

    private void setSendEnabled(boolean enabled) {
        // Skipping when the state is unchanged avoids re-tinting on every keystroke.
        if (sendButton.isEnabled() == enabled) return;
        sendButton.setEnabled(enabled);
        if (enabled) {
            // mutate gives this button its own drawable state, so the tint does not spread to
            // other users of the same drawable.
            sendButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        } else {
            sendButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.transparent_white_54), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs once the decor view is attached, so its window layout params exist and can be
        // changed and reapplied through updateViewLayout to pin the window to the top.
        View window = getWindow().getDecorView();
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        params.gravity = Gravity.TOP;
        getWindowManager().updateViewLayout(window, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.enter_from_top_from_zero, R.anim.exit_to_top);
        setContentView(R.layout.activity_quick_response);
        conversationId          = getIntent().getStringExtra("extra_conversation_id");
        notificationId          = getIntent().getIntExtra("extra_notif_id", /* default */ 0);
        final String messageText = getIntent().getStringExtra("extra_message");
        final String title       = getIntent().getStringExtra("extra_title");
        messageInput            = findViewById(R.id.messenger_input_text);
        sendButton              = findViewById(R.id.send_imageButton);

        sendButton.setOnClickListener((view) -> {
            final String message = messageInput.getText().toString().trim();
            // A blank or whitespace-only input sends nothing and keeps the screen open.
            if (message.length() == 0) return;
            App.getInstance().getMessengerManager().sendMessage(message, conversationId);
            App.getInstance().hideKeyboard();
            finish();
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                final String value = charSequence.toString().trim();
                // Trimming here matches the send check, so spaces alone never enable the button.
                setSendEnabled(value.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        final TextView titleView = findViewById(R.id.message_title);
        final TextView text = findViewById(R.id.message_text);

        titleView.setText(title);
        text.setText(messageText);

        // Full width but only as tall as the content, so the screen looks like a banner instead of
        // filling the display.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // Uses the id from the extras, which is 0 when the intent has none.
        InlineNotificationService.cancelNotification(getApplicationContext(), notificationId);

        // The input starts empty, so the button starts disabled until text is typed.
        setSendEnabled(false);
    }
}
