/*
 * Drives an overlay with two cards under one root view: an entry card where a whole-number amount
 * is typed, and a success card. The constructor looks up every view from the activity and wires
 * the input handling. Each edit passes through IntegerOnlyFilter, then normalizeAmountField strips
 * leading zeros and caches the parsed number in enteredAmountUnits before
 * Callbacks.onAmountChanged receives it. The owner gates applying through setApplyEnabled and
 * switches cards with showEntry, showSuccess and hideAll.
 */
package com.velnotra.switchpasspos.redeem;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotra.switchpasspos.R;

import java.util.Locale;

public final class RedeemOverlayController {

    /**
     * Implemented by the owner. onAmountChanged gets the cached amount after each normalized edit,
     * and onApply and onCancel run only after the soft keyboard has been hidden.
     */
    public interface Callbacks {
        void onAmountChanged(long amountUnits);

        void onApply();

        void onCancel();

        void onDiscountProvided();
    }

    private final Activity activity;
    private final View overlayRoot;
    private final View entryCard;
    private final View successCard;
    private final TextView balanceValueView;
    private final ImageView balanceIconView;
    private final TextView rangeView;
    private final EditText amountField;
    private final Button applyButton;
    private final View maxButton;
    private final TextView successAmountView;

    /**
     * Last amount parsed from the field. It is 0 when the field is empty or its digits exceed
     * Long.MAX_VALUE; it is set by normalizeAmountField and reset by clearAmount.
     */
    private long enteredAmountUnits;

