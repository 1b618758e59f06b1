/*
 * Checks that a signature carries a signing time, passing exactly when the signature reports a
 * non-null one.
 */
package iaik.esi.sva.validation.constraints.signature;

import iaik.ades.AdESSignature;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.esi.sva.validation.constraints.ValidationConstraint;

import java.util.Date;

public class SigningTimePresentConstraint extends ValidationConstraint{

    public SigningTimePresentConstraint(ValidationObject o) {
        super(o, "Signing time presence check");
    }

    @Override
    public boolean validate(ValidationData vd, ValidationReport vr,
            AdESSignature sig) {
        Date st = sig.getSigningTime();
        // A missing signing time is the only failing case; neither the validation data nor the
        // report is read or written here.
        if (st == null)
                return false;
        return true;
    }
  
}
