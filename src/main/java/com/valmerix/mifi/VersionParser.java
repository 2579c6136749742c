/*
 * Turns JSON object text into a VersionInfo. parse returns null when "appType" is absent or null,
 * or when another required key is missing or has the wrong type. The JSON key "ver" fills the
 * version field.
 */
package com.valmerix.mifi;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VersionParser
{    
    private String json = "";
    private VersionInfo info = new VersionInfo();

    private VersionParser() {
    }	
    
    public VersionParser(String json){
	this.json = json;
    }

    public VersionInfo parse(){
	JSONTokener jsonParser = new JSONTokener(this.json);
	try{
	    JSONObject jsonObj = (JSONObject)jsonParser.nextValue();

	    // isNull is true both for a missing key and for an explicit JSON null.
	    if( !jsonObj.isNull("appType") ) {
		info.appType = jsonObj.getInt("appType");
		info.grade = jsonObj.getInt("grade");
		info.version = jsonObj.getString("ver");
		info.downloadPath = jsonObj.getString("downloadPath");
		info.memo = jsonObj.getString("memo");	
	    } else {
		return null;
	    }
	} catch (JSONException e){
	    e.printStackTrace();
	    return null;
	}	
	
	// Every call fills and returns the same VersionInfo instance held by this parser.
	return info;
    }
}
