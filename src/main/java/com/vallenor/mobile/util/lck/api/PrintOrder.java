/*
 * PrintOrder holds one photo's print settings (size, surface, fill mode, copies, order type,
 * template) and uploads its processed image to a server by HTTP POST. Size, surface and fill mode
 * are int codes, and -1 means unset. When building the query string, getUpLoadUrl uses the
 * caller's defaults in place of any unset code. Size codes turn into strings supplied by the
 * PrintOrderWrapper singleton. Changing the size clears proxecuetedPath, and upLoad returns
 * FAILURE_FILE_NOT_EXIST until that path is set again.
 */
package com.vallenor.mobile.util.lck.api;

import android.graphics.Point;
import android.util.Log;

import com.vallenor.mobile.util.images.BaseRect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class PrintOrder {
	/**
	 * Size codes 1 to 4 are turned into size strings by parsetypeSize and getPrintSizeType; the
	 * surface and fill-mode codes below reuse the values 1 and 2 in separate fields.
	 */
	public static final int TYPE46 = 1;
	public static final int TYPE57 = 2;
	public static final int TYPE68 = 3;
	public static final int TYPE35 = 4;
	public static final int TYPE_SMT = 1;
	public static final int TYPE_ROUGH = 2;
	public static final int MODE_FILL = 1;
	public static final int MODE_FIT = 2;
	/**
	 * Order categories compared against the type field; type starts at 0, equal to TYPE_PRINTS, so
	 * getUpLoadUrl sends no type parameter for plain prints.
	 */
	public static int TYPE_PRINTS, TYPE_IDPHOTO, TYPE_PICTURECARD, TYPE_COLLAGE, TYPE_CUSTOM;
	static {
		TYPE_PRINTS = 0; TYPE_IDPHOTO = 1; TYPE_PICTURECARD=2; TYPE_COLLAGE=3; TYPE_CUSTOM=4;
	}
	int amount;
	public String path; //full path
	public String removedPath;
	public String path4Render;
	public long assetId;
	public int photoWidth, photoHeight, indexInGallery;
	/**
	 * Only typeSurface and fillMode start at -1; typeSize starts at 0, so after the no-arg
	 * constructor parsetypeSize sees 0 rather than -1, ignores its default and returns the 4R
	 * string.
	 */
	int typeSize, typeSurface = -1, fillMode = -1; //the size type and the surface 
	public boolean  deleted, isSet = false;
	public PrintProgressListener mPrintProgressListener; //for the callback progress  bar of upload pic
	public String proxecuetedPath; //full path after Proxecute 
	public boolean sent;
	public String status;
	public boolean isCanceled; //stops the upload loop
	String requestSize ;
	private BaseRect cropRect;
	private TextData textdata;
    private int type;
    private String templateId;
    /**
     * The 36-character UUID text has hyphens at indexes 8, 13, 18 and 23; the five substrings skip
     * exactly those, giving 32 hex characters.
     */
    private static String getUUID(){      
        UUID uuid = UUID.randomUUID();  
        String uuidText = uuid.toString();  
        uuidText = uuidText.substring(0,8)+uuidText.substring(9,13)+uuidText.substring(14,18)+uuidText.substring(19,23)+uuidText.substring(24);  
        return uuidText;  
    }  
    public String Id;

	public PrintOrder() {
			Id = getUUID();
	}
	
	public PrintOrder(String pth){
		// typeSize starts at 0, so setSize(-1) counts as a change and sets requestSize to
		// getPrintSizeType(), which is the empty string for -1; upLoad then sends an empty
		// requestSize value.
		this.setSize(-1);
		this.setSurface(-1);
		path = pth;
		amount = 1;
		Id = getUUID();
	}
	public PrintOrder(String pth, int num, int surface){
		this.setSize(num);
		this.setSurface(surface);
		path = pth;
		amount = 1;
		Id = getUUID();
	}
	public int getPrice() {
		return 6;
	}
	public void setPath(String pth){
		path = pth;
	}
	public void setSurface(int surface){
		this.typeSurface = surface;
	}
	public void setSize(int sz){
		this.setSize(sz,true);
	}
	/**
	 * Returning early on an unchanged size keeps proxecuetedPath; any real change nulls it, so
	 * isRawPic turns true and upLoad fails until a new processed path is assigned.
	 */
	public void setSize(int sz,boolean isSetSizeString){
		if (sz == this.typeSize)
			return;
		this.typeSize = sz;
		proxecuetedPath = null;
		if(isSetSizeString)
			setRequestSize(getPrintSizeType());
	}

	public void setAmount(int amo){
		amount = amo;
	}
	@Override
	public boolean equals(Object obj) {
		// Equality rests on path alone; the cast throws ClassCastException for non-PrintOrder
		// arguments, and a null path on the argument throws NullPointerException.
		if (obj == null)
			return false;
		PrintOrder pn = (PrintOrder)obj;
		if(pn.path.equals(this.path))
		return true;
		else
			return false;
	}
	
	/**
	 * Copies size, surface and amount only; fill mode, type and paths stay as they were, and the
	 * size copy goes through setSize, so requestSize is recomputed.
	 */
	public void setPrintOrder(PrintOrder pn){
		this.setSize(pn.typeSize);
		this.setSurface(pn.typeSurface);
		this.setAmount(pn.amount);
	}

	final String KEY_FILE_LENGTH = "fileLength";
	public Result upLoad(String postUrl,  int index, int totalNumber, int defaultType, int defaultSurface, int defaultFillMode) {
		if(proxecuetedPath == null){
			return Result.FAILURE_FILE_NOT_EXIST;
		}
		File uploadFile = new File(proxecuetedPath);
		if(uploadFile == null || !uploadFile.exists()){
			Log.e("printorder:","upload : file not there");
			return Result.FAILURE_FILE_NOT_EXIST;
		}
			try {
				String murl = getUpLoadUrl(postUrl, index, defaultType, defaultSurface, defaultFillMode);
				URL url = new URL(murl);
				Log.e("printOrder:",murl);
				int bufferSize = 4096; 
				HttpURLConnection htpc = null;
				int flLen = -1;
				try { 
					htpc = (HttpURLConnection)url.openConnection();  
					htpc.setDoOutput(true);  
					htpc.setDoInput(true);  
					htpc.setRequestMethod("POST");  
					htpc.setUseCaches(false);    
					htpc.setConnectTimeout(6000);
					// The declared fixed length comes from the file length narrowed to int, and
					// the body must match it exactly.
					flLen = (int)uploadFile.length();
					htpc.setFixedLengthStreamingMode(flLen);
					OutputStream outputStream = htpc.getOutputStream();
					FileInputStream fin = new FileInputStream(uploadFile);
					byte[] b = new byte[bufferSize];
					int n;
					int sum = 0;
					while((n = fin.read(b)) != -1){
						// Cancellation is checked before each chunk, so a chunk already read but
						// not yet written is dropped.
						if(isCanceled)break;
						// Progress is reported before the write, so sum counts bytes already sent;
						// the call after the loop reports flLen of flLen.
						if (mPrintProgressListener != null)
							mPrintProgressListener.onFinishedOnePrint(totalNumber, index, flLen, sum);
						outputStream.write(b, 0, n);
						sum +=n;
					}
					Log.e("PRINT ORDER:","UPLOADING END...");
					if (mPrintProgressListener != null)
						mPrintProgressListener.onFinishedOnePrint(totalNumber, index, flLen, flLen);
					outputStream.flush();
					fin.close();
					// getInputStream sends the request and waits for the reply; HttpURLConnection
					// throws IOException on error statuses, which become FAILURE_IO_EXCEPTION, and
					// any other reply yields SUCCESS.
					htpc.getInputStream();
					htpc.getResponseCode();
					outputStream.close();
				} catch (IOException e1) { 
					e1.printStackTrace();
					return Result.FAILURE_IO_EXCEPTION;
				} finally {
					if(htpc!= null)
					htpc.disconnect();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return Result.FAILURE_URL_WRONG;
			}
			return Result.SUCCESS;
		
	}
	private String getUpLoadUrl(String postUrl, int index,
 int defalutTypeSize, int defaultSurface, int defaultFillMode) {
		// For example, with amount 2, typeSize TYPE57, fillMode -1 and defaultFillMode MODE_FIT,
		// this gives postUrl&copies=2&size=<5R>&fitMode=fit&requestSize=<5R>&fileLength=N. Because
		// '&' is appended directly, postUrl is expected to carry a query already.
		StringBuilder sb= new StringBuilder();
		sb.append(postUrl);
		sb.append('&');
		sb.append("copies="+amount+"&");
		sb.append("size="+parsetypeSize(defalutTypeSize)+"&");
		sb.append("fitMode="+parseFillMode(defaultFillMode)+"&");
		if (requestSize != null)
		sb.append("requestSize="+requestSize+"&");
		if (type != 0)
			sb.append("type="+getType()+"&");
		if (getTemplateId() != null)
			sb.append("templateId="+getTemplateId()+"&");
		int tp = getType();
		// paperType is sent only for ID photos; other types never send the surface.
		if (tp ==TYPE_IDPHOTO)
			sb.append("paperType="+parseSurface(defaultSurface)+"&");
		File fl = new File(proxecuetedPath);
		sb.append(KEY_FILE_LENGTH+"="+fl.length());
		return sb.toString();
	}
	/**
	 * The order's own typeSize wins unless it is -1; any unknown code, such as 0, falls to the 4R
	 * string.
	 */
	public String parsetypeSize(int defalt){
		int id = defalt;
		if (typeSize != -1)
			id = typeSize;
		switch (id) {
		case TYPE46:
			return PrintOrderWrapper.getInstance().get4RString();
		case TYPE57:
			return PrintOrderWrapper.getInstance().get5RString();
		case TYPE68:
			return PrintOrderWrapper.getInstance().get6RString();
		case TYPE35:
			return PrintOrderWrapper.getInstance().get3RString();
		default:
			return PrintOrderWrapper.getInstance().get4RString();
		}
	}
	private String parseFillMode(int defalt){
		int id = defalt;
		if (fillMode != -1)
			id = fillMode;
		switch (id) {
		case MODE_FIT:
			return "fit";
		case MODE_FILL:
		default:
			return "fill";
		}
	}
	private String parseSurface(int defalt){
		int id = defalt;
		if (typeSurface != -1)
			id = typeSurface;
		switch (id) {
		case TYPE_SMT:
			return "gloss";
		case TYPE_ROUGH:
		default :
			return "matte";
		}
	}
	public void setFillMode(int md){
		this.fillMode = md;
	}
	public int getAmount(){
		return amount;
	}

	public int getSize() {
		return typeSize;
	}

	public int getSurface() { 
		return typeSurface;
	}
	@Override
	public String toString() {
		return "PrintOrder [typeSize=" + typeSize + ", typeSurface="
				+ typeSurface + ", fillMode=" + fillMode + ", sent=" + sent
				+ ", amount=" + amount + ", path=" + path + "]";
	}
	public Point getLowestResolution(){
		// typeSize is passed as its own default, so an unset -1 also resolves to the 4R string.
		return PrintOrderWrapper.getInstance().parseSize(parsetypeSize(typeSize));
	}
	public void setSize(String type) {
		// Any string other than the 5R, 6R or 3R text, and null as well, gives TYPE46.
		if (type != null){
			if (type.equals(PrintOrderWrapper.getInstance().get5RString()))
				setSize(TYPE57);
			else if (type.equals(PrintOrderWrapper.getInstance().get6RString()))
				setSize(TYPE68);
			else if (type.equals(PrintOrderWrapper.getInstance().get3RString()))
				setSize(TYPE35);
			else
				setSize(TYPE46);
		}
		else{
			setSize(TYPE46);
		}
	}
	public void setSurface(String sfc){
		// Only the exact text "gloss" gives TYPE_SMT; null or any other value gives matte.
		if(sfc != null && sfc.equals("gloss"))
			setSurface(TYPE_SMT);
		else
			setSurface(TYPE_ROUGH);
	}
	
	public void setFillMode(String modeString){
		if(modeString != null && modeString.equals("fit"))
			setFillMode(MODE_FIT);
		else
			setFillMode(MODE_FILL);
	}
	public void setStatus(String sts){
		status = sts;
	}
	/**
	 * Unlike parsetypeSize, an unset or unknown code returns the empty string here instead of a
	 * default size.
	 */
	public String getPrintSizeType(){
		String type = "";
		switch (typeSize) {
		case TYPE46:
			type = PrintOrderWrapper.getInstance().get4RString();
			break;
		case TYPE57:
			type = PrintOrderWrapper.getInstance().get5RString();
			break;
		case TYPE68:
			type = PrintOrderWrapper.getInstance().get6RString();
			break;
		case TYPE35:
			type = PrintOrderWrapper.getInstance().get3RString();
			break;
		default:
			break;
		}
		return type;
	}
	/**
	 * A null processed path marks the order as still unprocessed, which is also the state in which
	 * upLoad refuses to run.
	 */
	public boolean isRawPic() {
		return proxecuetedPath == null;
	}
	public void setRequestSize(String s){
		this.requestSize = s;
	}
	public BaseRect getCropRect() {
		return cropRect;
	}
	public void setCropRect(BaseRect cropRect) {
		this.cropRect = cropRect;
	}
	public TextData getTextdata() {
		return textdata;
	}
	public void setTextdata(TextData textdata) {
		this.textdata = textdata;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
}
