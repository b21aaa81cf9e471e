/*
 * Runs an HTTP server that treats each GET request's path and query as a URL and downloads it into
 * a CAST2TV folder under the public Downloads directory. It then sends the local file back with an
 * Access-Control-Allow-Origin of any origin. The server, client and port text are static and
 * shared. startserver binds the listener first and then registers the catch-all handler.
 */
package com.dorvezo.mediaserver;

import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class AndroidServer  {

	 static AsyncHttpServer server = new AsyncHttpServer();
	 static  AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();

	 /**
	  * Text of the last port passed to startserver; it stays empty until startserver runs.
	  */
	 static  String portr ="";
		
	 static  String lasf ="0";
	 static HttpServerRequestCallback requestCallback = new HttpServerRequestCallback() {
			 @Override
			 public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				   // Drops the leading slash so the rest of the path can serve as the target URL
				   // itself.
				   String rurl = request.getPath().substring(1, request.getPath().length());
				   System.out.println(rurl);
				   System.out.println(request.getQuery());

				   System.out.println(request);
				    response.getHeaders().add("Access-Control-Allow-Origin", "*");
				  
				   // Strips braces and any "=null" from the joined text, e.g. "a/b.m3u8?{x=null}"
				   // becomes "a/b.m3u8?x".
				   String ut = (rurl + "?" + request.getQuery()).replace("{","").replace("}","").replace("=null","");
				   Log.d("async-ws-ut", "url: " +  ut);
				       
					Log.d("async-ws-1", "m3u8 url recd");
					Log.d("async-ws-2", "getting file");
					 String m3u8fn = "t.m3u8";
					File exSd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CAST2TV");
					
					try{
					// If guessing throws, the "t.m3u8" default stays as the local file name.
					m3u8fn = URLUtil.guessFileName(ut, null,null);
					}catch(Exception e){}
					
					File nfile = new File(exSd, m3u8fn);
					System.out.println("nfile is available at: "  + nfile.getAbsolutePath());
					// The file returned here, not nfile, is what is sent back.
					File sfile= 	new Getfile().get(ut, nfile,null);
					
					Log.d("async-ws-3", "sending file: " + sfile.getAbsolutePath());
					response.sendFile(sfile);
			   }
	          };
	
	List<WebSocket> _sockets = new ArrayList<WebSocket>();

	public static void startserver(String ip, int port) {
		if(server!=null)
		{
			portr= port +"";

       // listen on the address the caller names, not on every interface
       try {
           new AsyncServer().listen(InetAddress.getByName(ip), port, server.getListenCallback());
       } catch (UnknownHostException e) {
           e.printStackTrace();
       }
       Log.d("async-ws", "Server Started");
		
       // The ".*" pattern routes every GET path to requestCallback, whatever the path.
       server.get(".*", requestCallback);
		}
	}
}
