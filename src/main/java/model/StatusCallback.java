package model;

/**
 * The status target that MainActivity shares with the telephony access of the connect screen and
 * the connect at launch. No caller reports through it yet.
 */
public class StatusCallback {
}
