package com.obvefen.billing.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class UserInfoTest {

    @Test
    void fromCsvLineFillsMatchingFields() {
        UserInfo ui = UserInfo.fromCsvLine(
                "userId,tenant,firstName,password,roles,loginCount,enabled,notifyIfNewUser,signupDate,unknown,maxAttachmentSize,email",
                "bob,t1,Smith\\, Jr,secret,admin|user\\|x,5,true,true,2026-03-04,zzz,ten,bob@example.org");
        assertEquals("bob", ui.userId);
        assertEquals("t1", ui.tenant);
        assertEquals("Smith, Jr", ui.firstName);
        assertNull(ui.password);
        assertEquals(Arrays.asList("admin", "user|x"), ui.roles);
        assertEquals(5, ui.loginCount);
        assertEquals(Boolean.TRUE, ui.enabled);
        assertTrue(ui.notifyIfNewUser);
        assertEquals(new Date(126, 2, 4), ui.signupDate);
        assertEquals(0, ui.maxAttachmentSize);
        assertEquals("bob@example.org", ui.email);

        assertNull(UserInfo.fromCsvLine(null, "bob").userId);
        assertNull(UserInfo.fromCsvLine("userId", null).userId);

        String text = ui.toString();
        assertTrue(text.startsWith("Id=bob:Tenant=t1:First Name=Smith, Jr:"), text);
        assertFalse(text.contains("secret"));
    }

    @Test
    void passwordExpiry() {
        UserInfo ui = new UserInfo();
        assertFalse(ui.isPasswordExpired());
        ui.passwdExpiresOn = LocalDate.now();
        assertTrue(ui.isPasswordExpired());
        ui.passwdExpiresOn = LocalDate.now().plusDays(1);
        assertFalse(ui.isPasswordExpired());
    }

    @Test
    void passwordResetTokens() {
        UserInfo ui = new UserInfo();
        assertFalse(ui.getPasswordResetToken().isValid(null));
        ui.setNewPasswordResetToken();
        UserInfo.PasswordResetToken token = ui.getPasswordResetToken();
        assertTrue(token.isValid(token.getToken()));
        assertFalse(token.isValid(UUID.randomUUID().toString()));

        long sevenHoursAgo = System.currentTimeMillis() - 7 * 3600 * 1000L;
        ui.activationId = String.format("%016x", sevenHoursAgo) + token.getToken();
        UserInfo.PasswordResetToken old = ui.getPasswordResetToken();
        assertTrue(old.isExpired());
        assertFalse(old.isValid(token.getToken()));
    }
}
