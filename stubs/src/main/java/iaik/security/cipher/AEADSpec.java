// Stand-in helper (no outside library class): what the authenticated-encryption parameter spec
// stand-ins of this package share (additional authenticated data, nonce, MAC and its length),
// read by AEADCipherSpi and AEADParams.
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

abstract class AEADSpec implements AlgorithmParameterSpec {

  static final int DEFAULT_MAC_LENGTH = 16;

  byte[] aad;
  byte[] nonce;
  byte[] mac;
  int macLength;

  AEADSpec(byte[] aad, byte[] nonce, int macLength, byte[] mac) {
    this.aad = aad;
    this.nonce = nonce;
    this.macLength = (mac != null) ? mac.length : macLength;
    this.mac = mac;
  }

  public byte[] getMac() {
    return mac;
  }

  public void setMac(byte[] mac) {
    this.mac = mac;
    if (mac != null) {
      macLength = mac.length;
    }
  }
}
