package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SubjectKeyID;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * S/MIME variant of iaik.cms.EnvelopedDataStream.
 */
public class SMimeEncrypted extends EnvelopedDataStream
{
  
    private AlgorithmID contentEncryptionAlgorithm;

    private AlgorithmParameters algorithmParameters;

    /**
     * Create a CertificateIdentifier of type IssuerAndSerialNumber or SubjectKeyIdentifier
     * @param cert the originator certificate to create the identifier from
     * @param type either 0 (IssuerAndSerialNumber) or 1 (SubjectKeyIdentifier)
     * @return the specified CertificateIdentifier of the originator
     * @throws X509ExtensionException 
     */
    static CertificateIdentifier createOriginatorIdentifier(X509Certificate cert, 
        int type) throws X509ExtensionException 
    {
      // Type values match the key identifier types returned by getKeyIdType: 0 for issuer and
      // serial number, 1 for subject key identifier. Any other value is rejected.
      if (type == 0) {
        return new IssuerAndSerialNumber(cert);
      } else if (type == 1) {
        return new SubjectKeyID(cert);
      } 
      
      throw new IllegalArgumentException(
        "Invalid originator identifier. Expected IssuerAndSerialNumber or SubjectKeyIdenfifier!");    
    }
        
    /**
     * Adds a key agreement recipient, joining an existing KeyAgreeRecipientInfo with the same
     * originator and the same key encryption and key wrap algorithms when one exists, or creating
     * a new one otherwise. Originator chain and private key must both be given or both be null.
     */
    static KeyPair addKeyAgreeRecipient(EncryptedOperations ops, 
      X509Certificate[] originatorChain,
      PrivateKey originatorPrivateKey, 
      X509Certificate certificate, 
      AlgorithmID keyEncryptionAlgorithm, 
      AlgorithmID keyWrapAlgorithm,  
      int keySize)                           
        throws SMimeException
    {
      // check originator certs
      X509Certificate originatorCert = null; 
      if (originatorChain != null) {
        // A chain without a key cannot be used to compute the agreement.
        if (originatorPrivateKey == null) {
          throw new SMimeException(
            "originatorPrivateKey must not be null if originatorCertificate is given!");
        }
        OriginatorInfo originator = ops.getOriginatorInfo();   
        if (originator != null) {
          if (originator.containsCertificates()) {            
            // Only one originator certificate set may exist per message, so a different chain is
            // rejected; an originator info without certificates is accepted as it is.
            if (Arrays.equals(originatorChain, originator.getCertificates()) == false) {
              throw new SMimeException("Cannot add originator since originator with "+
                  "different certificates is already present!");
            }
          }
        } else {
          originator = new OriginatorInfo();            
          originator.setCertificates(originatorChain);
          ops.setOriginatorInfo(originator);
        }
        // The first chain entry is taken as the originator's own certificate.
        originatorCert = originatorChain[0];
      } else {
        if (originatorPrivateKey != null) {
          throw new SMimeException(
            "originatorCertificate must not be null if originatorPrivateKey is given!");
        }
      }     
      
      KeyPair keyEncryptionPair = null;
      // try to reuse existing one
      RecipientInfo[] infos = ops.getRecipientInfos();
      // The loop does not stop on a match, so a later matching info can also receive the
      // recipient, with its key pair overwriting the earlier one.
      for (int i = 0; i != infos.length; i++) {
        RecipientInfo info = infos[i];
        // Type 1 marks a key agreement recipient info; others are skipped.
        if (info.getRecipientInfoType() == 1) {
          try {
            KeyAgreeRecipientInfo recipientInfo = (KeyAgreeRecipientInfo)info;
            
            // compare originator
            if (originatorCert != null) {
              KeyIdentifier recipientOriginator = recipientInfo.getOriginator();
              // An anonymous info cannot serve a named originator.
              if (recipientOriginator == null) {
                continue;
              }            
              try {
                // recipient originator is set, so we check if it matches
                CertificateIdentifier identifier = 
                  SMimeEncrypted.createOriginatorIdentifier(originatorCert, recipientOriginator.getKeyIdType());
                if (identifier.equals(recipientOriginator) == false) {
                  // does not match
                  continue; 
                }
              } catch (Exception ex) {
                // not matching
                continue;
              }
            }
            
            if (recipientInfo.getKeyEncryptionAlgorithm().equals(keyEncryptionAlgorithm) && 
                recipientInfo.getKeyWrapAlgorithm().equals(keyWrapAlgorithm)) 
            {                          
              keyEncryptionPair = 
                recipientInfo.addRecipient(certificate, 0);              
            }
          } catch (Exception ex) {
            // cannot be used for us - next one
            continue;
          }
        }
      }
            
      // No reusable info matched, so a new one is built: ephemeral when there is no originator
      // certificate, static with the originator's key otherwise.
      if (keyEncryptionPair == null) {
        // not already present
        KeyAgreeRecipientInfo recipientInfo;
        if (originatorCert == null) {
          recipientInfo = new KeyAgreeRecipientInfo(keyEncryptionAlgorithm, keyWrapAlgorithm, keySize);        
        } else {
          try {
            recipientInfo = new KeyAgreeRecipientInfo(originatorCert, originatorPrivateKey, 
                0, keyEncryptionAlgorithm, 
                keyWrapAlgorithm, keySize, null);
          } catch (X509ExtensionException ex) {
            throw new SMimeException("Cannot create KeyAgreeRecipientInfo: "+ex.toString());
          }            
        }
        try {
          keyEncryptionPair = recipientInfo.addRecipient(certificate, 0);          
        } catch (X509ExtensionException ex) {
          throw new InternalErrorException("Error creating KeyAgreeRecipientInfo: "+ex.toString(), ex);
        } catch (InvalidKeyException ex) {
          throw new SMimeException("Cannot add recipient: "+ex.toString());
        }
        // Registered only after the recipient was added, so a failure leaves the recipient list
        // unchanged.
        ops.addRecipientInfo(recipientInfo);
      }
      return keyEncryptionPair;
    }

