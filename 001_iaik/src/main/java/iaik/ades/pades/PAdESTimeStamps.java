package iaik.ades.pades;

import iaik.ades.cades.CAdESTimeStamps;

/**
 * The time-stamps of a PAdES signature: those of its CAdES signature and the document time-stamps.
 */
public interface PAdESTimeStamps extends CAdESTimeStamps {
}
