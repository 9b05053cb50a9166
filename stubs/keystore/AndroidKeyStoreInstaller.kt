// Stand-in for Android's "AndroidKeyStore" JCA provider: the host's part that installs it. Robolectric
// finds this plugin through META-INF/services on the test class path and calls it in each test
// environment before the application is created.
package ai.belnenix.stubs.keystore

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreInstaller : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreProvider.install()
}
