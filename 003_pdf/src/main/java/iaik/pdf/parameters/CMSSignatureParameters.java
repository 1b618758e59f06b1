/*
 * Abstract CMS layer over SignatureParameters that makes the superclass's add and set calls for
 * content timestamp TSA settings public.
 */
package iaik.pdf.parameters;

public abstract class CMSSignatureParameters extends SignatureParameters {
	
	@Override
	public void addContentTimestampProps(String tsaUrl, String username,
			String password) {
		super.addContentTimestampProps(tsaUrl, username, password);
	}

	public void setContentTimestampProperties(String tsaUrl, String username,
			String password) {
		super.setContentTimestampProps(tsaUrl, username, password);
	}
	
}
