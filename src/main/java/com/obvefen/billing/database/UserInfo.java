/*
 * Holds one signup user's profile as public fields and adds three behaviours: building an instance
 * from CSV by reflection, checking password expiry, and issuing or reading password reset tokens.
 * fromCsvLine matches each header name to a public field of the same name, then converts each row
 * cell according to that field's type. The password field is never filled from CSV. A reset token
 * is stored in activationId as 16 hex digits of its creation time followed by a random UUID, and
 * getPasswordResetToken splits it back apart.
 */
package com.obvefen.billing.database;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Signup user fields
 *
 */
public class UserInfo implements Serializable  {
    private static final long serialVersionUID = 1L;
    private final static Logger LOGGER = LoggerFactory.getLogger("com.obvefen.billing.database.UserInfo");

    /**
     * These three constants are the allowed values of taskNotification.
     */
    public final static String NOTIFICATION_OFF="OFF";
    public final static String NOTIFICATION_NOW="NOW";
    public final static String NOTIFICATION_DAILY="DAILY";

    public int id;
    public String tenant;
    public String userId;
    public String firstName;
    public String lastName;
    public String password;
   	public Short passwdStrength;
   	public LocalDate passwdExpiresOn;
    public String email;
    public String name; //displayname
    public String activationId;
    public String optId;
    public Boolean enabled;
    public int maxAttachmentSize;
    public String taskNotification; //OFF, NOW, DAILY,
    public int loginCount;
    public Date lastLoginDate;
    public Date signupDate;
    public String reportsTo;

    public List<String> roles;

    public String transaction;

    public boolean notifyIfNewUser;

        
    /**
     * Leaves every field at its default; fromCsvLine starts from this.
     */
    public UserInfo(){}
    /**
     * Stores each argument as given, with displayName going into name; id, passwdStrength,
     * passwdExpiresOn, transaction and notifyIfNewUser are left at their defaults.
     */
    public UserInfo(String tenant, String userId, String firstName,
					String lastName, String password, String email,
					String displayName, String activationId, String optId,
					Boolean enabled, int maxAttachmentSize,
					String taskNotification, int loginCount,
					Date lastLoginDate, Date signupDate, String reportsTo,
					List<String> roles) {
		super();
		this.tenant = tenant;
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.password = password;
		this.email = email;
		this.name = displayName;
		this.activationId = activationId;
		this.optId = optId;
		this.enabled = enabled;
		this.maxAttachmentSize = maxAttachmentSize;
		this.taskNotification = taskNotification;
		this.loginCount = loginCount;
		this.lastLoginDate = lastLoginDate;
		this.signupDate = signupDate;
		this.reportsTo = reportsTo;
		this.roles = roles;
	}
    
	@Override
	public String toString() {
		// MessageFormat formats numbers and dates by locale, so a maxAttachmentSize of 1500 prints
		// as 1,500 in an English locale. The Id label shows userId, and the int id is not printed.
		return MessageFormat.format("Id={0}:" +
                "Tenant={1}:First Name={2}:Last Name={3}\n" +
                "Email={4}:Name={5},Activation Id={6}:Opt Id={7}\n" +
                "enabled={8}:maxAttachmentSize={9}:taskNotification={10}\n" +
                "loginCount={11}:lastLoginDate={12}:signupDate={13}:reportsTo:{14}",
        userId, tenant, firstName, lastName, 
		email, name, activationId, optId,
		enabled, maxAttachmentSize, taskNotification,
		loginCount, lastLoginDate, signupDate, reportsTo);
	}

