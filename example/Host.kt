// The host's part of a run under Robolectric, shared by the start example and the tests: the device's
// keystore stand-in, and WorkManager's set-up, which on a device comes from the merged library manifests.
package example

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import stubs.keystore.AndroidKeyStoreStub

object Host {
    fun prepare() {
        AndroidKeyStoreStub.install()
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        }
    }
}
