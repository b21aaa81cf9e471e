/*
 * Fetches remote media on the device's behalf and stores it under the CAST2TV folder in public
 * Downloads, so a local server on port 8540 can hand it to a cast receiver. getfileP picks a local
 * file name and base URLs and hands off to getfile. getfile retries each request with a sequence
 * of header sets and then picks a path by URL. HLS playlists are rewritten so segment, key and
 * nested-playlist lines point back at the local server. Segments are probed with a bundled ffmpeg
 * and transcoded to AAC audio when needed. Unreachable media is replaced with bundled placeholder
 * content, and the static lasf flag alternates segment file names between calls.
 */
package com.dorvezo.mediaserver;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.NameValuePair;
import com.dorvezo.BrowserActivity;
import com.dorvezo.CastActivity;
import com.dorvezo.HttpRequestHelper;
import com.dorvezo.R;
import com.dorvezo.Dorvezo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.chromium.media.MediaPlayerBridge;

public class  Getfile {
	/**
	 * Set by the callback in get: true on a 200 response, false on any other status, and left
	 * unchanged when the request itself fails with an exception.
	 */
	boolean res=false;
	Headers nh= null;
	String nri=null;
	/**
	 * Result file from the last 200 response in get. It is an instance field and is never cleared,
	 * so after one success a later failed call on the same instance returns the earlier file.
	 */
	File sfile=null;
	/**
	 * Static toggle shared by all instances, holding "0" or "1". It picks between two sets of
	 * segment file names (t.ts/tt.ts for output, t1/t2 for the download) and is flipped only when
	 * a segment is transcoded.
	 */
	static String lasf="0";
	/**
	 * Working folder for every file getfile writes. getfileP builds an identical local copy.
	 */
	private File exSd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CAST2TV");

