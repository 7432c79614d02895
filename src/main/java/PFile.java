/*
 * Gives the files and folders of a remote web site an API like java.io.File's. Each query is an
 * HTTP GET to a tool endpoint, and the one-line reply after its "ps_return:" prefix is read as
 * true, false, error, a number or a "/"-joined list of names. init must run first, because it sets
 * the static tool URL, top URL and Basic credentials that every instance and request share. An
 * instance holds only an absolute URL and its path below the top URL. Content is read by a GET of
 * an externalEdit_ URL and written by a PUT to the file's own URL, and every network step is
 * retried with a fixed pause.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PFile {

	/**
	 * Never ends in "/"; each constructor sets it together with path, and neither changes
	 * afterwards.
	 */
	String url = null;	//ex. http://192.168.2.2/plone/test/abc/def.doc
	String path = null;	//ex. /test/abc/def.doc
	
	/**
	 * Trimmed reply of the absoluteURLOfPloneSyncTool call; every query method appends an action
	 * name and its query string to it.
	 */
	static String toolURL = null;
	static String topURL = null;					//ex. http://192.168.2.2/plone/
	/**
	 * When non-null, it goes out as a Basic Authorization header on every request. Only an init
	 * given a username sets it, so a later init without one keeps the earlier value.
	 */
	static String authBase64 = null;		//ex. (Basic基本認証のための)dXNlcjp4eHh4eA==
	
	/**
	 * Attempts per operation, with a pause between them. The pause also follows the last attempt,
	 * so a call that keeps failing takes about max_retry × wait_msec ms, 10 s by default.
	 */
	static int max_retry = 10;
	static int wait_msec = 1000;

	//引数が/でおわっているようならそれをカット.URLチェックも行う.
	public static boolean init(String url, String username, String password){
		// Returns false on any failure, including an unreachable tool: try_get then yields null
		// and trim throws, and the catch turns that into false, leaving toolURL and topURL as they
		// were.
		try{
			// A missing password becomes empty, so the credential reads "user:".
			if( username != null && password == null ){
				password = "";
			}
			
			if( username != null ){
				BASE64Encoder encoder = new BASE64Encoder();
				byte[] b = (username + ":" + password).getBytes();
				authBase64 = encoder.encode(b);
			}
			
			url = url.trim();
			while( url.endsWith("/") ){
				url = url.substring(0, url.length() - 1); 
			}
			
			String s = url + "/plone_sync/absoluteURLOfPloneSyncTool";
			s = try_get(s);
			toolURL = s.trim();
			// Needs a "/" in toolURL; without one, lastIndexOf gives -1, substring throws and init
			// returns false.
			topURL = toolURL.substring(0, toolURL.lastIndexOf("/"));
			return true;
				
		} catch(Exception e){ 
			e.printStackTrace(); } 
		return false;
	}
	
	public PFile(String url) {
		url = url.trim();
		while( url.endsWith("/") ){
			url = url.substring(0, url.length() - 1); 
		}
		
		// A URL outside topURL is only reported; path is still cut at topURL's length.
		if( url.startsWith(topURL) == false ){
			System.out.println("PFile. ????" + url);
		}
		
		path = url.substring(topURL.length());
		
		this.url = url;
	}
	
	public PFile(PFile pf, String name){
		name = name.trim();
		while( name.startsWith("/") ){
			name = name.substring(1); 
		}
		while( name.endsWith("/") ){
			name = name.substring(0, name.length() - 1); 
		}
		
		this.url = pf.url + "/" + name;
		this.path = this.url.substring(topURL.length());
	}
	
	public String getName(){
		// Returns the last segment, or null only when url holds no "/".
		int i = url.lastIndexOf("/");
		if( i == -1 ){ return null; }
		return url.substring(i + 1);
	}
	
	@Override
	public String toString(){
		return url;
	}
	
	public boolean exists() throws PFileException{
		// Each query method follows this pattern: null from try_get means every retry failed, and
		// any reply not matched below throws a PFileException.
		String s = try_get(toolURL + "/exists?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("true") ){  return true; }
		if( s.equals("false") ){ return false; }
		throw new PFileException("no permission?(" + path + ")");
	}
	
	public boolean mkdir() throws PFileException{

		String s = try_get(toolURL + "/mkdir?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("true") ){  return true; }
		// Never returns false; every reply except "true" throws.
		throw new PFileException("no permission, or no parent?(" + path + ")"); 
	}

	public boolean isDirectory() throws PFileException{
		String s = try_get(toolURL + "/isDirectory?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("true") ){  return true; }
		if( s.equals("false") ){ return false; }
		throw new PFileException("no permission, or not exists?(" + path + ")"); 
	}
	
	public boolean isFile() throws PFileException{
		String s = try_get(toolURL + "/isFile?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("true") ){  return true; }
		if( s.equals("false") ){ return false; }
		throw new PFileException("no permission, or not exists?(" + path + ":" + s + ")");
	}

	public long lastModified() throws PFileException{
		String s = try_get(toolURL + "/lastModified?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("error") ){ throw new PFileException("no permission, or not exists?(" + path + ")"); }
		try{
			return Long.parseLong(s);
		} catch(NumberFormatException e){
			throw new PFileException("unknown error?(" + path + ")");
		}
	}

	public boolean setLastModified(long l) throws PFileException{
		String s = toolURL + "/setLastModified?path=" + encode(path);	
		
		// The timestamp goes in as raw decimal text and needs no encoding, since it holds only
		// digits and possibly a minus sign.
		s += "&modTime=" + l;
		
		s = try_get(s);
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("error") ){ throw new PFileException("no permission, or not exists?(" + path + ")"); }
		if( s.equals("true") ){ return true; }
		
		throw new PFileException("unknown error?(" + path + ")");
	}
	
	public String[] list() throws PFileException{
		String s = try_get(toolURL + "/listFiles?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("error") ){ throw new PFileException("no permission, or not exists?(" + path + ")"); }
		// A lone "/" means an empty folder. Otherwise the names follow a leading "/", so "/a/b"
		// gives {"a","b"}; String.split drops trailing empty strings, so "/a/" gives {"a"}.
		if( s.equals("/") ){ return new String[0]; }
		
		if( s.startsWith("/") ){
			s = s.substring(1);
			return s.split("/");
		}
				
		throw new PFileException("unknown error?(" + path + ")");
	}
	
	public PFile[] listFiles() throws PFileException{
		String[] s = list();
		PFile[] pfs = new PFile[s.length];
		for( int i = 0 ; i < s.length ; i++ ){
			// Each child is built from this folder's url, so the names are never matched against
			// topURL again.
			pfs[i] = new PFile(this, s[i]);
		}
		return pfs;
	}
	
	public String[] listRemoved() throws PFileException{
		String s = try_get(toolURL + "/getRemoved?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("error") ){ throw new PFileException("no permission, or not exists?(" + path + ")"); }
		// Uses the same reply format as list.
		if( s.equals("/") ){ return new String[0]; }
		
		if( s.startsWith("/") ){
			s = s.substring(1);
			return s.split("/");
		}
				
		throw new PFileException("unknown error?(" + path + ")");
	}

	public PFile[] listRemovedFiles() throws PFileException{
		String[] ss = listRemoved();
		PFile[] ret = new PFile[ss.length];
		for( int i = 0 ; i < ss.length ; i++ ){
			ret[i] = new PFile(this, ss[i]);
		}
		return ret;
	}
	
	public boolean isRemoved() throws PFileException{
		String s = try_get(toolURL + "/isRemoved?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("error") ){ throw new PFileException("no permission, or no parent?(" + path + ")"); }
		if( s.equals("true") ){ return true; }
		if( s.equals("false") ){ return false; }
		
		throw new PFileException("unknown error?(" + path + ")");
	}

	public long getRemovedTime() throws PFileException{
		String s = try_get(toolURL + "/getRemovedTime?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("error") ){ throw new PFileException("no permission, or no parent, or not removed?(" + path + ")"); }
		
		try{
			return Long.parseLong(s);
		} catch( NumberFormatException e){
			// Unlike lastModified, text that does not parse yields -1 here instead of an
			// exception.
			return -1;
		}
	}
	
	public boolean delete() throws PFileException{
		String s = try_get(toolURL + "/delete?path=" + encode(path));
		if( s == null ){ throw new PFileException("network error?(" + path + ")"); }
		if( s.equals("error") ){ throw new PFileException("no permission, not exists?(" + path + ")"); }
		if( s.equals("true") ){ return true; }
		// Any reply other than "true" or "error" counts as not deleted.
		return false;
	}
		
	public static long siteCurrentTime() throws PFileException{
		try {
			String s = toolURL + "/siteCurrentTime";
			
			s = try_get(s);
	
			try{
				return Long.parseLong(s);
			} catch(NumberFormatException e){
				throw new PFileException("unknown error?(siteCurrentTime)");
			}
		} catch(Exception e){
			// This catch also takes the PFileException thrown above. So every failure, whether a
			// non-numeric reply or a null one (parseLong(null) throws), ends as "network error?".
			throw new PFileException("network error?(siteCurrentTime)");
		}
	}
		
	//a path as it goes in a URL: all but letters, digits, "/" and ".-*_" as %XX of its UTF-8.
	static String encode(String path){
		// URLEncoder writes a space as "+" and a literal "+" as "%2B", so the first replace
		// touches only spaces; e.g. "/a b/c+d" becomes "/a%20b/c%2Bd".
		return URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
	}

	//ループしてごまかす簡易retry
	static String try_get(String urlString){
		String s = null;
		// Only a null result is retried; an "error" or any other unexpected reply returns at once.
		for( int i = 0 ; i < max_retry ; i++ ){
			s = get(urlString);
			if( s != null ){
				return s;
			}
			System.out.print("=");
			try {
				Thread.sleep(wait_msec);
			} catch(Exception e){}
		}
		
		System.out.println(":ERROR(" + urlString + ")");
		// s is null here, because every attempt failed.
		return s;
	}
	
	static String get(String urlString){
		try {
			URL url = new URL(urlString);
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			
			if( authBase64 != null ){
				c.setRequestProperty("Authorization", "Basic " + authBase64);
			}
			
			InputStream is = c.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			
			// Only the first line is read. An empty body makes readLine return null and trim
			// throw, and the catch then yields null, as it does for a non-2xx status, where
			// getInputStream throws.
			String s = br.readLine();
			s = s.trim();
	
			isr.close();
			c.disconnect();
	
			// A reply without the "ps_return:" prefix also yields null, so try_get retries it; the
			// 10 characters cut off are exactly that prefix.
			if( s.startsWith("ps_return:") ){
				return s.substring(10);
			}
		} catch(Exception e){ e.printStackTrace(); }

		return null;
	}

	//ループしてごまかす簡易retry
	public boolean getToFile(File f) throws PFileException{
		// Runs up to max_retry whole downloads, and each attempt that gets past the reply header
		// rewrites f from the start.
		for( int i = 0 ; i < max_retry ; i++ ){
			if( getToFile_NoRetry(f) == true ){
				return true;
			}
			System.out.print("=");
			try {
				Thread.sleep(wait_msec);
			} catch(Exception e){}
		}
		
		System.out.println(":ERROR(" + getName() + ")");
		throw new PFileException("[" + path + "] network error?");
	}
	
	boolean getToFile_NoRetry(File f){
		try {
			// The content URL puts externalEdit_ between the parent folder and the name, so
			// ".../test/a.doc" becomes ".../test/externalEdit_/a.doc"; only the part after topURL
			// is encoded.
			String s = url.substring(0, url.lastIndexOf("/"));
			s = s + "/externalEdit_/";
			s = s + getName();

			URL url = new URL(topURL + encode(s.substring(topURL.length())));
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			
			if( authBase64 != null ){
				c.setRequestProperty("Authorization", "Basic " + authBase64);
			}
				
			InputStream is = c.getInputStream();
			
			//middlewareの戻りstringがついているので、pass.
			boolean b = false;
			// Skips the reply header up to the first two 0x0a bytes in a row, and any other byte
			// between them, 0x0d included, resets the count. If no such pair arrives, the stream
			// runs out and f ends up empty.
			int i = 0;
			while( (i = is.read()) != -1 ){
				if( i == 0x0a ){
					if( b == true ){
						break;
					}
					b = true;
				} else {
					b = false;
				}
			}
			
			// f is opened only after the header is skipped, so a failure before this point leaves
			// it untouched.
			FileOutputStream fos = new FileOutputStream(f);
			int length = 0;
			byte[] buffer = new byte[1024];
			while( (length = is.read(buffer)) != -1 ){
				fos.write(buffer, 0, length);
			}
			fos.close();
			is.close();
			
			return true;
		} catch(Exception e){ 
			System.out.println("----------");
			e.printStackTrace(); 
			System.out.println("----------");}
		
		return false;
	}
			
	public boolean putFromFile(File f) throws PFileException{
		for( int i = 0 ; i < max_retry ; i++ ){
			if( putFromFile_NoRetry(f) == true ){
				return true;
			}
			System.out.print("=");
			try {
				Thread.sleep(wait_msec);
			} catch(Exception e){}
		}
		
		System.out.println(":ERROR(" + path + ")");
		throw new PFileException("[" + path + "] network error?");
	}
	
	boolean putFromFile_NoRetry(File f){
		try{
			// Uploads to the file's own URL, the encoded path under topURL, with the local file's
			// bytes as the PUT body.
			URL u = new URL(topURL + encode(path));
			
			HttpURLConnection c = (HttpURLConnection)u.openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
				
			if( authBase64 != null ){
				c.setRequestProperty("Authorization", "Basic " + authBase64);
			}
			
			c.connect();
			OutputStream os = c.getOutputStream(); 
					
			FileInputStream fis = new FileInputStream(f);
			int length = 0;
			byte[] buffer = new byte[1024];
			while( (length = fis.read(buffer)) != -1 ){
				os.write(buffer, 0, length);
			}
			fis.close();
				
			os.close();
			// Success is judged by status alone: any 2xx code counts. Other codes and every
			// exception, a missing local file included, return false and are retried.
			int i = c.getResponseCode();
			c.disconnect();
			
			if( 200 <= i && i < 300 ){
				return true;
			}
		} catch(Exception e){ 
		}
		return false;
	}

}