    /**
     * Creates an empty instance.
     */
    SMimeEncrypted()
    {
      super();
    }

    /**
     * Create an insance for the given input stream and args.<br>
     *
     * @param in the input stream which contains the data which shall be encrypted.
     * @param contentEncryptionAlgorithm the algorithm to encrypt the data, must not be null.
     * @param keySize the key size for the specified algorithm of zero to use the default
     *        key size.
     * @exception NoSuchAlgorithmException if a wrong algorithm was specified or
     *                      the appropriate SecurityProvider is not installed.
     */
    public SMimeEncrypted(InputStream in, AlgorithmID contentEncryptionAlgorithm, int keySize) 
        throws NoSuchAlgorithmException
    {
      super(in, contentEncryptionAlgorithm, keySize);
    }

    /**
     * This constructor provides decoding of the input stream to parse the values.
     * It is expected, that in is positioned at the beginning of this object.
     *
     * @param in the input stream which contains the data to be parsed.
     * @Exception IOException if some error occurs during parsing the stream data.
     */
    public SMimeEncrypted(InputStream in)
      throws IOException
    {
      this();
      try {
        decode(in);
      } catch (iaik.cms.CMSException ex) {
        throw new IOException(ex.toString());
      }
    }

    
    /**
     * The key comes from the given provider, or from the default provider when that is null; the
     * given provider, possibly null, is still stored for the cipher.
     */
    void initWithGeneratedKey(AlgorithmID contentEncryptionAlgorithm, int keySize, 
      SecurityProvider provider) throws NoSuchAlgorithmException 
    {
      securityProvider_ = provider;
      SecurityProvider keyProvider = securityProvider_;
      if (keyProvider == null) {
        keyProvider = SecurityProvider.getSecurityProvider();
      }      
      this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
      symmetricKey_ = keyProvider.generateKey(contentEncryptionAlgorithm, keySize);                
      initWithKey(contentEncryptionAlgorithm, symmetricKey_, provider);
    }
    
    void initWithKey(AlgorithmID contentEncryptionAlgorithm, SecretKey key, 
      SecurityProvider provider) throws NoSuchAlgorithmException
    {
      securityProvider_ = provider;      
      this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
      symmetricKey_ = key;
      // Marks the key as changed so resetCipher leaves the cipher untouched.
      keyChanged_ = true;
      encryptedContentInfo_ = 
        new EncryptedContentStreamBase(ObjectID.cms_data, (InputStream)null);    
      encryptedContentInfo_.setSecurityProvider(securityProvider_);
      // generate the cipher engine to be able to get the parameters
      try {
        encryptedContentInfo_.setupCipher(
          contentEncryptionAlgorithm, symmetricKey_, (AlgorithmParameterSpec)null);
        // Parameters produced by the cipher, such as a generated IV, are kept so resetCipher can
        // reinitialise with exactly the same values.
        algorithmParameters = 
          ((EncryptedContentStreamBase)encryptedContentInfo_).getCipherEngine().getParameters();    
      } catch (InvalidKeyException ex) {
        throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: "+ex.toString());
      } catch (InvalidAlgorithmParameterException ex) {
        throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: "+ex.toString());
      }    
    }
    
