// Stand-in for the Stripe Android SDK's CardMultilineWidget (not served here): fields for the card
// number, expiry (MM/YY) and CVC; getCard() is null until all three are valid.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardMultilineWidget extends LinearLayout {
    public final EditText number, expiry, cvc;

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        number = field(context, "Card number");
        expiry = field(context, "MM/YY");
        cvc = field(context, "CVC");
    }

    private EditText field(Context context, String hint) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addView(e);
        return e;
    }

    public void setCardNumberTextWatcher(TextWatcher w) { number.addTextChangedListener(w); }
    public void setExpiryDateTextWatcher(TextWatcher w) { expiry.addTextChangedListener(w); }
    public void setCvcNumberTextWatcher(TextWatcher w) { cvc.addTextChangedListener(w); }

    public Card getCard() {
        String n = number.getText().toString(), x = expiry.getText().toString();
        // These are format checks only: unlike Stripe's widget, there is no Luhn check and no
        // check that the expiry date is still ahead.
        boolean valid = n.matches("\\d{12,19}") && x.matches("(0[1-9]|1[0-2])/\\d\\d")
                && cvc.getText().toString().matches("\\d{3,4}");
        return valid ? new Card(n) : null;
    }
}
