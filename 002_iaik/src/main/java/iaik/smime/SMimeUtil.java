package iaik.smime;

import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.LineInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * Utility functions for S/MIME.
 * 
 */
public class SMimeUtil
{
  /**
   * Debugging flag.
   */
  private static boolean DEBUG = false;
  static {
    // The flag can only end up true if it is first set true here and the CMS debug mode is also
    // on; with the field initialised to false, debug output stays off.
    DEBUG = DebugCMS.getDebugMode() && DEBUG; 
  }

  /**
   * The <CODE>Session</CODE> object.
   */
  private static Session session = null;

  /**
   * A cached <CODE>Boolean</CODE> for caching the result of method
   * <CODE>isJakarta()</CODE>.
   */
  private static Boolean jakartaCached = null;
    
    
  /**
   * Constructor.
   */
  private SMimeUtil()
  {}
    
    
  /**
   * Check if the Jakarta Mail API is used.
   * 
   * @return <CODE>true</CODE> if the mail classes in use belong to a
   *         <I>jakarta</I> package, <CODE>false</CODE> else.
   */
  static boolean isJakarta()
  {
    // Falls back to false when the check throws, and the result is then not cached, so the check
    // is repeated on the next call.
    boolean isJakarta = false;
    if (jakartaCached != null){
      isJakarta = jakartaCached.booleanValue();
    } 
    else {
      try {
        // check the package of the mail exception class actually in use
        isJakarta = (new MessagingException("")).getClass().getName().startsWith("jakarta");
        // Cached so the class-name check runs once; the field is not synchronized, so concurrent
        // first calls may each compute it, which gives the same answer.
        jakartaCached = new Boolean(isJakarta);
      } 
      catch (Throwable e){
        // this should not happen
        e.printStackTrace(); 
      }
    }

    return isJakarta;
  }


  /**
   * Set the <CODE>javax.mail.Session</CODE> object to use.
   * 
   * @param session the <CODE>Session</CODE> object to use.
   */
  public static void setSession(Session session)
  {
    SMimeUtil.session = session;
  }

    
  /**
   * Get the current <CODE>javax.mail.Session</CODE> object.
   * 
   * @return the current <CODE>javax.mail.Session</CODE>.
   */
  static Session getSession()
  {
    // Lazily creates a default session only when none was set; a session passed to setSession is
    // used as is, and setting null brings back the default on the next call.
    if (session == null){
      Properties props = new Properties();
      props.put("mail.smtp.host", "mailhost");
      // getDefaultInstance returns the process-wide shared session, so these properties only take
      // effect if no default session existed yet.
      session = Session.getDefaultInstance(props, null);
    }

    return session;
  } 


  /**
   * Get a new empty or valid <CODE>MimeMessage</CODE> object initialized from the
   * specified <CODE>InputStream</CODE>.
   * 
   * @param inStream if <CODE>null</CODE> a new empty <CODE>MimeMessage</CODE> object
   *        is returned else it is parsed from the specified <CODE>InputStream</CODE>.
   */
  static MimeMessage newMessage(InputStream inStream) throws MessagingException
  {
    // with the Jakarta API make sure a default session is used
    Session mailSession = null;
    // Outside Jakarta a null session is passed, which MimeMessage accepts; only the Jakarta branch
    // forces a real session.
    if (isJakarta()){
      mailSession = getSession();  
    }
    
    MimeMessage message;
    if (inStream == null){
      message = new MimeMessage(mailSession);
    } 
    else {
      // Parses headers and content from the stream immediately; parse errors surface as
      // MessagingException.
      message = new MimeMessage(mailSession, inStream);   
    }
    
    return message;
  }
  
