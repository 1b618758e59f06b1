package iaik.esi.sva.report;

/**
 * Marker interface
 *
 */
public interface ValidationElement {

}
