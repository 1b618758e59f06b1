package iaik.security.ec.math.curve;

/**
 * The types of pairings (Galbraith, Paterson, Smart).
 */
public enum PairingTypes {
  /**
   * There is no constant for type 1 pairings.
   */
  TYPE_2, TYPE_3
}
