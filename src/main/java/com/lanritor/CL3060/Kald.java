/*
 * Holds one call-overview entry as plain fields with getters and setters. KaldAdapter puts the
 * type, display name, alias and time into list rows. MainActivity1 reads the type, panel type,
 * alias, display name and panel ID when a row is long-pressed.
 */
package com.lanritor.CL3060;

public class Kald {

    private Integer prioritet;
    private String kaldType;
    private String alias;
    private String displayNavn;
    private String panelType;
    private String tid;
    private String panelID;

    public Kald() {
    }

    /**
     * The parameter order is prioritet, kaldType, displayNavn, alias, which differs from the field
     * order. Callers must pass the display name third and the alias fourth.
     */
    public Kald(Integer prioritet, String kaldType, String displayNavn, String alias, String panelType,String tid,String panelID) {
        this.prioritet = prioritet;
        this.kaldType = kaldType;
        this.alias = alias;
        this.displayNavn = displayNavn;
        this.panelType = panelType;
        this.tid = tid;
        this.panelID = panelID;
    }

    public String getKaldType() {
        return kaldType;
    }

    public void setKaldType(String kaldType) {
        this.kaldType = kaldType;
    }

    public Integer getPrioritet() {
        return prioritet;
    }

    public void setPrioritet(Integer prioritet) {
        this.prioritet = prioritet;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getAlias() { return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDisplayNavn() {
        return displayNavn;
    }

    public void setDisplayNavn(String displayNavn) {
        this.displayNavn = displayNavn;
    }

    public String getPanelType() {
        return panelType;
    }

    public void setPanelType(String panelType) {
        this.panelType = panelType;
    }

    public String getPanelID() { return panelID;
    }

    public void setPanelID(String panelID) {
        this.panelID = panelID;
    }

}
