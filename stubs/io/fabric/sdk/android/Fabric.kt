// Plain stand-in for Fabric, whose crash-report and analytics service is not rebuilt here: it
// keeps the kits it was started with and sends nothing.
package io.fabric.sdk.android

import android.content.Context

open class Kit

class Fabric private constructor(val kits: List<Kit>) {
    companion object {
        var instance: Fabric? = null
            private set

        @JvmStatic
        fun with(context: Context, vararg kits: Kit): Fabric = Fabric(kits.toList()).also { instance = it }
    }
}
