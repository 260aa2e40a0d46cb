package com.obvefen.email;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EmailUtilTest {

    @Test
    void versionMessages() {
        assertEquals(" Live Forms In-house. Tomcat bundle", EmailUtil.getVersionMsg("DL", true));
        assertEquals(" Live Forms In-house. acme war", EmailUtil.getVersionMsg("DL", false));
        assertEquals(" Live Forms for Confluence. acme war", EmailUtil.getVersionMsg("CF", false));
        assertEquals(" the Plugin for Confluence.", EmailUtil.getVersionMsg("CP", true));
        assertEquals(" the Database Connector.", EmailUtil.getVersionMsg("DB", true));
        assertEquals(" the Client API.", EmailUtil.getVersionMsg("API", false));
        assertEquals(" the Connector for Google Apps.", EmailUtil.getVersionMsg("GA", true));
    }
}
