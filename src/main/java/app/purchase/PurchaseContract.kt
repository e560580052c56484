package app.purchase

import app.core.Callback

/**
 * Declares no members of its own; it only fixes Callback's type argument.
 */
interface PurchaseContract : Callback<PurchaseItemCallback>
