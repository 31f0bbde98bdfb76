/*
 * Lets the user drag answer chips from a source strip into answer slots, where each slot expects
 * the text of one correct answer, in order. Every chip view and every slot view carries its model
 * object as its tag and shares one DragTouchListener. That listener moves a temporary copy of a
 * chip across an overlay layer, then commits the chip to a slot or returns it. A chip sitting in a
 * slot is disabled in the source strip, so enabled also means "still available". Checking compares
 * slot contents by text, and reveal ejects wrong chips and places the right ones. The slot-to-chip
 * mapping survives view rebuilds and instance-state saving as an array of chip indices.
 */
package com.ralritec.app.views.quizzes;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.views.PlaceholderTextView;
import com.ralritec.core.models.Answer;
import com.ralritec.core.models.Quiz;

import java.util.ArrayList;
import java.util.List;

public class DragDropQuiz extends BaseQuizView {

    /**
     * Overlay returned by createOverlayView; every flying copy of a chip is added here and
     * positioned by translation relative to this layer's visible rect.
     */
    protected FrameLayout dragLayer;
    private View sourceView;
    protected ViewGroup placeholderContainer;
    /**
     * Source chips in the order they were added to the source strip; the saved slot-index arrays
     * refer to positions in this list.
     */
    protected ArrayList<DraggableItem> draggables;
    /**
     * Slots keyed by answer number; replaced by an empty array on each saveTextsAndReset and
     * filled lazily by createAnswerView.
     */
    protected SparseArray<PlaceholderSlot> slots;
    /**
     * Set once answers have been checked, so a restored state can repaint the error marks.
     */
    private boolean checked;


    /**
     * Chip index per slot key, captured before a rebuild and applied as slots are recreated; -1
     * means the slot was empty.
     */
    private int[] savedSlotIndices;

    public DragDropQuiz(Context context) {
        super(context);
        dragLayer = new FrameLayout(getContext());
        // Created through an overridable factory, so a subclass can supply its own listener.
        touchListener = createTouchListener();
    }

    private DragTouchListener touchListener;

    protected DragTouchListener createTouchListener() {
        return new DragTouchListener();
    }

    /**
     * Builds an array indexed by slot key that holds the draggables position of each slot's chip,
     * or -1. For example, chips [a, b, c] with c in slot 0 and slot 1 empty give [2, -1]. The
     * array is sized by the slot count, so keys are expected to run from 0 to size - 1.
     */
    private int[] getSlotIndices() {
        int[] slotIndices = new int[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            PlaceholderSlot slot = slots.valueAt(i);
            if (slot.getItem() != null) {
                slotIndices[slots.keyAt(i)] = draggables.indexOf(slot.getItem());
            } else {
                slotIndices[slots.keyAt(i)] = -1;
            }
        }
        return slotIndices;
    }

    /**
     * Walks the slots in key order and ejects each wrong chip. It continues only from the
     * ejection's end callback, so the flights run one after another. After the last slot it starts
     * animateFill(0).
     */
    private void animateReturns(final int startIndex) {
        if (startIndex == slots.size()) {
            animateFill(0);
            return;
        }

        PlaceholderSlot slot = slots.valueAt(startIndex);
        DraggableItem draggableItem = slot.getItem();
        // Empty slots and slots already holding the matching text are left alone.
        if (draggableItem == null || slot.getAnswerText().equals(draggableItem.getText())) {
            animateReturns(startIndex + 1);
        } else {
            touchListener.ejectFromSlot(slot, new Runnable() {
                @Override
                public void run() {
                    animateReturns(startIndex + 1);
                }
            });
        }
    }

