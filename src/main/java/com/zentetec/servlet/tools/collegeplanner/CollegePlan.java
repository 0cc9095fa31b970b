package com.zentetec.servlet.tools.collegeplanner;

import java.util.Calendar;

/**
* Models a College Plan for one hypothetical
* student.
*/
public class CollegePlan implements Cloneable {

   /**
    * Age at which student enters college.
    */
   public final static int COLLEGE_AGE = 18;

   /**
    * Number of years spent in college.
    */
   public final static int NUM_COLLEGE_YEARS = 4;

   /**
   * The lowest federal income tax rate.
   */
   public final static double LOWEST_FED_TAX_RATE = .10;

   /**
    * The upper bound for a federal income tax rate deemed to be low.
    * If the user's federal tax rate is less than or equal to this,
    * capital gains are not taxed at the usual rate of 20%;
    * they're taxed at 10%.
    */
   public final static double LOW_FED_TAX_RATE_UBOUND = .15;

   /**
    * The standard capital gains tax rate:  20%.
    */
   public final static double STD_CAPGAINS_TAX_RATE = .20;

   /**
    * The lowest capital gains tax rate possible:  10%.
    */
   public final static double LOWEST_CAPGAINS_TAX_RATE = .10;

   /**
    * Other funds are available as a lump sum.
    */
   public final static int GRANT_LUMP_SUM = 1;

   /**
    * Other funds are available for each
    * college year.
    */
   public final static int GRANT_EACH_COLLEGE_YEAR = 2;

   /**
    * Account accrues a rate of return like a
    * combination of averaged stocks, bonds, and money market.
    */
   public final static int ACCT_TYPE_AVG_MF = 0;

   /**
    * Account accrues at fixed rate,
    * like a certificate of deposit.
    */
   public final static int ACCT_TYPE_CD = 1;

   /**
    * The student is the account holder.
    */
   public final static int ACCT_HOLDER_STUDENT = 0;

   /**
    * The parent is the account holder.
    */
   public final static int ACCT_HOLDER_PARENT = 1;

   /**
    * The default annual rate of inflation expected by the CollegePlan.
    */
   public final static double DEF_INFLATION = 0.03;

   /**
    * The default annual rate by which the CollegePlan.schoolAnnCost
    * expects to grow.
    */
   public final static double DEF_SCHOOL_COST_GROWTH_RATE = .05;

   /**
    * The default value of 'plan529Limit'.
    */
   public final static long DEF_PLAN_529_LIMIT = 127000;

   /**
    * The default maximum allowed annual contribution into an
    * Education IRA.
    */
   public final static int DEF_EDU_IRA_ANN_LIMIT = 2000;

   /**
    * The current age of the student. Start age.
    */
   int age;

   /**
    * The estimated cost of attending the school for one year.
    */
   double schoolAnnCost;

   /**
    * Annual rate by which schoolAnnCost grows.
    */
   double schoolCostGrowthRate= DEF_SCHOOL_COST_GROWTH_RATE;

   // the current calendar year
   int calendYear;

   /**
    * Factor by which schoolAnnCost grows at year's end.
    */
   double schoolCostGrowthFactor;

   /**
    * Total amount school cost over all years it's incurred.
    */
   double schoolTotalCost;

   /**
    * The marginal federal income tax of the parents.
    */
   double fedTaxRate;

   /**
    * The marginal state income tax of the parents.
    */
   double stateTaxRate;

   /**
    * The total of the marginal federal income tax and state income tax.
    */
   double incomeTaxRate;

   /**
    * The capital gains rate applied to any growth
    * in the tax account if type 'ACCT_TYPE_AVG_MF'.
    */
   double capGainsTaxRate;

   /**
    * Whether a tax account exists or not.
    */
   boolean taxAcctExists;

   /**
    * The amount in the tax account at year's end.
    */
   double taxAcctAmt;

   /**
    * The annual contribution into the tax account.
    */
   double taxAcctAnnContrib;

   /**
    * The tax account's growth rate.
    */
   double taxAcctGrowthRate;

   /**
    * Tax rate applied each year to the tax account's growth.
    */
   double taxAcctGrowthTaxRate;

   /**
    * Tax rate applied to the gained portion of withdrawals
    * from the tax account.
    */
   double taxAcctWithdrTaxRate;

