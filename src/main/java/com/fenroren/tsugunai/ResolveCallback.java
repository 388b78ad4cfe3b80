/*
 * Ends a pending request; the credit post popup always invokes it with null.
 */
package com.fenroren.tsugunai;

public interface ResolveCallback {
    void invoke(Object value);
}
