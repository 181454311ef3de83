/*
 * Value holder passed from the type list to the OTP create screen, carrying the type's id, label,
 * multi flag and start date.
 */
package com.velvevex.smartlock.UserInterface.Control;

/**
 * Holds one keypad OTP user type.
 */
class KeypadOtpUser {
    int Id = 0;
    String Label = "";
    boolean isMulti = false;
    String StartDate = "";

    public KeypadOtpUser(int Id, String Label, boolean isMulti, String startDate) {
        this.Id = Id;
        this.Label = Label;
        this.isMulti = isMulti;
        this.StartDate = startDate;
    }
}
