package wallet.app;

import xts.vault.FileCrypt;

/** A sink that passes written bytes to DeviceCheck. */
public final class DeviceCheckSink implements FileCrypt.Sink {
    @Override
    public final void write(byte[] b) {
        // Each write is handed on at once; nothing is buffered here.
        DeviceCheck.consume(b);
    }
}
