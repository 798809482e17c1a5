package com.prisaza.voicemailplus;

/**
 * Process-wide values read by the exception uploader; register fills most of them at startup.
 */
public class G {
	public static int APP_CODE;
	public static  String APP_VERSION	=	"";
	public static  String APP_PACKAGE 	= 	"";
	public static  String FILES_PATH;
	public static  String PHONE_MODEL	=	"";
	public static  String ANDROID_VERSION= 	"";
	/**
	 * Destination for uploaded traces unless register is given a non-null url or the server
	 * setting is set.
	 */
	public static  String URL			= 	"https://login.vmservice.example/php/android_exception.php";
	public static  String PhoneNumber	= 	"";
	public static  String IMEI			= 	"";
	
}