    /**
     * Reinitialises the cipher with the stored key and parameters unless the key has changed.
     */
    void resetCipher() throws NoSuchAlgorithmException {            
      // Runs only when keyChanged_ is false; otherwise nothing is done.
      if (!keyChanged_) {
        // If the key has not been changed, we (re)set the cipher engine.
        if (symmetricKey_ == null) {
          throw new NullPointerException("Cannot init cipher: Missing content encryption key!");
        } else if (contentEncryptionAlgorithm == null) {
          throw new NullPointerException("Cannot init cipher: Missing content encryption algorithm id!");
        } else if (encryptedContentInfo_ == null) {
          throw new NullPointerException("Cannot init cipher: Missing encrypted content info!");
        }
    
        try {
          encryptedContentInfo_.setupCipher(
              contentEncryptionAlgorithm, symmetricKey_, algorithmParameters);
        } catch (InvalidKeyException ex) {
          throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: "+ex.toString());
        } catch (InvalidAlgorithmParameterException ex) {
          throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: "+ex.toString());
        }
      }    
    }
    
    
    
    
    /**
     * Get a recipient info for the given recipient certiicate.
     * @param recipientCert the recipient certificate to get a RecipientInfo for.
     * @return the interated index of the RecipientInfo or -1 if the certificate could not be matched.
     */
    public int getRecipientInfoIndex(X509Certificate recipientCert)
    {
      // Returns the position in recipientInfos_ of the first info that matches the certificate,
      // counting from 0, or -1 when none match.
      Enumeration ris = recipientInfos_.elements();
      int index = -1;
      while (ris.hasMoreElements()) {
        index++;
        RecipientInfo info = (RecipientInfo)ris.nextElement();
        KeyIdentifier kid = info.isRecipientInfoFor(recipientCert);
        if (kid != null)  {
          return index;
        }
      }
      return -1;
    }    

    /**
     * Decrypt the symmetric key.<br>
     *
     * @param key which is used to decrypt the symmetric key.
     * @param recipientInfoIndex the index of the RecipientInfo to choose.
     * @exception SMimeException if no corresponding recipient info or key could be found.
     * @exception InvalidKeyException if a wrong key was specified.
     * @return the secret key for encryption/decryption.
     */
    public SecretKey decryptSymmetricKey(Key key, int recipientInfoIndex)
      throws SMimeException, InvalidKeyException
    {      
      try {
      // Decrypt the symmetric key.
        
        return super.setupCipher(key, recipientInfoIndex);
      } catch (InvalidKeyException ex) {
        // Rethrown unchanged so callers can tell a wrong key from other failures, which become
        // SMimeException.
        throw ex;
      } catch (Exception ex) {
        throw new SMimeException("Key/content decryption error: "+ex.toString());
      }
    }
    
    
    /**
     * Decrypt the symmetric key.<br>
     *
     * @param key which is used to decrypt the symmetric key.
     * @param recipientInfoIndex the key identifier of the recipient.
     * @exception SMimeException if no corresponding recipient info or key could be found.
     * @exception InvalidKeyException if a wrong key was specified.
     * @return the secret key for encryption/decryption.
     */
    public SecretKey decryptSymmetricKey(Key key, KeyIdentifier recipientInfoIndex)
      throws SMimeException, InvalidKeyException
    {      
      try {
        // Decrypt the symmetric key.        
        return super.setupCipher(key, recipientInfoIndex);
      } catch (InvalidKeyException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new SMimeException("Key/content decryption error: "+ex.toString());
      }
    }
    
