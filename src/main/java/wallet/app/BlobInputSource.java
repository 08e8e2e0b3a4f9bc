/*
 * Adapts an InputStream to FileCrypt.Source so file encryption code can pull data in chunks
 * through read(buffer), which delegates to one of six readChunk helpers chosen by kind. The int
 * returned is whatever that helper reports for the buffer.
 */
package wallet.app;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import xts.vault.FileCrypt;

public final class BlobInputSource implements FileCrypt.Source {
   // Selects which call read() makes.
   public final int kind;
   public final InputStream stream;

   public BlobInputSource(InputStream stream, int kind) {
      this.kind = kind;
      this.stream = stream;
   }

   @Override
   public final int read(byte[] buffer) throws IOException {
      // Kinds 0 to 4 cast the stream to BufferedInputStream, so building one of them with any
      // other stream class throws ClassCastException on the first read. The default branch passes
      // the stream uncast and accepts any InputStream.
      switch (this.kind) {
         case 0:
            return VaultMove$fetch$2.readChunk((BufferedInputStream)this.stream, buffer);
         case 1:
            return AndroidBlobs.readChunk((BufferedInputStream)this.stream, buffer);
         case 2:
            return DeviceCheck.readChunk((BufferedInputStream)this.stream, buffer);
         case 3:
            return VaultMove.readChunk((BufferedInputStream)this.stream, buffer);
         case 4:
            return Vaults.readChunk((BufferedInputStream)this.stream, buffer);
         default:
            return VaultScreenKt$importAll$2.readChunk(this.stream, buffer);
      }
   }
}
