/*
 * Builds year-by-year schedules for one borrowed amount under two repayment modes. The first is an
 * amortizing loan whose monthly payment is recomputed at the start of each year from the remaining
 * balance and months. The second is an interest-only credit whose principal is repaid in full in
 * the last year. The constructor sizes both arrays, calculate checks the inputs and fills them,
 * and the getters and string methods then read them. Slot 0 of each array holds only the opening
 * balance, and slots 1 to numYears hold one year each; rate changes are applied after each year
 * and take effect from the next.
 */
package com.lorlatro.money.calculators;

import java.text.NumberFormat;

public class LoanCalculator extends Calculator {
    double prin;
    double r;
    /**
     * Term in months; r is a yearly rate as a fraction and is divided by 12 for the monthly rate.
     */
    int n;
    double rChange[];
    /**
     * Must have at least as many entries as rChange, since each year sums rChangePeriod[0..j] for
     * every j it checks.
     */
    int rChangePeriod[];
    int numYears;
    PaymYear theLoanYear[];
    PaymYear theCreditYear[];
    double totalLoanInterest;
    double totalCreditInterest;

    public LoanCalculator(double prin, double r, int n, double rChange[], int rChangePeriod[]) {
        this.prin = prin;
        this.r = r;
        this.n = n;
        this.rChange = rChange;
        this.rChangePeriod = rChangePeriod;

        // Years are rounded up so a partial final year gets its own slot; for example, n = 30
        // gives numYears 3 and arrays of length 4.
        if ((n % 12) > 0) {
            numYears = (n / 12) + 1;
        } else {
            numYears = n / 12;
        }
        theLoanYear = new PaymYear[numYears + 1];
        theCreditYear = new PaymYear[numYears + 1];
    }

    /**
     * Returns 0 until calculate has filled slot 1; the End getters read the last slot, which is
     * numYears.
     */
    public double getStartMonthLoanPaym() {
        double retval = 0;
        if (theLoanYear[1] != null) {
            retval = theLoanYear[1].paym;
        }
        return retval;
    }
    public double getEndMonthLoanPaym() {
        double retval = 0;
        if (theLoanYear[theLoanYear.length - 1] != null) {
            retval = theLoanYear[theLoanYear.length - 1].paym;
        }
        return retval;
    }
    public double getStartMonthCreditPaym() {
        double retval = 0;
        if (theCreditYear[1] != null) {
            retval = theCreditYear[1].paym;
        }
        return retval;
    }
    public double getEndMonthCreditPaym() {
        double retval = 0;
        if (theCreditYear[theCreditYear.length - 1] != null) {
            retval = theCreditYear[theCreditYear.length - 1].paym;
        }
        return retval;
    }
    public double getTotalLoanInterest() {
        return totalLoanInterest;
    }
    public double getTotalCreditInterest() {
        return totalCreditInterest;
    }
    public void calculate () throws CalculatorException {
        if (prin < 0) {
            throw new CalculatorException("Amount borrowed cannot be less than zero.");
        }
        if (r <= 0) {
            throw new CalculatorException("Invalid interest rate. Please enter interest rate greater than zero.");
        }
        if (n <= 0) {
            throw new CalculatorException("Term of the loan/credit must be greater than zero.");
        }

        calculateLoan (r);
        calculateCredit (r);
    }

