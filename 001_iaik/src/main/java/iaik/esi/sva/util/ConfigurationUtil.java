/*
 * Parses configuration strings into maps and arrays that validation uses. The strings are tuples
 * in braces, with fields split by commas and tuples split by semicolons. Tuples of the wrong size
 * and names or dates that cannot be parsed are dropped silently, and a null input gives an empty
 * result. Key usage flags are read from the library configuration once and cached for all later
 * calls.
 */
package iaik.esi.sva.util;

import iaik.esi.sva.ConfigurationAdapter;
import iaik.esi.sva.SVAConstants;
import iaik.x509.extensions.KeyUsage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationUtil {

	/**
	 * Cached result of getKeyUsage: null means not yet computed, and an empty array means nothing
	 * is configured.
	 */
	private static boolean[] keyUsage = null;

	/**
	 * 
	 * @param mappings
	 *        Format: {TRY_LATER,INDETERMINE};{UNCHECKED,INDETERMINE}
	 */
    public static void parseSubMainIndicationMapping(Map<SVAConstants.SubStatus, SVAConstants.Status> subMainMapping, String mappings){
    	if (mappings == null)
    		return;
    	
    	String[] mappingPairs = mappings.split(";");
    	for (String entry: mappingPairs) {
    		// Braces are removed, not matched, so "{UNCHECKED,INDETERMINE}" and
    		// "UNCHECKED,INDETERMINE" both split into the same two fields.
    		String[] pair = entry.replace("{", "").replace("}", "").split(",");
    		if (pair.length == 2) {
    			try {
    				// valueOf is case-sensitive, and a later pair for the same sub status
    				// overwrites an earlier one in the caller's map.
    				subMainMapping.put(SVAConstants.SubStatus.valueOf(pair[0].trim()), SVAConstants.Status.valueOf(pair[1].trim()));
    			} catch (IllegalArgumentException ex) {
    				// Ignore invalid values
    			}
    		}
    	}
    }
	
    /**
     * Extracts the algorithm and the time until a algorithm is allowed to be used in the form: 
     * @param algs
     * Format: {SHA1,2013-05-01 12:00};{SHA256,2015-1-01 12:00};{DSA,2016-01-01}
     */
	public static Map<String, Date> parseForbiddenHashAlgs(String algs){
		Map<String, Date> mapping = new HashMap<String, Date>();
		
		if (algs == null)
			return mapping;

		// New formats are built on each call, so no SimpleDateFormat state is shared between
		// calls; the full pattern is tried first and the date-only pattern second.
		DateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    	DateFormat shortDate = new SimpleDateFormat("yyyy-MM-dd");
		String[] algPairs = algs.split(";");
		
		for (String entry: algPairs) {
			String[] algTime = entry.replace("{", "").replace("}", "").split(",");
			if(algTime.length == 2){
				try{
					// A value with no time, such as "2016-01-01", fails the full pattern and is
					// then parsed by the date-only pattern; a repeated algorithm name keeps the
					// last date.
					mapping.put(algTime[0].trim(), fullDate.parse(algTime[1].trim()));
				} catch (ParseException ex) {
					try{
						mapping.put(algTime[0].trim(), shortDate.parse(algTime[1].trim()));						
					}catch(ParseException ex2){
						// Ignore invalid values
					}
				}
			}
		}
		return mapping;
	}
    
    /**
     * Extracts the algorithm, the minimum key length and the inception date of that restriction in the form: 
     * @param keyLength
     * Format: {RSA,1024,2013-05-01 12:00};{RSA,2048,2016-1-01 12:00};{DSA,1024,2016-01-01}
     */
	public static Map<String, KeyLengthMetadata> parseMinKeyLength(String keyLength){
		Map<String, KeyLengthMetadata> mapping = new HashMap<String, KeyLengthMetadata>();
		
		if (keyLength == null)
			return mapping;

		DateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    	DateFormat shortDate = new SimpleDateFormat("yyyy-MM-dd");
		String[] mappingPairs = keyLength.split(";");
		
		for (String entry: mappingPairs) {
			String[] algTime = entry.replace("{", "").replace("}", "").split(",");
			// Keyed by algorithm name, so in the documented example the later RSA entry (2048)
			// replaces the earlier one (1024).
			if(algTime.length == 3){
				try{
					Date inceptionDate = fullDate.parse(algTime[2].trim());
					mapping.put(algTime[0].trim(), new KeyLengthMetadata(Integer.parseInt(algTime[1].trim()), inceptionDate));
				} catch (Exception ex) {
					try{
						Date inceptionDate = shortDate.parse(algTime[2].trim());
						mapping.put(algTime[0].trim(), new KeyLengthMetadata(Integer.parseInt(algTime[1].trim()), inceptionDate));						
					}catch(ParseException ex2){
						// Ignore invalid values
					}
				}
			}
		}
		
		return mapping;
	}

	public static boolean[] getKeyUsage() {
		// The configuration is read only on the first call; later changes to it are not picked up.
		if(keyUsage == null){
			String string = ConfigurationAdapter.instance().getLibraryString("keyusage");
			String mapping = string != null ? string.replace("{", "").replace("}", "") : null;
			if (mapping != null && !mapping.isEmpty()){
				KeyUsage parsedKeyUsage = new KeyUsage();
				// One slot for each bit position from 0 to 8; ids outside that range and values
				// that are not numbers are skipped.
				int[] usageArray = new int[9];
				for(String usage : mapping.split(",")){
					try{
						int usageId = Integer.parseInt(usage.trim());
						if(usageId >= 0 && usageId <= 8)
							usageArray[usageId] = 1;
					}catch(NumberFormatException e){
					}					
				}
				int usageInt = 0;
				for (int i = 0; i < usageArray.length; i++) {
					// Packs the slots so that id i sets bit i: "{0,2}" gives 1 + 4 = 5.
					usageInt += usageArray[i] << i;
				}
				parsedKeyUsage.set(usageInt);	
				keyUsage = parsedKeyUsage.getBooleanArray();
			}else{
				// A missing or empty setting caches an empty array, which also stops the
				// configuration from being read again.
				keyUsage = new boolean[]{};
			}
		}
		return keyUsage;
	}
}
