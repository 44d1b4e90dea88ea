package com.sollatix.checkinbeauty.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * The "utils/sites" document: the links of the exchanger sites through which a subscription can be
 * paid.
 */
public class FirestoreSites {

    private List<String> sites = new ArrayList<>();

    public FirestoreSites() {

    }

    public List<String> getSites() {
        return sites;
    }

    public void setSites(List<String> sites) {
        this.sites = sites;
    }
}
