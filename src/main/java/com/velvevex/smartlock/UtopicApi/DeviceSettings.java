/*
 * Holds one lock's settings as mutable fields, each with a plain getter and setter. DeviceManager
 * passes an instance along with every coded command to create(), which hands it to
 * Encryption.encrypt. Nothing is validated or copied: every setter stores what it is given,
 * including null, and every getter returns the stored value.
 */
package com.velvevex.smartlock.UtopicApi;

public class DeviceSettings {

    public enum DeviceType {UT_R, UT_2}

    public enum MotorDirection {CCW, CW}

    public enum MotorType {NORMAL, CORELESS}

    public enum MotorPower {VERYLOW, LOW, MODERATE, HIGH}

    public enum AutoLockTime {SEC15, SEC30, SEC45, SEC60}

    public enum LatchHoldTime {SEC1, SEC3, SEC6, HOLD}

    public enum AutoLockType {SINGLE, FULL}

    private boolean buzzerState;
    private boolean delayedLockState;
    private boolean autoLockState;
    private boolean semiAutoMode;
    private MotorDirection motorDirection;
    private LatchHoldTime latchHoldTime;
    private MotorType motorType;
    private MotorPower motorPower;
    private DeviceType deviceType;
    private AutoLockTime autoLockTime;
    private AutoLockType autoLockType;
    private boolean powerHold;

    /**
     * Defaults: CCW motor direction, NORMAL motor type at MODERATE power, LatchHoldTime.SEC1,
     * AutoLockType.SINGLE with AutoLockTime.SEC15, and every boolean flag false. deviceType is the
     * one field not set here.
     */
    public DeviceSettings() {

        buzzerState = false;
        delayedLockState = false;
        autoLockState = false;
        semiAutoMode = false;
        motorDirection = MotorDirection.CCW;
        latchHoldTime = LatchHoldTime.SEC1;
        motorType = MotorType.NORMAL;
        motorPower = MotorPower.MODERATE;
        autoLockTime = AutoLockTime.SEC15;
        autoLockType = AutoLockType.SINGLE;
        powerHold = false;
    }

    public void setSemiAutoMode(boolean semiAutoMode) {
        this.semiAutoMode = semiAutoMode;
    }

    public boolean getSemiAutoMode() {
        return semiAutoMode;
    }

    /**
     * deviceType has no default, so getDeviceType returns null until this is called.
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setBuzzer(boolean buzzer) {
        buzzerState = buzzer;
    }

    public boolean getBuzzer() {
        return buzzerState;
    }

    public void setDelayedLock(boolean delayedLock) {
        delayedLockState = delayedLock;
    }

    public boolean getDelayedLock() {
        return delayedLockState;
    }

    public void setAutoLock(boolean autoLock) {
        autoLockState = autoLock;
    }

    /**
     * Pairs with setAutoLock, although the two names differ in case.
     */
    public boolean getAutolock() {
        return autoLockState;
    }

    public void setAutolockType(AutoLockType autoLockType) {
        this.autoLockType = autoLockType;
    }

    public AutoLockType getAutolockType() {
        return autoLockType;
    }

    public void setAutolockTime(AutoLockTime autoLockTime) {
        this.autoLockTime = autoLockTime;
    }

    public AutoLockTime getAutolockTime() {
        return autoLockTime;
    }

    public void setMotorDirection(MotorDirection motorDirection) {
        this.motorDirection = motorDirection;
    }

    public MotorDirection getMotorDirection() {
        return motorDirection;
    }

    public void setMotorPower(MotorPower motorPower) {
        this.motorPower = motorPower;
    }

    public MotorPower getMotorPower() {
        return motorPower;
    }

    public void setMotorType(MotorType motorType) {
        this.motorType = motorType;
    }

    public MotorType getMotorType() {
        return motorType;
    }

    public void setPowerHold(boolean powerHold) {
        this.powerHold = powerHold;
    }

    public boolean getPowerHold() {
        return powerHold;
    }

    public void setLatchHoldTime(LatchHoldTime latchHoldTime) {
        this.latchHoldTime = latchHoldTime;
    }

    public LatchHoldTime getLatchHoldTime() {
        return latchHoldTime;
    }
}
