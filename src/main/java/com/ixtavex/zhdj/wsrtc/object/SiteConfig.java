/*
 * A plain bean of three strings with a getter and setter each; every field is null until its
 * setter runs, and nothing checks or transforms the values.
 */
package com.ixtavex.zhdj.wsrtc.object;

public class SiteConfig {
    private String userAccount;
    private String linkey;
    private String linkDomain;

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getLinkey() {
        return linkey;
    }

    public void setLinkey(String linkey) {
        this.linkey = linkey;
    }

    public String getLinkDomain() {
        return linkDomain;
    }

    public void setLinkDomain(String linkDomain) {
        this.linkDomain = linkDomain;
    }
}