  /**
   * Creates the standard attributes.
   * 
   * <P>They consist of a contentType attribute of type data,
   * a signing-time attribute and a SMIMECapabilities attribute.</P>
   *
   * @return the attribute set.
   * @exception SMimeException if the standard attributes cannot be created.
   */
  public static Attribute[] createStandardAttributes() throws SMimeException
  {
    // Same as the three-argument form with no encryption key preference, no MS Outlook variant and
    // content type data.
    return createStandardAttributes(null, false, ObjectID.cms_data);
  }

  
  /**
   * Creates the standard attributes of type data.
   *
   * @param  senderCertificateIdentifier the sender's CertificateIdentifier to create the
   *         SMIMEEncryptionKeyPreference attribute for. If <CODE>null</CODE> no SMIMEEncrpyptionKeyPrefernce
   *         attribute is included in the attributes.
   * @param useMSOEExtension <CODE>true</CODE> if this attribute should also be included in
   *        a non-standard version that is used by MS Outlook and Outlook Express,
   *        <CODE>false</CODE> else. Note, that setting this flag to <CODE>true</CODE>
   *        can cause interoperability problems with non-OE clients!
   * @return the attribute set.
   * @exception iaik.smime.SMimeException if the standard attributes cannot be
   *            created.
   */
  public static Attribute[] createStandardAttributes(CertificateIdentifier senderCertificateIdentifier,
                                                     boolean useMSOEExtension)
    throws SMimeException
  {
    return createStandardAttributes(senderCertificateIdentifier, useMSOEExtension, ObjectID.cms_data);
  }


  /**
   * Creates the standard attributes.
   * 
   * <P>They consist of a contentType attribute of the given type, a signing-time
   * attribute, and a SMIMECapabilities attribute.</P>
   *
   * @param  senderCertificateIdentifier the sender's CertificateIdentifier to create the
   *         SMIMEEncryptionKeyPreference attribute for. If <CODE>null</CODE> no SMIMEEncrpyptionKeyPrefernce
   *         attribute is included in the attributes.
   * @param useMSOEExtension <CODE>true</CODE> if this attribute should also be included in
   *        a non-standard version that is used by MS Outlook and Outlook Express,
   *        <CODE>false</CODE> else. Note, that setting this flag to <CODE>true</CODE>
   *        can cause interoperability problems with non-OE clients!
   * @param contentType the type of the content to write the appropriate content type
   *        attribute for.
   * @return the attribute set.
   * @exception iaik.smime.SMimeException if the standard attributes cannot be
   *            created.
   */
  public static Attribute[] createStandardAttributes(CertificateIdentifier senderCertificateIdentifier,
                                                     boolean useMSOEExtension,
                                                     ObjectID contentType)
    throws SMimeException
  {
    // Converts the Attributes set built by makeStandardAttributes into an array, so both families
    // of methods yield the same attributes in the same order.
    return makeStandardAttributes(senderCertificateIdentifier, useMSOEExtension, contentType).toArray();
  } // createStandardAttributes


   /**
    * Creates the standard attributes.
    *
    * <P>They consist of a contentType attribute of the given type, a signing-time
    * attribute, and a SMIMECapabilities attribute.</P>
    *
    * @param  signerCertificates a collection of signer certificates to create the
    *         SigningCertificate(V2) attribute for. If <CODE>null</CODE> no SigningCertificate(V2)
    *         attribute is included in the standard attributes.
    * @param  digestAlgorithm the digest algorithm for the SigningCertificateV2Algorihtm attribute.
    *         If <CODE>null</CODE> AlgorithmID.sha1 is assumed.
    * @param  senderCertificateIdentifier the sender's CertificateIdentifier to create the
    *         SMIMEEncryptionKeyPreference attribute for. If <CODE>null</CODE> no SMIMEEncrpyptionKeyPrefernce
    *         attribute is included in the attributes.
    * @param useMSOEExtension <CODE>true</CODE> if this attribute should also be included in
    *        a non-standard version that is used by MS Outlook and Outlook Express,
    *        <CODE>false</CODE> else. Note, that setting this flag to <CODE>true</CODE>
    *        can cause interoperability problems with non-OE clients!
    * @param contentType the type of the content to write the appropriate content type
    *        attribute for.
    * @return the attribute set.
    * @throws iaik.smime.SMimeException if the standard attributes cannot be created.
    */
   public static Attribute[] createStandardAttributes(X509Certificate[] signerCertificates,
                                                      AlgorithmID digestAlgorithm,
                                                      CertificateIdentifier senderCertificateIdentifier,
                                                      boolean useMSOEExtension,
                                                      ObjectID contentType)
     throws SMimeException
   {
      return makeStandardAttributes(signerCertificates, digestAlgorithm, senderCertificateIdentifier,
                                    useMSOEExtension, contentType).toArray();
   }


