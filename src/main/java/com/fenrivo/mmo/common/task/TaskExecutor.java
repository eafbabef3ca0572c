/*
 * Keeps pending events in a singly linked list of Task nodes sorted by absolute execute time, with
 * the earliest at head. addTask inserts each task in order, and execute pops and fires due tasks
 * from the front. The remove and getTasks methods walk the whole list. All list methods here are
 * synchronized on the executor, and release empties the list and makes later additions do nothing.
 */
package com.fenrivo.mmo.common.task;

import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;
import com.fenrivo.mmo.common.util.L;

import java.util.HashMap;

/**
 * Task Executor - is a priority queue with time and event-based execution of code.
 */
public class TaskExecutor implements Executable
{
	private boolean released = false;
	public Task head;

	public double getSpeed()
	{
		return 1;
	}

	public synchronized void execute()
	{
		try
		{
			// Time is read once per call, so a task that a handler schedules for later than this
			// instant waits for the next call.
			long currentTime = System.currentTimeMillis();
			while (head != null)
			{
				Task task = head;
				if (task.isReady(currentTime))
				{
					head = head.next;
					// Head moves on before the handler runs, so a handler that adds or removes
					// tasks sees a list without this task.
					task.execute();
				} else
				{
					break;
				}
			}
		} catch (NullPointerException e)
		{
			// After release, a NullPointerException from a handler is swallowed; before release it
			// is rethrown.
			if (!released) throw e;
		}
	}

	public synchronized void addTask(EventReceiver playable, Event event, long delayTime)
	{
		if (released) return;
		Task newTask = new Task(playable, event, System.currentTimeMillis() + delayTime);
		Task current = head;
		Task previous = null;

		while (current != null)
		{
			// The strict comparison puts a new task ahead of existing tasks with the same time;
			// with times 100, 200, 200, a new 200 goes after 100 and before the first 200.
			if (newTask.getExecuteTime() > current.getExecuteTime())
			{
				previous = current;
				current = current.next;
			} else break;
		}
		if (previous == null)
			head = newTask;
		else
			previous.next = newTask;
		newTask.next = current;
	}

	public synchronized boolean removeTask(EventReceiver playable, int eventId)
	{
		Task current = head;
		Task prev = null;
		boolean ret = false;
		while (current != null)
		{
			Task task = current;
			// Removes every task that matches by receiver equality and event type. prev stays put
			// after a removal, so consecutive matches are all unlinked.
			if (task.isTheSame(playable, eventId))
			{
				ret = true;
				if (prev != null)
				{
					prev.next = current.next;
				} else
				{
					head = current.next;
				}
			} else
			{
				prev = current;
			}
			current = current.next;
		}
		return ret;
	}

	public synchronized boolean removeTask(EventReceiver playable)
	{
		Task current = head;
		Task prev = null;
		boolean ret = false;
		while (current != null)
		{
			// Matches the receiver by identity, unlike the type-based overload, which uses equals.
			if (current.getEventReceiver() == playable)
			{
				ret = true;
				if (prev != null)
				{
					prev.next = current.next;
				} else
				{
					head = current.next;
				}
			} else
			{
				prev = current;
			}
			current = current.next;
		}
		return ret;
	}

	public synchronized boolean removeTask(EventReceiver playable, Event event)
	{
		Task current = head;
		Task prev = null;
		boolean ret = false;
		while (current != null)
		{
			Task task = current;
			if (task.isTheSame(playable, event.getEventType()))
			{
				// Among this receiver's tasks of the same type, only those whose event equals the
				// given one are removed.
				if (task.getEvent().equals(event))
				{
					ret = true;
					if (prev != null)
					{
						prev.next = current.next;
					} else
					{
						head = current.next;
					}
					current = current.next;
					continue;
				}
			}
			prev = current;
			current = current.next;
		}
		return ret;
	}

	public synchronized HashMap<Event, Integer> getTasks(EventReceiver playable, int eventId)
	{
		HashMap<Event, Integer> tasksAndTime = new HashMap<Event, Integer>();
		Task current = head;
		while (current != null)
		{
			if (current.isTheSame(playable, eventId))
			{
				// Equal events keep only the last task's seconds. Seconds truncate toward zero, so
				// 1500 ms gives 1, and an overdue task can give 0 or a negative number.
				tasksAndTime.put(current.getEvent(), current.getSecondsToExecute());
			}
			current = current.next;
		}
		return tasksAndTime;
	}

	public synchronized void release()
	{
		head = null;
		released = true;
	}

	public synchronized void showStats()
	{
		HashMap<Integer, Integer> all = new HashMap<Integer, Integer>();
		int count = 0;
		Task current = head;
		while (current != null)
		{
			count++;
			int type = current.getEvent().getEventType();
			if (all.containsKey(type))
			{
				all.put(type, all.get(type) + 1);
			} else
			{
				all.put(type, 1);
			}
			current = current.next;
		}
		// Logs the total task count and the count per event type, with a NOTICE prefix above 100
		// tasks.
		L.d((count > 100 ? "NOTICE " : "") + "tasks=" + count + " " + all);
	}
}
