// Stand-in for the Stripe Android SDK's Card (not served here): what the card widget holds.
package com.stripe.android.model;

public class Card {
    private final String number;

    public Card(String number) { this.number = number; }

    public String getLast4() { return number.substring(number.length() - 4); }
}
