// Plain stand-in for the Crashlytics kit of Fabric: it reports no crash anywhere.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
