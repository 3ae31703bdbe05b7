package com.zaltero.sdk.pdf.watermark;

import com.zaltero.sdk.common.PDFError;
import com.zaltero.sdk.common.PDFException;

/**
 * The basic watermark settings which controls watermark appearances, including position, offset, scale, rotation and opacity values etc.
 */
public class WatermarkSettings {
    /**
     * Pointer to the native settings; 0 once deleted. Every accessor below checks it and throws
     * HANDLER_ERROR rather than touching freed memory.
     */
    private transient long cPtr;
    /**
     * When false, delete only clears the pointer and leaves the native object alone.
     */
    protected transient boolean swigCMemOwn;

    /**
     * This class has no finalizer, so an owned native object is freed through release().
     */
    protected WatermarkSettings(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        this.cPtr = cPtr;
    }

    protected static long getCPtr(WatermarkSettings obj) {
        return (obj == null) ? 0 : obj.cPtr;
    }

    /**
     * To use the method to destroy an instance of the watermark settings.
     */
    public void release() throws PDFException {
        // A second release throws, although delete itself is safe to repeat.
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        delete();
    }

    protected synchronized void delete() {
        if (cPtr != 0) {
            // The ownership flag is cleared before freeing, and cPtr is zeroed after, so later
            // calls skip the native delete.
            if (swigCMemOwn) {
                swigCMemOwn = false;
                WatermarkModuleJNI.delete_WatermarkSettings(cPtr);
            }
            cPtr = 0;
        }
    }

    /**
     * To create a watermark setting object.
     */
    public WatermarkSettings() {
        // The new object owns its native settings.
        this(WatermarkModuleJNI.new_WatermarkSettings__SWIG_0(), true);
    }

    /**
     * To create watermark setting object.
     *
     * @param position      the position of watermark.
     * @param offset_x      the offset of watermark on horizontal direction.
     * @param offset_y      the offset of watermark on vertical direction.
     * @param flags         the combination of <a>com.zaltero.sdk.pdf.watermark.Watermark</a>
     * 						<i> e_watermarkFlagInvisible/e_watermarkFlagNoPrint/e_watermarkFlagOnTop/e_watermarkFlagASAnnot/e_watermarkFlagASPageContents</i>.
     * @param scale_x       the horizontal scale of watermark.
     * @param scale_y       the vertical scale of watermark
     * @param rotate        the rotation angle of watermark in degrees.
     * @param opacity       the opacity of watermark.
     */
    public WatermarkSettings(int position, float offset_x, float offset_y,
                             long flags, float scale_x, float scale_y, float rotate, int opacity) {
        // position takes Watermark's e_watermarkPos values 0 to 8. flags is a long built by ORing
        // Watermark's int flag constants; for example, OnTop | NoPrint = 2 | 4 = 6. The resulting
        // object owns its native memory.
        this(WatermarkModuleJNI.new_WatermarkSettings__SWIG_1(position, offset_x, offset_y, flags, scale_x, scale_y, rotate, opacity), true);
    }

    /**
     * To create an watermark setting object by copying another watermark setting object.
     *
     * @param src the another watermark settings.
     */
    public WatermarkSettings(com.zaltero.sdk.pdf.watermark.WatermarkSettings src) {
        // A null src passes pointer 0 through getCPtr. The new object owns its native settings
        // whatever src's ownership is.
        this(WatermarkModuleJNI.new_WatermarkSettings__SWIG_2(getCPtr(src), src), true);
    }

