/*
 * Shows a run of splash images and then runs a callback, and also carries static network and HTTP
 * helpers. Each showSplash call looks up the drawable splash_N for the next index. The first one
 * found inflates the jam_splash layout and moves its two ImageViews into a ViewSwitcher with fade
 * animations; each image is then loaded into whichever view is hidden before switching to it.
 * After showing an image it schedules a DelayTask for 2000. Once no drawable is found, or the view
 * setup fails, the view references are cleared and the callback runs. The helpers cover
 * connectivity checks, query strings, gzip and Base64, raw HttpURLConnection GET and POST
 * returning an array of status, stream and error, and HttpRequest wrappers.
 */
package com.elvorix.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.elvorix.resinject.reflect.ResourceHelper;
import com.elvorix.resinject.reflect.ThemedContextWrapper;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SplashController {
	private ThemedContextWrapper layoutProvider;
    private ResourceHelper layoutSpec;
    private Activity activity;
    /**
     * Index of the next drawable to look up; it advances on each call whose lookup does not throw,
     * whether or not a drawable is found.
     */
    private int splashIndex=0;
    /**
     * Run once the sequence ends or the view setup fails.
     */
    private Executable callback;
    private ImageView firstImage=null;
    private ImageView secondImage=null;
    /**
     * Created lazily on the first image found, and null again after the sequence ends.
     */
    private ViewSwitcher switcher = null;
    public SplashController(){
    	
    }
    /**
     * layoutSpec is taken from layoutProvider, so layoutProvider must not be null.
     */
    public SplashController(Activity activity,ThemedContextWrapper layoutProvider,Executable callback){
    	this.layoutProvider=layoutProvider;
    	this.layoutSpec=layoutProvider.getResourceHelper();
    	this.activity=activity;
    	this.callback=callback;
    }
    /**
     * Returns WIFI when the active network is connected over Wi-Fi, OTHER when it is connected
     * over any other type, and NO when there is no active network or it is not connected.
     */
    @SuppressWarnings("unused")
	private static NetworkType getNetworkType(Context context) {

        boolean connected = false;
        NetworkInfo networkInfo = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (networkInfo != null) {
            connected = networkInfo.isConnected();
        }
        if (connected) {
            if (((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)
                return NetworkType.WIFI;
            else
                return NetworkType.OTHER;
        } else {
            return NetworkType.NO;
        }
    }
    /**
     * True only when an active network exists and reports connected.
     */
    public static boolean isNetworkAvailable(Context context) {

        boolean connected = false;
        NetworkInfo networkInfo = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (networkInfo != null) {
            connected = networkInfo.isConnected();
        }
        return connected;
    }
    // Joins name/value pairs into a URL-encoded query string
    public static String buildQuery(String... params) throws UnsupportedEncodingException {
    	// Arguments are taken as name, value pairs. buildQuery("q", "a b", "t", "x&y") gives
    	// q=a+b&t=x%26y, and no arguments give an empty string. An odd count throws
    	// ArrayIndexOutOfBoundsException when the last name has no value.
    	StringBuilder query = new StringBuilder();
    	for (int i = 0; i < params.length; i += 2) {
    		if (i != 0) {
    			query.append("&");
    		}
    		query.append(URLEncoder.encode(params[i], "UTF-8"));
    		query.append("=");
    		query.append(URLEncoder.encode(params[i + 1], "UTF-8"));
    	}
    	return query.toString();
    }
    /**
     * Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the text is not a
     * single line.
     */
    private static String base64Encode(byte[] array){
		return  Base64.encodeToString(array,Base64.DEFAULT);
	}
    public static byte[] gzipCompress(byte[] source) throws IOException {
    	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    	GZIPOutputStream gzipOut = new GZIPOutputStream(byteOut);
    	gzipOut.write(source);
    	// close must come before toByteArray: it writes the remaining compressed data and the gzip
    	// trailer, without which the output is truncated.
    	gzipOut.close();
    	return byteOut.toByteArray();
    }
      
    /**
     * Encodes the string as UTF-8, gzips it the same way as gzipCompress and returns the Base64
     * text.
     */
    private static String gzipBase64(String str) throws IOException{
    	byte[] strInBytes=str.getBytes(Charset.forName("UTF-8"));
    	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    	GZIPOutputStream gzipOut = new GZIPOutputStream(byteOut);
    	gzipOut.write(strInBytes);
    	gzipOut.close();
    	byte[] gzippedstrInBytes=byteOut.toByteArray();
    	return base64Encode(gzippedstrInBytes);
    }
    /**
     * Decompresses gzip data beginning at index start, skipping any prefix. The gzip header must
     * begin exactly at start, or GZIPInputStream throws IOException.
     */
    private static byte[] gunzip(final byte[] compressed, final int start) throws IOException {       
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed, start, compressed.length - start));
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 at the end of the data, which ends the loop.
        while((len = gis.read(buffer, 0, buffer.length)) >= 0){
            os.write(buffer, 0, len);
        }
        os.flush();
        os.close();
        gis.close();
        return os.toByteArray();
    }
    /**
     * Returns {0, stream, null}; the connection is left open so the caller can read the stream.
     */
    private static Object[] openGetStream(String url,int timeout) throws IOException{
    	HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    	conn.setConnectTimeout(timeout);
    	conn.setReadTimeout(timeout);
    	conn.setRequestMethod("GET");
    	conn.setChunkedStreamingMode(0);
    	conn.connect();
    	// getInputStream runs before the status check and itself throws IOException for statuses
    	// of 400 and above, so the check below catches the other non-200 codes.
    	InputStream in = conn.getInputStream();
    	if(conn.getResponseCode()!=HttpURLConnection.HTTP_OK){
    		conn.disconnect();
    		throw new IOException("Error http post :" + url +" response code:"+conn.getResponseCode());
    	}
        return new Object[]{0,in,null};        	
    }
	/**
	 * Writes encodedStr as the UTF-8 request body and closes the writer before reading the
	 * response. When receive is false, the response stream is not opened and null takes its place.
	 */
	private static Object[] postRequest(String url,String encodedStr,int timeout,boolean receive) throws IOException{
    	HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    	conn.setReadTimeout(timeout);
    	conn.setConnectTimeout(timeout);
    	conn.setRequestMethod("POST");
    	conn.setDoInput(true);
    	conn.setDoOutput(true);
    	OutputStream out = conn.getOutputStream();
    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(encodedStr);
        writer.flush();
        writer.close();
        out.close();
        // Opening the output stream already connected, so this connect call has no effect.
        conn.connect();
        InputStream in=null;
       if(receive) in = conn.getInputStream();
       // A non-200 response disconnects and throws; a 200 returns {0, stream or null, null}.
       if(conn.getResponseCode()!=HttpURLConnection.HTTP_OK){
    	   conn.disconnect();
    	   throw new IOException("Error http post :" + url +" response code:"+conn.getResponseCode());
       }else{
           return new Object[]{0,in,null};        	
       }
	}
    /**
     * Uses one value for both the read and connect timeouts, sends the body as UTF-8 bytes and
     * decodes the reply as UTF-8.
     */
    public static String httpPost(String url,String encodedStr,int timeout) throws UnsupportedEncodingException{
    	AppLog.logDebug("start http post:" + url +" with timeout:"+timeout);
        return HttpRequest.post(url).readTimeout(timeout).connectTimeout(timeout)
                .send(encodedStr.getBytes("UTF-8")).body("UTF-8");    	
    }
    public static String httpGetText(String url,int timeout){
    	AppLog.logDebug("start http get:" + url +" with timeout:"+timeout);
    	return HttpRequest.get(url).readTimeout(timeout).connectTimeout(timeout).body("UTF-8");
    }
    /**
     * Reports the HTTP outcome in the array: on ok it returns {0, body, null}, otherwise {status
     * code, null, error text}, so callers test index 0 against 0.
     */
    public static Object[] httpGet(String url,int timeout){
    	Object[] resp=new Object[3];
    	AppLog.logDebug("start http get:" + url +" with timeout:"+timeout);
    	HttpRequest req=HttpRequest.get(url).readTimeout(timeout).connectTimeout(timeout);
        if(req.ok()){
        	resp[0]=0;
        	resp[1]=req.body("UTF-8");
        	resp[2]=null;
        	AppLog.logDebug("start http get:" + url +" OK");
        }else{
        	resp[0]=req.code();
        	resp[1]=null;
        	resp[2]="Http Got Exception code:"+req.code();
        	AppLog.logDebug("start http get:" + url +" http code:"+req.code());
        }
        return resp;
    }
    /**
     * Clears the view references so the next sequence rebuilds the switcher, then runs the
     * callback.
     */
    private void reset(){
    	this.firstImage=null;
    	this.secondImage=null;
    	this.switcher=null;
    	this.callback.perform();
    }
    public final void showSplash(){
    	Drawable splashImg=null;
    	try{int id=0;
    		// getIdentifier returns 0 when no drawable splash_N exists, which ends the sequence
    		// below. With splash_0 and splash_1 present, the third call finds nothing and runs the
    		// callback.
    		id = activity.getResources().getIdentifier(
    				"splash_"+splashIndex, "drawable",activity.getPackageName());
            splashIndex++;
    		if(id!=0){
    		    // From Lollipop on, the getDrawable that takes a theme is called with a null
    		    // theme; older releases only have the one-argument form.
    		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		        splashImg= activity.getResources().getDrawable(id, null);
    		    } else {
    		        splashImg=activity.getResources().getDrawable(id);
    		    }
    		}
        }catch(Exception e){
        	AppLog.logException(e);
        	AppLog.logError(e.toString());
        }
    	// No image: the same cleanup as reset, then the callback; whatever content view was set
    	// stays on screen.
    	if(splashImg==null){
    		this.firstImage=null;
        	this.secondImage=null;
        	this.switcher=null;
    		this.callback.perform();
    		return;
    	}
    	// The switcher is built only once per sequence, and later images reuse it.
    	if(switcher==null){
	    	try{
	    		View viewSplashScreen = layoutSpec.inflateLayout(layoutProvider, "jam_splash");
		        activity.setContentView(viewSplashScreen);	
		        firstImage=(ImageView) layoutSpec.findViewByName(viewSplashScreen, "splashscreen0");
		        secondImage=(ImageView) layoutSpec.findViewByName(viewSplashScreen, "splashscreen1"); 
		        // The ImageViews must have no parent when added to the switcher, or addView throws
		        // IllegalStateException; removing the root's children detaches them only if they
		        // sit directly in it. The root must be a LinearLayout, or the cast throws and the
		        // catch ends the sequence.
		        switcher=new ViewSwitcher(activity);
		        ((LinearLayout) viewSplashScreen).removeAllViews();
		        ((LinearLayout) viewSplashScreen).addView(switcher);
		        switcher.addView(firstImage);
		        switcher.addView(secondImage);
		        // Animations are loaded by name through layoutSpec; the switcher plays fade-in on
		        // the incoming view and fade-out on the outgoing one.
		        Animation animationIn=layoutSpec.loadAnimation(activity,"jam_fadein") ;
		        Animation animationOut=layoutSpec.loadAnimation(activity,"jam_fadeout") ;
		        switcher.setInAnimation(animationIn);
		        switcher.setOutAnimation(animationOut);	        
	    	}catch(Exception e){
	    		AppLog.logException(e);
	    		AppLog.logError(e.toString());
	    		reset();
	    		return;
	    	}
    	}
        // The new image always goes into the hidden view before switching. For the first image
        // child 0 is showing, so secondImage receives it and showNext displays it; the next image
        // then goes into firstImage and showPrevious displays it.
        if(switcher.getDisplayedChild()==0){
        	secondImage.setImageDrawable(splashImg);
        	switcher.showNext();
        }else{
        	firstImage.setImageDrawable(splashImg);
             switcher.showPrevious();
        }
        // Schedules a DelayTask with 2000, given an AppUtils that wraps this controller.
        new DelayTask(new AppUtils(this)).execute(2000);
    		
    }
}