  /**
   * Creates the standard attributes of type data.
   *
   * @return the attribute set.
   * @exception iaik.smime.SMimeException if the standard attributes cannot be
   *            created.
   */
  public static Attributes makeStandardAttributes()
    throws SMimeException
  {
    return makeStandardAttributes(null, false, ObjectID.cms_data);
  }


  /**
   * Creates the standard attributes of type data.
   *
   * @param  senderCertificateIdentifier the sender's CertificateIdentifier to create the
   *         SMIMEEncryptionKeyPreference attribute for. If <CODE>null</CODE> no SMIMEEncrpyptionKeyPrefernce
   *         attribute is included in the attributes.
   * @param useMSOEExtension <CODE>true</CODE> if this attribute should also be included in
   *        a non-standard version that is used by MS Outlook and Outlook Express,
   *        <CODE>false</CODE> else. Note, that setting this flag to <CODE>true</CODE>
   *        can cause interoperability problems with non-OE clients!
   * @return the attribute set.
   * @exception iaik.smime.SMimeException if the standard attributes cannot be
   *            created.
   */
  public static Attributes makeStandardAttributes(CertificateIdentifier senderCertificateIdentifier,
                                                  boolean useMSOEExtension)
    throws SMimeException
  {
    return makeStandardAttributes(senderCertificateIdentifier, useMSOEExtension, ObjectID.cms_data);
  }


  /**
   * Creates the standard attributes.
   *
   * <P>They consist of a contentType attribute of the given type, a signing-time
   * attribute, and a SMIMECapabilities attribute.</P>
   *
   * @param senderCertificateIdentifier the sender's CertificateIdentifier to create the
   *        SMIMEEncryptionKeyPreference attribute for. If <CODE>null</CODE> no SMIMEEncrpyptionKeyPrefernce
   *        attribute is included in the attributes.
   * @param useMSOEExtension <CODE>true</CODE> if this attribute should also be included in
   *        a non-standard version that is used by MS Outlook and Outlook Express,
   *        <CODE>false</CODE> else. Note, that setting this flag to <CODE>true</CODE>
   *        can cause interoperability problems with non-OE clients!
   * @param contentType the type of the content to write the appropriate content type
   *        attribute for.
   * @return the attribute set.
   * @exception iaik.smime.SMimeException if the standard attributes cannot be
   *            created.
   */
  public static Attributes makeStandardAttributes(CertificateIdentifier senderCertificateIdentifier,
                                                  boolean useMSOEExtension,
                                                  ObjectID contentType)
    throws SMimeException
  {
    // Passes no signer certificates, so no SigningCertificate(V2) attribute is added.
    return makeStandardAttributes(null, null, senderCertificateIdentifier, useMSOEExtension, contentType);
  } // makeStandardAttributes


