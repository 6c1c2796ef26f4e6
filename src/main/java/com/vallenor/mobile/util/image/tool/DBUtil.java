/*
 * Stores photo-print templates in a local SQLite database and rebuilds them as PhotoLayout
 * objects. A template row lives in Template, keyed by the hashCode of its text id. Its regions,
 * layers and translated names live in Region, Layer and Language rows that carry the same
 * TemplateHashId. Writes go through the synchronized addPhotoLayout, which inserts or replaces the
 * child rows and then the template row. Reads select Template rows, optionally joined to Region by
 * locale, and newPhotoLayout runs three more queries per row to attach the children; most list
 * queries also drop layouts the printer size check rejects.
 */
package com.vallenor.mobile.util.image.tool;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallenor.mobile.util.lck.api.PrintHubWrapper;
import com.vallenor.mobile.util.lck.layout.bean.Layer;
import com.vallenor.mobile.util.lck.layout.bean.Layers;
import com.vallenor.mobile.util.lck.layout.bean.NLanguage;
import com.vallenor.mobile.util.lck.layout.bean.NName;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;
import com.vallenor.mobile.util.lck.layout.bean.Region;
import com.vallenor.mobile.util.lck.layout.bean.Regions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Singleton SQLiteOpenHelper; when built through getInstance, the database version is the app's
 * versionCode, so any change of that code triggers onUpgrade or onDowngrade, which both drop and
 * recreate every table.
 */
public class DBUtil extends SQLiteOpenHelper{

	// 当前版本号
	private static int versionNumber = 1;

	// 本地数据名称
	private static final String dbName = "kkt";

	// 单例
	private static DBUtil instance;

	// 上下文
	private Context mContext;
	
	private final String strAll = "ALL";

	// 构造器
	public DBUtil(Context context) {
		// versionNumber is read here at construction; getInstance sets it to the app's versionCode
		// first, while calling this constructor before any getInstance call passes the initial
		// value 1.
		super(context, dbName, null, versionNumber);
		// Kept for the printer size check in AddPhotoLayout2List and for the local date text in
		// getLayersByTemplateId.
		mContext = context;
	}
	
