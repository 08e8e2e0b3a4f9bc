/*
 * Adapts an OutputStream to FileCrypt.Sink so encryption code can push each produced chunk through
 * write(bytes), which delegates to a helper chosen by kind. The stream is used as given; this
 * class itself does not flush or close it.
 */
package wallet.app;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import xts.vault.FileCrypt;

public final class StreamSink implements FileCrypt.Sink {
   // Selects which call write() makes.
   public final int kind;
   public final OutputStream stream;

   public StreamSink(OutputStream stream, int kind) {
      this.kind = kind;
      this.stream = stream;
   }

   @Override
   public final void write(byte[] bytes) throws IOException {
      // Kinds 0 to 4 need a BufferedOutputStream and the default branch needs a FileOutputStream;
      // a stream of the wrong class throws ClassCastException on the first write. Any IOException
      // from a helper propagates to the caller.
      switch (this.kind) {
         case 0:
            VaultMove$serve$2.writeChunk((BufferedOutputStream)this.stream, bytes);
            return;
         case 1:
            VaultScreenKt$VaultFile$export$1$1$1$1.writeBytes((BufferedOutputStream)this.stream, bytes);
            return;
         case 2:
            DeviceCheck.writeChunk((BufferedOutputStream)this.stream, bytes);
            return;
         case 3:
            VaultMove.writeChunk((BufferedOutputStream)this.stream, bytes);
            return;
         case 4:
            VaultScreenKt.writeChunk((BufferedOutputStream)this.stream, bytes);
            return;
         default:
            VaultScreenKt.writeFileChunk((FileOutputStream)this.stream, bytes);
      }
   }
}
