/*
 * Carries a single list of country strings, which is null until set and is returned as the same
 * stored object.
 */
package com.welretec.android.model;

import java.util.List;

public class CountryJson {
    private List<String> Countries;

    public List<String> getCountries() {
        return Countries;
    }

    public void setCountries(List<String> countries) {
        this.Countries = countries;
    }
}
