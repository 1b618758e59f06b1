package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;

// bundles encryption parameters.
class EncryptionParams {

  // the algorithm to be used.
  AlgorithmID algorithm;
  // the originator info.
  OriginatorInfo originatorInfo;
  // the recipient info list
  RecipientInfo[] recipientInfos;
  // an index, -1 if not set.
  int index;

  EncryptionParams() {
    // An index of -1 marks it as not set.
    index = -1;
  }

  EncryptionParams(OriginatorInfo origInfo, RecipientInfo[] recipInfos,
    AlgorithmID algorithm, int algIndex) {
  
    originatorInfo = origInfo;
    recipientInfos = recipInfos;
    this.algorithm = algorithm;
    index = algIndex;
    
  }

  OriginatorInfo getOriginatorInfo() {
    return originatorInfo;
  }

  RecipientInfo[] getRecipientInfos() {
    return recipientInfos;
  }

  AlgorithmID getAlgorithm() {
    // Returns a copy so callers cannot change the stored algorithm. The originator and recipient
    // infos are returned as stored.
    return (algorithm == null) ? null : (AlgorithmID)algorithm.clone();
  }

  int getIndex() {
    return index;
  }

}
