package com.fenvevan.comms.type;

/**
 * Types defining different methods of transform for image data
 * Method:   T1 Resize/crop to fit these exact dimensions
 *              - Shrink/enlarge on parameter and match aspect ratio
 *              - Fill from center to match aspect ratio
 *
 *          T2 - Truncate all values beyond the bounds.
 *
 *          T3 - Truncate/Grow opposite side to match aspect-ratio.
 *             - Grow opposite side and truncate corners
 *
 *          T4 - 1st field (width): grow/center 2nd field
 *             - match aspect-ratio of 1st fields
 *
 *          T5 - Same as T1 but cap dimension to the smaller of the two.
 *             - limit the value before T1
 *
 *          T6 - LOCK Height/width. Scale "other field" up/down if aspect ratio is unknown.
 *             - Scale with aspect ratio unless 'other field' is 0
 */
public interface TransformType {
    /**
     * Plain consecutive int codes from 0 to 7. As interface constants they cannot reject an
     * out-of-range int, so callers must check the range themselves. Changing a value changes the
     * meaning of any code already stored.
     */
    public static final int TYPE_UNLOCKED                   = 0;
    public static final int TYPE_LOCK_WIDTH                 = 1;
    public static final int TYPE_LOCK_HEIGHT                = 2;
    public static final int TYPE_LOCK_WIDTH_CROPPED         = 3;
    public static final int TYPE_LOCK_HEIGHT_CROPPED        = 4;
    public static final int TYPE_LOCK_BEST_SIDE             = 5;
    public static final int TYPE_LOCK_BEST_SIDE_CROP_OTHER  = 6;
    public static final int TYPE_MAINTAIN_WITHIN            = 7;
}
