/*
 * List picker dialog whose options live in PickerDialog.Builder, which creates the dialog by
 * instantiating dialogClass so the same builder can produce subclasses. buildAlertDialog turns the
 * builder's items, array resource, adapter, buttons and custom title into an AlertDialog, with
 * this object as the item click handler. Item clicks go through onItemSelected and are reported to
 * the listener on a later main-loop pass. For a single-choice list with a positive button, the
 * choice is instead held in selectedIndex until that button is pressed. The builder is not saved,
 * so a picker restored after recreation closes in onResume.
 */
package com.ralritec.app.ui.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.base.BaseActivity;

import java.util.List;

public class PickerDialog extends AppDialog implements DialogInterface.OnClickListener
{
    /**
     * Builds a plain PickerDialog; subclasses pass their own class to the Builder constructor.
     */
    public static PickerDialog.Builder newBuilder(Context context)
    {
        return new PickerDialog.Builder<PickerDialog>(context, PickerDialog.class);
    }

    /**
     * Set only by Builder.create; null when the fragment was restored by the framework.
     */
    protected PickerDialog.Builder builder;

    /**
     * Index reported by the positive button. buildAlertDialog starts it at checkedItem, and -1
     * means nothing is chosen yet, which keeps the positive button disabled.
     */
    private int selectedIndex = 0;

