/*
 * Runs on the handler thread to pass the activation result and the thread's forced flag to
 * MocaImpl.notifyInitialized.
 */
package com.pelvino.tritonsdk;

class ActivateCallback implements Runnable
{
	final ActivateThread thread;
	final boolean activated;
	
	ActivateCallback(ActivateThread thread, boolean activated)
	{
		this.thread = thread;
		this.activated = activated;
	}
	
	@Override
	public void run()
	{
		this.thread.impl.notifyInitialized(this.activated, this.thread.forced);
	}
}
