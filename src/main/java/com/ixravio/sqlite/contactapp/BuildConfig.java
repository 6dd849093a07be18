package com.ixravio.sqlite.contactapp;

public final class BuildConfig {
	
	public static final String APPLICATION_ID="com.ixravio.sqlite.contactapp";
	
	public static final String BUILD_TYPE="debug";
	
	public static final boolean DEBUG=Boolean.parseBoolean("true");
	
	public static final int VERSION_CODE=6;
	
	public static final String VERSION_NAME="1.6";
}
