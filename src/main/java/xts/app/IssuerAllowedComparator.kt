package xts.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import xts.node.Token
import java.util.Comparator

// Sorts tokens whose issuer is known to disallow it ([allowedBy] false)
// after all the others.
class ByEscrowEligibility(
    private val allowedBy: SnapshotStateMap<String, Boolean>,
) : Comparator<Token> {
    override fun compare(a: Token, b: Token): Int {
        // Only an explicit false blocks, so an unknown (null) issuer ranks as allowed. Ties return
        // 0, keeping their order under a stable sort.
        val aBlocked = allowedBy.get(a.issuer) == false
        val bBlocked = allowedBy.get(b.issuer) == false
        return compareValues(if (aBlocked) 1 else 0, if (bBlocked) 1 else 0)
    }
}
