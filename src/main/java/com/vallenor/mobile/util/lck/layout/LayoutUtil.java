/*
 * Loads a PhotoLayout from template XML. The path overload opens the file and delegates to the
 * stream overload, which walks the document with a pull parser and builds the layout from a
 * template element. Failures are logged and give a null result rather than an exception.
 */
package com.vallenor.mobile.util.lck.layout;

import android.util.Log;

import com.vallenor.mobile.util.lck.layout.bean.NTemplate;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Helper class to parse layout templates from XML.
 */
public class LayoutUtil {
	private static final String TAG = "LayoutUtil";

	/**
	 * Parses a template from the XML file at the given path.
	 * 
	 * @return the parsed layout, or null on failure
	 */
	public static PhotoLayout parseTemplate(String templateFilePath) {
		// The file stream is closed here in finally, because the stream overload never closes its
		// input.
		FileInputStream fInput = null;
		PhotoLayout layout = null;
		try {
			fInput = new FileInputStream(new File(templateFilePath));
			layout = parseTemplate(fInput);
		} catch (Exception e) {
			Log.e(TAG, "** Failed to parse the template from file:" + templateFilePath, e);
		} finally {
			if (fInput != null)
				try {
					fInput.close();
				} catch (Exception e) {
				}
		}

		return layout;
	}

	public static PhotoLayout parseTemplate(InputStream in) {

		PhotoLayout template = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces off, getName returns the tag name as written, including any prefix.
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			// A null encoding lets the parser detect it from the document.
			xpp.setInput(in, null);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					Log.d(TAG, "**Start parse Template XML content");
				} else if (eventType == XmlPullParser.START_TAG) {
					String tagName = xpp.getName();
					if (tagName.equals("template")) {
						Log.d(TAG, "**Found Required template Tag");
						// NTemplate reads from the same parser, so the loop resumes wherever it
						// leaves the cursor; if several template tags appear, the last one wins.
						NTemplate ntemplate = new NTemplate(xpp);
						ntemplate.parseTemplate();
						template = ntemplate.toPhotoLayout();
					} else {
						Log.w(TAG, "**Skip unrecognized Tag:" + tagName);
					}
				} else {
					Log.i(TAG, "**Skip unrecognized event:" + eventType);
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			// A failure after a template was built still returns that template; a failure before
			// any returns null.
			Log.e(TAG, "** Failed to parse the template XML content!", e);
		}

		return template;
	}
}
