/*
 * Keeps a per-token handoff record as a properties file and moves it through the phases launching,
 * active and completed. Readers treat a consumed phase as final. Each access runs inside
 * withJournalLock, which holds this instance's monitor, the class monitor and an exclusive file
 * lock on journal.lock, so other processes using the same directory are serialized too. Writes go
 * to a .next file, are synced, then renamed over .state. evaluate is a pure decision for the
 * waiting side, based on phase, age and the other process's liveness.
 */
package com.pelvania.kcb.eduimport.v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Properties;

final class SessionHandoffStore {
  enum Outcome { WAIT, RESULT, ABANDONED }
  /**
   * evaluate treats UNKNOWN like ALIVE; only DEAD can shorten the wait.
   */
  enum Liveness { ALIVE, DEAD, UNKNOWN }
  /**
   * The five-argument constructor sets diagnostics to "".
   */
  static final class SessionState {
    final String requestId, phase, result, diagnostics; final int pid; final long changedAt;
    SessionState(String requestId,String phase,int pid,long changedAt,String result){this(requestId,phase,pid,changedAt,result,"");}
    SessionState(String requestId,String phase,int pid,long changedAt,String result,String diagnostics){this.requestId=requestId;this.phase=phase;this.pid=pid;this.changedAt=changedAt;this.result=result;this.diagnostics=diagnostics;}
  }
  private final File sessionDir;
  SessionHandoffStore(File root){ sessionDir=new File(root,"edu_import_session_handoff_v2"); }
  private File file(String token,String extension)throws IOException{
    // The token must be 16–80 letters, digits or hyphens, so it cannot contain path separators or
    // dots.
    if(token==null||!token.matches("[a-zA-Z0-9-]{16,80}"))throw new IOException("invalid session token");
    return new File(sessionDir,token+extension);
  }
  private interface LockedAction { Object run()throws IOException; }
  /** Runs the action while holding both the class monitor and an exclusive lock on the journal file. */
  private Object withJournalLock(String token,LockedAction action)throws IOException{
    synchronized(SessionHandoffStore.class){
      if(!sessionDir.isDirectory()&&!sessionDir.mkdirs())throw new IOException("session directory unavailable");
      // FileLock.lock blocks until the exclusive lock is granted. try-with-resources releases it
      // and closes the file before the class monitor is left.
      try(RandomAccessFile journal=new RandomAccessFile(new File(sessionDir,"journal.lock"),"rw");
          FileLock lock=journal.getChannel().lock()){ return action.run(); }
    }
  }
  private SessionState readState(String token)throws IOException{
    // A missing file yields null, and a file over 2 MiB is refused before it is loaded.
    File f=file(token,".state"); if(!f.exists())return null; if(f.length()>2*1024*1024)throw new IOException("session handoff too large");
    Properties p=new Properties(); try(FileInputStream in=new FileInputStream(f)){p.load(in);}
    // Missing keys fall back to defaults, and malformed pid or changedAt values become an
    // IOException.
    try{return new SessionState(p.getProperty("requestId",""),p.getProperty("phase",""),Integer.parseInt(p.getProperty("pid","0")),Long.parseLong(p.getProperty("changedAt","0")),p.getProperty("result",""),p.getProperty("diagnostics",""));}catch(NumberFormatException e){throw new IOException("invalid session handoff",e);}
  }
  private void writeState(String token,SessionState state)throws IOException{
    Properties p=new Properties(); p.setProperty("requestId",state.requestId);p.setProperty("phase",state.phase);p.setProperty("pid",Integer.toString(state.pid));p.setProperty("changedAt",Long.toString(state.changedAt));p.setProperty("result",state.result);p.setProperty("diagnostics",state.diagnostics);
    // The data is synced before the rename, so the published .state file has complete contents.
    File next=file(token,".next"); try(FileOutputStream out=new FileOutputStream(next)){p.store(out,null);out.getFD().sync();}
    // If renameTo fails, the old .state is deleted and the rename is retried; the held lock keeps
    // readers out of the gap.
    File live=file(token,".state"); if(!next.renameTo(live)){if(live.exists()&&!live.delete())throw new IOException("cannot replace session handoff");if(!next.renameTo(live))throw new IOException("cannot publish session handoff");}
  }
  /** Decides whether to keep waiting, deliver the result, or give up; a negative age counts as zero. */
  static Outcome evaluate(SessionState state,long requestedAt,long now,Liveness liveness){
    // completed and consumed are decided before age or liveness are looked at.
    if(state!=null&&"completed".equals(state.phase))return Outcome.RESULT;
    if(state!=null&&"consumed".equals(state.phase))return Outcome.ABANDONED;
    // Age is counted from requestedAt when no record exists yet, and a clock that moved backwards
    // gives zero.
    long age=now-(state==null?requestedAt:state.changedAt); if(age<0)age=0;
    // A launching record gets 30,000 ms whatever the liveness.
    if(state!=null&&"launching".equals(state.phase))return age<30_000?Outcome.WAIT:Outcome.ABANDONED;
    if(liveness!=Liveness.DEAD)return Outcome.WAIT;
    // When the other process is DEAD, the wait is 30 s with no record and 3 s with one. For
    // example, an active record with changedAt = 1,000 and now = 4,500 has age 3,500, which gives
    // ABANDONED when DEAD and WAIT otherwise.
    long deadGrace=state==null?30_000L:3_000L;
    return age>=deadGrace?Outcome.ABANDONED:Outcome.WAIT;
  }
  synchronized void beginHandoff(String token,String requestId,long requestedAt)throws IOException{
    // Refuses a token that already has a record, then writes launching with pid 0 and changedAt =
    // requestedAt.
    withJournalLock(token,()->{ if(readState(token)!=null)throw new IOException("session token already exists"); writeState(token,new SessionState(requestId,"launching",0,requestedAt,"")); return null; });
  }
  synchronized boolean activateHandoff(String token,String requestId,int pid,long activatedAt)throws IOException{
    // Allowed from launching or active, so a repeated activation refreshes the pid and the time.
    return (Boolean)withJournalLock(token,()->{SessionState cur=readState(token); if(cur==null||!cur.requestId.equals(requestId)||(!"launching".equals(cur.phase)&&!"active".equals(cur.phase)))return false; writeState(token,new SessionState(requestId,"active",pid,activatedAt,"")); return true;});
  }
  synchronized boolean updateHandoffDiagnostics(String token,String requestId,String diagnostics)throws IOException{
    // Null text or text over 65,536 chars is refused before locking. The record's changedAt is
    // kept, so evaluate's age and completeHandoff's snapshot check are unaffected.
    if(diagnostics==null||diagnostics.length()>64*1024)return false;
    return (Boolean)withJournalLock(token,()->{SessionState cur=readState(token); if(cur==null||!cur.requestId.equals(requestId)||!"active".equals(cur.phase))return false; writeState(token,new SessionState(cur.requestId,cur.phase,cur.pid,cur.changedAt,cur.result,diagnostics)); return true;});
  }
  synchronized boolean completeHandoff(String token,String requestId,SessionState expected,String result,long decidedAt)throws IOException{
    // Works as a compare-and-set against the caller's snapshot: phase, pid and changedAt must
    // still match, and diagnostics are not compared but carried over.
    return (Boolean)withJournalLock(token,()->{SessionState cur=readState(token); if(expected==null||cur==null||!cur.requestId.equals(requestId)||!cur.phase.equals(expected.phase)||cur.pid!=expected.pid||cur.changedAt!=expected.changedAt||"completed".equals(cur.phase)||"consumed".equals(cur.phase))return false; writeState(token,new SessionState(requestId,"completed",cur.pid,decidedAt,result,cur.diagnostics)); return true;});
  }
  synchronized boolean finishHandoff(String token,String requestId,String result,long decidedAt)throws IOException{
    // Works like completeHandoff without the snapshot check: any record for this request that is
    // not already completed or consumed is completed.
    return (Boolean)withJournalLock(token,()->{SessionState cur=readState(token); if(cur==null||!cur.requestId.equals(requestId)||"consumed".equals(cur.phase)||"completed".equals(cur.phase))return false; writeState(token,new SessionState(requestId,"completed",cur.pid,decidedAt,result,cur.diagnostics)); return true;});
  }
  synchronized void deleteHandoff(String token,long deletedAt)throws IOException{
    // Deleting a record that does not exist is a no-op.
    withJournalLock(token,()->{File f=file(token,".state"); if(f.exists()&&!f.delete())throw new IOException("cannot remove session handoff");return null;});
  }
  synchronized SessionState readHandoff(String token)throws IOException{return (SessionState)withJournalLock(token,()->readState(token));}
}