   /**
    * Creates the standard attributes.
    *
    * <P>They consist of a contentType attribute of the given type, a signing-time
    * attribute, and a SMIMECapabilities attribute.</P>
    *
    * @param  signerCertificates a collection of signer certificates to create the
    *         SigningCertificate(V2) attribute for. If <CODE>null</CODE> no SigningCertificate(V2)
    *         attribute is included in the standard attributes.
    * @param  digestAlgorithm the digest algorithm for the SigningCertificateV2Algorihtm attribute.
    *         If <CODE>null</CODE> AlgorithmID.sha1 is assumed.
    * @param  senderCertificateIdentifier the sender's CertificateIdentifier to create the
    *         SMIMEEncryptionKeyPreference attribute for. If <CODE>null</CODE> no SMIMEEncrpyptionKeyPrefernce
    *         attribute is included in the attributes.
    * @param useMSOEExtension <CODE>true</CODE> if this attribute should also be included in
    *        a non-standard version that is used by MS Outlook and Outlook Express,
    *        <CODE>false</CODE> else. Note, that setting this flag to <CODE>true</CODE>
    *        can cause interoperability problems with non-OE clients!
    * @param contentType the type of the content to write the appropriate content type
    *        attribute for.
    * @return the attribute set.
    * @throws iaik.smime.SMimeException if the standard attributes cannot be
                                        created.
    */
   public static Attributes makeStandardAttributes(X509Certificate[] signerCertificates,
                                                   AlgorithmID digestAlgorithm,
                                                   CertificateIdentifier senderCertificateIdentifier,
                                                   boolean useMSOEExtension,
                                                   ObjectID contentType)
     throws SMimeException
   {
      // Attributes are added in a fixed order: content type, signing time, capabilities, then the
      // optional signing certificate and key preference attributes.
      Attributes signedAttrs = new Attributes();

      // Any failure while building an attribute is wrapped in an SMimeException carrying only the
      // cause's text, so the original stack trace is lost.
      try{
         // add content-type
         signedAttrs.addAttribute(new Attribute(new CMSContentType(contentType)));

         // add signing-time
         signedAttrs.addAttribute(new Attribute(new SigningTime()));

         // add smime capabilities
         signedAttrs.addAttribute(new Attribute(makeSMIMECapabilitiesAttribute()));

         // add signing certificate
         if (signerCertificates != null &&
             signerCertificates.length > 0){

            // if a digest algorithm other than SHA-1 is defined use the signingCertificateV2 attribute
            if (digestAlgorithm == null ||
                AlgorithmID.sha1.equals(digestAlgorithm)){

               // add new signingCertificate attribute containing the signer cert
               signedAttrs.addAttribute(new Attribute(new SigningCertificate(signerCertificates, true)));
            }
            else {
               // use signingCertificateV2 with a set digest algorithm
               signedAttrs.addAttribute(new Attribute(new SigningCertificateV2(signerCertificates, true)));
            }
         }

        // The MS Outlook variant is only added when the standard key preference is also present,
        // and only for key id type 0, because the cast to IssuerAndSerialNumber below relies on
        // that type.
        if (senderCertificateIdentifier != null){
          // add sMIMEEncryptionKeyPreference to identify the preferred encryption key to use
          signedAttrs.addAttribute(new Attribute(new SMIMEEncryptionKeyPreference(
            senderCertificateIdentifier)));

          // key id type 0: IssuerAndSerialNumber
          if (useMSOEExtension && senderCertificateIdentifier.getKeyIdType() == 0){
            // only insert this attribute if we have an IssuerAndSerialNumber
            signedAttrs.addAttribute(new Attribute(new MSOEEncryptionKeyPreference((IssuerAndSerialNumber)senderCertificateIdentifier)));
          }
        }
      }
      catch (Exception e){
        throw new SMimeException("Error adding attribute: " + e.toString());
      }

      return signedAttrs;
    } // makeStandardAttributes