    /**
     * Decrypt the symmetric key.<br>
     *
     * @param key which is used to decrypt the symmetric key.
     * @param recipientCert the certificate of the recipient.
     * @exception SMimeException if no corresponding recipient info or key could be found.
     * @exception InvalidKeyException if a wrong key was specified.
     * @return the secret key for encryption/decryption.
     */
    public SecretKey decryptSymmetricKey(Key key, X509Certificate recipientCert)
      throws SMimeException, InvalidKeyException
    {      
      try {
        // Decrypt the symmetric key.      
        return super.setupCipher(key, recipientCert);
      } catch (InvalidKeyException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new SMimeException("Key/content decryption error: "+ex.toString());
      }
    }

    
    
    
    
    /**
     * Add a new recipient with the given certificate.
     *
     * @param cert the certificate (public key) to encrypt the cek.
     * @param keyEncryptionAlgorithm the algorithm for the key encryption (e.g. RSA).
     */
    public void addRecipient(X509Certificate cert, AlgorithmID keyEncryptionAlgorithm)
    {
      addRecipientInfo(new KeyTransRecipientInfo(cert, keyEncryptionAlgorithm));
    }
 
    /**
     * Add a new ephemeral static agree recipient.
     * @param recipientCert the receiver of the message
     * @param keyEncryptionAlgorithm the algorithm to used to derive the encryption key.
     * @param keyWrapAlgorithm the key wrap algorithm.
     * @param keySize the key size passed on to the key agree recipient info.
     * @return the key pair returned when adding the recipient.
     * @throws SMimeException if addiding the reipient failed.
     */
    public KeyPair addRecipient(X509Certificate recipientCert,
                AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, 
                int keySize)
                                          
      throws SMimeException
    {
      // Both originator arguments null gives an anonymous, ephemeral key agreement.
      return addRecipient(null, null, 
          recipientCert, keyEncryptionAlgorithm, keyWrapAlgorithm, keySize);
    }

    /**
     * Add a new ephemeral static agree recipient.
     * @param originatorChain the certificate chain for the originator. May be null for 
     * anonymous sender.
     * @param originatorPrivateKey the private key of the originator matching the certificate. 
     * May be null for anonymous sender.
     * @param recipientCert the receiver of the message
     * @param keyEncryptionAlgorithm the algorithm to used to derive the encryption key.
     * @param keyWrapAlgorithm the key wrap algorithm.
     * @param keySize the key size passed on to the key agree recipient info.
     * @return the key pair returned when adding the recipient.
     * @throws SMimeException if addiding the reipient failed.
     */
    public KeyPair addRecipient(X509Certificate[] originatorChain, 
        PrivateKey originatorPrivateKey, X509Certificate recipientCert, 
        AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, 
        int keySize)                           
          throws SMimeException
    {    
      return addKeyAgreeRecipient(new EncryptedAdapter(this), 
          originatorChain, originatorPrivateKey, recipientCert, 
          keyEncryptionAlgorithm, keyWrapAlgorithm, keySize);
    }


    /**
     * Get the encoded encryption content algorithm id.
     * @return the underlying encrypted content info's content encryption algorithm.
     */
    public AlgorithmID getEncryptionAlgorithm() 
    {
      return encryptedContentInfo_.getContentEncryptionAlgorithm();
    }


  public ASN1Object toASN1Object(int blockSize) throws CMSException {
    this.blockSize_ = blockSize;
    // A positive block size selects indefinite-length encoding, and zero or less selects definite
    // length. The outer sequence and the [0] wrapper follow the same choice.
    boolean indefinite = blockSize > 0;
    
    SEQUENCE envelopedDataSequence = new SEQUENCE(indefinite);
    envelopedDataSequence.addComponent(getContentType());
    // The enveloped data structure is placed under explicit tag [0] after the content type,
    // forming a ContentInfo.
    CON_SPEC contentSpec = new CON_SPEC(0, super.toASN1Object(blockSize_));      
    // use indefinite state of sequence
    contentSpec.setIndefiniteLength(indefinite);
    envelopedDataSequence.addComponent(contentSpec);          
    return envelopedDataSequence;
  }

  public void writeTo(OutputStream out)
    throws IOException
  {
    // Defaults to 2048-byte blocks, so the output uses indefinite length.
    writeTo(out, 2048);
  }

  public void writeTo(OutputStream out, int blockSize)
    throws IOException
  {      
    // The stored block size is what the no-argument toASN1Object call relies on.
    this.blockSize_ = blockSize;      
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (iaik.cms.CMSException ex) {
      throw new IOException(ex.toString());
    }            
  }
}