	public static DBUtil getInstance(Context context){
		 try {
			// The versionCode is looked up on every call but only matters before the first
			// instance is built; if the lookup fails, the previous value stays, which is 1 on the
			// first call.
			versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 // Created lazily; the context of the first call is the one kept, and later contexts are
		 // used only for the versionCode lookup.
		 if (instance == null)
	            instance = new DBUtil(context);
	        return instance;
	}

	// 初始化DB
	private void initDB(SQLiteDatabase db) {

		// TemplateHashId is the String.hashCode of TemplateId; for example the id "ab" gives
		// 97*31+98 = 3105. Column order matters because addPhotoLayout inserts all 23 values by
		// position with no column list.
		StringBuilder strPhotoLayout = new StringBuilder();
		strPhotoLayout.append("CREATE TABLE IF NOT EXISTS Template (");
		strPhotoLayout.append("TemplateHashId integer primary key, ");
		strPhotoLayout.append("TemplateId varchar(32), ");
		strPhotoLayout.append("Type varchar(32), ");
		strPhotoLayout.append("Name varchar(128), ");
		strPhotoLayout.append("Size varchar(32), ");
		strPhotoLayout.append("Catalog varchar(32), ");
		strPhotoLayout.append("Thumbnail varchar(128), ");
		strPhotoLayout.append("Bgcolor varchar(16), ");
		strPhotoLayout.append("BgImage varchar(128), ");
		strPhotoLayout.append("Width INTEGER, ");
		strPhotoLayout.append("Height INTEGER, ");
		strPhotoLayout.append("PathInAssets varchar(64), ");
		strPhotoLayout.append("GroupId INTEGER, ");
		strPhotoLayout.append("Visible INTEGER,");
		strPhotoLayout.append("ExpiredDate DATETIME, ");
		strPhotoLayout.append("UpdateTime DATETIME, ");
		strPhotoLayout.append("Version varchar(32), ");
		strPhotoLayout.append("Timestamp varchar(64), ");
		strPhotoLayout.append("NameDesc varchar(128), ");
		strPhotoLayout.append("AvailableForAll INTEGER, ");
		strPhotoLayout.append("Author varchar(128), ");
		strPhotoLayout.append("Status INTEGER, ");
		strPhotoLayout.append("Location varchar(512)) ");
		db.execSQL(strPhotoLayout.toString());

		// Region rows link to a template only through TemplateHashId; getRegionsByTemplateId reads
		// them with select * by position, so Locale must stay at 1 and Name at 2.
		StringBuilder strRegions = new StringBuilder();
		strRegions.append("CREATE TABLE IF NOT EXISTS Region (");
		strRegions.append("RegionId integer primary key autoincrement, ");
		strRegions.append("Locale varchar(16), ");
		strRegions.append("Name varchar(128),");
		strRegions.append("TemplateHashId INTEGER, ");
		strRegions.append("GroupId INTEGER) ");
		db.execSQL(strRegions.toString());
		
		// getLayersByTemplateId reads this table with select * by position, LayerId at 1 through
		// Mask at 15, so adding a column before Mask shifts those indexes.
		StringBuilder strLayers = new StringBuilder();
		strLayers.append("CREATE TABLE IF NOT EXISTS Layer (");
		strLayers.append("Id integer primary key autoincrement, ");
		strLayers.append("LayerId varchar(32),");
		strLayers.append("X INTEGER, ");
		strLayers.append("Y INTEGER, ");
		strLayers.append("Width INTEGER, ");
		strLayers.append("Height INTEGER, ");
		strLayers.append("Type varchar(32), ");
		strLayers.append("Image varchar(128), ");
		strLayers.append("TemplateHashId INTEGER, ");
		strLayers.append("Bgcolor varchar(16), ");
		strLayers.append("BgImage varchar(128), ");
		strLayers.append("Label varchar(128), ");
		strLayers.append("FontColor varchar(32), ");
		strLayers.append("Rotate INTEGER, ");
		strLayers.append("IsDate INTEGER, ");
		strLayers.append("Mask varchar(128)) ");
		db.execSQL(strLayers.toString());
		
		// getLanguagesByTemplateId reads Language, Value and Description by position, at 2, 3 and
		// 4.
		StringBuilder strLanguage = new StringBuilder();
		strLanguage.append("CREATE TABLE IF NOT EXISTS Language (");
		strLanguage.append("Id integer primary key autoincrement, ");
		strLanguage.append("TemplateHashId integer, ");
		strLanguage.append("Language varchar(32), ");
		strLanguage.append("Value varchar(256), ");
		strLanguage.append("Description varchar(256)) ");
		db.execSQL(strLanguage.toString());
	}

	/**
	 * Returns group 1 templates linked to a Region row whose Locale equals regionCode or is 'ALL';
	 * unlike getTemplateList, an empty Locale does not match. The join yields one row per matching
	 * Region, so a template can arrive twice and relies on the contains check in
	 * AddPhotoLayout2List.
	 */
	public List<PhotoLayout> getTemplateListByRegion(String regionCode) {
		List<PhotoLayout> lPl = new ArrayList<PhotoLayout>();
		String strSql = "select a.TemplateId,a.Type, a.Name,a.Size,a.Catalog,a.Thumbnail,a.Bgcolor,a.BgImage,a.Width,a.Height,a.PathInAssets,a.GroupId,a.Visible,a.ExpiredDate,a.UpdateTime,a.Version,a.Timestamp,a.NameDesc,a.AvailableForAll,a.Author,a.Status,a.Location, b.Locale from Template a, Region b where a.TemplateHashId = b.TemplateHashId and a.GroupId=1 and (b.Locale= ?  or b.Locale='ALL')";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(strSql,new String[] { regionCode });
		// An empty result skips the loop, and the method returns an empty list, never null.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				AddPhotoLayout2List(lPl, cursor);
			}
		}
		if(cursor != null) cursor.close();
		return lPl;
	}

	// 通过地区获取模板
	public List<PhotoLayout> getTemplateList(String regionCode, int grouopId,
			boolean visible) {
		// Builds the list in two passes over the same database. The first pass takes templates
		// linked to a Region for regionCode, 'ALL' or an empty Locale; the second takes every
		// template with AvailableForAll=1, whatever its region. Both passes filter by group and
		// Visible: for example ("DE", 7, true) binds visi="1", "7" and "DE". Region matches come
		// first in the result.
		List<PhotoLayout> lPl = new ArrayList<PhotoLayout>();
		String visi = "0";
		if (visible) {
			visi = "1";
		}
		String strSql = "select a.TemplateId,a.Type, a.Name,a.Size,a.Catalog,a.Thumbnail,a.Bgcolor,a.BgImage,a.Width,a.Height,a.PathInAssets,a.GroupId,a.Visible,a.ExpiredDate,a.UpdateTime,a.Version,a.Timestamp,a.NameDesc,a.AvailableForAll,a.Author,a.Status,a.Location, b.Locale from Template a, Region b where a.TemplateHashId = b.TemplateHashId and a.Visible=? and a.GroupId=? and (b.Locale= ?  or b.Locale='ALL' or b.Locale='')";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(strSql,new String[] { visi, String.valueOf(grouopId), regionCode });
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				AddPhotoLayout2List(lPl, cursor);
			}
		}
		if(cursor != null) cursor.close();	

		// No Region join here, so a template whose only region is another locale still appears
		// when AvailableForAll is 1; repeats of first-pass entries go through the same contains
		// check.
		String strSqlAll = "select TemplateId,Type, Name,Size,Catalog,Thumbnail,Bgcolor,BgImage,Width,Height,PathInAssets,GroupId,Visible,ExpiredDate,UpdateTime,Version,Timestamp,NameDesc,AvailableForAll,Author,Status,Location from Template where AvailableForAll = ? and GroupId=? and Visible=?";
		Cursor cursorAll = db.rawQuery(strSqlAll, new String[] { String.valueOf(1), String.valueOf(grouopId), visi });
		if (cursorAll != null && cursorAll.getCount() > 0) {
			while (cursorAll.moveToNext()) {
				AddPhotoLayout2List(lPl, cursorAll);
			}
		}
		if(cursorAll != null) cursorAll.close();
		return lPl;
	}

	/**
	 * Builds a PhotoLayout from the cursor's current row and appends it only if the list does not
	 * already contain an equal layout and PrintHubWrapper.isPrinterSupportSize accepts its width
	 * and height. newPhotoLayout runs its child queries before this check, so rejected rows still
	 * cost three queries.
	 */
	private void AddPhotoLayout2List(List<PhotoLayout> lPl, Cursor cursorAll) {
		PhotoLayout pl = newPhotoLayout(cursorAll);
		if (!lPl.contains(pl) && PrintHubWrapper.getInstance().isPrinterSupportSize(pl.getWidth(),pl.getHeight(),mContext)) {
			lPl.add(pl);
		}
	}

	/**
	 * Same two passes as the three-argument overload but without the Visible filter, so hidden
	 * templates are included as well.
	 */
	public List<PhotoLayout> getTemplateList(String regionCode, int grouopId) {
		List<PhotoLayout> lPl = new ArrayList<PhotoLayout>();
		String strSql = "select a.TemplateId,a.Type, a.Name,a.Size,a.Catalog,a.Thumbnail,a.Bgcolor,a.BgImage,a.Width,a.Height,a.PathInAssets,a.GroupId,a.Visible,a.ExpiredDate,a.UpdateTime,a.Version,a.Timestamp,a.NameDesc,a.AvailableForAll,a.Author,a.Status,a.Location, b.Locale from Template a, Region b where a.TemplateHashId = b.TemplateHashId and a.GroupId=? and (b.Locale= ?  or b.Locale='ALL' or b.Locale='')";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(strSql,
				new String[] { String.valueOf(grouopId), regionCode });
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// group 7 skips the printer size check
				if (7 == grouopId) {
					PhotoLayout pl = newPhotoLayout(cursor);
					if (!lPl.contains(pl)) {
						lPl.add(pl);
					}
				} else {
					AddPhotoLayout2List(lPl, cursor);
				}
			}
		}
		if(cursor != null) cursor.close();	

		// 获取所有地区模板
		String strSqlAll = "select TemplateId,Type, Name,Size,Catalog,Thumbnail,Bgcolor,BgImage,Width,Height,PathInAssets,GroupId,Visible,ExpiredDate,UpdateTime,Version,Timestamp,NameDesc,AvailableForAll,Author,Status,Location from Template where AvailableForAll = ? and GroupId=?";
		// Adds the group's AvailableForAll templates, applying the same group 7 rule as the first
		// pass.
		Cursor cursorAll = db.rawQuery(strSqlAll, new String[] {
				String.valueOf(1), String.valueOf(grouopId) });
		if (cursorAll != null && cursorAll.getCount() > 0) {
			while (cursorAll.moveToNext()) {
				if (7 == grouopId) {
					PhotoLayout pl = newPhotoLayout(cursorAll);
					if (!lPl.contains(pl)) {
						lPl.add(pl);
					}
				} else {
					AddPhotoLayout2List(lPl, cursorAll);
				}
			}
		}
		if(cursorAll != null) cursorAll.close();
		return lPl;
	}

	/**
	 * Exact-locale variant for group 1: only templates whose Region Locale equals regionCode are
	 * returned, and 'ALL', empty locales and AvailableForAll templates are not added.
	 */
	public List<PhotoLayout> getTemplateListOfTW(String regionCode) {
		List<PhotoLayout> lPl = new ArrayList<PhotoLayout>();
		String strSql = "select a.TemplateId,a.Type, a.Name,a.Size,a.Catalog,a.Thumbnail,a.Bgcolor,a.BgImage,a.Width,a.Height,a.PathInAssets,a.GroupId,a.Visible,a.ExpiredDate,a.UpdateTime,a.Version,a.Timestamp,a.NameDesc,a.AvailableForAll,a.Author,a.Status,a.Location, b.Locale from Template a, Region b where a.TemplateHashId = b.TemplateHashId and a.GroupId=1 and b.Locale=?";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(strSql,new String[] { regionCode });
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				AddPhotoLayout2List(lPl, cursor);
			}
		}
		if(cursor != null) cursor.close();
		return lPl;
	}

	/**
	 * Returns every template of a group regardless of region or visibility, still through the
	 * printer size check. TemplateId is varchar, so the descending order compares text: "9" comes
	 * before "10".
	 */
	public List<PhotoLayout> getAllTemplatesByGroupId(int groupId) {
		List<PhotoLayout> lPl = new ArrayList<PhotoLayout>();
		String strSql = "select TemplateId,Type, Name,Size,Catalog,Thumbnail,Bgcolor,BgImage,Width,Height,PathInAssets,GroupId,Visible,ExpiredDate,UpdateTime,Version,Timestamp,NameDesc,AvailableForAll,Author,Status,Location from Template where GroupId = ? order by TemplateId Desc";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(strSql, new String[] { String.valueOf(groupId) });
		if (cursor != null && cursor.getCount() > 0) {
			lPl = new ArrayList<PhotoLayout>();
			while (cursor.moveToNext()) {
				AddPhotoLayout2List(lPl, cursor);
			}			
		}
		if(cursor != null) cursor.close();
		return lPl;
	}

	public List<PhotoLayout> getVisibleTemplatesByGroupIdForCT(int groupId) {
		// Uses the device's default country code from Locale.getDefault() as the region and asks
		// for visible templates only.
		return getTemplateList(Locale.getDefault().getCountry(), groupId, true);
	}

	/**
	 * Writes the PathInAssets value of each visible group 7 template for the default country, one
	 * per line ending in CRLF. This goes through the three-argument getTemplateList, so the
	 * printer size check applies to group 7 here. An empty list still writes an empty file.
	 */
	public void recordVisibleTemplate(String savePath) throws Exception {
		List<PhotoLayout> layouts = getVisibleTemplatesByGroupIdForCT(7);
		StringBuilder sb = new StringBuilder();
		if (layouts != null) {
			for (PhotoLayout pl : layouts) {
				sb.append(pl.fileName);
				sb.append("\r\n");
			}
		}
		writeFile(sb.toString(), savePath);
	}

	/**
	 * readLine splits on \n, \r or \r\n, so lines written by recordVisibleTemplate come back
	 * without their CRLF; FileReader uses the platform default charset.
	 */
	public List<String> readFile(String filePath) throws Exception {
		File file = new File(filePath);
		BufferedReader br = new BufferedReader(new FileReader(file));
		List<String> list = new ArrayList<String>();
		String line = null;
		while ((line = br.readLine()) != null) {
			list.add(line);
		}
		br.close();
		return list;
	}

	public void writeFile(String content, String savePath) throws Exception {
		// FileWriter without the append flag replaces any existing file at savePath.
		BufferedWriter bw = new BufferedWriter(new FileWriter(savePath));
		bw.write(content);
		bw.close();
	}

	/**
	 * Maps one row of the select lists used in this class, whose first 22 columns follow Template
	 * order from TemplateId to Location. Each call runs separate queries on Region, Language and
	 * Layer for the row's TemplateHashId.
	 */
	private PhotoLayout newPhotoLayout(Cursor cursor) {
		PhotoLayout pl = new PhotoLayout();
		pl.setId(cursor.getString(0));
		// This is the same hashCode that addPhotoLayout used as TemplateHashId when it wrote the
		// child rows, so the child lookups find them.
		int idHashCode = pl.getId().hashCode();
		pl.setType(cursor.getString(1));
		pl.setName(cursor.getString(2));
		pl.setSize(cursor.getString(3));
		pl.setCatalog(cursor.getString(4));
		Regions rs = new Regions();
		// getRegionsByTemplateId returns null when no Region rows exist, so Regions may hold a
		// null list.
		rs.setRegions(getRegionsByTemplateId(idHashCode));
		pl.setRegions(rs);
		pl.setThumbnail(cursor.getString(5));
		Layers ls = new Layers();
		ls.setLayers(getLayersByTemplateId(pl.getId().hashCode()));
		pl.setLayers(ls);
		pl.setBgcolor(cursor.getString(6));
		pl.setBgimage(cursor.getString(7));
		pl.setWidth(cursor.getInt(8));
		pl.setHeight(cursor.getInt(9));
		pl.fileName = cursor.getString(10);
		pl.groupId = cursor.getInt(11);
		pl.setVisible(cursor.getInt(12));
		pl.setExpiration(cursor.getString(13));
		pl.setTimestamp(cursor.getString(16));

		// nname
		List<NLanguage> languages = getLanguagesByTemplateId(idHashCode);
		NName nname = new NName();
		nname.setDesc(cursor.getString(17));
		// getLanguagesByTemplateId returns null when there are no rows; in that case the NName
		// keeps whatever languages list it starts with.
		if (languages != null) {
			nname.setLanguages(languages);
		}
		// The name value comes from the Name column, while NameDesc (column 17) fills the
		// description.
		nname.setValue(cursor.getString(2));
		pl.setNname(nname);

		// AvailableForAll is stored as 1 or 0; any other value reads as false.
		pl.setAvailableForAll(cursor.getInt(18) == 1);

		pl.setAuthor(cursor.getString(19));
		pl.setStatus(cursor.getInt(20));
		pl.setLocation(cursor.getString(21));
		return pl;
	}

	/**
	 * Upsert entry point keyed by the hashCode of the layout's id. It returns that hash after an
	 * insert, or after an update when isUpdate is true. It returns -1 for a null layout or when
	 * the template exists and isUpdate is false. Being synchronized, it runs one at a time with
	 * the other synchronized methods of this helper, from the existence check through the writes.
	 */
	public synchronized int addPhotoLayout(PhotoLayout photoLayout, boolean isUpdate) {
		int i = -1;
		if (photoLayout != null) {
			if (isExistPhotoLayout(photoLayout.getId().hashCode())) {
				if (isUpdate) {
					i = updatePhotoLayout(photoLayout);
				}
			} else {
				i = addPhotoLayout(photoLayout);
			}
		}
		return i;
	}

	// 添加一条数据
	private int addPhotoLayout(PhotoLayout photoLayout) {
		// template pk
		int hashOfTemplateId = photoLayout.getId().hashCode();

		// 添加Layer
		List<Layer> layers = null;
		// Child rows go in before the Template row, all under hashOfTemplateId; each insert is its
		// own statement with no enclosing transaction, so an exception partway leaves the rows
		// already written in place.
		if (photoLayout.getLayers() != null) {
			layers = photoLayout.getLayers().getLayers();
		}
		if (layers != null && layers.size() > 0) {
			for (Layer l : layers) {
				// Background color and image are always stored as empty text here, not taken from
				// the Layer.
				addLayers(hashOfTemplateId, l.getId(), l.getX(), l.getY(),
						l.getWidth(), l.getHeight(), l.getType(), l.getImage(),
						"", "", l.getLabel(), l.getFontColor(), l.getRotate(),
						l.IsDate(), l.getMask());
			}
		}

		// 添加Regions
		List<Region> regions = null;
		if (photoLayout.getRegions() != null) {
			regions = photoLayout.getRegions().getRegions();
		}
		if (regions != null && regions.size() > 0) {
			for (Region l : regions) {
				// Each Region row also copies the layout's groupId.
				addRegions(l.getLocale(), l.getName(), hashOfTemplateId,
						photoLayout.groupId);
			}
		}
		// nname
		List<NLanguage> languages = null;
		if (photoLayout.getNname() != null) {
			languages = photoLayout.getNname().getLanguages();
		}
		if (languages != null && languages.size() > 0) {
			for (NLanguage nl : languages) {
				addLanguages(nl.getLang(), nl.getValue(), hashOfTemplateId);
			}
		}

		// Formatted with the device's default locale and time zone, and stored as UpdateTime.
		String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date());
		// nameDesc stays "" when there is no NName, but an NName with a null desc passes null on,
		// and the insert stores it as the text "null" through String.valueOf.
		String nameDesc = "";
		if (photoLayout.getNname() != null) {
			nameDesc = photoLayout.getNname().getDesc();
		}
		// 添加模板
		addPhotoLayout(photoLayout.getId(), photoLayout.getType(),
				photoLayout.getName(), photoLayout.getSize(),
				photoLayout.getCatalog(), photoLayout.getThumbnail(),
				photoLayout.getBgcolor(), photoLayout.getBgimage(),
				photoLayout.getWidth(), photoLayout.getHeight(),
				photoLayout.fileName, photoLayout.groupId,
				photoLayout.getVisible(), photoLayout.getExpiration(),
				currentDate, "X.X", photoLayout.getTimestamp(), nameDesc,
				photoLayout.isAvailableForAll(), photoLayout.getAuthor(),
				photoLayout.getStatus(), photoLayout.getLocation());
		// Same value the insert used as TemplateHashId.
		return hashOfTemplateId;
	}
	
	/**
	 * templateId here is the TemplateHashId, the hash of the text id; Visible is written into the
	 * SQL as 0 or 1 while the id is bound. A hash that matches no row changes nothing.
	 */
	public void updatePhotoLayoutVisible(boolean isVisible, int templateId) {
		int visible = 0;
		if (isVisible) {
			visible = 1;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("update Template set  Visible=" + visible
				+ " where TemplateHashId=?", new String[] { String.valueOf(templateId) });
	}

	/**
	 * Child rows are replaced only for non-empty lists: a null or empty layers, regions or
	 * languages list leaves the stored rows untouched rather than clearing them. The Template row
	 * is then rewritten in place, with UpdateTime refreshed and Version set to empty text.
	 */
	private int updatePhotoLayout(PhotoLayout photoLayout) {
		// template pk
		int hashOfTemplateId = photoLayout.getId().hashCode();

		// 添加Layer
		List<Layer> layers = null;
		if (photoLayout.getLayers() != null) {
			layers = photoLayout.getLayers().getLayers();
		}
		if (layers != null && layers.size() > 0) {
			// delete layers by temlateid-hashOfTemplateId
			deleteLayersByTemplateId(hashOfTemplateId);
			for (Layer l : layers) {
				addLayers(hashOfTemplateId, l.getId(), l.getX(), l.getY(),
						l.getWidth(), l.getHeight(), l.getType(), l.getImage(),
						"", "", l.getLabel(), l.getFontColor(), l.getRotate(),
						l.IsDate(), l.getMask());
			}
		}

		// 添加Regions
		List<Region> regions = null;
		if (photoLayout.getRegions() != null) {
			regions = photoLayout.getRegions().getRegions();
		}
		if (regions != null && regions.size() > 0) {
			// delete regions by temlateid-hashOfTemplateId
			deleteRegionsByTemplateId(hashOfTemplateId);
			for (Region l : regions) {
				addRegions(l.getLocale(), l.getName(), hashOfTemplateId,
						photoLayout.groupId);
			}
		}
		// nname
		List<NLanguage> languages = null;
		if (photoLayout.getNname() != null) {
			languages = photoLayout.getNname().getLanguages();
		}
		if (languages != null && languages.size() > 0) {
			deleteLanguagesByTemplateId(hashOfTemplateId);
			for (NLanguage nl : languages) {
				addLanguages(nl.getLang(), nl.getValue(), hashOfTemplateId);
			}
		}

		// 添加模板
		String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date());
		String nameDesc = "";
		if (photoLayout.getNname() != null) {
			nameDesc = photoLayout.getNname().getDesc();
		}
		// Converted to 1 or 0 here because the row-level update takes an int, while the insert
		// path takes the boolean.
		int available = 0;
		if (photoLayout.isAvailableForAll()) {
			available = 1;
		}

		updatePhotoLayout(hashOfTemplateId, photoLayout.getType(),
				photoLayout.getName(), photoLayout.getSize(),
				photoLayout.getCatalog(), photoLayout.getThumbnail(),
				photoLayout.getBgcolor(), photoLayout.getBgimage(),
				photoLayout.getWidth(), photoLayout.getHeight(),
				photoLayout.fileName, photoLayout.groupId,
				photoLayout.getVisible(), photoLayout.getExpiration(),
				currentDate, "", photoLayout.getTimestamp(), nameDesc,
				available, photoLayout.getAuthor(), photoLayout.getStatus(),
				photoLayout.getLocation());
		return hashOfTemplateId;
	}

	/**
	 * Deletes the child rows before the template row and returns true even when no row had the
	 * given hash.
	 */
	public synchronized boolean deletePhotoLayout(int photoLayoutId) {
		deleteLayersByTemplateId(photoLayoutId);
		deleteRegionsByTemplateId(photoLayoutId);
		deleteLanguagesByTemplateId(photoLayoutId);
		deleteTemplateById(photoLayoutId);
		return true;
	}

	// 添加一个模板
	private int addPhotoLayout(String templateId, String type, String name,
			String size, String catalog, String thumbnail, String bgcolor,
			String bgImage, int width, int height, String fileName,
			int groupId, int visible, String expiredDate, String updateDate,
			String version, String timestamp, String nameDesc,
			boolean isAvailableForAll, String author, int status,
			String location) {
		// The insert has no column list, so the 23 values must follow the Template column order
		// from initDB, starting with templateId.hashCode() as the primary key. String.valueOf
		// turns a null field into the text "null", not SQL NULL. An existing key makes execSQL
		// throw SQLException; addPhotoLayout(PhotoLayout, boolean) checks isExistPhotoLayout
		// before this runs.
		SQLiteDatabase db = this.getWritableDatabase();
		int available = 0;
		if (isAvailableForAll) {
			available = 1;
		}
		db.execSQL("insert into Template values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? )",
				new Object[] { templateId.hashCode(), String.valueOf(templateId),
						String.valueOf(type), String.valueOf(name), String.valueOf(size),
						String.valueOf(catalog), String.valueOf(thumbnail),
						String.valueOf(bgcolor), String.valueOf(bgImage), width, height,
						String.valueOf(fileName), groupId, visible,
						String.valueOf(expiredDate), String.valueOf(updateDate),
						String.valueOf(version), String.valueOf(timestamp),
						String.valueOf(nameDesc), available, String.valueOf(author),
						status, String.valueOf(location) });
		return templateId.hashCode();
	}

	/**
	 * Rewrites every column except TemplateHashId and TemplateId; the id is bound as text and
	 * matched against the integer key.
	 */
	private int updatePhotoLayout(int id, String type, String name,
			String size, String catalog, String thumbnail, String bgcolor,
			String bgImage, int width, int height, String fileName,
			int groupId, int visible, String expiredDate, String updateDate,
			String version, String timestamp, String nameDesc,
			int available, String author, int status, String location) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("update Template set Type=?,Name=?,Size=?,Catalog=?"
				+ ",Thumbnail=?,bgcolor=?,BgImage=?,Width=?,Height=?"
				+ ",PathInAssets=?,GroupId=?, Visible=?,ExpiredDate=?"
				+ ",UpdateTime=?,Version=?,Timestamp=?,NameDesc=?"
				+ ",AvailableForAll=?, Author=?, Status=?, Location=?"
				+ " where TemplateHashId=?",
				new Object[] { String.valueOf(type), String.valueOf(name),
						String.valueOf(size), String.valueOf(catalog),
						String.valueOf(thumbnail), String.valueOf(bgcolor),
						String.valueOf(bgImage), width, height,
						String.valueOf(fileName), groupId, visible,
						String.valueOf(expiredDate), String.valueOf(updateDate),
						String.valueOf(version), String.valueOf(timestamp),
						String.valueOf(nameDesc), available, String.valueOf(author),
						status, String.valueOf(location), String.valueOf(id) });
		return id;
	}

	// 判断模板数据是否存在id=Hashcode
	private boolean isExistPhotoLayout(int id) {
		// count(*) always yields exactly one row, so existence comes down to the count being above
		// zero.
		boolean isExist = false;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from Template where TemplateHashId=?",new String[] { String.valueOf(id) });
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0) {
				isExist = true;
			}
			if(cursor != null) cursor.close();
		}else{
			if(cursor != null) cursor.close();
		}
		return isExist;
	}

	// 添加一个地区数据
	private long addRegions(String locale, String name, int templateId,
			int groupId) {
		// SQLiteDatabase.insert returns the new RegionId, or -1 on error.
		ContentValues values = new ContentValues();
		values.put("Locale", locale);
		values.put("Name", name);
		values.put("TemplateHashId", templateId);
		values.put("GroupId", groupId);
		SQLiteDatabase db = getWritableDatabase();
		return db.insert("Region", null, values);
	}

	// 添加语言
	private long addLanguages(String lang, String value, int templateId) {
		// Language and Value come from the NLanguage, and Description is left NULL by this insert.
		ContentValues values = new ContentValues();
		values.put("Language", lang);
		values.put("Value", value);
		values.put("TemplateHashId", templateId);
		SQLiteDatabase db = getWritableDatabase();
		return db.insert("Language", null, values);
	}

	// 添加一个layer
	private long addLayers(int templateId, String layerId, int x, int y,
			int width, int height, String type, String image, String bgColor,
			String bgImage, String label, String fontColor, int rotate,
			boolean isdate, String mask) {
		// IsDate is stored as 1 or 0, and getLayersByTemplateId treats 1 as a date layer.
		ContentValues values = new ContentValues();
		values.put("LayerId", layerId);// 唯一标识
		values.put("X", x);// x
		values.put("Y", y);// y
		values.put("Width", width);// width
		values.put("Height", height);// height
		values.put("Type", type);// type
		values.put("Image", image);// image
		values.put("TemplateHashId", templateId);// 外键id
		values.put("BgColor", bgColor);
		values.put("BgImage", bgImage);
		values.put("Label", label);
		values.put("FontColor", fontColor);
		values.put("Rotate", rotate);
		values.put("Mask", mask);
		int isDate = 0;
		if (isdate) {
			isDate = 1;
		}
		values.put("IsDate", isDate);
		SQLiteDatabase db = this.getWritableDatabase();
		return db.insert("Layer", null, values);
	}

	// 删除layer数据
	private void deleteLayersByTemplateId(int templateId) {
		// templateId is an int, so the concatenated SQL holds only a number, for example "... =
		// -12345".
		String sql = "delete from Layer where TemplateHashId  = " + templateId;
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
	}

	// 删除地区数据
	private void deleteRegionsByTemplateId(int templateId) {
		// Same pattern as the layer delete, applied to Region rows of one template hash.
		String sql = "delete from Region where TemplateHashId  = " + templateId;
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
	}

	// 删除语言数据
	private void deleteLanguagesByTemplateId(int templateId) {
		// Removes all Language rows of one template hash.
		String sql = "delete from Language where TemplateHashId  = "+ templateId;
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
	}

	/**
	 * Removes the Template row itself; deletePhotoLayout calls this last, after the child rows are
	 * gone.
	 */
	private void deleteTemplateById(int templateId) {
		String sql = "delete from Template where TemplateHashId  = "+ templateId;
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
	}

	/**
	 * Looks a template up by PathInAssets, maps only the first matching row, and returns null when
	 * none match.
	 */
	public synchronized PhotoLayout getPhotoLayoutByFileName(String fileName) {
		PhotoLayout layout = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String strSql = "select TemplateId,Type, Name,Size,Catalog,Thumbnail,Bgcolor,BgImage,Width,Height,PathInAssets,GroupId,Visible,ExpiredDate,UpdateTime,Version,Timestamp,NameDesc,AvailableForAll,Author,Status,Location from Template where PathInAssets = ?";
		Cursor cursor = db.rawQuery(strSql, new String[] { fileName });
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			layout = newPhotoLayout(cursor);
			if(cursor != null) cursor.close();
		} else {
			if(cursor != null) cursor.close();
		}
		return layout;
	}

	/**
	 * Reads Locale at position 1 and Name at position 2 of select *. Returns null, not an empty
	 * list, when there are no rows.
	 */
	private List<Region> getRegionsByTemplateId(int templateId) {
		List<Region> regions = new ArrayList<Region>();
		SQLiteDatabase db = this.getReadableDatabase();
		String strSql = "select * from Region where TemplateHashId = ?";
		Cursor cursor = db.rawQuery(strSql, new String[] { String.valueOf(templateId) });
		if (cursor != null && cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				Region region = new Region();
				region.setLocale(cursor.getString(1));
				region.setName(cursor.getString(2));
				regions.add(region);
			}

			if(cursor != null) cursor.close();
		} else {
			if(cursor != null) cursor.close();
			regions = null;
		}
		return regions;
	}

	private List<NLanguage> getLanguagesByTemplateId(int templateId) {
		List<NLanguage> layers = new ArrayList<NLanguage>();
		SQLiteDatabase db = this.getReadableDatabase();
		String strSql = "select * from Language where TemplateHashId = ?";
		// Lang, Value and Desc come from positions 2, 3 and 4 of select *; no rows gives null.
		Cursor cursor = db.rawQuery(strSql, new String[] { String.valueOf(templateId) });
		if (cursor != null && cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				NLanguage layer = new NLanguage();
				layer.setLang(cursor.getString(2));
				layer.setValue(cursor.getString(3));
				layer.setDesc(cursor.getString(4));
				layers.add(layer);
			}
			if(cursor != null) cursor.close();
		} else {
			if(cursor != null) cursor.close();
			layers = null;
		}
		return layers;
	}

	// 查询模板的layer数据
	private List<Layer> getLayersByTemplateId(int templateId) {
		// Unlike the region and language readers, this returns an empty list when nothing matches;
		// positions 8 to 10 (TemplateHashId and the background pair) are not read.
		List<Layer> layers = new ArrayList<Layer>();
		SQLiteDatabase db = this.getReadableDatabase();
		String strSql = "select * from Layer where TemplateHashId = ?";
		Cursor cursor = db.rawQuery(strSql, new String[] { String.valueOf(templateId) });
		if (cursor != null && cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				Layer layer = new Layer();
				layer.setId(cursor.getString(1));
				layer.setX(cursor.getInt(2));
				layer.setY(cursor.getInt(3));
				layer.setWidth(cursor.getInt(4));
				layer.setHeight(cursor.getInt(5));
				layer.setType(cursor.getString(6));
				layer.setImage(cursor.getString(7));
				layer.setLabel(cursor.getString(11));
				layer.setFontColor(cursor.getString(12));
				layer.setRotate(cursor.getInt(13));
				layer.setMask(cursor.getString(15));
				// For a date layer, the label is replaced at read time by
				// KAUtil.getInstance().getLocalDate(mContext); the stored Label keeps its written
				// value.
				if (cursor.getInt(14) == 1) {
					layer.setIsdate("true");
					layer.setLabel(KAUtil.getInstance().getLocalDate(mContext));
				}
				layers.add(layer);
			}
			if(cursor != null) cursor.close();
		} else {
			if(cursor != null) cursor.close();
		}
		return layers;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created.
		initDB(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any version change drops all four tables and recreates them empty, so stored templates
		// must be written again afterwards.
		dropOldTables(db);
		
		initDB(db);
	}

	/**
	 * Drops Template, Region, Layer and Language in that order; IF EXISTS stops a missing table
	 * from raising an error.
	 */
	private void dropOldTables(SQLiteDatabase db) {
		String tt = "Template";
		String tr = "Region";
		String tl = "Layer";
		String tL = "Language";
		String strSql = "DROP TABLE IF EXISTS ";
		db.execSQL(strSql + tt);
		db.execSQL(strSql + tr);
		db.execSQL(strSql + tl);
		db.execSQL(strSql + tL);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Downgrades get the same drop and recreate, because SQLiteOpenHelper's default
		// onDowngrade throws.
		dropOldTables(db);
		
		initDB(db);
	}
}
