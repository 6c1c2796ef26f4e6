/*
 * Callback receiving either a discovered PrintMate or an error message.
 */
package com.vallenor.mobile.util.lck.discover;

public interface PrintMateListener {

	void onPrintMateDiscovered(PrintMate printMate);

	void onError(String errorMsg);
}
