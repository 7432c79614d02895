// A stand-in for a Plone site with the plone_sync tool, for trying and testing PSC
// where no Plone site can be had. It serves folder DIR as the site http://localhost:PORT/plone,
// keeping the site's files on disk, and answers the calls that PFile makes.
// Start: java stubs/PloneSyncServer.java PORT DIR [USERNAME PASSWORD]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class PloneSyncServer {

	static File root;
	static String auth = null;
	static Map<String,Long> removed = new HashMap<String,Long>();	// path -> removal time

	public static void main(String[] args) throws IOException {
		root = new File(args[1]).getAbsoluteFile();
		if( args.length > 3 ){
			auth = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", PloneSyncServer::handle);
		server.start();
		System.out.println("serving " + root + " as http://localhost:" + args[0] + "/plone");
	}

	static void handle(HttpExchange ex) throws IOException {
		try{
			if( auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization")) ){
				ex.sendResponseHeaders(401, -1);
				return;
			}
			String p = ex.getRequestURI().getPath();
			if( !p.startsWith("/plone") ){
				ex.sendResponseHeaders(404, -1);
				return;
			}
			p = p.substring("/plone".length());
			if( ex.getRequestMethod().equals("PUT") ){
				File f = file(p);
				if( !f.getParentFile().isDirectory() ){
					ex.sendResponseHeaders(404, -1);
					return;
				}
				Files.copy(ex.getRequestBody(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				removed.remove(p);
				ex.sendResponseHeaders(204, -1);
			}
			else if( p.contains("/externalEdit_/") ){
				File f = file(p.replace("/externalEdit_/", "/"));
				if( !f.isFile() ){
					ex.sendResponseHeaders(404, -1);
					return;
				}
				byte[] head = ("url:" + p + "\nmeta_type:File\n\n").getBytes();
				byte[] body = Files.readAllBytes(f.toPath());
				ex.sendResponseHeaders(200, head.length + body.length);
				OutputStream os = ex.getResponseBody();
				os.write(head);
				os.write(body);
				os.close();
			}
			else if( p.endsWith("/plone_sync/absoluteURLOfPloneSyncTool") ){
				answer(ex, "http://" + ex.getRequestHeaders().getFirst("Host") + "/plone/plone_sync");
			}
			else if( p.startsWith("/plone_sync/") ){
				answer(ex, call(p.substring("/plone_sync/".length()), query(ex.getRequestURI().getRawQuery())));
			}
			else{
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	static String call(String method, Map<String,String> q){
		String path = q.get("path");
		if( method.equals("siteCurrentTime") ){ return "" + System.currentTimeMillis(); }
		File f = file(path);
		if( method.equals("exists") ){ return "" + f.exists(); }
		if( method.equals("isRemoved") ){ return "" + removed.containsKey(path); }
		if( method.equals("getRemovedTime") ){
			Long t = removed.get(path);
			return t == null ? "error" : "" + t;
		}
		if( method.equals("getRemoved") ){
			String s = "";
			for( String r : removed.keySet() ){
				if( r.substring(0, r.lastIndexOf("/")).equals(path) ){
					s += "/" + r.substring(r.lastIndexOf("/") + 1);
				}
			}
			return s.isEmpty() ? "/" : s;
		}
		if( method.equals("mkdir") ){
			if( f.exists() || !f.getParentFile().isDirectory() || !f.mkdir() ){ return "error"; }
			removed.remove(path);
			return "true";
		}
		if( !f.exists() ){ return "error"; }
		if( method.equals("isDirectory") ){ return "" + f.isDirectory(); }
		if( method.equals("isFile") ){ return "" + f.isFile(); }
		if( method.equals("lastModified") ){ return "" + f.lastModified(); }
		if( method.equals("setLastModified") ){ return "" + f.setLastModified(Long.parseLong(q.get("modTime"))); }
		if( method.equals("listFiles") ){
			if( !f.isDirectory() ){ return "error"; }
			String[] names = f.list();
			Arrays.sort(names);
			return "/" + String.join("/", names);
		}
		if( method.equals("delete") ){
			deleteR(f);
			removed.put(path, System.currentTimeMillis());
			return "true";
		}
		return "error";
	}

	static void deleteR(File f){
		File[] fs = f.listFiles();
		for( int i = 0 ; fs != null && i < fs.length ; i++ ){
			deleteR(fs[i]);
		}
		f.delete();
	}

	static File file(String path){
		return new File(root, path == null ? "" : path);
	}

	static Map<String,String> query(String q){
		Map<String,String> m = new HashMap<String,String>();
		for( String kv : (q == null ? "" : q).split("&") ){
			int i = kv.indexOf('=');
			if( i > 0 ){ m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8)); }
		}
		return m;
	}

	static void answer(HttpExchange ex, String value) throws IOException {
		byte[] b = ("ps_return:" + value + "\n").getBytes();
		ex.sendResponseHeaders(200, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}
}