	/**
	 * Downloads url into file, blocking until the transfer ends. Request headers come from the
	 * first source that applies: head, the media player's headers, WebView cookies for the url or
	 * for the page origin, or a fixed User-Agent. Returns the file the client reports on a 200
	 * response, otherwise the file passed in.
	 */
	public  File get(String url,final File file,Headers head)  {
		AsyncHttpGet hGet = new AsyncHttpGet(url);
		if (head!=null){
			// Caller-supplied headers are copied as is and replace every fallback below.
			for (NameValuePair h : head.getMultiMap()) {
				hGet.addHeader(h.getName(), h.getValue());
		    }
		}else{
			Log.d("get-file", "header null");
			// Only entries whose key contains "Cookie" or "User-Agent" are copied from the
			// player's header map; other keys are dropped.
			if (MediaPlayerBridge.headers!=null){
				Log.d("get-file", "adding header from MP");
				HashMap<String,String> headrsMap=MediaPlayerBridge.headers;
				for (Map.Entry<String,String> entry : headrsMap.entrySet()) {
					if(entry.getKey().contains("Cookie")){
						hGet.addHeader(entry.getKey(),entry.getValue());
					}else if(entry.getKey().contains("User-Agent")){
						hGet.addHeader(entry.getKey(),entry.getValue());
					}
				}	
			}else{
				Log.d("get-file", "adding header from web");
				String ml=Dorvezo.sty.replace("http://", "").replace("https://", "");
	    		ml=ml.replaceAll("/.*", "");
	    		String pr="http://";
	    		if (Dorvezo.sty.contains("https")){
	    			pr="https://";
	    		}
				// Cookies stored for the exact url win; otherwise cookies for the page origin
				// (pr+ml) are tried. Both cases also send the page URL as Referer.
				if ((Dorvezo.xc.getCookie(url)!=null)){
					Log.d("get-file", "adding header from web-1");
					hGet.addHeader("Cookie",Dorvezo.xc.getCookie(url));
					hGet.addHeader("Referer",Dorvezo.sty);
				}else if ((Dorvezo.xc.getCookie(pr+ml)!=null)){
					Log.d("get-file", "adding header from web-2");
					hGet.addHeader("Cookie",Dorvezo.xc.getCookie(pr+ml));
					hGet.addHeader("Referer",Dorvezo.sty);
				}else{
					Log.d("get-file", "No header from MP/web, adding CC header");
					hGet.addHeader("User-Agent", "Mozilla/5.0 (CrKey armv7l 1.6.16664) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.0 Safari/537.36");
				}
			}
			
		}
		Log.d("hGet-head", hGet.getHeaders().toString());
		try {
		// executeFile streams the body to file's path, and the trailing get() blocks until
		// onCompleted has run, so res and sfile are set before the return below.
		AsyncHttpClient.getDefaultInstance().executeFile(hGet, file.getAbsolutePath(), new AsyncHttpClient.FileCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, File result) {
        		if (e != null) {
                    e.printStackTrace();
                }else{
            		System.out.println("Response Code: " + response.code());
                    System.out.println("Response Headers: " + response.headers().toString());
                    // Any status other than 200 leaves sfile unchanged, even though the body may
                    // still have been written to the path.
                    if (response.code()!=200){
                    	res=false;
                    }
                    if (response.code()==200){
                    	System.out.println("Response code 200: "+result.getAbsolutePath());
                    	res=true;
                    	sfile=result;
                    }
                    
                }
            	
            }
        }).get();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        if (sfile!=null){
        	return sfile;
        }else{	
			return file;
        }
	}	

	public File getfileP(String ut,HttpParams params) {
		// Each lo or mo quality marker is rewritten to hi, so the highest variant is fetched. The
		// abrs and abr forms are handled separately because neither string contains the other.
		if (ut.contains("abrs=lo")){
			ut=ut.replace("abrs=lo","abrs=hi");
		}
		if (ut.contains("abrs=mo")){
			ut=ut.replace("abrs=mo","abrs=hi");
		}
		if (ut.contains("abr=lo")){
			ut=ut.replace("abr=lo","abr=hi");
		}
		if (ut.contains("abr=mo")){
			ut=ut.replace("abr=mo","abr=hi");
		}
		String m3u8fn="t.m3u8";
		File exSd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "CAST2TV");
		try{
			// guessFileName derives a name from the URL path; if it throws, the default t.m3u8 is
			// kept.
			m3u8fn=URLUtil.guessFileName(ut, null, null);
		}catch (Exception e){}
		File nfile = new File(exSd, m3u8fn);
		// Segment URLs always go to one of two fixed names chosen by lasf, so consecutive segments
		// can alternate between files.
		if (ut.contains(".ts")){
			if (lasf=="1"){
				nfile = new File(exSd, "t.ts");	
			}else{
				nfile = new File(exSd, "tt.ts");
			}
		}
		Log.d("asyn-ws-1",""+ nfile.getAbsolutePath());
		URLDecoder.decode(ut);
		String ml="";
		String u1=ut.replace("//", "**");
		String rootHost = u1.substring(0, u1.indexOf("/")).replace("**", "//"); 
		// ml is everything before the last slash, the base used to resolve relative playlist
		// lines.
		int sIdx = ut.lastIndexOf('/');
        if (sIdx != -1) {
        	ml = ut.substring(0,sIdx);
        }
		return getfile(nfile,ut,ml,rootHost,params);
	}

	/**
	 * Fetches ut and writes the result according to its type: a playlist is rewritten into sfile,
	 * a segment is saved to t1/t2 and may be transcoded into sfile, and anything else is saved
	 * under its guessed name. Returns the sfile argument when non-null, otherwise file, which
	 * starts equal to it.
	 */
	public File getfile(File sfile,String ut,String ml,String rootHost,HttpParams params) {
		InputStream ins = null;
		File nfile=sfile;
		File file=sfile;
		HttpResponse hres;
		FileOutputStream fOut = null;
		boolean ts = false;
		// All three branches use the same retry ladder: params only, then two fixed User-Agents,
		// then the player's Cookie/User-Agent headers, then a cookie for ut with its own origin as
		// Referer, then a cookie for the page origin with the page URL as Referer. Every step runs
		// only while rc is not 200, so the first success stops the ladder.
		if (ut.contains(".m3u8")){
			Log.d("m3u8-ut",ut);
			int rc=0;
			hres=HttpRequestHelper.doHttpGetRes(ut,params);
			rc=hres.getStatusLine().getStatusCode();
			Log.i("Cast2TV-Server","response status-0: "+rc);
			if (rc!=200){				
				HashMap<String,String> headersMap=new HashMap<String,String>();
				headersMap.put("User-Agent", "AppleCoreMedia/1.0.0.8C148 (iPad; U; CPU OS 4_2_1 like Mac OS X; en_us)");
				hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
				rc=hres.getStatusLine().getStatusCode();
				Log.i("Cast2TV-Server","response status-1: "+rc);				
			}
			if (rc!=200){				
				HashMap<String,String> headersMap=new HashMap<String,String>();
				headersMap.put("User-Agent", "Mozilla/5.0 (CrKey armv7l 1.6.16664) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.0 Safari/537.36");
				hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
				rc=hres.getStatusLine().getStatusCode();
				Log.i("Cast2TV-Server","response status-2: "+rc);				
			}

			// Steps 3a–3c sit in try blocks, so an exception such as a missing player header map
			// keeps the previous rc and falls through to the next step.
			if (rc!=200){
				try{
					HashMap<String,String> headersMap=new HashMap<String,String>();
					HashMap<String,String> headrsMap=MediaPlayerBridge.headers;
					for (Map.Entry<String,String> entry : headrsMap.entrySet()) {
						if(entry.getKey().contains("Cookie")){
							headersMap.put(entry.getKey(),entry.getValue());
						}else if(entry.getKey().contains("User-Agent")){
							headersMap.put(entry.getKey(),entry.getValue());
						}
					}
					hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
					rc=hres.getStatusLine().getStatusCode();
					Log.i("Cast2TV-Server","response status-3a: "+rc);				
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			// This step and the next overwrite ml with a bare host (no scheme and no path), and
			// the rewriting below then uses that host as the base for relative lines.
			if (rc!=200){
				try{
					ml=ut.replace("http://", "").replace("https://", "");
		    		ml=ml.replaceAll("/.*", "");
		    		String pr="http://";
		    		if (ut.contains("https")){
		    			pr="https://";
		    		}
					HashMap<String,String> headersMap=new HashMap<String,String>();
					headersMap.put("Cookie",Dorvezo.xc.getCookie(ut));
					headersMap.put("Referer",pr+ml);
					hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
					rc=hres.getStatusLine().getStatusCode();
					Log.i("Cast2TV-Server","response status-3b: "+rc);				
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			if (rc!=200){
				try{
					ml=Dorvezo.sty.replace("http://", "").replace("https://", "");
		    		ml=ml.replaceAll("/.*", "");
		    		String pr="http://";
		    		if (Dorvezo.sty.contains("https")){
		    			pr="https://";
		    		}
					HashMap<String,String> headersMap=new HashMap<String,String>();
					headersMap.put("Cookie",Dorvezo.xc.getCookie(pr+ml));
					headersMap.put("Referer",Dorvezo.sty);
					hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
					rc=hres.getStatusLine().getStatusCode();
					Log.i("Cast2TV-Server","response status-3c: "+rc);				
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			// When every attempt fails, a short complete VOD playlist with one placeholder segment
			// and an end tag is written, so the receiver gets a valid playlist instead of an
			// error.
			if (rc!=200){
				rc=0;
				Log.i("Cast2TV-Server","Channel Offline");
				String line="#EXTM3U\r\n#EXT-X-PLAYLIST-TYPE:VOD\r\n#EXT-X-VERSION:3\r\n#EXT-X-MEDIA-SEQUENCE:0\r\n#EXT-X-ALLOW-CACHE:YES\r\n#EXT-X-TARGETDURATION:11\r\n#EXTINF:10.080000,\r\nhttps://drive.google.com/uc?export=download&id=0B1a6TzVC_UfZUEdPZTNacVVPNms&etn.ts\r\n#EXT-X-ENDLIST";
				file = nfile;
				try {
					fOut = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return file;
				}				
				OutputStreamWriter output=new OutputStreamWriter(fOut);
				try {
					output.write(line+"\r\n");		
				
					output.flush();
				}catch (Exception ex){
					ex.printStackTrace();
				}finally{
					 try {
						 fOut.close();
					 } catch (IOException e) {
						 e.printStackTrace();
					 }
				}
							
			}
			if (rc==200){
				try{
					ins = hres.getEntity().getContent();
					fOut = new FileOutputStream(file);
					OutputStreamWriter output=new OutputStreamWriter(fOut);
					BufferedReader r = new BufferedReader(new InputStreamReader(ins));
					String line;
					while ((line = r.readLine()) != null) {
						// For URLs containing the host substring tested here, only nested playlist
						// lines are rewritten and every line is written at once, skipping all the
						// rules below.
						if (ut.contains("googlevideo")){
							if (line.contains(".m3u8") && !line.startsWith("#EXT-")){
								ts=true;
								if(!line.startsWith("http")){
									if (line.startsWith("/")){
					    				line="403&http://"+MediaServer.getAddressn()+":8540"+"/"+rootHost+line;
					    			}else{
					    				line="403&http://"+MediaServer.getAddressn()+":8540"+"/"+ml+"/"+line;
					    			}
								}else{
					    			line="403&http://"+MediaServer.getAddressn()+":8540"+"/"+line;
					    		}
							}
							output.write(line+"\r\n");
							continue;
						}
						if (line.contains("#EXT-X-KEY")){
				    		line=line.replace("http","403&http://"+MediaServer.getAddressn()+":8540"+"/http");
				    		
				    	}
						if (line.contains(".ts")){
							ts=true;
				    		if(!line.startsWith("http")){
				    			if (line.startsWith("/")){
				    				line="403&http://"+MediaServer.getAddressn()+":8540"+"/"+rootHost+line;
				    			}else{
				    				line="403&http://"+MediaServer.getAddressn()+":8540"+"/"+ml+"/"+line;
				    			}
				    		}else{
				    			line="403&http://"+MediaServer.getAddressn()+":8540"+"/"+line;
				    		}
				    	}
						// A line naming an AAC resource is replaced whole by a fixed placeholder
						// segment URL.
						if (line.contains(".aac")){
							ts=true;
				    		line="http://googledrive.com/host/0B1a6TzVC_UfZRUVURzZHTC1QWk0/etn.ts";
				    	}
						// Variant playlist URIs are rewritten the same way; "#EXT-" tag lines that
						// merely mention .m3u8 are left untouched.
						if (line.contains(".m3u8") && !line.startsWith("#EXT-")){
							ts=true;
							if(!line.startsWith("http")){
								if (line.startsWith("/")){
				    				line="403&http://"+MediaServer.getAddressn()+":8540"+"/"+rootHost+line;
				    			}else{
				    				line="403&http://"+MediaServer.getAddressn()+":8540"+"/"+ml+"/"+line;
				    			}
							}else{
				    			line="403&http://"+MediaServer.getAddressn()+":8540"+"/"+line;
				    		}
						}
				    	// When ml contains the host tested here, lines containing the low variant
				    	// marker are dropped.
				    	if (ml.contains("twitch.tv")){
				    		if (!line.contains("iphonelow")){
				    			output.write(line+"\r\n");
				    		}
				    		
				    	}else{	
				    		output.write(line+"\r\n");
				    	}
					}
					// A playlist with no segment or nested playlist lines gets a placeholder
					// segment and an end tag appended.
					if (!ts){
						Log.i("Cast2TV-Server","May be Channel Offline, "+"empty m3u8");
						line="#EXT-X-TARGETDURATION:11\r\n#EXTINF:10.080000,\r\nhttps://drive.google.com/uc?export=download&id=0B1a6TzVC_UfZUEdPZTNacVVPNms&etn.ts\r\n#EXT-X-ENDLIST";
						output.write(line);							
					}
					output.flush();
				}catch (Exception ex){
					ex.printStackTrace();
				}
				finally{
					 try {
						 ins.close();
						 fOut.close();
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				}
			}
		}else if (ut.contains(".ts") || ut.contains(".aac")){
			Log.d("ts-ut",ut);
			int rc=0;
			hres=HttpRequestHelper.doHttpGetRes(ut,params);
			rc=hres.getStatusLine().getStatusCode();
			Log.i("Cast2TV-Server","ts-response status-0: "+rc);
			if (rc!=200){				
				HashMap<String,String> headersMap=new HashMap<String,String>();
				headersMap.put("User-Agent", "AppleCoreMedia/1.0.0.8C148 (iPad; U; CPU OS 4_2_1 like Mac OS X; en_us)");
				hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
				rc=hres.getStatusLine().getStatusCode();
				Log.i("Cast2TV-Server","ts-response status-1: "+rc);				
			}
			if (rc!=200){				
				HashMap<String,String> headersMap=new HashMap<String,String>();
				headersMap.put("User-Agent", "Mozilla/5.0 (CrKey armv7l 1.6.16664) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.0 Safari/537.36");
				hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
				rc=hres.getStatusLine().getStatusCode();
				Log.i("Cast2TV-Server","ts-response status-2: "+rc);				
			}
			if (rc!=200){
				try{
					HashMap<String,String> headersMap=new HashMap<String,String>();
					HashMap<String,String> headrsMap=MediaPlayerBridge.headers;
					for (Map.Entry<String,String> entry : headrsMap.entrySet()) {
						if(entry.getKey().contains("Cookie")){
							headersMap.put(entry.getKey(),entry.getValue());
						}else if(entry.getKey().contains("User-Agent")){
							headersMap.put(entry.getKey(),entry.getValue());
						}
					}
					hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
					rc=hres.getStatusLine().getStatusCode();
					Log.i("Cast2TV-Server","ts-response status-3a: "+rc);				
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			if (rc!=200){
				try{
					ml=ut.replace("http://", "").replace("https://", "");
		    		ml=ml.replaceAll("/.*", "");
		    		String pr="http://";
		    		if (ut.contains("https")){
		    			pr="https://";
		    		}
					HashMap<String,String> headersMap=new HashMap<String,String>();
					headersMap.put("Cookie",Dorvezo.xc.getCookie(ut));
					headersMap.put("Referer",pr+ml);
					hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
					rc=hres.getStatusLine().getStatusCode();
					Log.i("Cast2TV-Server","ts-response status-3b: "+rc);				
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			if (rc!=200){
				try{
					ml=Dorvezo.sty.replace("http://", "").replace("https://", "");
		    		ml=ml.replaceAll("/.*", "");
		    		String pr="http://";
		    		if (Dorvezo.sty.contains("https")){
		    			pr="https://";
		    		}
					HashMap<String,String> headersMap=new HashMap<String,String>();
					headersMap.put("Cookie",Dorvezo.xc.getCookie(pr+ml));
					headersMap.put("Referer",Dorvezo.sty);
					hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
					rc=hres.getStatusLine().getStatusCode();
					Log.i("Cast2TV-Server","ts-response status-3c: "+rc);				
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}	

			// The download file is t1 when lasf is "0" and t2 when it is "1", with an .aac
			// extension for AAC URLs, so it never has the same name as the output file chosen in
			// getfileP.
			if (rc==200){
				File fft=new File(exSd, "t1.ts");
				if (lasf=="1"){
					fft=new File(exSd,"t2.ts");
				}
				if (ut.contains(".aac")){
					fft=new File(exSd,"t1.aac");
					if (lasf=="1"){
						fft=new File(exSd,"t2.aac");
					}
				}
				File sourceFile = fft;				
			
			OutputStream os = null;
			try{
				ins = hres.getEntity().getContent();
				os=new FileOutputStream(sourceFile);
				byte[] buf = new byte[5 * 1024];
				int len = 0;
				// copy the response body into the segment file
				while ((len = ins.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
				os.flush();

			}catch (Exception ex) {
				ex.printStackTrace();
			}
			finally{
				try {
					ins.close();
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
					
					try{
						String tc="no";
						
					 // extract the ffmpeg binary into the cache folder on first use
					 File fffile=new File(BrowserActivity.ctx.getApplicationContext().getCacheDir(),"ffmpeg");
					 // The binary is copied once and the cache copy is reused by later calls.
					 // Deleting it forces a fresh copy on the next segment.
					 if (!fffile.exists()) {



						 File flfile=new File(BrowserActivity.ctx.getApplicationInfo().dataDir+"/lib","libffmpeg.so");
						 InputStream ins1=null;
						 // From Lollipop on, the binary comes from a raw resource; older versions
						 // read the packaged libffmpeg.so from the app's lib directory.
						 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
							 ins1 = BrowserActivity.ctx.getApplicationContext().getResources().openRawResource(R.raw.ffmpeg);
						 }else{
							 ins1 = new FileInputStream(flfile);
						 }
						OutputStream os1=new FileOutputStream(fffile);
					     final byte[] buffer1 = new byte[10 * 1024];
					     int read1;
					     try {
							while((read1=ins1.read(buffer1)) != -1){
						         os1.write(buffer1, 0, read1);    
						     }
							os1.flush();	
						 } finally {
							os1.close();
							ins1.close();
						  }
					 }
					 try{
						 // Both chmod and setExecutable are tried, and a chmod failure is only
						 // logged.
						 Runtime.getRuntime().exec("chmod 700 "+fffile.getAbsolutePath());
						 
					 }catch ( Exception e ) {
						 e.printStackTrace();
					 }
					    fffile.setExecutable(true);
					    // When exp is false, ffmpeg runs with only an input to print the stream
					    // info, and transcoding happens only if that output shows it is needed.
					    // When no transcoding is needed, nothing is written to nfile and the
					    // segment stays in the t1/t2 file.
					    if (CastActivity.exp==false){
					    String cmd=fffile.getAbsolutePath()+" -i "+sourceFile.getAbsolutePath();
						// Commands are split on single spaces, so file paths containing spaces
						// would break into separate arguments.
						String[] fcmds=cmd.split(" ");
						ProcessBuilder fp = new ProcessBuilder( fcmds);
						Map<String,String> envs = fp.environment();
						// LD_LIBRARY_PATH points at the app's native libraries so the binary can
						// load them; HOME is set to Downloads.
						envs.put("LD_LIBRARY_PATH", BrowserActivity.ctx.getApplicationContext().getApplicationInfo().dataDir+"/lib");
						envs.put("HOME",Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
						Process ffmpegProcess = fp.redirectErrorStream(true).start();
						String tcd="";
							try {
								String line;
								BufferedReader r = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
								// Audio stream lines are joined with a "<yy>" separator, so the
								// codec test below sees every audio track at once.
								while ((line = r.readLine()) != null) {
									if (line.contains("Stream") && line.contains("Audio")){
										tcd+=line+"<yy>";
										Log.d("ffmpeg-aud",tcd);
										
									}
									if (line.contains("Stream") && line.contains("Video")){
										Log.d("ffmpeg",line);
									}
									
									
								}
								if (ffmpegProcess != null) {
									ffmpegProcess.destroy();
								}
								// only mp3 audio without aac needs transcoding
								if (tcd.contains("mp3") && !tcd.contains("aac") ){
									tc="yes";
								}
								// Flipping lasf before writing means the next getfileP call picks
								// the other output name and the next segment downloads into the
								// other source file. Example: with lasf "0", tt.ts is the output
								// and t1.ts the source; the next call uses t.ts and t2.ts.
								if (tc=="yes"){
									if (lasf=="1"){
										lasf="0";
									}else{
										lasf="1";
									}
									Log.i("Cast2TV-Server","transcoding");
									// Video is copied unchanged, audio becomes 44.1 kHz stereo AAC
									// at 96k, and -y overwrites the previous output.
									cmd=fffile.getAbsolutePath()+" -y -i "+sourceFile.getAbsolutePath()+" -strict experimental -vcodec copy -acodec aac -ar 44100 -ac 2 -b:a 96k -bsf:a aac_adtstoasc "+nfile.getAbsolutePath();
									fcmds=cmd.split(" ");
									ffmpegProcess = new ProcessBuilder( fcmds).redirectErrorStream(true).start();
									
									r = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
									// Reading the output to the end waits for ffmpeg to close it
									// before the process is destroyed.
									while ((line = r.readLine()) != null) {
									}
								}
								if (ffmpegProcess != null) {
									ffmpegProcess.destroy();
								}
							}catch (Exception ex) {
								ex.printStackTrace();
							}
					    }else if (CastActivity.exp==true){
					    	Log.i("Cast2TV-Server","Exp transcoding");
					    	String cmd=fffile.getAbsolutePath()+" -y -async 1 -fflags +genpts+igndts -i "+sourceFile.getAbsolutePath()+" -filter_complex setpts=PTS-STARTPTS;asetpts=N/SR/TB -fflags +genpts+igndts -async 1 -preset ultrafast -acodec aac -strict experimental -ar 44100 -ac 2 -b:a 96k -vcodec h264 -r 25 -b:v 800k "+nfile.getAbsolutePath();
					    	String[] fcmds=cmd.split(" ");
							ProcessBuilder fp = new ProcessBuilder( fcmds);
							Map<String,String> envs = fp.environment();
							envs.put("LD_LIBRARY_PATH", BrowserActivity.ctx.getApplicationContext().getApplicationInfo().dataDir+"/lib");
							envs.put("HOME",Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
							Process ffmpegProcess = fp.redirectErrorStream(true).start();
							
								try {
									BufferedReader r = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));
									while (r.readLine() != null) {
									}
									if (ffmpegProcess != null) {
										ffmpegProcess.destroy();
									}
								}catch (Exception ex) {
									ex.printStackTrace();
								}
						

					    }
					    
					 }catch (Exception fex){
						 fex.printStackTrace();
						 }
				
			}else{
				Log.i("Cast2TV-Server","Channel Offline");
				File fft=new File(exSd, "t1.ts");
				nfile = fft;				
							
				ins  = BrowserActivity.ctx.getResources().openRawResource(R.raw.etn);
				OutputStream os = null;
				try {
					os = new FileOutputStream(nfile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				try {
					byte[] buf = new byte[5 * 1024];
					int len = 0;
					// copy the placeholder segment into the file
					while ((len = ins.read(buf)) != -1) {
						os.write(buf, 0, len);
					}	
					os.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						ins.close();
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}else{
			Log.d("of-ut",ut);
			int rc=0;
			String name="test";
	    	try{
	    		name=URLUtil.guessFileName(ut, null, null);
			}catch (Exception ex){
				ex.printStackTrace();
			}
			hres=HttpRequestHelper.doHttpGetRes(ut,params);
			rc=hres.getStatusLine().getStatusCode();
			Log.i("Cast2TV-Server","of-response status-0: "+rc);
			if (rc!=200){				
				HashMap<String,String> headersMap=new HashMap<String,String>();
				headersMap.put("User-Agent", "AppleCoreMedia/1.0.0.8C148 (iPad; U; CPU OS 4_2_1 like Mac OS X; en_us)");
				hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
				rc=hres.getStatusLine().getStatusCode();
				Log.i("Cast2TV-Server","of-response status-1: "+rc);				
			}
			if (rc!=200){				
				HashMap<String,String> headersMap=new HashMap<String,String>();
				headersMap.put("User-Agent", "Mozilla/5.0 (CrKey armv7l 1.6.16664) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.0 Safari/537.36");
				hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
				rc=hres.getStatusLine().getStatusCode();
				Log.i("Cast2TV-Server","of-response status-2: "+rc);				
			}
			if (rc!=200){
				try{
					HashMap<String,String> headersMap=new HashMap<String,String>();
					HashMap<String,String> headrsMap=MediaPlayerBridge.headers;
					for (Map.Entry<String,String> entry : headrsMap.entrySet()) {
						if(entry.getKey().contains("Cookie")){
							headersMap.put(entry.getKey(),entry.getValue());
						}else if(entry.getKey().contains("User-Agent")){
							headersMap.put(entry.getKey(),entry.getValue());
						}
					}
					hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
					rc=hres.getStatusLine().getStatusCode();
					Log.i("Cast2TV-Server","of-response status-3a: "+rc);				
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			if (rc!=200){
				try{
					ml=ut.replace("http://", "").replace("https://", "");
		    		ml=ml.replaceAll("/.*", "");
		    		String pr="http://";
		    		if (ut.contains("https")){
		    			pr="https://";
		    		}
					HashMap<String,String> headersMap=new HashMap<String,String>();
					headersMap.put("Cookie",Dorvezo.xc.getCookie(ut));
					headersMap.put("Referer",pr+ml);
					hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
					rc=hres.getStatusLine().getStatusCode();
					Log.i("Cast2TV-Server","of-response status-3b: "+rc);				
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			if (rc!=200){
				try{
					ml=Dorvezo.sty.replace("http://", "").replace("https://", "");
		    		ml=ml.replaceAll("/.*", "");
		    		String pr="http://";
		    		if (Dorvezo.sty.contains("https")){
		    			pr="https://";
		    		}
					HashMap<String,String> headersMap=new HashMap<String,String>();
					headersMap.put("Cookie",Dorvezo.xc.getCookie(pr+ml));
					headersMap.put("Referer",Dorvezo.sty);
					hres=HttpRequestHelper.doHttpGetRes(ut,headersMap,params);
					rc=hres.getStatusLine().getStatusCode();
					Log.i("Cast2TV-Server","of-response status-3c: "+rc);				
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			if (rc==200){
				try {
					ins = hres.getEntity().getContent();
				} catch (IllegalStateException e) {e.printStackTrace();
				} catch (IOException e) {e.printStackTrace();
				}
				File fft=new File(exSd, name);
				File sourceFile = fft;				
				OutputStream os = null;
				try {
					os = new FileOutputStream(sourceFile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				try {
					byte[] buf = new byte[5 * 1024];
					int len = 0;
					// copy the response body into the file
					while ((len = ins.read(buf)) != -1) {
						os.write(buf, 0, len);
					}	
					os.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						os.close();
						ins.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				Log.i("Cast2TV-Server","Channel Offline");
				File fft=new File(exSd, name);
				nfile = fft;				
							
				ins  = BrowserActivity.ctx.getResources().openRawResource(R.raw.blank_html);
				OutputStream os = null;
				try {
					os = new FileOutputStream(nfile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				try {
					byte[] buf = new byte[5 * 1024];
					int len = 0;
					// copy the blank placeholder page into the file
					while ((len = ins.read(buf)) != -1) {
						os.write(buf, 0, len);
					}	
					os.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						ins.close();
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (sfile!=null){
        	return sfile;
        }else{	
			return file;
        }
	}

	/**
	 * Copies each query pair into HttpParams with the pair's name as the key, then follows the
	 * same path as the string overload.
	 */
	public File getfileP(String ut,Multimap query) {
		HttpParams params=new BasicHttpParams();
		for (NameValuePair p : query) {
			params.setParameter(p.getName(), p.getValue());
		}
		return this.getfileP(ut,params);
	}
}
