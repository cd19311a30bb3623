/*
 * An ordered list of markup items plus a clear-screen flag. It is parcelled as a count, then for
 * each entry a type code followed by that item's own parcel, then the flag as one byte.
 * writeToParcel and the Parcel constructor switch over the same eight type codes; any other type
 * gets only its code written, and the reader skips it. decode rebuilds the list from bytes and
 * then swaps each table item for the cached table of the same name when the TableCache has one.
 * The list is a public field that setItems can replace with null, so the readers check for null.
 */
package com.fenvevan.markup.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvevan.markup.utility.TableCache;
import com.fenvevan.util.ParcelUtils;

import java.util.ArrayList;

public class MarkupItems implements Parcelable {
    public ArrayList<MarkupItem> items = new ArrayList<MarkupItem>();

    /**
     * Set through setHasClearScreen or from a parcel; setItems resets it to false.
     */
    private boolean hasClearScreen;

    public MarkupItems() {
        /*
         * No-op
         */
    }

    public final void setHasClearScreen(boolean flag) {
        hasClearScreen = flag;
    }

    public final boolean hasClearScreen() {
        return hasClearScreen;
    }

    /**
     * Only the first item is checked, so a nick item anywhere else in the list is not found.
     */
    public ChatRoomNickItem getChatRoomNickItem() {
        ChatRoomNickItem roomNickItem = null;
        if (items != null && items.size() > 0) {
            MarkupItem t = items.get(0);
            if (t.getType() == MarkupItem.TYPE_CHAT_ROOM_NICK) {
                roomNickItem = (ChatRoomNickItem) t;
            }
        }

        return roomNickItem;
    }

    /**
     * Returns true at the first non-null renderable item; a null or empty list, or one holding
     * only non-renderable items such as image strips, counts as not visible.
     */
    public boolean isVisible() {
        if (items == null || items.size() == 0) {
            return false;
        }

        for (MarkupItem miu : items) {
            if (miu != null && (miu != null && miu.isRenderable())) {
                return true;
            }
        }

        return false;
    }

    public ArrayList<MarkupItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<MarkupItem> newItems) {
        // Replacing the list clears the clear-screen flag, so a caller that needs the flag must
        // set it again after setItems.
        items = newItems;
        hasClearScreen = false;
    }

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public static MarkupItems decode(byte[] data, TableCache cache) {
        MarkupItems mus = ParcelUtils.decode(data, MarkupItems.CREATOR);

        if (cache != null && mus != null) {
            ArrayList<MarkupItem> items = mus.getItems();

            // Replacement happens in place, so order is kept: [text, table "t1", link] becomes
            // [text, cached t1, link] when the cache holds "t1".
            for (int i = 0; i < items.size(); i++) {
                MarkupItem item = items.get(i);
                if (item instanceof TableItem) {
                    TableItem titem = ((TableItem) item);

                    TableItem cachedItem = cache.getCachedTable(titem.name);
                    if (cachedItem != null) {
                        items.remove(i);
                        items.add(i, cachedItem);
                    }
                }
            }
        }

        return mus;
    }

    public MarkupItems(Parcel src) {
        // writeToParcel writes the entry count first, including entries whose type has no body.
        int len = src.readInt();
        for (int i = 0; i < len; i++) {
            // For a type with no case, the writer wrote only the code, so reading nothing more
            // keeps the stream aligned; the next int is the next entry's code, and the rebuilt
            // list is shorter than len.
            int type = src.readInt();

            // Only parcelable item types are restored; other types are skipped
            switch (type) {
                case MarkupItem.TYPE_EMOTICON:
                    items.add((EmoticonItem) src.readParcelable(EmoticonItem.class.getClassLoader()));
                    break;
                case MarkupItem.TYPE_IMAGE:
                    items.add((ImageItem) src.readParcelable(ImageItem.class.getClassLoader()));
                    break;
                case MarkupItem.TYPE_LINK:
                    items.add((LinkItem) src.readParcelable(LinkItem.class.getClassLoader()));
                    break;
                case MarkupItem.TYPE_PLATFORMREQUEST:
                    items.add((PlatformRequestItem) src.readParcelable(PlatformRequestItem.class.getClassLoader()));
                    break;
                case MarkupItem.TYPE_SENDSMS:
                    items.add((SendSmsItem) src.readParcelable(SendSmsItem.class.getClassLoader()));
                    break;
                case MarkupItem.TYPE_TABLE:
                    items.add((TableItem) src.readParcelable(TableItem.class.getClassLoader()));
                    break;
                case MarkupItem.TYPE_TEXT:
                    items.add((TextItem) src.readParcelable(TextItem.class.getClassLoader()));
                    break;
                case MarkupItem.TYPE_CHAT_ROOM_NICK:
                    items.add((ChatRoomNickItem) src.readParcelable(ChatRoomNickItem.class.getClassLoader()));
                    break;
            }
        }
        // The flag byte comes after all the entries, matching the last write in writeToParcel.
        hasClearScreen = src.readByte() == (byte) 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int itemsSize = items.size();
        dest.writeInt(itemsSize);
        for (MarkupItem item : items) {
            // The code is written for every item, even when no case below writes a body, as for
            // image strips.
            dest.writeInt(item.getType());
            switch (item.getType()) {
                case MarkupItem.TYPE_EMOTICON:
                    dest.writeParcelable((EmoticonItem) item, 0);
                    break;
                case MarkupItem.TYPE_IMAGE:
                    dest.writeParcelable((ImageItem) item, 0);
                    break;
                case MarkupItem.TYPE_LINK:
                    dest.writeParcelable((LinkItem) item, 0);
                    break;
                case MarkupItem.TYPE_PLATFORMREQUEST:
                    dest.writeParcelable((PlatformRequestItem) item, 0);
                    break;
                case MarkupItem.TYPE_SENDSMS:
                    dest.writeParcelable((SendSmsItem) item, 0);
                    break;
                case MarkupItem.TYPE_TABLE:
                    dest.writeParcelable((TableItem) item, 0);
                    break;
                case MarkupItem.TYPE_TEXT:
                    dest.writeParcelable((TextItem) item, 0);
                    break;
                case MarkupItem.TYPE_CHAT_ROOM_NICK:
                    dest.writeParcelable((ChatRoomNickItem) item, 0);
                    break;
            }
        }
        dest.writeByte((byte) (hasClearScreen ? 1 : 0));
    }

    public static final Parcelable.Creator<MarkupItems> CREATOR =
            new Parcelable.Creator<MarkupItems>() {
                public MarkupItems createFromParcel(Parcel pc) {
                    return new MarkupItems(pc);
                }

                public MarkupItems[] newArray(int size) {
                    return new MarkupItems[size];
                }
            };
}
