/*
 * Each node pairs a receiver and an event with an absolute time in milliseconds. The executor
 * links nodes through next and calls execute once isReady is true.
 */
package com.fenrivo.mmo.common.task;

import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;

/**
 * Delayed event for a receiver, kept as a node in the TaskExecutor task queue.
 */
class Task
{
	private final long executeTime;
	private final EventReceiver playable;
	private final Event event;
	/**
	 * The next node in the executor's time-ordered list, or null at the tail.
	 */
	Task next;

	Task(EventReceiver eventReceiver, Event event, long time)
	{
		this.playable = eventReceiver;
		this.executeTime = time;
		this.event = event;
	}

	boolean isReady(long currentTime)
	{
		return currentTime >= executeTime;
	}

	void execute()
	{
		playable.onEvent(event);
	}

	boolean isTheSame(EventReceiver eventReceiver, int eventId)
	{
		// Compares the receiver with equals, but the event only by its type.
		return playable.equals(eventReceiver) && event.getEventType() == eventId;
	}

	long getExecuteTime()
	{
		return this.executeTime;
	}

	int getSecondsToExecute()
	{
		long time = executeTime - System.currentTimeMillis();
		return (int) (time / 1000);
	}

	EventReceiver getEventReceiver()
	{
		return this.playable;
	}

	public Event getEvent()
	{
		return event;
	}


}
