/*
 * Supplies the Cast framework's configuration: getCastOptions fixes the receiver app that sessions
 * launch, and getAdditionalSessionProviders registers nothing beyond the built-in Cast session.
 */
package com.example.xfim.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions {
        // CC1AD845 is the id of the default media receiver.
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .build()
    }

    /**
     * The empty list means no non-Cast session types are added.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider> {
        return emptyList()
    }
}
