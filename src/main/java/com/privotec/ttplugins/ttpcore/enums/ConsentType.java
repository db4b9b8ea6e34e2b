/*
 * Three consent states; the tests' PrivacySettings answers PERSONALIZED.
 */
package com.privotec.ttplugins.ttpcore.enums;

/**
 * The user's answer as the privacy module gives it; UNKNOWN until the user decides.
 */
public enum ConsentType {
    UNKNOWN, PERSONALIZED, NON_PERSONALIZED
}
