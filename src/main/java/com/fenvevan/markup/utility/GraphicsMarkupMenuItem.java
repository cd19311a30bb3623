/*
 * Menu entry whose action on selection depends on its type code. A user-defined type sends a
 * formatted message to the app state's address and shows progress. A submit type passes meta to
 * performSubmit. The camera, file and voice types first check device features. The name and meta
 * strings feed these actions, and the text goes to the base class for display.
 */
package com.fenvevan.markup.utility;

import android.content.Intent;
import android.content.pm.PackageManager;

public class GraphicsMarkupMenuItem extends CustomMenuItem
{
    public static final int MENU_TYPE_USER_DEFINED = 1;
    public static final int MENU_TYPE_SUBMIT = 2;
    public static final int MENU_TYPE_CAMERA = 5;
    public static final int MENU_TYPE_FILE = 6;
    public static final int MENU_TYPE_VOICE_RECORDER = 7;
    public static final int MENU_TYPE_WRITE = 4;
    
    private final int type;
    private final String name;
    private final String meta;
    
    public GraphicsMarkupMenuItem(String text, int type, String name, String meta)
    {
        super(text);
        this.type = type;
        this.name = name;
        this.meta = meta;
    }

    @Override
    public void onItemSelected(AppControl appControl)
    {
        // Both default to true, so if the feature lookup throws, the capability checks below act
        // as if the hardware exists.
        boolean hasCamera = true;
        boolean hasMicrophone = true;

        try
        {
            PackageManager pm = appControl.getContext().getPackageManager();
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            hasMicrophone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        }
        catch (Exception ex)
        {
            // Do Nothing, keep the defaults
        }
        
        // Type codes with no case here, such as MENU_TYPE_WRITE, fall through and do nothing.
        switch (type)
        {
            case MENU_TYPE_USER_DEFINED:
                // For name "menu1" this yields type=csc|nm=menu1|res=menu1|err=0, because the name
                // fills both nm and res.
                String message = "type=csc|nm=" + name + "|res=" + name + "|err=0";
                AppState re = appControl.getAppState();
                
                appControl.sendMessage(re.getAddress(), message, 7, 512L);
                appControl.showProgress(true);
                break;
            case MENU_TYPE_SUBMIT:
                // For submit items, meta carries the table name.
                String tableName = meta;
                appControl.performSubmit(tableName);
                break;
            case MENU_TYPE_CAMERA:
                if (hasCamera)
                {
                    throw new RuntimeException("TODO implement image cropper");
                }

                break;
            case MENU_TYPE_FILE:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                throw new RuntimeException("TODO implement file picker");

            case MENU_TYPE_VOICE_RECORDER:
                if (hasMicrophone)
                {
                    throw new RuntimeException("TODO implement voice recorder");
                }

                break;
        }
    }

}