    public RedeemOverlayController(Activity activity, View overlayRoot, Callbacks callbacks) {
        this.activity = activity;
        this.overlayRoot = overlayRoot;
        this.entryCard = activity.findViewById(R.id.layoutRedeemEntryCard);
        this.successCard = activity.findViewById(R.id.layoutRedeemSuccessCard);
        this.balanceValueView = activity.findViewById(R.id.textRedeemBalanceValue);
        this.balanceIconView = activity.findViewById(R.id.imageRedeemBalanceIcon);
        this.rangeView = activity.findViewById(R.id.textRedeemBalanceRange);
        this.amountField = activity.findViewById(R.id.editRedeemAmount);
        this.applyButton = activity.findViewById(R.id.buttonApplyRedeem);
        Button cancelButton = activity.findViewById(R.id.buttonCancelRedeemOverlay);
        this.maxButton = activity.findViewById(R.id.buttonRedeemMax);
        this.successAmountView = activity.findViewById(R.id.textRedeemSuccessAmount);
        Button discountButton = activity.findViewById(R.id.buttonDiscountProvided);

        // Non-digit characters are dropped as they are typed or pasted, so the watcher below
        // normally sees only digits.
        amountField.setFilters(new InputFilter[]{new IntegerOnlyFilter()});
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // normalizeAmountField may rewrite the editable, for example "007" to "7", which
                // re-enters this watcher. The nested pass finds the text already normalized, so
                // onAmountChanged can run more than once for one edit with the same value.
                normalizeAmountField(s);
                callbacks.onAmountChanged(enteredAmountUnits);
            }
        });
        amountField.setOnEditorActionListener((view, actionId, event) -> {
            // Done acts only while apply is enabled, so the keyboard passes the same gate as the
            // button. Returning false lets the default editor action run.
            if (actionId == EditorInfo.IME_ACTION_DONE && applyButton.isEnabled()) {
                hideKeyboard();
                callbacks.onApply();
                return true;
            }
            return false;
        });
        applyButton.setOnClickListener(view -> {
            hideKeyboard();
            callbacks.onApply();
        });
        cancelButton.setOnClickListener(view -> {
            hideKeyboard();
            callbacks.onCancel();
        });
        discountButton.setOnClickListener(view -> callbacks.onDiscountProvided());
    }

    public void setBalanceIconVisible(boolean visible) {
        balanceIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOverlayClickListener(View.OnClickListener listener) {
        overlayRoot.setOnClickListener(listener);
    }

    public void setEntryCardClickListener(View.OnClickListener listener) {
        entryCard.setOnClickListener(listener);
    }

    public void setSuccessCardClickListener(View.OnClickListener listener) {
        successCard.setOnClickListener(listener);
    }

    public void setOnMaxClickListener(View.OnClickListener listener) {
        maxButton.setOnClickListener(listener);
    }

    public void setBalanceValue(String text) {
        balanceValueView.setText(text);
    }

    public void setRangeText(CharSequence text) {
        rangeView.setText(text);
    }

    /**
     * The template is formatted with secondValue as its only argument, and then the first match of
     * each value is bolded. For example, "Min 10, max %s" with "10" and "500" gives "Min 10, max
     * 500", with 4..6 and 12..15 bold. firstValue is styled only if it already appears in the
     * formatted text.
     */
    public CharSequence buildBoldRangeText(String template, String firstValue, String secondValue) {
        SpannableString spannable = new SpannableString(String.format(Locale.getDefault(), template, secondValue));
        applyBoldSpan(spannable, firstValue);
        applyBoldSpan(spannable, secondValue);
        return spannable;
    }

    public void setSuccessAmount(String text) {
        successAmountView.setText(text);
    }

    /**
     * setText runs the filter and the watcher, so enteredAmountUnits and onAmountChanged update
     * just as they do when typing. The caret is then moved to the end, and that step is skipped
     * for null text.
     */
    public void setAmountText(String amountText) {
        amountField.setText(amountText);
        if (amountText != null) {
            Selection.setSelection(amountField.getText(), amountField.getText().length());
        }
    }

    /**
     * The watcher already reports 0 for the emptied field, and the explicit reset sets the cached
     * value to 0 as well.
     */
    public void clearAmount() {
        amountField.setText("");
        enteredAmountUnits = 0L;
    }

    public long getEnteredAmountUnits() {
        return enteredAmountUnits;
    }

    /**
     * The alpha of 0.45 dims the disabled button, and clickable is kept in step with enabled.
     */
    public void setApplyEnabled(boolean enabled) {
        applyButton.setEnabled(enabled);
        applyButton.setClickable(enabled);
        applyButton.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * The keyboard request is posted to the field's queue, so it runs after the visibility and
     * focus changes above take effect.
     */
    public void showEntry() {
        overlayRoot.setVisibility(View.VISIBLE);
        entryCard.setVisibility(View.VISIBLE);
        successCard.setVisibility(View.GONE);
        amountField.requestFocus();
        amountField.post(this::showKeyboard);
    }

    public void showSuccess() {
        overlayRoot.setVisibility(View.VISIBLE);
        entryCard.setVisibility(View.GONE);
        successCard.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike hideAll, this leaves the root overlay's visibility as it is.
     */
    public void hideCards() {
        entryCard.setVisibility(View.GONE);
        successCard.setVisibility(View.GONE);
    }

    /**
     * Clearing the amount runs the watcher, so the owner also receives onAmountChanged(0).
     */
    public void hideAll() {
        hideKeyboard();
        overlayRoot.setVisibility(View.GONE);
        hideCards();
        clearAmount();
    }

    public boolean isEntryVisible() {
        return entryCard.getVisibility() == View.VISIBLE;
    }

    public boolean isSuccessVisible() {
        return successCard.getVisibility() == View.VISIBLE;
    }

    public boolean isOverlayVisible() {
        return overlayRoot.getVisibility() == View.VISIBLE;
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = activity.getSystemService(InputMethodManager.class);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(amountField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Focus is cleared even when no InputMethodManager is available, so the field drops its caret
     * either way.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = activity.getSystemService(InputMethodManager.class);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(amountField.getWindowToken(), 0);
        }
        amountField.clearFocus();
    }

    /**
     * Null, empty or absent values are skipped, and only the first occurrence is styled, using
     * indexOf.
     */
    private void applyBoldSpan(SpannableString spannable, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        String text = spannable.toString();
        int start = text.indexOf(value);
        if (start < 0) {
            return;
        }
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Worked example: "0042" keeps its digits "0042", which parse to 42. "42" differs from the
     * text, so the text is replaced, the caret moves to the end and the cached value becomes 42. A
     * number above Long.MAX_VALUE makes parseLong throw, which clears the field and sets the value
     * to 0.
     */
    private void normalizeAmountField(Editable editable) {
        if (editable == null) {
            enteredAmountUnits = 0L;
            return;
        }
        // The regex strip applies to whatever text reaches the watcher, including text set
        // programmatically.
        String digitsOnly = editable.toString().replaceAll("[^0-9]", "");
        if (digitsOnly.isEmpty()) {
            enteredAmountUnits = 0L;
            return;
        }
        String normalized;
        try {
            normalized = String.valueOf(Long.parseLong(digitsOnly));
        } catch (Exception ignored) {
            // Values that do not fit in a long clear the field
            normalized = "";
        }
        if (normalized.isEmpty()) {
            editable.clear();
            enteredAmountUnits = 0L;
            return;
        }
        // The text is replaced only when it differs, which lets the re-entrant watcher call stop
        // instead of rewriting again.
        if (!normalized.equals(editable.toString())) {
            editable.replace(0, editable.length(), normalized);
            Selection.setSelection(editable, editable.length());
        }
        try {
            enteredAmountUnits = Long.parseLong(normalized);
        } catch (Exception ignored) {
            enteredAmountUnits = 0L;
        }
    }

    /**
     * Keeps only ASCII '0' to '9' from the inserted range; pasting "1,250" inserts "1250".
     */
    private static final class IntegerOnlyFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder filtered = new StringBuilder();
            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    filtered.append(ch);
                }
            }
            String result = filtered.toString();
            // Returning null accepts the insertion as it is when nothing was removed. The returned
            // string replaces the source range only when characters were dropped.
            if (result.equals(source.subSequence(start, end).toString())) {
                return null;
            }
            return result;
        }
    }
}
