package iaik.validation.ades;

/**
 * A validation service: a check that draws on other units and the PKI results rather than on one
 * property of the signature; always present.
 */
public abstract class AdESService extends AdESValidationUnit {

  protected AdESService(String name) {
    super(name);
  }

  public boolean isPresent() {
    // So validate always runs internValidate and never reports "not present".
    return true;
  }
}
