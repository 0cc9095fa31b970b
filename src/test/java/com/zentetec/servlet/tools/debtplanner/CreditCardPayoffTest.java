/*
 * Checks CreditCardPayoff month counts and totals with and without interest, and that a payment
 * that is too small is rejected.
 */
package com.zentetec.servlet.tools.debtplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditCardPayoffTest {

    @Test
    public void paysOffInElevenMonths() {
        CreditCardPayoff payoff = new CreditCardPayoff(1000, 0.12, 20);
        assertTrue(payoff.payOff(100));
        assertEquals(11, payoff.getMonthsToPay());
        // Interest brings the total to 47.94 above the 1000 balance, compared to within one cent.
        assertEquals(1047.94, payoff.getAmountPaid(), 0.01);
        // At rate 0, two payments of 50 clear 100 exactly.
        payoff = new CreditCardPayoff(100, 0, 50);
        assertTrue(payoff.payOff(50));
        assertEquals(2, payoff.getMonthsToPay());
    }

    @Test
    public void paymentBelowTheInterestNeverPaysOff() {
        assertFalse(new CreditCardPayoff(1000, 0.24, 20).payOff(10));
    }
}
