package ixleNia.genControl.client.util.operation;

/**
 * One piece of work for an Operator, performed on its worker thread.
 */
public interface Operation {
    void perform();
}
