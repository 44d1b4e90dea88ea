package com.sollatix.checkinbeauty.settings;

/**
 * One waiting-list row: the client's name, phone, wanted service and comment, with the details,
 * contact method code (0 none, 1 dial, 2 SMS, 3 Viber, 4 WhatsApp, 5 Instagram, 6 Telegram,
 * 7 Facebook, 8 VK) and Instagram link that are handed on when the client is booked. id is the
 * waitinglist row id.
 */
public class ClientWaitingList {
    private long id;
    private String name;
    private String phone;
    private String service;
    private String comment;
    private String clientDetails;
    private int messenger;
    private String instagramLink;

    public ClientWaitingList(long id, String name, String phone, String service, String comment, String clientDetails, int messenger, String instagramLink) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.service = service;
        this.comment = comment;
        this.clientDetails = clientDetails;
        this.messenger = messenger;
        this.instagramLink = instagramLink;
    }

    // id
    public long getId() {
        return id;
    }

    // name
    public String getName() {
        return name;
    }

    // phone
    public String getPhone() {
        return phone;
    }

    // service
    public String getService() {
        return service;
    }

    // comment
    public String getComment() {
        return comment;
    }

    // client details
    public String getClientDetails() {
        return clientDetails;
    }

    // messenger
    public int getMessenger() {
        return messenger;
    }

    // instagram link
    public String getInstagramLink() {
        return instagramLink;
    }
}
