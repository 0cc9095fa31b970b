package com.zentetec.servlet.tools.collegeplanner;

import java.text.NumberFormat;
import java.util.Hashtable;

/**
 * Financial figures of one year of a CollegePlan.
 */
public class CollegePlanYear {
   // Student's age and calendar year.
   int age;
   int calendYear;

   // Tax Acct.
   double taxAcctAmtYS;
   double taxAcctAmtYE;
   double taxAcctContrib;
   // Portion of the contribution left in the account to grow.
   double taxAcctGrowableContrib;
   double taxAcctImmedWithdr;
   double taxAcctWithdrBeforeTax;
   double taxAcctWithdrAfterTax;

   // Education IRA
   double eduIraAmtYS;
   double eduIraAmtYE;
   double eduIraContrib;
   double eduIraWithdr;

   // 529 Plan.
   double plan529AmtYS;
   double plan529AmtYE;
   double plan529Contrib;
   // Portion of the contribution left in the account to grow.
   double plan529GrowableContrib;
   double plan529ImmedWithdr;
   double plan529WithdrBeforeTax;
   double plan529WithdrAfterTax;
   double plan529ContribSpillover;

   // Other funds.
   double otherFundsAmtYS;
   double otherFundsWithdr;

   // School Costs.
   double schoolAnnCost;

   // Total remaining resources.
   double balance;
   double balanceYE;

   public CollegePlanYear() {
   }

   /**
    * @return the year's figures as formatted strings, keyed by
    * field name.
    */
   public Hashtable toHash() {
    NumberFormat nf= NumberFormat.getInstance();
    nf.setMaximumFractionDigits(0);

    // Holds about thirty entries; the map gets 26 keys.
    Hashtable hash= new Hashtable(30);
    hash.put("year", String.valueOf(calendYear));
    hash.put("age", String.valueOf(age));
    // Tax Acct.
    hash.put("taxAcctAmtYS", nf.format((long) taxAcctAmtYS));
    hash.put("taxAcctAmtYE", nf.format((long) taxAcctAmtYE));
    hash.put("taxAcctContrib", nf.format((long) taxAcctContrib));
    hash.put("taxAcctGrowableContrib", nf.format((long) taxAcctGrowableContrib));
    hash.put("taxAcctImmedWithdr", nf.format((long) taxAcctImmedWithdr));
    hash.put("taxAcctWithdrBeforeTax", nf.format((long) taxAcctWithdrBeforeTax));
    hash.put("taxAcctWithdrAfterTax", nf.format((long) taxAcctWithdrAfterTax));

    // Education IRA
    hash.put("eduIraAmtYS", nf.format((long) eduIraAmtYS));
    hash.put("eduIraAmtYE", nf.format((long) eduIraAmtYE));
    hash.put("eduIraContrib", nf.format((long) eduIraContrib));
    hash.put("eduIraWithdr", nf.format((long) eduIraWithdr));

    // 529 Plan.
    hash.put("plan529AmtYS", nf.format((long) plan529AmtYS));
    hash.put("plan529AmtYE", nf.format((long) plan529AmtYE));
    hash.put("plan529Contrib", nf.format((long) plan529Contrib));
    hash.put("plan529GrowableContrib", nf.format((long) plan529GrowableContrib));
    hash.put("plan529ImmedWithdr", nf.format((long) plan529ImmedWithdr));
    hash.put("plan529WithdrBeforeTax", nf.format((long) plan529WithdrBeforeTax));
    hash.put("plan529WithdrAfterTax", nf.format((long) plan529WithdrAfterTax));
    hash.put("plan529ContribSpillover", nf.format((long) plan529ContribSpillover));

    // Other funds.
    hash.put("otherFundsAmtYS", nf.format((long) otherFundsAmtYS));
    hash.put("otherFundsWithdr", nf.format((long) otherFundsWithdr));

    // School Costs.
    hash.put("schoolAnnCost", nf.format((long) schoolAnnCost));

    // Total remaining resources.
    hash.put("balance", nf.format((long) balance));
    hash.put("balanceYE", nf.format((long) balanceYE));

      return hash;
   }
}
