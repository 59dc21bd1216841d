/*
 * Reentrant shared/exclusive lock kept in parallel arrays. Slot 0 holds the exclusive owner and
 * slots 1..count-1 hold up to ten shared holders, each with a hold count. lock and lockExclusive
 * wait on the monitor until the matching try method succeeds, and unlock wakes all waiters when a
 * count reaches zero.
 */
package com.obvora.sync;

public final class RecursiveLock {

	private Thread[] owners;
	private int[] holdCounts;
	private int count;

	public RecursiveLock()
	{
		owners  = new Thread[11];
		holdCounts = new int[11];
		count   = 1;
	}

	private synchronized boolean tryLockExclusive()
	{
		Thread current = Thread.currentThread();
		Thread owner = owners[0];
		if (owner == null)
		{
			// Exclusive ownership is granted only if every shared holder is the caller, so a
			// thread can upgrade its own shared hold.
			for (int index = 1; index < count; ++index)
				if (owners[index] != current)
					return false;
			owners[0] = current;
		}
		else if (owner != current)
			return false;

		// The caller's shared count is raised too, because unlock decrements both slots and they
		// must stay in step.
		for (int index = 0; index < count; ++index)
			if (owners[index] == current)
				++holdCounts[index];

		return true;
	}

	public final synchronized void lock()
	{
		while (!tryLock())
			try { wait(); } catch (InterruptedException e) {}
	}

	public final synchronized boolean tryLock()
	{
		Thread current = Thread.currentThread();
		Thread exclusive = owners[0];
		if (exclusive == null || exclusive == current)
		{
			for (int index = 1; index < count; ++index)
				if (owners[index] == current)
				{
					++holdCounts[index];
					if (exclusive == current)
						++holdCounts[0];
					return true;
				}

			// When all ten shared slots are taken, tryLock fails and lock keeps waiting.
			if (count < owners.length)
			{
				owners[count] = current;
				holdCounts[count++] = 1;
				if (exclusive == current)
					++holdCounts[0];
				return true;
			}
		}
		return false;
	}

	public final synchronized void lockExclusive()
	{
		while (!tryLockExclusive())
			try { wait(); } catch (InterruptedException e) {}
	}

	public final synchronized void unlock()
	{
		Thread current = Thread.currentThread();
		if (owners[0] == current)
		{
			--holdCounts[0];
			if (holdCounts[0] == 0)
			{
				owners[0] = null;
				notifyAll();
			}
		}

		for (int index = 1; index < count; ++index)
			if (owners[index] == current)
			{
				--holdCounts[index];
				if (holdCounts[index] == 0)
				{
					// The last entry moves into the freed slot, keeping slots 1..count-1 packed.
					count--;
					owners[index] = owners[count];
					holdCounts[index] = holdCounts[count];
					owners[count] = null;
					notifyAll();
				}
				break;
			}
	}
}
