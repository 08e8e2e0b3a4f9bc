// The host's part of a run under Robolectric, shared by the start example and the tests: the device's
// keystore stand-in, and WorkManager's set-up, which on a device comes from the merged library manifests.
package example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import stubs.http.allServices
import stubs.keystore.AndroidKeyStoreStub
import stubs.msg.EchoAccount
import stubs.node.XrplNodeStub
import wallet.app.BuildConfig
import wallet.app.MsgNet
import xts.node.Network

object Host {
    fun prepare() {
        AndroidKeyStoreStub.install()
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        }
    }

    /**
     * Starts the node, faucet, HTTP and echo account stand-ins on this machine and points the app at them (the `xts` prefs
     * `hosts`, and `network` = [network]). Call before the activity starts: MainActivity reads the network in onCreate.
     */
    fun standIns(network: Network = Network.DEVNET): XrplNodeStub {
        val node = XrplNodeStub(services = allServices(BuildConfig.VERSION_CODE + 1, "stand-in " + (BuildConfig.VERSION_CODE + 1)))
        val port = node.start()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("xts", Context.MODE_PRIVATE).edit()
            .putString("hosts", "http://127.0.0.1:$port").putString("network", network.name).commit()
        // The messaging echo account answers from the start, as the real one does.
        EchoAccount(node, MsgNet.ECHO_ADDRESS, MsgNet.settings(network)).start()
        return node
    }
}
