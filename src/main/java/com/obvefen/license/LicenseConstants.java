/*
 * Holds the license codes and the helpers that translate between them: string codes for product
 * version, edition, plan and status, and an integer bit mask in which the version sits in bits 0
 * to 2 and the edition in bits 8 to 11. addVersion and addEdition OR a version or edition code
 * into that mask. The edition tests, getVersion and getEditionString read the mask back, and the
 * edition tests also accept the string code itself. Every method is static and keeps no state, so
 * calls may come in any order.
 */
package com.obvefen.license;

public class LicenseConstants {
    /*
     * Version of the released product
     */
    public static final int SAAS_BIT=(int)Math.pow(2, 0); //1=SaaS
    /**
     * Math.pow returns an exact power of two as a double, so the casts give 1, 2 and 4 for the
     * three version bits (SAAS_BIT above, this one and CONFLUENCE_BIT), all below the edition bits
     * so one int can carry both.
     */
    public static final int DOWNLOAD_BIT=(int)Math.pow(2, 1); //2=Download
    public static final int CONFLUENCE_BIT=(int)Math.pow(2, 2); //4=Confluence 
    /*
     * Edition of the released product
     */
    public static final int STD_BIT=(int)Math.pow(2, 8); //256=Standard Edition
    /**
     * Edition bits run from 2^8 to 2^11 (256 to 2048), leaving bits 3 to 7 unused between the two
     * groups.
     */
    public static final int XML_BIT=(int)Math.pow(2, 9); //512=Professional Edition
    public static final int FLOWS_BIT=(int)Math.pow(2, 10); //1024=Flows Edition
    public static final int INSIGHTS_BIT=(int)Math.pow(2, 11); //2048=Insights Edition

    /**
     * These codes are matched with exact, case-sensitive equals in the edition tests and
     * addEdition, so "std" is not recognised.
     */
    public static final String STANDARD_EDITION = "STD"; //STD=Standard Edition
    public static final String PROFESSIONAL_EDITION = "XML"; //XML=Professional Edition
    public static final String FLOWS_EDITION = "FLOWS"; 
    public static final String SAAS_VERSION = "SAAS"; //SAAS=SaaS Version
    public static final String DOWNLOAD_VERSION = "DL"; //DL=Download Version
    public static final String CONFLUENCE_VERSION = "CF"; //CF=Confluence Version
    public static final String CONFLUENCE_PLUGIN_VERSION = "CP";
    public static final String GOOGLE_APPS_VERSION = "GA";
    public static final String DB_CONNECTOR_VERSION = "DB";
    public static final String CLIENT_API_VERSION = "API"; 

    public static final int V_3_X=3;
    public static final int V_4_X=4;
    public static final int V_5_X=5;
    public static final int V_7_X=7;
    public static final int V_9_X=9;

    public static final String V_3_X_S="3";
    public static final String V_4_X_S="4";
    public static final String V_5_X_S="5";
    public static final String V_7_X_S="7";
    public static final String V_9_X_S="9";

    /**
     * Only an exact string match succeeds: "7" gives 7, while " 7", "6", "3.0" or null throw
     * IllegalArgumentException.
     */
    public static int getLicenseVersion(String licenseVersion ) {
      if(V_3_X_S.equals(licenseVersion) ) {
          return V_3_X;
      }
      else if(V_4_X_S.equals(licenseVersion) ) {
          return V_4_X;
      }
      else if(V_5_X_S.equals(licenseVersion) ) {
          return V_5_X;
      }

      else if(V_7_X_S.equals(licenseVersion) ) {
          return V_7_X;
      }

      else if(V_9_X_S.equals(licenseVersion) ) {
          return V_9_X;
      }

      throw new IllegalArgumentException("Unrecognized license version: " + licenseVersion);
    }
    
    /**
     * Plain labels; no method in this class reads them.
     */
    public static final String TRIAL_PLAN = "Trial";
    public static final String FREE_PLAN = "Free";
    public static final String PERSONAL_PLAN = "Personal";
    public static final String DEPARTMENT_PLAN = "Department";
    public static final String CORPORATE_PLAN = "Corporate";
    public static final String ENTERPRISE_PLAN = "Enterprise";
    public static final String CUSTOM_PLAN = "Custom";
    public static final String ANNUAL_PLAN = "Annual";
    
    public static final String LICENSE_VALID = "Valid";
    public static final String LICENSE_INVALID = "Invalid";
    
    public static final String FLOWS_EDITION_PARAM="e_flows_edition";
    