    /**
     * Second reveal phase: for each still-empty slot, flies in the first enabled chip with that
     * slot's answer text, again chaining through the end callback. It reports a correct result
     * once every slot has been visited.
     */
    private void animateFill(final int startIndex) {
        if (startIndex == slots.size()) {
            setResult(true);
            return;
        }

        PlaceholderSlot slot = slots.valueAt(startIndex);
        DraggableItem draggableItem = slot.getItem();
        if (draggableItem == null) {
            for (DraggableItem item : draggables) {
                if (item.isEnabled() && item.getText().equals(slot.getAnswerText())) {
                    draggableItem = item;
                    break;
                }
            }
            // No available chip matches this slot, so the slot stays empty and the chain moves on.
            if (draggableItem == null) {
                animateFill(startIndex + 1);
                return;
            }
            // Disabled before the flight, so the same chip is not matched again and cannot be
            // picked up mid-flight.
            draggableItem.setEnabled(false);
            touchListener.placeInSlot(draggableItem, slot, new Runnable() {
                @Override
                public void run() {
                    animateFill(startIndex + 1);
                }
            });
        } else {
            animateFill(startIndex + 1);
        }
    }

    /**
     * A slot counts as correct only when its chip's text, or the text of a chip still flying into
     * it, equals the slot's answer text. Every failing slot, empty ones included, is painted in
     * the error color. The loop does not stop at the first failure, so all errors get marked.
     */
    private boolean validateSlots() {
        boolean correct = true;
        for (int i = 0; i < slots.size(); i++) {
            PlaceholderSlot slot = slots.valueAt(i);
            DraggableItem item = slot.getItem();
            if (item == null) {
                item = slot.getHoverItem();
            }
            if (item == null || !slot.getAnswerText().equals(item.getText())) {
                slot.setErrorItem(item);
                correct = false;
            }
        }
        return correct;
    }

    protected DraggableItem createDraggable(ViewGroup parent, String answerText) {
        return new DraggableItem(getContext(), parent, textSize * getFontScale(), answerText);
    }

    protected PlaceholderSlot createSlot(ViewGroup parent, String correctAnswer) {
        return new PlaceholderSlot(getContext(), parent, textSize * getFontScale(), correctAnswer);
    }

    @Override
    public void checkAnswers() {
        if (!canCheckAnswers()) {
            return;
        }

        // Recorded before the result is set, so onSaveInstanceState can carry the checked state.
        checked = true;
        setResult(validateSlots());
    }

    @Override
    protected View createSourceView(LayoutInflater inflater, ViewGroup parent, Quiz q) {
        sourceView = inflater.inflate(R.layout.quiz_placeholder_source, parent, false);
        placeholderContainer = (ViewGroup) sourceView.findViewById(R.id.quiz_placeholder_source_layout);

        // Every answer becomes a chip, incorrect ones included, so chips that belong to no slot
        // can also be dropped into slots.
        for (Answer answer : getShuffledAnswers()) {
            DraggableItem draggable = createDraggable(placeholderContainer, answer.getText());

            View textView = draggable.getView();
            textView.setOnTouchListener(touchListener);
            placeholderContainer.addView(textView);
            draggables.add(draggable);
        }



        sourceView.setVisibility(isSourceHidden() ? View.GONE : View.VISIBLE);
        return sourceView;
    }

    @Override
    protected View createOverlayView(LayoutInflater inflater, ViewGroup parent, Quiz q) {
        // Flying chips are added to and animated inside this layer.
        return dragLayer;
    }


    /**
     * Parcels the slot-to-chip index array produced by getSlotIndices together with the checked
     * flag.
     */
    static class SavedState extends View.BaseSavedState {
        int[] slotIndices;
        boolean checked;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The length is written first, so the reading constructor can allocate an array of the
            // right size before readIntArray fills it.
            dest.writeInt(slotIndices.length);
            dest.writeIntArray(slotIndices);
            dest.writeByte((byte) (checked ? 1 : 0));
        }

        SavedState(Parcelable superState, int[] slotIndices, boolean checked) {
            super(superState);
            this.slotIndices = slotIndices;
            this.checked = checked;
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads in the writer's order: length, array contents, then the flag byte.
            slotIndices = new int[in.readInt()];
            in.readIntArray(slotIndices);
            checked = in.readByte() == 1;
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        int[] indices = ss.slotIndices;
        // Indices are applied only when the current slot count matches the saved one. Slots are
        // looked up by key i, and chip indices outside the current list are skipped.
        if (slots != null && slots.size() == indices.length) {
            for (int i = 0; i < indices.length; i++) {
                PlaceholderSlot slot = slots.get(i);
                int index = indices[i];
                if (slot == null || index == -1 || index >= draggables.size()) {
                    continue;
                }

                slot.setItem(draggables.get(index));
            }
        }
        // Only the error marking is redone here; setResult is not called again.
        if (ss.checked) {
            checked = true;
            validateSlots();
        }

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Before any slots exist there is nothing to store beyond the base state.
        if (slots == null) {
            return superState;
        }

        return new SavedState(superState, getSlotIndices(), checked);
    }

