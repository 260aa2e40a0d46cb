/*
 * Holds a license's terms and turns them into, and back from, an RSA-encrypted, colon-separated
 * text record. generate builds the text with toString, which picks one of three field layouts by
 * licenseVersion, and encrypts its UTF-8 bytes. parse decrypts, splits on ':' and picks the layout
 * from the field count and the '[' and ']' markers, then builds the holder through the string
 * constructor. checkValid tests the date window and the IP list against the current clock and this
 * machine's network addresses, and isValid caches that answer in a transient field.
 */
package com.obvefen.license;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This utility helps manage license strings
 * Generates the license string used by server, processing the string 
 * thru an encryption, and handles parsing license strings for 
 * verification
 */
public class LicenseHolder {

    /**
     * Written as the first and last fields, and parse requires both at the ends; the non-empty
     * last field also keeps String.split from dropping trailing empty fields, such as an empty IP
     * list.
     */
    private static final String PREFIX = "[";
    private static final String SUFFIX = "]";
    public static final String DATE_FORMAT_PATTERN = "MM-dd-yyyy";
   /**
    * generate and parse both use this transformation, so a record can only be parsed with the key
    * that pairs with the one used to generate it.
    */
   static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    
    private String licenseId;
    private String customerId;
    private String customerName;
    private Date startDate;
    private Date endDate;
    private String edition;
    private int maxUsers;
    private int maxNamedUsers;
    private int maxForms;
    private int maxSubmissions;
    private long pingInterval;
    private int maxPings;
    /**
     * A null array means no address restriction in checkValid; entries are matched exactly, or for
     * IPv4 octet by octet with 255-ending octets as wildcards.
     */
    private String[] ipAddresses;
    /**
     * "3" and "4" select the 12- and 15-field layouts in toString; any other value selects the
     * 16-field layout, which also writes this value out.
     */
    private String licenseVersion;
      
    
    /**
     * Null until isValid first runs; being transient, it is not serialized, so a deserialized
     * holder recomputes it.
     */
    private transient Boolean valid;

