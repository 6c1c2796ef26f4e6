/*
 * Serializable record of one picture edit: its rotation, parent, content and display rectangles, a
 * format string, and source and save paths. The rectangle setters ignore null and copy into the
 * existing BaseRect objects, so those fields keep their instances. deepClone copies the whole
 * object by serializing it into memory and reading it back.
 */
package com.vallenor.mobile.util.images;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PictureEditData implements Serializable {
    public int rotateDegree;
    public BaseRect parent = new BaseRect();
    public BaseRect content = new BaseRect();
    public BaseRect disPalyRect = new BaseRect();
    public String rateFormat;
    public String savePath;
    public String path;
    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setParent(BaseRect parent) {
        if (parent != null)
            this.parent.set(parent);
    }

    public void setConetent(BaseRect content) {
        if (content != null)
            this.content.set(content);
    }

    public void setDisplay(BaseRect display) {
        if (display != null)
            this.disPalyRect.set(display);
    }
    public Object  deepClone() throws Exception{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(this);
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bis);
        return ois.readObject();

    }
    /**
     * A display rectangle with zero width or height marks the data as unusable.
     */
    public boolean isInvalid(){
        return disPalyRect.getWidth()==0||disPalyRect.getHeight()==0;
    }
}
