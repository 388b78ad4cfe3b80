/*
 * Failure callback receiving an error code, a message and an exception.
 */
package com.fenroren.tsugunai;

public interface RejectCallback {
    void invoke(String code, String message, Exception e);
}
