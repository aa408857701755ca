/*
 * A contract for a single operation that marks stale batch orders as failed.
 */
package com.telnonor.batchOrderTask.service;

public interface BatchOrderTaskService {
     void updateBatchOrderState();
}
