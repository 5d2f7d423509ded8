/*
 * Profile of the member, with read accessors and one setter for the profile picture. Two helpers
 * split the stored mobile string on spaces into a country code part and the remainder.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class MemberInfo {
    private String UserID;
    private String ManjaLinkID;
    private String FullName;
    private String Mobile;
    private String Email;
    private String ProfilePicture;
    private String UserName;
    private String FreshchatRestoreID;

    public String getEmail() {
        return Email;
    }

    public String getFullName() {
        return FullName;
    }

    public String getMobile() {
        return Mobile;
    }

    /**
     * Returns the text before the first space, or the whole string if there is no space; "60
     * 123456" gives "60", and a null Mobile gives an empty string.
     */
    public String getCountryCode() {
        if (Mobile != null) {
            return Mobile.split(" ")[0].trim();
        } else {
            return "";
        }
    }

    /**
     * Returns only the second space-separated part, so "60 12 3456" yields "12"; a null Mobile, or
     * one without a space, yields an empty string.
     */
    public String getMobileWithoutCountryCode() {
        if (Mobile != null) {
            String[] split = Mobile.split(" ");
            if (split.length > 1) {
                return split[1].trim();
            }
        }
        return "";
    }

    public String getProfilePicture() {
        return ProfilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.ProfilePicture = profilePicture;
    }

    /**
     * Prefers ManjaLinkID and falls back to UserID only when ManjaLinkID is null.
     */
    public String getUserID() {
        return ManjaLinkID == null ? UserID : ManjaLinkID;
    }

    public String getUserName() {
        return UserName;
    }

    public String getFreshchatRestoreID() {
        return FreshchatRestoreID;
    }
}
