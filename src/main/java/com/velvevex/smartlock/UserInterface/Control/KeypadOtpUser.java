package com.velvevex.smartlock.UserInterface.Control;

/**
 * Holds one keypad OTP user type; the Tag argument becomes Label.
 */
class KeypadOtpUser {
    int Id = 0;
    String Label = "";
    boolean isMulti = false;
    String StartDate = "";

    public KeypadOtpUser(int Id, String Tag, boolean isMulti, String startDate) {
        this.Id = Id;
        this.Label = Tag;
        this.isMulti = isMulti;
        this.StartDate = startDate;
    }
}
