/*
 * Holds one emoticon decoded from a tagged binary record. parse reads the name, shortcut, PNG
 * sprite sheet, grid size and frame time, and ensureLoaded cuts the sheet into per-frame bitmaps.
 * A single bitmap can instead be set directly, giving a one-frame emoticon. getBitmap and
 * getStandardBitmap hand frames to callers, and getStandardBitmap falls back to decoding the raw
 * PNG when no frames exist. Listeners added through addLoadedListener are held weakly and fired by
 * notifyLoadedListeners, which then empties the list.
 */
package com.fenvevan.markup.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.fenvevan.R;
import com.fenvevan.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class OldEmoticon {

  public static final String HAPPY = ":)";
  public static final String HOT = "(c)";
  public static final String EXCITED = ":D";
  public static final String COOL = "8-)";
  public static final String BORED = ":[";
  public static final String PIRATE = "P-)";
  public static final String SAD = ":(";
  public static final String GRUMPY = "(z)";
  public static final String COLD = ":<";
  public static final String SLEEPY = ":z";
  public static final String IN_LOVE = ":}";
  public static final String ANGRY = ":e";
  public static final String HUNGRY = ":C";
  public static final String STRESSED = ":s";
  public static final String SICK = ":o(";
  public static final String CONFUSED = ":,";

  private static final int PRIM = 0;
  /**
   * Context tags read by parse: FRAME_IMAGE opens the record, and the other tags mark optional
   * fields inside it.
   */
  private static final int FRAME_IMAGE = 111;
  private static final int FRAME_IMAGE_SHORTCUT = 129;
  private static final int FRAME_IMAGE_DATA = 130;
  private static final int FRAME_IMAGE_FRAME_COUNT_W = 131;
  private static final int FRAME_IMAGE_FRAME_COUNT_H = 132;
  private static final int FRAME_IMAGE_TIME = 133;

  public static final String START_TOKEN = ".{";
  public static final String END_TOKEN = "}";
  public final static float emoticonSizeBias = 1.333f;

  // Frame parameters
  private int                    frameCountW;
  private int                    frameCountH;
  private int                    frameCount;
  private int                    time;
  private String                 name;
  private byte[]                 data;
  private byte[]                 pngdata;
  private Bitmap[]               bitmaps;
  private String                 shortcut;
  /**
   * Weak references let a registered listener be garbage-collected without unregistering; entries
   * whose referent is gone are skipped when notifying.
   */
  private ArrayList<WeakReference<LoadedListener>> loadedListeners = new ArrayList<WeakReference<LoadedListener>>();

  public interface LoadedListener {
    void onLoaded(OldEmoticon emo);
  }

  // Parent emoticon pack
  private final EmoticonPack parent;

  public OldEmoticon() {
    parent = null;
  }

  public OldEmoticon(BitmapDrawable drawable) {
    parent = null;
    setSimpleBitmap(drawable.getBitmap());
  }

  public OldEmoticon(EmoticonPack aParent) {
    parent = aParent;
  }

  /**
   * Keeps the raw record bytes and decodes them starting at offset 4; a null array is stored but
   * not parsed.
   */
  public void parseData(byte[] data) {
    this.data = data;
    if (data != null) {
      ASNDecoder asnDecoder = new ASNDecoder(data);
      asnDecoder.setIdx(4);
      parse(asnDecoder);
      ensureLoaded();
    }
  }

  /**
   * Drops both byte arrays but keeps any sliced frames, so getBitmap still returns frames that
   * were already built.
   */
  public void clearData() {
    setPngData(null);
    setData(null);
  }

  /**
   * Slices the decoded PNG into frameCountW by frameCountH equal tiles. If decoding yields null,
   * or a grid count is non-positive or larger than the image's size in pixels, the frames are
   * cleared and frameCount becomes 0.
   */
  public void ensureLoaded() {
    if (pngdata != null || bitmaps == null) {
      Bitmap emoticonFrames = BitmapUtils.decode(pngdata);
      if (emoticonFrames == null
          || frameCountW <= 0 || frameCountH <= 0
          || frameCountW > emoticonFrames.getWidth()
          || frameCountH > emoticonFrames.getHeight()) {
        frameCount = 0;
        bitmaps = null;
      }
      else {
        frameCount = frameCountW * frameCountH;
        int   eWidth = emoticonFrames.getWidth();
        int   eHeight = emoticonFrames.getHeight();
        // Integer division drops leftover pixels: a 100x64 sheet with a 3x2 grid gives 33x32
        // tiles, and the last pixel column is never used.
        int   exDelta = eWidth / frameCountW;
        int   eyDelta = eHeight / frameCountH;

        int ec = 0;
        bitmaps = new Bitmap[frameCount];

        // Frames are stored column by column, so tile (x, y) lands at index x * frameCountH + y;
        // with a 3x2 grid, tile (1, 0) is index 2.
        for (int x = 0; x < frameCountW; x++) {
          int xPos = x * exDelta;
          for (int y = 0; y < frameCountH; y++) {
            int yPos = y * eyDelta;
            bitmaps[ec++] = Bitmap.createBitmap(emoticonFrames, xPos, yPos, exDelta, eyDelta);
          }
        }
      }
    }
  }

  /**
   * Non-animated emoticons ignore frameNumber and return the first frame or the decoded PNG. For
   * animated ones, -1 selects the last frame, and any other out-of-range number yields null.
   */
  public Bitmap getBitmap(int frameNumber) {
    Bitmap rv = null;
    if (!isAnimated()) {
      rv = getStandardBitmap();
    }
    else {
      if (frameNumber == -1) {
        frameNumber = frameCount - 1;
      }
      if (frameNumber >= 0 && frameNumber < frameCount && bitmaps != null) {
        rv = bitmaps[frameNumber];
      }
    }
    return rv;
  }

  public int getFrameCount() {
    return frameCount;
  }

  public int getFrameCountH() {
    return frameCountH;
  }

  public int getFrameCountW() {
    return frameCountW;
  }

  public String getName() {
    return name;
  }

  public final byte[] getPngdata() {
    return pngdata;
  }

  public final byte[] getData() {
    return data;
  }

  public String getShortcut() {
    return shortcut;
  }

  /**
   * Returns the length of time to display each frame for. Defaults to the
   * parent pack's time, or 100 when there is no parent.
   *
   * @return the length of time to display each frame for
   */
  public int getTime() {
    if (time == 0) {
      return parent == null ? 100 : parent.getTime();
    }
    return time;
  }

  /**
   * Counts frames from the grid, while isAnimated counts the bitmap array; ensureLoaded and
   * setSimpleBitmap set both together, so they agree after either call.
   */
  public boolean isAnimatedEmoticon() {
    return frameCount > 1;
  }

  /**
   * Reads one FRAME_IMAGE element. The name is always read, and the other fields are taken only if
   * they appear before indexOfNextTag. Any exception is swallowed, so fields read before the
   * failure stay set and the frames are not rebuilt.
   */
  public void parse(ASNDecoder asnDecoder) {
    try {
      int indexOfNextTag = asnDecoder.parseTL(FRAME_IMAGE);
      setName(asnDecoder.getUTF8String());
      if (asnDecoder.peekOptType(FRAME_IMAGE_SHORTCUT, indexOfNextTag)) {
        shortcut = asnDecoder.getUTF8String(FRAME_IMAGE_SHORTCUT);
      }
      if (asnDecoder.peekOptType(FRAME_IMAGE_DATA, indexOfNextTag)) {
        setPngData(asnDecoder.getOctetString(FRAME_IMAGE_DATA));
      }
      if (asnDecoder.peekOptType(FRAME_IMAGE_FRAME_COUNT_W, indexOfNextTag)) {
        frameCountW = asnDecoder.getInteger(FRAME_IMAGE_FRAME_COUNT_W);
      }
      if (asnDecoder.peekOptType(FRAME_IMAGE_FRAME_COUNT_H, indexOfNextTag)) {
        frameCountH = asnDecoder.getInteger(FRAME_IMAGE_FRAME_COUNT_H);
      }
      if (asnDecoder.peekOptType(FRAME_IMAGE_TIME, indexOfNextTag)) {
        time = asnDecoder.getInteger(FRAME_IMAGE_TIME);
      }
      // Moves the decoder past any unread fields, so a caller parsing a sequence lands on the next
      // element.
      asnDecoder.skipUntil(indexOfNextTag);
      ensureLoaded();
    }
    catch (Exception ignored) { }
  }

  public void setFrameCountH(int frameCountH) {
    this.frameCountH = frameCountH;
  }

  public void setFrameCountW(int frameCountW) {
    this.frameCountW = frameCountW;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public void setPngData(byte[] pngdata) {
    this.pngdata = pngdata;
  }

  public void setShortcut(String shortcut) {
    this.shortcut = shortcut;
  }

  /**
   * Makes a one-frame emoticon: isAnimated then reports false, and getBitmap returns this bitmap.
   */
  public void setSimpleBitmap(Bitmap bitmap) {
    bitmaps = new Bitmap[1];
    bitmaps[0] = bitmap;
    frameCount = 1;
  }

  public boolean isAnimated() {
    return bitmaps != null && bitmaps.length > 1;
  }

  /**
   * Prefers the first sliced frame; otherwise it decodes the stored PNG on every call without
   * caching the result.
   */
  public Bitmap getStandardBitmap() {
    Bitmap ret = null;
    if (bitmaps != null && bitmaps.length != 0) {
      ret = bitmaps[0];
    }
    else if (pngdata != null && pngdata.length > 0) {
      ret = BitmapUtils.decode(pngdata);
    }
    return ret;
  }

  public static int getDefaultSize(Context context) {
    return context.getResources().getDimensionPixelSize(R.dimen.emoticon_contact_size);
  }

  /**
   * Wraps a shortcut in the token markers unless it already begins with START_TOKEN: ':)' becomes
   * '.{:)}' and null becomes '.{}'. Only the start is checked, so '.{abc' is returned unchanged.
   */
  public static String buildToken(String shortcut) {
    if (shortcut == null) {
      shortcut = "";
    }
    if (!shortcut.startsWith(START_TOKEN)) {
      shortcut = START_TOKEN + shortcut + END_TOKEN;
    }
    return shortcut;
  }

  public static int getChatSize(Context context) {
    return context.getResources().getDimensionPixelSize(R.dimen.emoticon_chat_size);
  }

  public boolean isLoaded() {
    return bitmaps != null && bitmaps.length > 0;
  }

  /**
   * A listener added after frames exist is called at once and is still registered, so a later
   * notify calls it again. The same instance is stored at most once.
   */
  public void addLoadedListener(LoadedListener listener) {
    if (isLoaded()) {
      listener.onLoaded(this);
    }
    for (WeakReference<LoadedListener> wr : loadedListeners) {
      if (wr.get() == listener) {
        return;
      }
    }
    loadedListeners.add(new WeakReference<LoadedListener>(listener));
  }

  /**
   * Calls each live listener and then drops every entry, so a registration fires at most once from
   * here.
   */
  public void notifyLoadedListeners() {
    for (WeakReference<LoadedListener> wr : loadedListeners) {
      if (wr.get() != null) {
        wr.get().onLoaded(this);
      }
    }
    loadedListeners.clear();
  }
}