    /**
     * Header names and row cells are paired by position. A cell that fails to convert is logged
     * and skipped, leaving its field at the default, so bad cells do not stop the parse. Example:
     * the header "userId,enabled,roles" with the row "jo,true,a|b" gives userId "jo", enabled TRUE
     * and roles [a, b].
     */
    public static UserInfo fromCsvLine(String columnHeadings, String row){
        // Negative lookbehind: splits on a comma only when the character before it is not a
        // backslash.
        final String commaDelim = "(?<!\\\\)(,)";
        final String barDelim="(?<!\\\\)(\\|)";
        UserInfo ui = new UserInfo();
        if(columnHeadings==null)
            return ui;

        Class<UserInfo> uiClass = UserInfo.class;
        List<Field> fieldOrder = new ArrayList<>( );
        // The header is split on every comma, so header names cannot contain escaped commas.
        String[] fields = columnHeadings.split(",");
        for(String nextField : fields){
            try{
                // Lookup finds public fields only; the null entry in the catch below keeps
                // positions lined up with the row cells.
                fieldOrder.add(uiClass.getField(nextField));
            }catch(NoSuchFieldException nsfe){
                //column heading without a matching UserInfo field
                fieldOrder.add(null);
            }catch(Exception e){
                LOGGER.warn("Exception parsing UserInfo from CSV.  Field is: "+nextField, e);
                fieldOrder.add(null);
            }
        }

        if(row==null)
            return ui; //only column headings
        int i=0;
        // String.split drops trailing empty strings, so empty cells at the end of a row never
        // arrive and their fields keep their defaults.
        String[] csvFields = row.split(commaDelim);
        for(String nextCsvField : csvFields){
            // Unescaping happens after the split, because doing it first would let escaped commas
            // split the cell.
            nextCsvField=nextCsvField.replace("\\,", ",");
            try{
                // Throws IndexOutOfBoundsException when the row has more cells than the header;
                // the catch below ignores those extra cells.
                Field field = fieldOrder.get(i);
                if(field==null){
                    //column has no matching field; skip it
                }else {
                    try {
                         // The type name is compared as text; primitive types report bare names
                         // such as "int" and "boolean".
                         String fieldClassName =  field.getType().getName();
                        if("password".equals(field.getName())){
                            //password is never read from CSV
                        }else if (fieldClassName.equals(String.class.getName())) {
                            field.set(ui, nextCsvField);
                        }else if (fieldClassName.equals(Integer.class.getName()) || fieldClassName.equals("int")){
                            // Empty or non-numeric text throws NumberFormatException, which the
                            // generic catch handles, so the field is left unchanged.
                            field.setInt(ui, Integer.parseInt(nextCsvField));
                        }else if (fieldClassName.equals("boolean")){
                            // Boolean.valueOf gives true only for "true" in any case; anything
                            // else, including an empty cell, gives false.
                            field.setBoolean(ui, Boolean.valueOf(nextCsvField));
                        }else if (fieldClassName.equals(Boolean.class.getName())){
                            field.set(ui, Boolean.valueOf(nextCsvField));
                        }else if (fieldClassName.equals(Date.class.getName())) { //yyyy-MM-dd
                            // A new formatter is made per cell, so no formatter is shared between
                            // threads; parse failures fall to the generic catch.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            field.set(ui, df.parse(nextCsvField));
                        }else if (fieldClassName.equals(List.class.getName())){
                            // A list cell uses bars as separators, and a backslash-escaped bar
                            // stays literal: "admin|a\|b" gives [admin, a|b].
                            String[] bsvFields = nextCsvField.split(barDelim);
                            for(int j=0; j<bsvFields.length; j++){
                                bsvFields[j] = bsvFields[j].replace("\\|", "|");
                            }
                            // Arrays.asList returns a fixed-size list, so adding to roles later
                            // throws UnsupportedOperationException.
                            field.set(ui, Arrays.asList(bsvFields));
                        }else {
                            // Fields of other types, such as the Short passwdStrength and the
                            // LocalDate passwdExpiresOn, are logged and left at their defaults.
                            LOGGER.warn("Unsupported field parsing UserInfo from CSV.  Field type is: {}", fieldClassName);
                        }
                    }catch(IllegalAccessException e ){
                        LOGGER.warn("IllegalAccessException parsing UserInfo from CSV.  Field: "+field, e);
                    }catch(Exception e ){
                        LOGGER.warn("Exception parsing UserInfo from CSV.  Field: "+field, e);
                    }                        
                }
            }catch(IndexOutOfBoundsException e){
                LOGGER.debug("IndexOutOfBoundsException parsing UserInfo from CSV.  Row has too many fields.", e);
            }
            // Advances even for skipped or failed cells, so cell positions stay in step with the
            // header.
            i++; //next pass through the loop is the next field
        }
        return ui;
    }

    public boolean isPasswordExpired(){
       	// Counts as expired on the expiry day itself and after; a null expiry never expires.
       	return (passwdExpiresOn == null ) ? false : ! passwdExpiresOn.isAfter(java.time.LocalDate.now());
    }

    public static PasswordResetToken generatePasswordResetToken(){
        return new PasswordResetToken();
    }
    /**
     * Overwrites activationId, so any earlier reset token stored there no longer matches.
     */
    public void setNewPasswordResetToken(){
        activationId = new PasswordResetToken().value();
    }
    /**
     * Rebuilds the token from activationId on each call. A null activationId gives timestamp 0 and
     * a null token, which counts as expired.
     */
    public PasswordResetToken getPasswordResetToken(){
        return new PasswordResetToken(activationId);
    }

    public static class PasswordResetToken{
        private static long RESET_TOKEN_VALIDITY = 21600000L; // 6 hours
        private long timestamp;
        private String token;
        public PasswordResetToken(){
            // The creation time in epoch milliseconds marks the start of the validity window.
            timestamp=System.currentTimeMillis();
            token=UUID.randomUUID().toString();
        }
        public PasswordResetToken(String activationId){
            if(activationId==null) return;
            // This is checked only when assertions are enabled; otherwise a shorter string fails
            // in substring or parseLong.
            assert activationId.length()>16; //timestamp takes 16 char
            // The first 16 characters are read as hex; the remainder is the UUID text.
            timestamp= Long.parseLong(activationId.substring(0,16),16);
            token= activationId.substring(16);
        }
        public String getToken(){return token;}
        public String value(){
            // Example: a timestamp of 255 is hex "ff", padded to "00000000000000ff", and the
            // 36-character UUID follows, making 52 characters in all.
            return padLeft(Long.toHexString(timestamp),'0',16)+token;
        }
        public boolean isExpired(){
            // The comparison is strict, so a token exactly RESET_TOKEN_VALIDITY milliseconds old
            // is still valid.
            return System.currentTimeMillis() - timestamp > RESET_TOKEN_VALIDITY;
        }
        public boolean isValid(String token){
            // Objects.equals lets a null candidate match only a null stored token, and expiry is
            // checked first.
            return !isExpired() && Objects.equals(token, this.token);
        }

        /**
         * Left-pads s to length n; a long's hex string has at most 16 digits, so n minus the
         * length is never negative here.
         */
        private String padLeft(String s, Character padding, int n){
            char[] paddingChars = new char[n - s.length()];
            Arrays.fill(paddingChars, padding);
            return new String(paddingChars)+s;
        }

    }
}
