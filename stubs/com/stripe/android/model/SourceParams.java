// Stand-in for the Stripe Android SDK's SourceParams (not served here): a card source's parameters.
package com.stripe.android.model;

public class SourceParams {
    private final Card card;

    private SourceParams(Card card) { this.card = card; }

    public static SourceParams createCardParams(Card card) { return new SourceParams(card); }
}
