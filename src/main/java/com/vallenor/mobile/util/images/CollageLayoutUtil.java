/*
 * Lays out one to five pictures as non-overlapping cells inside a panel for a collage editor.
 * setPictures appends image paths and reads each file's pixel size without decoding pixels. The
 * Pic records it builds are then shared by every layout method, by getPic lookups and by delePic
 * removal. getLayoutsModel offers one drawable per layout for the current count, and getEditLayers
 * turns a chosen index and the panel size into EditLayer rectangles that keep each picture's
 * aspect ratio and sit 10 apart. Pictures must be added before layouts are requested, because
 * every handler reads mPics by position and divides by the stored sizes.
 */
package com.vallenor.mobile.util.images;

import android.graphics.BitmapFactory;

import com.vallenor.mobile.util.R;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("all") public class CollageLayoutUtil {
    /**
     * Number of pictures held. After setPictures or delePic it equals mPics.length.
     * getLayoutsModel and getEditLayers switch on it, so any value outside 1 to 5 makes both
     * return null.
     */
    int pictureCount = 0;
    /**
     * Pictures in insertion order; null until the first non-empty setPictures call. Every layout
     * handler indexes it directly, so it must hold at least as many entries as that layout uses.
     */
    Pic mPics[];

    /**
     * Appends rather than replaces: existing Pic objects stay at the front as the same instances,
     * and new ones follow in argument order. For example, with two pictures held and three paths
     * passed, start is 2, pictureCount becomes 5 and the new paths fill slots 2 to 4. A null or
     * empty array changes nothing.
     */
    public void setPictures(String[] pathes) {
        if (pathes == null || pathes.length == 0) {
            return;
        }
        // start must be taken before pictureCount grows, since it marks where the new entries
        // begin.
        int start = pictureCount;
        pictureCount += pathes.length;
        Pic[] pics = new Pic[pictureCount];
        for (int ii = 0; ii < start; ii++) {
            pics[ii] = mPics[ii];
        }
        for (int ii = start; ii < pictureCount; ii++) {
            Pic pic = new Pic(pathes[ii - start]);
            // Sizes are read once here; the layout handlers later divide by owd and oht.
            decodeBounds(pic);
            pics[ii] = pic;
        }
        // The field is replaced only after the new array is fully filled.
        mPics = pics;
    }
    
    /**
     * Fills owd and oht from the image file. With inJustDecodeBounds set, BitmapFactory returns no
     * bitmap and only reports outWidth and outHeight, so no pixel memory is allocated. If the path
     * is null or the file does not exist, the sizes are left untouched, which for a new Pic means
     * 0.
     */
    private void decodeBounds(Pic p) {
        String path = p.path;
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                p.owd = options.outWidth;
                p.oht = options.outHeight;
            }
        }
    }

    /**
     * Per-picture record of the file path, its pixel width owd, its height oht and an EditLayer.
     * As a non-static inner class, each instance belongs to the util that created it. Every layout
     * handler passes the same instance to EditLayer.setTag, so a cell can be mapped back to its
     * picture.
     */
    public class Pic {
        String path;
        public int owd;
        public int oht;
        /**
         * delePic calls recycle on this layer when the picture is removed.
         */
        public EditLayer edl;

        public Pic(String path) {
            this.path = path;
        }
         
        /** 调换w和h， 用于在旋转后调用 **/
        public void rotate() {
            int tmp = owd;
            owd = oht;
            oht = tmp;
        }
    }

    /**
     * Returns the drawable ids of the layout thumbnails for the current picture count. Each id's
     * position matches the index that getEditLayers accepts for that count: one layout for one
     * picture, two for two, five for three and four each for four or five. Any other count,
     * including 0 before pictures are added, returns null.
     */
    public int[] getLayoutsModel() {
        int[] resIds = null;
        switch(pictureCount) {
        case 1:
            resIds = new int[]{ R.drawable.collage_1_1 };
            break;
        case 2:
            resIds = new int[]{ R.drawable.collage_2_1, R.drawable.collage_2_2 };
            break;
        case 3:
            resIds = new int[]{ R.drawable.collage_3_1, R.drawable.collage_3_2, R.drawable.collage_3_3,
                    R.drawable.collage_3_4, R.drawable.collage_3_5 };
            break;
        case 4:
            resIds = new int[]{ R.drawable.collage_4_1, R.drawable.collage_4_2, R.drawable.collage_4_3,
                    R.drawable.collage_4_4 };
            break;
        case 5:
            resIds = new int[]{ R.drawable.collage_5_1, R.drawable.collage_5_2, R.drawable.collage_5_3,
                    R.drawable.collage_5_4 };
            break;
        }
        return resIds;
    }

    /**
     * Builds one EditLayer per picture for the given layout index in a panel pwd wide and pht
     * high. Each layer gets left, top, right and bottom edges (right is left plus width), the
     * picture path, and the Pic as its tag. Returns null when pictureCount is outside 1 to 5 or
     * the index has no handler for that count.
     */
    public EditLayer[] getEditLayers(int index, int pwd, int pht) {
        EditLayer[] els = null;
        switch(pictureCount) {
        case 1:
            els = handle1(index, pwd, pht);
            break;
        case 2:
            els = handle2(index, pwd, pht);
            break;
        case 3:
            els = handle3(index, pwd, pht);
            break;
        case 4:
            els = handle4(index, pwd, pht);
            break;
        case 5:
            els = handle5(index, pwd, pht);
            break;
        }
        return els;
    }

    /**
     * Single picture: scales it to fit the panel less 30 on each axis, keeps the aspect ratio,
     * never enlarges it past its file size, and centres it. The index is ignored.
     */
    private EditLayer[] handle1(int index, int pwd, int pht) {

        EditLayer[] els = new EditLayer[1];

        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        int wd = mPics[0].owd;
        int ht = mPics[0].oht;

        float scale1 = ddwd * 1.0f / wd;
        float scale2 = ddht * 1.0f / ht;
        
        // The smaller scale wins so that both axes fit. With pwd 720, pht 1280 and a 4000 by 3000
        // image, ddwd is 690 and ddht is 1250, scale1 is 0.1725 and scale2 is about 0.4167, so s
        // is 0.1725.
        float s = scale1 < scale2 ? scale1 : scale2;
        // Capping at 1 stops small images being enlarged: a 400 by 300 image gets s 1.725, which
        // is capped, so it stays 400 by 300.
        if (s > 1) {
            s = 1;
        }
        int dwd = (int) (wd * s);
        int dht = (int) (ht * s);
        
        // Continuing the example, dwd is 690 and dht is 517, so le is 15, ri is 705, tp is 381 and
        // bt is 898. The shift by one halves the leftover space.
        int le = (pwd - dwd) >> 1;
        int ri = le + dwd;
        int tp = (pht - dht) >> 1;
        int bt = tp + dht;

        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        return els;
    }

    /**
     * Index 0 places the pair side by side and index 1 stacks them; any other index returns null.
     */
    private EditLayer[] handle2(int index, int pwd, int pht) {
        if (index == 0) {
            return handle20(index, pwd, pht);
        } else if (index == 1) {
            return handle21(index, pwd, pht);
        } else {
            return null;
        }
    }

    /**
     * Side-by-side pair sharing one height. Ratios here are width over height, so a picture at
     * height h is h times its ratio wide.
     */
    private EditLayer[] handle20(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[0].owd * 1.0f / mPics[0].oht;
        float ratio2 = mPics[1].owd * 1.0f / mPics[1].oht;

        float dht = ddht;
        // t is the largest shared height at which both widths plus one gap fit in ddwd; taking the
        // smaller of t and ddht makes both axes fit. With a 720 by 1280 panel and two 4:3 images,
        // t is 680 / 2.667 = 255, which is below 1250, so dht is 255 and each width is 340.
        float t = (ddwd - mag) / (ratio1 + ratio2);
        dht = dht < t ? dht : t;
        float dwd1 = dht * ratio1;
        float dwd2 = dht * ratio2;

        EditLayer[] els = new EditLayer[2];
        
        // The pair is centred as one block. In the example twd is 690, basex is 15 and basey is
        // 512.
        int twd = (int) (dwd1 + dwd2 + mag);
        final int basex = (pwd - twd) / 2;
        final int basey = (int) ((pht - dht) / 2);
        
        int le = basex, ri = (int) (le + dwd1);
        int tp = basey, bt = (int) (tp + dht);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        // The second cell starts exactly mag after the first cell's right edge, so the gap stays
        // 10 after ri is truncated to int.
        le = ri + mag;
        ri = (int) (le + dwd2);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        return els;
    }

    /**
     * Vertical stack of the pair, the transpose of handle20. Ratios are height over width, both
     * cells share width dwd, and t is the widest width at which both heights plus one gap fit in
     * ddht.
     */
    private EditLayer[] handle21(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[0].oht * 1.0f / mPics[0].owd;
        float ratio2 = mPics[1].oht * 1.0f / mPics[1].owd;

        float dwd = ddwd;
        float t = (ddht - mag) / (ratio1 + ratio2);
        dwd = dwd < t ? dwd : t;
        float dht1 = dwd * ratio1;
        float dht2 = dwd * ratio2;

        EditLayer[] els = new EditLayer[2];
        
        int tht = (int) (dht1 + dht2 + mag);
        final int basex = (int) ((pwd - dwd) / 2);
        final int basey = (pht - tht) / 2;
        
        int le = basex, ri = (int) (le + dwd);
        int tp = basey, bt = (int) (tp + dht1);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        // The second cell starts one gap below the first and keeps the same left and right edges.
        tp = bt + mag;
        bt = (int) (tp + dht2);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        return els;
    }

    /**
     * Dispatches the five three-picture layouts; for an index outside 0 to 4 the method returns
     * els, which is still null.
     */
    private EditLayer[] handle3(int index, int pwd, int pht) {
        EditLayer[] els = null;

        switch (index) {
        case 0:
            return handle30(index, pwd, pht);
        case 1:
            return handle31(index, pwd, pht);
        case 2:
            return handle32(index, pwd, pht);
        case 3:
            return handle33(index, pwd, pht);
        case 4:
            return handle34(index, pwd, pht);
        default:
            break;
        }

        return els;
    }

    /**
     * Picture 0 alone on the left; pictures 1 and 2 stacked on the right with a shared width dwd.
     * Ratios are height over width.
     */
    private EditLayer[] handle30(int index, int pwd, int pht) {
        int mag = 10;
        float ratio1 = mPics[0].oht * 1.0f / mPics[0].owd;
        float ratio2 = mPics[1].oht * 1.0f / mPics[1].owd;
        float ratio3 = mPics[2].oht * 1.0f / mPics[2].owd;

        // Width bound for the right column. Make the left picture's width equal to the column's
        // height, gap included, divided by ratio1, and require left width plus gap plus dwd to
        // equal pwd minus 40. Solving that gives this expression.
        float dwd = pwd -3 * mag - mag - mag / ratio1;
        dwd *= ratio1 / (ratio1 + ratio2 + ratio3);
        // Height bound: the two stacked heights plus one gap must fit in pht minus 40.
        float t = (pht - 3 * mag - mag) / (ratio2 + ratio3);
        dwd = dwd < t ? dwd : t;
        int picWidth2 = mPics[1].owd;
        int picWidth3 = mPics[2].owd;
        // If either right-hand file is narrower than the computed width, the column shrinks to the
        // narrower file width. With file widths 800 and 600 and a computed dwd of 700, dwd becomes
        // 600.
        if (picWidth2 < dwd || picWidth3 < dwd) {
            dwd = picWidth2 < picWidth3 ? picWidth2 : picWidth3;
        }
        float dht2 = mPics[1].oht * (dwd / picWidth2);
        float dht3 = mPics[2].oht * (dwd / picWidth3);

        // tht is the right column's full height; it sizes the left picture and sets the vertical
        // centring.
        float tht = dht2 + dht3 + mag;

        int pic0Width = mPics[0].owd;
        int pic0Hight = mPics[0].oht;
        float dwd1 = 0, dht1 = 0;
        // The left picture is shrunk to the column height if it is taller, and otherwise kept at
        // its file size.
        if (pic0Hight > tht) {
            dht1 = tht;
            dwd1 = (dht1 / pic0Hight) * pic0Width;
        } else {
            dwd1 = pic0Width;
            dht1 = pic0Hight;
        }
        EditLayer[] els = new EditLayer[3];
        int twd = (int) (dwd1 + dwd + mag);
        final int basex = (int) ((pwd - twd) / 2);
        final int basey = (int) ((pht - tht) / 2);

        int le = basex, ri = (int) (le + dwd1);
        // Offsetting by half the height difference centres the left picture beside the right
        // column.
        int tp = (int) (basey + (tht - dht1) / 2), bt = (int) (tp + dht1);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        le = ri + mag;
        ri = (int) (le + dwd);
        tp = basey;
        bt = (int) (tp + dht2);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        tp = bt + mag;
        bt = (int) (tp + dht3);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        return els;
    }

    /**
     * Mirror of handle30: pictures 0 and 1 are stacked on the left with shared width dwd and
     * picture 2 stands alone on the right. ratio1 belongs to picture 2, so the same formulas apply
     * with the lone picture moved.
     */
    private EditLayer[] handle31(int index, int pwd, int pht) {
        int mag = 10;
        float ratio1 = mPics[2].oht * 1.0f / mPics[2].owd;
        float ratio2 = mPics[0].oht * 1.0f / mPics[0].owd;
        float ratio3 = mPics[1].oht * 1.0f / mPics[1].owd;

        float dwd = pwd -3 * mag - mag - mag / ratio1;
        dwd *= ratio1 / (ratio1 + ratio2 + ratio3);
        float t = (pht - 3 * mag - mag) / (ratio2 + ratio3);
        dwd = dwd < t ? dwd : t;
        int picWidth2 = mPics[0].owd;
        int picWidth3 = mPics[1].owd;
        if (picWidth2 < dwd || picWidth3 < dwd) {
            dwd = picWidth2 < picWidth3 ? picWidth2 : picWidth3;
        }
        float dht2 = mPics[0].oht * (dwd / picWidth2);
        float dht3 = mPics[1].oht * (dwd / picWidth3);

        float tht = dht2 + dht3 + mag;

        int pic0Width = mPics[2].owd;
        int pic0Hight = mPics[2].oht;
        float dwd1 = 0, dht1 = 0;
        if (pic0Hight > tht) {
            dht1 = tht;
            dwd1 = (dht1 / pic0Hight) * pic0Width;
        } else {
            dwd1 = pic0Width;
            dht1 = pic0Hight;
        }
        EditLayer[] els = new EditLayer[3];
        int twd = (int) (dwd1 + dwd + mag);
        final int basex = (int) ((pwd - twd) / 2);
        final int basey = (int) ((pht - tht) / 2);

        int le = basex, ri = (int) (le + dwd);
        int tp = basey, bt = (int) (tp + dht2);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        tp = bt + mag;
        bt = (int) (tp + dht3);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        le = ri + mag;
        ri = (int) (le + dwd1);
        // Unlike handle30, the lone picture is centred on the whole panel height, not on the
        // column block.
        tp = (int) ((pht - dht1) / 2);
        bt = (int) (tp + dht1);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        return els;
    }

    /**
     * Picture 0 on top; pictures 1 and 2 side by side below with a shared height dht. Ratios are
     * width over height.
     */
    private EditLayer[] handle32(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[0].owd * 1.0f / mPics[0].oht;
        float ratio2 = mPics[1].owd * 1.0f / mPics[1].oht;
        float ratio3 = mPics[2].owd * 1.0f / mPics[2].oht;

        // dht starts from the width bound: both bottom widths plus one gap fit in ddwd. t is the
        // height bound, found by letting the top picture span the bottom row at twd / ratio1 high
        // and requiring that height, a gap and dht to fit in ddht.
        float dht = (ddwd - mag) / (ratio2 + ratio3);
        float t = ((ddht - mag - mag / ratio1) * ratio1) / (ratio1 + ratio2 + ratio3);
        dht = dht < t ? dht : t;
        float dwd2 = dht * ratio2;
        float dwd3 = dht * ratio3;

        float twd = dwd2 + dwd3 + mag;
        float picWidth1 = mPics[0].owd, picHight1 = mPics[0].oht;
        float dwd1, dht1;
        // The top picture keeps its file size when it is narrower than the bottom row. Otherwise
        // it takes the row's width and the matching height. Either way it is then centred within
        // the row width.
        if (picWidth1 < twd) {
            dwd1 = picWidth1;
            dht1 = picHight1;
        } else {
            dwd1 = twd;
            dht1 = (float) (twd / ratio1);
        }

        float tht = dht1 + dht + mag;
        // basex centres the bottom row, since twd is the widest span in this layout.
        final int basex = (int) ((pwd - twd) / 2);
        // The cast applies to pht - tht before halving, so the division is on ints: 101.8 becomes
        // 101, then 50.
        final int basey = (int) (pht - tht) / 2;

        EditLayer[] els = new EditLayer[3];

        int le = (int) ((twd - dwd1) / 2) + basex, ri = (int) (le + dwd1);
        int tp = basey, bt = (int) (tp + dht1);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        tp = bt + mag;
        bt = (int) (tp + dht);
        le = basex;
        ri = (int) (le + dwd2);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        le = ri + mag;
        ri = (int) (le + dwd3);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        return els;
    }

    /**
     * Mirror of handle32: pictures 0 and 1 form the top row and picture 2, whose ratio is ratio1,
     * sits below. The lower picture is centred on the panel width rather than placed from basex.
     */
    private EditLayer[] handle33(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[2].owd * 1.0f / mPics[2].oht;
        float ratio2 = mPics[0].owd * 1.0f / mPics[0].oht;
        float ratio3 = mPics[1].owd * 1.0f / mPics[1].oht;

        float dht = (ddwd - mag) / (ratio2 + ratio3);
        float t = ((ddht - mag - mag / ratio1) * ratio1) / (ratio1 + ratio2 + ratio3);
        dht = dht < t ? dht : t;
        float dwd2 = dht * ratio2;
        float dwd3 = dht * ratio3;

        float twd = dwd2 + dwd3 + mag;
        float picWidth1 = mPics[2].owd, picHight1 = mPics[2].oht;
        float dwd1, dht1;
        if (picWidth1 < twd) {
            dwd1 = picWidth1;
            dht1 = picHight1;
        } else {
            dwd1 = twd;
            dht1 = (float) (twd / ratio1);
        }

        float tht = dht1 + dht + mag;
        final int basex = (int) ((pwd - twd) / 2);
        final int basey = (int) (pht - tht) / 2;

        EditLayer[] els = new EditLayer[3];

        int le = basex, ri = (int) (le + dwd2);
        int tp = basey, bt = (int) (tp + dht);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        le = ri + mag;
        ri = (int) (le + dwd3);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        le = (int) ((pwd - dwd1) / 2);
        ri = (int) (le + dwd1);
        tp = bt + mag;
        bt = (int) (tp + dht1);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        return els;
    }

    /**
     * All three pictures in one column sharing width dwd. Ratios are height over width, and t is
     * the width at which the three heights plus two gaps fit in ddht.
     */
    private EditLayer[] handle34(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[0].oht * 1.0f / mPics[0].owd;
        float ratio2 = mPics[1].oht * 1.0f / mPics[1].owd;
        float ratio3 = mPics[2].oht * 1.0f / mPics[2].owd;

        float dwd = ddwd;
        float t = (ddht - mag - mag) / (ratio1 + ratio2 + ratio3);
        // Example: in a 720 by 1280 panel with three 4:3 images, each ratio is 0.75 and t is 1230
        // / 2.25, about 546.7. That is below 690, so dwd is about 546.7, each height is 410, basex
        // is 86 and basey is 15.
        dwd = t < dwd ? t : dwd;
        float dht1 = dwd * ratio1;
        float dht2 = dwd * ratio2;
        float dht3 = dwd * ratio3;

        float twd = dwd;
        float tht = dht1 + dht2 + dht3 + mag + mag;
        final int basex = (int) ((pwd - twd) / 2);
        final int basey = (int) (pht - tht) / 2;

        EditLayer[] els = new EditLayer[3];

        int le = basex, ri = (int) (le + dwd);
        int tp = basey, bt = (int) (tp + dht1);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        tp = bt + mag;
        bt = (int) (tp + dht2);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        tp = bt + mag;
        bt = (int) (tp + dht3);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        return els;
    }

    /**
     * Dispatches the four four-picture layouts; any other index returns null.
     */
    private EditLayer[] handle4(int index, int pwd, int pht) {
        EditLayer[] els = null;

        switch (index) {
        case 0:
            return handle40(index, pwd, pht);
        case 1:
            return handle41(index, pwd, pht);
        case 2:
            return handle42(index, pwd, pht);
        case 3:
            return handle43(index, pwd, pht);
        default:
            break;
        }

        return els;
    }

    /**
     * Two rows of two. Pictures 0 and 1 share height dht1 on top, pictures 2 and 3 share height
     * dht3 below, and both rows are given the same total width. Ratios are width over height.
     */
    private EditLayer[] handle40(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[0].owd * 1.0f / mPics[0].oht;
        float ratio2 = mPics[1].owd * 1.0f / mPics[1].oht;
        float ratio3 = mPics[2].owd * 1.0f / mPics[2].oht;
        float ratio4 = mPics[3].owd * 1.0f / mPics[3].oht;

        // dht1 is first the width bound for the top row. dht2 holds the height bound: substituting
        // the dht3 formula below into dht1 plus gap plus dht3 equals ddht gives this expression.
        float dht1 = (ddwd - mag) / (ratio1 + ratio2);
        float dht2 = ((ddht - mag) * (ratio3 + ratio4)) / (ratio2 + ratio3 + ratio4 + ratio1);
        dht1 = dht1 < dht2 ? dht1 : dht2;
        // Equal row widths: dht3 times the bottom ratios equals dht1 times the top ratios, and
        // each row has one gap. With four 4:3 images in a 720 by 1280 panel, dht1 is 255 (the
        // bound is 620) and dht3 is also 255.
        float dht3 = (ratio1 + ratio2) * dht1 / (ratio3 + ratio4);
        float dwd1 = dht1 * ratio1;
        float dwd2 = dht1 * ratio2;
        float dwd3 = dht3 * ratio3;
        float dwd4 = dht3 * ratio4;

        EditLayer[] els = new EditLayer[4];

        int twd = (int) (dwd1 + dwd2 + mag);
        final int basex = (int) ((pwd - twd) / 2);
        float tht = dht1 + dht3 + mag;
        final int basey = (int) ((pht - tht) / 2);

        int le = basex, ri = (int) (le + dwd1);
        int tp = basey, bt = (int) (tp + dht1);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        le = ri + mag;
        ri = (int) (le + dwd2);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        le = basex;
        ri = (int) (le + dwd3);
        tp = bt + mag;
        bt = (int) (tp + dht3);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        le = ri + mag;
        ri = (int) (le + dwd4);
        els[3] = new EditLayer(le, tp, ri, bt);
        els[3].setPath(mPics[3].path);
        els[3].setTag(mPics[3]);

        return els;
    }

    /**
     * Two columns of two. Pictures 0 and 2 share width dwd1 on the left, pictures 1 and 3 share
     * width dwd3 on the right, and both columns have the same total height. Ratios are height over
     * width. Output order is 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private EditLayer[] handle41(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[0].oht * 1.0f / mPics[0].owd;
        float ratio2 = mPics[1].oht * 1.0f / mPics[1].owd;
        float ratio3 = mPics[2].oht * 1.0f / mPics[2].owd;
        float ratio4 = mPics[3].oht * 1.0f / mPics[3].owd;

        // dwd1 starts as the height bound for the left column. dwd2 holds the width bound, from
        // dwd1 plus gap plus dwd3 equals ddwd, with dwd3 taken from the equal-height rule below.
        float dwd1 = (ddht - mag) / (ratio1 + ratio3);
        float dwd2 = ((ddwd - mag) * (ratio2 + ratio4)) / (ratio1 + ratio2 + ratio3 + ratio4);
        dwd1 = dwd1 < dwd2 ? dwd1 : dwd2;
        // Equal column heights: dwd3 times the right ratios equals dwd1 times the left ratios.
        float dwd3 = (ratio1 + ratio3) * dwd1 / (ratio2 + ratio4);
        float dht1 = dwd1 * ratio1;
        float dht2 = dwd3 * ratio2;
        float dht3 = dwd1 * ratio3;
        float dht4 = dwd3 * ratio4;

        EditLayer[] els = new EditLayer[4];

        float twd = dwd1 + dwd3 + mag;
        float tht = dwd1 * ratio1 + mag + dwd1 * ratio3;
        final int basex = (int) ((pwd - twd) / 2);
        final int basey = (int) ((pht - tht) / 2);

        int le = basex, ri = (int) (le + dwd1);
        int tp = basey, bt = (int) (tp + dht1);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        le = ri + mag;
        ri = (int) (le + dwd3);
        bt = (int) (tp + dht2);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        le = basex;
        ri = (int) (le + dwd1);
        // Each bottom cell starts one gap below the top cell in its own column, so the two columns
        // use different top offsets.
        tp = (int) (basey + mag + dht1);
        bt = (int) (tp + dht3);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        le = ri + mag;
        ri = (int) (le + dwd3);
        tp = (int) (basey + dht2 + mag);
        bt = (int) (tp + dht4);
        els[3] = new EditLayer(le, tp, ri, bt);
        els[3].setPath(mPics[3].path);
        els[3].setTag(mPics[3]);

        return els;
    }

    /**
     * Picture 0 on top; pictures 1 to 3 in a row below sharing height dht, with two gaps counted
     * in twd.
     */
    private EditLayer[] handle42(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[0].owd * 1.0f / mPics[0].oht;
        float ratio2 = mPics[1].owd * 1.0f / mPics[1].oht;
        float ratio3 = mPics[2].owd * 1.0f / mPics[2].oht;
        float ratio4 = mPics[3].owd * 1.0f / mPics[3].oht;

        float dht = (ddwd - mag) / (ratio2 + ratio3 + ratio4);
        float t = ((ddht - mag - mag / ratio1) * ratio1) / (ratio1 + ratio2 + ratio3 + ratio4);
        dht = dht < t ? dht : t;
        float dwd2 = dht * ratio2;
        float dwd3 = dht * ratio3;
        float dwd4 = dht * ratio4;

        float twd = dwd2 + dwd3 + dwd4 + 2 * mag;
        float picWidth1 = mPics[0].owd, picHight1 = mPics[0].oht;
        float dwd1, dht1;
        // As in handle32, the top picture keeps its file size when it is narrower than the row.
        // Otherwise it spans the row, and it is centred within twd.
        if (picWidth1 < twd) {
            dwd1 = picWidth1;
            dht1 = picHight1;
        } else {
            dwd1 = twd;
            dht1 = (float) (twd / ratio1);
        }

        float tht = dht1 + dht + mag;
        final int basex = (int) ((pwd - twd) / 2);
        final int basey = (int) (pht - tht) / 2;

        EditLayer[] els = new EditLayer[4];

        int le = (int) ((twd - dwd1) / 2) + basex, ri = (int) (le + dwd1);
        int tp = basey, bt = (int) (tp + dht1);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        tp = bt + mag;
        bt = (int) (tp + dht);
        le = basex;
        ri = (int) (le + dwd2);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        le = ri + mag;
        ri = (int) (le + dwd3);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        le = ri + mag;
        ri = (int) (le + dwd4);
        els[3] = new EditLayer(le, tp, ri, bt);
        els[3].setPath(mPics[3].path);
        els[3].setTag(mPics[3]);

        return els;
    }

    /**
     * Mirror of handle42: pictures 0 to 2 form the top row, and picture 3, whose ratio is ratio1,
     * sits below, centred on the panel width.
     */
    private EditLayer[] handle43(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[3].owd * 1.0f / mPics[3].oht;
        float ratio2 = mPics[0].owd * 1.0f / mPics[0].oht;
        float ratio3 = mPics[1].owd * 1.0f / mPics[1].oht;
        float ratio4 = mPics[2].owd * 1.0f / mPics[2].oht;

        float dht = (ddwd - mag) / (ratio2 + ratio3 + ratio4);
        float t = ((ddht - mag - mag / ratio1) * ratio1) / (ratio1 + ratio2 + ratio3 + ratio4);
        dht = dht < t ? dht : t;
        float dwd2 = dht * ratio2;
        float dwd3 = dht * ratio3;
        float dwd4 = dht * ratio4;

        float twd = dwd2 + dwd3 + dwd4 + 2 * mag;
        float picWidth1 = mPics[3].owd, picHight1 = mPics[3].oht;
        float dwd1, dht1;
        if (picWidth1 < twd) {
            dwd1 = picWidth1;
            dht1 = picHight1;
        } else {
            dwd1 = twd;
            dht1 = (float) (twd / ratio1);
        }

        float tht = dht1 + dht + mag;
        final int basex = (int) ((pwd - twd) / 2);
        final int basey = (int) (pht - tht) / 2;

        EditLayer[] els = new EditLayer[4];

        int le = basex, ri = (int) (le + dwd2);
        int tp = basey, bt = (int) (tp + dht);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        le = ri + mag;
        ri = (int) (le + dwd3);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        le = ri + mag;
        ri = (int) (le + dwd4);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        le = (int) ((pwd - dwd1) / 2);
        ri = (int) (le + dwd1);
        tp = bt + mag;
        bt = (int) (tp + dht1);
        els[3] = new EditLayer(le, tp, ri, bt);
        els[3].setPath(mPics[3].path);
        els[3].setTag(mPics[3]);

        return els;
    }

    /**
     * Dispatches the four five-picture layouts; any other index returns null.
     */
    private EditLayer[] handle5(int index, int pwd, int pht) {
        EditLayer[] els = null;

        switch (index) {
        case 0:
            return handle50(index, pwd, pht);
        case 1:
            return handle51(index, pwd, pht);
        case 2:
            return handle52(index, pwd, pht);
        case 3:
            return handle53(index, pwd, pht);
        default:
            break;
        }

        return els;
    }

    /**
     * Left column holds pictures 0 and 1 with width dwd1; right column holds pictures 2 to 4 with
     * width dwd0; both columns have equal height. Ratios are height over width.
     */
    private EditLayer[] handle50(int index, int pwd, int pht) {

        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[0].oht * 1.0f / mPics[0].owd;
        float ratio2 = mPics[1].oht * 1.0f / mPics[1].owd;
        float ratio3 = mPics[2].oht * 1.0f / mPics[2].owd;
        float ratio4 = mPics[3].oht * 1.0f / mPics[3].owd;
        float ratio5 = mPics[4].oht * 1.0f / mPics[4].owd;

        float dwd0, dwd1;
        float dht0, dht1, dht2, dht3, dht4;

        // dwd1 starts as the height bound for the left column: two heights plus one gap fit in
        // ddht.
        dwd1 = (ddht - mag) / (ratio1 + ratio2);
        // Width bound: substituting the dwd0 formula below into dwd1 plus gap plus dwd0 equals
        // ddwd and solving for dwd1 gives this expression.
        float t = (ratio3 + ratio4 + ratio5) * (ddwd + mag / (ratio3 + ratio4 + ratio5) - mag) / (ratio1 + ratio2 + ratio3 + ratio4 + ratio5);
        dwd1 = dwd1 < t ? dwd1 : t;

        // Equal column heights: the left column has one gap and the right has two, so dwd0 times
        // the right ratios plus two gaps equals dwd1 times the left ratios plus one gap. With five
        // 4:3 images in a 720 by 1280 panel, dwd1 is about 410.7 and dwd0 about 269.3. Both
        // columns come to about 626 high and the total width is 690.
        t = (dwd1 * (ratio2 + ratio1) - mag) / (ratio3 + ratio4 + ratio5);
        dwd0 = t;

        dht0 = dwd1 * ratio1;
        dht1 = dwd1 * ratio2;

        dht2 = dwd0 * ratio3;
        dht3 = dwd0 * ratio4;
        dht4 = dwd0 * ratio5;
        

        float twd = dwd1 + dwd0 + mag;
        // tht is taken from the left column; the right column equals it by construction.
        float tht = dwd1 * ratio1 + mag + dwd1 * ratio2;

        final int basex = (int) ((pwd - twd) / 2);
        final int basey = (int) ((pht - tht) / 2);

        EditLayer[] els = new EditLayer[5];
        int le = basex, ri = (int) (le + dwd1);
        int tp = basey, bt = (int) (tp + dht0);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        tp = bt + mag;
        bt = (int) (tp + dht1);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        le = ri + mag;
        ri = (int) (le + dwd0);
        tp = basey;
        bt = (int) (tp + dht2);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        tp = bt + mag;
        bt = (int) (tp + dht3);
        els[3] = new EditLayer(le, tp, ri, bt);
        els[3].setPath(mPics[3].path);
        els[3].setTag(mPics[3]);

        tp = bt + mag;
        bt = (int) (tp + dht4);
        els[4] = new EditLayer(le, tp, ri, bt);
        els[4].setPath(mPics[4].path);
        els[4].setTag(mPics[4]);

        return els;
    }

    /**
     * Mirror of handle50: pictures 0 to 2 are stacked on the left with width dwd0 and pictures 3
     * and 4 sit on the right with width dwd1. ratio1 and ratio2 belong to pictures 3 and 4.
     */
    private EditLayer[] handle51(int index, int pwd, int pht) {

        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[3].oht * 1.0f / mPics[3].owd;
        float ratio2 = mPics[4].oht * 1.0f / mPics[4].owd;
        float ratio3 = mPics[0].oht * 1.0f / mPics[0].owd;
        float ratio4 = mPics[1].oht * 1.0f / mPics[1].owd;
        float ratio5 = mPics[2].oht * 1.0f / mPics[2].owd;

        float dwd0, dwd1;
        float dht0, dht1, dht2, dht3, dht4;

        dwd1 = (ddht - mag) / (ratio1 + ratio2);
        float t = (ratio3 + ratio4 + ratio5) * (ddwd + mag / (ratio3 + ratio4 + ratio5) - mag) / (ratio1 + ratio2 + ratio3 + ratio4 + ratio5);
        dwd1 = dwd1 < t ? dwd1 : t;

        t = (dwd1 * (ratio2 + ratio1) - mag) / (ratio3 + ratio4 + ratio5);
        dwd0 = t;

        dht0 = dwd1 * ratio1;
        dht1 = dwd1 * ratio2;

        dht2 = dwd0 * ratio3;
        dht3 = dwd0 * ratio4;
        dht4 = dwd0 * ratio5;
        

        float twd = dwd1 + dwd0 + mag;
        float tht = dwd1 * ratio1 + mag + dwd1 * ratio2;

        final int basex = (int) ((pwd - twd) / 2);
        final int basey = (int) ((pht - tht) / 2);

        EditLayer[] els = new EditLayer[5];
        int le = basex, ri = (int) (le + dwd0);
        int tp = basey, bt = (int) (tp + dht2);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        tp = bt + mag;
        bt = (int) (tp + dht3);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        tp = bt + mag;
        bt = (int) (tp + dht4);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        le = ri + mag;
        ri = (int) (le + dwd1);
        tp = basey;
        bt = (int) (tp + dht0);
        els[3] = new EditLayer(le, tp, ri, bt);
        els[3].setPath(mPics[3].path);
        els[3].setTag(mPics[3]);

        tp = bt + mag;
        bt = (int) (tp + dht1);
        els[4] = new EditLayer(le, tp, ri, bt);
        els[4].setPath(mPics[4].path);
        els[4].setTag(mPics[4]);

        return els;
    }

    /**
     * Transpose of handle50 with ratios as width over height. Pictures 0 and 1 share height dht0
     * in the top row, pictures 2 to 4 share height dht1 below, and both rows have equal width.
     */
    private EditLayer[] handle52(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[0].owd * 1.0f / mPics[0].oht;
        float ratio2 = mPics[1].owd * 1.0f / mPics[1].oht;
        float ratio3 = mPics[2].owd * 1.0f / mPics[2].oht;
        float ratio4 = mPics[3].owd * 1.0f / mPics[3].oht;
        float ratio5 = mPics[4].owd * 1.0f / mPics[4].oht;

        float dwd0, dwd1, dwd2, dwd3, dwd4;
        float dht0, dht1;

        dht0 = (ddwd - mag) / (ratio1 + ratio2);
        float t = (ratio3 + ratio4 + ratio5) * (ddht + mag / (ratio3 + ratio4 + ratio5) - mag) / (ratio1 + ratio2 + ratio3 + ratio4 + ratio5);
        dht0 = dht0 < t ? dht0 : t;

        // The bottom row has one more gap than the top row, hence the subtraction of mag before
        // dividing.
        dht1 = ((ratio1 + ratio2) * dht0 - mag) / (ratio3 + ratio4 + ratio5);

        dwd0 = dht0 * ratio1;
        dwd1 = dht0 * ratio2;
        dwd2 = dht1 * ratio3;
        dwd3 = dht1 * ratio4;
        dwd4 = dht1 * ratio5;

        float dwd = dwd0 + dwd1 + mag;
        float dht = dht0 + dht1 + mag;

        final int basex = (int) ((pwd - dwd) / 2);
        final int basey = (int) ((pht - dht) / 2);

        EditLayer[] els = new EditLayer[5];
        int le = basex, ri = (int) (le + dwd0);
        int tp = basey, bt = (int) (tp + dht0);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        le = ri + mag;
        ri = (int) (le + dwd1);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        tp = bt + mag;
        bt = (int) (tp + dht1);
        le = basex;
        ri = (int) (le + dwd2);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        le = ri + mag;
        ri = (int) (le + dwd3);
        els[3] = new EditLayer(le, tp, ri, bt);
        els[3].setPath(mPics[3].path);
        els[3].setTag(mPics[3]);

        le = ri + mag;
        ri = (int) (le + dwd4);
        els[4] = new EditLayer(le, tp, ri, bt);
        els[4].setPath(mPics[4].path);
        els[4].setTag(mPics[4]);

        return els;
    }

    /**
     * Mirror of handle52: pictures 0 to 2 are on top with height dht1 and pictures 3 and 4 are
     * below with height dht0. ratio1 and ratio2 belong to pictures 3 and 4.
     */
    private EditLayer[] handle53(int index, int pwd, int pht) {
        int mag = 10;
        int ddwd = pwd - 3 * mag;
        int ddht = pht - 3 * mag;

        float ratio1 = mPics[3].owd * 1.0f / mPics[3].oht;
        float ratio2 = mPics[4].owd * 1.0f / mPics[4].oht;
        float ratio3 = mPics[0].owd * 1.0f / mPics[0].oht;
        float ratio4 = mPics[1].owd * 1.0f / mPics[1].oht;
        float ratio5 = mPics[2].owd * 1.0f / mPics[2].oht;

        float dwd0, dwd1, dwd2, dwd3, dwd4;
        float dht0, dht1;

        dht0 = (ddwd - mag) / (ratio1 + ratio2);
        float t = (ratio3 + ratio4 + ratio5) * (ddht + mag / (ratio3 + ratio4 + ratio5) - mag) / (ratio1 + ratio2 + ratio3 + ratio4 + ratio5);
        dht0 = dht0 < t ? dht0 : t;

        dht1 = ((ratio1 + ratio2) * dht0 - mag) / (ratio3 + ratio4 + ratio5);

        dwd0 = dht0 * ratio1;
        dwd1 = dht0 * ratio2;
        dwd2 = dht1 * ratio3;
        dwd3 = dht1 * ratio4;
        dwd4 = dht1 * ratio5;

        float dwd = dwd0 + dwd1 + mag;
        float dht = dht0 + dht1 + mag;

        final int basex = (int) ((pwd - dwd) / 2);
        final int basey = (int) ((pht - dht) / 2);

        EditLayer[] els = new EditLayer[5];
        int le = basex, ri = (int) (le + dwd2);
        int tp = basey, bt = (int) (tp + dht1);
        els[0] = new EditLayer(le, tp, ri, bt);
        els[0].setPath(mPics[0].path);
        els[0].setTag(mPics[0]);

        le = ri + mag;
        ri = (int) (le + dwd3);
        els[1] = new EditLayer(le, tp, ri, bt);
        els[1].setPath(mPics[1].path);
        els[1].setTag(mPics[1]);

        le = ri + mag;
        ri = (int) (le + dwd4);
        els[2] = new EditLayer(le, tp, ri, bt);
        els[2].setPath(mPics[2].path);
        els[2].setTag(mPics[2]);

        tp = bt + mag;
        bt = (int) (tp + dht0);
        le = basex;
        ri = (int) (le + dwd0);
        els[3] = new EditLayer(le, tp, ri, bt);
        els[3].setPath(mPics[3].path);
        els[3].setTag(mPics[3]);

        le = ri + mag;
        ri = (int) (le + dwd1);
        els[4] = new EditLayer(le, tp, ri, bt);
        els[4].setPath(mPics[4].path);
        els[4].setTag(mPics[4]);

        return els;
    }

    /**
     * Points an existing Pic at a new file in place, so the object held in mPics and used as an
     * EditLayer tag stays the same while its path and size change. The temporary Pic only reads
     * the sizes; if the new file is missing, owd and oht become 0. edl is not touched, and a null
     * pic does nothing.
     */
    public void resetPicture(Pic pic, String path) {
        if (pic != null) {
            Pic p = new Pic(path);
            decodeBounds(p);
            pic.path = p.path;
            pic.oht = p.oht;
            pic.owd = p.owd;
        }
    }

    /**
     * Returns the first held Pic whose path ends with picPath, so a bare file name matches a full
     * path; when several match, the earliest in mPics wins. Returns null when nothing matches or
     * when mPics or picPath is null.
     */
    public Pic getPic(String picPath) {
        if (mPics != null && picPath != null) {
            for (Pic p : mPics) {
                if (p != null) {
                    if (p.path.endsWith(picPath)) {
                        return p;
                    }
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Builds a new list of paths in mPics order, so adding to or removing from it leaves the held
     * pictures unchanged. Returns null until pictures have been set.
     */
    public ArrayList<String> getPicturePaths() {
        if (mPics == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        for (Pic p : mPics) {
            list.add(p.path);
        }
        return list;
    }

    public int getPicturesAmount() {
        return pictureCount;
    }

    /**
     * Returns the internal array itself, so changes to its Pic objects are seen by the layout
     * methods. setPictures replaces the array when it adds pictures, and delePic replaces it when
     * it removes one.
     */
    public Pic[] getPics() {
        return mPics;
    }

    /**
     * Removes the first Pic whose path equals path exactly, recycles its EditLayer if set, and
     * shrinks the array; later duplicates are kept. index is the next write slot, and every entry
     * after the removed one moves one place left. For [A, B, C] removing B: A stays at 0, B is
     * nulled without advancing index, C is copied to 1, and the result is [A, C] with pictureCount
     * 2.
     */
    public void delePic(String path) {
        if (path == null) {
            return;
        }
        int index = 0;
        boolean deleted = false;
        for (int ii = 0; ii < pictureCount; ii++) {
            Pic p = mPics[ii];
            if (index != ii) {
                mPics[index] = mPics[ii];
            }
            if (path.equals(p.path) && !deleted) {
                if (mPics[ii] != null) {
                    EditLayer el = mPics[ii].edl;
                    if (el != null) {
                        el.recycle();
                    }
                    mPics[ii] = null;
                    deleted = true;
                }
            } else {
                index++;
            }
        }
        // index counts the kept entries, so with no match it equals the old count and nothing has
        // moved.
        pictureCount = index;
        if (deleted) {
            // Copying into an exactly sized array keeps mPics.length equal to pictureCount.
            Pic[] pics = new Pic[pictureCount];
            System.arraycopy(mPics, 0, pics, 0, pictureCount);
            mPics = pics;
        }
    }
}
