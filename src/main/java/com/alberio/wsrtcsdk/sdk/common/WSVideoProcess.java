/*
 * Holds the video-processing settings a caller builds up: one beauty effect and one colour filter,
 * each with a level, an ordered set of sticker controllers, and zoom and watermark slots. Nothing
 * here renders anything. The object is handed to startVideoProcess, which passes it to the RTC
 * manager. Levels live on the enum constants themselves, so a level set on a constant is seen by
 * every object that selects that constant. The sticker list is changed only under this object's
 * monitor.
 */
package com.alberio.wsrtcsdk.sdk.common;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.alberio.wsrtcsdk.client.PreviewParams;
import com.alberio.wsrtcsdk.client.ZoomParams;

import java.util.LinkedList;

public class WSVideoProcess {

    /**
     * Each constant carries an alias, returned by toString, and a mutable level. WSRTC_BEAUTY_NONE
     * starts at -1 and the effects start at 6.
     */
    public enum BeautyType {
        WSRTC_BEAUTY_NONE(-1,"NONE"),
        WSRTC_BEAUTY_Effect_1(6,"BEAUTYG"),
        WSRTC_BEAUTY_Effect_2(6,"BEAUTYG1"),
        WSRTC_BEAUTY_Effect_3(6,"BEAUTYB"),
        WSRTC_BEAUTY_Effect_4(6,"SKINWHITEN"),
        WSRTC_BEAUTY_Effect_5(6,"BEAUTYWHITEN");

        private String alias;
        private int level = -1;
        private BeautyType(int level,String alias){
            this.alias = alias;
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Clamps the level to 0..10: 15 is stored as 10 and -3 as 0. A level of -1 therefore
         * cannot be set again through this method. The change applies to the shared enum constant,
         * not to one WSVideoProcess.
         */
        public void setLevel(int level) {
            if(level > 10){
                level = 10;
            }
            if (level < 0) {
                level = 0;
            }
            this.level = level;
        }

        /**
         * Returns the alias rather than the constant name, so WSRTC_BEAUTY_Effect_1 converts to
         * "BEAUTYG".
         */
        @Override
        public String toString() {
            return alias;
        }
    }

    /**
     * Starting levels are -1 for the constants built with -1 (NONE, SOFT, FILM, MONOCHROME,
     * SKETCH, ANTIQUE) and otherwise 2, 3 or 6. The alias, not the constant name, is the string
     * form.
     */
    public enum FilterType {
        WSRTC_FILTER_NONE(-1,""),
        WSRTC_FILTER_SOFT(-1,"nostalgia"),
        WSRTC_FILTER_EXPOSURE(6,"exposure"),
        WSRTC_FILTER_CHROMA(6,"saturation"),
        WSRTC_FILTER_DEEPEN(3,"gamma"),
        WSRTC_FILTER_HAZE(3,"haze"),
        WSRTC_FILTER_FILM(-1,"invert"),
        WSRTC_FILTER_MONOCHROME(-1,"gray"),
        WSRTC_FILTER_SKETCH(-1,"sketch"),
        WSRTC_FILTER_MOSAIC(2,"mosaic"),
        WSRTC_FILTER_SWIRL(6,"swirl"),
        WSRTC_FILTER_VIGNETTE(6,"vignette"),
        WSRTC_FILTER_FISHEYE(6,"fisheye"),
        WSRTC_FILTER_DISTORTION(6,"distortion"),
        WSRTC_FILTER_SEPARATE(6,"separate"),
        WSRTC_FILTER_RELIEF(6,"emboss"),
        WSRTC_FILTER_SHARPEN(6,"sharpen"),
        WSRTC_FILTER_ANTIQUE(-1,"antique"),
        WSRTC_FILTER_BRIGHTNESS(6,"brightness"),
        WSRTC_FILTER_COOL(6,"cool"),
        WSRTC_FILTER_CRAYON(6,"crayon"),
        WSRTC_FILTER_SEPIA(6,"sepia"),
        WSRTC_FILTER_WARM(6,"monochrome");

        private String alias;
        private int level = -1;
        private FilterType(int level,String alias){
            this.alias = alias;
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * Same 0..10 clamp as BeautyType: 11 becomes 10 and -1 becomes 0.
         */
        public void setLevel(int level) {
            if(level > 10){
                level = 10;
            }
            if (level < 0) {
                level = 0;
            }
            this.level = level;
        }

        @Override
        public String toString() {
            return alias;
        }
    }

    /**
     * Both selections start at their NONE constants. They are package-private, so code in this
     * package can read them directly.
     */
    BeautyType beautyType = BeautyType.WSRTC_BEAUTY_NONE;
    FilterType filterType = FilterType.WSRTC_FILTER_NONE;

    public BeautyType getBeautyType() {
        return beautyType;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setBeautyType(@NonNull BeautyType beautyType) {
        this.beautyType = beautyType;
    }

    public void setFilterType(@NonNull FilterType filterType) {
        this.filterType = filterType;
    }

    /**
     * Base class for one sticker overlay. Subclasses supply init, destroy and a per-frame draw
     * that is given the video width and height. Position, size and zOrder are public fields. The
     * bitmap accessors lock on the controller itself, separately from the list lock in
     * WSVideoProcess.
     */
    public abstract static class StickerController implements Comparable<StickerController>{
        public boolean bitmapAutoRecycle = false;
        protected Bitmap stickerBmp;
        public int zOrder;
        public float x;
        public float y;
        public float width;
        public float height;

        public abstract boolean onDrawSticker(int videoW, int videoH);
        public abstract void onInit();
        public abstract void onDestroy();

        public synchronized void setSticker(Bitmap stickerBmp) {
            this.stickerBmp = stickerBmp;
        }

        public synchronized Bitmap getSticker() {
            return stickerBmp;
        }

        @Override
        public int compareTo(@NonNull StickerController stickerController) {
            // Sorts by ascending zOrder: zOrder 1 against 3 gives -2, so the controller with
            // zOrder 1 comes first.
            return this.zOrder - stickerController.zOrder;
        }
    }

    /**
     * Insertion-ordered list of controllers. It is not kept sorted by zOrder here, and it is
     * accessed under this object's monitor by addSticker and removeSticker.
     */
    LinkedList<StickerController> stickerControllerList = new LinkedList<>();

    /**
     * Duplicates are found with equals(), which by default means the same instance. Adding the
     * same controller twice leaves one entry.
     */
    public synchronized void addSticker(StickerController stickerController){
        if ( stickerControllerList.contains(stickerController) ) return;
        stickerControllerList.add(stickerController);
    }

    /**
     * Removes the first entry that equals the argument. A controller that is not in the list
     * leaves it unchanged.
     */
    public synchronized void removeSticker(StickerController stickerController){
        stickerControllerList.remove(stickerController);
    }

    /**
     * Package-private and without setters in this class. The constructor starts both this field
     * and waterMarkLogo at null.
     */
    ZoomParams zoomParams;
    PreviewParams waterMarkLogo;
    public WSVideoProcess(){
        zoomParams = null;
        waterMarkLogo = null;
    }
}
