/*
 * Shared pull-parser scaffolding for the node classes: parse() checks the start tag, lets the
 * subclass read attributes and children, then checks the end tag. Subclasses set nodeName and
 * parser in their constructors and all share one parser. Each nested parse must therefore leave it
 * on that node's END_TAG so the caller's loop can continue. The attribute helpers treat empty
 * values as missing and either fail or apply a default.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class NXmlNodeBase  {
    protected String nodeName;
    protected XmlPullParser parser;
    protected String text;

    protected void parse() throws Exception  {
        parser.require(XmlPullParser.START_TAG, null, nodeName);
        parseAttributes();
        // For an empty element such as <name value="x"/>, the pull parser still reports a separate
        // END_TAG, and next() moves to it. parseSubNodes is never called in that case, so child
        // lists stay null.
        if(parser.isEmptyElementTag())  {
            parser.next();
        } else {
            parseSubNodes();
        }
        parser.require(XmlPullParser.END_TAG, null, nodeName);

    }

    protected void skip() throws Exception  {
        if(parser.getEventType() != XmlPullParser.START_TAG)    {
        throw new IllegalStateException();
    }
        // Depth counting consumes a whole subtree: for <a><b/></a> starting on a, depth goes 1, 2,
        // 1, 0 and stops on a's END_TAG.
        int depth = 1;
        while(depth != 0)   {
        switch(parser.next())   {
            case XmlPullParser.END_TAG:
                depth --;
                break;
            case XmlPullParser.START_TAG:
                depth ++ ;
                break;
        }
    }
    }

    protected String getTextOfCurNode() throws Exception    {
        String val = "";
        String curTag = parser.getName();
        if(!parser.isEmptyElementTag()) {
            // Nested elements are skipped and only the last TEXT event is kept, so "ab<c/>de"
            // returns "de".
            while(parser.next() != XmlPullParser.END_TAG)    {
                if(parser.getEventType() != XmlPullParser.TEXT) {
                    if(parser.getEventType() == XmlPullParser.START_TAG){
                        skip();
                    }
                    continue;
                }
                val = parser.getText();
            }
            parser.require(XmlPullParser.END_TAG, null, curTag);
        } else {
            parser.next();
        }
        return val;
    }

    protected String getStringAttribute(String attrName) throws XmlPullParserException  {
        return getStringAttribute(attrName, true, null);
    }

    protected String getStringAttribute(String attrName, String defaultVal) throws XmlPullParserException   {
        return getStringAttribute(attrName, false, defaultVal);
    }

    protected String getStringAttribute(String attrName, boolean required, String defaultVal) throws XmlPullParserException {
        String val = parser.getAttributeValue(null, attrName);
        // An empty string counts as missing, and a non-required attribute with a null default
        // yields "".
        if((val == null) || (val.length() == 0)) {
            if(required) {
                throw new XmlPullParserException("Missed the Required Attribute:" + attrName);
            } else	{
                if(defaultVal == null)	{
                    val = "";
                } else	{
                    val = defaultVal;
                }
            }
        }
        return val;
    }

    protected int getIntegerAttribute(String attrName) throws XmlPullParserException {
        return getIntegerAttribute(attrName, true, -1);
    }

    protected int getIntegerAttribute(String attrName, int defaultVal) throws XmlPullParserException {
        return getIntegerAttribute(attrName, false, defaultVal);
    }

    protected int getIntegerAttribute(String attrName, boolean required, int defaultVal) throws XmlPullParserException {
        int result = defaultVal;
        String val = parser.getAttributeValue(null, attrName);
        if((val == null) || (val.length() == 0)) {
            if(required) {
                throw new XmlPullParserException("Missed the Required Attribute:" + attrName);
            } else	{
                result = defaultVal;
            }
        } else	{
            try	{
                // Integer.valueOf accepts only whole decimal numbers with an optional sign. So
                // "12" gives 12, while "1.5" or " 12" throw and are rethrown as
                // XmlPullParserException.
                result = Integer.valueOf(val);
            } catch(Exception e)	{
                throw new XmlPullParserException("Attribute Contains not expected Int val:" + attrName);
            }
        }
        return result;
    }

    abstract protected void parseAttributes() throws Exception;
    abstract protected void parseSubNodes() throws Exception;

}
