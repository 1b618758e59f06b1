/*
 * Adds no data of its own and only marks itself as a ValidationElement.
 */
package iaik.esi.sva.report;

public class SignatureIdentifierReport implements ValidationElement {
}
