/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): the newer SDK's name for the same callback as callback.history.HistoryDataCallback.
 */
package com.dallelin.blesdk.module.history;

import com.dallelin.blesdk.callback.history.HistoryDataCallback;

public interface SyncHistoryResponse extends HistoryDataCallback {
}
