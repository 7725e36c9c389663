/*
 * Outcome of an attempt, expressed as three flags: success, consumed and poolDone.
 */
package com.miremex.libraries.processmodeling;

enum CompletionState {
    /**
     * Every consumed constant is also a success, and each of NO, YES and YES_CONSUMED has a twin
     * that only adds poolDone.
     */
    NO(false, false, false),
    NO_POOL_DONE(false, false, true),
    YES(true, false, false),
    YES_POOL_DONE(true, false, true),
    YES_CONSUMED(true, true, false),
    YES_CONSUMED_POOL_DONE(true, true, true);

    private boolean success;
    private boolean consumed;
    private boolean poolDone;

    CompletionState(boolean success, boolean consumed, boolean poolDone) {
        this.success = success;
        this.consumed = consumed;
        this.poolDone = poolDone;
    }

    boolean isSuccess() { return success; }
    boolean isConsumed() { return consumed; }
    boolean isPoolDone() { return poolDone; }
}
