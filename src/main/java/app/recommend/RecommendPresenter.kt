/*
 * Presenter type that adds no members beyond those of Startable.
 */
package app.recommend

import app.core.Startable

interface RecommendPresenter : Startable
