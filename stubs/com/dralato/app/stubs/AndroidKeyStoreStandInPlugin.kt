// Registers the AndroidKeyStore stand-in (AndroidKeyStoreStandIn) in every Robolectric sandbox before the
// application is set up; Robolectric finds it through META-INF/services on the test class path.
package com.dralato.app.stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreStandInPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreStandIn.install()
    }
}
