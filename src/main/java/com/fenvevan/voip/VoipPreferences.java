/*
 * Keeps the softphone library's default preferences but replaces the default user agent with
 * VoipUtils' value.
 */
package com.fenvevan.voip;

import com.fenvevan.util.VoipUtils;

import cz.dorvezo.libsoftphone.Preferences;

public class VoipPreferences extends Preferences {

    @Override
    protected void overrideDefaults() {
        super.overrideDefaults();
        userAgent.overrideDefault(VoipUtils.getUserAgentForVoipPurposes());
    }

}
