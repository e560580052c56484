/*
 * Declares the purchase presenter, which adds nothing beyond Startable.
 */
package app.purchase

import app.core.Startable

interface PurchasePresenter : Startable
