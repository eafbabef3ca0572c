package com.fenrivo.mmo.common.task;

import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;

import java.util.HashMap;

/**
 * Scheduler of delayed events per receiver. execute() runs every task whose time has come.
 */
public interface Executable
{
	public void execute();

	/**
	 * In TaskExecutor, time is a delay in milliseconds from the moment of the call.
	 */
	public void addTask(EventReceiver eventReceiver, Event event, long time);

	public boolean removeTask(EventReceiver eventReceiver, Event event);

	public boolean removeTask(EventReceiver eventReceiver, int type);

	public boolean removeTask(EventReceiver eventReceiver);

	/**
	 * @return pending events of the given type for the receiver, mapped to seconds until execution
	 */
	public HashMap<Event, Integer> getTasks(EventReceiver eventReceiver, int eventType);

}
