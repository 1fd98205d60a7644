package unnamed;

/**
 * Queue of ApnEntry jobs that also reports run, pause, retry, failure and cancel state.
 */
public interface JobQueue
{


	public boolean add ( ApnEntry job );

	public boolean remove ( ApnEntry job );

	public int size ();

	public boolean isEmpty ();

	public ApnEntry peek ();

	public boolean isRunning ();

	public boolean isPaused ();

	public int getRetryCount ();

	public boolean hasFailed ();

	public ApnEntry getCurrent ();

	public boolean isFinished ();

	public boolean isCancelled ();

	public void cancel ();

	String getStatus ();

}
