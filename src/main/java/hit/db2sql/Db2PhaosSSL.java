/*
 * Opens a TLS socket to the configured host and port and completes the handshake before returning
 * it, so trust failures surface here rather than on first I/O. When a fingerprint is configured,
 * an inline trust manager replaces the default one. hexOnly normalises the configured value once,
 * and fingerprint hashes a certificate with the digest its length selects. The two hex strings are
 * then compared with equals.
 */
package hit.db2sql;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the socket of an ssl=yes connection (JSSE). With a server_fingerprint the server's own
 * certificate must have that fingerprint; with a ca_fingerprint a certificate of the chain must
 * have it and sign the certificates below it. Without either, the JSSE default trust applies.
 * A fingerprint is written in hex (case and ':' or ' ' separators do not matter); its length names
 * the digest: 32 digits MD5, 40 SHA-1, 64 SHA-256.
 */
public class Db2PhaosSSL
{
  public static java.net.Socket makeSocket(Properties props) throws Exception
  {
    String host = props.getProperty("host");
    // A missing or non-numeric port makes Integer.parseInt throw NumberFormatException out of this
    // method.
    int port = Integer.parseInt(props.getProperty("port"));
    // With the empty default, a missing property behaves like an empty one, so length 0 means not
    // configured.
    final String serverFp = hexOnly(props.getProperty("server_fingerprint", ""));
    final String caFp = hexOnly(props.getProperty("ca_fingerprint", ""));

    SSLSocketFactory factory;
    if (serverFp.length() == 0 && caFp.length() == 0)
      factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    else
    {
      TrustManager tm = new X509TrustManager()
      {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
        {
          // Any request to trust a client certificate is refused.
          throw new CertificateException("client certificates are not trusted");
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
        {
          if (chain == null || chain.length == 0)
            throw new CertificateException("No server certificate");
          // A server fingerprint match accepts the chain at once. A mismatch falls through to the
          // CA check instead of failing, so with both set, either one can succeed.
          if (serverFp.length() > 0 && serverFp.equals(fingerprint(chain[0], serverFp.length())))
            return;
          if (caFp.length() > 0)
          {
            // For a chain [leaf, intermediate, root] whose root matches at i = 2, the leaf is
            // verified with the intermediate's key and the intermediate with the root's key. A
            // match at i = 0 runs no verification.
            for (int i = 0; i < chain.length; i++)
            {
              if (caFp.equals(fingerprint(chain[i], caFp.length())))
              {
                try
                {
                  for (int j = 0; j < i; j++)
                    chain[j].verify(chain[j + 1].getPublicKey());
                }
                catch (Exception e)
                {
                  throw new CertificateException("Certificate chain not signed by the CA: " + e);
                }
                return;
              }
            }
          }
          // Reached when no configured fingerprint matched, including when only a server
          // fingerprint is set and it differs.
          throw new CertificateException("Server certificate fingerprint does not match");
        }

        public X509Certificate[] getAcceptedIssuers()
        {
          return new X509Certificate[0];
        }
      };
      SSLContext ctx = SSLContext.getInstance("TLS");
      // Null key managers mean no client certificate is offered, and a null SecureRandom takes the
      // platform default.
      ctx.init(null, new TrustManager[] {tm}, null);
      factory = ctx.getSocketFactory();
    }
    SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
    try
    {
      // The handshake runs now so that checkServerTrusted is called before the socket is returned.
      // On failure the socket is closed and the original exception is rethrown.
      socket.startHandshake();
    }
    catch (Exception e)
    {
      socket.close();
      throw e;
    }
    return socket;
  }

  private static String hexOnly(String fp)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < fp.length(); i++)
    {
      char c = Character.toUpperCase(fp.charAt(i));
      // Every character except hex digits is dropped, so "ab:cd" becomes "ABCD".
      if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'))
        sb.append(c);
    }
    return sb.toString();
  }

  private static String fingerprint(X509Certificate cert, int hexLength)
      throws CertificateException
  {
    try
    {
      // Any length other than 32 or 40 selects SHA-256.
      String alg = hexLength == 32 ? "MD5" : hexLength == 40 ? "SHA-1" : "SHA-256";
      return Db2Util.bytesToHexCompact(MessageDigest.getInstance(alg).digest(cert.getEncoded()));
    }
    catch (Exception e)
    {
      // Digest and encoding failures become a CertificateException, so the handshake fails through
      // the trust check.
      throw new CertificateException("Cannot compute fingerprint: " + e);
    }
  }
}