   /**
    * Type of tax account: ACCT_TYPE_AVG_MF or ACCT_TYPE_CD.
    */
   int taxAcctType;

   /**
    * Yearly multiplier for the tax account after the yearly tax on growth, set in init(). For
    * example, growth .08 with growth tax .25 gives 1 + .08 * .75 = 1.06.
    */
   double taxAcctGrowthFactor;

   /**
    * The total amount of contributed capital on which
    * growth is assumed.
    */
   double taxAcctTotalGrowableContrib;

   /**
    * Share of withdrawn gains kept after tax, 1 - taxAcctWithdrTaxRate, set in init().
    */
   double taxAcctWithdrTaxFactor;

   /**
    * Running total of all funds withdrawn from the
    * account BEFORE tax.
    *
    * This is used to compute the effective withdrawal tax factor.
    */
   double taxAcctTotalWithdrBeforeTax;

   /**
    * Whether an Education IRA account exists or not.
    */
   boolean eduIraExists;

   /**
    * The amount in the Education IRA at year's end.
    */
   double eduIraAmt;

   /**
    * The annual contribution into the Education IRA.
    */
   double eduIraAnnContrib;

   /**
    * Education IRA growth rate.
    */
   double eduIraGrowthRate;

   /**
    * The maximum allowed annual contribution into
    * an Education IRA.
    */
   int eduIraAnnLimit= DEF_EDU_IRA_ANN_LIMIT;

   /**
    * 1 + eduIraGrowthRate; no tax is taken from Education IRA growth.
    */
   double eduIraGrowthFactor;

   /**
    * Whether a 529 Plan account exists or not.
    */
   boolean plan529Exists;

   /**
    * The amount in the 529 Plan at year's end.
    */
   double plan529Amt;

   /**
    * The annual contribution into the 529 Plan.
    */
   double plan529AnnContrib;

   /**
    * 529 Plan growth rate.
    */
   double plan529GrowthRate;

   /**
    * Tax rate on (the growth portion) of withdrawals from
    * the 529 Plan.
    */
   double plan529WithdrTaxRate;

   /**
    * The maximum amount allowed to be contributed into the
    * 529 Plan.
    */
   long plan529Limit= DEF_PLAN_529_LIMIT;

   /**
    * For the 529 Plan, whether the account holder is the
    * student or the parent(s).
    * Does not currently figure into the calculations.
    */
   int plan529AcctHolder;

   /**
    * 1 + plan529GrowthRate; no tax is taken from 529 Plan growth.
    */
   double plan529GrowthFactor;

   /**
    * Running total of all contributions plus starting balance
    * into the 529 plan.
    * (Notice that growth is not considered a contribution.)
    */
   double plan529TotalContrib;

   /**
    * The portion of 'plan529TotalContrib' on which growth is
    * assumed.
    *
    * The plan's initial balance is considered a lump
    * sum contribution.
    */
   double plan529TotalGrowableContrib;

   /**
    * Always 1.0 after init(), because plan529WithdrTaxRate is set to zero there.
    */
   double plan529WithdrTaxFactor;

   /**
    * Running total of all funds withdrawn from the
    * plan BEFORE tax.
    *
    * This is used to compute the effective withdrawal tax factor.
    */
   double plan529TotalWithdrBeforeTax;

   /**
    * Total contributions which exceeded the maximum
    * allowed into the 529 Plan, and shifted to the tax account.
    */
   double plan529TotalSpillover;

   /**
    * Any other funds set aside by the parents for
    * educational use.
    */
   double otherFundsAmt;

   /**
    * How any other educational funds the parent has set aside
    * can be (or are explicitly) withdrawn.
    */
   int otherFundsHowReceived;

   /**
    * For the current working year, the money still owed to the school.
    * The model is only valid if this is equal to zero.
    */
   double amtOwed;

   /**
    * The default annual rate of inflation expected by the plan.
    */
   double inflation = DEF_INFLATION;

   /**
    * 1 + inflation. Contributions and other funds are scaled by this each year.
    */
   double inflationAdjFactor;

