package com.vallenor.mobile.util.lck.api;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Stack;

public class PrintOrderWrapper {

	boolean PRINT_SAFTY_LOCK;
	String jobID;
	PrintProgressListener mPrintProgressListener;
	private boolean needsUnlock;
	String postUrl;
	PrinterInfo prin;
	PrintHubInfo print_hub_info;
	private boolean selfUnlock;
	int sendCount;
	int[] amount;
	int[] amount_od;
	Stack<PrintOrder> printStack;
	CarlHandlerThread HW;

	// Parses the server's reply for one request and reports it to the listener.
	abstract class Responce {
		PrintProgressListener mls;
		int ID;

		public Responce(PrintProgressListener l, int id) {
			mls = l;
			ID = id;
		}

		public abstract Object handleResponce(InputStream in, PrintProgressListener listener);
	}

	public void setupPrinter(final Context con,final boolean isOnCurrent,
			PrintProgressListener mls, String model,String size1, String size2, String size3, String size4,
			String size5, int supportPaper, int glossValue, int matteValue, int supportQuality,
			String sharedFolder, String username, String password, String domainName, String ipaddress,String netmask, String gateway) {
		
		final PrintProgressListener mPL = getMPrintProgressListener(mls);
		
		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip); 
		sb.append(ip);
		sb.append("setupprinter?");
		sb.append(getClientId(con));
		
		sb.append("&model="+model);
		
		if(size1!=null && !size1.isEmpty()){
			sb.append("&size1="+size1);
		}else if(size2!=null && !size2.isEmpty()){
			sb.append("&size2="+size2);
		}
		if(size3!=null && !size3.isEmpty()){
			sb.append("&size3="+size3);
		}
		if(size4!=null && !size4.isEmpty()){
			sb.append("&size4="+size4);
		}
		if(size5!=null && !size5.isEmpty()){
			sb.append("&size5="+size5);
		}
		if(supportPaper!=0){
			sb.append("&supportPaper="+supportPaper);
		}
		if(supportQuality!=0){
			sb.append("&supportQuality="+supportQuality);
		}

