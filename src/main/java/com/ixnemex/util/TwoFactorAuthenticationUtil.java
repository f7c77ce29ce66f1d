package com.ixnemex.util;

import java.security.SecureRandom;

public final class TwoFactorAuthenticationUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private TwoFactorAuthenticationUtil() {
    }

    // 6-digit one-time password mailed to the user and compared as an int by the two factor authentication test
    public static int generateOTP() {
        return 100000 + RANDOM.nextInt(900000);
    }
}
