/**
 * Checked exception that PFile operations throw, with an optional message.
 */
public class PFileException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public PFileException() { super(); }
	public PFileException(String s) { super(s); }
	
}