		Responce rs = new Responce(mPL, 26) {
			@Override
			public Object handleResponce(InputStream in,
					final PrintProgressListener mPL) {
				JsonReader reader = null;
				String sts = null;
				String msg = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("status")) {
							sts = reader.nextString();
						} else if (name.equals("message")) {
							msg = reader.nextString();
						} else {
							reader.skipValue();
						}

					}
					reader.endObject();

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if ("success".equals(sts)) {
					handleResults(this.mls, msg, 26,
							Result.SUCCESS);
				} else {
					handleResults(this.mls, null,
							26, Result.FAILURE_UNKNOWN);
					msg = null;
				}
				return msg;
			}
		};
		commitURLEvent(sb.toString(),isOnCurrent , rs);
	}

	public void setPrinterInfo(Context con, PrinterInfo p) {

		prin = p;
		if (con != null) {
			prin.save(con);
		}
	}

	public PrinterInfo getPrinterInfo(Context con) {
		if (prin == null) {
			prin = new PrinterInfo();
			prin.restore(con);
		}
		return prin;
	}

	public void printOrdersDirectly(final Context con,
			final PrintProgressListener mls) {
		setPrintProgressListener(mls);
		
		Runnable run = new Runnable() {

			@Override
			public void run() {
				final PrintProgressListener mPL = getMPrintProgressListener(mls);
				if (print_hub_info == null) {
					print_hub_info = PrintOrderWrapper.this.getPrintHubInfo(con,true, mls);
				}
				boolean if_spt_job_no_count=false;
				if(print_hub_info!=null){
					if_spt_job_no_count=print_hub_info.isVersionHier("1.6.3");
				}
				if(if_spt_job_no_count){
					setJobType(99);
				}else{
					setJobType(3);
				}
				if (_creatPrintJob(con)) {
					sendCount = 0;
					Result r_res = null;
					if (postUrl == null) {

						if (mPL != null && !mPL.cancel) {
							mPL.actionResult("post url is null",
									16,
									Result.FAILURE_UNKNOWN);
						}
					} else if ((r_res = disPatchOrders(con)) == Result.SUCCESS) {
						r_res = finishAssetUpload(con);

						if (r_res == Result.SUCCESS) {
							if (!needsUnlock) {
								if (mPL != null && !mPL.cancel) {
									mPL.actionResult(
											"",
											16,
											r_res);
								}
								return;
							}
							String msg = null;
							Result confirm_res = mConfirmPrintJob(jobID,
									con);

							if (confirm_res == Result.SUCCESS) {
								if (mPL != null && !mPL.cancel) {
									mPL.actionResult(
											"",
											16,
											confirm_res);
									return;
								}
							} else {
								msg = "failed ConfirmPrintJob";
							}
							clear();

							if (mPL != null && !mPL.cancel) {
								mPL.actionResult(msg,
										16,
										Result.FAILURE_UNKNOWN);
							}
							return;
						}

						if (mPL != null && !mPL.cancel) {
							mPL.actionResult("failed finishAssetUpload",
									16,
									Result.FAILURE_UNKNOWN);
						}
					} else {

						if (mPL != null && !mPL.cancel) {
							mPL.actionResult("failed dispatch orders",
									16,
									Result.FAILURE_UNKNOWN);
						}
					}
				} else {
					if (mPL != null && !mPL.cancel) {
						mPL.actionResult("create job failed",
								16,
								Result.FAILURE_UNKNOWN);
					}
				}
			}
		};
		HW.post(run);
	}

	public void unLockJobs(final Context con,final boolean isOnCurrent,
			final String pswd, PrintProgressListener mls) {
		final PrintProgressListener mPL = getMPrintProgressListener(mls);

		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip); 
		sb.append(ip);
		sb.append("unlockjobs?");
		sb.append(getClientId(con));
		if (pswd != null) {
			sb.append('&');
			sb.append("unlockCode=");
			sb.append(pswd);
		}

		Responce rs = new Responce(mPL, 17) {
			@Override
			public Object handleResponce(InputStream in,
					final PrintProgressListener mPL) {
				JsonReader reader = null;
				String status = null;
				String msg = null;
				String jobIds = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								status = reader.nextString();
							} else if (name.equals("message")) {
								msg = reader.nextString();
							} else if (name.equals("jobIds")) {
								jobIds = reader.nextString();
							} else {
								reader.skipValue();
							}

						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if ("success".equals(status)) {
					handleResults(this.mls, jobIds, ID, Result.SUCCESS);
				} else {
					handleResults(this.mls, msg, ID,
							Result.FAILURE_UNKNOWN);
					jobIds = msg;
				}
				return jobIds;
			}
		};
		commitURLEvent(sb.toString(),isOnCurrent , rs);
	}

	public boolean isSelfUnlock() {
		return selfUnlock;
	}

	public void getUnlockCode(final Context con,final boolean isOnCurrent,
			final PrintJobInfo jbi, PrintProgressListener mls) {
		final PrintProgressListener mPL = getMPrintProgressListener(mls);

		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip); 
		sb.append(ip);
		sb.append("getunlockcode?");
		sb.append(getClientId(con));
		if (jbi != null && jbi.jobId != null) {
			sb.append('&');
			sb.append("jobId=");
			sb.append(jbi.jobId);
		}
		Responce rs = new Responce(mPL, 18) {
			@Override
			public Object handleResponce(InputStream in,
					final PrintProgressListener mPL) {
				JsonReader reader = null;
				String sts = null;
				Object responseObj = null;
				String unlockCode = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								sts = reader.nextString();
							} else if (name.equals("message")) {
								responseObj = reader.nextString();
							} else if (name.equals("unlockCode")) {
								unlockCode = reader.nextString();
							} else {
								reader.skipValue();
							}

						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if ("success".equals(sts)) {
					if ("".equals(unlockCode)) {
						unlockCode = null;
					}
					jbi.unlockCode = unlockCode;
					responseObj = jbi;
					handleResults(this.mls, jbi, ID, Result.SUCCESS);

				} else {
					handleResults(this.mls, responseObj, ID,
							Result.FAILURE_UNKNOWN);
				}
				return responseObj;
			}
		};
		commitURLEvent(sb.toString(),isOnCurrent , rs);
	}

	public void unLockJob(final Context con,final boolean isOnCurrent,
			final String unlock_code, PrintProgressListener mls) {
		final PrintProgressListener mPL = getMPrintProgressListener(mls);

		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip); 
		sb.append(ip);
		sb.append("getunlockcode?");
		sb.append(getClientId(con));
		if (unlock_code != null) {
			sb.append('&');
			sb.append("unlockCode=");
			sb.append(unlock_code);
		}

		Responce rs = new Responce(mPL, 19) {
			@Override
			public Object handleResponce(InputStream in,
					final PrintProgressListener mPL) {
				JsonReader reader = null;
				String sts = null;
				String msg = null;
				String job_id = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								sts = reader.nextString();
							} else if (name.equals("message")) {
								msg = reader.nextString();
							} else if (name.equals("jobId")) {
								job_id = reader.nextString();

							} else {
								reader.skipValue();
							}

						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if ("success".equals(sts)) {
					handleResults(this.mls, job_id, ID, Result.SUCCESS);

				} else {
					handleResults(this.mls, msg, ID,
							Result.FAILURE_UNKNOWN);
					job_id = msg;
				}

				return job_id;
			}
		};
		commitURLEvent(sb.toString(),isOnCurrent , rs);
	}

	public int getOderNumByType(int tp) {
		switch (tp) {
		case 1:
			return amount_od[0];
		case 2:
			return amount_od[1];
		case 3:
			return amount_od[2];
		case 4:
			return amount_od[3];
		default:
			return -1;
		}
	}

	public int getPrintsNumByType(int tp) {
		switch (tp) {
		case 1:
			return amount[0];
		case 2:
			return amount[1];
		case 3:
			return amount[2];
		case 4:
			return amount[3];
		default:
			return -1;
		}
	}

	public OrderSummaryInfo[] getOrderSummary() {
		makeCounts();
		int len = amount.length;
		int cc = 0;
		for (int i = 0; i < len; i++) {
			if (amount[i] != 0) {
				cc++;
			}
		}
		OrderSummaryInfo[] ods = new OrderSummaryInfo[cc];
		int p = 0;
		for (int i = 0; i < len; i++) {
			if (amount[i] != 0) {
				ods[p] = new OrderSummaryInfo();
				ods[p].amount = amount[i];
				switch (i) {
				case 0:
					ods[p].print_type_id = 1;
					break;
				case 1:
					ods[p].print_type_id = 2;
					break;
				case 2:
					ods[p].print_type_id = 3;
					break;
				case 3:
					ods[p].print_type_id = 4;
					break;
				default:
					break;
				}
				p++;
			}
		}
		return ods;
	}

	private void addAmount_od(int tp, int sz) {
		switch (tp) {
		case 1:
			amount_od[0] += sz;
			break;
		case 2:
			amount_od[1] += sz;
			break;
		case 3:
			amount_od[2] += sz;
			break;
		case 4:
			amount_od[3] += sz;
			break;
		default:
			break;
		}
	}

	public void makeCounts() {
		Iterator<PrintOrder> it = printStack.iterator();
		amount_od[0] = 0;
		amount_od[1] = 0;
		amount_od[2] = 0;
		amount_od[3] = 0;
		amount[0] = 0;
		amount[1] = 0;
		amount[2] = 0;
		amount[3] = 0;
		while (it.hasNext()) {
			PrintOrder p = it.next();
			switch (p.typeSize) {
			case 1:
				amount[0] += p.amount;
				amount_od[0]++;
				break;
			case 2:
				amount[1] += p.amount;
				amount_od[1]++;
				break;
			case 3:
				amount[2] += p.amount;
				amount_od[2]++;
				break;
			case 4:
				amount[3] += p.amount;
				amount_od[3]++;
				break;
			default:
				break;
			}
		}
	}

	public void reTryUpload(final Context con, boolean isOnCurrent) {
		PRINT_SAFTY_LOCK = true;
		Runnable run = new Runnable() {

			@Override
			public void run() {
				sendCount = 0;
				checkIfAllUploaded(con, mPrintProgressListener);
				Result result1 = disPatchOrders(con);
				if (result1 == Result.SUCCESS) {
					result1 = finishAssetUpload(con);
				}
				if (mPrintProgressListener != null
						&& !mPrintProgressListener.cancel) {
					mPrintProgressListener.actionResult(jobID, 3, result1);
				}
				PRINT_SAFTY_LOCK = false;
			}
		};
		if (isOnCurrent) {
			run.run();
		} else {
			HW.post(run);
		}
	}
}
