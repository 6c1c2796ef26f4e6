/*
 * Copies bundled layout templates and their image resources from app assets into a folder named
 * after the app version on external storage, and records parsed layouts in a database through
 * DBUtil. ini must run first: it stores the context and version name, fills the job lists (asset
 * resources to copy, asset XML layouts to parse, saved custom templates to parse again, custom
 * resources kept in an older version folder) and returns the job count. startCopying then runs
 * those jobs on a background thread and reports through CopyProgress. startParseAndCopy imports
 * user template folders on another thread, obeying pause and stop flags that UpdateProgress also
 * polls, and saves the imported template list and resource names as text files (tmpt, tmptr).
 */
package com.vallenor.mobile.util.lck.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.vallenor.mobile.util.image.tool.DBUtil;
import com.vallenor.mobile.util.lck.layout.LayoutUtil;
import com.vallenor.mobile.util.lck.layout.TempLates;
import com.vallenor.mobile.util.lck.layout.bean.Layer;
import com.vallenor.mobile.util.lck.layout.bean.Layers;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AssetsSaver {
	/**
	 * Group ids stored with layouts in the database, which getFolder also accepts; the PATH_
	 * values are keys for getFilePath only.
	 */
	public final static int FODLER_IDS=1;
	public final static int FOLDER_CARDS=2;
	public final static int FOLDER_GALLAGE=3;
	public final static int PATH_QR_WIFI=4;
	public final static int Path_QR_DOWN_ANDROID=5;
	public final static int Path_QR_DOWN_APP=6;
	public final static int FOLDER_CUSTOMIZE=7;
	
	/**
	 * FOLDER_RES selects the version resource folder in getFolder. The CHAR_ values are the
	 * numeric layout types that parseAndStore maps to group ids, and CHAR_CUSTOMIZE marks imported
	 * custom templates.
	 */
	public final static int FOLDER_RES=0;
	public final static int CHAR_IDS=4;
	public final static int CHAR_CARDS=1;
	public final static int CHAR_GALLAGE=2;
	public final static int CHAR_CUSTOMIZE=8;
	/**
	 * Root of all saved layout data; res/<versionName>/ below it holds the resources of the
	 * running app version.
	 */
	private static String mParentFolder = Environment.getExternalStorageDirectory().toString() + "/kkt/.layout/";
	private Context mContext;
	/**
	 * Single instance, created lazily by getInstance.
	 */
	static AssetsSaver asd;
	/**
	 * Pairs of asset path and destination file for resources not yet on disk; ini fills it and
	 * startCopying empties it.
	 */
	List<Pair<String,String>> jobList=new LinkedList<Pair<String,String>>();
	/**
	 * Asset XML file names that have no database entry yet.
	 */
	List<String> parseLayoutJobs;
	/**
	 * Lines read from tmpt in the form "id-fileName", which startCopying parses again into the
	 * customize group.
	 */
	List<String> parseJobs;
	/**
	 * Resource file names read from an older version folder's tmptr, to be carried over to the
	 * current folder.
	 */
	List<String> custResJobs;
	/**
	 * Version name followed by "/", or empty when the package lookup fails; it is the last part of
	 * the resource folder path.
	 */
	String versionCode;
	public String localTmptPath;
	public String localTmptvPath;
	private String localTmptRess;
	/**
	 * Set by the pause, stop and continue methods on the caller's thread and polled by the import
	 * thread and UpdateProgress; writes to isStop go through the obj lock.
	 */
	private boolean isPause = false;
	private Object obj = new Object();
	private boolean isStop=false;

	private AssetsSaver() {
		
	}
	
	/**
	 * Returns the number of pending jobs, the same sum that startCopying recomputes as its
	 * progress maximum. Calling it again appends to the existing lists.
	 */
	public int ini(Context con){
		mContext=con;
		versionCode=getversionCode(con);
		if(parseLayoutJobs==null){
			parseLayoutJobs=new ArrayList<String>();
		}
		if(parseJobs==null){
			parseJobs=new ArrayList<String>();
		}
		// These paths need versionCode from above. getDBlocalFilePath also creates the folder, and
		// when that fails it returns "", which leaves bare relative names such as "tmpt".
		localTmptPath=getDBlocalFilePath()+"tmpt";
		localTmptvPath=getDBlocalFilePath()+"tmptv";
		localTmptRess = getDBlocalFilePath() + "tmptr";
		if(custResJobs==null){
			custResJobs=new ArrayList<String>();
		}
		// Needs versionCode set. It copies tmpt and tmptv from an older version folder into the
		// current one so that getLocalTemplates below can read them.
		readLocalCustRess(con);
		String apo="layout";
		String[] s;
		try {
			s = con.getAssets().list(apo);
			
		} catch (IOException e) {
			e.printStackTrace();
			s=null;
		}
		if(s==null||s.length==0){
			return 0;			
		}
		String fil;
		for(String a: s){
			if(a!=null){
				// getDest returns null for every .xml name and for a resource already present, so
				// a non-null result means a copy is due; e.g. an absent "bg.png" gives the pair
				// ("layout/bg.png", resource folder + "bg.png").
				fil=getDest(a);
				if(fil!=null &&!(new File(fil).exists())){//resources
					jobList.add(new Pair<String, String>(apo+"/"+a, fil));
				}else if(fil==null && a.endsWith(".xml")){//layout
					PhotoLayout ph=DBUtil.getInstance(con).getPhotoLayoutByFileName(apo+"/"+a);
					if(ph!=null){
						Log.e("AssetsSaver", "continue");
					}else{
						Log.e("AssetsSaver", "add job");	
						parseLayoutJobs.add(a);
					}
					
				}
			}
		}
		// Saved custom templates are queued again only when the customize group is empty in the
		// database.
		List<PhotoLayout> plist= DBUtil.getInstance(mContext).getAllTemplatesByGroupId(FOLDER_CUSTOMIZE);
		if(plist==null || plist.size()==0){
			List<String> str=getLocalTemplates();
			if(str!=null){
				for(String st: str){
					parseJobs.add(st);
				}
			}
		}
		return jobList.size()+parseLayoutJobs.size()+parseJobs.size()+custResJobs.size();
	}
	/**
	 * Scans the sibling folders of the current version folder under res/ for old data. It copies
	 * their tmpt and tmptv files into the current folder and loads custResJobs from the first
	 * tmptr found, then returns.
	 */
	private void readLocalCustRess(Context con) {
		File rf;
		try {
			rf = new File(getDBlocalFilePath()).getParentFile();
			if (rf.exists() && rf.list() != null && rf.list().length > 0) {
				File[] cf = rf.listFiles();
				String vFolder = getFolder(FOLDER_RES);
				for (File f : cf) {
					// vFolder ends with the "/" carried by versionCode, so "/" is added to the
					// absolute path before comparing, which skips the current folder.
					if ((f.getAbsolutePath() + "/").equals(vFolder)) {
						continue;
					}
					if (f.isDirectory() && f.list() != null && f.list().length != 0) {
						File[] strs = f.listFiles();
						int count=0;
						boolean isFound=false;
						for(File str: strs){
							if(str.getName().equals("tmpt") || str.getName().equals("tmptv")){
								count++;
								try {
									// The file is opened here and save closes it.
									save(new FileInputStream(str), getFolder(FOLDER_RES)+str.getName());
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							if(str.getName().equals("tmptr")){
								custResJobs=DBUtil.getInstance(con).readFile(str.getAbsolutePath());
								isFound=true;
								// Leaves the file loop early only when both tmpt and tmptv were
								// already copied; otherwise the scan goes on so that they can
								// still be found.
								if(count==2)
									break;
							}
						}
						// Folders without a tmptr add only their tmpt and tmptv copies, and a
						// later folder's copies overwrite earlier ones.
						if(isFound)
							return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Streams fin into dest in 10 KB chunks and creates parent folders as needed. A null fin does
	 * nothing. A read error ends the copy and keeps the partial file. fin is closed in the finally
	 * block once the destination file could be created.
	 */
	private void save(InputStream fin, String dest) {
		if(fin==null)return;
		File fl=new File(dest);
		fl.getParentFile().mkdirs();
		try {
			// createNewFile returns false without error for an existing file, so an existing
			// destination is overwritten below.
			fl.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		try {
			FileOutputStream fou=new FileOutputStream(fl);
			byte[] by=new byte[1024*10];
			int n; 
			int cc=0;
			try {
				while((n=fin.read(by))!=-1){
					fou.write(by, 0, n);
					cc+=n;
					Log.e("save:", cc+"  ");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(fou!=null){
				try {
					fou.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(fin!=null){
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * Parses asset layout/<fileName> and maps its type to a group: 1 (cards) gives 2, 2 (collage)
	 * gives 3, 4 (ids) gives 1, and any other number keeps -1. A non-numeric type returns false
	 * and stores nothing. fileName becomes the asset path that ini looks up.
	 */
	private boolean parseAndStore(Context context,String fileName) {
		boolean ha=false;
		if(fileName!=null){
			String p="layout/"+fileName;
			PhotoLayout pl=null;
			InputStream fin;
			try {
				fin = context.getAssets().open(p);
				if(fin!=null)
					pl=parseLayout(fin);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(pl!=null){
				pl.fileName=p;
				int id=-1;
				try {
					int t=Integer.valueOf(pl.getType());
					switch(t){
					case CHAR_CARDS:
						id=FOLDER_CARDS;
						break;
					case CHAR_GALLAGE:
						id=FOLDER_GALLAGE;
						break;
					case CHAR_IDS:
						id=FODLER_IDS;
						break;
					}
				} catch (Exception e) {
					return false;
				}
				pl.groupId=id;
				DBUtil.getInstance(context).addPhotoLayout(pl,true);
				ha=true;
			}
		}
		return ha;
	}
	/**
	 * Copies the layout to the cache directory path joined directly to the file name, parses that
	 * copy and deletes it. It then prefixes the layout id to the file name, thumbnail, background,
	 * layer images and masks, because the import stores each resource as id+name; e.g. id "t1" and
	 * image "a.png" give "t1a.png".
	 */
	private PhotoLayout saveAndParse(Context context, String layoutPath,String layoutFileName) {
		if(layoutPath==null){
			return null;
		}
		String tmpFilePath=context.getExternalCacheDir()+layoutFileName;
		File tmpFile=new File(tmpFilePath);
		try {
			save(new FileInputStream(new File(layoutPath)), tmpFilePath);
		} catch (FileNotFoundException e) {
			// With the source missing, the temp file is removed so that the exists check below
			// skips parsing and null is returned.
			tmpFile.delete();
			e.printStackTrace();
		}
		PhotoLayout pl=null;
		if(tmpFile.exists()){
			pl=LayoutUtil.parseTemplate(tmpFilePath);
			tmpFile.delete();
		}
		if (pl != null) {
			pl.fileName = pl.getId()+layoutFileName;
			// privateId 1 marks a layout whose resources come from the resource folder rather than
			// assets; see getResource.
			pl.groupId = FOLDER_CUSTOMIZE;
			pl.privateId = 1;
			if (pl.getThumbnail() != null && !pl.getThumbnail().isEmpty()) {
				pl.setThumbnail(pl.getId() + pl.getThumbnail());
			}
			if (pl.getBgimage() != null && !pl.getBgimage().isEmpty()) {
				pl.setBgimage(pl.getId() + pl.getBgimage());
			}

			if (pl.getLayers() != null && pl.getLayers().getLayers() != null) {
				List<Layer> ls = new ArrayList<Layer>();
				for (Layer l : pl.getLayers().getLayers()) {
					if (l.getImage() != null && !l.getImage().isEmpty()) {
						l.setImage(pl.getId() + l.getImage());
					}
					if (l.IsMaskLayer() && l.getMask() != null
							&& !l.getMask().isEmpty()) {
						l.setMask(pl.getId() + l.getMask());
					}
					ls.add(l);
				}
				Layers las = pl.getLayers();
				las.setLayers(ls);
				pl.setLayers(las);
			}
		}
		return pl;
	}
	
	/**
	 * Lists every resource name a layout refers to: thumbnail, background, layer images, and masks
	 * of mask layers. The import uses it to confirm that every referenced file sits beside the
	 * template.
	 */
	private List<String> getImageInLayout(PhotoLayout pl){
		List<String> ls=new ArrayList<String>();
		String t=pl.getThumbnail();
		if(t!=null && !t.isEmpty()){
			ls.add(t);	
		}
		String b=pl.getBgimage();
		if(b!=null && !b.isEmpty()){
			ls.add(b);
		}
		if(pl.getLayers()!=null && pl.getLayers().getLayers()!=null){
			List<Layer> layers=pl.getLayers().getLayers();
			String img;
			for(Layer l: layers){
				img=l.getImage();
				if(img!=null && !img.isEmpty()){
					ls.add(img);
				}
				if(l.IsMaskLayer()){
					ls.add(l.getMask());
				}
			}
		}
		return ls;
	}
	/**
	 * Imports each template file on a new thread. It parses the file, accepts only custom-type
	 * layouts whose images are all present, copies every file of the template's folder into the
	 * resource folder with the id as prefix, and stores the layout. The name lists are saved and
	 * the callback fires through onEnd on every exit.
	 */
	public void startParseAndCopy(Context c,final ParseCopyProgress pcps,final List<String> layoutFilePaths){
		if(layoutFilePaths==null || layoutFilePaths.size()==0){
			return;
		}
		final int total=layoutFilePaths.size();
		final String destFolder=getDBlocalFilePath();
		// Starts from the templates imported before, so new entries are added to tmpt instead of
		// replacing it.
		this.parsedTemplate=getLocalTemplates();
		Thread th=new Thread(){
			public void run() {
				isStop=false;
				isPause = false;
				int i=0;
				int result=0;
				List<String> sucFilePaths =null;
				List<String> tempRes =new ArrayList<String>();
				try {
					tempRes = DBUtil.getInstance(mContext).readFile(localTmptRess);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				// The thread works on a copy, so later changes to the caller's list do not affect
				// it.
				List<String> filePaths=new ArrayList<String>();
				
				for(String str: layoutFilePaths){
					filePaths.add(str);
				}
				for(final String path: filePaths){
					File f=new File(path);
					// A missing source file ends the whole run, not just this entry.
					if(!f.exists()){
						onEnd(pcps, total, result, sucFilePaths,tempRes);
						interrupt();
						return;
					}
					File pf=f.getParentFile();
					File[] fs=pf.listFiles();
					if(fs==null)continue;
					// Progress maximum is twice the folder's total size. UpdateProgress fills the
					// first half during parsing in tenths, and copied bytes fill the second half.
					// E.g. 1000 bytes gives a maximum of 2000; UpdateProgress reports 0, 200, 400,
					// 600 and 800, then stops at 1000.
					int l=0;
					for(File cf: fs){
						l+=cf.length();
					}
					int length=l*2;
					int curLength=0;
					UpdateProgress uPs=new UpdateProgress(pcps, curLength, length);
					uPs.start();
					PhotoLayout pl=saveAndParse(mContext, path, f.getName());
					// Unparseable or non-custom files are skipped but still counted in i. A stop
					// request or a vanished file ends the run instead.
					if(pl==null || CHAR_CUSTOMIZE!=parseType(pl.getType())){
						if(isStop || !f.exists()){
							onEnd(pcps, total, result, sucFilePaths,tempRes);
							return;
						}
						i++;
						continue;
					}
					final String pName=pl.getId();
					// i counts attempted templates from 1, so skipped files leave gaps in the
					// index passed here.
					pcps.onProgressTotal(++i, total, pl);
					List<String> imgs=getImageInLayout(pl);
					for(File cf: fs){
						final String fn=pName+cf.getName();
						// Names in the layout carry the id prefix, so each folder file is prefixed
						// before matching; whatever remains in imgs has no file.
						if(imgs.contains(fn)){
							imgs.remove(fn);
						}
					}
					uPs.isStop=true;
					// A template that lacks any referenced image is removed from the database by
					// the hash of its id and is not copied.
					if (imgs.size() > 0) {
							DBUtil.getInstance(mContext).deletePhotoLayout(
									pl.getId().hashCode());
						continue;
					}
					StringBuilder sbFileNames=new StringBuilder();
					// The entry has the form "id-id<fileName>", e.g. "t1-t1card.xml". startCopying
					// splits on "-" and accepts exactly two parts, so ids or names that contain
					// "-" are skipped there.
					sbFileNames.append(pl.getId()).append("-").append(pl.getId()).append(f.getName());
					if(parsedTemplate==null){
						parsedTemplate=new ArrayList<String>();
					}
					if(!parsedTemplate.contains(sbFileNames.toString())){
						parsedTemplate.add(sbFileNames.toString());
					}
					// The copy phase continues from the point UpdateProgress reached.
					curLength=uPs.cur;
					
	
					if(pl.getThumbnail()!=null && !pl.getThumbnail().isEmpty()){
						// Cutting the id prefix from the thumbnail name gives the original file
						// name in the source folder.
						pcps.postThumbnail(f.getParentFile().getAbsolutePath()+"/"+pl.getThumbnail().substring(pName.length()));
					}
					// Moves progress up to l, half the maximum, in steps of a tenth with short
					// sleeps, then sets it to exactly l and reports it.
					while(curLength<l){
						curLength+=length/10;
						try {
							sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					curLength=l;
					pcps.onProgress(curLength,length );
					int fileCount=fs.length;
					// Before each file the source must still exist and a paused run waits; a stop
					// during the pause ends the run.
					for(int j=0;j< fileCount;j++){
						if(!new File(path).exists()){
							onEnd(pcps, total, result, sucFilePaths,tempRes);
							return;
						}
							File cf=fs[j];
							if(!checkStateForPC()){
								onEnd(pcps, total, result, sucFilePaths,tempRes);
							
								return;
							}
							InputStream fin = null;
							if (cf.exists()) {
								// sub-directories are skipped
								if (cf.isDirectory()) {
									continue;
								}
								try {
									fin = new FileInputStream(cf);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							if (fin == null) {
								onEnd(pcps, total, result, sucFilePaths,tempRes);
								return;
							}
							// The destination is id + original name, which matches the prefixed
							// names set by saveAndParse.
							File fl=new File(destFolder+pl.getId()+cf.getName());
							try {
								fl.getParentFile().mkdirs();
								fl.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
								onEnd(pcps, total, result, sucFilePaths,tempRes);
								return;
							}
							try {
								FileOutputStream fou=new FileOutputStream(fl);
								byte[] by=new byte[1024*10];
								int n;
								try {
									// isStop is checked for every chunk, so a stop takes effect
									// mid-file; the partial file and the template entry are then
									// removed below.
									while(!isStop &&(n=fin.read(by))!=-1){
										fou.write(by, 0, n);
										curLength+=n;
										pcps.onProgress(  curLength,length);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								if(fou!=null){
									try {
										fou.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}finally{
								if(fin!=null){
									try {
										fin.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							if(isStop){
								fl.delete();
								parsedTemplate.remove(sbFileNames.toString());
								onEnd(pcps, total, result, sucFilePaths,tempRes);
								return;
							}
							// Keeps each copied name once; onEnd writes the list to tmptr, which
							// readLocalCustRess reads to carry these files to a new version
							// folder.
							if(!tempRes.contains(fl.getName())){
								tempRes.add(fl.getName());
							}
					}
					if(sucFilePaths==null){
						sucFilePaths=new ArrayList<String>();
					}
					sucFilePaths.add(path);
					result++;
					// The layout is stored only after all of its files were copied.
					DBUtil.getInstance(mContext).addPhotoLayout(pl, true);
					if(isStop){
						onEnd(pcps, total, result, sucFilePaths,tempRes);
						return;
					}

				}
				onEnd(pcps, total, result, sucFilePaths,tempRes);
				
			};
			// Writes parsedTemplate to tmpt and tempRes to tmptr, one CRLF-ended line per entry,
			// then calls pcps.onEnd. Every exit path of run comes here, so the files also reflect
			// partial runs.
			private void onEnd( ParseCopyProgress pcps, int total,	int result, List<String> sucFilePaths,List<String> tempRes) {
				if(parsedTemplate!=null){
					StringBuilder allTemplates=new StringBuilder();
					for(String t:parsedTemplate){
						allTemplates.append(t).append("\r\n");
					}
					try {
						DBUtil.getInstance(mContext).writeFile(allTemplates.toString(), localTmptPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(tempRes!=null){
					StringBuilder sRes=new StringBuilder();
					for(String t:tempRes){
						sRes.append(t).append("\r\n");
					}
					try {
						DBUtil.getInstance(mContext).writeFile(sRes.toString(), localTmptRess);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				pcps.onEnd(result,total, sucFilePaths);
			}
		};
		th.start();
	}
	public List<String> parsedTemplate;
	/**
	 * Lines of tmpt, or null when reading throws.
	 */
	private List<String> getLocalTemplates() {
		List<String> list=null;
		try {
			 list=DBUtil.getInstance(mContext).readFile(localTmptPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Lines of tmptv, the template names that startCopying may mark visible; null when reading
	 * throws.
	 */
	private List<String> getLocalVisiableTemplates() {
		List<String> list=null;
		try {
			 list=DBUtil.getInstance(mContext).readFile(localTmptvPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Called on the import thread and the UpdateProgress thread, not the caller's. onEnd receives
	 * the success count, the input count and the imported paths, which are null when none
	 * succeeded.
	 */
	public interface ParseCopyProgress{
		void onProgressTotal(int cur,int all,PhotoLayout pl);
		void onProgress(int cur,int all);
		void onEnd(int result,int total,List<String> sucessLayout);
		void postThumbnail(String path);
	}
	/**
	 * A paused worker waits in checkStateForPC, which checks every 500 ms, until
	 * continueParseAndCopy or stopParseAndCopy runs.
	 */
	public void pauseParseAndCopy() {
		isPause = true;
		synchronized (obj) {
			isStop=false;
		}
	}
	/**
	 * The worker sees isStop in checkStateForPC while paused, or else after every chunk and file
	 * of the copy loop.
	 */
	public void stopParseAndCopy() {
		synchronized (obj) {
			isStop=true;
		}
		isPause = false;
	}
	public boolean getStopStatus(){
		boolean ispause=true;
		synchronized (obj) {
			ispause=isStop;
		}
		return ispause;
	}
	public void continueParseAndCopy() {
		synchronized (obj) {
			isStop=false;
		}
		isPause = false;
	}
	/**
	 * Blocks while paused and returns false only when a stop arrives during the pause; otherwise
	 * it returns true.
	 */
	private boolean checkStateForPC() {
		while (isPause) {
			if (isStop) {
				return false;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * Gives -1 for null or non-numeric types, so such layouts never match CHAR_CUSTOMIZE.
	 */
	private static int parseType(String type) {
		try {
			return Integer.valueOf(type);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	@Deprecated
	private boolean isType(String name,int id){
		if(name.endsWith(".xml")){
			char c=name.charAt(0);
			switch(c){
			case 1:
				return id==FOLDER_CARDS;
			case 2:
				return id==FOLDER_GALLAGE;
			case 4:
				return id==FODLER_IDS;
			}
		}
		return false;
	}
	/**
	 * Null marks names that need no copy job: layouts and resources already present.
	 */
	private String getDest(String name) {
		if(name.endsWith(".xml")){
			return null;
		}
		String dest=getFolder(FOLDER_RES)+name;
		if((new File(dest)).exists()){
			return null;
		}
		return dest;
	}
	/**
	 * Types without a case, FOLDER_CUSTOMIZE included, give null. The FOLDER_RES path ends with
	 * "/" only when versionCode is non-empty.
	 */
	public String getFolder(int type) {
		String folder=null;
		switch(type){
		case FOLDER_RES:
			folder=mParentFolder+"res/"+versionCode;
			break;
		case FODLER_IDS:
			folder=mParentFolder+"ids/";
			break;
		case FOLDER_CARDS:
			folder=mParentFolder+"cards/";
			break;
		case FOLDER_GALLAGE:
			folder=mParentFolder+"collage/";
			break;
		}
		return folder;
	}
	/**
	 * Gives the same path as getFolder(FOLDER_RES) but also creates the folder; "" when creation
	 * fails.
	 */
	public String getDBlocalFilePath(){
		String path = mParentFolder + "res/" + versionCode;
		File file = new File(path);
		if (file.exists() || (!file.exists() && file.mkdirs())) {

		} else {
			path = "";
		}
		return path;
	}
	/**
	 * Cache file paths for the QR images; other types give null.
	 */
	public static String getFilePath(Context con,int type) {
		String path=null;
		switch(type){
		case PATH_QR_WIFI:
			path=con.getExternalCacheDir()+"/wifi_qr_code"+".jpg";
			break;
		case Path_QR_DOWN_ANDROID:
			path=con.getExternalCacheDir()+"/android_download_url"+".jpg";
			break;
		case Path_QR_DOWN_APP:
			path=con.getExternalCacheDir()+"/apple_download_url"+".jpg";
			break;
		}
		return path;
	}
	/**
	 * Wraps every stored layout of the given group id in a TempLates.
	 */
	public TempLates getPhotoLayouts(Context con,int type) {
		TempLates lps=new TempLates();
		List<PhotoLayout> photoLayouts = DBUtil.getInstance(con).getAllTemplatesByGroupId(type);
		for(PhotoLayout pl:photoLayouts){
			lps.add(pl);
		}
		return lps;
	}
	/**
	 * Same query as getPhotoLayouts; both read the database.
	 */
	public TempLates getPhotoLayoutsFromCache(Context con,int type) {
		TempLates lps=new TempLates();
		List<PhotoLayout> photoLayouts = DBUtil.getInstance(con).getAllTemplatesByGroupId(type);
		for(PhotoLayout pl:photoLayouts){
			lps.add(pl);
		}
		return lps;
	}
	/**
	 * Parses every asset under layout/, stores the ones the database lacks under group id type,
	 * and adds each parsed or found layout to lps under its bare asset name.
	 */
	private void getFromAssets(Context con, TempLates lps,int type) {
		try {
			String apo="layout";
			String[] s = con.getAssets().list(apo);
			if(s==null||s.length==0){
				return;			
			}
			InputStream fin=null;
			for(String a: s){
				if(a!=null){
					fin = con.getAssets().open(apo+"/"+a);
					if(fin!=null){
						PhotoLayout ph=DBUtil.getInstance(mContext).getPhotoLayoutByFileName(apo+"/"+a);
						if(ph==null){
							ph=parseLayout(fin);
							if(ph!=null){
								ph.fileName=a;
								ph.groupId=type;
							}
							DBUtil.getInstance(mContext).addPhotoLayout(ph,true);
						}
						if(ph!=null){
							ph.fileName=a;
							lps.add(ph);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private PhotoLayout parseLayout(InputStream fin) {
		PhotoLayout ph=null;
		if(ph==null)
			ph= LayoutUtil.parseTemplate(fin);
		return ph;
	}
	/**
	 * Falls back to parsing when the database has no entry. The part after the first "/" is used,
	 * e.g. "layout/card.xml" gives "card.xml"; privateId 0 reads assets, any other value reads the
	 * group folder. Fallback results are not stored.
	 */
	public PhotoLayout getPhotoLayout(Context con,String name,int privateId,int GROUP_ID) {
		PhotoLayout phLayout = DBUtil.getInstance(con).getPhotoLayoutByFileName(name);
		if(phLayout==null){
			String s=name.split("/")[1];
			if(privateId==0){//assets
				phLayout=getFromAssets(con,s,GROUP_ID);
			}else{//cache
				phLayout=getFromFolder(s,GROUP_ID);
			}
		}
		return phLayout;
	}
	private PhotoLayout getFromAssets(Context con, String s,int group_id) {
		if(s==null){
			return null;
		}
		InputStream fin=null;
		try {
			String apo="layout";
			fin = con.getAssets().open(apo+"/"+s);
			if(fin!=null){
				PhotoLayout lay=parseLayout(fin);
				return lay;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Looks for a file with exactly this name in the group folder and marks the parsed layout with
	 * privateId 1.
	 */
	private PhotoLayout getFromFolder(final String name,int GROUP_ID){
		if(name==null){
			return null;
		}
		String parent=getFolder(GROUP_ID);
		if(parent==null){
			return null;
		}
		File par=new File(parent);
		if(par==null || !par.exists()){
			return null;
		}
		File[] fl=par.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return name.equals(filename);
			}
		});
		if (fl != null && fl.length > 0) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(fl[0]);
				PhotoLayout ph=parseLayout(fin);
				if(ph!=null){
					ph.privateId=1;
					return ph;
				}
				if(fin!=null){
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * privateId 0 opens asset layout/<name>, any other value opens the file in the resource
	 * folder; null when either is missing. The caller closes the stream.
	 */
	public InputStream getResource(Context con, String name, int privateId) {
		if(name==null){
			return null;
		}
		if(privateId==0){
			if(name==null){
				return null;
			}
			InputStream fin = null;
			try {
				String apo="layout";
				fin = con.getAssets().open(apo+"/"+name);
				if(fin!=null){
					return fin;
				}
			} catch (IOException e) {
				e.printStackTrace();
				fin=null;
			}
		}else{
			String par=getFolder(FOLDER_RES)+name;
			try {
				return new FileInputStream(new File(par));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Always gives the resource folder path, whatever privateId is.
	 */
	public String getResourcePath(Context con, String name, int privateId) {
		if(name==null){
			return null;
		}
		return getFolder(FOLDER_RES)+name;
	}
	
	public static AssetsSaver getInstance(){
		if(asd==null){
			asd=new AssetsSaver();
		}
		return asd;
	}
	/**
	 * Paths given out by creatTempFile, kept until deleTempFiles.
	 */
	LinkedList<String> list=new LinkedList<String>();
	/**
	 * The name joins the current millis and the pending count, so calls within one millisecond
	 * still differ; null when the file exists or cannot be created.
	 */
	public File creatTempFile(Context con,String suffix){
		String s=con.getExternalCacheDir()+"/tmp-"+System.currentTimeMillis()+"-"+list.size()+suffix;
		list.add(s);
		File fl=new File(s);
		if(fl!=null && !fl.exists()){
			fl.getParentFile().mkdirs();
			try {
				fl.createNewFile();	
			} catch (IOException e) {
				e.printStackTrace();
				fl=null;
			}
			
		}else fl=null;
		return fl;
	}
	/**
	 * Pops every recorded path and deletes the files that exist.
	 */
	public void deleTempFiles(){
		String s;
		File fl;
		int sz=list.size();
		for(int i=0;i<sz;i++){
			s=list.pop();
			if(s!=null){
				fl=new File(s);
				if(fl!=null && fl.exists()){
					fl.delete();
				}
			}
		}
	}
	/**
	 * Runs the jobs on one thread in this order: custom resources, removal of old version folders,
	 * asset resources, asset layouts, saved custom templates. With no jobs it reports (0, 0) at
	 * once so that callers can finish.
	 */
	public void startCopying(Context c, final CopyProgress cps) {
		int parseLayoutJobsSize=parseLayoutJobs!=null ? parseLayoutJobs.size():0;
		int parseJobSize=parseJobs!=null?parseJobs.size():0;
		int custResSize=custResJobs!=null?custResJobs.size():0;
		final int all=jobList.size()+parseLayoutJobsSize+parseJobSize+custResSize;
		if(all==0){
			if(cps!=null)
				cps.progress(all, all);
			return;
		}
		final Context con=c.getApplicationContext();
		Thread th=new Thread(){
			public void run() {
				int i=0;
				copyCustRess(cps,i,all);
				// Moves past the whole custom block whatever copyCustRess reported, so later ticks
				// line up with the job count.
				i+=custResJobs.size();
				custResJobs.clear();
				// Must follow copyCustRess, which reads files from the old folders that this
				// deletes.
				deleOldResources(all);
				for(Pair<String,String> clp: jobList){
					InputStream fin;
					try {
						fin = con.getAssets().open(clp.first);
						save(fin,clp.second);
						// Only assets that open advance the counter.
						if(cps!=null)cps.progress(++i, all);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				jobList.clear();
				for(String fn :parseLayoutJobs){
					parseAndStore(con, fn);
					if(cps!=null)cps.progress(++i, all);
				}
				parseLayoutJobs.clear();
				List<String> tmptv=null;
				if(parseJobs!=null && parseJobs.size()>0){
					tmptv=getLocalVisiableTemplates();
				}
				for(String str: parseJobs){
					// Only "id-fileName" entries with exactly two parts whose file exists in the
					// resource folder are parsed; the others only advance the counter.
					String[] strs=str.split("-");
					if(strs==null || strs.length!=2)
					{}
					else if(!(new File(getDBlocalFilePath()+strs[1])).exists())
					{}
					else{
						try {
							PhotoLayout p= LayoutUtil.parseTemplate(getDBlocalFilePath()+strs[1]);
							{
								p.groupId=FOLDER_CUSTOMIZE;
								p.fileName=strs[1];
								p.privateId=1;
								// containHole is true when some layer is neither text nor date.
								// The layout becomes visible only if it also appears in tmptv, or
								// when tmptv is missing.
								boolean containHole=false;
								if (p.getLayers() != null && p.getLayers().getLayers() != null) {
									List<Layer> lays = p.getLayers().getLayers();
									Iterator<Layer> layerIt = lays.iterator();
									while (layerIt.hasNext()) {
										Layer lay = layerIt.next();
										if (!lay.IsTextLayer() && !lay.IsDate()) {
											containHole=true;
											break;
										}
									}
									List<Layer> ls = new ArrayList<Layer>();
									layerIt = lays.iterator();
									while (layerIt.hasNext()) {
										Layer l = layerIt.next();
										if (l.getImage() != null&& !l.getImage().isEmpty()) {
											l.setImage(p.getId() + l.getImage());
										}
										if (l.IsMaskLayer()&& l.getMask() != null&& !l.getMask().isEmpty()) {
											l.setMask(p.getId() + l.getMask());
										}
										ls.add(l);
									}
									Layers las = p.getLayers();
									las.setLayers(ls);
									p.setLayers(las);
								}
								// Trimmed because the stored lines may carry stray whitespace.
								if(tmptv==null || tmptv.contains(strs[1].trim())){
									if(containHole){
										p.setVisible(1);
									}else{
										p.setVisible(0);
									}
								}else p.setVisible(0);
								if (p.getThumbnail() != null	&& !p.getThumbnail().isEmpty()) {
									// Uses the id saved in the entry, which matches p.getId() as
									// long as the file is unchanged.
									p.setThumbnail(strs[0] + p.getThumbnail());
								}
								if (p.getBgimage() != null&& !p.getBgimage().isEmpty()) {
									p.setBgimage(strs[0] + p.getBgimage());
								}

								DBUtil.getInstance(mContext).addPhotoLayout(p, true);
							}
							
						
						} catch (Exception e) {
						}finally{
							// Runs even when parsing throws, so failed templates still advance the
							// counter.
							if(cps!=null)cps.progress(++i, all);
						}
						continue;
					}
					if(cps!=null)cps.progress(++i, all);
				}
				parseJobs.clear();
			};
		};
		th.start();
	}
	/**
	 * Null-free; the empty fallback puts resources directly under res/.
	 */
	private static String getversionCode(Context con) {
		String vs="";
		try {
			PackageInfo pInfo= con.getPackageManager().getPackageInfo(con.getPackageName(),0);
			vs=pInfo.versionName+"/";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return vs;
	}
	
	/**
	 * For each older version folder holding a tmptr, it copies that tmptr, then every file named
	 * in custResJobs, into the current folder and reports one tick per file, starting after cur.
	 */
	private void copyCustRess(CopyProgress cps, int cur,int all) {
		if(all==0||custResJobs==null||custResJobs.size()==0){
			return;
		}
		String resFolder=getFolder(FOLDER_RES);
		File fl,desFl;
		if(resFolder==null){
			return;
		}
		desFl=new File(resFolder);
		fl=desFl.getParentFile();
		if(fl==null||!fl.exists()){
			return;
		}
		File[] fls=fl.listFiles();
		if(fls!=null){
			resFolder=desFl.getAbsolutePath();
			for(File cfl: fls){
				if(cfl.getAbsolutePath().equals(resFolder)||!cfl.isDirectory()){
					continue;
				}
				File[] strs = cfl.listFiles();
				boolean tmptrFounded=false;
				for(File str: strs){
					if(!str.getName().equals("tmptr")){
						continue;
					}
					try {
						// The copied tmptr keeps the resource list in the current folder after
						// deleOldResources removes the old one.
						save(new FileInputStream(str), getFolder(FOLDER_RES)+str.getName());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					tmptrFounded=true;
					break;
				}
				if(!tmptrFounded){
					continue;
				}
				
				for(File f: strs){
					if(custResJobs.contains(f.getName())){
						try {
							save(new FileInputStream(f), resFolder+"/"+f.getName());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						++cur;
						if(cps!=null)cps.progress(cur,all);
					}
				}
				
			}
			int sz=custResJobs.size();
			for(int i=cur;i<sz;i++){
				++i;
				if(cps!=null)cps.progress(i, all);
			}
		}
	}
	/**
	 * Deletes every entry under res/ except the current version folder; plain files go through
	 * cfl.delete.
	 */
	private void deleOldResources(int sz){
		if(sz==0){
			return;
		}
		String resFolder=getFolder(FOLDER_RES);
		File fl,desFl;
		if(resFolder==null){
			return;
		}
		desFl=new File(resFolder);
		fl=desFl.getParentFile();
		if(fl==null||!fl.exists()){
			return;
		}
		File[] fls=fl.listFiles();
		if(fls!=null){
			resFolder=desFl.getAbsolutePath();
			for(File cfl: fls){
				if(cfl.getAbsolutePath().equals(resFolder)){
					continue;
				}
				deleDir(cfl);
				cfl.delete();
			}
		}
	}
	/**
	 * The filter deletes each direct child as it is listed, so only files and empty subfolders go;
	 * the returned array holds the deleted ones.
	 */
	private boolean deleDir(File fl){
		if(!fl.exists()){
			return true;
		}
		if(!fl.isDirectory()){
			return true;
		}
		File[] fls = fl.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.delete();
			}
		});
		if(fls==null || fls.length==0){
			return true;
		}
		return false;
	}
	/**
	 * Fills the first half of the progress bar during parsing. Its own isStop flag is set by the
	 * import thread, and it also ends once cur reaches half or a stop arrives while paused. The
	 * worker reads cur afterwards.
	 */
	private class UpdateProgress extends Thread{
		int cur=0;
		int all=0;
		ParseCopyProgress progress;
		boolean isStop=false;
		public UpdateProgress() {
		}
		public UpdateProgress(ParseCopyProgress pcProgress,int start,int size) {
			cur=start;
			all=size;
			this.progress=pcProgress;
		}
		
		public void run() {
			while(!isStop && cur<all/2 ){
				if(!checkStateForPC()){
					return;
				}
				progress.onProgress(cur, all);
				cur+=all/10;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Called from startCopying's worker thread with the jobs done so far and the total.
	 */
	public interface CopyProgress{
		void progress(int cur,int all);
	}
}
