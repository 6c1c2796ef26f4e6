package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintOrderWrapper {

	int size=4;

	private int defaultSize;
	private int defalutSurface;
	private int defalutFillMode;

	public Object PrintSafeCall;
	public boolean post_cancel;
	int[]amount;
	Stack<PrintOrder> printStack;//all print orders
	PrintProgressListener mPrintProgressListener;// each action on print order will be returned through this listener.

	private Hashtable<String, PrintOrder> drafts;
	private List<PrintOrder> delPrint;
	CarlHandlerThread HW;
	PrinterInfo prin;

	private String getAssetsIds(){
		int sz = getOrdersSize();
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<sz;i++){
			sb.append(i);
			sb.append(",");
		}
		String  s="";

		if(sz!=0){
			sb.setLength(sb.length()-1);
			s = sb.toString();
		}
		return s;
	}

	public void conformPrintJobs(String[] ids, boolean isOncurrent,Context con,PrintProgressListener ls){
		if(ids!=null){

		if(isOncurrent){
			for(String _s : ids){
				Runnable ru = getRunnableConfiormPrints(_s,con,ls);
				ru.run();
			}
		}else{
			for(String _s : ids){
				Runnable ru = getRunnableConfiormPrints(_s,con,ls);
				HW.post(ru);
			}

		}

		}

	}
	String jobID;
	public void confirmPrintJob(final boolean isOncurrent, final Context con) {
		confirmPrintJob(jobID, isOncurrent, con, mPrintProgressListener);
	}

	public void confirmPrintJob(final String jobID, final boolean isOncurrent, final Context con, final PrintProgressListener ls) { 

		final Runnable run = new Runnable() {
			@Override
			public void run() {
				Result rs = mConfirmPrintJob(jobID, con);
				if (ls != null)
					ls.actionResult(jobID, 2, rs);

			}
		};

		if(isOncurrent){
			run.run();

		}
		else{
			HW.post(run);
		}

	}


	private Result mConfirmPrintJob(String jobID,Context con){
		StringBuilder sb = new StringBuilder();
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		sb.append(ip);
		sb.append("confirmjob?");
		sb.append("jobId="+jobID);
		sb.append(makeParams(getClientId(con),1));

		URL ur;

		try {
			ur = new URL(sb.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return Result.FAILURE_CONECTION;
		}
		HttpURLConnection huc = null;
		InputStream in=null;
		try {

			huc = (HttpURLConnection) ur.openConnection();
			huc.setConnectTimeout(30 * 1000);
			huc.setRequestMethod("GET");

			if (huc.getResponseCode() != 200) {
				return Result.FAILURE_CONECTION;
			}
			in = huc.getInputStream();
			JsonReader reader = new JsonReader(new InputStreamReader(in,
					"UTF-8"));

			reader.beginObject();


			while (reader.hasNext()) {
				String q_name = reader.nextName();


				if (q_name.equals("status")) {
					String  state = reader.nextString();
					if(state!=null&&state.equals("success")){
						reader.close();
						return Result.SUCCESS;
					}else{
						reader.close();
						return Result.FAILURE_FEEDBACK;
					}


				}else{
					reader.skipValue();
				}

			}
			reader.endObject();
			reader.close();

		} catch (IOException e) {

			e.printStackTrace();

		} finally {
			if (huc != null)
				huc.disconnect();
		}

		return Result.FAILURE_CONECTION;

	}
	public void setPrintProgressListener(PrintProgressListener listener) {
		mPrintProgressListener = listener;
		PrintOrder po = getOrderAt(currentUploading);
		if(po!=null){
			po.mPrintProgressListener = this.mPrintProgressListener;
		}

	}

	public int getDefaultSize(Context con) {
		int i = parseToPrintType(getPrinterInfo(con).getSurportSize()[0]);
		return i;
	}

	public int parseToPrintType(String s) {
		int i = 1;
		if (s != null) {
			if (s.equals(getInstance().get5RString())) {
				i = 2;
			} else if (s.equals(getInstance().get6RString())) {
				i = 3;
			} else if (s.equals(getInstance().get3RString())) {
				i = 4;
			}
		}

		return i;
	}

	public int getDefaultSurface() {
		return defalutSurface;
	}

	public int getDefaultFillMode() {
		return defalutFillMode;
	}

	public Hashtable<String,PrintOrder> getDrafts() {
		return drafts;
	}

	public void setDrafts(Hashtable<String,PrintOrder> drafts) {
		this.drafts = drafts;
	}

	public boolean contains(String path) {
		boolean isContains=false;
		Iterator<PrintOrder> it = printStack.iterator();
		PrintOrder po;
		while(it.hasNext()){
			po = it.next();
			if(po!=null&&po.path.equals(path)){
				isContains = true;
				break;
			}
		}

		return isContains;
	}

	public List<PrintOrder> getDelPrint() {
		return delPrint;
	}

	public void setDelPrint(List<PrintOrder> delPrint) {
		this.delPrint = delPrint;
	}



	private void handleCghangeDefaultSizeEvent(int newDefaultSize){
		int sz = getOrdersSize();
		PrintOrder pm;
		int count = 0;
		for(int i = 0;i<sz;i++){
			pm = getOrderAt(i);
			// orders of type -1 follow the default size
			if(pm!=null&&pm.typeSize==-1){
				count+=pm.amount;
			}
		}
		addAmount(defaultSize, -count);
		addAmount(newDefaultSize, count);
	}
	boolean doRender;


	int currentUploading;
	String postUrl;
	int sendCount;

	private Result disPatchOrders(Context con) {
		Result result;

		if(!PrintHubCaller.getInstance().checkUploadStatus(con, true,jobID)){
			return Result.FAILURE_UPLOADING_CANCELED;
		}
		synchronized (PrintSafeCall) {
			if (post_cancel) {
				post_cancel = false;
				my_handle_cancle(con, true);
				return Result.FAILURE_UPLOADING_CANCELED;
			}
		}
		sendCount++;
		int sz = this.getOrdersSize();

		for (int i = 0; i < sz; i++) {

			PrintOrder printOrder = this.getOrderAt(i);

			if (printOrder != null) {
				if(printOrder.sent||printOrder.isCanceled){
					continue;
				}
				if(doRender){
					pre_processing(con, printOrder);
					Log.e("PRINTORDER wRAPPER", "RETURNED FORM NATIVE");
					// give the collector a moment after native processing
					Object OBK = new Object();
					synchronized (OBK) {
						try {
							System.gc();
							OBK.wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}else{
					printOrder.proxecuetedPath = printOrder.path;
				}
				currentUploading = i;

				StringBuilder sb = new StringBuilder();
				sb.append(postUrl);
				sb.append("?");
				sb.append("jobId=" + jobID);
				String s = getClientId(con);
				sb.append(makeParams(s, 1));
				sb.append("&");
				sb.append("assetId=" + i );
				sb.append("&");
				sb.append("fileName=" + jobID + "_" + i );
				String path = printOrder.path;
				if(printOrder.proxecuetedPath!=null&&!printOrder.proxecuetedPath.isEmpty()){

					path = printOrder.proxecuetedPath;
				}
				int la = path.lastIndexOf(".");

				if (la != -1) {
					sb.append(path.substring(la));
				}
				printOrder.mPrintProgressListener = this.mPrintProgressListener;
				Result bm = printOrder.upLoad(sb.toString(), i, sz, defaultSize,defalutSurface,defalutFillMode);
				if (this.mPrintProgressListener != null&&!this.mPrintProgressListener.cancel && bm != Result.SUCCESS) {
					mPrintProgressListener.actionResult(printOrder.path, 4, bm);
				}

			}
		}


		synchronized(PrintSafeCall){
			if(post_cancel){
				post_cancel  = false;
				my_handle_cancle(con, true);
				return Result.FAILURE_UPLOADING_CANCELED;
			}
		}

		result = checkIfAllUploaded(con,mPrintProgressListener);

		Log.e("PRINT ORDER WRAPPER:", "END DISPATCH ORDER...");

		return result;

	}

	public void qurePrintMateState(boolean isOnCurrent,final Context con,final PrintProgressListener ls){

		Runnable ru = new Runnable() {

			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
				sb.append(ip);
				sb.append("queryjobs");
				String s = getClientId(con);
				sb.append(makeParams(s, 0));
				URL ur = null;

				try {
					ur = new URL(sb.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					if(ls!=null&&!ls.cancel){
						ls.onQurePrinitOrderFinished(null, Result.FAILURE_URL_WRONG);
					}
					return;
				}

				HttpURLConnection huc = null;
				InputStream in=null;
				JsonReader reader = null;
				try {

					huc = (HttpURLConnection) ur.openConnection();
					huc.setConnectTimeout(30 * 1000);
					huc.setRequestMethod("GET");

					if (huc.getResponseCode() == 200) {
						boolean isFail;
						String sts=null;
						PrintJobInfo[]pos=null;
						in = huc.getInputStream();
						reader = new JsonReader(new InputStreamReader(in,
								"UTF-8"));

						reader.beginObject();

						while (reader.hasNext()) {
							String q_name = reader.nextName();


							if (q_name.equals("status")) {
								sts = reader.nextString();


							} else if(q_name.equals("jobIds")) {

								reader.beginArray();
								PrintJobInfo tmp;
								LinkedList<PrintJobInfo>list= new LinkedList<PrintJobInfo>();
								int c = 0;
								while (reader.hasNext()) {
									tmp = new PrintJobInfo();
									tmp.setDefaultIndex(c++);
									reader.beginObject();
									while (reader.hasNext()) {
										String cn = reader.nextName();

										if (cn.equals("jobId")) {
											tmp.jobId = reader.nextString();
										} else if (cn.equals("status")) {
											tmp.status = reader.nextString();

										} else if (cn.equals("ownerName")) {
											tmp.userName= reader.nextString();
										}else if(cn.equals("ownerPhone")){
											tmp.telNum = reader.nextString();
										}else if(cn.equals("needUnlock")){
											tmp.needUnlock = parseBoolean(reader.nextString());
										}

										else if(cn.equals("unlockCode")){
											tmp.unlockCode = reader.nextString();
										}else {
											reader.skipValue();
										}

									}
									if("".equals(tmp.unlockCode)){
										tmp.unlockCode = null;
									}
									reader.endObject();
									list.add(tmp);

								}
								reader.endArray();
								c = 0;
								int  sz = list.size();
								pos = new PrintJobInfo[sz];
								for(PrintJobInfo asl:list){
									pos[c++] = asl;
								}


							}else{
								reader.skipValue();
							}

						}
						reader.endObject();
						reader.close();

						isFail = (!"success".equals(sts))?true:false;
						if(isFail){
							if(ls!=null&&!ls.cancel){
								ls.onQurePrinitOrderFinished(null, Result.FAILURE_FEEDBACK);
							}
							return;
						}else{
							if(ls!=null&&!ls.cancel){
								ls.onQurePrinitOrderFinished(pos, Result.SUCCESS);
							}
						}


					}else{
						if(ls!=null&&!ls.cancel){
							ls.onQurePrinitOrderFinished(null, Result.FAILURE_CONECTION);
						}
					}


				} catch (IOException e) {
					e.printStackTrace();

				} finally {
					if (huc != null)
						huc.disconnect();
				}

			}
		};

		if(isOnCurrent){
			ru.run();
		}
		else{
			HW.post(ru);
		}

	}

	public void querePrintJobInfo(final Context con,boolean isOnCurrent,final PrintJobInfo jbi,final PrintProgressListener ls){

		Runnable ru = new Runnable() {

			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
				sb.append(ip);
				sb.append("getjobinfo");
				sb.append("?jobId=" + jbi.jobId);
				String s = getClientId(con);
				sb.append(makeParams(s, 1));
				URL ur = null;

				try {
					ur = new URL(sb.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					if(ls!=null&&!ls.cancel){
						ls.actionResult(null, 11, Result.FAILURE_URL_WRONG);
					}

					return;

				}

				HttpURLConnection huc = null;
				InputStream in = null;
				JsonReader reader = null;
				try {

					huc = (HttpURLConnection) ur.openConnection();
					huc.setConnectTimeout(30 * 1000);
					huc.setRequestMethod("GET");

					if (huc.getResponseCode() == 200) {
						boolean isFail;
						in = huc.getInputStream();
						String sts=null;
						reader = new JsonReader(new InputStreamReader(in,
								"UTF-8"));

						reader.beginObject();

						while (reader.hasNext()) {
							String q_name = reader.nextName();

							if (q_name.equals("status")) {
								sts = reader.nextString();


							}else if (q_name.equals("jobType")) {
							    jbi.jobType	=	reader.nextInt();

							}
							else if (q_name.equals("needUnlock")) {
								jbi.needUnlock = parseBoolean(reader.nextString());

							}
							else if (q_name.equals("ownerName")) {
								jbi.userName = reader.nextString();

							}

							else if (q_name.equals("ownerPhone")) {
								jbi.telNum = reader.nextString();

							}
							else if (q_name.equals("unlockCode")) {
								jbi.unlockCode = reader.nextString();

							} else if(q_name.equals("assets")) {

								PrintOrder tmp;
								LinkedList<PrintOrder>list= new LinkedList<PrintOrder>();
								int c = 0;
								reader.beginArray();
								while (reader.hasNext()) {
									reader.beginObject();
									tmp = new PrintOrder();
									while (reader.hasNext()) {
										String cn = reader.nextName();

										if (cn.equals("id")) {

											tmp.assetId = reader.nextLong();
										} else if (cn.equals("copies")) {
											tmp.amount = reader.nextInt();

										} else if (cn.equals("size")) {
											tmp.setSize(reader.nextString());
										} else if (cn.equals("fitMode")) {
											tmp.setFillMode(reader.nextString());
										}else if(cn.equals("paperType")){
											tmp.setSurface(reader.nextString());
										}else if(cn.equals("status")){
											tmp.setStatus(reader.nextString());
										}else {
											reader.skipValue();
										}

									}
									reader.endObject();
									list.add(tmp);

								}
								reader.endArray();
								c = 0;
								int  sz = list.size();
								if(jbi.getAssetsNumver()==0){
									jbi.setAssetsIds(sz);
								}
								for(PrintOrder asl:list){
									jbi.addAssets(c++, asl);
								}


							}else if(q_name.equals("timestamp")){
								jbi.setTimestamp(reader.nextString());
							}

							else {
								reader.skipValue();
							}

						}
						reader.endObject();
						if("".equals(jbi.unlockCode)){
							jbi.unlockCode = null;
						}

						isFail = (!"success".equals(sts))?true:false;

						if(isFail){
							if(ls!=null&&!ls.cancel){
								ls.actionResult(jbi,11 ,Result.FAILURE_FEEDBACK);
							}

						}else{
							if(ls!=null&&!ls.cancel){
								ls.actionResult(jbi, 11,Result.SUCCESS);
							}
						}

					}else{
						if(ls!=null&&!ls.cancel){
							ls.actionResult(null, 11,Result.FAILURE_CONECTION);
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
					if(ls!=null&&!ls.cancel){
						ls.actionResult(null, 11,Result.FAILURE_IO_EXCEPTION);
					}


				} finally {
					if (huc != null)
						huc.disconnect();
					if(reader!=null){
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
		};

		if(isOnCurrent){
			ru.run();
		}
		else{
			HW.post(ru);
		}

	}

	 private Point parse305(String RATE_TYPE) {

			Point p;
			if(RATE_TYPE==null){
				p = new Point(1864, 1218);
			}
			else{
				p = getPrinterSupportResolution(RATE_TYPE);
			}

			return p;
		}

	private Point parseNoritsu(String RATE_TYPE, Context con) {
		Point p;
		if (RATE_TYPE == null) {
			p = new Point(1864, 1218);
		} else {
			p = getPrinterSupportResolution(RATE_TYPE);
		}

		return p;
	}

	private Point parseSizeComm(String RATE_TYPE, Context con) {
		Point p;
		if (RATE_TYPE == null) {
			p = new Point(1800, 1200);
		} else {
			p = getPrinterSupportResolution(RATE_TYPE);
		}
		return p;
	}

	private Point getPreferedSize(Context con, String size, int defaultWidth,
			int defaultHeight) {

		Point p = getPrinterInfo(con).getSupportedResolution(size);
		if (p == null) {
			p = new Point(defaultWidth, defaultHeight);
		}

		return p;
	}


	public Point parseSize(String RATE_TYPE) {
		if(is305Printter()){
		     return parse305( RATE_TYPE);
		}
		return isNoritsuConnected() ? parseNoritsu( RATE_TYPE,null)
				: parseSizeComm(RATE_TYPE, null);
	}

	public boolean is305Printter(){
		boolean is305 = false;
	    if(prin!=null&&prin.model!=null){
	    	Pattern p = Pattern.compile("305\\D|\\D305\\D|\\D305$");
	        Matcher ma = p.matcher(prin.model);
	        if(ma.find()||prin.model.contains("305")){
	        	is305 = true;
	        }
	    }
		return is305;
	}

	@Deprecated
	public static int parseSize(int wd, int ht) {
		int rs = 1;
		if (wd < ht) {
			int tm = wd;
			wd = ht;
			ht = tm;
		}
		if (wd == 1800 && ht == 1200) {
			rs = 1;
		} else if (wd == 2100 && ht == 1500) {
			rs = 2;
		} else if (wd == 2400 && ht == 1800) {
			rs = 3;
		} else if (wd == 1500 && ht == 1050) {
			rs = 4;
		}

		return rs;
	}

}