    @Override public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);

        // Cancel is reported as BUTTON_NEUTRAL, and only when setNotifyOnCancel(true) was used.
        if (builder != null && builder.listener != null && builder.notifyOnCancel)
        {
            new Handler().post(new Runnable() {
                @Override public void run()
                {
                    notifyListener(dialog, DialogInterface.BUTTON_NEUTRAL);
                }
            });
        }
    }

    @Override public void onClick(final DialogInterface dialog, final int which)
    {
        // Deferred when a single-choice list has a positive button: the tap only marks a choice,
        // and the positive button reports it.
        final boolean deferredOnClickEvent = builder.singleChoice && builder.positiveText != null;
        // Subclass hook; runs before any dismissal or listener call, with the raw position.
        onItemSelected(which);

        // if we have a positive button, and singleChoice, do not dismiss the dialog
        if (!deferredOnClickEvent && builder.singleChoice)
        {
            // A single-choice list without a positive button closes on the first tap; plain item
            // lists are closed by AlertDialog itself.
            dismiss();
        }

        // The first tap in a list that started with nothing checked enables the positive button
        // that onResume disabled. selectedIndex is still -1 at this point, because it is updated
        // only in the posted runnable below.
        if (selectedIndex == -1)
        {
            if (dialog instanceof AlertDialog)
            {
                Button positiveButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);

                if (positiveButton != null)
                {
                    positiveButton.setEnabled(true);
                }
            }
        }

        new Handler().post(new Runnable() {
            @Override public void run()
            {
                // Without a listener nothing is reported, and selectedIndex is not updated either.
                if (builder == null || builder.listener == null)
                {
                    return;
                }

                if (deferredOnClickEvent)
                {
                    // we store the selected index, so it can be used later for the positive button
                    selectedIndex = which;
                }
                else
                {
                    notifyListener(dialog, which);
                }
            }
        });
    }

    /**
     * Dispatches by listener type. An OnClickListener gets the dialog and index, and a
     * SelectionListener also receives this picker.
     */
    protected void notifyListener(DialogInterface dialog, int which)
    {
        if (builder.listener instanceof DialogInterface.OnClickListener)
        {
            ((DialogInterface.OnClickListener) builder.listener).onClick(dialog, which);
        }
        else if (builder.listener instanceof SelectionListener)
        {
            ((SelectionListener) builder.listener).onSelect(this, dialog, which);
        }
    }

    protected int getSelectedIndex()
    {
        return selectedIndex;
    }

    @Override public void onDetach()
    {
        super.onDetach();
        // Closes the dialog when the fragment detaches.
        dismiss();
    }

    @Override public void onResume()
    {
        super.onResume();

        if (builder != null)
        {
            // Reapplied on each resume so the fragment's cancelable flag follows the builder.
            if (builder.cancelable != null)
            {
                setCancelable(builder.cancelable);
            }

            // Back is consumed. It clears the parent AppFragment's back stack if present, else
            // calls setAllowedActivities on a BaseActivity, else finishes the activity.
            if (builder.blockBackPress != null && builder.blockBackPress)
            {
                setCancelable(false);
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

            // With checkedItem -1 the positive button starts disabled, and onClick enables it on
            // the first choice.
            if (selectedIndex == -1)
            {
                Button positiveButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);

                if (positiveButton != null)
                {
                    positiveButton.setEnabled(false);
                }
            }
        }
        else
        {
            // Restored by the fragment manager after the activity was recreated: the builder, with
            // the items and the listener, is gone, so the empty picker closes.
            dismiss();
        }
    }

    @Override public Dialog createDialog(Bundle savedInstanceState)
    {
        // Cancel settings are applied to the created dialog too; canceledOnTouchOutside can only
        // be set here, as the builder has no such option.
        Dialog dialog = buildAlertDialog().create();

        if (builder != null)
        {
            if (builder.cancelable != null)
            {
                dialog.setCancelable(builder.cancelable);
            }

            if (builder.canceledOnTouchOutside != null)
            {
                dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
            }
        }

        return dialog;
    }

    protected AlertDialog.Builder buildAlertDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppDialogTheme);

        if (this.builder != null)
        {
            builder.setTitle(this.builder.title);

            if (this.builder.cancelable != null)
            {
                builder.setCancelable(this.builder.cancelable);
            }

            // itemsResId 0 means no array resource was given.
            if (this.builder.itemsResId != 0)
            {
                if (this.builder.singleChoice)
                {
                    builder.setSingleChoiceItems(this.builder.itemsResId, this.builder.checkedItem, this);
                }
                else
                {
                    builder.setItems(this.builder.itemsResId, this);
                }
            }

            if (this.builder.items != null && !this.builder.items.isEmpty())
            {
                // List entries are copied into an array for the builder; an empty list counts as
                // no list.
                CharSequence[] items = (CharSequence[]) this.builder.items.toArray(
                    new CharSequence[this.builder.items.size()]);
                if (this.builder.singleChoice)
                {
                    builder.setSingleChoiceItems(items, this.builder.checkedItem, this);
                }
                else
                {
                    builder.setItems(items, this);
                }
            }

            if (this.builder.positiveText != null)
            {
                // Reports selectedIndex rather than the button id, so the listener receives the
                // chosen position.
                builder.setPositiveButton(this.builder.positiveText,
                    (dialog, which) -> notifyListener(dialog, selectedIndex));
            }

            if (this.builder.negativeText != null)
            {
                // Only closes the dialog; the listener is not told.
                builder.setNegativeButton(this.builder.negativeText, (dialog, which) -> dialog.dismiss());
            }

            if (this.builder.adapter != null)
            {
                if (this.builder.singleChoice)
                {
                    builder.setSingleChoiceItems(this.builder.adapter, this.builder.checkedItem, this);
                }
                else
                {
                    builder.setAdapter(this.builder.adapter, this);
                }
            }

            if (this.builder.customView != null)
            {
                // A view can have only one parent, so the custom view is detached from any earlier
                // parent before it becomes the title.
                if (this.builder.customView.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup) this.builder.customView.getParent()).removeView(
                        this.builder.customView);
                }
                builder.setCustomTitle(this.builder.customView);
            }

            // The starting selection follows checkedItem, which is 0 when setCheckedItem is never
            // called.
            selectedIndex = this.builder.checkedItem;
        }

        return builder;
    }

    protected void onItemSelected(int index)
    {
        // override in subclasses
    }

    /**
     * T is the picker type passed back to the listener, matching the Builder's type parameter.
     */
    public interface SelectionListener<T>
    {
        void onSelect(T pickerDialog, DialogInterface dialog, int position);
    }

    public static class Builder<T extends PickerDialog>
    {
        private int itemsResId;

        private List<String> items;

        private Context context;

        /**
         * Holds either an OnClickListener or a SelectionListener; notifyListener picks the call by
         * type.
         */
        private Object listener;

        private String positiveText;

        private String negativeText;

        /**
         * Class that create instantiates; it needs an accessible no-argument constructor.
         */
        private Class<?> dialogClass;

        private View customView;

        /**
         * Boxed flags: null leaves the dialog's default in place.
         */
        private Boolean cancelable;

        private Boolean blockBackPress;

        private Boolean canceledOnTouchOutside;

        /**
         * -1 starts with nothing checked and the positive button disabled.
         */
        private int checkedItem;

        private boolean singleChoice;

        private String title;

        private ListAdapter adapter;

        /**
         * Cancel is reported to the listener only when this is true.
         */
        private Boolean notifyOnCancel = false;

        public Builder(Context context, Class<?> clazz)
        {
            this.context = context;
            dialogClass = clazz;
        }

        public Builder<T> setNegativeText(String text)
        {
            negativeText = text;
            return this;
        }

        public Builder<T> setPositiveText(int id)
        {
            this.positiveText = context.getString(id);
            return this;
        }

        public Builder<T> setPositiveText(String text)
        {
            positiveText = text;
            return this;
        }

        public Builder<T> setCheckedItem(int index)
        {
            checkedItem = index;
            return this;
        }

        public Builder<T> setSingleChoice()
        {
            singleChoice = true;
            return this;
        }

        public Builder<T> setTitle(int titleResId)
        {
            title = context.getString(titleResId);
            return this;
        }

        public Builder<T> setTitle(String title)
        {
            this.title = title;
            return this;
        }

        /**
         * Creates a new instance of dialogClass that shares this builder. If instantiation throws,
         * the exception is swallowed and null is returned. The cast to T is unchecked, so
         * dialogClass must be T or a subclass of it.
         */
        public T create()
        {
            PickerDialog dialog = null;
            try
            {
                dialog = (PickerDialog) dialogClass.newInstance();
                dialog.builder = this;
            }
            catch (Exception e)
            {

            }
            return (T) dialog;
        }

        public Builder<T> setAdapter(ListAdapter adapter)
        {
            this.adapter = adapter;
            return this;
        }

        public Builder<T> setCancelable(boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }

        public Builder<T> setCanceledOnTouchOutside(boolean canceledOnTouchOutside)
        {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder<T> setCustomView(View customView)
        {
            this.customView = customView;
            return this;
        }

        public Builder<T> setBlockBackPress(boolean block)
        {
            blockBackPress = block;
            return this;
        }

        public Builder<T> setNotifyOnCancel(final boolean notifyOnCancel)
        {
            this.notifyOnCancel = notifyOnCancel;

            return this;
        }

        public Builder<T> setItems(int array)
        {
            itemsResId = array;
            return this;
        }

        /**
         * An empty list adds no items.
         */
        public Builder<T> setItems(List<String> items)
        {
            this.items = items;
            return this;
        }

        public Builder<T> setListener(DialogInterface.OnClickListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder<T> setListener(SelectionListener<T> listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder<T> setNegativeText(int id)
        {
            negativeText = context.getString(id);
            return this;
        }
    }
}
