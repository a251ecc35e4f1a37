package com.sysalor.cxs.client;

/**
 * This is an abstract class that represents a dummy method that runs a
 * specific routine for a certain timeout and times out if not finished.
 *
 */
public abstract class TimeoutHandler
{
  public static final int SUCCESSFUL = 0;
  public static final int RUNNING = 1;
  public static final int FAILED = 2;
  public static final int TIMEOUT = 3;
  public static final int INTERRUPTED = 4;


  private class ExecuteThread
    extends Thread {
    private int mState;
    private Exception mException;
    private Object mResult;

    public void setState(int state){ mState = state; }

    public int getMyState() { return mState; }

    public Exception getException() { return mException; }

    public Object getResult() { return mResult; }

    /**
     * This methods overrides the Threads run method and calls the abstract
     * Timeout.execute() method.
     */
    public void run() {
      mState = RUNNING;
      try {
        mResult = execute();
        mState = SUCCESSFUL;
      } catch (Exception e) {
        mException = e;
        mState = FAILED;
      }

      synchronized(this) {
        this.notifyAll();
      }
    }
  };

 /** The routine to be run under the timeout.
  */
  protected abstract Object execute() throws Exception;

 /** Builds a new thread and delegates the execution of the abstract method
  * to it.
  */
  public Object start(long timeout)
    throws Exception
  {
    //build a new thread
    ExecuteThread executeThread = new ExecuteThread();

    executeThread.setDaemon(true);
    synchronized(executeThread) {
      executeThread.start();
      try {
        executeThread.wait(timeout);
      } catch (InterruptedException ie) {
        //if interrupted while waiting, it is interpreted as a timeout
        //set the thread state to interrupted, so that its death will be
        //interpreted correctly below (...should also be TIMEOUT really)
        executeThread.setState(INTERRUPTED);
      }
    }

    //interpret thread state after death
    if(executeThread.getMyState()== INTERRUPTED
       || executeThread.getMyState()==RUNNING) {
      try {
        executeThread.stop();
      } catch (UnsupportedOperationException e) {
        //runtimes from Java 20 on refuse stop: the child thread is interrupted instead
        executeThread.interrupt();
      }

      //if this thread's interrupted and the child thread hasn't died
      //because of that, stop the child thread and propagate the
      //interruption
      throw new InterruptedException();
    } else {
      if (executeThread.getMyState() != SUCCESSFUL) {
        //if there's a reported parent thread exception and not evoked by an
        //interruption, throw it
        if (executeThread.getException()!=null)
          throw executeThread.getException();
        //this should never happen
        throw new Exception("internal error");
      } else{
        return executeThread.getResult();
      }
    }
  }
}