   /**
    * Constructor.
    */
   public CollegePlan() {
      taxAcctType = ACCT_TYPE_AVG_MF;
      plan529AcctHolder = ACCT_HOLDER_STUDENT;

      taxAcctExists = false;
      eduIraExists = false;
      plan529Exists = false;

      // The starting calendar year comes from the system clock when the plan is built.
      Calendar rightNow= Calendar.getInstance();
      calendYear= rightNow.get(Calendar.YEAR);
   }

   /**
   * Advances the plan by one year: makes the year's contributions,
   * pays the year's school cost from the available funds and
   * applies growth and inflation.
   *
   * @return the figures of the year just modeled
   */
   CollegePlanYear advanceOneYear() {
    // Payments during college come in a fixed order: other funds, the year's 529 contribution, the
    // 529 balance, the Education IRA, the year's tax account contribution, then the tax account
    // balance. Reordering the blocks changes which accounts are drawn down first.
    double tmpEffectiveWithdrTaxFactor;
    double tmpEffectiveWithdrTaxTotal;

    CollegePlanYear yearData= new CollegePlanYear();

    // Start-of-year amounts are recorded before any contribution or withdrawal.
    yearData.age= age;
    yearData.calendYear= calendYear;
    yearData.taxAcctAmtYS= taxAcctAmt;
    yearData.eduIraAmtYS= eduIraAmt;
    yearData.plan529AmtYS= plan529Amt;
    if (age < COLLEGE_AGE) {
      // cap the contribution at the annual limit
   if (eduIraAnnContrib > eduIraAnnLimit) eduIraAnnContrib= eduIraAnnLimit;
      yearData.eduIraContrib= eduIraAnnContrib;
      eduIraAmt+= yearData.eduIraContrib;
    }

    // Do 529 Plan Contribution.
    if (plan529TotalContrib + plan529AnnContrib > plan529Limit) {
      yearData.plan529Contrib= plan529Limit - plan529TotalContrib;
      plan529TotalContrib= plan529Limit;

      // the amount over the limit spills over into the tax account
      yearData.plan529ContribSpillover= plan529AnnContrib - yearData.plan529Contrib;
      plan529TotalSpillover+= yearData.plan529ContribSpillover;
    }
    else {
      yearData.plan529Contrib= plan529AnnContrib;
      plan529TotalContrib+= yearData.plan529Contrib;
    }
    // Before college age the whole contribution goes into the account. In college years it first
    // pays costs, further below.
    if (age < COLLEGE_AGE) {
      plan529TotalGrowableContrib= plan529TotalContrib;
      plan529Amt+= yearData.plan529Contrib;
      yearData.plan529GrowableContrib= yearData.plan529Contrib;
    }

    // put the 529 spillover into the tax account
    yearData.taxAcctContrib= taxAcctAnnContrib + yearData.plan529ContribSpillover;
    // The tax account receives its own contribution plus any 529 spillover.
    if (age < COLLEGE_AGE) {
      taxAcctTotalGrowableContrib+= yearData.taxAcctContrib;
      taxAcctAmt+= yearData.taxAcctContrib;
      yearData.taxAcctGrowableContrib= yearData.taxAcctContrib;
    }

    // From this point on, I'm in the college years.
    if (age >= COLLEGE_AGE) {
      // Costs accrue only from college age on. amtOwed is never cleared between years, so an
      // unpaid amount carries into the next year.
      schoolTotalCost+= schoolAnnCost;
      amtOwed+= schoolAnnCost;
      yearData.otherFundsAmtYS= otherFundsAmt;
      // In this mode otherFundsAmt is not reduced, so the same amount, adjusted for inflation, is
      // available again each college year.
      if (otherFundsAmt > 0.0 && otherFundsHowReceived == GRANT_EACH_COLLEGE_YEAR)  {
         if (otherFundsAmt < amtOwed) {
            yearData.otherFundsWithdr= otherFundsAmt;
            amtOwed-= otherFundsAmt;
         }
         else {
            // other funds cover all that is owed
            yearData.otherFundsWithdr= amtOwed;
            amtOwed= 0.0;
         }
      }
      else if (otherFundsAmt > 0.0 && otherFundsHowReceived == GRANT_LUMP_SUM) {
         // In this mode the lump sum is drawn down and does not come back once used.
         if (otherFundsAmt < amtOwed) {
            yearData.otherFundsWithdr= otherFundsAmt;
            amtOwed-= otherFundsAmt;
            otherFundsAmt= 0.0;
         }
         else {
            // other funds cover all that is owed
            yearData.otherFundsWithdr= amtOwed;
            otherFundsAmt-= amtOwed;
            amtOwed= 0.0;
         }
      }

      // attempt to cover any additional costs
      if (amtOwed > 0 && yearData.plan529Contrib > 0) {
        if (amtOwed < yearData.plan529Contrib) {
          yearData.plan529ImmedWithdr= amtOwed;
          yearData.plan529GrowableContrib= yearData.plan529Contrib - amtOwed;
          amtOwed= 0.0;
          // the rest of the contribution stays in the account
          plan529TotalGrowableContrib+= yearData.plan529GrowableContrib;
          plan529Amt+= yearData.plan529GrowableContrib;
        }
        else {
          yearData.plan529ImmedWithdr= yearData.plan529Contrib;
          amtOwed-= yearData.plan529Contrib;
          yearData.plan529GrowableContrib= 0.0;
        }
      }
      else if (yearData.plan529Contrib > 0) {
        // nothing left owed: the whole contribution stays in the account
        yearData.plan529GrowableContrib= yearData.plan529Contrib;
        plan529TotalGrowableContrib+= yearData.plan529GrowableContrib;
        plan529Amt+= yearData.plan529GrowableContrib;
      }

      // The gained share of the balance is taxed on withdrawal. If even the whole after-tax value
      // is short of what is owed, the account is emptied.
      if (amtOwed > 0 && plan529Amt > 0) {
        tmpEffectiveWithdrTaxFactor=
          calcEffectiveWithdrTaxFactor(
              plan529TotalGrowableContrib,
              plan529Amt,
              plan529TotalWithdrBeforeTax,
              plan529WithdrTaxFactor);

        tmpEffectiveWithdrTaxTotal= plan529Amt * tmpEffectiveWithdrTaxFactor;
        if (tmpEffectiveWithdrTaxTotal < amtOwed) {
          yearData.plan529WithdrBeforeTax= plan529Amt;
          amtOwed-= tmpEffectiveWithdrTaxTotal;
          plan529Amt= 0.0;
          yearData.plan529WithdrAfterTax= tmpEffectiveWithdrTaxTotal;
        }
        else {
          // the account covers the rest; withdraw enough
          // before tax to pay it after tax
          yearData.plan529WithdrAfterTax= amtOwed;
          amtOwed= 0.0;
          // Grosses up to the before-tax amount. For example, 9000 owed at a factor of 0.9
          // withdraws 10000.
          yearData.plan529WithdrBeforeTax= yearData.plan529WithdrAfterTax / tmpEffectiveWithdrTaxFactor;

          plan529Amt-= yearData.plan529WithdrBeforeTax;
        }
        plan529TotalWithdrBeforeTax+= yearData.plan529WithdrBeforeTax;
      }

      // Education IRA withdrawals are taken at face value, with no withdrawal tax.
      if (amtOwed > 0 && eduIraAmt > 0) {
          double tmpEduIraWithdrAmt= 0.0;
        if (eduIraAmt < amtOwed) {
          tmpEduIraWithdrAmt= eduIraAmt;
          amtOwed-= eduIraAmt;

          // withdraw entire balance
          eduIraAmt= 0.0;
        }
        else {
          // the account covers the rest
          tmpEduIraWithdrAmt= amtOwed;
          eduIraAmt-= amtOwed;
          amtOwed= 0.0;
        }
        yearData.eduIraWithdr= tmpEduIraWithdrAmt;
      }
      if (amtOwed > 0 && yearData.taxAcctContrib > 0) {
        if (amtOwed < yearData.taxAcctContrib) {
          yearData.taxAcctImmedWithdr= amtOwed;
          yearData.taxAcctGrowableContrib= yearData.taxAcctContrib - amtOwed;
          amtOwed= 0.0;

          // the rest of the contribution stays in the account
          taxAcctTotalGrowableContrib+= yearData.taxAcctGrowableContrib;
          taxAcctAmt+= yearData.taxAcctGrowableContrib;
        }
        else {
          yearData.taxAcctImmedWithdr= yearData.taxAcctContrib;
          amtOwed-= yearData.taxAcctContrib;
          yearData.taxAcctGrowableContrib= 0.0;
        }
      }
      else if (yearData.taxAcctContrib > 0) {
        // nothing left owed: the whole contribution stays in the account
        yearData.taxAcctGrowableContrib= yearData.taxAcctContrib;
        taxAcctTotalGrowableContrib+= yearData.taxAcctGrowableContrib;
        taxAcctAmt+= yearData.taxAcctGrowableContrib;
      }

      if (amtOwed > 0 && taxAcctAmt > 0) {
        tmpEffectiveWithdrTaxFactor=
            calcEffectiveWithdrTaxFactor(
              taxAcctTotalGrowableContrib,
              taxAcctAmt,
              taxAcctTotalWithdrBeforeTax,
              taxAcctWithdrTaxFactor);
        tmpEffectiveWithdrTaxTotal= taxAcctAmt * tmpEffectiveWithdrTaxFactor;
        if (tmpEffectiveWithdrTaxTotal < amtOwed) {
          yearData.taxAcctWithdrBeforeTax= taxAcctAmt;
          amtOwed-= tmpEffectiveWithdrTaxTotal;
          taxAcctAmt= 0.0;
          yearData.taxAcctWithdrAfterTax= tmpEffectiveWithdrTaxTotal;
        }
        else {
          // the account covers the rest; withdraw enough
          // before tax to pay it after tax
          yearData.taxAcctWithdrAfterTax= amtOwed;
          amtOwed= 0.0;
          yearData.taxAcctWithdrBeforeTax= yearData.taxAcctWithdrAfterTax / tmpEffectiveWithdrTaxFactor;

          taxAcctAmt-= yearData.taxAcctWithdrBeforeTax;
        }

        taxAcctTotalWithdrBeforeTax+= yearData.taxAcctWithdrBeforeTax;
      }
    }
    // The cost is recorded before it grows for the next year.
    yearData.schoolAnnCost= schoolAnnCost;
    // A negative balance shows money still owed.
    if (amtOwed == 0.0) yearData.balance= taxAcctAmt + eduIraAmt + plan529Amt;
    else yearData.balance= - amtOwed;

    // prepare for next run through the loop
    ++age;
    ++calendYear;
    schoolAnnCost*= schoolCostGrowthFactor;
    taxAcctAmt*= taxAcctGrowthFactor;
    taxAcctAnnContrib*= inflationAdjFactor;
    eduIraAmt*= eduIraGrowthFactor;
    eduIraAnnContrib*= inflationAdjFactor;
    plan529Amt*= plan529GrowthFactor;
    plan529AnnContrib*= inflationAdjFactor;
    otherFundsAmt*= inflationAdjFactor;

    // record the year-end account values
    yearData.taxAcctAmtYE= taxAcctAmt;
    yearData.eduIraAmtYE= eduIraAmt;
    yearData.plan529AmtYE= plan529Amt;
    // negative balance while money is still owed
    if (amtOwed == 0.0) yearData.balanceYE= taxAcctAmt + eduIraAmt + plan529Amt;
    else yearData.balanceYE= - amtOwed;

    // mark accounts that hold money or received contributions
    if (taxAcctAmt + yearData.taxAcctContrib > 0.0) taxAcctExists= true;
    if (eduIraAmt + yearData.eduIraContrib > 0.0) eduIraExists= true;
    if (plan529Amt + yearData.plan529Contrib > 0.0) plan529Exists= true;

    return yearData;
   }