    /**
     * The parameter r shadows the field, so rate changes here never alter the field, and
     * calculateCredit starts again from the original rate.
     */
    public void calculateLoan (double r)  throws CalculatorException {
        int i, j;
        int n2;
        double paym, paymCum, intCum;

        intCum = 0;
        paymCum = prin;

        // first initialise first year's values
        theLoanYear[0] = new PaymYear();
        theLoanYear[0].endPrin = paymCum;

        n2 = 0;
        for (i = 1; i <= numYears; i ++) {

            theLoanYear[i] = new PaymYear();
            theLoanYear[i].startPrin = paymCum;
            // Annuity payment over the months still left, n - (i-1)*12; for prin 12000, r 0.12 and
            // n 12 it is 12000 * 0.01 / (1 - 1.01^-12), about 1066.19 a month.
            paym = (r / 12) / (1 - Math.pow(1 + (r / 12), (i - 1) * 12 - n));
            paym = paymCum * paym;
            theLoanYear[i].paym = paym;
            for (j = 0; j < 12; j ++) {
                // for each month
                double iMon;

                // add to interest paid the interest for this month
                iMon = paymCum * (r / 12);
                intCum += iMon;
                // deduct from principal the cash payments - interest for this month
                paymCum -= (paym - iMon);

                // record intPaid in PaymYear obj for this month
                theLoanYear[i].intPaid += iMon;
                // n2 counts months across all years, so the loop stops at the last month of a
                // partial final year.
                n2 ++;
                if (n2 == n) {
                    break;
                }
            }
            theLoanYear[i].endPrin = paymCum;
            theLoanYear[i].prinPaid = theLoanYear[i].startPrin - paymCum;
            theLoanYear[i].cumIntPaid = intCum;

            // now we change the interest rate if necessary
            for (j = 0; j < rChange.length; j ++) {
                int iYears = 0;
                for (int k = 0; k <= j; k ++) {
                    iYears = iYears + rChangePeriod[k];
                }
                if (i <= iYears) {
                    r = r + rChange[j];
                    break;
                }
            }
            if (r < 0) {
                throw new CalculatorException("Interest rate cannot be less than zero.");
            }

        }
        totalLoanInterest = intCum;
    }

    public void calculateCredit (double r)  throws CalculatorException {
        int i, j;
        int n2;
        double paym, paymCum, intCum;

        intCum = 0;

        // principal remains the same
        paymCum = prin;

        // first initialise first year's values
        theCreditYear[0] = new PaymYear();
        theCreditYear[0].endPrin = paymCum;

        n2 = 0;
        for (i = 1; i <= numYears; i ++) {

            theCreditYear[i] = new PaymYear();
            theCreditYear[i].startPrin = paymCum;
            // Each monthly payment is only the interest on the unchanged principal.
            paym = paymCum * r / 12;
            theCreditYear[i].paym = paym;
            for (j = 0; j < 12; j ++) {
                // for each month
                double iMon;

                // add to interest paid the interest for this month
                iMon = paym;
                intCum += iMon;
                // don't deduct anything

                // record intPaid in PaymYear obj for this month
                theCreditYear[i].intPaid += iMon;
                n2 ++;
                if (n2 == n) {
                    break;
                }
            }
            theCreditYear[i].endPrin = paymCum;
            theCreditYear[i].prinPaid = 0;
            theCreditYear[i].cumIntPaid = intCum;

            // now we change the interest rate if necessary
            for (j = 0; j < rChange.length; j ++) {
                int iYears = 0;
                for (int k = 0; k <= j; k ++) {
                    iYears = iYears + rChangePeriod[k];
                }
                if (i <= iYears) {
                    r = r + rChange[j];
                    break;
                }
            }

            if (r < 0) {
                throw new CalculatorException("Interest rate cannot be less than zero.");
            }
        }
        // The whole principal is repaid in the final year, so the last slot shows it as principal
        // paid and ends with a zero balance.
        theCreditYear[theCreditYear.length - 1].prinPaid = paymCum;
        theCreditYear[theCreditYear.length - 1].endPrin = 0;
        totalCreditInterest = intCum;
    }

    /**
     * calculate must run first, because slots left null would throw here.
     */
    public String[] loanDataToStrings () {
        String[] results = new String[numYears + 1];
        for (int i = 0; i <= numYears; i ++) {
            results[i] = theLoanYear[i].toFormattedString();
        }
        return results;
    }

    public String[] creditDataToStrings () {
        String[] results = new String[numYears + 1];
        for (int i = 0; i <= numYears; i ++) {
            results[i] = theCreditYear[i].toFormattedString();
        }
        return results;
    }

    /**
     * One year's figures; paym is the monthly payment set at the start of that year.
     */
    class PaymYear {
        double paym;
        double endPrin;
        double startPrin;
        double prinPaid;
        double intPaid;
        double cumIntPaid;

        /**
         * Rounds to whole numbers with the default locale's grouping and leaves out startPrin.
         */
        public String toFormattedString () {
            NumberFormat fmt = NumberFormat.getInstance();
            fmt.setMaximumFractionDigits(0);
            return "" + fmt.format(paym) + "\t" +
                        fmt.format(endPrin) + "\t" +
                        fmt.format(prinPaid) + "\t" +
                        fmt.format(intPaid) + "\t" +
                        fmt.format(cumIntPaid);
        }
   }

}
