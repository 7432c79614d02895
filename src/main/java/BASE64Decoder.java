/**
 * Turns Base64 text back into bytes: each group of four characters fills three output bytes six
 * bits at a time, and trailing '=' padding trims one or two bytes off the result.
 */
public class BASE64Decoder{

    public byte[] decode(String s){

    	// Removes the separator that BASE64Encoder puts between 76-character lines.
    	s = s.replaceAll("¥n","");

    	// Expects a multiple of four characters; "TWE=" gives 3 bytes here, cut to 2 below.
    	byte[] b = new byte[s.length() / 4 * 3];

    	for(int i=0;i<s.length();i++){
    		byte bb = s2b(s.charAt(i));
    		int ii = (i/4)*3;

    		if(i%4==0){
    			b[ii] = (byte)(bb << 2);
    		}
    		else if(i%4==1){
    			b[ii]   |= bb >>> 4;
    			b[ii+1]  = (byte)((bb & 0x0f) << 4);
    		}
    		else if(i%4==2){
    			b[ii+1] |= bb >>> 2;
    			b[ii+2]  = (byte)((bb & 0x03) << 6);
    		}
    		else if(i%4==3){
    			b[ii+2] |= bb;
    		}
    	}

    	byte[] ret = null;

    	if(s.endsWith("==")){
    		ret = new byte[b.length - 2];
    		for(int i=0;i<ret.length;i++) ret[i] = b[i];
    	}
    	else if(s.endsWith("=")){
    		ret = new byte[b.length - 1];
    		for(int i=0;i<ret.length;i++) ret[i] = b[i];
    	}
    	else{
    		ret = b;
    	}

    	return ret;

    }

    /**
     * Maps a Base64 symbol to its 6-bit value; '=' counts as 0 so padding adds no bits, and any
     * other character gives -1.
     */
    public static byte s2b(char c){
    	if(c>='A' && c<='Z')return (byte)(c - 'A');
    	if(c>='a' && c<='z')return (byte)(c - 'a' + 26);
    	if(c>='0' && c<='9')return (byte)(c - '0' + 52);
    	if(c=='+')return 62;
    	if(c=='/')return 63;
    	if(c=='=')return 0;
    	return -1;
    }

}
