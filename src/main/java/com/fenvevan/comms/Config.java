/*
 * Supplies client identity values: a feature bit mask, a semicolon-separated capabilities string,
 * and version and device-model strings. getCapabilities gathers screen metrics, resource and
 * preference values and reconnect statistics. When the device has telephony, it also adds cell and
 * operator details and the device ID.
 */
package com.fenvevan.comms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenvevan.R;
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.preferences.Preferences;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.PhoneUtils;

public class Config {
	
	public static final String MXML_VERSION = "1.0";

    public static long getFeatures(Context appContext) {
        // The result ORs a fixed set of flags, adding 0x10 only when the clienttype resource
        // equals "6".
        boolean mobclix = appContext.getString(R.string.clienttype).equals("6");
        return
                (mobclix ? 0x10L : 0L) |
                0xEL |
                0x20L |
                0x40L |
                0x100L |
                0x200L |
                0x1000L |
                0x2000L |
                0x40000L |
                0x100000L |
                0x400000L |
                0x800000L |
                0x4000000L |
                0x20000000L |
                0x40000000L |
                0x80000000L |
                0x200000000L |
                0x400000000L;
    }

	/**
	 * A stored preference overrides the resource value. The chosen string is parsed with
	 * StringUtil.parseInt, and a result of 0 keeps embedid out of the capabilities.
	 */
	private static int getEmbeddingId(Context appContext) {
       int result;
        String embeddingId = Preferences.getEmbedid(appContext);
		if (TextUtils.isEmpty(embeddingId)) {
			embeddingId = appContext.getString(R.string.embeddingid);
		}
		result = StringUtil.parseInt(embeddingId, 0);
		
		return result;
	}
	 

    /**
     * Builds key=value pairs joined by ";", such as "cid=…;w=1080;h=1920;utf8=true;rc=false;…".
     * Optional keys appear only when their value is available.
     */
    public static String getCapabilities(Context appContext) {
        StringBuilder xmpp = new StringBuilder();

        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();

        xmpp.append("cid=").append(appContext.getString(R.string.clientid));
        xmpp.append(";w=").append(displayMetrics.widthPixels);
        xmpp.append(";h=").append(displayMetrics.heightPixels);
        xmpp.append(";utf8=true");
        // rc becomes "true" once StatsManager has counted any reconnect.
        xmpp.append(";rc=").append("" + (StatsManager.getTotalReconnectCount() == 0 ? "false" : "true"));
        xmpp.append(";dmem=").append("" + Runtime.getRuntime().maxMemory());

        String campaignID = appContext.getString(R.string.campaignid);
        if (!TextUtils.isEmpty(campaignID)) {
            xmpp.append(";cpi=").append("" + campaignID);
        }
        int embeddingId = getEmbeddingId(appContext);
        if (embeddingId != 0) {
            xmpp.append(";embedid=").append(embeddingId);
        }
        
        PackageManager pm = appContext.getPackageManager();

        // Cell and operator fields require location access as reported by PhoneUtils; the device
        // ID does not.
        boolean fineLocationEnabled = PhoneUtils.hasLocation(appContext);
        boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        if (hasTelephony) {
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (fineLocationEnabled) {
                try {
                    CellLocation cellLocation = telephonyManager.getCellLocation();
                    GsmCellLocation gsmCell = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
                    if (gsmCell != null) {
                        int cellId = gsmCell.getCid();
                        if (cellId != -1) { // true if CID is available, otherwise Unknown.
                            xmpp.append(";celid=").append(Integer.toHexString(cellId));
                            xmpp.append(";lac=").append(Integer.toHexString(gsmCell.getLac()));
                        }
                    }

                    if (telephonyManager.getNetworkOperator() != null
                            && telephonyManager.getNetworkCountryIso().length() != 0) {
                        // The operator string splits into its first three characters and the rest,
                        // so "12345" gives mmc=123 and mnc=45.
                        xmpp.append(";mmc=").append(telephonyManager.getNetworkOperator().substring(0, 3));
                        xmpp.append(";mnc=").append(telephonyManager.getNetworkOperator().substring(3));
                        xmpp.append(";networkname=").append(telephonyManager.getNetworkOperatorName());
                    }
                } catch (Exception ex) {
                    // A failure here drops only the remaining location fields; imei and dpi are
                    // still appended.
                    LogUtils.e("Cell Location failed",ex);
                }
            }

            String IMEI = telephonyManager.getDeviceId();
            if (IMEI != null) {
                xmpp.append(";imei=").append(IMEI);
            }
        }
        
        xmpp.append(";dpi=").append(displayMetrics.densityDpi);
        

        return xmpp.toString();
    }

	public static String getClientVersionNumber(Context appContext) {
        // Used when the package's own info cannot be read.
        String version = "7.0.0";
        try {
            version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0). versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            LogUtils.e("getClientVersionNumber", exception);
        }
        return version;
    }

	public static String getModel() {
        return PhoneUtils.getDeviceBrand() + "/" + PhoneUtils.getDeviceModel();
    }

	public static String getClientVersion(Context appContext) {
        // Example: version 7.1.0 on brand B, model M gives "E-7.1.0-Y-B/M".
        return "E-" + getClientVersionNumber(appContext) + "-Y-" + getModel();
    }
}
