/*
 * Receives raw frame bytes, and a final status with elapsed-time text.
 */
package com.raltavio.posesdk.camera2;

public interface PreDataCallback {
    void onFinish(int status, String useTime);

    void onData(byte[] data);
}
