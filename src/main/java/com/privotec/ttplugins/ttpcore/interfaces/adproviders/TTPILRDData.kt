/*
 * Its revenue, for example 0.25, becomes value and revenue in impression events.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/**
 * Impression-level revenue data of one shown ad.
 */
interface TTPILRDData {
    val revenue: Double
}
