/*
 * Calls the SDK's Activate on its own thread, then posts an ActivateCallback to MocaImpl.handler
 * so the result is delivered on that thread.
 */
package com.pelvino.tritonsdk;

class ActivateThread extends Thread
{
	final MocaImpl impl;
	final boolean forced;
	
	ActivateThread(MocaImpl impl, boolean forced)
	{
		super();
		
		this.impl = impl;
		this.forced = forced;
	}
	
	@Override
	public void run()
	{
		final boolean activated = MocaImpl.sdkInterface.Activate();
		
		MocaImpl.handler.post(new ActivateCallback(this, activated));
	}
}