  /**
   * Create the <CODE>SMIMECapablities</CODE> to use in standard attributes.
   * 
   * @return an <CODE>SMIMECapabilities</CODE> object.
   */
  public static SMIMECapabilities makeSMIMECapabilitiesAttribute()
  {
    // The array length must match the number of entries filled in below; five capabilities are
    // added, with the index i ending at 5.
    SMIMECapability[] caps = new SMIMECapability[5];
    int i = 0;
    // Entries are listed in order of preference, strongest first.
    caps[i++] = new SMIMECapability(AlgorithmID.aes256_CBC.getAlgorithm());
    caps[i++] = new SMIMECapability(AlgorithmID.aes128_CBC.getAlgorithm());
    caps[i++] = new SMIMECapability(AlgorithmID.des_EDE3_CBC.getAlgorithm());
    // i is not advanced here because the same slot still needs its parameters set on the next
    // line.
    caps[i] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    // The RC2 entries are distinguished only by the INTEGER parameter, 128 and 64 here, so the
    // same algorithm id appears twice.
    caps[i++].setParameters(new INTEGER(128));  // change key length bits to parameter
    caps[i] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    caps[i++].setParameters(new INTEGER(64));   // change key length bits to parameter

    return new SMIMECapabilities(caps);
  } // makeSMIMECapabilitiesAttribute
    
  
  /**
   * Trim all spaces and tabs from the end of the specified string.
   * 
   * @param str the string to trim.
   * @return the trimmed string.
   */
  static String trimTrailing(String str)
  {
    // A null input is returned unchanged; an all-blank string becomes the empty string.
    if (str != null){
      int length = str.length();

      // Scans backwards; on the first character that is neither space nor tab, length is bumped
      // back to include it. Example: "ab \t" gives length 2 and the result "ab".
      while (length > 0){
        char chr = str.charAt(--length);
        if (chr != ' ' && chr != '\t'){
          length++;
          break;
        }
      }
        
      // The original string is returned when nothing was trimmed, so no new object is created.
      if (length != str.length()){
        str = str.substring(0, length);
      }
    }  
    
    return str;
  }
  
  
  /**
   * Skip to the MIME boundary specified.
   * 
   * @param in the input stream to read and skip from.
   * @param boundary the MIME boundary to reach.
   * @exception java.io.IOException if an I/O error occurs.
   */
  static void skipToBoundary(LineInputStream in, String boundary)
    throws IOException
  {
    // Matches the delimiter line "--boundary"; trailing blanks are ignored on both sides, and a
    // closing "--boundary--" line does not match.
    String endBoundary = "--" + trimTrailing(boundary);
    String line;
    try{
      do {
        // readLine returns null at end of stream; trimTrailing then passes null through and equals
        // throws, which is turned into the exception below.
        line = in.readLine();
      } 
      while (!trimTrailing(line).equals(endBoundary));
    }
    catch (NullPointerException npe){
      // Reaching end of stream without finding the boundary is reported as a NullPointerException,
      // not an IOException.
      throw new NullPointerException("Invalid boundary?");
    }   
  } 
    
  
  /**
   * Copy all headers of an <CODE>InternetHeaders</CODE> object into a <CODE>javax.mail.internet.MimePart</CODE>
   * object.
   * 
   * @param mimePart the <CODE>javax.mail.internet.MimePart</CODE> object to add the 
   *        headers to.
   * @param headers the <CODE>InternetHeaders</CODE> to copy.
   * @param saveChanges if set to <CODE>true</CODE> and if the specified MIME part is
   *        an <CODE>javax.mail.internet.MimeMessage</CODE>, then its saveChanges()
   *        method is called to reflect the header changes.
   * @exception MessagingException if an error occurs.
   */
  static void copyHeaders(MimePart mimePart, InternetHeaders headers, boolean saveChanges)
    throws MessagingException
  {
    if (mimePart != null && headers != null){
      Enumeration headersList = headers.getAllHeaders();
      // An empty header set leaves the part untouched, and saveChanges is not called.
      if (headersList.hasMoreElements()){
        // remove all given headers from the mime part
        while (headersList.hasMoreElements()){
          // Removes every header name first so that headers occurring several times in the source
          // replace, rather than add to, existing ones; the second pass then adds every value.
          mimePart.removeHeader(((Header)headersList.nextElement()).getName());
        }

        // copy all headers to the mime part
        headersList = headers.getAllHeaders();
        Header header;
        while (headersList.hasMoreElements()){
          header = (Header)headersList.nextElement();
          mimePart.addHeader(header.getName(), header.getValue());
        }
        if (saveChanges && (mimePart instanceof MimeMessage)){
          ((MimeMessage)mimePart).saveChanges();
        }
      }
    }
  }

    
  /**
   * Parse a <CODE>MimeMessage</CODE> from the specified <CODE>InputStream</CODE>.
   * 
   * @return the parsed <CODE>MimeMessage</CODE>.
   * @exception IOException if an I/O error occurs.
   */
  static MimeMessage parseMessage(InputStream inStream)
    throws IOException
  {
    MimeMessage message;
    try {
      // Parsed without a session, unlike newMessage, which uses the default session under Jakarta.
      message = new MimeMessage(null, inStream);
    } 
    catch (MessagingException me){
      // Only the message text of the MessagingException is kept in the IOException.
      throw new IOException(me.toString());
    }  

    return message;
  } // parseMessage
    
    
  /**
   * Get an <CODE>InputStream</CODE> to read the contents of the specified
   * <CODE>InputStream</CODE> from.
   * 
   * <P>If the data of the data stream length is below the maximum length 
   * defined in the <CODE>SMimeParameters</CODE> then it will be buffered in memory.
   * Else a temporary file is created and the stream data will be written into
   * this temp file.</P>  
   * 
   * @param inStream the <CODE>InputStream</CODE> to get the buffered 
   *        SharedByteArrayInputStream or SharedFileInputStream from.
   * @return the buffered <CODE>InputStream</CODE>.
   * @exception IOException if an error occurs.
   */
  static InputStream bufferStream(InputStream inStream)
    throws IOException
  {
    InputStream bufferedStream = null;
    // insert contents of input stream into content part
    byte[] contentBytes = new byte[SMimeParameters.getMaxBufSize() + 1];    
    int offset = 0, read = 0;
    // Loops until end of stream or the buffer is full; reads of 0 bytes do not advance offset but
    // keep looping.
    while (read != -1 && offset < contentBytes.length){
      read = inStream.read(contentBytes, offset, contentBytes.length - offset);
      if (read > 0){
        offset += read;
      }  
    }
            
            
    // read is still not -1 only when the buffer filled up before end of stream, so the data is
    // larger than the maximum.
    if (read != -1){
      // the input stream is larger than defined by the max buffer size
      // so create a temp file
      File tmpFile = SMimeParameters.createTempFile();
      if (DEBUG){
        System.out.println("Write signed content to temp file: " + tmpFile.getPath());
      }
      OutputStream fileOut = null;
      try{
        fileOut = new BufferedOutputStream(new FileOutputStream(tmpFile));
        // The whole buffer is written first because it is full; it is then reused as the scratch
        // buffer for copying the rest of the stream.
        fileOut.write(contentBytes);
        Util.copyStream(inStream, fileOut, contentBytes);
        fileOut.flush();
        // use a temporary file stream
        bufferedStream = new SharedFileInputStream(tmpFile);
        // mark the file stream as temporary 
        ((SharedFileInputStream)bufferedStream).setTemporary(true);
      }
      catch (IOException e){
        // The temp file is not deleted when writing fails.
        throw new IOException("Error writing to tmp file " + tmpFile.getName() + ": " + e.getMessage());
      }
      finally {
        try{
          if (fileOut != null){
            fileOut.close();
          }
        }
        catch (IOException ignore){
          // should not happen anyway
        }  
      }
    } 
    else {
      // use memory
      bufferedStream = new SharedByteArrayInputStream(contentBytes, 0, offset);  
    }    
     
    return bufferedStream;
  } // bufferStream 


