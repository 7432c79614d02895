/*
 * Checks hostnames by forwarding every call to the HTTPS default verifier.
 */
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * ホスト名の検証を既定の検証器に委ねる
 *
 */
class LazyHostnameVerifier implements HostnameVerifier{

	/**
	 * Read once at class initialization, so later default changes go unseen.
	 */
	private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return DEFAULT_VERIFIER.verify(hostname, session);
	}

}
