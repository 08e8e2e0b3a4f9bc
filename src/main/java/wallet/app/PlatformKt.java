/*
 * Provides one device check whose cheap build-tag test short-circuits the filesystem probes, so
 * the disk is only touched when the tags lack the marker.
 */
package wallet.app;

import android.os.Build;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class PlatformKt {
    // Rooted if the build is test-signed or a known su binary / root tool exists on disk.
    public static final boolean looksRooted() {
        boolean z2;
        String str = Build.TAGS;
        boolean z = true;
        // A null Build.TAGS counts as no match, and the match is case-sensitive, so "Test-Keys"
        // would not count.
        if (str != null) {
            z2 = kotlin.text.StringsKt.contains(str, "test-keys", false);
        } else {
            z2 = false;
        }
        if (!z2) {
            List l = kotlin.collections.CollectionsKt.listOf(new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk", "/data/adb/magisk"});
            if (!l.isEmpty()) {
                Iterator it = l.iterator();
                while (it.hasNext()) {
                    // Paths are tried in list order and the loop stops at the first that exists;
                    // e.g. with release tags and only /sbin/su present, the third check returns
                    // true.
                    if (new File((String) it.next()).exists()) {
                        return z;
                    }
                }
            }
            z = false;
        }
        return z;
    }
}
