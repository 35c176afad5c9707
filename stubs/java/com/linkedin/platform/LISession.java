/* Stand-in for the LinkedIn SDK (a sign-in service that cannot be reached here): a signed-in account. */
package com.linkedin.platform;

public class LISession {

    private final String accountName;
    private final String accessToken;

    LISession(String accountName, String accessToken) {
        this.accountName = accountName;
        this.accessToken = accessToken;
    }

    String getAccountName() {
        return accountName;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
