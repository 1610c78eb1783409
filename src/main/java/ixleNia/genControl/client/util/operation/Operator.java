/*
 * Runs queued operations on one daemon worker thread: callers add to an input list from any
 * thread, and the worker repeatedly moves that batch to an output list, performs it in order, then
 * waits until new entries arrive. Interrupting the worker ends its loop.
 */
package ixleNia.genControl.client.util.operation;

/**
 *      The Operator provides utility for waiting operations.
 *
 *      Operations are collected asynchronously and performed
 *      synchronously.
 */

public class Operator {

    private final Worker worker;
    private final OutOperations outOperations;
    private final InOperations inOperations;

    /**
     * Shared across instances so default names get distinct numbers, e.g. the first two operators
     * built without a name get #0 and #1.
     */
    private static int counter = 0;
    private static synchronized int getCounter() { return counter++; }

    public Operator(int priority) { this(priority, "client-util-operator-#"+ getCounter(), 0); }

    public Operator(int priority, String name) { this(priority, name, 0); }

    public Operator(int priority, String name, int delayMS) {
        this.worker = new Worker(name, priority);
        this.outOperations = new OutOperations(delayMS);
        this.inOperations = new InOperations(outOperations);
        worker.start();
    }

    /**
     * Stops the worker: the interrupt surfaces as InterruptedException in its sleep or wait, and
     * join blocks until run returns.
     */
    public void _Operator() throws InterruptedException {
        worker.interrupt();
        worker.join();
    }

    public String getName() { return worker.getName(); }
    public void setName(String name) { worker.setName(name); }

    public void add(Operation operation) { inOperations.add(operation); }

    private class Worker extends Thread {

        Worker(String name, int priority) {
            super(name);
            setPriority(priority);
            setDaemon(true);
        }

        @Override
        public void run() {
            for(;;) {
                inOperations.transfer();
                try {
                    outOperations.perform();
                    inOperations.waitForEntry();
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

}
