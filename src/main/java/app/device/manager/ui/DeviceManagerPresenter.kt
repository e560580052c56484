package app.device.manager.ui

import app.core.Startable

/**
 * The device manager presenter as the screen sees it; adds no members beyond Startable.
 */
interface DeviceManagerPresenter : Startable
