package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.images.BaseRect;
import com.vallenor.mobile.util.images.CLJPEGlib;
import com.vallenor.mobile.util.opencv.ImageProcessor;
import com.vallenor.mobile.util.opencv.LayoutInfo;
import com.vallenor.mobile.util.opencv.LayoutLayer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class PrintOrderWrapper {

	PrinterInfo prin;
	boolean cancelPreExectur;
	boolean is305;
	PrintHubInfo print_hub_info;
	CarlHandlerThread HW;
	boolean PRINT_SAFTY_LOCK;
	Stack<PrintOrder> printStack;
	Stack<PrintOrder> printStackTempStore;
	boolean doRender;
	String jobID;
	int sendCount;
	PrintProgressListener mPrintProgressListener;
	String postUrl;

	private String _305_convert_save(Context con,
			ImageProcessor ip, String file) {
		String s = null;
		LayoutInfo li = new LayoutInfo();
		File fl = AssetsSaver.getInstance().creatTempFile(con, ".jpg");
		li.setDestImageFileName(fl.getAbsolutePath());

		Point p = parse305(this.get6RString());
		Point p2 = parse305(this.get5RString());

		li.setTargetHeight(p.x);
		li.setTargetWidth(p.y);
		li.setBackgroundColor(Color.WHITE);
		LayoutLayer lay = new LayoutLayer();
		lay.setSrcImageFile(file);
		lay.setImgHeight(p2.y);
		lay.setImgWidth(p2.x);
		lay.setImgCenterX(p.x >> 1);
		lay.setImgCenterY(p.y >> 1);
		li.addLayer(lay);

		int code = ip.processLayout(li);
		if (code == 0) {
			s = fl.getAbsolutePath();
		} else {
			String s1 = con.getString(R.string.warn_render_image_failed); 
			DialogBuilderKodak.showToast(null, con, 0, s1,
					300);
		}
		return s;
	}

	public interface _2GradeExecturListener{
		public void on1stGrade(int totalonStackSize, int totalRendered);
		public void on2dGrade(int totalRendered, int totalSent);
	}
	
	public void cancelPreExectur(){
		this.cancelPreExectur=true;
	}
	
	public void preExectur(final Context con,final _2GradeExecturListener ls) {

		Runnable run = new Runnable() {

			@Override
			public void run() {
				if (prin == null) {
					prin = getPrinterInfo(con, true, null);
					prin.save(con);
				}
				cancelPreExectur = false;
				if(mJobType==0){
					is305 = is305Printter();
					int sz = getOrdersSize();
					if (sz > 0) {
						for (int i = 0; i < sz; i++) {
							logs(con, "working on pre_ex " + cancelPreExectur);
							if (cancelPreExectur == false) {
								PrintOrder po = printStack.get(i);
								long sys_t = System.currentTimeMillis();
								pre_processing(con, po);
								Log.d("render consuming", (System.currentTimeMillis() - sys_t) + "");
								if(ls!=null)ls.on1stGrade(i+1, sz);
							} else {
								break;
							}
						}
					}
				}
			}
		};
		HW.post(run);
	}

	private void logs(Context con, String s) {
	}

	abstract class Responce {
		PrintProgressListener mls;
		int ID;
		public Responce(PrintProgressListener l,
				int id) {
			this.mls = l;
			this.ID = id;
		}
		public abstract Object handleResponce(InputStream in,
				PrintProgressListener listener);
	}
	
	public void createPrintOrder(final Context con){
		if (!this.PRINT_SAFTY_LOCK) {
			this.PRINT_SAFTY_LOCK = true;
			Runnable run = new Runnable() {

				@Override
				public void run() {
					postUrl = null;
					sendCount = 0;

					boolean b = _creatPrintJob(con);
					if (b == false) {
						PRINT_SAFTY_LOCK=false;
						return;
					}else{
						logs(con, "create job success");
					}
				}
			};
			HW.post(run);
			
		}		
	}


	public void sendPictures(final Context con){
		Runnable run = new Runnable() {
			@Override
			public void run() {
				logs(con, "began sending..."+postUrl);
				if (PRINT_SAFTY_LOCK) return;
				PRINT_SAFTY_LOCK=true;

				cancelPreExectur=false;

				if(postUrl!=null){
					Result res = disPatchOrders(con);
					if(res == Result.SUCCESS){
						res = finishAssetUpload(con);
					}
					if (mPrintProgressListener != null&&!mPrintProgressListener.cancel){
						mPrintProgressListener.actionResult(jobID, 3,
								res);}
				}else{
					if (mPrintProgressListener != null&&!mPrintProgressListener.cancel){
					mPrintProgressListener.actionResult(jobID, 3,
							Result.FAILURE_NOT_FIND_VPM);}
				}
				
				PRINT_SAFTY_LOCK=false;
			}
		};
		HW.post(run);
		
	}
	
	private void pre_processing(Context con, PrintOrder po) {
		if(po==null) return;
		if(cancelPreExectur) return;
		ImageProcessor ip = new ImageProcessor();
		
		logs(con, "working on pre_ex " + cancelPreExectur);
		if (po.isRawPic()){

			Point p;
			if (is305) {
				p = parse305(po.getPrintSizeType());
			} else if(isNoritsuConnected()){
				p = parseNoritsu(po.getPrintSizeType(), con);
			}else{
				p = parseSizeComm(po.getPrintSizeType(), con);
			}

			File fl = AssetsSaver.getInstance().creatTempFile(con, ".jpg");
			String newPath = fl.getAbsolutePath();
			String oldPath = po.path;
			int rscode;

			boolean fitModeFill = PrintOrder.TYPE_PRINTS != po.getType();
			// render mode: 0 fills the target area, 1 crops to it
			int fitMode = fitModeFill ? 0 : 1;
			
			if (po.typeSize == 2 && is305) {
				if(po.getCropRect()==null)
				ip.fillImage(oldPath, newPath, p.x, p.y, fitModeFill);
				else{
					BaseRect br = po.getCropRect();
					ip.kktImageRender(po.path4Render==null?oldPath:po.path4Render, newPath, br.left, br.top, br.getWidth(), br.getHeight(), p.x, p.y, fitMode);
				}
				po.setRequestSize(po.getPrintSizeType());
				po.setSize(3, false);
				p = parse305(po.getPrintSizeType());
				File fl2 = AssetsSaver.getInstance().creatTempFile(con, ".jpg");
				String _newPath = fl2.getAbsolutePath();
				
				List<String> templateIds = Arrays.asList(con.getResources().getStringArray(R.array.rendering_templateIds));
				if (templateIds.contains(po.getTemplateId())) {
					rscode = ip.placeImageToRegion(newPath, _newPath, p.x, p.y, con.getResources().getColor(R.color.bg_rendering_5r_collage));
				} else {
					rscode = ip.placeImageToRegion(newPath, _newPath, p.x, p.y);
				}
				newPath = _newPath;
				
			} else {
				if(po.getCropRect()==null)
					rscode = ip.fillImage(oldPath, newPath, p.x, p.y, fitModeFill);
				else{
					BaseRect br = po.getCropRect();
					rscode = ip.kktImageRender(po.path4Render==null?oldPath:po.path4Render, newPath, br.left, br.top, br.getWidth(), br.getHeight(), p.x, p.y, fitMode);
				}
			}
			
			if (rscode == 0) {
				
				po.proxecuetedPath = newPath;
				
			} else {
				String s = con.getString(R.string.warn_render_image_failed);
				showMessage(s);
			}
		}
	}
	private void pre_processing_CL(Context con, PrintOrder po) {
		logs(con, "working on pre_ex " + cancelPreExectur);
		if (cancelPreExectur == true)
			return;
			
		if (po.isRawPic()){
		
		Point p;
		if (is305) {
			p = parse305(po.getPrintSizeType());
		} else {
			p = parseSizeComm(po.getPrintSizeType(), con);
		}

		File fl = AssetsSaver.getInstance().creatTempFile(con, ".jpg");
		String newPath = fl.getAbsolutePath();
		String oldPath = po.path;
		int rscode;

		boolean fitModeFill = mJobType != 0;

		CLJPEGlib clc = new CLJPEGlib();
		
		if (po.typeSize == 2 && is305) {
			Point pxx = parse305(this.get6RString());
			rscode = clc.processImage57(oldPath, newPath, p.x, p.y, pxx.x, pxx.y);
		} else
			rscode = clc.processImage(oldPath, newPath, p.x, p.y, fitModeFill);

		if (rscode == 0) {
			
			po.proxecuetedPath = newPath;
			
		} else {
			String s = con.getString(R.string.warn_render_image_failed);
			showMessage(s);
		}
		}
	}

	private void showMessage(String s) {
		if (mPrintProgressListener != null) {
			mPrintProgressListener.actionResult(s,
					-1, Result.MESSAGE);
		}
	}

	public void setDoRender(boolean b) {
		doRender = b;
	}
	
	public PrintHubInfo getPrintHubInfo() {
		return this.print_hub_info;
	}

	public int mJobType;

	boolean isNoritsuSupport3RWrapper;
	public boolean isNoritsuConnected(){
		if(prin==null || prin.model==null){
			return false;
		}else{ return (prin.model.toLowerCase(Locale.getDefault()).contains("noritsu")); }
	}
	
	public boolean isNoritsuSupport3R(){
		boolean rel = false;
		boolean isContains35 = false;
		if(prin!=null&&prin.getSurportSize()!=null){
			for(String str:prin.getSurportSize()){
				if(str.equals(this.get3RString())){
					isContains35 = true;
					break;
				}
			}
			if(prin!=null&&prin.model!=null&&prin.model.contains("Noritsu")&&isContains35)
				rel = true;
		}
		return rel;
	}
	
	public boolean isNoritsuSupport3RWrapper(){
		return isNoritsuSupport3RWrapper && mJobType == 0 ;
	}

	public boolean saveNoritsuSupport3RWrapper(boolean isSupported){
		return isNoritsuSupport3RWrapper=isSupported;
	}
	
	public boolean isNoritsuSupport3RWrapper(PrintOrder o){
		return isNoritsuSupport3RWrapper&&PrintOrder.TYPE_PRINTS==o.getType() ;
	}
	
	public boolean validateAllPrintSize(Context con){
		PrintHubWrapper phw = PrintHubWrapper.getInstance();
		boolean rel;
		int num = printStack.size();
		for(int i=0;i<num;i++){
			PrintOrder po = printStack.get(i);
			rel = phw.isPrinterSupportSize(po.getSize(), con);
			if(!rel)return false;
			
		}
		return true;
	}

	public String get3RString(){
		return "3.5x5";
	}
	
	public String getReverse3RString(){
		return "5x3.5";
	}

	
	public String get4RString(){
		return "4x6";
	}
	
	public String getReverse4RString(){
		return "6x4";
	}
	
	public String get5RString(){
		return "5x7";
	}
	
	public String getReverse5RString(){
		return "7x5";
	}
	
	public String get6RString(){
		return "6x8";
	}
	
	public String getReverse6RString(){
		return "8x6";
	}
	
	
	public String get8RString(){
		return "8x10";
	}
	
	public String getReverse8RString(){
		return "10x8";
	}
	
	
	public void saveOrders(){
		if(printStack==null||printStack.size()==0){
			return ; 
		}
		if(printStackTempStore==null) printStackTempStore = new Stack<PrintOrder>();
		printStackTempStore.clear();
		for(int i=0;i<printStack.size();i++){
			PrintOrder po = getOrderAt(i);
			printStackTempStore.add(po);
		}

	}
	
	public void restoreOrders(){
		if(printStackTempStore==null||printStackTempStore.size()==0){
			return ; 
		}
		for(int i=0;i<printStackTempStore.size();i++){
			PrintOrder po = printStackTempStore.get(i);
			printStack.add(po);
		}
		printStackTempStore.clear();
	}

	public void addOrderToCart(PrintOrder po) {
		if(!printStackTempStore.contains(po))printStackTempStore.add(po);
	}
	

	public void clearShoppingCart() {
		if(printStackTempStore!=null)printStackTempStore.clear();
	}
	
	public int getOrderCountInCart(){
		return printStackTempStore.size();
	}
	
	public String getPrintsSummary(Context context) {
		int count = getOrdersSize();
		String s = null;
		if (count > 0) {
			Map<String, Integer> rel = new HashMap<String, Integer>();
			rel.put(this.get3RString(), 0);
			rel.put(this.get4RString(), 0);
			rel.put(this.get5RString(), 0);
			rel.put(this.get6RString(), 0);

			for (int i = 0; i < count; i++) {
				PrintOrder po = getOrderAt(i);
				if (po.requestSize != null) {
					if (po.requestSize.equals(this.get4RString())) {
						calcOrderByPrintSize(rel, this.get4RString(), po.getAmount());
					} else if (po.requestSize.equals(this.get5RString())) {
						calcOrderByPrintSize(rel, this.get5RString(), po.getAmount());
					} else if (po.requestSize.equals(this.get6RString())) {
						calcOrderByPrintSize(rel, this.get6RString(), po.getAmount());
					}else if (po.requestSize.equals(this.get3RString())) {
						calcOrderByPrintSize(rel, this.get3RString(), po.getAmount());
					}
				}
			}
			
			s = String.valueOf(rel.get(this.get3RString()))+","+String.valueOf(rel.get(this.get3RString()))+"@" +
			String.valueOf(rel.get(this.get4RString()))+","+String.valueOf(rel.get(this.get4RString()))+"@"+
					String.valueOf(rel.get(this.get5RString()))+","+String.valueOf(rel.get(this.get5RString()))+"@"+
					String.valueOf(rel.get(this.get6RString()))+","+String.valueOf(rel.get(this.get6RString()));
		}
		return s;
	}
	
	private void calcOrderByPrintSize(Map<String, Integer> rel, String size,int increment) {
		if (rel.containsKey(size)) {
			int value = rel.get(size);
			rel.put(size, value + increment);
		} else {
			rel.put(size, 1);
		}
	}
	
	public Point getPrinterSupportResolution(String size){
		Point rel = null;
		
		if(this.prin==null){
			rel = printerDefaultResolution(size);
		}else if(isNoritsuConnected()){
			rel = printerDefaultResolution(size);
		}else{
			rel = prin.getSupportedResolution(size);
			if(rel==null)
				rel=printerDefaultResolution(size);
		}
		return rel;
	}
		
	public Point printerDefaultResolution(String size){
		if(this.get3RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1250,875):
					new Point(1500,1050);
		}else if(this.get4RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1500,1000):
					is305Printter()?new Point(1864,1218): new Point(1800,1200);
		}else if(this.get5RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1750,1250):
					is305Printter()?new Point(2100,1500):new Point(2100,1500);
		}else if(this.get6RString().equals(size)){
			return isNoritsuConnected()?
					new Point(2000,1500):
					is305Printter()?new Point(2422,1864):new Point(2400,1800);
		}else if(this.getReverse3RString().equals(size)){
			return isNoritsuConnected()?
					new Point(875,1250):new Point(1050,1500);
		}else if(this.getReverse4RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1000,1500):new Point(1200,1800);
		}else if(this.getReverse5RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1250,1750):new Point(1500,2100);
		}else if(this.getReverse6RString().equals(size)){
			return isNoritsuConnected()?
					new Point(1500,2000): new Point(1800,2400);
		}
		return null;
	}
	


	public void resetRegisterCode(Context con,
			boolean isOnCurrent, PrintProgressListener mls, String newCode) {
		final PrintProgressListener mPrintProgressListener = getMPrintProgressListener(mls);
		String ip = SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		
		String clientId = getClientId(con);
		Responce rs = new Responce(mPrintProgressListener,
				30) {

			@Override
			public Object handleResponce(InputStream in, PrintProgressListener listener) {
				JsonReader reader=null;
				String status=null;
				String msg = null;
				do {
					try {
						reader = new JsonReader(new InputStreamReader(
								in, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						break;
					}
					try {
						reader.beginObject();
						while (reader.hasNext()) {
							String name = reader.nextName();
							if (name.equals("status")) {
								status = reader.nextString();
							} else if (name.equals("message")) {
								msg = reader.nextString();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Throwable t) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						throw t;
					}

				} while (false);

				if (reader!= null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(status!=null && status.equals("success")){
					handleResults(listener, msg, ID,
							Result.SUCCESS);
				}else{
					handleResults(listener, msg, ID,
							Result.FAILURE_UNKNOWN);
				}
				return status;
			}

		};

		commitURLEvent(ip+"resetregistercode?" + clientId+"&newCode="+newCode, isOnCurrent, rs);

	
	}

	
}
