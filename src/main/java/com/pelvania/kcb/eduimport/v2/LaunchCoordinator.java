/*
 * Serializes native import launch and completion bookkeeping over a caller-supplied DurableStore.
 * admit runs the launcher only when no session is active, then records the requested session.
 * recordCompletion persists a result only for the currently active request and attempt, and tells
 * a repeated completion apart from a stale one by looking at the last completed record.
 * consumeCompleted clears that record only when it still matches. All three hold the single static
 * LOCK, so their read-then-write steps never interleave within this process.
 */
package com.pelvania.kcb.eduimport.v2;

import java.io.IOException;

/** Small decision core for the at-most-one native import launch. */
abstract class LaunchCoordinator {
    /**
     * matches needs a non-null, equal requestId; a null attemptId matches only a null attempt.
     */
    static final class ActiveSession {
        final String requestId, attemptId; final long startedAt;
        ActiveSession(String requestId,String attemptId,long startedAt){this.requestId=requestId;this.attemptId=attemptId;this.startedAt=startedAt;}
        boolean matches(String request,String attempt){return requestId!=null&&requestId.equals(request)&&(attemptId==null?attempt==null:attemptId.equals(attempt));}
    }
    /**
     * Uses the same matching rule as ActiveSession.
     */
    static final class CompletedRecord {
        final String requestId, attemptId, result;
        CompletedRecord(String requestId,String attemptId,String result){this.requestId=requestId;this.attemptId=attemptId;this.result=result;}
        boolean matches(String request,String attempt){return requestId!=null&&requestId.equals(request)&&(attemptId==null?attempt==null:attemptId.equals(attempt));}
    }
    enum AdmitResult { ACCEPTED, BUSY, HOST_UNAVAILABLE, PERSISTENCE_FAILED }
    enum CompleteResult { PERSISTED, ALREADY_COMPLETED, PERSISTENCE_FAILED, STALE }
    interface DurableStore { CompletedRecord lastCompleted(); boolean saveCompleted(CompletedRecord r); ActiveSession currentActive(); boolean clearLastCompleted(); boolean saveActive(ActiveSession session); }
    interface Launcher { void run() throws IOException; }

    /**
     * One lock object is shared by every store instance, so calls on different stores also wait
     * for each other.
     */
    static final Object LOCK=new Object();

    /** Returns after the supplied launcher succeeds and, only then, makes the session active. */
    static AdmitResult admit(DurableStore store, ActiveSession requested, boolean keepAlivePrepared,
                             Launcher launcher) throws IOException {
        synchronized(LOCK){
            // Without a prepared keep-alive, the method refuses before the store is read.
            if(!keepAlivePrepared)return AdmitResult.HOST_UNAVAILABLE;
            ActiveSession active=store.currentActive();
            if(active!=null)return AdmitResult.BUSY;
            // The launcher runs while the lock is held. If it throws IOException, nothing is saved
            // and the exception propagates. If the launch succeeds but saveActive fails,
            // PERSISTENCE_FAILED is returned even though the launch already happened.
            launcher.run();
            return store.saveActive(requested)?AdmitResult.ACCEPTED:AdmitResult.PERSISTENCE_FAILED;
        }
    }

    static CompleteResult recordCompletion(DurableStore store, String requestId, String attemptId,
                                           String resultJson){
        synchronized(LOCK){
            ActiveSession active=store.currentActive();
            // If the caller is not the active session, the result is ALREADY_COMPLETED when the
            // last completed record matches, and STALE otherwise.
            if(active==null||!active.matches(requestId,attemptId)){
                CompletedRecord last=store.lastCompleted(); return last!=null&&last.matches(requestId,attemptId)?CompleteResult.ALREADY_COMPLETED:CompleteResult.STALE;
            }
            return store.saveCompleted(new CompletedRecord(requestId,attemptId,resultJson))?CompleteResult.PERSISTED:CompleteResult.PERSISTENCE_FAILED;
        }
    }

    /** Deletion is also race-free with a concurrent completion for the same store. */
    static boolean consumeCompleted(DurableStore store, CompletedRecord expected){synchronized(LOCK){CompletedRecord last=store.lastCompleted();return last!=null&&last.matches(expected.requestId,expected.attemptId)&&store.clearLastCompleted();}}
}
