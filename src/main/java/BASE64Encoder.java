/**
 * Converts bytes to Base64 text: input is zero-padded to a multiple of three, each three bytes
 * become four table symbols, the last one or two symbols become '=', and the text is cut into
 * 76-character lines.
 */
public class BASE64Encoder {

	/**
	 * The 64 output symbols, indexed by a 6-bit value from 0 to 63.
	 */
	static byte[] table = {
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
		'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
		'0','1','2','3','4','5','6','7','8','9','+','/'
	};

	public String encode(byte[] b){

		byte[] bb = null;

		if(b.length %3==0){
			bb = new byte[b.length];
		}
		else if(b.length %3==1){
			bb = new byte[b.length+2];
			bb[bb.length-1] = 0;
			bb[bb.length-2] = 0;
		}
		else if(b.length %3==2){
			bb = new byte[b.length+1];
			bb[bb.length-1] = 0;
		}

		for(int i=0;i<b.length;i++){
			bb[i] = b[i];
		}

		byte[] bbb = new byte[bb.length/3*4];

		for(int i=0;i<bb.length/3;i++){
			// Masking with 0xff keeps a negative byte from sign-extending before the shift.
			int i0 = (bb[i*3] & 0xff) >>> 2;
			int i1 = ((bb[i*3] & 0x03) << 4) | ((bb[i*3+1] & 0xff) >>>  4);
			int i2 = ((bb[i*3+1] & 0x0f) << 2) | ((bb[i*3+2] & 0xff) >>>  6);
			int i3 = bb[i*3+2] & 0x3f;

			bbb[i*4+0] = table[i0];
			bbb[i*4+1] = table[i1];
			bbb[i*4+2] = table[i2];
			bbb[i*4+3] = table[i3];
		}

		String ret = null;

		if(b.length % 3==0){
			ret = new String(bbb);
		}
		else if(b.length % 3==1){
			ret = new String(bbb);
			ret = ret.substring(0,ret.length()-2)+"==";
		}
		else if(b.length % 3==2){
			ret = new String(bbb);
			ret = ret.substring(0,ret.length()-1)+"=";
		}

		String ret2="";

		for(int i=0;i<ret.length();i+=76){
			// A chunk reaching the end gets no trailing separator; with 152 characters, the first
			// 76 get one and the second 76 do not.
			if(i+76>ret.length()-1){
				ret2 = ret2 + ret.substring(i,ret.length());
			}
			else{
				ret2 = ret2 + ret.substring(i,i+76) + "¥n";
			}
		}

		return ret2;

	}

}
