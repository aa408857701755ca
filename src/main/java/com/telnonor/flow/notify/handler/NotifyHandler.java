/*
 * Contract for notification handlers: a single no-argument, no-result execute action.
 */
package com.telnonor.flow.notify.handler;

public interface NotifyHandler {
    void execute();
}
