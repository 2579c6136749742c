/*
 * Holds one version record; the constructor's defaults, appType 3 and empty strings, stay only
 * where VersionParser does not overwrite them.
 */
package com.valmerix.mifi;

public class VersionInfo
{
    public int appType;
    public int grade;
    public String version;
    public String downloadPath;
    public String memo;
    
    public VersionInfo()	{
	this.appType = 3;
	this.grade = 0;
	this.version = "";
	this.downloadPath = "";
	this.memo = "";
    }
}
