/*
 * Holds one proof-of-existence record, namely a time, an algorithm name, a POE type, a certificate
 * with its chain and revocation data, all fixed at construction and only read back afterwards.
 */
package iaik.ades;

import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Set;

/**
 * POE format implementation class which represents a format of POE objects.
 */
public class POEFormatImpl implements POEFormat {

  private Date time;
  private String algorithm;
  private POEType poeType;
  private X509Certificate certificate;
  private Set<X509Certificate> chain;
  private RevocationData revocationData;

  /**
   * Arguments are stored by reference without null checks or copies, so a caller that later
   * changes the passed set changes this record too.
   */
  public POEFormatImpl(Date date, String algo,POEType type, X509Certificate certificate, Set<X509Certificate> chain, RevocationData revocationData){
    this.time = date;
    this.algorithm = algo;
    this.poeType = type;
    this.certificate = certificate;
    this.chain = chain;
    this.revocationData = revocationData;
  }


  public Date getTime() {
    return this.time;

  }

  public String getAlgorithm() {
    return this.algorithm;
  }

  public POEType getPOEType() {
    return this.poeType;
  }

  public X509Certificate getCertificate() {
    return this.certificate;
  }

  public Set<X509Certificate> getChain() {
    return this.chain;
  }

  public RevocationData getRevocationData() {
    return this.revocationData;
  }
}
