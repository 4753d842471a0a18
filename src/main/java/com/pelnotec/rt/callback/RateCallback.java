/*
 * Lets the code that sent a request to a switch hear its outcome through onResult, with details as
 * varargs, and then its end through onComplete.
 */
package com.pelnotec.rt.callback;

/**
 * Told how a request to a switch ended. onResult(true, ...) reports it answered (a rule's
 * barrier, a removal with its reason, a disconnect); onResult(false, type, code) reports the
 * switch's error. onComplete is called once the rule is gone.
 */
public interface RateCallback {
    void onResult(boolean ok, Object... args);
    void onComplete();
}