    /**
     * A new Cipher is returned on each call, so generate and parse never share cipher state.
     */
    public static Cipher getCipher(String transformation) throws NoSuchAlgorithmException,
        NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }
    
    public static byte[] generate(Key key, LicenseHolder l) throws NoSuchAlgorithmException,
        NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher c = getCipher(TRANSFORMATION);
        c.init(Cipher.ENCRYPT_MODE, key);
        
        String s = l.toString();
        
        byte [] lic = null;
        try {
            lic = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
       
        // An RSA cipher encrypts a single block in doFinal, so the whole text must fit one block;
        // toString caps the two older layouts at 117 characters before this point.
        return c.doFinal(lic);
    }
    
    public static LicenseHolder parse(Key key, byte[] license) throws NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NumberFormatException, ParseException, UnsupportedEncodingException {
        return parse(key,license,true);
    }
    /**
     * When check3x is false, 12-field records are accepted even without pinging values; the
     * one-argument overload passes true.
     */
    public static LicenseHolder parse(Key key, byte[] license, boolean check3x) throws NoSuchAlgorithmException, NoSuchPaddingException,
        InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NumberFormatException, ParseException, UnsupportedEncodingException {
        Cipher c = getCipher(TRANSFORMATION);
        c.init(Cipher.DECRYPT_MODE, key);
        String value = new String(c.doFinal(license),"UTF-8");
        // Fields are split on ':', so a value containing ':' changes the field count and the
        // record then matches none of the branches below.
        String[] params = value.split(":");

        // In this layout, field 13 is the license version and field 14 the comma-separated IPs;
        // the order is swapped when passed to the constructor. An empty IP field becomes a null
        // list, which means unrestricted.
        if (params.length == 16 && PREFIX.equals(params[0]) && SUFFIX.equals(params[15])) { // new format
            return new LicenseHolder(params[1], params[2], params[3], params[4], params[5],
                params[6],  params[7], params[8], params[9],
                params[10], params[11], params[12], 
                params[14] != null && params[14].length() > 0 ?  params[14].split(",") : null,
                params[13]);
        // 4.x licenses, no license version field
        } else if (params.length == 15 && PREFIX.equals(params[0]) && SUFFIX.equals(params[14])) {

            // In the 15-field layout the IPs sit at field 13 and there is no version field, so "4"
            // is supplied, which makes toString write this layout again.
            return new LicenseHolder(params[1], params[2], params[3], params[4], params[5],
                params[6],  params[7], params[8], params[9],
                params[10], params[11], params[12], 
                params[13] != null && params[13].length() > 0 ?  params[13].split(",") : null, "4");
        // 3.x licenses         
        } else if (params.length == 12 && PREFIX.equals(params[0]) && SUFFIX.equals(params[11])) {
            // The 12-field layout carries no named users, forms or submissions, so "0" is passed
            // for each; fields 8 and 9 are the ping interval and ping count. The customer-name
            // field is written empty, so the constructor stores null.
            LicenseHolder lh = new LicenseHolder(params[1], params[2], params[3], params[4], params[5],
                params[6],  params[7], "0", "0", "0", params[8], params[9], 
                params[10] != null && params[10].length() > 0 ?  params[10].split(",") : null, "3");
            // Both values must be positive: for example, an interval of "0" with check3x true
            // throws, while the same record with check3x false is returned.
            if (lh.getPingInterval() > 0 && lh.getMaxPings() > 0 ) { 
                return lh;
            } else { // 3.x licenses without pinging are rejected when check3x is set
                if(check3x) {
                    throw new IllegalArgumentException("This version requires an updated license. Please contact Acmeforms for assistance.");
                }else {
                    return lh;
                }
            }
        }
        // Reached for any other field count or when the markers are missing.
        throw new IllegalArgumentException("Corrupt Acmeforms license");
    }
    
    /**
     * Tries the MM-dd-yyyy pattern that the generators write first, and falls back to the default
     * locale's short date style; a string matching neither throws ParseException.
     */
    private static Date parseDate(String date) throws ParseException {
    	try {
    		return new SimpleDateFormat(DATE_FORMAT_PATTERN).parse(date);
    	} catch (ParseException e) {
    		// fall back to the locale's short date format
    		return SimpleDateFormat.getDateInstance(DateFormat.SHORT).parse(date);
    	}
    }

    /**
     * Null numeric strings become 0, but an empty numeric string makes Integer.parseInt throw
     * NumberFormatException; null or empty dates become null, which checkValid treats as
     * open-ended.
     */
    public LicenseHolder(
        String id, String edition, String custId, String custName, String start, String end, String users, 
        String namedUsers, String forms, String submissions, String interval, String pings,  String[] ips, 
        String licenseVersion) throws NumberFormatException, ParseException
    {
        this(
            id, edition, custId, custName, 
            start != null && start.length() > 0 ? parseDate(start) : null, 
             end != null && end.length() > 0 ? parseDate(end) : null, 
            users != null ? Integer.parseInt(users) : 0, 
            namedUsers != null ? Integer.parseInt(namedUsers) : 0, 
            forms != null ? Integer.parseInt(forms) : 0, 
            submissions != null ? Integer.parseInt(submissions) : 0, 
            interval != null ? Long.parseLong(interval) : 0, 
            pings != null ? Integer.parseInt(pings) : 0, 
            ips, licenseVersion);
    }    
    /**
     * Normalises identifiers: an empty edition, customer id or customer name becomes null, and a
     * null or empty id is replaced.
     */
    public LicenseHolder(
        String id, String edition, String custId, String custName, 
        Date start, Date end, int users, 
        int namedUsers, int forms, int submissions, 
        long interval, int pings, 
        String[] ips, String licenseVersion) {
        // A random UUID keeps every holder identified, so records built without an id still get a
        // license id field.
        this.licenseId = (id == null || id.length() == 0) ? UUID.randomUUID().toString() : id;
        // The generators write null as "", and this maps "" back to null, so a value survives a
        // generate and parse round trip unchanged.
        this.customerId = "".equals(custId) ? null : custId;
        this.customerName = "".equals(custName) ? null :custName;
        this.startDate = start;
        this.endDate = end;
        this.maxUsers = users;
        this.maxNamedUsers = namedUsers;
        this.maxForms = forms;
        this.maxSubmissions = submissions;
        this.pingInterval = interval;
        this.maxPings = pings;
        this.ipAddresses = ips;
        this.edition = "".equals(edition) ? null :edition;
        this.licenseVersion = licenseVersion;
        checkValid();
    }
    
    public boolean isValid() {
        return isValid(false);
    }

    /**
     * The first call computes and stores the result; later calls reuse it unless forceValidate is
     * true, which is needed once the clock has moved past endDate or the network addresses have
     * changed.
     */
    public boolean isValid(boolean forceValidate) {
        if (valid == null || forceValidate) {
            valid = checkValid();
        }
        return valid;
    }
    
    public String getLicenseId() {
        return licenseId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getMaxUsers() {
        return maxUsers;
    }
    
    public long getPingInterval() {
        return pingInterval;
    }

    public int getMaxPings() {
        return maxPings;
    }

    public String [] getIpAddresses() {
        return ipAddresses;
    }

    public String getEdition() {
        return edition;
    }

    @Override
    public String toString() {
        // Joins the IPs with commas, the separator parse splits on; a null list gives "", which
        // parse turns back into null.
        String ips = "";
        if (ipAddresses != null)
            for (int i = 0; i < ipAddresses.length; i++) {
                if (i > 0) ips += ",";
                ips += ipAddresses[i];
            }

        String s = null;
        // For example, licenseVersion "3" produces the 12-field text and throws
        // IllegalArgumentException if it exceeds 117 characters, before any encryption is
        // attempted.
        if ("3".equals(licenseVersion)) {
            s = genString3_x(ips);
            if(s.length() > 117) {
                throw new IllegalArgumentException("Cannot generate license. Too long: "+s.length());
            }
        } 
        else if ("4".equals(licenseVersion)) {
            s =  genString4_x(ips);
            if(s.length() > 117) {
                throw new IllegalArgumentException("Cannot generate license. Too long: "+s.length());
            }
        }
        else {
            // Covers every other value, null included; the version itself is written into field
            // 13.
            s =  genString(ips);
        }
        return s;    
    }
    
    /**
     * The field order matches the first parse branch: limits in fields 7 to 12, version in 13, IPs
     * in 14.
     */
    private String genString(String ips) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
        String s = 
            MessageFormat.format("{0}:{1}:{2}:{3}:{4}:{5}:{6}:{7}:{8}:{9}:{10}:{11}:{12}:{13}:{14}:{15}", 
                PREFIX, 
                licenseId != null ? licenseId : "",
                edition != null ? edition : "",
                customerId != null ? customerId : "",
                customerName != null ? customerName : "",
                startDate != null ? dateFormat.format(startDate) : "",
                endDate != null ? dateFormat.format(endDate) : "",
                String.valueOf(maxUsers),
                String.valueOf(maxNamedUsers),
                String.valueOf(maxForms),
                String.valueOf(maxSubmissions), 
                String.valueOf(pingInterval), 
                String.valueOf(maxPings), 
                licenseVersion,
                ips,
                SUFFIX
                );
        return s;
    }
    
    private String genString4_x(String ips) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
        String s = 
            MessageFormat.format("{0}:{1}:{2}:{3}:{4}:{5}:{6}:{7}:{8}:{9}:{10}:{11}:{12}:{13}:{14}", 
                PREFIX, 
                licenseId != null ? licenseId : "",
                edition != null ? edition : "",
                customerId != null ? customerId : "",
                customerName != null ? customerName : "",
                startDate != null ? dateFormat.format(startDate) : "",
                endDate != null ? dateFormat.format(endDate) : "",
                String.valueOf(maxUsers),
                String.valueOf(maxNamedUsers),
                String.valueOf(maxForms),
                String.valueOf(maxSubmissions), 
                String.valueOf(pingInterval), 
                String.valueOf(maxPings), 
                ips,
                SUFFIX
                );
        return s;
    }
    /**
     * The customer name is always written empty, and named users, forms and submissions are left
     * out, so after parse they come back as null and 0.
     */
    private String genString3_x(String ips) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
        String s = 
            MessageFormat.format("{0}:{1}:{2}:{3}:{4}:{5}:{6}:{7}:{8}:{9}:{10}:{11}", 
                PREFIX, 
                licenseId != null ? licenseId : "",
                edition != null ? edition : "",
                customerId != null ? customerId : "",
                "",
                startDate != null ? dateFormat.format(startDate) : "",
                endDate != null ? dateFormat.format(endDate) : "",
                String.valueOf(maxUsers),
                String.valueOf(pingInterval), 
                String.valueOf(maxPings), 
                ips,
                SUFFIX
                );
        return s;
    }

    /*
     * Builds a human readable description of the license
     */
    public String toHumanReadableString() {
        String ips = "";
        if (ipAddresses != null)
            for (int i = 0; i < ipAddresses.length; i++) {
                if (i > 0) ips += ",";
                ips += ipAddresses[i];
            }
        
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);
        // Placeholders start at {1}, so PREFIX at index 0 and the trailing arguments past {14} do
        // not appear in the text. The edition and version lines are produced by LicenseConstants
        // from the edition code.
        return
            MessageFormat.format("License Id: {1}\nEdition: {2}\nVersion: {3}\nCustomer Id: {4}\nCustomer Name: {5}\nStart Date: {6}\nEnd Date: {7}\nMax Concurrent Users: {8}\nMax Named Users: {9}\nMax Forms: {10}\nMax Submissions: {11}\nPing Interval: {12}\nMax Pings: {13}\nLicense Version: {14}", 
                PREFIX, 
                licenseId != null ? licenseId : "",
                edition != null ? LicenseConstants.getEditionString(edition) : "",
                edition != null ? (LicenseConstants.getVersion(edition) + " version") : "",
                customerId != null ? customerId : "",
                customerName != null ? customerName : "",
                startDate != null ? dateFormat.format(startDate) : "",
                endDate != null ? dateFormat.format(endDate) : "",
                String.valueOf(maxUsers),
                String.valueOf(maxNamedUsers),
                String.valueOf(maxForms),
                String.valueOf(maxSubmissions),
                String.valueOf(pingInterval), 
                String.valueOf(maxPings),
                licenseVersion,
                ips,
                SUFFIX
                );        
    }    
    
    
    /**
     * Checks the dates first, then requires at least one local interface address to match an IP
     * entry. A SocketException from enumerating the interfaces surfaces unchecked.
     */
    public boolean checkValid()
    {
        try {
            Date now = new Date();  
            // Both bounds are exclusive: a start equal to now, or an end equal to now, makes the
            // license invalid.
            boolean valid = (startDate == null || startDate.before(now)) && (endDate == null || endDate.after(now));
            if (!valid) return false;
            // Only a null list skips the address check; a non-null empty array matches nothing and
            // yields false.
            if (ipAddresses == null) {
                return true;
            } 
            // for each network interface
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
           
           while (niEnum.hasMoreElements()) {
                NetworkInterface ni = niEnum.nextElement();
                // for each address the network interface is bound
                Enumeration<InetAddress> addrEnum = ni.getInetAddresses();
                while (addrEnum.hasMoreElements()) {
                    InetAddress ia = addrEnum.nextElement();
                    String hostAddress = ia.getHostAddress();
                    // check if IP matches one of the ip in the list
                    for (int i = 0; i < ipAddresses.length; i++) {
                        // Empty or null entries are skipped rather than treated as matching
                        // anything.
                        if (ipAddresses[i] == null || ipAddresses[i].length() == 0) {
                            continue;
                        }
                        if (ipAddresses[i].equals(hostAddress)) {
                            return true;
                        }
                        if (ia instanceof Inet4Address) {
                            // check for 255 (the . can make it match any value) so 192.168.0.225 would be met by 192.168.255.255
                            
                            String ip[] = (ipAddresses[i]).split("\\.");
                            String addr[] = hostAddress.split("\\.");
                            // The octet counts must agree, so a partial entry like "10.0" never
                            // matches a four-octet address.
                            if (ip.length == addr.length) {
                                boolean match = true;
                                for (int j = 0; j < addr.length; j++) {
                                    if (addr[j].equals(ip[j])) {
                                        continue;
                                    }
                                    // The test is a suffix check on the rule's octet text, not a
                                    // numeric comparison.
                                    if (!ip[j].endsWith("255")) { // 255 matches everything in each octet 
                                        match = false;
                                        break;
                                    }
                                }
                                if (match) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
        // Reached when the dates are valid but no interface address matched any entry.
        return false;
    }

	/**
	 * @return the maxNamedUsers
	 */
	public int getMaxNamedUsers() {
		return maxNamedUsers;
	}

	/**
	 * @param maxNamedUsers the maxNamedUsers to set
	 */
	public void setMaxNamedUsers(int maxNamedUsers) {
		// checkValid does not read this field, so changing it leaves the cached validity correct.
		this.maxNamedUsers = maxNamedUsers;
	}

	public int getMaxForms() {
		return maxForms;
	}

	public void setMaxForms(int maxForms) {
		this.maxForms = maxForms;
	}

	public int getMaxSubmissions() {
		return maxSubmissions;
	}

	public void setMaxSubmissions(int maxSubmissions) {
		this.maxSubmissions = maxSubmissions;
	}

	/**
	 * @return the licenseVersion
	 */
	public String getLicenseVersion() {
		return licenseVersion;
	}

	/**
	 * @param licenseVersion the licenseVersion to set
	 */
	public void setLicenseVersion(String licenseVersion) {
		// Changes which layout toString, and therefore generate, produces next; the validity cache
		// is unaffected.
		this.licenseVersion = licenseVersion;
	}
}
