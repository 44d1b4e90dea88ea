package com.sollatix.checkinbeauty.models;

/**
 * A client read for its card, with the sums of income and tips over all of the client's notes.
 */
public class ClientProfile {

    private Client client;
    private int payed;
    private int tips;

    public ClientProfile() {

    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public int getPayed() {
        return payed;
    }

    public void setPayed(int payed) {
        this.payed = payed;
    }

    public int getTips() {
        return tips;
    }

    public void setTips(int tips) {
        this.tips = tips;
    }
}
