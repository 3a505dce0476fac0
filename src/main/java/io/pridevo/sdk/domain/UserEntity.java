/*
 * Wraps the Parse user with normalized getters: username and full name are trimmed, email is
 * trimmed and lower-cased, and absent values read as "". A user with a "company" pointer is a
 * company user, and any user without one counts as a system user.
 */
package io.pridevo.sdk.domain;

import com.parse.ParseUser;

public class UserEntity extends ParseUser {

    @Override
    public String getUsername() {
        String username = super.getUsername();
        if (username != null) {
            username = username.trim();
        } else {
            username = "";
        }
        return username;
    }

    @Override
    public String getEmail() {
        String email = super.getEmail();
        if (email != null) {
            email = email.trim().toLowerCase();
        } else {
            email = "";
        }
        return email;
    }

    public boolean isEmailVerified() {
        return getBoolean("emailVerified");
    }

    public String getFullName() {
        String name = getString("fullName");
        if (name != null) {
            name = name.trim();
        } else {
            name = "";
        }
        return name;
    }

    public CompanyEntity getCompany() {
        return (CompanyEntity) getParseObject("company");
    }

    public boolean isCompanyUser() {
        return getCompany() != null;
    }

    public boolean isSystemUser() {
        return !isCompanyUser();
    }

}
