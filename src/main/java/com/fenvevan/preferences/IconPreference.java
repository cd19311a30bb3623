package com.fenvevan.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fenvevan.R;
import com.fenvevan.comms.Transport;
import com.fenvevan.util.cache.ContactAvatarLoader;

/**
 * A Preference implementation enabling the use of a Drawable or Bitmap to be
 * stored in the Icon field.
 */
public class IconPreference extends Preference
{
    /**
     * Drawable set through setIcon(Drawable). onBindView applies it first, so a bitmap or avatar
     * set later takes its place.
     */
    private Drawable mIcon;
    private Bitmap mBitmap;
    private Transport mTransport;
    private String    mAddress;
    private String    mAvatarId;

    public IconPreference(final Context context)
    {
        this(context, null, 0);
    }

    public IconPreference(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        // The layout must contain R.id.icon, or no icon is drawn at all.
        setLayoutResource(R.layout.account_preference);
    }

    @Override
    protected void onBindView(final View view)
    {
        super.onBindView(view);

        // Each bind looks the view up again, since a recycled row may be passed in.
        ImageView iv = (ImageView) view.findViewById(R.id.icon);

        if (iv != null)
        {
            // Order matters: drawable, then bitmap, then avatar. The last one present is what
            // shows.
            if (mIcon != null)
            {
                iv.setImageDrawable(mIcon);
            }

            if (mBitmap != null)
            {
                iv.setImageBitmap(mBitmap);
            }

            if (isValidAvatar())
            {
                // A new loader is made on every bind. It loads into this ImageView over whatever
                // the steps above set.
                ContactAvatarLoader loader = new ContactAvatarLoader(getContext(), mTransport, iv);
                loader.load(mAddress, mAvatarId, 0);
            }
        }
    }

    /**
     * Both address and avatar id must be non-empty. Null and "" count as no avatar.
     */
    private final boolean isValidAvatar()
    {
        return !TextUtils.isEmpty(mAddress) && !TextUtils.isEmpty(mAvatarId);
    }

    /**
     * Changes the Drawable displayed in the icon component of this Preference. Will only update if the icon changes.
     * 
     * @param icon
     */
    @Override
    public void setIcon(final Drawable icon)
    {
        // Calls notifyChanged only when the value differs, so repeated calls with the same icon do
        // not rebind. Null to null is a no-op.
        if ((icon == null && this.mIcon != null) || (icon != null && !icon.equals(mIcon)))
        {
            this.mIcon = icon;
            notifyChanged();
        }
    }

    /**
     * Changes the Bitmap displayed in the icon component of this Preference. Will only update if the icon changes.
     * 
     * @param bitmap
     * 
     * @note This will override any Drawable set.
     */
    public void setIcon(final Bitmap bitmap)
    {
        if ((bitmap == null && this.mBitmap != null) || (bitmap != null && !bitmap.equals(mBitmap)))
        {
            this.mBitmap = bitmap;
            notifyChanged();
        }
    }
    
    /**
     * @param avatarId - new avatar identifier
     * @note will override any icon or bitmap set
     * @note case sensitive; will not refresh upon case change to existing avatar id's
     */
    public void setAvatar(final Transport transport, final String address, final String avatarId)
    {
        // Only the avatar id is compared. A new transport or address with the same id is ignored.
        if ((avatarId == null && mAvatarId != null) || (avatarId != null && !avatarId.equals(mAvatarId)))
        {
            this.mTransport = transport;
            this.mAddress = address;
            this.mAvatarId = avatarId;
            notifyChanged();
        }
    }
}
