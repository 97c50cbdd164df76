/*
 * Holds six lists of strings, one per named region, each with a plain getter and setter. Every
 * list stays null until its setter is called. Each getter returns the same list object that was
 * stored, so changes made through it show up in this object.
 */
package com.welretec.android.model;

import java.util.List;

public class CityJson {
    /**
     * Field names start with a capital letter and are used as they stand.
     */
    private List<String> California;
    private List<String> Florida;
    private List<String> Goa;
    private List<String> Gujrat;
    private List<String> Maharashtra;
    private List<String> Texas;


    public List<String> getCalifornia() {
        return California;
    }

    public void setCalifornia(List<String> california) {
        this.California = california;
    }

    public List<String> getFlorida() {
        return Florida;
    }

    public void setFlorida(List<String> florida) {
        this.Florida = florida;
    }

    public List<String> getTexas() {
        return Texas;
    }

    public void setTexas(List<String> texas) {
        this.Texas = texas;
    }

    public List<String> getMaharashtra() {
        return Maharashtra;
    }

    public void setMaharashtra(List<String> maharashtra) {
        this.Maharashtra = maharashtra;
    }

    public List<String> getGujrat() {
        return Gujrat;
    }

    public void setGujrat(List<String> gujrat) {
        this.Gujrat = gujrat;
    }

    public List<String> getGoa() {
        return Goa;
    }

    public void setGoa(List<String> goa) {
        this.Goa = goa;
    }

}
