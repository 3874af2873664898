/*
 * Preference file name and keys as string constants, plus a numeric version and a display version
 * kept side by side.
 */
package com.tordevia.stranger.constants;

public class Constants
{
    public static final String     prefName                  = "iMachine";
    public static final String     key_version               = "version";
    public static final String     key_subtitles_config      = "subtitlesconfig";
	public static final String     key_gplaysign = "gplaysign";
	public static final String     key_ichapter = "ichapter";
    public static final long       versionId                 = 18L;
    public static final String     versionName               = "1.3";
	
}
