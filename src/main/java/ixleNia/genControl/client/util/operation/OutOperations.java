/*
 * Holds the batch the worker performs, sleeping delayMS before each operation; with a delay of 100
 * and three operations, perform takes at least 300 ms before clearing.
 */
package ixleNia.genControl.client.util.operation;

import java.util.ArrayList;

    class OutOperations extends ArrayList<Operation> {

        private final int delayMS;

        OutOperations(int delayMS) {
            if (delayMS < 0) delayMS = 0;
            this.delayMS = delayMS;
        }

        void perform() throws InterruptedException {
            for (Operation operation : this) {
                Thread.sleep(delayMS);
                operation.perform();
            }
            clear();
        }

    }
