/*
 * Runs the PSC command line end to end against a server process started from
 * stubs/PloneSyncServer.java. startSite starts one server for the whole class, serving the temp
 * folder site. Most tests make a working copy with checkout, run PSC commands through psc in a
 * child JVM, and then check the files on both sides and the statuses that LFile reads back. The
 * site folder, the home folder and the port are static and shared by all tests, so each test works
 * in its own top-level site folder (co, imp, ar, sy and so on) to keep clear of the others.
 * Site-side changes are made by writing into the site folder directly, before the command under
 * test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs PSC as its users do, a process in a checked-out folder, against the stand-in site of stubs/.
public class PSCTest {

    /**
     * Root folder the shared server serves; a folder x inside it is the site folder at url(x).
     */
    static File site;
    /**
     * Passed to every PSC run as user.home, so login data goes under this temp folder
     * (.PloneSync/auth) and not under the real home folder of the user running the tests.
     */
    static File home;
    static int port;
    static Process server;
    /**
     * Two minutes before the class loaded; files and entries stamped with it are older than
     * anything written later in a test.
     */
    static long old = System.currentTimeMillis() - 120000;

    @BeforeClass
    public static void startSite() throws Exception{
        // The folders and the port must exist before startServer, which passes the port and the
        // site folder on the server's command line.
        site = Files.createTempDirectory("site").toFile();
        home = Files.createTempDirectory("home").toFile();
        port = freePort();
        server = startServer(port, site);
    }

    @AfterClass
    public static void stopSite(){
        // Only the server process is ended; the temp folders stay on disk.
        server.destroy();
    }

    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed on return so that the
     * server process can bind that port.
     */
    static int freePort() throws Exception{
        try (ServerSocket s = new ServerSocket(0)){
            return s.getLocalPort();
        }
    }

    /**
     * Child processes run on the same Java installation as the tests.
     */
    static String java(){
        return System.getProperty("java.home") + "/bin/java";
    }

    static Process startServer(int port, File dir, String... auth) throws Exception{
        // The server source path is relative, so the tests must run from the project folder; any
        // auth arguments (username, password) make the server require them.
        List<String> cmd = new ArrayList<String>(Arrays.asList(java(), "stubs/PloneSyncServer.java", "" + port, dir.getPath()));
        cmd.addAll(Arrays.asList(auth));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Polls up to 300 times, 100 ms apart (about 30 seconds), until a connection to the port
        // succeeds, which means the server is listening; the probe socket is closed at once.
        for (int i = 0; i < 300; i++){
            try (Socket s = new Socket("127.0.0.1", port)){
                return p;
            }
            catch (Exception e){
                Thread.sleep(100);
            }
        }
        throw new Exception("the stand-in site did not start");
    }

    static String url(String path){
        return "http://localhost:" + port + "/plone/" + path;
    }

    static String psc(File dir, String input, String... args) throws Exception{
        // Runs the PSC main class from target/classes, so the program must be compiled before the
        // tests run.
        List<String> cmd = new ArrayList<String>(Arrays.asList(java(), "-Duser.home=" + home,
                "-cp", new File("target/classes").getAbsolutePath(), "PSC"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Stdin gets input and is then closed, so a prompting command such as login reads its
        // answers and then sees end of stream instead of waiting.
        OutputStream os = p.getOutputStream();
        os.write(input.getBytes());
        os.close();
        // All output is read before waitFor so the child cannot block on a full pipe; stderr is
        // merged in, the exit code is not checked, and the text is echoed to the test log.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        System.out.print(out);
        return out;
    }

    static void write(File f, String s) throws Exception{
        // Missing parent folders are made first, so nested paths like nd/x.txt work; the file gets
        // the current time as its modification time.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes());
    }

    static String read(File f) throws Exception{
        return new String(Files.readAllBytes(f.toPath()));
    }

    static LFile lfile(File dir, String name){
        // The path is absolute, since dir is a temp folder; tests use the result to read the
        // status and entry data kept for that file.
        return new LFile(new File(dir, name).getPath());
    }

    // checks out the site folder name, made with the files given, each an old file holding its name.
    static File checkout(String name, String... files) throws Exception{
        new File(site, name).mkdirs();
        for (String f : files){
            // Each file holds its own relative name, so for example sub/b.txt holds "sub/b.txt",
            // which later asserts compare against.
            File sf = new File(site, name + "/" + f);
            write(sf, f);
            sf.setLastModified(old);
        }
        // Each call uses a fresh work folder, so working copies never overlap; the test expects
        // PSC to check out into a folder named after the last part of the URL.
        File work = Files.createTempDirectory("work").toFile();
        psc(work, "", "checkout", url(name));
        return new File(work, name);
    }

    @Test
    public void checkoutGetsFilesAndSubFolders() throws Exception{
        // The name "a b&c.txt" holds a space and an ampersand, both of which need escaping in a
        // URL.
        File dir = checkout("co", "a.txt", "sub/b.txt", "a b&c.txt");
        assertEquals("a.txt", read(new File(dir, "a.txt")));
        assertEquals("a b&c.txt", read(new File(dir, "a b&c.txt")));
        assertEquals("sub/b.txt", read(new File(dir, "sub/b.txt")));
        // Each checked-out folder, sub included, is expected to get a .psc/site file holding its
        // site URL and a newline.
        assertEquals(url("co") + "\n", read(new File(dir, ".psc/site")));
        assertEquals(url("co/sub") + "\n", read(new File(dir, "sub/.psc/site")));
        assertEquals(LFile.Status.SYNCED, lfile(dir, "a.txt").getStatus());
        assertEquals(LFile.Status.SYNCED, lfile(dir, "sub").getStatus());
        assertEquals(LFile.Status.SYNCED, lfile(dir, "sub/b.txt").getStatus());
    }

    @Test
    public void importPutsALocalTreeOnTheSite() throws Exception{
        File work = Files.createTempDirectory("work").toFile();
        write(new File(work, "src/a.txt"), "a");
        write(new File(work, "src/d/b.txt"), "b");
        // The site folder is made empty first; import is expected to copy the contents of src into
        // it, sub-folders included.
        new File(site, "imp").mkdir();
        psc(work, "", "import", "src", url("imp"));
        assertEquals("a", read(new File(site, "imp/a.txt")));
        assertEquals("b", read(new File(site, "imp/d/b.txt")));
    }

    @Test
    public void addAndRemoveMarkEntries() throws Exception{
        File dir = checkout("ar", "a.txt");
        write(new File(dir, "n.txt"), "n");
        write(new File(dir, "nd/x.txt"), "x");
        // Adding a folder is expected to mark its contents ADDED as well, and to give the folder
        // its own .psc/site.
        psc(dir, "", "add", "n.txt", "nd");
        assertEquals(LFile.Status.ADDED, lfile(dir, "n.txt").getStatus());
        assertEquals(LFile.Status.ADDED, lfile(dir, "nd").getStatus());
        assertEquals(LFile.Status.ADDED, lfile(dir, "nd/x.txt").getStatus());
        assertEquals(url("ar/nd") + "\n", read(new File(dir, "nd/.psc/site")));

        new File(dir, "a.txt").delete();
        psc(dir, "", "remove", "a.txt");
        assertEquals(LFile.Status.REMOVED, lfile(dir, "a.txt").getStatus());
        // n.txt still exists locally, so remove refuses it with an error and it stays ADDED.
        assertTrue(psc(dir, "", "remove", "n.txt").contains("ERROR: There is file("));
        assertEquals(LFile.Status.ADDED, lfile(dir, "n.txt").getStatus());
    }

    @Test
    public void loginLetsCheckoutReachAProtectedSiteAndLogoutForgetsIt() throws Exception{
        File site2 = Files.createTempDirectory("site2").toFile();
        write(new File(site2, "t/a.txt"), "a");
        int port2 = freePort();
        // A second server that requires user/secret, so the shared server stays open for the other
        // tests.
        Process server2 = startServer(port2, site2, "user", "secret");
        try{
            String top = "http://localhost:" + port2 + "/plone";
            File work = Files.createTempDirectory("work").toFile();
            File auth = new File(home, ".PloneSync/auth");
            // The auth file starts with a single newline; login reads the username and password
            // from stdin and is expected to leave one line, "user secret URL", in it.
            write(auth, "\n");
            psc(work, "user\nsecret\n", "login", top);
            assertEquals("user secret " + top + "\n", read(auth));
            psc(work, "", "checkout", top + "/t");
            assertEquals("a", read(new File(work, "t/a.txt")));
            psc(work, "", "logout", top);
            assertEquals("", read(auth));
        }
        finally{
            server2.destroy();
        }
    }

    @Test
    public void syncPutsGetsAddsMakesAndRemoves() throws Exception{
        // Sets up one change of each kind: a.txt changed locally, b.txt changed on the site, n.txt
        // and nd new locally, sd new on the site, and d.txt deleted and marked removed; the single
        // sync is expected to carry each change to the other side.
        File dir = checkout("sy", "a.txt", "b.txt", "d.txt");
        write(new File(dir, "a.txt"), "local");
        write(new File(site, "sy/b.txt"), "server");
        write(new File(dir, "n.txt"), "n");
        write(new File(dir, "nd/x.txt"), "x");
        write(new File(site, "sy/sd/y.txt"), "y");
        new File(dir, "d.txt").delete();
        psc(dir, "", "remove", "d.txt");
        psc(dir, "", "sync", "-s", "-a", "-f");
        assertEquals("local", read(new File(site, "sy/a.txt")));
        assertEquals("server", read(new File(dir, "b.txt")));
        assertEquals("n", read(new File(site, "sy/n.txt")));
        assertEquals("x", read(new File(site, "sy/nd/x.txt")));
        assertEquals("y", read(new File(dir, "sd/y.txt")));
        assertFalse(new File(site, "sy/d.txt").exists());
        assertFalse(lfile(dir, "d.txt").existsInEntries());
    }

    @Test
    public void syncRRemovesOnTheSiteWhatIsGoneLocally() throws Exception{
        File dir = checkout("sr", "a.txt");
        // a.txt is deleted locally without running remove; sync -r is expected to delete it on the
        // site and drop its entry too.
        new File(dir, "a.txt").delete();
        psc(dir, "", "sync", "-r", "-f");
        assertFalse(new File(site, "sr/a.txt").exists());
        assertFalse(new File(dir, "a.txt").exists());
        assertFalse(lfile(dir, "a.txt").existsInEntries());
    }

    @Test
    public void syncRemovesLocallyAFolderRemovedOnTheSite() throws Exception{
        File dir = checkout("rf", "sub/b.txt");
        // The folder is deleted through the server's delete call, which records the current time
        // as its removal time; sub's entry time is then set back to old, before that removal.
        new URL(url("plone_sync/delete?path=/rf/sub")).openStream().close();
        lfile(dir, "sub").setEntryTime(old);
        psc(dir, "", "sync", "-f");
        assertFalse(new File(dir, "sub").exists());
        assertFalse(lfile(dir, "sub").existsInEntries());
    }

    @Test
    public void commitSendsOnlyLocalChanges() throws Exception{
        // Each file is changed on one side only; commit is expected to send a.txt and to leave
        // b.txt as it was checked out, still holding its name.
        File dir = checkout("cm", "a.txt", "b.txt");
        write(new File(dir, "a.txt"), "local");
        write(new File(site, "cm/b.txt"), "server");
        psc(dir, "", "commit", "a.txt", "b.txt");
        assertEquals("local", read(new File(site, "cm/a.txt")));
        assertEquals("b.txt", read(new File(dir, "b.txt")));
    }

    @Test
    public void updateBringsOnlyTheSitesChanges() throws Exception{
        // The mirror of the commit test: update is expected to fetch b.txt and to leave the site's
        // a.txt as it was checked out.
        File dir = checkout("up", "a.txt", "b.txt");
        write(new File(dir, "a.txt"), "local");
        write(new File(site, "up/b.txt"), "server");
        psc(dir, "", "update", "a.txt", "b.txt");
        assertEquals("a.txt", read(new File(site, "up/a.txt")));
        assertEquals("server", read(new File(dir, "b.txt")));
    }

    @Test
    public void diffShowsTheChangedLine() throws Exception{
        // a.txt is put on the site before checkout, so the local copy holds "1\n2\n3\n" rather
        // than its own name.
        write(new File(site, "df/a.txt"), "1\n2\n3\n");
        File dir = checkout("df", "b.txt");
        write(new File(dir, "a.txt"), "1\nX\n3\n");
        // Expected output is a "diff: path" header for each file, then "-" lines from the site and
        // "+" lines from the local copy; b.txt is unchanged, so it gets only its header.
        assertEquals("diff: " + new File(dir, "a.txt") + "\n-2\n+X\n"
                + "diff: " + new File(dir, "b.txt") + "\n", psc(dir, "", "diff", "a.txt", "b.txt"));
    }

    @Test
    public void syncMarksConflictsThatAbandonAndForceResolve() throws Exception{
        File dir = checkout("cf", "a.txt", "b.txt", "c.txt");
        // Entry times are set back to old, and then both sides are written, so each file has
        // changed locally and on the site since its entry.
        for (String f : new String[]{"a.txt", "b.txt"}){
            lfile(dir, f).setEntryTime(old);
            write(new File(dir, f), "local " + f);
            write(new File(site, "cf/" + f), "server " + f);
        }
        psc(dir, "", "sync");
        assertEquals(LFile.Status.CONFLICT, lfile(dir, "a.txt").getStatus());
        assertEquals(LFile.Status.CONFLICT, lfile(dir, "b.txt").getStatus());
        assertEquals("local a.txt", read(new File(dir, "a.txt")));
        assertEquals("server b.txt", read(new File(site, "cf/b.txt")));

        // c.txt is not in conflict, and after being both abandoned and forced it is expected to
        // stay SYNCED.
        psc(dir, "", "abandon", "a.txt", "c.txt");
        psc(dir, "", "force", "b.txt", "c.txt");
        assertEquals(LFile.Status.ABANDON, lfile(dir, "a.txt").getStatus());
        assertEquals(LFile.Status.FORCED, lfile(dir, "b.txt").getStatus());
        assertEquals(LFile.Status.SYNCED, lfile(dir, "c.txt").getStatus());
        psc(dir, "", "sync");
        // The second sync is expected to take the site copy of the abandoned file and to send the
        // local copy of the forced one.
        assertEquals("server a.txt", read(new File(dir, "a.txt")));
        assertEquals("local b.txt", read(new File(site, "cf/b.txt")));
    }
}
