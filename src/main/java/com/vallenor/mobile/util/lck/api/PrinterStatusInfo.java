/*
 * Holds a printer's status and two counters, with package-private setters so only code in this
 * package updates them.
 */
package com.vallenor.mobile.util.lck.api;

public class PrinterStatusInfo {

	/**
	 * Reads as idle until setStateCode is first called.
	 */
	private EPrinterStatus stateCode = EPrinterStatus.idle;

	private int puCountTotal;
	private int puCountRemain;

	public PrinterStatusInfo() {
	}

	public EPrinterStatus getPrinterStatus() {
		return stateCode;
	}

	/**
	 * 30004 and -1 both map to disconnected, and any code not listed here, such as 2, is reported
	 * as paperJam.
	 */
	void setStateCode(int code) {

		switch (code) {
		case 30004:
		case -1:
			stateCode = EPrinterStatus.disconnected;
			break;
		case 0:
			stateCode = EPrinterStatus.idle;
			break;
		case 1:
			stateCode = EPrinterStatus.busy;
			break;
		case 30005:

			stateCode = EPrinterStatus.doorOpenned;
			break;
		case 30002:
			stateCode = EPrinterStatus.outOfPaper;
			break;
		case 30001:
			stateCode = EPrinterStatus.paperJam;
			break;
		case 30003:
			stateCode = EPrinterStatus.outOfRibbon;
			break;

		default:
			stateCode = EPrinterStatus.paperJam;
			break;
		}
	}

	public int getPuCountTotal() {
		return puCountTotal;
	}

	void setPuCountTotal(int puCountTotal) {
		this.puCountTotal = puCountTotal;
	}

	public int getPuCountRemain() {
		return puCountRemain;
	}

	void setPuCountRemain(int puCountRemain) {
		this.puCountRemain = puCountRemain;
	}

}
