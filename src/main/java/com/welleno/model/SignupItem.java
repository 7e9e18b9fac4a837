/*
 * Carries the registration settings returned by the signup-key request. Retrofit's Gson converter
 * fills these snake_case fields straight from JSON keys of the same name, and the camel-case
 * getters only read them back. There are no setters or constructor, so any key the server leaves
 * out stays null, including every Boolean flag, and callers must null-check before unboxing.
 */
package com.welleno.model;

import java.util.Map;

@SuppressWarnings("ALL")
public class SignupItem {
    protected Boolean require_gender;
    protected Boolean show_gender_signup;
    protected Boolean enable_unspecified_gender;
    protected Boolean birthday_require;
    protected Boolean show_birthday_signup;
    protected Boolean disable_registration;
    protected Boolean enable_registration_code;
    protected String key;
    /**
     * The three maps keep whatever key-to-label pairs the server sends; nothing here sorts or
     * checks them.
     */
    protected Map<String, String> account_types;
    protected Map<String, String> states;
    protected Map<String, String> grade_levels;
    /**
     * Both OTP values stay strings as received, so any numeric use needs parsing by the caller.
     */
    protected String otp_time;
    protected String otp_minutes;
    protected Boolean show_username_signup;
    protected Boolean require_username;

    public Boolean getRequireGender() {
        return this.require_gender;
    }

    public Boolean getShowGenderSignup() {
        return this.show_gender_signup;
    }

    public Boolean getEnableUnspecifiedGender() {
        return this.enable_unspecified_gender;
    }

    public Boolean getBirthdayRequire() {
        return this.birthday_require;
    }

    public Boolean getShowBirthdaySignup() {
        return this.show_birthday_signup;
    }

    public Boolean getDisableRegistration() {
        return this.disable_registration;
    }

    public Boolean getEnableRegistrationCode() {
        return this.enable_registration_code;
    }

    public String getKey() {
        return this.key;
    }

    public Map<String, String> getAccountTypes() {
        return this.account_types;
    }

    public Map<String, String> getStates() {
        return this.states;
    }

    public Map<String, String> getGradeLevels() {
        return this.grade_levels;
    }

    public String getOtpTime() {
        return this.otp_time;
    }

    public String getOtpMinutes() {
        return this.otp_minutes;
    }

    public Boolean getShowUsernameSignup() {
        return this.show_username_signup;
    }

    public Boolean getRequireUsername() {
        return this.require_username;
    }
}
