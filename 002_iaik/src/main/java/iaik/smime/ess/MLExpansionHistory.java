package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.Utils;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The MLExpansionHistory EXTENSION AND ATTRIBUTE to the Cryptographic Message Syntax
 * (CMS) is the same as defined in RFC 2634. It contains of a list of MailListIdentifier 
 * and an associated date.
 */
public class MLExpansionHistory extends ESSAttributeValue {

  /**
   * Starts false and is only ANDed with the global debug flag, so it stays false.
   */
  private static boolean debugMode;

  /**
   * The object ID for MLExpansion.
   */
  public static final ObjectID oid;
  
  /**
   * The maximum number of mailListIdentifier entries present in a MLExpansionHistory.
   */
  public static final int UB_ML_EXPANSION_HISTORY = 64;
  
  
  /**
   * A Vector containning the list of MLData entries representing the expansion history.
   */
  private Vector entries = new Vector();
  
  // internal class caches
  static Class mlExpansionHistoryClass;
  /**
   * Class objects are looked up lazily by name and kept here; a lookup failure becomes
   * NoClassDefFoundError.
   */
  static Class mlDataClass;
  
  
  static {
    debugMode = false;

    /**
     * Register extension for the MLExpansion attribute.
     */
    debugMode = DebugCMS.getDebugMode() && debugMode;
    // Registering in the static initializer makes attribute parsing map mlExpandHistory values to
    // this class once the class is loaded.
    Attribute.register(ObjectID.mlExpandHistory,
                       (mlExpansionHistoryClass == null) 
                           ? (mlExpansionHistoryClass = classForName("iaik.smime.ess.MLExpansionHistory"))
                           : mlExpansionHistoryClass );
    oid = ObjectID.mlExpandHistory;
  }

  /**
   * Create an empty MLExpansionHistory.
   */
  public MLExpansionHistory() {
  }

  /**
   * Create a MLExpansionHistory containing a single MLData.
   *
   * @param mlData the MLData to initialize this MLExpansionHistory.
   */
  public MLExpansionHistory(MLData mlData) {
    this();
    // Adds one entry with no bound check; a single entry is always within UB_ML_EXPANSION_HISTORY.
    entries.addElement(mlData);
  }

  /**
   * Create a MLExpansionHistory with the given entries.
   *
   * @param mlData the MLData entries to initialize this MLExpansionHistory.
   */
  public MLExpansionHistory(MLData[] mlData)
      throws MLExpansionHistoryOverflowException {
    this();
    setMLDataList(mlData);
  }

  /**
   * Create a MLExpansionHistory from the given data.
   * 
   *
   * @param asn1 the ASN.1 encoded MLExpansionHistory.
   *
   * @exception CodingException if <code>asn1</code> contains no valid encoded MLExpansionHistory.
   */
  public MLExpansionHistory(ASN1Object asn1) throws CodingException, MLExpansionHistoryOverflowException {
    this();
    decode(asn1);
  }

  /**
   * Get the object ID of this ESSAttribute.
   *
   * @return the attribute's object ID.
   */
  public ObjectID getAttributeType() {
    return oid;
  }


  /**
   * Add a MLData to the list of MLData entries of this MLExpansionHistory.
   *
   * @param mlData the MLData to add.
   */
  public void addMLData(MLData mlData) 
      throws MLExpansionHistoryOverflowException {
    // The entry is appended before the size check, so on overflow the history keeps the extra
    // entry (65 of 64) and the exception carries all 65.
    entries.addElement(mlData);
    int numEntries = entries.size();
    if (numEntries > UB_ML_EXPANSION_HISTORY) {
      throw new MLExpansionHistoryOverflowException("MLExpansion overflow: " + numEntries,
                                                    (MLData[])
                                                    Util.toArray(entries,
                                                         (mlDataClass == null) 
                                                          ? (mlDataClass = classForName("iaik.smime.ess.MLData"))
                                                          : mlDataClass));
    }
  }


  /**
   * Replace the list of MLData of this MLExpansionHistory by the given ones.
   *
   * @param mlDataSet an array of MLData to set.
   */
  public void setMLDataList(MLData[] mlDataSet) 
      throws MLExpansionHistoryOverflowException {
    int numEntries = mlDataSet.length;
    // Checks before clearing, so an oversized array (for example 65 entries) leaves the current
    // entries unchanged; exactly 64 is accepted.
    if (numEntries > UB_ML_EXPANSION_HISTORY) {
      throw new MLExpansionHistoryOverflowException("MLExpansion overflow: " + numEntries,
                                                    mlDataSet);
    }
    entries.removeAllElements();
    for (int i=0; i<mlDataSet.length; i++) {
      entries.addElement(mlDataSet[i]);
    }
  }

  /**
   * Get the MLData belonging to the given mail list identifier.
   *
   * @param mailListIdentifier the mail list identifier to search for.
   *
   * @return the MLData belonging to the given identifier or null, if a corresponding MLData could not be found.
   */
  public MLData getMLData(EntityIdentifier mailListIdentifier) {
    // Returns the first match in list order; later entries for the same list are never returned.
    for (Enumeration enumeration = entries.elements(); enumeration.hasMoreElements(); ) {
      MLData mlData = (MLData) enumeration.nextElement();
      if (mlData.belongsTo(mailListIdentifier)) {
        return mlData;
      }
    }
    return null;
  }

