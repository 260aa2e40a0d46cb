package com.obvefen.security.signature;

public class PublicKeyUtil extends KeyUtil {
}
