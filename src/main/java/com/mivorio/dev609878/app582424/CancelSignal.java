/*
 * What a worker polls between steps to learn that another thread asked it to stop.
 */
package com.mivorio.dev609878.app582424;

/**
 * Asks a running load, save or download to stop. The worker polls isCancelled between steps and
 * stops at the next one after cancel was called, from any thread.
 */
public interface CancelSignal
{
	void cancel();

	boolean isCancelled();
}
