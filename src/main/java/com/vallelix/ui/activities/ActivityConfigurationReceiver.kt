package com.vallelix.ui.activities

/** A container that applies the configuration its hosted screen asks for. */
interface ActivityConfigurationReceiver {
    fun update(configuration: ActivityConfiguration)
}
