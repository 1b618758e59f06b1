package iaik.validation.ades;

/**
 * A property of a signature (e.g. a signed or unsigned attribute) validated as a unit; it is
 * present if it can be loaded from the signature.
 */
public abstract class AdESProperty extends AdESValidationUnit {

  private Boolean loaded_;

  protected AdESProperty(String name) {
    super(name);
  }

  /**
   * Loads the property from the signature.
   *
   * @return whether it is present
   */
  protected abstract boolean internLoad();

  public boolean isPresent() {
    // Loads on the first question only; later calls reuse the answer, even when it is false.
    if (loaded_ == null) {
      loaded_ = internLoad();
    }
    return loaded_;
  }
}
