/*
 * Groups the objects a scan shares (a callback, a cache, a cancel flag, a handler and a completion
 * action) into one holder with final fields.
 */
package wallet.app;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import callbacks.Callback;
import functions.ValueAction;

public final class ScanCallbackHolder {
  /**
   * cancelled is an AtomicBoolean, so a set made through one reference is seen by every holder of
   * it. cache is typed Object even though the constructor only accepts a Map.
   */
  public final Callback callback; public final Object cache; public final AtomicBoolean cancelled; public final Handler handler; public final ValueAction onDone;

  public ScanCallbackHolder(Callback callback, Map cache, AtomicBoolean cancelled, Handler handler, ValueAction onDone) {
    this.callback = callback;
    this.cache = cache;
    this.cancelled = cancelled;
    this.handler = handler;
    this.onDone = onDone;
  }
}
