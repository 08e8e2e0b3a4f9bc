package wallet.app

import android.net.Uri
import java.io.File

/** Where the MOVE flow is: the menu, or one of the four wired ways along it. */
internal sealed interface MoveStep {
    data object Menu : MoveStep
    data object WifiReceive : MoveStep
    /**
     * FileSend always carries a code, but its file may still be null.
     */
    data class WifiSend(val code: String?, val progress: String?) : MoveStep
    data class FileSend(val code: String, val file: File?, val progress: String?) : MoveStep
    data class FileReceive(val uri: Uri, val salt: UByteArray) : MoveStep
}
