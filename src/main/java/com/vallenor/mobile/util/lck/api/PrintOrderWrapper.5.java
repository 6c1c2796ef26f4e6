package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.vallenor.mobile.util.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrintOrderWrapper {

	abstract class Responce{
		PrintProgressListener mls;
		int ID;
		public Responce(PrintProgressListener l,int id){
			mls=l;
			ID=id;
		}
		public abstract Object handleResponce(InputStream in, PrintProgressListener listener);
	
	}
	boolean isTrue(String s){
		return "true".equals(s);
	}
	private String username;
	int size=4;
	PrinterInfo prin;

	public void isClientRegestered(final Context con,final boolean isOnCurrent,PrintProgressListener mls){
		PrintProgressListener mPL=getMPrintProgressListener(mls);
		String ip=SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		final String clientId=getClientId(con);
		Responce rs = new Responce(mPL,13) {
			public Object handleResponce(final InputStream in, PrintProgressListener listener) {
				String sts = null;
					JsonReader reader = null ;
					try {
						reader = new JsonReader( new InputStreamReader( in, "UTF-8"));
						try{
						reader.beginObject();
							while( reader.hasNext() ) {
								String cn = reader.nextName();
								if(cn.equals("status")) {
									sts=reader.nextString();
								}
								else {
									reader.skipValue();
								}
							}
							reader.endObject();
					    }catch (IOException e){
					    	e.printStackTrace();
					    }
					}catch(UnsupportedEncodingException  e){
						e.printStackTrace();
					}finally{
				    	if(reader != null)
							try {
								reader.close();
							}catch (IOException e) {
								e.printStackTrace();
							}						
				    }
				if("success".equals(sts)) {
					handleResults(this.mls, "true", 13, Result.SUCCESS);
					PrintHubWrapper.getInstance().setRegistered2PH(true);
					return "true";
				}else {
					handleResults(this.mls, "false", 13, Result.SUCCESS);
					PrintHubWrapper.getInstance().setRegistered2PH(false);
					return "false";
				}
			}
		};
		commitURLEvent(ip+"getregisterinfo?"+clientId, isOnCurrent, rs);	
	}
	public void regetserClient(final Context con,final boolean isOnCurrent,PrintProgressListener mls,String regesterCode){
		PrintProgressListener mPL=getMPrintProgressListener(mls);
		String ip=SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		final String clientId=getClientId(con);
		Responce rs = new Responce(mPL,14){
			public Object handleResponce(InputStream in, PrintProgressListener listener) {
				String sts = null;
				JsonReader reader = null ;
				try {
					reader = new JsonReader( new InputStreamReader( in, "UTF-8"));
					try{
					reader.beginObject();
						while( reader.hasNext() ) {
							String cn = reader.nextName();
							if(cn.equals("status")) {
								sts=reader.nextString();
							}else if(cn.equals("message")) {
								// the message is consumed but not used
								reader.nextString();
							}
							else {
								reader.skipValue();
							}
						}
						reader.endObject();
				    }catch (IOException e){
				    	e.printStackTrace();
				    }
				}catch(UnsupportedEncodingException  e){
					e.printStackTrace();
				}finally{		
				   	if(reader != null)
						try {
							reader.close();
						}catch (IOException e) {
							e.printStackTrace();
						}			
			    }
				if("success".equals(sts)) {
					handleResults(this.mls, sts, 14, Result.SUCCESS);
					PrintHubWrapper.getInstance().setRegistered2PH(true);
				}else{
					handleResults(this.mls, sts, 14, Result.FAILURE_UNKNOWN);
				}
				return sts;
			}
		};
		commitURLEvent(ip+"register?"+clientId+"&registerCode="+regesterCode, isOnCurrent, rs);	
	}
	private String[] getStringArray(JsonReader reader,String key) throws IOException{
		LinkedList<String> list = new LinkedList<String>();
		reader.beginArray();
		while(reader.hasNext()){
			reader.beginObject();
			while(reader.hasNext()){
				String cn = reader.nextName();
				if(cn.equals(key)){
					list.add(reader.nextString());
				}
				else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		String[] ret = new String[list.size()];
		int id=0;
		for(String s:list){
			ret[id++]=s;
		}
		reader.endArray();
		return ret;
	}
	private Map<String, String> getMapArray(JsonReader reader, String key, String value) throws IOException {
		Map<String, String> list = new HashMap<String, String>();
		String size = null, pixelsize = null;
		reader.beginArray();
		while(reader.hasNext()){
			size = null;
			pixelsize = null;
			reader.beginObject();
			while(reader.hasNext()){
				String cn = reader.nextName();
				if(cn.equals(key)){
					size = reader.nextString();
				}else if(cn.equals(value)){
					try{
						pixelsize = reader.nextString();
					}catch(Exception ex){
						Log.e("JSONREADER",ex.getMessage());
						if(ex.getMessage().contains("NULL")){
							reader.nextNull();
						}
					}
				}
				else {
					reader.skipValue();
				}
			}
			if(size != null && pixelsize != null){
				list.put(size, pixelsize);
			}else if(size != null){
				list.put(size, pixelsize);
			}
			reader.endObject();
		}
		reader.endArray();
		return list;
	}
	private NoritsuPaperMagazineInfo[] getNoritPaperMagazine(JsonReader reader) throws IOException{
		List<NoritsuPaperMagazineInfo> list = new ArrayList<NoritsuPaperMagazineInfo>();
		reader.beginArray();
		while(reader.hasNext()){
			reader.beginObject();
			NoritsuPaperMagazineInfo _pmInfo = new NoritsuPaperMagazineInfo();
			while(reader.hasNext()){
				String cn = reader.nextName();
				if(cn.equals("type")){
					_pmInfo.set_type(reader.nextInt());
				}else if(cn.equals("width")){
					_pmInfo.set_width(reader.nextInt());
				}else if(cn.equals("length")){
					_pmInfo.set_length(reader.nextInt());
				}else if(cn.equals("surface")){
					_pmInfo.set_surface(reader.nextInt());
				}
				else if(cn.equals("fit")){
					_pmInfo.set_fit(reader.nextInt());
				}
				else {
					reader.skipValue();
				}
			}
			reader.endObject();
			list.add(_pmInfo);
		}
		reader.endArray();
		NoritsuPaperMagazineInfo[] ret = new NoritsuPaperMagazineInfo[list.size()];
		int id=0;
		for(NoritsuPaperMagazineInfo s:list){
			ret[id++]=s;
		}
		
		return ret;
	}
	public PrinterInfo getPrinterInfo(final Context con,boolean isOnCurrent,PrintProgressListener mls){
		PrintProgressListener mPL=getMPrintProgressListener(mls);
		String ip=SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip);
		final String clientId=getClientId(con);
		Responce rs = new Responce(mPL,15){
			public Object handleResponce(InputStream in, PrintProgressListener listener) {
				String sts = null;
				final PrinterInfo pin=new PrinterInfo();
				String[] supportSize = null;
				JsonReader reader = null ;
				try {
					String response = null;
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					StringBuilder sb = new StringBuilder();
					String line = null;
					try {
						while ((line = br.readLine()) != null) {
						    sb.append(line + "\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}finally {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					response = sb.toString();
					// the response holds printer credentials, so only its size is logged
					Log.e("API RESPONSE", "received " + response.length() + " chars");
					InputStream inStream = new ByteArrayInputStream(response.getBytes());
					reader = new JsonReader( new InputStreamReader( inStream , "UTF-8"));
					try{
						reader.beginObject();
						try{
							while( reader.hasNext() ) {
								String cn = reader.nextName();
		
								if(cn.equals("status")) {
									sts=reader.nextString();
								}else if(cn.equals("model")) {
									pin.model=reader.nextString();
								}
								else if(cn.equals("serialNum")) {
									pin.seriaNumber=reader.nextString();
								}
								else if(cn.equals("firmwareVersion")) {
									pin.firmwareVersion=reader.nextString();
								}
								else if(cn.equals("driverVersion")) {
									pin.driverVersion=reader.nextString();
								}
								else if(cn.equals("iccProfile")) {
									pin.color=reader.nextString();
								}
								else if(cn.equals("sharedFolder")) {
									pin.sharedFolder=URLDecoder.decode(reader.nextString(),"UTF-8");
								}
								else if(cn.equals("domainName")) {
									pin.domainName=reader.nextString();
								}
								else if(cn.equals("username")) {
									pin.username=URLDecoder.decode(reader.nextString(),"UTF-8");
								}
								else if(cn.equals("password")) {
									pin.password=URLDecoder.decode(reader.nextString(),"UTF-8");
								}
								else if(cn.equals("ipaddress")) {
									pin.ipaddress=reader.nextString();
								}
								else if(cn.equals("netmask")) {
									pin.netmask=reader.nextString();
								}
								else if(cn.equals("gateway")) {
									pin.gateway=reader.nextString();
								}
								else if(cn.equals("cmsFlag")) {
									pin.cmsFlag=reader.nextInt();
								}
								else if(cn.equals("backPrint1")) {
									pin.backPrint1=reader.nextString();
								}
								else if(cn.equals("backPrint2")) {
									pin.backPrint2=reader.nextString();
								}
								else if(cn.equals("deleteImage")) {
									pin.deleteImage=reader.nextString();
								}
								else if(cn.equals("priority")) {
									pin.priority=reader.nextInt();
								}
								else if(cn.equals("autoCorrect")) {
									pin.autoCorrect=reader.nextInt();
								}
								else if(cn.equals("supportSizes")) {
									pin.surpportSizePixelsize = getMapArray(reader,"size","pixelsize");
									String[] arr = new String[pin.surpportSizePixelsize.keySet().size()];
									Set<String> ketSet = pin.surpportSizePixelsize.keySet();
									int count = 0 ;
									for(String s : ketSet){
										arr[count++] = s;
									}
									supportSize = arr;
								}else if(cn.equals("supportPaper")) {
									pin.paperType=getStringArray(reader,"type");
								}else if(cn.equals("supportQuality")) {
									pin.paperQuanlity=getStringArray(reader,"quality");
								}else if(cn.equals("stateCode")) {
									pin.setStateCode(reader.nextInt());
								}else if(cn.equals("paperMagazine")){
									pin.setNoritsuPaperMagazineInfo(getNoritPaperMagazine(reader));
								}
								else {
									reader.skipValue();
								}
							}
						}catch(Exception e){
							// parsing stops at the first bad field; what was read so far is kept
						}
						reader.endObject();
				    }catch (IOException e) {
				    	e.printStackTrace();
				    }
				}catch(UnsupportedEncodingException  e){
					e.printStackTrace();
				}finally{
				    if(reader != null)
						try {
							reader.close();
						}catch (IOException e){
							e.printStackTrace();
						}					
			    }
				if("success".equals(sts)) {
					setPrinterInfo(con, pin);
					prin.setSurportSize(supportSize);
					handleResults(this.mls, pin, 15, Result.SUCCESS);
					return pin;
				}else {
					handleResults(this.mls, null, 15, Result.FAILURE_UNKNOWN);
					return null;
				}

			}
		};
		Object ob=commitURLEvent(ip+"getprinterinfo?"+clientId, isOnCurrent, rs);
		if(ob==null)return null;
		return (PrinterInfo)ob;
		
	}
}
