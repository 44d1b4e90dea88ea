/*
 * Holder for the payment settings document: a flag, a link string and four int prices, each with
 * plain accessors and no logic.
 */
package com.sollatix.checkinbeauty.firestore;

/**
 * The "utils/qiwi" document: whether paying by Qiwi is available, the payment link and the offer
 * prices.
 */
public class FirestoreQiwi {

    /**
     * A primitive, so an object whose flag was never set reads as unavailable.
     */
    private boolean available;
    /**
     * Stored as a plain String; nothing here checks its form.
     */
    private String link;
    /**
     * Four separate int prices with no currency or unit stored here; any that are unset read as 0.
     */
    private int basicOffer6;
    private int basicOffer12;
    private int premiumOffer6;
    private int premiumOffer12;

    public FirestoreQiwi() {

    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getBasicOffer6() {
        return basicOffer6;
    }

    public void setBasicOffer6(int basicOffer6) {
        this.basicOffer6 = basicOffer6;
    }

    public int getBasicOffer12() {
        return basicOffer12;
    }

    public void setBasicOffer12(int basicOffer12) {
        this.basicOffer12 = basicOffer12;
    }

    public int getPremiumOffer6() {
        return premiumOffer6;
    }

    public void setPremiumOffer6(int premiumOffer6) {
        this.premiumOffer6 = premiumOffer6;
    }

    public int getPremiumOffer12() {
        return premiumOffer12;
    }

    public void setPremiumOffer12(int premiumOffer12) {
        this.premiumOffer12 = premiumOffer12;
    }
}
