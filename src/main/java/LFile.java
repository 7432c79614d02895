/*
 * Extends File with sync bookkeeping kept in a hidden ".psc" folder inside each directory: an
 * "entries" file holds one "name/syncTime/status" line per child, and a "site" file holds one
 * line. Per-file methods read or rewrite the parent directory's entries, while listFilesInEntries,
 * listRemoved, getSite and setSite use this object's own ".psc". Each update loads every line into
 * a Hashtable, changes or removes this file's record and rewrites the whole file, so line order
 * follows the table.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class LFile extends File {

	/**
	 * Stored by constant name as the third field of an entry line; getStatus turns any unknown
	 * name into NONE.
	 */
	public enum Status{
		SYNCED, //同期済み
		ADDED, //ローカルで追加 未アップロード
		REMOVED, //ローカルで削除 未アップロード
		CONFLICT,
		ABANDON,
		FORCED,
		NONE //不明
	}

	private static final long serialVersionUID = 1L;

	public LFile(String pathname) {
		super(pathname);
	}

	public LFile(File parent, String child){
		super(parent,child);
	}

	/**
	 * Parses the second field of this file's line as a number, or gives -1 when the line, the file
	 * or a parsable number is missing; a record created by setStatus holds the text NONE there and
	 * so yields -1.
	 */
	public long getEntryTime(){
		BufferedReader br = null;
		try{
			File f = getParentFile();
			File ff = new File(f,".psc/entries");
			FileReader fr = new FileReader(ff);
			br = new BufferedReader(fr);
			String s = null;
			while((s=br.readLine())!=null){
				StringTokenizer st = new StringTokenizer(s,"/");
				String name = st.nextToken();
				if(name.equals(this.getName())){
					String syncTime = st.nextToken();
					br.close();
					return Long.parseLong(syncTime);
				}
			}
			br.close();

			return -1;
		}catch(Exception e){
			return -1;
		}
	}

	/**
	 * When the parent has no ".psc" folder it is created and the entries file starts from this
	 * record alone.
	 */
	public void setEntryTime(long l){
		BufferedReader br = null;

		try{
			File f = getParentFile();
			File ff = new File(f,".psc");
			if(!ff.exists()){
				ff.mkdir();
				setEntryTime2(l,new Hashtable<String,String[]>());
			}
			else{
				Hashtable<String,String[]> entries = new Hashtable<String,String[]>();
				File fff = new File(ff,"entries");
				if(fff.exists()){
					FileReader fr = new FileReader(fff);
					br = new BufferedReader(fr);
					String s = null;
					// Each line needs three '/'-separated fields; a shorter one makes nextToken
					// throw, so the update stops with a printed trace before anything is
					// rewritten.
					while((s=br.readLine())!=null){
						StringTokenizer st = new StringTokenizer(s,"/");
						String name = st.nextToken();
						String[] syncTimeAndStatus = new String[2];
						syncTimeAndStatus[0] = st.nextToken();
						syncTimeAndStatus[1] = st.nextToken();
						entries.put(name,syncTimeAndStatus);
					}
					br.close();
					setEntryTime2(l,entries);
				}
				else{
					setEntryTime2(l,entries);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A new record gets the status text "none", which getStatus reports as NONE because valueOf is
	 * case-sensitive.
	 */
	void setEntryTime2(long l,Hashtable<String,String[]> entries){
		BufferedWriter bw = null;
		try{
			String[] syncTimeAndStatus = entries.get(getName());
			if(syncTimeAndStatus==null){
				syncTimeAndStatus = new String[2];
				syncTimeAndStatus[1] = "none";
			}
			syncTimeAndStatus[0] = ""+l;
			entries.put(getName(),syncTimeAndStatus);
			File f = getParentFile();
			File ff = new File(f,".psc/entries");

			// FileWriter truncates the file, so the loop must write every entry, not just this
			// one.
			FileWriter fw = new FileWriter(ff);
			bw = new BufferedWriter(fw);

			Enumeration<String> e = entries.keys();
			while(e.hasMoreElements()){
				String name = e.nextElement();
				syncTimeAndStatus = entries.get(name);
				bw.write(name + "/" + syncTimeAndStatus[0] + "/" + syncTimeAndStatus[1] + "\n");
			}

			bw.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A missing entry, file or third field gives NONE.
	 */
	public Status getStatus(){
		BufferedReader br = null;
		try{
			File f = getParentFile();
			File ff = new File(f,".psc/entries");
			FileReader fr = new FileReader(ff);
			br = new BufferedReader(fr);
			String s = null;
			while((s=br.readLine())!=null){
				StringTokenizer st = new StringTokenizer(s,"/");
				String name = st.nextToken();
				if(name.equals(this.getName())){
					st.nextToken();
					String status = st.nextToken();
					br.close();
					try{
						return Status.valueOf(status);
					}
					catch(IllegalArgumentException e){
						return Status.NONE;
					}
				}
			}
			br.close();

			return Status.NONE;
		}catch(Exception e){
			return Status.NONE;
		}
	}

	public void setStatus(Status status){
		BufferedReader br = null;

		try{
			File f = getParentFile();
			File ff = new File(f,".psc");
			if(!ff.exists()){
				ff.mkdir();
				setStatus2(status,new Hashtable<String,String[]>());
			}
			else{
				Hashtable<String,String[]> entries = new Hashtable<String,String[]>();
				File fff = new File(ff,"entries");
				if(fff.exists()){
					FileReader fr = new FileReader(fff);
					br = new BufferedReader(fr);
					String s = null;
					while((s=br.readLine())!=null){
						StringTokenizer st = new StringTokenizer(s,"/");
						String name = st.nextToken();
						String[] syncTimeAndStatus = new String[2];
						syncTimeAndStatus[0] = st.nextToken();
						syncTimeAndStatus[1] = st.nextToken();
						entries.put(name,syncTimeAndStatus);
					}
					br.close();
					setStatus2(status,entries);
				}
				else{
					setStatus2(status,entries);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	void setStatus2(Status status,Hashtable<String,String[]> entries){
		BufferedWriter bw = null;
		try{
			String[] syncTimeAndStatus = entries.get(getName());
			if(syncTimeAndStatus==null){
				syncTimeAndStatus = new String[2];
				syncTimeAndStatus[0] = "NONE";
			}
			syncTimeAndStatus[1] = status.toString();
			entries.put(getName(),syncTimeAndStatus);
			File f = getParentFile();
			File ff = new File(f,".psc/entries");

			FileWriter fw = new FileWriter(ff);
			bw = new BufferedWriter(fw);

			Enumeration<String> e = entries.keys();
			while(e.hasMoreElements()){
				String name = e.nextElement();
				syncTimeAndStatus = entries.get(name);
				bw.write(name + "/" + syncTimeAndStatus[0] + "/" + syncTimeAndStatus[1] + "\n");
			}

			bw.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Skips ".psc" so bookkeeping never shows as content; call it only on a readable directory, as
	 * File.listFiles returns null otherwise.
	 */
	@Override
	public LFile[] listFiles() {
		File[] files = super.listFiles();
		Vector<LFile> v = new Vector<LFile>();
		for(int i=0;i<files.length;i++){
			if(!files[i].getName().equals(".psc")){
				v.add(new LFile(files[i].getAbsolutePath()));
			}
		}
		return v.toArray(new LFile[0]);
	}

	/**
	 * Includes names whose files no longer exist, since nothing checks the disk; any read failure
	 * gives an empty array.
	 */
	public LFile[] listFilesInEntries() {
		BufferedReader br = null;
		try{
			File f = new File(this,".psc/entries");
			FileReader fr = new FileReader(f);
			br = new BufferedReader(fr);
			Vector<String> v = new Vector<String>();
			String s = null;
			while((s=br.readLine())!=null){
				StringTokenizer st = new StringTokenizer(s,"/");
				String name = st.nextToken();
				v.add(name);
			}
			br.close();

	    	LFile[] ret = new LFile[v.size()];
	    	int i = 0;
	    	for(String name :v){
	    		ret[i++] = new LFile(this,name);
	    	}
	    	return ret;
		}
		catch(Exception e){
    		return new LFile[0];
		}
	}

	/**
	 * Matches "removed" ignoring case, so REMOVED and lowercase forms both count.
	 */
	public String[] listRemoved(){
		BufferedReader br = null;
		try{
			File f = new File(this,".psc/entries");
			FileReader fr = new FileReader(f);
			br = new BufferedReader(fr);
			Vector<String> v = new Vector<String>();
			String s = null;
			while((s=br.readLine())!=null){
				StringTokenizer st = new StringTokenizer(s,"/");
				String name = st.nextToken();
				st.nextToken();
				String status = st.nextToken();
				if(status.equalsIgnoreCase("removed"))v.add(name);
			}
			br.close();

	    	return v.toArray(new String[0]);
		}
		catch(Exception e){
    		return new String[0];
		}
	}
	
	public String getSite(){
		BufferedReader br = null;
		try{
			File f = new File(this,".psc/site");
			FileReader fr = new FileReader(f);
			br = new BufferedReader(fr);
			String s = br.readLine();
			br.close();
			return s;
		}
		catch(Exception e){
    		return null;
		}
	}
	
	/**
	 * Trailing slashes are stripped first, so "a/b//" is stored as "a/b".
	 */
	public void setSite(String s){
		while(s.endsWith("/"))s = s.substring(0,s.length()-1);

		BufferedWriter bw = null;
		try{
			File f = new File(this,".psc");
			if(!f.exists())f.mkdir();
			File ff = new File(f,"site");
			FileWriter fw = new FileWriter(ff);
			bw = new BufferedWriter(fw);
			bw.write(s+"\n");
			bw.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the text before the first '/' of each trimmed line; a line without '/' makes
	 * substring throw, which is printed and gives false.
	 */
	public boolean existsInEntries() {
		BufferedReader br = null;
		try{
			LFile f = getParentFile();
			LFile ff = new LFile(f,".psc/entries");
			FileReader fr = new FileReader(ff);
			br = new BufferedReader(fr);
			String s = null;
			while((s=br.readLine())!=null){
				s = s.trim();
				s = s.substring(0,s.indexOf('/'));
				if(s.equals(this.getName())){
					return true;
				}
			}
			br.close();
			return false;
		}
		catch(FileNotFoundException e){
			return false;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rewraps the parent as LFile; the path needs a parent component, because getParent otherwise
	 * returns null and the File constructor rejects null.
	 */
	@Override
	public LFile getParentFile() {
		String p = getParent();
		return new LFile(p);
	}

	/**
	 * Each child's delete rewrites this folder's entries, so ".psc" is cleared only after the
	 * loop; the final delete drops this folder's entry from its parent.
	 */
	public void deleteR() {
		LFile[] lfs = listFiles();
		for(int i=0;i<lfs.length;i++){
			if(lfs[i].isDirectory())lfs[i].deleteR();
			else lfs[i].delete();
		}
		File psc = new File(this,".psc");
		File[] pscs = psc.listFiles();
		// pscs is null when ".psc" is absent; plain File objects here run no entry bookkeeping.
		for(int i=0;pscs!=null&&i<pscs.length;i++)pscs[i].delete();
		psc.delete();
		delete();
	}

	/**
	 * If ".psc" is missing it is created and an empty entries file written.
	 */
	public void deleteFromEntries() {
		BufferedReader br = null;

		try{
			File f = getParentFile();
			File ff = new File(f,".psc");
			if(!ff.exists()){
				ff.mkdir();
				deleteFromEntries2(new Hashtable<String,String[]>());
			}
			else{
				Hashtable<String,String[]> entries = new Hashtable<String,String[]>();
				File fff = new File(ff,"entries");
				if(fff.exists()){
					FileReader fr = new FileReader(fff);
					br = new BufferedReader(fr);
					String s = null;
					while((s=br.readLine())!=null){
						StringTokenizer st = new StringTokenizer(s,"/");
						String name = st.nextToken();
						String[] syncTimeAndStatus = new String[2];
						syncTimeAndStatus[0] = st.nextToken();
						syncTimeAndStatus[1] = st.nextToken();
						entries.put(name,syncTimeAndStatus);
					}
					br.close();
					deleteFromEntries2(entries);
				}
				else{
					deleteFromEntries2(entries);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	void deleteFromEntries2(Hashtable<String,String[]> entries) {
		BufferedWriter bw = null;
		try{
			entries.remove(getName());
			String[] syncTimeAndStatus;
			File f = getParentFile();
			File ff = new File(f,".psc/entries");

			FileWriter fw = new FileWriter(ff);
			bw = new BufferedWriter(fw);

			Enumeration<String> e = entries.keys();
			while(e.hasMoreElements()){
				String name = e.nextElement();
				syncTimeAndStatus = entries.get(name);
				bw.write(name + "/" + syncTimeAndStatus[0] + "/" + syncTimeAndStatus[1] + "\n");
			}

			bw.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * The entry stays dropped even when super.delete fails and returns false.
	 */
	@Override
	public boolean delete() {
		deleteFromEntries();
		return super.delete();
	}

}
