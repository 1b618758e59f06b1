/*
 * Extends the EC domain parameters with a curve name, a key size and a hash algorithm identifier.
 * The name doubles as the algorithm name and the string form, and toAlgorithmID builds an
 * AlgorithmID from the OID and that name. toASN1Object encodes that identifier instead of explicit
 * curve fields.
 */
package iaik.security.ec.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;

import java.util.Arrays;

public class EdParameterSpec extends ECParameterSpec {
    private final AlgorithmID hashAlgorithm;
    private final int keySize;
    
    
    /**
     * Curve, generator, order and cofactor are copied from ecParams, and only the given OID is
     * kept, so ecParams itself is not stored.
     */
    protected EdParameterSpec(String name, String oid, ECParameterSpec ecParams, int keySize, AlgorithmID hashAlgorithm) {
        super(ecParams.getCurve(), ecParams.getGenerator(), ecParams.getOrder(), 
                ecParams.getCofactor(), null, oid);
        setCurveName(name);
        this.keySize = keySize;
        this.hashAlgorithm = hashAlgorithm;
    }
    
    
    public String getAlgorithmName() {
        return getCurveName();
    }
    
    
    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }
    
    
    public int getKeySize() {
        return keySize;
    }
    

    /* ****************************************************************
     * Overwritten methods of class Object.
     * ****************************************************************/ 
    
    @Override
    public int hashCode() {
        // keySize and hashAlgorithm are hashed together (Arrays.hashCode accepts a null hash) and
        // XORed with the base hash; objects that are equal share both values, so they hash alike.
        return Arrays.hashCode(new Object[] {keySize, hashAlgorithm}) ^ super.hashCode();
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof EdParameterSpec))
            return false;
        
        EdParameterSpec edParams = (EdParameterSpec) obj;
        
        // Two specs are equal only if the base parameters, curve name, hash (a null hash matches
        // only null) and key size all match.
        if ( super.equals(edParams) 
                && getCurveName().equals(edParams.getCurveName())
                && (hashAlgorithm == null ? 
                        edParams.hashAlgorithm == null :
                            hashAlgorithm.equals(edParams.hashAlgorithm))
                && keySize == edParams.keySize) {
            return true;
        }
        
        return false;
    }


    @Override
    public EdParameterSpec clone() {
        // The clone reuses the same hashAlgorithm reference and builds the base part from
        // super.clone().
        return new EdParameterSpec(getCurveName(), getOID(), super.clone(), keySize, hashAlgorithm);
    }
    
    
    public AlgorithmID toAlgorithmID() {
        AlgorithmID algorithmID = new AlgorithmID(getOID(), getCurveName());
        // Absent parameters are not written as NULL, so the identifier carries only the OID.
        algorithmID.encodeAbsentParametersAsNull(false);
        return algorithmID;
    }
    
    
    /* ****************************************************************
     * Inherited methods of interface ASN1Type.
     * ****************************************************************/
    
    @Override
    public ASN1Object toASN1Object() {
        return toAlgorithmID().toASN1Object();
    }
    
    
    @Override
    public String toString() {
        return getCurveName();
    }
}