    @Override
    public void reveal() {
        // Without animation, every slot is emptied first, re-enabling its chip, so all chips are
        // available. Then each slot, in key order, takes the first enabled chip whose text matches
        // its answer; chips with identical text are interchangeable. checkAnswers then validates
        // and reports the result.
        if (!isAnimationEnabled()) {
            for (int i = 0; i < slots.size(); i++) {
                PlaceholderSlot slot = slots.valueAt(i);
                if (slot.getItem() != null) {
                    slot.getItem().setEnabled(true);
                    slot.setItem(null);
                }
            }
            for (int i = 0; i < slots.size(); i++) {
                PlaceholderSlot slot = slots.valueAt(i);
                for (DraggableItem item : draggables) {
                    if (!item.isEnabled()) {
                        continue;
                    }
                    if (item.getText().equals(slot.getAnswerText())) {
                        slot.setItem(item);
                        item.setEnabled(false);
                        break;
                    }
                }
            }

            checkAnswers();

            return;
        }

        // Animated path: wrong chips fly out one by one, then the missing ones fly in.
        animateReturns(0);
    }

    @Override
    protected final View createAnswerView(ViewGroup parent, int answerNr) {
        // An existing slot is reused for the same answer number. A new slot gets the touch
        // listener and, if a snapshot exists, the chip it held before the rebuild.
        PlaceholderSlot slot = slots.get(answerNr);
        if (slot == null) {
            String correctAnswerText = getAnswerText(answerNr);
            slot = createSlot(parent, correctAnswerText);
            slot.getView().setOnTouchListener(touchListener);
            slots.put(answerNr, slot);
            if (savedSlotIndices != null) {
                int itemIndex = savedSlotIndices[answerNr];
                // Skips a snapshot entry that points past the current chip list.
                if (itemIndex != -1 && itemIndex < draggables.size()) {
                    slot.setItem(draggables.get(itemIndex));
                }
            }
        }

        return slot.getView();
    }

    @Override
    protected String getAnswerText(int slotIndex) {
        List<Answer> answers = quiz.getAnswers();
        for (int i = 0, j = -1; i < answers.size(); i++) {
            if (answers.get(i).isCorrect()) {
                j++;
            }

            if (j == slotIndex) {
                return answers.get(i).getText();
            }
        }

        return "";
    }