    /**
     * To set the property of watermark setting.
     *
     * @param position		the position of watermark.
     * @param offset_x 		the offset of watermark on horizontal direction.
     * @param offset_y	  	the offset of watermark on vertical direction.
     * @param flags		    the flags of watermark option.
     * @param scale_x	   	the horizontal scale of watermark.
     * @param scale_y	   	the vertical scale of watermark.
     * @param rotate		the rotation angle of watermark in degrees.
     * @param opacity       the opacity of watermark.
     */
    public void set(int position, float offset_x, float offset_y,
                    long flags, float scale_x, float scale_y, float rotate, int opacity) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        // Writes all eight fields in one native call, in the same parameter order as the
        // eight-argument constructor.
        WatermarkModuleJNI.WatermarkSettings_set(cPtr, this, position, offset_x, offset_y, flags, scale_x, scale_y, rotate, opacity);
    }

    /**
     * To set the position of watermark.
     *
     * @param newPosition		the position of watermark.
     */
    public void setPosition(int newPosition) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        // Each setter writes a single native field; the other fields keep their values.
        WatermarkModuleJNI.WatermarkSettings_position_set(cPtr, this, newPosition);
    }

    /**
     * To get the position of watermark.
     *
     * @return the position of watermark.
     */
    public int getPosition() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.WatermarkSettings_position_get(cPtr, this);
    }

    /**
     * To set the offset of watermark on horizontal direction.
     *
     * @param newOffsetX	the offset of watermark on horizontal direction.
     */
    public void setOffsetX(float newOffsetX) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        WatermarkModuleJNI.WatermarkSettings_offset_x_set(cPtr, this, newOffsetX);
    }

    /**
     * To get the offset of watermark on horizontal direction.
     *
     * @return the offset of watermark on horizontal direction.
     */
    public float getOffsetX() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.WatermarkSettings_offset_x_get(cPtr, this);
    }

    /**
     * To set the offset of watermark on vertical direction.
     *
     * @param newOffsetY	the offset of watermark on vertical direction.
     */
    public void setOffsetY(float newOffsetY) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        WatermarkModuleJNI.WatermarkSettings_offset_y_set(cPtr, this, newOffsetY);
    }

    /**
     * To get the offset of watermark on vertical direction.
     *
     * @return the offset of watermark on vertical direction.
     */
    public float getOffsetY() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.WatermarkSettings_offset_y_get(cPtr, this);
    }

    /**
     * To set the flags of watermark.
     *
     * @param newFlags    the flags of watermark option.
     */
    public void setFlags(long newFlags) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        // Takes the same ORed Watermark flag bits as the constructor; 0 means
        // e_watermarkFlagASPageContents with no other bits.
        WatermarkModuleJNI.WatermarkSettings_flags_set(cPtr, this, newFlags);
    }

    /**
     * To get the flags of watermark.
     *
     * @return the flags of watermark.
     */
    public long getFlags() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.WatermarkSettings_flags_get(cPtr, this);
    }

    /**
     * To set the horizontal scale of watermark.
     *
     * @param newScaleX		the horizontal scale of watermark.
     */
    public void setScaleX(float newScaleX) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        WatermarkModuleJNI.WatermarkSettings_scale_x_set(cPtr, this, newScaleX);
    }

    /**
     * To get the horizontal scale of watermark.
     *
     * @return  the horizontal scale of watermark.
     */
    public float getScaleX() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.WatermarkSettings_scale_x_get(cPtr, this);
    }

    /**
     * To set the vertical scale of watermark.
     *
     * @param newScaleY		the vertical scale of watermark.
     */
    public void setScaleY(float newScaleY) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        WatermarkModuleJNI.WatermarkSettings_scale_y_set(cPtr, this, newScaleY);
    }

    /**
     * To get the vertical scale of watermark.
     *
     * @return the vertical scale of watermark.
     */
    public float getScaleY() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.WatermarkSettings_scale_y_get(cPtr, this);
    }

    /**
     * To set the rotation angle of watermark.
     *
     * @param newRotation	the rotation angle of watermark.
     */
    public void setRotation(float newRotation) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        // The angle is in degrees, as in the constructor.
        WatermarkModuleJNI.WatermarkSettings_rotation_set(cPtr, this, newRotation);
    }

    /**
     * To get the rotation angle of watermark.
     * @return The rotation angle of watermark.
     */
    public float getRotation() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.WatermarkSettings_rotation_get(cPtr, this);
    }

    /**
     * To set the opacity of watermark.
     *
     * @param newOpacity The opacity of the watermark.
     */
    public void setOpacity(int newOpacity) throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        WatermarkModuleJNI.WatermarkSettings_opacity_set(cPtr, this, newOpacity);
    }

    /**
     * To get the opacity of watermark.
     * @return the Opacity of watermark.
     */
    public int getOpacity() throws PDFException {
        if (cPtr == 0) throw new PDFException(PDFError.HANDLER_ERROR);
        return WatermarkModuleJNI.WatermarkSettings_opacity_get(cPtr, this);
    }
}