    /**
     * Parses the numeric mask and reports only CF or DL: "4" or "6" give CF because bit 4 is set,
     * "2" gives DL, and non-numeric input such as "SAAS" or null falls through the swallowed
     * NumberFormatException to DL.
     */
    public static String getVersion(String version) {
    	try {
    	int bits=Integer.parseInt(version);
        if((bits & LicenseConstants.CONFLUENCE_BIT) <= 0) {
        	return DOWNLOAD_VERSION;
        }
        return CONFLUENCE_VERSION;
    	} catch (NumberFormatException e) {
    	}
    	return DOWNLOAD_VERSION; 
    }
    
    /**
     * Flows is tested before XML because addEdition sets XML_BIT along with FLOWS_BIT, so a mask
     * such as 1536 (512+1024) passes both tests and must report Flows; anything passing neither,
     * including null, is shown as Standard Edition.
     */
    public static String getEditionString(String edition) {
    	if (isFlowsEdition(edition)) {
    		return "Professional Edition (with Flows)";
    	}
    	if (isXMLEdition(edition)) {
    		return "Professional Edition (no Flows)";
    	}
    	return "Standard Edition"; 
    }
    
    /**
     * True for the code "STD" or a decimal mask with bit 256 set, e.g. "260" (256+4); other text
     * or null throws NumberFormatException inside parseInt and yields false.
     */
    public static boolean isStandardEdition(String edition) {
    	if(STANDARD_EDITION.equals(edition)) return true;
    	try {
    		int bits=Integer.parseInt(edition);
          if((bits & LicenseConstants.STD_BIT) > 0) {
          	return true;
          }
        } catch (NumberFormatException e) {
        }
        return false; 
    }
    
    /**
     * Same pattern with "XML" or bit 512; the string "FLOWS" is false here, since only a numeric
     * mask can carry the XML bit alongside Flows.
     */
    public static boolean isXMLEdition(String edition) {
    	if(PROFESSIONAL_EDITION.equals(edition)) return true;
    	try {
    		int bits=Integer.parseInt(edition);
          if((bits & LicenseConstants.XML_BIT) > 0) {
          	return true;
          }
        } catch (NumberFormatException e) {
        }
        return false; 
    }
    
    /**
     * "FLOWS" or any mask with bit 1024 set, e.g. "1540", is true.
     */
    public static boolean isFlowsEdition(String edition) {
    	if(FLOWS_EDITION.equals(edition)) return true;
    	try {
          int bits=Integer.parseInt(edition);
          if((bits & LicenseConstants.FLOWS_BIT) > 0) {
          	return true;
          }
        } catch (NumberFormatException e) {
        }
        return false; 
    }
    
    /**
     * ORs in exactly one version bit, e.g. addVersion(0, "CF") = 4; unmatched codes such as "GA",
     * "API" or null return the mask unchanged.
     */
    public static int addVersion(int editionVersion, String version) {
    	if (SAAS_VERSION.equals(version)) editionVersion |= LicenseConstants.SAAS_BIT;
    	else if (DOWNLOAD_VERSION.equals(version)) editionVersion |= LicenseConstants.DOWNLOAD_BIT;
    	else if (CONFLUENCE_VERSION.equals(version)) editionVersion |= LicenseConstants.CONFLUENCE_BIT;
    	return editionVersion;
    }
    
    /**
     * FLOWS sets both XML_BIT and FLOWS_BIT, so addEdition(4, "FLOWS") = 4|512|1024 = 1540. Any
     * other string is read as a decimal mask from which only the STD, XML and FLOWS bits are
     * copied, so "2560" adds only 512. Unparseable text or null throws inside the try, the trace
     * is printed and the mask comes back unchanged.
     */
    public static int addEdition(int editionVersion, String edition) {
    	try {
    	if (STANDARD_EDITION.equals(edition)) editionVersion |= LicenseConstants.STD_BIT; 
    	else if (PROFESSIONAL_EDITION.equals(edition)) editionVersion |= LicenseConstants.XML_BIT;
    	else if (FLOWS_EDITION.equals(edition)) {
    		editionVersion |= LicenseConstants.XML_BIT;
    		editionVersion |= LicenseConstants.FLOWS_BIT;
    	}
    	else {
    		// numeric edition: copy over the edition bits it carries
    		int i = Integer.parseInt(edition);
    		if ((i & STD_BIT) > 0) editionVersion |= STD_BIT;
    		if ((i & XML_BIT) > 0) editionVersion |= XML_BIT;
    		if ((i & FLOWS_BIT) > 0) editionVersion |= FLOWS_BIT;
    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return editionVersion;
    }
}
