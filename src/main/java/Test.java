/**
 * Manual check of PFile against a folder URL, taken from the first argument or a default, with no
 * credentials. init's result is not checked, so a failed init shows up later as an exception. It
 * prints the parts of a literal split, queries test.txt in that folder, prints the child names,
 * then prints the removed entries; any PFileException ends main.
 */
public class Test {
	
	static String testFolderURL = "http://192.168.2.2:9674/plone/test/";
	
	public static void main(String[] args) throws PFileException{
		if( args.length > 0 ){
			testFolderURL = args[0];
		}
		PFile.init(testFolderURL, null, null);

		String[] ss = "gaha/gaha2".split("/");
		for( int i = 0 ; i < ss.length ; i++ ){
			System.out.println("[" + ss[i] + "]");
		}
		existsTest();
		listFilesTest();
		listRemovedFilesTest();
	}

	static void existsTest() throws PFileException{
		PFile pf = new PFile(testFolderURL + "test.txt");
		System.out.println("exists:" + pf.exists());
		System.out.println("isDirectory:" + pf.isDirectory());
		System.out.println("isFile:" + pf.isFile());
	}
	
	static void listFilesTest() throws PFileException{
		PFile pf = new PFile(testFolderURL);
		
		PFile[] pfs = pf.listFiles();
		
		for( int i = 0 ; i < pfs.length ; i++ ){
			System.out.println( pfs[i].getName() );
		}
		
	}
	
	static void listRemovedFilesTest() throws PFileException{
		PFile pf = new PFile(testFolderURL);
		
		String[] s = pf.listRemoved();
		if( s == null ){
			System.out.println("null???");
			return;
		}
		for(int i = 0 ; i < s.length ; i++ ){
			System.out.println( s[i] );
		}
		
	}
}
