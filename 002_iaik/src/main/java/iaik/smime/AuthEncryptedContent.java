package iaik.smime;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataSource;

/**
 * S/MIME authenticated-enveloped content (RFC 5083, e.g. with AES-GCM), application/pkcs7-mime
 * with smime-type authEnveloped-data; used as {@link EncryptedContent}.
 */
public class AuthEncryptedContent extends EncryptedContent {

  private SMimeAuthEncrypted authEnvelopedData;

  /**
   * Creates an empty AuthEncryptedContent; set the content, the (authenticated) encryption
   * algorithm and the recipients before writing it.
   */
  public AuthEncryptedContent() {
    this(new SMimeAuthEncrypted());
  }

  private AuthEncryptedContent(SMimeAuthEncrypted authEnvelopedData) {
    // One SMimeAuthEncrypted backs both the adapter given to the superclass and this field, so
    // resetCipher acts on the data being written.
    super(new AuthEncryptedAdapter(authEnvelopedData), "authEnveloped-data");
    this.authEnvelopedData = authEnvelopedData;
  }

  /**
   * Parses an AuthEncryptedContent from the given data source.
   *
   * @param ds the data source holding the DER encoded authenticated-enveloped data
   * @exception IOException if the data cannot be parsed
   */
  public AuthEncryptedContent(DataSource ds) throws IOException {
    this(new SMimeAuthEncrypted(ds.getInputStream()));
    // Reached only when parsing succeeded, so a failed parse records no source.
    parsedFrom(ds);
  }

  void resetCipher() throws NoSuchAlgorithmException {
    // Initializes the cipher of the shared authenticated-enveloped data again.
    authEnvelopedData.initCipher();
  }
}