    @Override
    protected void resetTexts() {
        super.resetTexts();
        savedSlotIndices = null;
        for (DraggableItem draggable:draggables) {
            // Only source chips are resized; flying copies take the current size when they are
            // created.
            draggable.view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getFontScale());
        }
    }

    @Override
    protected void saveTextsAndReset() {
        super.saveTextsAndReset();
        if (slots != null) {
            // The snapshot is taken before slots is replaced below, because getSlotIndices reads
            // the old slots.
            if (shouldKeepAnswers()) {
                savedSlotIndices = getSlotIndices();
            }
        }
        slots = new SparseArray<>();
        // The chip list is created once and kept across rebuilds.
        if (draggables == null) {
            draggables = new ArrayList<>();
        }
    }

    /**
     * Source chip model: the answer text plus the TextView shown in the source strip.
     */
    protected static class DraggableItem {

        private String text;
        private TextView view;

        protected boolean enabled = true;

        public DraggableItem(Context context, ViewGroup parant, float textSize, String text) {
            this.text = text;

            view = createTextView(context, parant, textSize, text);
            // The tag lets the touch listener map a touched view back to its chip.
            view.setTag(this);
        }

        protected TextView createTextView(Context context, ViewGroup parent, float textSize, String text ) {
            TextView view = new TextView(context);
            final int padding = context.getResources().getDimensionPixelSize(R.dimen.quiz_placeholder_item_padding);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setTextColor(ContextCompat.getColor(context, R.color.app_accent_color_700));
            view.setText(text);
            return view;
        }

        public final String getText() {
            return text;
        }

        public final View getView() {
            return view;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Enabled means available in the source strip; a disabled chip fades to half opacity
         * through a view animation rather than jumping.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            ViewCompat.animate(view)
                    .alpha(this.enabled ? 1 : 0.5f);
        }
    }

    /**
     * Answer slot: item is the committed chip, and hoverItem is a chip hovering over the slot,
     * flying into it, or marked as wrong.
     */
    protected static class PlaceholderSlot {

        private String answerText;
        protected View view;
        protected DraggableItem item = null;
        protected DraggableItem hoverItem = null;
        /**
         * normalColor is for idle text, correctColor while a chip hovers, and errorColor after a
         * failed check.
         */
        protected int normalColor;
        protected int correctColor;
        protected int errorColor;

        public PlaceholderSlot(Context context, ViewGroup parent, float textSize, String answerText) {
            this.answerText = answerText;
            normalColor = ContextCompat.getColor(context, R.color.app_accent_color_700);
            correctColor = ColorUtils.resolveThemeColor(context, R.attr.textColorPrimaryColoredDark);
            errorColor = ContextCompat.getColor(context, R.color.error_color);
            this.view = createView(context, parent, textSize, answerText);
            view.setTag(this);
        }

        public DraggableItem getHoverItem() {
            return hoverItem;
        }

        protected View createView(Context context, ViewGroup parent, float textSize, String answerText) {
            PlaceholderTextView view = new PlaceholderTextView(context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setPlaceholder(answerText);
            view.setTextColor(normalColor);
            return view;
        }

        public final DraggableItem getItem() {
            return item;
        }

        public final String getAnswerText() {
            return answerText;
        }

        public final View getView() {
            return view;
        }

        /**
         * A slot holding only a hovering or in-flight chip is already taken when endDrag looks for
         * the first empty slot.
         */
        public boolean isEmpty() {
            return item == null && hoverItem == null;
        }

        /**
         * Colors the slot while a chip hovers and widens it to that chip's text. Passing null
         * restores the normal color and sizes the slot to the committed chip or to the answer
         * text.
         */
        public void setHoverItem(DraggableItem item) {
            this.hoverItem = item;
            // Cast is safe, because view is always PlaceholderTextView
            PlaceholderTextView textView = (PlaceholderTextView) view;
            textView.setTextColor(hoverItem != null ? correctColor : normalColor);
            int width = measureWidth(item, textView);
            // A zero width leaves the placeholder and the layout untouched.
            if (width == 0) {
                return;
            }
            textView.setPlaceholder(null);
            view.getLayoutParams().width = width;
            view.requestLayout();
        }

        /**
         * Resizes like setHoverItem, but in the error color. item may be null for an empty slot,
         * which then keeps the width of its answer text.
         */
        public void setErrorItem(DraggableItem item) {
            this.hoverItem = item;
            // Cast is safe, because view is always PlaceholderTextView
            PlaceholderTextView textView = (PlaceholderTextView) view;
            textView.setTextColor(errorColor);
            int width = measureWidth(item, textView);
            if (width == 0) {
                return;
            }
            textView.setPlaceholder(null);
            view.getLayoutParams().width = width;
            view.requestLayout();
        }

        /**
         * Width comes from the given chip first, then the committed chip, then the slot's answer
         * text, so an empty slot is as wide as its expected answer.
         */
        private int measureWidth(DraggableItem item, PlaceholderTextView textView) {
            String text;
            if (item != null) {
                text = item.getText();
            } else if (this.item != null) {
                text = this.item.getText();
            } else {
                text = answerText;
            }
            return textView.measureTextWidth(text);
        }

        protected void setLabel(String label) {
            TextView textView = (TextView) view;
            textView.setText(label);
        }

        /**
         * Re-enables the previous occupant in the source strip, disables the new chip, and shows
         * its text or clears the label.
         */
        public final void setItem(DraggableItem item) {
            if (this.item != null) {
                this.item.setEnabled(true);
            }
            this.item = item;
            if (item != null) {
                item.setEnabled(false);
                setLabel(item.getText());
            } else {
                setLabel(null);
            }

            // Layout params are absent until the view has a parent, so resizing is skipped until
            // then.
            if (view.getLayoutParams() != null) {
                int width = measureWidth(item, (PlaceholderTextView) view);
                if (width > 0) {
                    view.getLayoutParams().width = width;
                    view.requestLayout();
                }
            }
        }
    }

    /**
     * Drives dragging for both source chips and slot views. dragItem, originSlot (the slot a chip
     * was taken from) and hoverSlot live for one gesture and are cleared on release. flyingItems
     * lists chips whose copies are still animating.
     */
    protected class DragTouchListener implements View.OnTouchListener {

        protected DraggableItem dragItem = null;
        protected PlaceholderSlot originSlot = null;
        protected PlaceholderSlot hoverSlot = null;

        //Cached screen rects of the slot views
        private SparseArray<Rect> slotRects = new SparseArray<>();
        /**
         * Raw pointer position at ACTION_DOWN; each move is applied as an offset from it.
         */
        private float downX = 0;
        private float downY = 0;
        /**
         * Stays true from ACTION_DOWN until the pointer strays more than touchSlop on either axis;
         * a release while it is still true is handled as a tap by endDrag.
         */
        private boolean moved = false;
        private View draggedView;
        private int activePointer = -1;
        private List<DraggableItem> flyingItems = new ArrayList<>();
        private Rect startRect;
        private int touchSlop;

        /**
         * Flies a copy from the chip's source position into the slot; used by the reveal chain.
         */
        public void placeInSlot(DraggableItem item, final PlaceholderSlot slot, final Runnable runnable) {
            captureLayerRect();
            Rect fromRect = getRectRelativeTo(item.getView(), layerRect);
            final View flyingView = createFlyingView(item, fromRect);
            animateToSlot(flyingView, item, slot, runnable);
        }

        /**
         * Takes the chip out of a slot and flies a copy either into originSlot or back to its
         * source position. During a drag out of another slot this swaps the two chips. runnable
         * runs after the flight, or at once when the slot is empty.
         */
        public void ejectFromSlot(PlaceholderSlot slot, final Runnable runnable) {
            captureLayerRect();
            DraggableItem item = slot.getItem();
            if (item != null) {
                Rect fromRect = getRectRelativeTo(slot.getView(), layerRect);
                View flyingView = createFlyingView(item, fromRect);
                slot.setItem(null);
                if (originSlot != null) {
                    animateToSlot(flyingView, item, originSlot, runnable);
                } else {
                    animateBackToSource(flyingView, item, runnable);
                }
            }  else {
                if (runnable != null) {
                    runnable.run();
                }
            }
        }

        /**
         * Resolves the touched view's tag to a chip. A slot is picked up only if it holds a chip,
         * which leaves the slot immediately. On success, a flying copy appears over the touched
         * view, the chip is disabled, and slot positions are cached for the move phase.
         */
        private boolean beginDrag(View view) {
            Object tag;
            tag = view.getTag();
            boolean fromSlot;
            if (tag instanceof DraggableItem) {
                dragItem = (DraggableItem) tag;
                fromSlot = false;
            } else if (tag instanceof PlaceholderSlot) {
                originSlot = (PlaceholderSlot) tag;
                dragItem = originSlot.getItem();
                if (dragItem != null) {
                    originSlot.setItem(null);
                    fromSlot = true;
                } else {
                    originSlot = null;
                    return false;
                }
            } else {
                fromSlot = false;
            }



            // A chip already placed in a slot is disabled, so touching it in the source strip
            // starts no drag.
            if (dragItem != null && (dragItem.isEnabled() || fromSlot)) {
                if (flyingItems.contains(dragItem)) {
                    // the item is still being animated
                    return false;
                }

                captureLayerRect();
                // Measured relative to the layer, so the rect's corner is the copy's translation.
                // For example, a view at global (300, 500) with the layer at (0, 200) gives
                // translation (300, 300).
                startRect = getRectRelativeTo(view, layerRect);
                draggedView = createFlyingView(dragItem, startRect);
                dragItem.setEnabled(false);
                moved = true;

                // Slot positions are measured once per drag, and findSlotAt reuses them on every
                // move.
                captureSlotRects();

                // don't allow parent to intercept move events
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }

                return true;
            }

            return false;
        }

        private View createFlyingView(DraggableItem item, Rect fromRect) {
            View flyingView = createDraggable(dragLayer, item.getText()).getView();
            flyingView.setTranslationX(fromRect.left);
            flyingView.setTranslationY(fromRect.top);
            dragLayer.addView(flyingView);
            return flyingView;
        }

        /**
         * Tap handling: a chip tapped out of a slot goes back to the source. A chip tapped in the
         * source goes to the first empty slot in key order, or back to the source when none is
         * empty.
         */
        protected void endDrag(View view) {
            if (originSlot != null) {
                //dropped from slot
                originSlot.setHoverItem(null);
            } else {
                //dropped from draggablesView
                //place it in the first empty slot
                boolean placed = false;
                for (int i = 0; i < slots.size(); i++) {
                    PlaceholderSlot slot = slots.valueAt(i);
                    if (slot.isEmpty()) {
                        animateToSlot(draggedView, dragItem, slot, null);
                        placed = true;
                        break;
                    }
                }
                if (placed) {
                    return;
                }
            }

            animateBackToSource(draggedView, dragItem, null);
        }

        /**
         * 300 ms flight to the chip's source position. At the end the copy is removed and the chip
         * re-enabled, which makes it available again.
         */
        private void animateBackToSource(final View view, final DraggableItem item, final Runnable runnable) {
            final Rect toRect = getRectRelativeTo(item.getView(), layerRect);
            flyingItems.add(item);

            ViewCompat.animate(view)
                    .translationX(toRect.left).translationY(toRect.top)
                    .setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    dragLayer.removeView(view);
                    item.setEnabled(true);
                    flyingItems.remove(item);

                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
        }

        /**
         * Any chip already in the target is ejected first, into originSlot while dragging out of a
         * slot. The target is marked with a hover item, so it counts as occupied during the 300 ms
         * flight. The chip is committed and the copy removed when the flight ends.
         */
        private void animateToSlot(final View view, final DraggableItem item, final PlaceholderSlot targetSlot, final Runnable runnable) {
            final Rect toRect = getRectRelativeTo(targetSlot.getView(), layerRect);
            ejectFromSlot(targetSlot, null);
            targetSlot.setHoverItem(item);
            flyingItems.add(item);

            ViewCompat.animate(view)
                    .translationX(toRect.left).translationY(toRect.top)
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            targetSlot.setItem(item);
                            targetSlot.setHoverItem(null);

                            dragLayer.removeView(view);
                            flyingItems.remove(item);

                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    });
        }

        /**
         * Origin for all rect conversions, refreshed before every drag or flight so rects use the
         * layer's current position.
         */
        private void captureLayerRect() {
            layerRect = getRectRelativeTo(dragLayer, null);
        }

        private void captureSlotRects() {
            for (int i = 0; i < slots.size(); i++) {
                int key = slots.keyAt(i);
                final PlaceholderSlot slot = slots.get(key);
                Rect viewRect = slotRects.get(key);
                if (viewRect == null) {
                    slotRects.put(key, viewRect = new Rect());
                }
                measureRect(slot.getView(), viewRect, null);
            }
        }

        //x, y are the raw screen coordinates of the pointer
        private PlaceholderSlot findSlotAt(float x, float y) {
            // Finds the slot whose cached center is nearest the pointer and accepts it only within
            // the range dimension. For example, pointer (100, 100) and center (130, 140) are 50
            // apart. -1 marks "no candidate yet".
            float minDistSquared = -1f;
            int minDistIndex = -1;
            for (int i = 0; i < slotRects.size(); i++) {
                Rect viewRect = slotRects.valueAt(i);
                float tempX = x - viewRect.exactCenterX();
                float tempY = y - viewRect.exactCenterY();
                float tempDistSquared = tempX * tempX + tempY * tempY;
                if (tempDistSquared < minDistSquared || minDistSquared == -1) {
                    minDistSquared = tempDistSquared;
                    minDistIndex = i;
                }
            }
            if (minDistIndex != -1){
                float minDist = (float) Math.sqrt(minDistSquared);
                if (minDist < getResources().getDimension(R.dimen.range_for_drag_n_drop_quiz)) {
                    // slotRects holds the same keys as slots, so equal positions refer to the same
                    // slot.
                    return slots.valueAt(minDistIndex);
                }

            }

            //not close enough
            return null;
        }


        /**
         * Fills rect with the view's global visible rect, shifted into parentRect's coordinates
         * when one is given.
         */
        protected void measureRect(View view, Rect rect, Rect parentRect){
            view.getGlobalVisibleRect(rect);
            if (parentRect != null) {
                rect.offset(-parentRect.left, -parentRect.top);
            }
        }

        protected Rect getRectRelativeTo(View view, Rect parentRect) {
            Rect rect = new Rect();
            measureRect(view, rect, parentRect);
            return rect;
        }

        private Rect layerRect;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While input is locked, touches pass through unhandled.
            if (isInputLocked()) {
                return false;
            }

            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // A new gesture is swallowed while a previous drag still tracks a pointer.
                    if (activePointer != -1) {
                        return true;
                    }

                    if (beginDrag(v)) {
                        activePointer = event.getPointerId(0);
                        downX = event.getRawX();
                        downY = event.getRawY();
                        touchSlop = getResources().getDimensionPixelSize(R.dimen.min_drag_move);
                        return true;
                    }
                    return false;
                }

                case MotionEvent.ACTION_POINTER_UP:
                    // The pointer index comes from the action bits; a finger other than the
                    // dragging one going up is ignored.
                    final int pointerUpIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    if (pointerUpIndex == -1 || event.getPointerId(pointerUpIndex) != activePointer) {
                        return true;
                    }
                    // the active pointer went up: finish the drag like ACTION_UP
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A release with no tracked pointer is consumed without effect.
                    int pointerIndex = activePointer != -1 ? event.findPointerIndex(activePointer) : -1;
                    if (pointerIndex != -1) {
                        activePointer = -1;
                        // Still within touch slop, so this is a tap; otherwise the chip drops into
                        // the hovered slot or flies back.
                        if (moved) {
                            endDrag(v);
                            if (hoverSlot != null) {
                                hoverSlot.setHoverItem(null);
                            }
                        } else {
                            if (hoverSlot != null) {
                                animateToSlot(draggedView, dragItem, hoverSlot, null);
                            } else {
                                animateBackToSource( draggedView, dragItem, null);
                            }
                        }

                        // Gesture state is cleared only after the drop animation is started,
                        // because animateToSlot reads originSlot for a swap.
                        hoverSlot = null;
                        originSlot = null;
                        dragItem = null;
                        return true;
                    }

                    return true;
                case MotionEvent.ACTION_MOVE:
                    pointerIndex = activePointer != -1 ? event.findPointerIndex(activePointer) : -1;
                    if (pointerIndex == -1) {
                        break;
                    }

                    float pointerX = event.getRawX();
                    float pointerY = event.getRawY();

                    // Once the slop is exceeded, moved becomes false and stays false for the rest
                    // of the gesture.
                    if (moved) {
                        float diffX = downX - pointerX;
                        float diffY = downY - pointerY;

                        if (Math.abs(diffX) > touchSlop || Math.abs(diffY) > touchSlop) {
                            moved = false;
                        }
                    }

                    float deltaX = pointerX - downX;
                    float deltaY= pointerY - downY;

                    // The copy follows the finger: start position plus the pointer's offset from
                    // the down point.
                    draggedView.setTranslationX(startRect.left + deltaX);
                    draggedView.setTranslationY(startRect.top + deltaY);

                    //check which slot it most closely hovers over
                    PlaceholderSlot found = findSlotAt(pointerX, pointerY);

                    // The hover highlight changes only when the nearest slot changes, clearing the
                    // old slot before marking the new one.
                    if (found != hoverSlot) {

                        if (hoverSlot != null) {
                            hoverSlot.setHoverItem(null);
                        }
                        if (found != null) {
                            found.setHoverItem(dragItem);
                        }
                        hoverSlot = found;
                    }

                    break;
            }
            return true;
        }
    }
}
