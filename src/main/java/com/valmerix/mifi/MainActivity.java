/*
 * Hosts the app's web UI: it unpacks an HTML bundle into private storage and shows it in a WebView
 * with JavaScript and a "MifiHttp" bridge. It can also fetch a newer bundle from a server.
 * onCreate seeds "ui_version" from the bundled asset, sets up the WebView and its clients, and
 * starts UiLoadThread, which unzips the bundle and signals uiHandler. checkUiUpdate compares the
 * stored and remote versions, downloads and checks the zip, then records the new version and a
 * "ui_update" flag that UiLoadThread applies on a later start. The helper clients and listeners
 * read and write this activity's package-level fields such as firstLoad, loadingDialog and
 * updateState.
 */
package com.valmerix.mifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {


    // service addresses
    private static final String mifiUrl = "http://api.vendor.example" + File.separator
		+ "mifi";

    private static final String baseUrl = "http://api.vendor.example" + File.separator
	+ "base";


    /*
     * decompress zip pack into working directory
     */
    final void unzip(InputStream instream, String dstdir, boolean overwrite) {
	 
	 	// Extracts each entry of the stream under dstdir, and writes over an existing file only
	 	// when overwrite is true. I/O errors are printed and end extraction at the failing entry.
	 	try {
	    ZipInputStream zipstream = new ZipInputStream(instream);
	    ZipEntry zipentry = zipstream.getNextEntry();
	    byte[] buffer = new byte[1024];
	    int read_count;	
	    // entries may only be written inside dstdir
	    String dst_root = new File(dstdir).getCanonicalPath() + File.separator;
	    while( zipentry != null ) {
		 	File node_file = null;
	     	// mkdir creates only the last path level, so dstdir's parent must already exist;
	     	// UiLoadThread creates it with mkdirs first.
	     	new File(dstdir).mkdir();

	     	// The trailing separator on dst_root stops a sibling such as "mifi2" from passing as
	     	// "mifi". An entry "../x" resolves beside the directory, fails startsWith and is
	     	// skipped.
	     	if( !new File(dstdir, zipentry.getName()).getCanonicalPath().startsWith(dst_root) ) {
	     		zipentry = zipstream.getNextEntry();
	     		continue;
	     	}
	     	
	     	if( zipentry.isDirectory() ) {		  		
		  		String folder_name = zipentry.getName();		  
		  		// Directory entry names end with a slash, which is stripped, so "css/" becomes
		  		// "css".
		  		folder_name = folder_name.substring(0, folder_name.length() - 1);		  
		  		node_file = new File(dstdir + java.io.File.separator + folder_name);
		  		if(!node_file.exists() ) {
		      		// mkdir makes one level only, so a parent directory has to appear as an entry
		      		// before its children.
		      		node_file.mkdir();
		  		}
		 	} else {
		      	node_file = new File(dstdir + java.io.File.separator + zipentry.getName());
		      	if( !node_file.exists() || overwrite ) {	
		      		FileOutputStream file_output_stream = new FileOutputStream(node_file);		      
		      		try {
		      			// ZipInputStream returns -1 at the end of the current entry, not of the
		      			// archive, so this copies exactly one entry.
		      			while( (read_count = zipstream.read(buffer)) != -1 ) {
		      				file_output_stream.write(buffer, 0, read_count);
		      			}
		      		} finally {
		      			file_output_stream.close();
		      		}
		      	}
		 	}
	    	zipentry = zipstream.getNextEntry();
	    }	    
		zipstream.close();

	 	} catch (FileNotFoundException e) {
	    e.printStackTrace();	
		} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Buffers the whole stream in memory in 1 KB reads and closes the input before returning, so
     * callers must not read from it again.
     */
    private byte[] readAll(InputStream instream) throws IOException
    {
	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	byte[] bs = new byte[1024];
	int size = -1;

	while( (size = instream.read(bs)) != -1 ) {
	    bout.write(bs, 0, size);
	}
	bout.close();
	instream.close();
	
	return bout.toByteArray();
    }

    /**
     * Uses the gateway from the Wi-Fi DHCP lease as the host address. It formats the address as
     * dotted text and saves it under "hostip" before returning it.
     */
    final String fetchHostIp() {
	WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
	DhcpInfo di = wm.getDhcpInfo();

	String gateway = Formatter.formatIpAddress(di.gateway);
	
    SharedPreferences.Editor prefedit = getSharedPreferences("mifiparams", MODE_PRIVATE).edit();
    prefedit.putString("hostip", gateway);
    prefedit.commit();

	return gateway;
    }


    /**
     * Parses the bundled "mifi.ver" asset as a decimal integer; an I/O error leaves the result at
     * 0.
     */
    private int readAssetVersion() {
	int asset_version = 0;
	try {
	    AssetManager am = this.getAssets();
	    InputStream is = am.open("mifi.ver");

	    byte[] bts = new byte[is.available()];
	    is.read(bts);
	    is.close();
	    asset_version = Integer.parseInt(new String(bts));
	} catch (IOException e) {
	    e.printStackTrace();
	}	

	return asset_version;
    }	

    /**
     * Writes the remote zip to mifi.zip inside uiDirectory, which must already exist. A non-200
     * reply only logs and leaves any earlier file in place, so checkUiUpdate's checksum step
     * decides whether the file is accepted.
     */
    private void downloadUiPackage() throws IOException
    {
		URL url = new URL(baseUrl + File.separator + "mifi.zip");

		Log.d("mifi", "last version url:" + url.toString());

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// The 30-second limit covers only making the connection, not reading the body.
		con.setConnectTimeout(30000);
		con.setRequestMethod("GET");
		InputStream is = con.getInputStream();

		if( con.getResponseCode() == 200 ) {
		    Log.d("mifi", "get last version ok");
		    File localFile = new File(uiDirectory + File.separator + "mifi.zip");
		    BufferedOutputStream bos = new BufferedOutputStream(
		    	new FileOutputStream( localFile ) );

		    try {
		    	byte[] bs = readAll(is);
		    	bos.write(bs);
		    } finally {
		    	bos.close();
		    }

		} else {
		    Log.d("mifi", "failed to getViewZipFile");
		}	
    }

    /**
     * Returns the remote checksum text, or an empty string on a non-200 reply, which checkUiUpdate
     * treats as a missing checksum.
     */
    private String fetchRemoteMd5() throws IOException {
	URL url = new URL(baseUrl + File.separator + "mifi.zip.md5");
	HttpURLConnection con = (HttpURLConnection) url.openConnection();
	con.setConnectTimeout(30000);
	con.setRequestMethod("GET");
	InputStream is = con.getInputStream();

	if( con.getResponseCode() == 200 ) {
	    byte[] bs = readAll(is);
	    return new String(bs);
	}

	return "";
    }

    /**
     * Returns the remote version, or 0 when the reply is not 200 or the body is not all digits;
     * "12" gives 12 while "1.2" gives 0.
     */
    private int fetchRemoteVersion() throws IOException {
	URL url = new URL(baseUrl + File.separator + "mifi.ver");

	HttpURLConnection con = (HttpURLConnection) url.openConnection();
	con.setConnectTimeout(30000);
	con.setRequestMethod("GET");
	InputStream is = con.getInputStream();

	int last_version = 0;
	
	if( con.getResponseCode() == 200 ) {

	    byte[] bs = readAll(is);
	    String body = new String(bs);

	    Pattern p = Pattern.compile("[0-9]*");
	    if( p.matcher(body).matches() ) {
		last_version = Integer.parseInt(body);		
	    }
	}

	return last_version;
    }

    /**
     * Runs its steps in order: remote version, download, checksum, then storing the new version.
     * Because it does network I/O, it must run off the main thread. Every exception is printed and
     * swallowed.
     */
    final void checkUiUpdate() {
	try {

	    int cur_version;
    SharedPreferences.Editor prefedit;
	    SharedPreferences sharedPref = getSharedPreferences("mifiparams", MODE_PRIVATE);
	    cur_version = sharedPref.getInt("ui_version", 0);

	    Log.d("mifi", "current ui version: " + cur_version);

	    int last_version = fetchRemoteVersion();
	    // A result of 0 means no usable remote version, so nothing is downloaded.
	    if( last_version == 0 ) {
		return;
	    }
		
	    Log.d("mifi", "last ui version: " + last_version);	

	    // Only a strictly higher remote number downloads; stored 3 against remote 3 does nothing,
	    // while remote 4 downloads.
	    if( cur_version < last_version ) {

		downloadUiPackage();

		///check the md5
		String lastmd5 = fetchRemoteMd5().trim();
		// The comparison below is exact string equality, so the remote text must match the format
		// Md5Util.computeMd5 produces.
		if( !lastmd5.isEmpty() ) {
		    File mifiuifile = new File(uiDirectory + File.separator + "mifi.zip");
		    String curmd5 = Md5Util.computeMd5(mifiuifile);

		    Log.d("mifi", "lastmd5: " + lastmd5 + "  curmd5: " + curmd5);

		    if( !curmd5.equals(lastmd5) ) {
			Log.d("mifi", "ui package check sum is not right!");
			return;
		    } else {
				Log.d("mifi", "ui package check sum is right!");
		    }
		} else {
		    Log.d("mifi", "ui package check sum is missing!");
		    return;
		}

		// The version is written only after the checksums match, so a failed check leaves the old
		// number and the next call tries again.
		prefedit = getSharedPreferences("mifiparams", MODE_PRIVATE).edit();
		prefedit.putInt("ui_version", last_version);
		// "ui_update" makes UiLoadThread unzip the downloaded file over the current UI the next
		// time it runs.
		prefedit.putBoolean("ui_update", true);
		prefedit.commit();

		Log.d("mifi", "download last ui successfully");
	    }	    	    
	} catch (Exception e) { 
	    e.printStackTrace(); 
	}
    }		

    ProgressDialog loadingDialog;
    ExecutorService executor;
    WebView webView = null;
    String uiDirectory;    
    String indexPath;
    /**
     * Cleared by MainWebViewClient when the first page finishes loading; from then on onResume
     * posts message 5.
     */
    boolean firstLoad = true;
    boolean busy = false;
    UpdateManager monitor = null;
    /**
     * Holds the last state UpdateManager reported through monitorListener.
     */
    int updateState = 0;
    /**
     * Registered by MainWebViewClient after the first page load and unregistered in onDestroy.
     */
    BroadcastReceiver networkReceiver = new WifiStateReceiver(this);
    String hostIp = "none";   
    private UpdateStateListener monitorListener = new MonitorListenerImpl(this);
    Handler uiHandler = new MessageHandler(this);
    
    /**
     * Takes the last path segment of the current URL and drops the query, so
     * ".../mifi/index.html?x=1" gives "index.html" and returns true. File.separator serves as the
     * URL separator here, which is "/" on Android.
     */
    final boolean isIndexPage() {
	String cururl = this.webView.getUrl();
	int n = cururl.lastIndexOf(File.separator);
	String last = cururl.substring(n+1).split("\\?")[0];
	return last.equals("index.html");
    }

    
    /**
     * Calls the inherited back handling directly, bypassing this class's override, so a confirmed
     * exit closes the activity instead of prompting again.
     */
    public void exitAfterConfirm() {
	super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	Log.d("mifi", "rcode: " + resultCode);

	// Any returning activity clears busy, whatever its request or result code.
	busy = false;
    }

    @Override
    public void onBackPressed() {
		// Back steps through web history except on the index page, where it asks before exiting.
		if( webView.canGoBack() && !isIndexPage() ) {
	    	webView.goBack();
		} else {
	    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    	ad.setMessage(R.string.exit_alert);
	    	ad.setTitle(R.string.alert_title);
	   		ad.setIcon(android.R.drawable.ic_dialog_alert);
	    	ad.setPositiveButton(R.string.confirm, new OkDialogListener(this));
  
	   		ad.setNegativeButton(R.string.cancel, new CancelDialogListener(this));
	    	AlertDialog dg = ad.create();
	    	dg.show();
		}
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);	

    SharedPreferences sharedPref = getSharedPreferences("mifiparams", MODE_PRIVATE);
    int cur_version = sharedPref.getInt("ui_version", 0);
    // A stored 0 means no version was ever recorded, so the bundled asset's version is seeded once
    // for checkUiUpdate to compare against.
    if( 0 == cur_version ) {
	   SharedPreferences.Editor prefedit = getSharedPreferences("mifiparams", MODE_PRIVATE).edit();
	   prefedit.putInt("ui_version", readAssetVersion());
	   prefedit.commit();
    }

	monitor = new UpdateManager(this, monitorListener);     
	executor = Executors.newSingleThreadExecutor();

	// uiDirectory must be set before UiLoadThread starts, because that thread reads it.
	uiDirectory = getFilesDir() + File.separator + "mifi";	
	indexPath = uiDirectory + File.separator + "index.html";
	
	webView = (WebView)findViewById(R.id.webView);

	WebSettings wsettings = webView.getSettings();	
	wsettings.setSavePassword(false);
	wsettings.setUseWideViewPort(true);
	wsettings.setLoadWithOverviewMode(true);
	webView.setInitialScale(1);
	wsettings.setAllowFileAccess(true);
	wsettings.setJavaScriptEnabled(true);
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
	    // Remote debugging of page content is turned on only in debuggable builds.
	    WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	hostIp = fetchHostIp();	
	// Page scripts reach the JsBridge object as window.MifiHttp.
	webView.addJavascriptInterface(new JsBridge(this), "MifiHttp");
	webView.setScrollbarFadingEnabled(true);
	webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);		

	webView.setWebViewClient(new MainWebViewClient(this));
	webView.setWebChromeClient(new MainChromeClient(this));

	// Unzipping runs on its own thread so onCreate is not blocked; that thread reports back
	// through uiHandler.
	new UiLoadThread(this).start();	
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();		
	// unregisterReceiver throws if no page ever finished loading and the receiver was never
	// registered; the empty catch absorbs that.
	try {
	    if( loadingDialog != null ) {
		loadingDialog.dismiss();
		loadingDialog = null;
	    }

	    // shutdown lets queued tasks finish but refuses new ones.
	    executor.shutdown();
	    unregisterReceiver(networkReceiver);
	} catch(Exception e1) { }
    }

    @Override
    protected void onResume() {
	super.onResume();

	// The first resume is skipped because the first finished page load posts message 5 itself.
	if( !firstLoad ) {
	    ResourceUtil.sendMessage(uiHandler, 5, null);
	}
    }    
}
