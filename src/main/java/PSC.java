import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;

  public class PSC{
      static String[] target = null;
      static String ploneDir = null;

      static String proxyHost = null;
      static String proxyPort = "8080";

      static String command = null;
      static Hashtable<String,String[]> account = null;
      static int timeTolerance = 60000; // 1 min.
      /**
       * Gap in ms that a time difference in syncR must exceed before one side counts as newer.
       * Smaller differences count as equal.
       */
      static int safetyMargin = 10000; // 10 sec.

      static void init() throws Exception{
          LFile f;
          // ~/.PloneSync must be a directory. A plain file by that name stops the program with
          // exit status 0.
          f = new LFile(System.getProperty("user.home") + "/.PloneSync");
          if (f.exists() && f.isFile()){
              System.err.println("config file error!");
              System.exit(0);
          }
          else if (!f.exists()){
              f.mkdir();
          }

          account = new Hashtable<String,String[]>();
          f = new LFile(System.getProperty("user.home") + "/.PloneSync/auth");
          if (f.isFile()){
              FileReader fr = new FileReader(f);
              BufferedReader br = new BufferedReader(fr);
              String s = null;
              while ((s = br.readLine()) != null){
                  s = s.trim();
                  StringTokenizer st = new StringTokenizer(s);
                  // Lines are whitespace-separated "user password url", so none of the three may
                  // contain spaces. Comment lines and lines with fewer than three tokens are
                  // skipped, and tokens after the url are ignored. A later line with the same url
                  // replaces an earlier one.
                  if (s.startsWith("#") || st.countTokens() < 3){
                      continue;
                  }
                  String[] up = new String[2];
                  up[0] = st.nextToken().trim();
                  up[1] = st.nextToken().trim();
                  String url = st.nextToken().trim();
                  account.put(url,up);
              }
          }

          f = new LFile(System.getProperty("user.home") + "/.PloneSync/proxy");
          if (f.isFile()){
              FileReader fr = new FileReader(f);
              BufferedReader br = new BufferedReader(fr);
              String s = null;
              while ((s = br.readLine()) != null){
                  s = s.trim();
                  if (s.startsWith("#")){
                      continue;  
                  }
                  else if (s.startsWith("host")){
                      // Any line starting with "host" is split on '=' and its second token is
                      // taken. A line with no value after '=' makes nextToken throw
                      // NoSuchElementException out of init.
                      StringTokenizer st = new StringTokenizer(s,"=");
                      st.nextToken();
                      proxyHost = st.nextToken().trim();
                  }
                  else if (s.startsWith("port")){
                      StringTokenizer st = new StringTokenizer(s,"=");
                      st.nextToken();
                      proxyPort = st.nextToken().trim();
                  }
              }
          }
          // Proxy properties are set only when a host is given; the port then defaults to 8080.
          if (proxyHost != null){
              System.getProperties().put("proxySet","true");
              System.getProperties().put("proxyHost",proxyHost);
              System.getProperties().put("proxyPort",proxyPort);
          }
          javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(new LazyHostnameVerifier());
      }

      static void parseArgs(String[] args) throws PFileException{
          // printUsageAndExit never returns, so args[0] is only read when present.
          if (args.length == 0){
              printUsageAndExit();
          }
          if (args[0].equals("login")){
              login(args);
          }
          else if (args[0].equals("logout")){
              logout(args);
          }
          else if (args[0].equals("checkout")){
              checkout(args);
          }
          else if (args[0].equals("import")){
              import_(args);
          }
          else if (args[0].equals("commit")){
              commit(args);
          }
          else if (args[0].equals("update")){
              update(args);
          }
          else if (args[0].equals("add")){
              add(args);
          }
          else if (args[0].equals("remove")){
              remove(args);
          }
          else if (args[0].equals("abandon")){
              abandon(args);
          }
          else if (args[0].equals("force")){
              force(args);
          }
          else if (args[0].equals("diff")){
              diff(args);
          }
          else if (args[0].equals("sync")){
              sync(args);
          }
          else{
             printUsageAndExit();
          }
      }

      static void printUsageAndExit(){
          System.out.println("USAGE: java PSC command [args...]");
          System.out.println();
          System.out.println("commands are...");
          System.out.println("    login plone_dir");
          System.out.println("    logout plone_dir");
          System.out.println("    checkout plone_dir");
          System.out.println("    import dir plone_dir");
          System.out.println("    commit [files or dirs]");
          System.out.println("    update [files or dirs]");
          System.out.println("    add [files or dirs]");
          System.out.println("    remove [files or dirs]");
          System.out.println("    abandon [files or dirs]");
          System.out.println("    force [files or dirs]");
          System.out.println("    diff [files or dirs]");
          System.out.println("    sync [option option ...]");
          System.out.println("        sync options are...");
          System.out.println("        -s : recursive sync. (Subfolder)");
          System.out.println("        -a : automatic Add.");
          System.out.println("        -r : automatic Remove.");
          System.out.println("        -p : do not delete. (Prudence)");
          System.out.println("        -f : do not confirm. (Force)");
          System.out.println();
          System.out.println("If you need to access a SSL server using");
          System.out.println("a Self-Signed certification authority,");
          System.out.println("use keytool command to install it.");
          System.exit(0);
      }

      static void initPFile(String url) throws PFileException{
          //search longest prefix for login
          int maxLength = 0;
          String targetURL = null;
          Enumeration<String> e = account.keys();
          while (e.hasMoreElements()){
              String s = e.nextElement();
              if (url.startsWith(s) && s.length() > maxLength){
                  maxLength = s.length();
                  targetURL = s;
              }
          }
          if (targetURL != null){
              String[] up = account.get(targetURL);
              PFile.init(url,up[0],up[1]);
          }
          else{
              // Without a matching login, PFile.init gets null credentials.
              PFile.init(url,null,null);
          }
          // syncR compares local and server modification times directly, so a clock skew over
          // timeTolerance (60000 ms) stops the program with exit code -1.
          long localTime = System.currentTimeMillis();
          long remoteTime = PFile.siteCurrentTime();
          // allows 1 min difference.
          if (Math.abs(localTime - remoteTime) > timeTolerance){
              System.out.println("local:" + localTime);
              System.out.println("remote:" + remoteTime);
              System.out.println("ERROR: set time correctly.");
              System.exit(-1);
          }
      }


      static void login(String[] args){
          try{
              if (args.length != 2){
                  printUsageAndExit();
              }
              String site = args[1];
              while (site.endsWith("/")){
                  site = site.substring(0,site.length()-1);
              }
              if (account.get(site) != null){
                  System.out.println("You had already logged in.");
                  System.exit(-1);
              }

              BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
              String[] up = new String[2];
              System.out.print("username: ");
              up[0] = br.readLine();
              System.out.print("password: ");
              up[1] = br.readLine();
              account.put(site,up);

              // The whole auth file is rewritten from account. Hashtable enumeration order is
              // unspecified, so line order can change on each write.
              LFile f = new LFile(System.getProperty("user.home") + "/.PloneSync/auth");
              BufferedWriter bw = new BufferedWriter(new FileWriter(f));
              Enumeration<String> e = account.keys();
              while (e.hasMoreElements()){
                  String url = e.nextElement();
                  up = account.get(url);
                  bw.write(up[0] + " " + up[1] + " " + url + "\n");
              }
              bw.close();
          }
          catch (Exception e){
              e.printStackTrace();
          }
      }

      static void logout(String[] args){
          try{
              if (args.length != 2){
                  printUsageAndExit();
              }
              // The key is looked up exactly as typed, without the slash stripping that login
              // does.
              if (account.get(args[1]) == null){
                  System.out.println("You had not logged in.");
                  System.exit(-1);
              }
              account.remove(args[1]);

              LFile f = new LFile(System.getProperty("user.home") + "/.PloneSync/auth");
              BufferedWriter bw = new BufferedWriter(new FileWriter(f));
              Enumeration<String> e = account.keys();
              while (e.hasMoreElements()){
                  String url = e.nextElement();
                  String[] up = account.get(url);
                  bw.write(up[0] + " " + up[1] + " " + url + "\n");
              }
              bw.close();
          }
          catch (Exception e){
              e.printStackTrace();
          }
      }

      static void checkout(String[] args){
          try{
              if (args.length != 2){
                  printUsageAndExit();
              }
              initPFile(args[1]);
              PFile pf = new PFile(args[1]);
              if (!pf.isDirectory()){
                  printUsageAndExit();
              }
              LFile lf = new LFile(System.getProperty("user.dir") + "/" + pf.getName());
              if (lf.exists()){
                  System.out.println("local " + pf.toString() + " has already exist");
              }
              lf.mkdir();
              // Recording the URL is what makes this directory psc synced; later commands read it
              // back with getSite.
              lf.setSite(pf.url);
              checkoutR(pf,lf);
          }
          catch (PFileException e){
              e.printStackTrace();
          }
      }

      static void checkoutR(PFile pf, LFile lf){
          try{
              PFile[] pfs = pf.listFiles();
              for (int i = 0; i < pfs.length; i++){
                  // Names that are not a single plain component are skipped; see isPlainName.
                  if (!isPlainName(pfs[i].getName())){
                      System.out.println("skip: " + pfs[i].toString());
                      continue;
                  }
                  boolean isFile;
                  // A failed type lookup skips only that entry, so one bad item does not abort the
                  // whole checkout.
                  try{
                      isFile = pfs[i].isFile();
                  }
                  catch (Exception e){
                      e.printStackTrace();
                      continue;
                  }
                  if (isFile){
                      LFile f = new LFile(lf,pfs[i].getName());
                      if (get(pfs[i],f)){
                          System.out.println("get: " + f.toString());
                      }
                      else{
                          System.out.println("get error?: " + f.toString());
                      }
                  }
                  else{
                      LFile f = new LFile(lf,pfs[i].getName());
                      f.mkdir();
                      f.setSite(pfs[i].url);
                      // Directories are marked SYNCED right away, while files get their status
                      // from get.
                      f.setStatus(LFile.Status.SYNCED);
                      System.out.println("get: " + f.toString());
                      checkoutR(pfs[i],f);
                  }
              }
          }
          catch (Exception e){
              e.printStackTrace();
          }
      }

      static void import_(String[] args){
          try{
              if (args.length != 3){
                  printUsageAndExit();
              }
              LFile lf = new LFile(args[1]);
              if (!lf.isDirectory()){
                  printUsageAndExit();
              }

              initPFile(args[2]);
              PFile pf = new PFile(args[2]);
              if (!pf.isDirectory()){
                  printUsageAndExit();
              }

              import_R(pf,lf);
          }
          catch (Exception e){
              e.printStackTrace();
          }
      }

      static void import_R(PFile pf, LFile lf){
          try{
              LFile[] lfs = lf.listFiles();
              for (int i = 0; i < lfs.length; i ++){
                  if (lfs[i].isFile()){
                      PFile f = new PFile(pf,lfs[i].getName());
                      // don't care if exists or not.
                      put(f,lfs[i]);
                  }
                  else{
                      PFile f = new PFile(pf,lfs[i].getName());
                      f.mkdir();
                      import_R(f,lfs[i]);
                  }
              }
          }
          catch (Exception e){
              e.printStackTrace();
          }
      }

      static void commit(String[] args) throws PFileException{
          // With getF cleared, syncR skips every download and local deletion. The flags are static
          // and each run handles one command, so they are never reset.
          getF = false;
          syncNamed(args);
      }

      static void update(String[] args) throws PFileException{
          putF = false;
          syncNamed(args);
      }

      // the current dir, which must be psc synced, with PFile set up for its site.
      static LFile initSyncedDir(String[] args) throws PFileException{
          if (args.length < 2){
              printUsageAndExit();
          }
          LFile lf = new LFile(System.getProperty("user.dir"));
          String site = lf.getSite();
          if (site == null){
              System.out.println("ERROR: Current dir is not psc synced.");
              System.exit(-1);
          }
          initPFile(site);
          return lf;
      }

      // syncs the named files or dirs, a dir with everything below it.
      static void syncNamed(String[] args) throws PFileException{
          LFile lf = initSyncedDir(args);
          PFile pf = new PFile(lf.getSite());
          // Named directories are always walked in full, whereas sync needs -s to do that.
          recursiveF = true;
          for (int i = 1; i < args.length; i++){
              syncR(new LFile(lf,args[i]), new PFile(pf,args[i]));
          }
      }

      static void add(String[] args){
          if (args.length < 2){
              printUsageAndExit();
          }
          LFile lf = new LFile(System.getProperty("user.dir"));
          String site = lf.getSite();
          if (site == null){
              System.out.println("ERROR: Current dir is not psc synced.");
              System.exit(-1);
          }
          LFile[] lfs = new LFile[args.length - 1];
          for (int i = 1; i < args.length; i++){
              lfs[i-1] = new LFile(lf,args[i]);
          }
          for (int i = 0; i < lfs.length; i++){
              addR(lfs[i]);
          }
      }

      static void addR(LFile lf){
          if (!lf.exists()){
              System.out.println("ERROR: There is not file(" + lf.toString() + ").");
              return;
          }
          // Adding again is allowed only for a REMOVED entry, which turns it back into ADDED. Any
          // other listed entry is refused.
          if (lf.existsInEntries()){
              if (lf.getStatus() == LFile.Status.REMOVED){
                  // not to return
              }
              else{
                  System.out.println("ERROR: file(" + lf.toString() + ") has already added.");
                  return;
              }
          }
          lf.setStatus(LFile.Status.ADDED);
          // The entry time is the reference point for the safetyMargin comparisons in syncR.
          lf.setEntryTime(System.currentTimeMillis());
          System.out.println("Add file(" + lf.toString() + ").");
          if (lf.isDirectory()){
             // a directory records its server URL.
             LFile parent = lf.getParentFile();
             String site = parent.getSite() + "/" + lf.getName();
             lf.setSite(site);

             // Every child is added here, with no isSkipFile filter.
             LFile[] lfs = lf.listFiles();
             for (int i=0;i < lfs.length;i++){
                 addR(lfs[i]);
             }
          }
      }

      static void remove(String[] args){
          if (args.length < 2){
              printUsageAndExit();
          }
          LFile lf = new LFile(System.getProperty("user.dir"));
          String site = lf.getSite();
          if (site == null){
              System.out.println("ERROR: Current dir is not psc synced.");
              System.exit(-1);
          }
          LFile[] lfs = new LFile[args.length - 1];
          for (int i = 1; i < args.length; i++){
              lfs[i-1] = new LFile(lf,args[i]);
          }
          remove2(lfs);
      }

      static void remove2(LFile[] lfs){
          // Three passes: every name is checked before any status changes, so one bad name leaves
          // all entries untouched. Each file must already be gone locally and still be listed in
          // the entries.
          for (int i = 0; i < lfs.length; i++){
              if (lfs[i].exists()){
                  System.out.println("ERROR: There is file(" + lfs[i].toString() + ").");
                  System.exit(-1);
              }
          }
          for (int i = 0; i < lfs.length; i++){
              if (!lfs[i].existsInEntries()){
                  System.out.println("ERROR: file(" + lfs[i].toString() + ") has not added.");
                  System.exit(-1);
              }
          }
          for (int i = 0; i < lfs.length; i++){
              lfs[i].setStatus(LFile.Status.REMOVED);
              lfs[i].setEntryTime(System.currentTimeMillis());
              System.out.println("Remove file(" + lfs[i].toString() + ").");
          }
      }

      static void abandon(String[] args){
          if (args.length < 2){
              printUsageAndExit();
          }
          LFile lf = new LFile(System.getProperty("user.dir"));
          String site = lf.getSite();
          if (site == null){
              System.out.println("ERROR: Current dir is not psc synced.");
              System.exit(-1);
          }
          LFile[] lfs = new LFile[args.length -1];
          for (int i = 1; i < args.length; i++){
              lfs[i-1] = new LFile(lf,args[i]);
          }
          for (int i = 0; i < lfs.length; i++){

              if (lfs[i].getStatus() != LFile.Status.CONFLICT){
                  System.out.println("skip: " + lfs[i].toString() + " is not conflict.");
              }
              else{
                  // ABANDON makes the next sync download the server copy over the local file.
                  lfs[i].setStatus(LFile.Status.ABANDON);
                  System.out.println("abandon: " + lfs[i].toString());
              }
          }
      }

      static void force(String[] args){
          if (args.length < 2){
              printUsageAndExit();
          }
          LFile lf = new LFile(System.getProperty("user.dir"));
          String site = lf.getSite();
          if (site == null){
              System.out.println("ERROR: Current dir is not psc synced.");
              System.exit(-1);
          }
          LFile[] lfs = new LFile[args.length -1];
          for (int i = 1; i < args.length; i++){
              lfs[i-1] = new LFile(lf,args[i]);
          }
          for (int i = 0; i < lfs.length; i++){
              if (lfs[i].getStatus() != LFile.Status.CONFLICT){
                  System.out.println("skip: " + lfs[i].toString() + " is not conflict.");
              }
              else{
                  // FORCED makes the next sync upload the local file over the server copy.
                  lfs[i].setStatus(LFile.Status.FORCED);
                  System.out.println("forced: " + lfs[i].toString());
              }
          }
      }

      static void diff(String[] args) throws PFileException{
          LFile lf = initSyncedDir(args);
          PFile pf = new PFile(lf.getSite());
          for (int i = 1; i < args.length; i++){
              diffR(new LFile(lf,args[i]), new PFile(pf,args[i]));
          }
      }

      static void diffR(LFile lf, PFile pf){
          try{
              if (!lf.exists()){
                  System.out.println("ERROR: There is not file(" + lf.toString() + ").");
              }
              else if (!pf.exists()){
                  System.out.println("ERROR: There is not file(" + pf.toString() + ").");
              }
              else if (lf.isDirectory()){
                  LFile[] lfs = lf.listFiles();
                  for (int i = 0; i < lfs.length; i++){
                      if (!isSkipFile(lfs[i].getName())){
                          diffR(lfs[i], new PFile(pf,lfs[i].getName()));
                      }
                  }
              }
              else{
                  // The server copy is fetched into a temp file to read it line by line. Server
                  // lines print with "-" and local lines with "+".
                  File tmp = File.createTempFile("psc",null);
                  pf.getToFile(tmp);
                  String[] remote = readLines(tmp);
                  tmp.delete();
                  System.out.println("diff: " + lf.toString());
                  printDiff(remote, readLines(lf));
              }
          }
          catch (Exception e){
              e.printStackTrace();
          }
      }

      static String[] readLines(File f) throws Exception{
          BufferedReader br = new BufferedReader(new FileReader(f));
          String[] lines = br.lines().toArray(String[]::new);
          br.close();
          return lines;
      }

      // a longest common subsequence line diff: "-" only in a, "+" only in b.
      static void printDiff(String[] a, String[] b){
          // lcs[i][j] holds the length of the longest common subsequence of a[i..] and b[j..]. The
          // extra last row and column stay 0 as the base case. Example: a = {"x","y"} and b =
          // {"y"} give lcs[0][0] = 1.
          int[][] lcs = new int[a.length + 1][b.length + 1];
          for (int i = a.length - 1; i >= 0; i--){
              for (int j = b.length - 1; j >= 0; j--){
                  if (a[i].equals(b[j])){
                      lcs[i][j] = lcs[i+1][j+1] + 1;
                  }
                  else{
                      lcs[i][j] = Math.max(lcs[i+1][j], lcs[i][j+1]);
                  }
              }
          }
          int i = 0;
          int j = 0;
          // Either array may be empty; then every line of the other is printed with its one sign.
          while (i < a.length || j < b.length){
              if (i < a.length && j < b.length && a[i].equals(b[j])){
                  i++;
                  j++;
              }
              else if (j == b.length || i < a.length && lcs[i+1][j] >= lcs[i][j+1]){
                  System.out.println("-" + a[i++]);
              }
              else{
                  System.out.println("+" + b[j++]);
              }
          }
      }

      static boolean recursiveF = false;
      static boolean addF = false;
      static boolean removeF = false;
      static boolean prudenceF = false;
      static boolean confirmF = true;
      // commit clears getF, update clears putF.
      static boolean putF = true;
      static boolean getF = true;

      static void sync(String[] args) throws PFileException{
          // Options can be repeated and combined. Any other word stops the program before anything
          // is touched.
          for (int i = 1; i < args.length; i++){
              if (args[i].equals("-s")){
                  recursiveF = true;
              }
              else if (args[i].equals("-a")){
                  addF = true;
              }
              else if (args[i].equals("-r")){
                  removeF = true;
              }
              else if (args[i].equals("-p")){
                  prudenceF = true;
              }
              else if (args[i].equals("-f")){
                  confirmF = false;
              }
              else{
                  System.out.println("no such option(" + args[i] + ").");
                  System.exit(-1);
              }
          }
          LFile lf = new LFile(System.getProperty("user.dir"));
          String site = lf.getSite();
          if (site == null){
              System.out.println("ERROR: Current dir is not psc synced.");
              System.exit(-1);
          }
          initPFile(site);
          PFile pf = new PFile(site);
          if (!pf.exists()){
              System.out.println("ERROR: Server dir is removed!?");
              System.exit(-1);
          }
          String[] ss = makeAllList(lf,pf);
          for (int i = 0; i < ss.length; i++){
              LFile lf2 = new LFile(lf,ss[i]);
              PFile pf2 = new PFile(pf,ss[i]);
              syncR(lf2,pf2);
          }
      }

      static String[] makeAllList(LFile lf, PFile pf) throws PFileException{
          // The TreeSet merges local, locally removed, server and server-removed names into one
          // sorted list without duplicates. Each name is therefore synced once, even when it
          // exists on only one side.
          TreeSet<String> ts = new TreeSet<String>();
          String[] s;
          s = lf.list();
          for (int i = 0; i < s.length; i++){
              ts.add(s[i]);
          }
          s = lf.listRemoved();
          for (int i = 0; i < s.length; i++){
              ts.add(s[i]);
          }
          // Only server names go through isPlainName; local names come from the directory listing
          // itself.
          s = pf.list();
          for (int i = 0; i < s.length; i++){
              if (isPlainName(s[i])){
                  ts.add(s[i]);
              }
              else{
                  System.out.println("skip: " + s[i]);
              }
          }
          s = pf.listRemoved();
          for (int i = 0; i < s.length; i++){
              if (isPlainName(s[i])){
                  ts.add(s[i]);
              }
              else{
                  System.out.println("skip: " + s[i]);
              }
          }
          return ts.toArray(new String[0]);
      }

      // a single path component inside its parent directory.
      private static boolean isPlainName(String name){
          // Both '/' and the platform separator are rejected, as are null, empty, "." and "..", so
          // a server name always stays one level below its parent.
          return name != null && name.length() > 0
                  && !name.equals(".") && !name.equals("..")
                  && name.indexOf('/') < 0
                  && name.indexOf(File.separatorChar) < 0;
      }

      static void syncR(LFile lf, PFile pf){
          try{
              if (isSkipFile(lf.getName())){
                  System.out.println("skip: " + lf.toString());
                  return;
              }

              // All state is read once up front and the branches below use these snapshots, so any
              // step that changes the entry has to refresh the matching variable, as the add and
              // remove steps do.
              LFile.Status lfStatus = lf.getStatus();
              boolean lfExists = lf.exists();
              boolean lfExistsInEntries = lf.existsInEntries();
              long lfModTime = lf.lastModified();
              long lfEntryTime = lf.getEntryTime();
              boolean lfIsDir = lf.isDirectory();

              boolean pfExists = pf.exists();
              boolean pfIsRemoved = pf.isRemoved();
              long pfModTime = -1;
              if (pfExists) pfModTime = pf.lastModified(); //need to exists
              long pfRmTime = -1;
              if (pfIsRemoved) pfRmTime = pf.getRemovedTime();
              boolean pfIsDir = false;
              if (pfExists) pfIsDir = pf.isDirectory(); //need to exists

              // -a registers unlisted local files before the decisions below, so they are uploaded
              // in this same pass.
              if (addF){
                  if (lfExists && !lfExistsInEntries){
                      addR(lf);
                      // status changed.
                      lfExistsInEntries = true;
                  }
              }
              // -r turns a vanished SYNCED or ADDED local file into REMOVED, so the server copy
              // can be deleted below.
              if (removeF){
                  if (lfStatus == LFile.Status.SYNCED && !lfExists){
                      LFile[] lfs = {lf};
                      remove2(lfs);
                  }
                  else if (lfStatus == LFile.Status.ADDED && !lfExists){
                      LFile[] lfs = {lf};
                      remove2(lfs);
                  }
                  // status changed.
                  lfStatus = lf.getStatus();
                  lfEntryTime = lf.getEntryTime();
              }

              // A conflict blocks the name only while the local file exists.
              if (lfExists && lfStatus == LFile.Status.CONFLICT){
                  System.out.println("CONFLICT: " + lf.toString());
                  return;
              }

              // Nothing to do when neither the entries nor the server know the name.
              if (!lfExistsInEntries && !pfExists){
                  return;
              }
              else if (lfExists && pfExists && (lfIsDir && !pfIsDir || !lfIsDir && pfIsDir)){
                  // mismatch.
                  System.out.println(lf.toString() + ": type mismatch");
                  return;
              }
              else if (!prudenceF && lfStatus == LFile.Status.REMOVED && pfExists){
                  long timeDiff = lfEntryTime - pfModTime;
                  if (timeDiff > safetyMargin){
                      if (isSkipped(putF, lf)) return;
                      if (confirmF){
                          String msg = "server: " + pf.toString() + "\n";
                          msg += " is going to be removed.";
                          msg += " Do you confirm? (y/n): ";
                          if (!askConfirm(msg)){
                              System.out.println("skiped:");
                              return;
                          }
                      }
                      pf.delete();
                      lf.deleteFromEntries();
                      System.out.println("remove: server " + pf.toString());
                      return;
                  }
                  else if (timeDiff > 0){
                      System.out.println("skip remove: server " + pf.toString());
                  }
                  return;
              }
              else if (!prudenceF && pfIsRemoved && lfExistsInEntries){
                  long timeDiff = pfRmTime - lfEntryTime;
                  if (timeDiff > safetyMargin){
                      if (isSkipped(getF, lf)) return;
                      if (confirmF){
                          String msg = "local: " + lf.toString() + "\n";
                          msg += " is going to be removed.";
                          msg += " Do you confirm? (y/n): ";
                          if (!askConfirm(msg)){
                              System.out.println("skiped:");
                              return;
                          }
                      }
                      if (lfIsDir){
                          lf.deleteR();
                      }
                      else{
                          lf.delete();
                      }
                      System.out.println("remove: local " + lf.toString());
                      return;
                  }
                  else if (timeDiff > 0){
                      System.out.println("skip remove: local " + lf.toString());
                      return;
                  }
              }
              // From here the order sets precedence: an explicit FORCED or ABANDON first, then the
              // both-changed conflict test (SYNCED, with server time and local modification time
              // each more than safetyMargin past the entry time), then plain newer-wins. FORCED
              // and ABANDON apply only to files present on both sides.
              if (lfExists && !lfIsDir && pfExists && !pfIsDir && lfStatus == LFile.Status.FORCED){
                  if (isSkipped(putF, lf)) return;
                  if (put(pf,lf)){
                      System.out.println("put: " + lf.toString());
                  }
                  // no else.
                  return;
              }
              else if (lfExists && !lfIsDir && pfExists && !pfIsDir && lfStatus == LFile.Status.ABANDON){
                  if (isSkipped(getF, lf)) return;
                  if (get(pf,lf)){
                      System.out.println("get: " + lf.toString());
                      return;
                  }
                  else{
                      System.out.println("get error?: " + lf.toString());
                      return;
                  }
              }
              else if (!lfIsDir && !pfIsDir && lfStatus == LFile.Status.SYNCED
                      && pfModTime - lfEntryTime > safetyMargin 
                      && lfModTime - lfEntryTime > safetyMargin){
                  // both sides changed since the last sync.
                  lf.setStatus(LFile.Status.CONFLICT);
                  System.out.println("CONFLICT: " + lf.toString());
                  return;
              }
              else if (lfExists && pfExists && !lfIsDir){
                  // we don't have to care if force flag is set.
                  // modtime is now set with setLastModified
                  long tDiff = lfModTime - pfModTime;
                  // The newer side wins only by more than safetyMargin. Example: local 120000
                  // against server 100000 uploads, while 105000 against 100000 counts as already
                  // synced. This relies on put and get copying modification times across;
                  // otherwise every transfer would look like a new change.
                  if (tDiff > safetyMargin){
                      if (isSkipped(putF, lf)) return;
                      if (put(pf,lf)){
                          System.out.println("put: " + lf.toString());
                          return;
                      }
                      else{
                          System.out.println("put error?: " + lf.toString());
                          return;
                      }
                  }
                  else if (-tDiff > safetyMargin){
                      if (isSkipped(getF, lf)) return;
                      if (get(pf,lf)){
                          System.out.println("get: " + lf.toString());
                          return;
                      }
                      else{
                          System.out.println("get error?: " + lf.toString());
                          return;
                      }
                  }
                  else{
                      System.out.println("already synced: " + lf.toString());
                      return;
                  }
              }
              else if (lfExists && !lfIsDir && !pfExists){
                  if (isSkipped(putF, lf)) return;
                  if (put(pf,lf)){
                      System.out.println("put: " + lf.toString());
                      return;
                  }
                  else{
                      System.out.println("put: error?" + lf.toString());
                      return;
                  }
              }
              else if (lfExists && lfIsDir && !pfExists){
                  if (isSkipped(putF, lf)) return;
                  if (pf.mkdir()){
                      lf.setStatus(LFile.Status.SYNCED);
                      lf.setEntryTime(System.currentTimeMillis());
                      System.out.println("mkdir: " + lf.toString());
                      pfExists = true;
                      pfIsDir = true;
                      // no return.
                  }
                  else{
                      System.out.println("mkdir: error?" + lf.toString());
                      return;
                  }
              }
              // A server file with no local copy is downloaded. That includes one deleted locally
              // but never marked REMOVED.
              if (pfExists && !pfIsDir && !lfExists){
                  if (isSkipped(getF, lf)) return;
                  if (get(pf,lf)){
                      System.out.println("get: " + lf.toString());
                      return;
                  }
                  else{
                      System.out.println("get error?: " + lf.toString());
                      return;
                  }
              }
              else if (pfExists && pfIsDir && !lfExists){
                  if (isSkipped(getF, lf)) return;
                  lf.mkdir();
                  lf.setSite(pf.url);
                  lf.setStatus(LFile.Status.SYNCED);
                  lf.setEntryTime(System.currentTimeMillis());
                  System.out.println("mkdir: " + lf.toString());
                  lfExists = true;
                  lfIsDir = true;
                  // no return. need to search next entries.
              }

              // Recursion needs recursiveF and a directory on both sides. Every other path that
              // reaches here only prints skip.
              if (recursiveF && lfExists && pfExists && lfIsDir && pfIsDir){
                  String[] ss = makeAllList(lf,pf);
                  for (int i = 0; i < ss.length; i ++){
                      LFile lf2 = new LFile(lf,ss[i]);
                      PFile pf2 = new PFile(pf,ss[i]);
                      syncR(lf2,pf2);
                  }
              }
              else{
                  System.out.println("skip: " + lf.toString());
                  return;
              }
          }
          catch (PFileException e){
              e.printStackTrace();
          }
      }

      /**
       * Returns true, after printing skip, when that direction is turned off. putF guards uploads
       * and server deletion; getF guards downloads and local deletion.
       */
      static boolean isSkipped(boolean directionF, LFile lf){
          if (!directionF){
              System.out.println("skip: " + lf.toString());
          }
          return !directionF;
      }

      static boolean askConfirm(String s){
          try{
              System.out.print(s);
              InputStreamReader isr = new InputStreamReader(System.in);
              BufferedReader br = new BufferedReader(isr);
              String l = br.readLine();

              l = l.trim();
              // Only y, Y, yes and YES count as consent. Anything else, including "Yes" or an
              // empty line, is a no.
              if (l.equals("y") || l.equals("Y")
                      || l.equals("yes") || l.equals("YES")){
                  return true;
              }
              else{
                  return false;
              }
          }
          catch (Exception e){
              // e.g. when the input has been closed.
              e.printStackTrace();
              return false;
          }
      }

      /**
       * Names never synced or diffed: .psc, NO_UPLOAD, .svn, CVS, names ending in ~ or #, and
       * upTop*.sh and upDir*.sh.
       */
      static boolean isSkipFile(String name){
          boolean s = false;
          if (name.equals(".psc")){
              s = true;
          }
          else if (name.equals("NO_UPLOAD")){
              s = true;
          }
          else if (name.equals(".svn")){
              s = true;
          }
          else if (name.equals("CVS")){
              s = true;
          }
          else if (name.endsWith("~")){
              s = true;
          }
          else if (name.endsWith("#")){
              s = true;
          }
          else if (name.startsWith("upTop")){
              if (name.endsWith(".sh")){
                  s = true;
              }
          }
          else if (name.startsWith("upDir")){
              if (name.endsWith(".sh")){
                  s = true;
              }
          }
          return s;
      }

      static boolean get(PFile pf, LFile lf) throws PFileException{
          // The server time is read before the download and stamped on the local file afterwards,
          // so the next sync sees equal times rather than the local write time.
          long remoteModTime = pf.lastModified();
          if (pf.getToFile(lf)){
              lf.setLastModified(remoteModTime);
              lf.setEntryTime(System.currentTimeMillis());
              lf.setStatus(LFile.Status.SYNCED);
              return true;
          }
          else{
              return false;
          }
      }

      // Uploads the local file and copies its modification time to the server.
      static boolean put(PFile pf, LFile lf) throws PFileException{
          // The time is read before the upload. Copying it to the server keeps both times equal. A
          // failed stamp is only reported, and the file is still marked SYNCED.
          long localModTime = lf.lastModified();
          if (pf.putFromFile(lf)){
              if (!pf.setLastModified(localModTime)){
                  System.out.println("put_setLastModified error?: " + lf.toString());
              }
              lf.setEntryTime(System.currentTimeMillis());
              lf.setStatus(LFile.Status.SYNCED);
              return true;
          }
          else{
              return false;
          }
      }

      public static void main(String[] args) throws Exception{
          // init has to run first, because every command reads account.
          init();
          parseArgs(args);
      }
  }
