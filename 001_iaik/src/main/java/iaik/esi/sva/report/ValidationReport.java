/*
 * Declares a report class that holds no state and has no methods.
 */
package iaik.esi.sva.report;

public class ValidationReport {
	
}
