// Stand-in for an outside library class (iaik.xml.crypto.utils.KeySelectorImpl): a KeySelector that
// takes the verification key from the first certificate in the KeyInfo's X509Data whose key fits
// the signature method.
package iaik.xml.crypto.utils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

public class KeySelectorImpl extends KeySelector {

  public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
      throws KeySelectorException {
    if (keyInfo != null)
      for (Object o : keyInfo.getContent())
        if (o instanceof X509Data)
          for (Object c : ((X509Data) o).getContent())
            if (c instanceof X509Certificate) {
              PublicKey key = ((X509Certificate) c).getPublicKey();
              String alg = key.getAlgorithm().equalsIgnoreCase("EC") ? "ecdsa" : key.getAlgorithm().toLowerCase();
              if (method == null || method.getAlgorithm().toLowerCase().contains(alg))
                return () -> key;
            }
    throw new KeySelectorException("No X509Certificate with a key for the signature method in KeyInfo");
  }
}
