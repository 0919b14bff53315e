/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): connect result, code 0 = connected.
 */
package com.dallelin.blesdk.response;

import android.os.Bundle;

public interface ConnectResponse {
    void onResponse(int code, Bundle data);
}
