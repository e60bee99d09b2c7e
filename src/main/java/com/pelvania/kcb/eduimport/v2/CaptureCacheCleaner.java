/*
 * Deletes aged cache files two levels below a root directory. Each direct subdirectory is visited
 * and its regular files are removed once they reach the retention age. The subdirectory itself is
 * removed only if it was already expired before the sweep and nothing is left in it.
 * Canonical-path checks skip any entry that resolves somewhere other than directly inside its
 * listed parent.
 */
package com.pelvania.kcb.eduimport.v2;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

abstract class CaptureCacheCleaner {

    /**
     * Deletes expired files one level below each direct subdirectory of {@code cacheRoot}, and removes a
     * subdirectory that is itself expired and left empty.
     */
    static void purgeExpired(@NonNull File cacheRoot, long nowMillis, long maxAgeMillis) {
        // A zero retention would make every file with a past timestamp expired, so non-positive
        // values are rejected before anything is touched.
        if (maxAgeMillis <= 0) {
            throw new IllegalArgumentException("retention must be positive");
        }
        File[] processDirs = cacheRoot.listFiles();
        if (processDirs == null) {
            return;
        }
        for (File processDir : processDirs) {
            if (!processDir.isDirectory() || !isDirectChild(cacheRoot, processDir)) {
                continue;
            }

            // The directory's age is read before its children are deleted, because removing
            // entries normally refreshes a directory's modification time and would make it look
            // new.
            boolean processExpired = isExpired(processDir.lastModified(), nowMillis, maxAgeMillis);
            File[] children = processDir.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isFile() && isDirectChild(processDir, child)
                        && isExpired(child.lastModified(), nowMillis, maxAgeMillis)) {
                    child.delete();
                }
            }

            String[] remaining = processDir.list();
            if (processExpired && remaining != null && remaining.length == 0) {
                processDir.delete();
            }
        }
    }

    /**
     * A zero timestamp, which lastModified gives when the time is unknown, and a timestamp later
     * than now never count as expired; e.g. now 10000, modified 4000, retention 6000 gives 6000 >=
     * 6000, so expired.
     */
    private static boolean isExpired(long lastModifiedMillis, long nowMillis, long maxAgeMillis) {
        return lastModifiedMillis > 0
                && nowMillis >= lastModifiedMillis
                && nowMillis - lastModifiedMillis >= maxAgeMillis;
    }

    /**
     * Succeeds only when the child's canonical path equals the parent's canonical path plus the
     * child's name, so a link that points elsewhere fails; a canonicalization error also counts as
     * not a child.
     */
    private static boolean isDirectChild(@NonNull File parent, @NonNull File child) {
        try {
            File canonicalChild = child.getCanonicalFile();
            File expectedChild = new File(parent.getCanonicalFile(), child.getName());
            return canonicalChild.equals(expectedChild);
        } catch (IOException exception) {
            return false;
        }
    }
}
