/*
 * Holds one branch record as BranchListParser fills it from the branch list JSON, one setter per
 * JSON field, with status left for the screens to set to the distance. Every field is a plain
 * string with no checks, so each stays null until its setter runs.
 */
package com.brasanor.guard.model;

/**
 * One bank branch as the branch screens show it.
 * Coordinates are kept as text; status holds the distance from the user in metres as text ("0": no fix).
 */
public class BranchInfo {

    private String orgNo;
    private String orgName;
    private String englishName;
    private String address;
    private String englishAddress;
    private String telephone;
    private String openTime;
    /**
     * The parser keeps only records where this and longitude parse as finite numbers and stores
     * them trimmed, so screens can parse them back to compute distances.
     */
    private String latitude;
    private String longitude;
    /**
     * The parser never sets this, so it is null on rows straight from it until a screen stores the
     * distance; "0" means there was no location fix.
     */
    private String status;

    public String getOrgNo() {
        return orgNo;
    }

    public void setOrgNo(String orgNo) {
        this.orgNo = orgNo;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEnglishAddress() {
        return englishAddress;
    }

    public void setEnglishAddress(String englishAddress) {
        this.englishAddress = englishAddress;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getOpenTime() {
        return openTime;
    }

    public void setOpenTime(String openTime) {
        this.openTime = openTime;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
