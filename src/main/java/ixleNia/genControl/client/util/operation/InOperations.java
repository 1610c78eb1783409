/*
 * Collects operations from any thread under this list's own lock; add wakes the waiting worker,
 * and transfer moves the whole batch into the OutOperations list, then empties this one.
 */
package ixleNia.genControl.client.util.operation;

import java.util.ArrayList;

    class InOperations extends ArrayList<Operation> {

        private final OutOperations outOperations;

        InOperations(OutOperations outOperations) {
            this.outOperations = outOperations;
        }

        synchronized void transfer() {
            for (Operation operation : this)
                outOperations.add(operation);
            clear();
        }

        @Override
        public synchronized boolean add(Operation operation) {
            boolean added = super.add(operation);
            notify();
            return added;
        }

        /**
         * Loops rather than waiting once, so a wakeup while the list is still empty waits again.
         */
        synchronized void waitForEntry() throws InterruptedException {
            while (isEmpty()) wait();
        }

    }
