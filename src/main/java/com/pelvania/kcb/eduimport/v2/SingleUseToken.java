/*
 * Holds one issued session id and token and lets each issued session be consumed once. issue
 * records the current generation, so advanceGeneration invalidates the token until the next issue;
 * clear drops it outright. isCurrent gates both tryConsume and matchesToken.
 */
package com.pelvania.kcb.eduimport.v2;

final class SingleUseToken {
    private long generation;

    private long issuedGeneration = -1;

    private long sessionId = -1;

    private String token;

    private long consumedId = -1;

    synchronized boolean tryConsume(long id) {
        if (!isCurrent(id) || consumedId == id) return false;
        consumedId = id;
        return true;
    }

    synchronized boolean isConsumed(long id) {
        return consumedId == id;
    }

    synchronized void issue(long sessionId, String token) {
        this.sessionId = sessionId;
        this.token = token;
        this.issuedGeneration = generation;
        // Resetting consumedId lets a re-issued session with the same id be consumed again.
        consumedId = -1;
    }

    synchronized void clear() {
        sessionId = -1;
        token = null;
    }

    synchronized boolean isCurrent(long id) {
        return id == sessionId && token != null && generation == issuedGeneration;
    }

    synchronized boolean matchesToken(long id, String candidate) {
        return isCurrent(id) && token.equals(candidate);
    }

    synchronized long getGeneration() {
        return generation;
    }

    synchronized void advanceGeneration() {
        generation++;
    }
}
