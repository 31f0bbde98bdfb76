/*
 * Message dialog built on an AlertDialog.Builder, with static helpers for common message and error
 * dialogs. MessageDialog.Builder fills a wrapped AlertDialog.Builder, and create hands it to a new
 * MessageDialog together with the result listener and flags. The dialog's createDialog then builds
 * the real AlertDialog from it. Button presses dismiss the dialog and post the button id to
 * ResultListener, and cancelling posts BUTTON_NEUTRAL. No builder state is saved, so a dialog
 * recreated by the framework has no builder and closes itself.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;

public class MessageDialog extends AppDialog
{
    /**
     * Set only by Builder.create; null after recreation, which makes createDialog dismiss.
     */
    private AlertDialog.Builder builder;

    private ResultListener listener;

    private CharSequence title;

    private String iconUrl;

    /**
     * When true, onResume installs a key listener that takes over the back key.
     */
    private boolean interceptBack;

    public static Builder newBuilder(Context context)
    {
        return new Builder(context);
    }

    /**
     * titleResId of -1 gives no title; there is never a negative button or a listener.
     */
    public static MessageDialog create(
        Context context, int titleResId, int messageResId, final int positiveResId)
    {
        return createWithOptions(context, titleResId, messageResId, positiveResId, -1, null);
    }

    /**
     * -1 for titleResId or negativeResId leaves out the title or the negative button; listener may
     * be null.
     */
    public static MessageDialog createWithOptions(Context context, int titleResId,
        final int messageResId, final int positiveResId, final int negativeResId,
        final MessageDialog.ResultListener listener)
    {
        MessageDialog.Builder builder = new MessageDialog.Builder(context);
        builder = builder.setMessage(messageResId);
        builder = builder.setPositiveButton(positiveResId);
        builder = builder.setListener(listener);

        if (titleResId != -1)
        {
            builder = builder.setTitle(titleResId);
        }

        if (negativeResId != -1)
        {
            builder = builder.setNegativeButton(negativeResId);
        }

        return builder.create();
    }

    /**
     * Like createWithOptions with no negative button.
     */
    public static MessageDialog createWithListener(Context context, int titleResId,
        final int messageResId, final int positiveResId,
        final MessageDialog.ResultListener listener)
    {
        return MessageDialog.createWithOptions(
            context, titleResId, messageResId, positiveResId, -1, listener);
    }

    /**
     * No title, a single button and no listener.
     */
    public static MessageDialog createSimple(
        Context context, CharSequence messageText, CharSequence positiveButtonText)
    {
        return MessageDialog.createFull(context, null, messageText, positiveButtonText, null, null);
    }

    public static MessageDialog createWithButton(
        Context context, CharSequence titleText, CharSequence messageText,
        CharSequence positiveButtonText)
    {
        return MessageDialog.createFull(
            context, titleText, messageText, positiveButtonText, null, null);
    }

    /**
     * A null title or negative text leaves that part out; listener may be null.
     */
    public static MessageDialog createFull(Context context, CharSequence titleText,
        final CharSequence messageText, final CharSequence positiveText,
        final CharSequence negativeText, final MessageDialog.ResultListener listener)
    {
        Builder builder = new MessageDialog.Builder(context);
        builder = builder.setMessage(messageText);
        builder = builder.setPositiveButton(positiveText);
        builder = builder.setListener(listener);

        if (titleText != null)
        {
            builder = builder.setTitle(titleText);
        }

        if (negativeText != null)
        {
            builder = builder.setNegativeButton(negativeText);
        }

        return builder.create();
    }

    /**
     * Shows at once with a null tag and returns the dialog so the caller can keep or dismiss it.
     */
    public static MessageDialog showNoConnectionError(Context context, FragmentManager fragmentManager)
    {
        MessageDialog dialog = MessageDialog.createWithOptions(context,
            R.string.error_no_connection_dialog_title,
            R.string.error_no_connection_message, R.string.action_ok, -1, null);
        dialog.show(fragmentManager, null);
        return dialog;
    }

    public static MessageDialog showUnknownError(Context context, FragmentManager fragmentManager)
    {
        return showUnknownErrorWithListener(context, fragmentManager, null);
    }

    public static MessageDialog showUnknownErrorWithListener(
        Context context, FragmentManager fragmentManager, ResultListener listener)
    {
        MessageDialog dialog = MessageDialog.createWithOptions(context,
            R.string.error_unknown_dialog_title,
            R.string.error_unknown_message, R.string.action_ok, -1, listener);
        dialog.show(fragmentManager, null);
        return dialog;
    }

    protected AlertDialog.Builder getBuilder()
    {
        return builder;
    }

    /**
     * BUTTON_NEUTRAL stands for cancel, since no button was pressed; the call is posted to run
     * after the current cancel handling.
     */
    @Override public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);

        if (listener != null)
        {
            new Handler().post(new Runnable() {
                @Override public void run()
                {
                    listener.onResult(DialogInterface.BUTTON_NEUTRAL);
                }
            });
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        final Dialog dialog = getDialog();

        if (dialog != null)
        {
            // Makes links in the message text clickable; the message view may be absent, hence the
            // check.
            final TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null)
            {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            if (interceptBack)
            {
                // Back is consumed. It clears the parent AppFragment's back stack if there is one,
                // else calls setAllowedActivities on a BaseActivity, else finishes any other
                // activity.
                getDialog().setOnKeyListener((dialogInterface, i, keyEvent) -> {
                    if (i == KeyEvent.KEYCODE_BACK)
                    {
                        Activity activity = getActivity();
                        if (getParentFragment() instanceof AppFragment)
                        {
                            ((AppFragment) getParentFragment()).clearBackStack();
                        }
                        else if (activity instanceof BaseActivity)
                        {
                            ((BaseActivity) activity).setAllowedActivities(Object.class);
                        }
                        else if (activity != null)
                        {
                            activity.finish();
                        }
                        return true;
                    }
                    return false;
                });
            }
        }
    }

    @Override public Dialog createDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = getBuilder();

        if (builder != null)
        {
            // With an icon URL, the plain title is replaced by an inflated title view holding the
            // image and the stored title text.
            if (iconUrl != null)
            {
                View titleView = LayoutInflater.from(getContext()).inflate(
                    R.layout.view_dialog_title_image, null, false);
                SimpleDraweeView iconView = titleView.findViewById(R.id.drawee_view);
                TextView titleText = titleView.findViewById(R.id.title);
                iconView.setImageURI(iconUrl);
                titleText.setText(title);

                builder.setCustomTitle(titleView);
            }

            return builder.create();
        }

        // No builder means the dialog was recreated without its contents, so it closes and returns
        // the base dialog only to satisfy the call.
        dismissAllowingStateLoss();

        return super.createDialog(savedInstanceState);
    }

    public interface ResultListener
    {
        void onResult(int which);
    }

    /**
     * Collects options. AlertDialog settings go straight into the wrapped builder; the rest is
     * kept until create.
     */
    public static class Builder
    {
        private Context context;
        private AlertDialog.Builder builder;
        private MessageDialog.ResultListener listener = null;
        private DialogInterface.OnClickListener clickListener;
        /**
         * Boxed so that null means not set and the dialog's default stays.
         */
        private Boolean cancelable;
        private Boolean backHandled;
        private String iconUrl;
        private CharSequence title;

        public Builder(Context context)
        {
            this.context = context;
            builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);

            // One listener serves every button: it dismisses first, then posts the result so the
            // ResultListener runs on a later pass of the main loop.
            clickListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(final DialogInterface dialog, final int which)
                {
                    dialog.dismiss();

                    new Handler().post(new Runnable() {
                        @Override public void run()
                        {
                            if (listener != null)
                            {
                                // listener is read when the click happens, so calling setListener
                                // after adding buttons still takes effect.
                                listener.onResult(which);
                            }
                        }
                    });
                }
            };
        }

        public MessageDialog create()
        {
            MessageDialog dialog = new MessageDialog();

            dialog.builder = builder;
            dialog.listener = listener;

            if (cancelable != null)
            {
                dialog.setCancelable(cancelable);
            }

            // Applied after cancelable, so it wins over setCancelable(true). Neither outside
            // touches nor cancel close the dialog, and back goes to the key listener set in
            // onResume.
            if (backHandled != null)
            {
                dialog.setCancelable(false);
                dialog.interceptBack = true;
            }

            dialog.iconUrl = iconUrl;
            dialog.title = title;

            return dialog;
        }

        public Builder setCancelable(final boolean cancelable)
        {
            this.cancelable = cancelable;

            return this;
        }

        public Builder setBackHandled(final boolean interceptBackKey)
        {
            backHandled = interceptBackKey;

            return this;
        }

        public Builder setIconUrl(final String iconImageUrl)
        {
            iconUrl = iconImageUrl;

            return this;
        }

        public Builder setListener(final MessageDialog.ResultListener listener)
        {
            this.listener = listener;

            return this;
        }

        public Builder setMessage(final int resId)
        {
            builder.setMessage(resId);

            return this;
        }

        public Builder setMessage(final CharSequence message)
        {
            // CharSequence messages pass through TextFormatter.format with the builder's context;
            // resource ids are passed on unchanged.
            builder.setMessage(TextFormatter.format(context, message));

            return this;
        }

        public Builder setNegativeButton(final int resId)
        {
            builder.setNegativeButton(resId, clickListener);

            return this;
        }

        public Builder setNegativeButton(final CharSequence negativeText)
        {
            builder.setNegativeButton(negativeText, clickListener);

            return this;
        }

        public Builder setPositiveButton(final int resId)
        {
            builder.setPositiveButton(resId, clickListener);

            return this;
        }

        public Builder setPositiveButton(final CharSequence positiveText)
        {
            builder.setPositiveButton(positiveText, clickListener);

            return this;
        }

        public Builder setTitle(final int resId)
        {
            builder.setTitle(resId);
            // The resolved title is kept as well, since the icon title view built in createDialog
            // shows it.
            title = context.getString(resId);

            return this;
        }

        public Builder setTitle(final CharSequence titleText)
        {
            builder.setTitle(titleText);
            title = titleText;

            return this;
        }

        /**
         * Builds a new dialog on each call.
         */
        public void show(FragmentManager fragmentManager)
        {
            create().showDialog(fragmentManager);
        }
    }
}