  /**
   * Get all e-mail addresses stored in the subjectDN email attributes and the
   * Subject alternative Name field of the given certificate.
   * 
   * @param certificate the certificate to read the email addresses from.
   * @return a String array containing the email addresses. If no e-mail addresses
   *         could be found in the certificate an empty array is returned.
   */
  public static String[] getEmailAddresses(X509Certificate certificate)
  {
    // Addresses are lowercased and not deduplicated, so one address found in both the subject DN
    // and SubjectAltName appears twice.
    Vector emailv = new Vector();
    String[] emailAddresses = null;
    
    // first check if there is an email attribute in the subjectDN
    Name name = (Name)certificate.getSubjectDN();
    if (name != null){
      // Subject DN addresses come first in the result, followed by SubjectAltName addresses.
      String[] emailAddrs = name.getRDNs(ObjectID.emailAddress);
      if (emailAddrs != null){
        for (int i=0; i<emailAddrs.length; i++){
          // sanity check
          if (emailAddrs[i] != null && emailAddrs[i].length() > 0){
            emailv.addElement(emailAddrs[i].toLowerCase());
          }  
        }
      }
    }

    // then look into the SubjectAltName extension
    try{
      // Any error while reading the extension is ignored, so the result may hold only the subject
      // DN addresses.
      SubjectAltName subjectAltName = (SubjectAltName)certificate.getExtension(SubjectAltName.oid);
      if (subjectAltName != null){
        Enumeration names = subjectAltName.getGeneralNames().getNames();
        GeneralName generalName;
        while (names.hasMoreElements()){
          generalName = (GeneralName)names.nextElement();
          if (generalName.getType() == GeneralName.rfc822Name){
            String mail = (String)generalName.getName();
            if (mail != null && mail.length() > 0){
              emailv.addElement(mail.toLowerCase());
            }
          }
        }
      }
    }
    catch (Exception ignore){
      // ignore
    }

    // put all possible e-mail addresses to the array
    emailAddresses = new String[emailv.size()];
    // Never returns null; with no addresses found, the array has length 0.
    emailv.copyInto(emailAddresses);

    return emailAddresses;
  }    
    
} // SMimeUtil
