/*
 * A thread-shared list of live acceptors; add and remove are synchronized, and _AcceptorList
 * closes every listed acceptor's socket while holding the lock.
 */
package ixleNia.genControl.client.util.httpd;

import java.util.ArrayList;
import java.util.Iterator;

class AcceptorList extends ArrayList<Acceptor>
{
	AcceptorList()
	{
	}

	synchronized void _AcceptorList()
	{
		Iterator iterator = this.iterator();
		while (iterator.hasNext())
			((Acceptor) iterator.next())._Acceptor();
	}

	public synchronized boolean add(Acceptor acceptor)
	{
		return super.add(acceptor);
	}

	public synchronized void remove(Acceptor acceptor)
	{
		super.remove(acceptor);
	}
}
