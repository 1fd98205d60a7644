package unnamed;

import com.ellevel.model.Apn;

/**
 * Queue of Apn jobs that also reports run, pause, retry, failure and cancel state.
 */
public interface JobQueue
{


	public boolean add ( Apn job );

	public boolean remove ( Apn job );

	public int size ();

	public boolean isEmpty ();

	public Apn peek ();

	public boolean isRunning ();

	public boolean isPaused ();

	public int getRetryCount ();

	public boolean hasFailed ();

	public Apn getCurrent ();

	public boolean isFinished ();

	public boolean isCancelled ();

	public void cancel ();

	String getStatus ();

}
