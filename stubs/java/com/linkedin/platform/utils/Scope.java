/* Stand-in for the LinkedIn SDK (a sign-in service that cannot be reached here): the permissions a login asks for. */
package com.linkedin.platform.utils;

import java.util.Arrays;
import java.util.List;

public class Scope {

    public static final String R_BASICPROFILE = "r_basicprofile";

    private final List<String> permissions;

    private Scope(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    public static Scope build(String... permissions) {
        return new Scope(permissions);
    }

    @Override
    public String toString() {
        return String.join(" ", permissions);
    }
}
