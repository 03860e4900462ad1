package com.weldevex.javamw;

import java.util.LinkedList;

/**
 * The RequestManager's command queue: worker threads wait in queueOut while it is empty.
 */
public class BlockingQueue
{
    private LinkedList items = new LinkedList();

    public synchronized void queueIn(Object item)
    {
        items.addLast(item);
        // One item wakes one waiting worker.
        notify();
    }

    public synchronized Object queueOut() throws InterruptedException
    {
        // A loop, since a woken thread can find the queue already emptied or wake without a
        // notify.
        while (items.isEmpty())
        {
            wait();
        }
        return items.removeFirst();
    }
}
