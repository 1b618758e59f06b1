/*
 * Holds the settings a validation is checked against: a type that tells signature policies from
 * time-stamp token policies, an X.509 validation context, and two lists of validation constraints.
 * The register methods append to these lists, and the getters return the same list objects, so
 * constraints added through either path are seen by every holder.
 */
package iaik.esi.sva.policies;

import iaik.esi.sva.validation.constraints.ValidationConstraint;

import java.util.ArrayList;

public class Policy {
	public enum Type {SIG, TST};
	
	private Type type;
	/**
	 * Starts with a default context, so the getter returns non-null unless null is set.
	 */
	private X509ValidationContext x509ValidationContext = new X509ValidationContext();
	protected ArrayList<ValidationConstraint> signatureConstraints = new ArrayList<ValidationConstraint>();
	protected ArrayList<ValidationConstraint> cryptographicConstraints = new ArrayList<ValidationConstraint>();
	
	
	public Policy(Type type) {
		this.type = type;
	}
	
	public Type getType() {
		return type;
	}
	
	public X509ValidationContext getX509ValidationContext() {
		return x509ValidationContext;
	}
	
	public void setX509ValidationContext(X509ValidationContext x509ValidationContext) {
		this.x509ValidationContext = x509ValidationContext;
	}
	
	public void registerSignatureConstraint(ValidationConstraint constraint){
		signatureConstraints.add(constraint);
	}
	
	public void registerCryptographicConstraint(ValidationConstraint constraint){
		cryptographicConstraints.add(constraint);
	}
	
	public ArrayList<ValidationConstraint> getSignatureConstraints(){
		return signatureConstraints;
	}
	
	public ArrayList<ValidationConstraint> getCryptographicConstraints(){
		return cryptographicConstraints;
	}
}
