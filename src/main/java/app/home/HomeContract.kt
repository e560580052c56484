package app.home

import app.core.Startable

/**
 * The Home presenter as the Home screen sees it: started once the views are ready.
 */
interface HomeContract : Startable
