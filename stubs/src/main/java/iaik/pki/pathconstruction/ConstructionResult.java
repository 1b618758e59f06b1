// Stand-in for an outside library class (iaik.pki.pathconstruction.ConstructionResult): how many
// certificate paths to a trust anchor were built.
package iaik.pki.pathconstruction;

public class ConstructionResult {

  private final int chainsCount;

  public ConstructionResult(int chainsCount) {
    this.chainsCount = chainsCount;
  }

  public int getChainsCount() {
    return chainsCount;
  }
}