   /**
    * Effective factor remaining after withdrawal taxes: the contributed
    * portion of the account is untaxed, the gained portion is
    * multiplied by withdrTaxFactor.
    *
    * @param totalContrib  contributions on which growth is assumed
    * @param acctAmt  current amount in the account
    * @param totalWithdrawal  total withdrawn so far before tax
    * @param withdrTaxFactor  factor remaining of gains after tax
    */
   double calcEffectiveWithdrTaxFactor(
      double totalContrib,
      double acctAmt,
      double totalWithdrawal,
      double withdrTaxFactor)
   {
    double tmpEffectiveWithdrTaxFactor;
    double tmpInterimFactor;

      // A factor of 1.0 means no withdrawal tax; returning early also skips the division below.
      if (withdrTaxFactor == 1.0) tmpEffectiveWithdrTaxFactor= 1.0;
      else {
        // The share of the account's total value (current amount plus past withdrawals) that was
        // contributed. Callers pass a positive acctAmt, so the divisor is not zero. For example,
        // 60000 contributed, 90000 held and 10000 withdrawn give 0.6; with withdrTaxFactor 0.9 the
        // result is 0.6 + 0.4 * 0.9 = 0.96.
        tmpInterimFactor= totalContrib / (acctAmt + totalWithdrawal);
        tmpEffectiveWithdrTaxFactor= tmpInterimFactor +
            (1.0 - tmpInterimFactor) * withdrTaxFactor;
      }

      return tmpEffectiveWithdrTaxFactor;
   }

