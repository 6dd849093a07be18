package com.ixravio.sqlite.contactapp.Utils;

import android.Manifest;

/**
 * Names of the permissions that MainActivity checks and asks for.
 */
public class Init {
    public static final String SEND_SMS = Manifest.permission.SEND_SMS;
    public static final String READ_SMS = Manifest.permission.READ_SMS;
}
