/*
 * A CancelSignal that stays cancelled once set.
 */
package com.mivorio.dev609878.app582424;

/**
 * The plain CancelSignal: a flag that is set once and stays set.
 */
public class CancelFlag implements CancelSignal
{
	/**
	 * volatile so a worker polling isCancelled sees a cancel made on another thread.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}
}
