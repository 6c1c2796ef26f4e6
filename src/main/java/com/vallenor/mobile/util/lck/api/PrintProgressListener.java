/*
 * Callbacks for print hub operations; PrintOrder.upLoad calls onFinishedOnePrint with the file's
 * total bytes and the bytes sent so far.
 */
package com.vallenor.mobile.util.lck.api;

public abstract class PrintProgressListener {
	public boolean cancel;
	public abstract void actionResult(Object result, int action, Result resultCode);

	public abstract void onQurePrinitOrderFinished(PrintJobInfo[] result, Result resultCode);

	public abstract void onFinishedOnePrint(int totalPrints,
			int indexOfCurPrint, int totalBytes, int finishedBytes);

	public abstract void onPrinitOrderCreated(String jobId, int autoIncretMent);

}