   /**
    * A field-by-field copy. Every field here is a primitive, so the copy's values change
    * independently of the original.
    */
   public Object clone() {
      Object aClone= null;
      try {
         aClone= super.clone();
      }
      catch(Exception e) {}  // skip it
      return aClone;
   }

   /**
    * Return the CollegePlan's remaining resources,
    * the amount of money (and investments) saved for the
    * education, or the negated amount owed if money is still owed.
    */
   public double getBalance() {
      // Money owed takes precedence over any account balances.
      if (amtOwed > 0.0) return -amtOwed;
      return taxAcctAmt + eduIraAmt + plan529Amt;
   }

   public double getSchoolTotalCost() {
      return schoolTotalCost;
   }

   /**
    * A simple time-saving step to make sure all
    * the internal inits are done before CollegePlan
    * processes anything.
    */
   void init() {
    /**
    * Factor by which schoolAnnCost grows at year's end.
    */
      schoolCostGrowthFactor= 1 + schoolCostGrowthRate;
      inflationAdjFactor= 1 + inflation;
      incomeTaxRate= fedTaxRate + stateTaxRate;

      // low-bracket filers get the lower capital gains rate
      if (fedTaxRate <= LOW_FED_TAX_RATE_UBOUND) capGainsTaxRate= LOWEST_CAPGAINS_TAX_RATE;
      else capGainsTaxRate= STD_CAPGAINS_TAX_RATE;

      if (taxAcctType == ACCT_TYPE_CD) {
        // CD growth is taxed as income each year
        taxAcctWithdrTaxRate= 0.0;
        taxAcctGrowthTaxRate= incomeTaxRate;
      }
      else {
         // assume 46% of growth is interest and dividends taxed as income;
         // the rest is capital gains, partly realized each year by turnover
         // and the remainder taxed on withdrawal.
         double intDivPartOfGrowth= .46;
         double rotatedPartOfPortf= .46;

         // For example, an income tax rate of .35 and a capital gains rate of .20 give .46 * .35 +
         // .54 * .20 * .46 = .21068, and a withdrawal tax rate of .20 * .54 = .108.
         taxAcctGrowthTaxRate= intDivPartOfGrowth * incomeTaxRate +
            ((1.0 - intDivPartOfGrowth) * capGainsTaxRate * rotatedPartOfPortf);
         taxAcctWithdrTaxRate= capGainsTaxRate * (1.0 - intDivPartOfGrowth);
      }

      plan529WithdrTaxRate= 0.0;
      taxAcctGrowthFactor= 1 + (taxAcctGrowthRate * (1 - taxAcctGrowthTaxRate));
      eduIraGrowthFactor= 1 + eduIraGrowthRate;
      plan529GrowthFactor= 1 + plan529GrowthRate;
      taxAcctWithdrTaxFactor= 1 - taxAcctWithdrTaxRate;
      plan529WithdrTaxFactor= 1 - plan529WithdrTaxRate;

      // Starting balances count as contributions on which growth is assumed.
      taxAcctTotalGrowableContrib+= taxAcctAmt;
      plan529TotalContrib+= plan529Amt;
      plan529TotalGrowableContrib= plan529TotalContrib;
   }

   /**
    * Not supported; returns a fixed message.
    *
    * @param newLine  line separator (unused)
    */
   public String toString(String newLine) {
      return "Not supported in production version.";
   }
}