  /**
   * Get all MLData contained in this MLExpansionHistory.
   *
   * @return an array of all MLData contained in this MLExpansionHistory.
   */
  public MLData[] getMLDataList() {
    return (MLData[]) Util.toArray(entries,
                                   (mlDataClass == null) 
                                       ? (mlDataClass = classForName("iaik.smime.ess.MLData"))
                                       : mlDataClass);
  }

  /**
   * Get the last MLData stored in the list of this MLExpansionHistory.
   *
   * @return the lastMLData stored in the list of this MLExpansionHistory or <code>null</code>, if
   * no entries are present.
   */
  public MLData getLastMLData() {
    if (entries.isEmpty()) {
      return null;
    }
    // The last entry is the most recent expansion because entries are only appended.
    return (MLData)entries.lastElement();
  }

  /**
   * Returns the number of MLData stored in this MLExpansionHistory.
   *
   * @return the number of MLData entries contained in this MLExpansionHistory.
   */
  public int countMLDataEntries() {
    return entries.size();
  }
  
  /**
   * Compare this MLExpansionHistory with the given one.
   *
   * @param obj the object to compare.
   *
   * @return true, if this MLExpansionHistory equals <code>obj</code>, false otherwise.
   */
  public boolean equals(Object obj) {

    if (this == obj) {
      return true;
    }
    
    if (!(obj instanceof MLExpansionHistory)) {
      return false;
    }
    
    // we compare only the ASN.1 encodings of the objects
    MLExpansionHistory compAttr = (MLExpansionHistory) obj;
    // The size check is a cheap early exit before encoding both lists.
    if (entries.size() != compAttr.entries.size())  {
      return false;
    }
    
    try {
      // Compares DER encodings, so entry order matters and an encoding failure counts as unequal.
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
                                    DerCoder.encode(compAttr.toASN1Object()));
    } catch (CodingException ex) {
      return false;
    }
  }

  /**
   * Returns the hash code for this MLExpansionHistory.
   *
   *@return int the hash code for this object.
   */
  public int hashCode() {
    // Uses the first entry's hash so equal histories, which have equal first entries, hash the
    // same; an empty history falls back to identity.
    if (entries.size() == 0) {
      return super.hashCode();
    } else {
      MLData first = (MLData) entries.firstElement();
      return first.hashCode();
    }
  }


  //*******************************************************************************************
  // ASN1Type interface implementation
  //*******************************************************************************************
  /**
   * Decode this MLExpansionHistory from the ASN1Object provided and store the data
   * in the local member variables.
   *
   * @param asn the ASN1 object containing an encoded MLExpansionHistory.
   */
  public void decode(ASN1Object asn) throws CodingException, MLExpansionHistoryOverflowException {
 
    MLData[] mlData = (MLData[]) ASN.parseSequenceOf(asn,
                                                (mlDataClass == null)
                                                       ? (mlDataClass = classForName("iaik.smime.ess.MLData"))
                                                       : mlDataClass);
    int numEntries = mlData.length;
    // The limit is checked after parsing the whole sequence but before any entry is added, so an
    // oversized input leaves this history unchanged.
    if (numEntries > UB_ML_EXPANSION_HISTORY) {
      throw new MLExpansionHistoryOverflowException("MLExpansion overflow: " + numEntries,
                                                    mlData);
    }
    
    // Appends to existing entries rather than replacing them; decoding into a non-empty history
    // adds to it without re-checking the limit.
    for (int i=0; i<mlData.length; i++) {
      entries.addElement(mlData[i]);
    }
  }

  
  /**
   * Get the ASN.1 structure of this MLExpansionHistory.
   *
   * @return an ASN1Object representing the MLExpansionHistory.
   */
  public ASN1Object toASN1Object() throws CodingException {    
    return ASN.createSequenceOf(entries);
  }
  //*******************************************************************************************
  // end of ASN1Type implementation
  //*******************************************************************************************

  /**
   * Returns a string representation of this MLExpansionHistory.
   *
   * @param printMlData specifies whether the contained MLData shall be printed or not.
   *
   * @return a string representation of this MLExpansionHistory.
   */
  public String toString(boolean printMlData) {
    StringBuffer buffer = new StringBuffer();

    int numEntries = entries.size();
    // Example: 1 entry prints "entry", 0 or 2 print "entries"; a colon appears only when entries
    // follow.
    buffer.append("This MLExpansionHistory contains " + numEntries + " MLData " +
          ((numEntries == 1) ?
           "entry" : "entries") +
          ((printMlData) ? ":" : "."));

    if (printMlData) {
      int i=1;
      for (Enumeration enumeration=entries.elements(); enumeration.hasMoreElements(); i++) {
        buffer.append("\nMLData No " + i + ":\n");
        MLData mlData = (MLData) enumeration.nextElement();
        Utils.printIndented(mlData.toString(), true, "  ", buffer);
      }
    }

    return buffer.toString();
  }
  
  /**
   * Returns a string representation of this MLExpansionHistory.
   *
   * @return a string representation of this MLExpansionHistory.
   */
  public String toString() {
    return toString(false);
  }
  
  /**
   * Internal helper method.
   *
   * @param className the class name.
   *
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
