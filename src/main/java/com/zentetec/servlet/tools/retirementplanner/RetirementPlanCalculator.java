/*
 * Projects a one- or two-person household's retirement savings year by year, from the current
 * calendar year to the year of the later death, and searches for the growth rate, extra savings or
 * income need that brings the final balance to a goal. The constructor fixes the time span, the
 * earliest retirement year, the after-tax growth factor for the taxable account and whether the
 * income need is a percent or an amount. calculate() fills the YearInfo array and the balance
 * fields in today's dollars, mutating the person and spouse objects as it goes and then restoring
 * them from the clones taken at construction. optimize() and doSavingsOptimSteps() change one
 * input, rerun calculate() repeatedly and read projBalance or the nest egg at retirement, so every
 * getter reports the state left by the last calculate() run.
 */
package com.zentetec.servlet.tools.retirementplanner;

import com.zentetec.calculator.Calculator;
import com.zentetec.calculator.CalculatorException;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class RetirementPlanCalculator extends Calculator
{
   /**
    * When true, optimize() prints each projected balance during the growth-rate search.
    */
   private boolean DEBUG = false;

   public static final double LOWEST_FED_TAX_RATE = .15;
   public static final double STD_CAPGAINS_TAX_RATE = .20;
   public static final double LOWEST_CAPGAINS_TAX_RATE = .10;

   /**
    * Calendar year read from the system clock at construction; index 0 of the year array is this
    * year.
    */
   private int curYear;
   /**
    * Number of simulated years, counting both the current year and the death year of whoever dies
    * last.
    */
   private int totalYears;
   private int retirYear;
   /**
    * Years from now until retirYear, which is also the index of the first retirement year in the
    * year array; zero or negative when retirement has already begun.
    */
   private int retirYearIndex;
   private double inflation;
   /**
    * The working copies are changed year by year inside calculate() and calcAvrgInvestHoldTime();
    * the clones keep the entered values and are used to restore the working copies after each run.
    */
   private Retiree person, personClone;
   private Retiree spouse, spouseClone;
   private double initIncomeNeed;
   private double incNeedAtRetir;
   /**
    * incNeedOptimAdj and incNeedPercentOptimAdj are subtracted from the entered amount or percent;
    * optimize() searches over them and clearOptimizations() sets them back to zero.
    */
   private double incNeedOptimAdj;
   /**
    * Household salary in the year before retirement, in today's dollars; set again by each
    * calculate().
    */
   private double projIncomeAtRetir;
   private double initIncomeNeedPercent;
   private double incNeedPercentOptimAdj;
   /**
    * Holds INCOME_NEED_AS_PCT or INCOME_NEED_AS_AMT, chosen once in the constructor.
    */
   private int incNeedCalcMethod;
   private double growthRate;
   private double annuityGrowthFactor;
   /**
    * Fraction of growth kept after tax; it multiplies growthRate for the taxable share of the nest
    * egg.
    */
   private double taxAcctGrowthTaxFactor;
   /**
    * One entry per simulated year; null until the first calculate().
    */
   private YearInfo[] year;
   /**
    * Balance that optimize() tries to reach with projBalance.
    */
   private double goal;
   /**
    * Balance after the final simulated year's withdrawal; it goes negative by that year's
    * shortfall once the savings are exhausted.
    */
   private double projBalance;
   /**
    * Growth rate found by the last successful growthRate search; the working growthRate is put
    * back afterwards.
    */
   private double targetGrowthRate;
   private double totalCummulRetirIncome;
   private double savingsOptimAdj;    // Adjustment to yearly contribution to other retirement savings
   /**
    * Age at the first year whose need could not be covered: deficitAge holds the person's age,
    * spouseDeficitAge the spouse's age if the person is already dead, and a run sets at most one
    * of them.
    */
   private int deficitAge;
   private int spouseDeficitAge;
   /**
    * Calendar year of that first shortfall; calculate() does not reset it, so it is meaningful
    * only when one of the two ages is set.
    */
   private int deficitYear;

   /**
    * Return codes of optimize().
    */
   public static final int OPTIM_SUCCESS = 0;
   public static final int OPTIM_TARGET_NEVER_REACHED = -1;
   public static final int OPTIM_TARGET_ALWAYS_REACHED = -2;
   public static final int UNKNOWN_OPTIMIZATION = -4;

   /**
    * Upper bound for the growth-rate search; growthRate is used as a fraction (growth factor 1 +
    * growthRate), so 10.0 means 1000% a year.
    */
   public static final double MAX_GROWTH_RATE = 10.0;

   /**
    * A zero initIncomeNeed selects the percent method in the constructor.
    */
   public static final int INCOME_NEED_AS_PCT = 0;
   public static final int INCOME_NEED_AS_AMT = 1;

   /**
    * All rates are fractions. The spouse is cloned and consulted here only when person.married is
    * true, but getInitNestEgg() and calculate() read spouse fields in every case, so they need a
    * non-null spouse.
    */
   public RetirementPlanCalculator(Retiree person, Retiree spouse, double inflation, double annuityInflAdjIntRate, double growthRate, double initIncomeNeed, double initIncomeNeedPercent, double goal)
   {
      this.personClone = (Retiree)person.clone();
      if (person.married)
         this.spouseClone = (Retiree)spouse.clone();

      this.person = person;
      this.spouse = spouse;

      Calendar rightNow = Calendar.getInstance();
      curYear = rightNow.get(Calendar.YEAR);

      // The span runs to the later death: a person aged 40 who dies at 85 gives 85 - 40 + 1 = 46
      // years; if a married spouse dies in a later year, the spouse's ages are used instead.
      if (person.married && person.deathYear < spouse.deathYear)
         totalYears = spouse.deathAge - spouse.age + 1;
      else
         totalYears = person.deathAge - person.age + 1;

      // Retirement mode starts at the earlier of the two retirement years, the same test
      // spouseRetiresFirst() makes.
      retirYear = person.retirYear;
      if (person.married && spouse.retirYear < person.retirYear)
         retirYear = spouse.retirYear;
      retirYearIndex = retirYear - curYear;

      this.goal = goal;
      this.inflation = inflation;
      this.growthRate = growthRate;
      // Retirement-phase growth uses this factor as it stands, without the division by inflation
      // applied before retirement.
      annuityGrowthFactor = 1.0 + annuityInflAdjIntRate;

      // Use lowest capital gains tax rate if retiree is in the lowest federal tax bracket
      double capGainsTaxRate = STD_CAPGAINS_TAX_RATE;
      if (person.fedTaxRate <= LOWEST_FED_TAX_RATE)
         capGainsTaxRate = LOWEST_CAPGAINS_TAX_RATE;

      double incomeTaxRate = person.fedTaxRate + person.stateTaxRate;
      double intDivPartOfGrowth = .46;
      double rotatedPartOfPortf = .46;

      // Ordinary income tax applies to the first fraction of growth, and capital gains tax to the
      // rest, scaled by the second fraction. With federal .25 and state .05: .46 × .30 + .54 × .20
      // × .46 = .138 + .0497 ≈ .188, so taxAcctGrowthTaxFactor ≈ .812.
      double taxAcctGrowthTaxRate = (intDivPartOfGrowth * incomeTaxRate) + ((1.0 - intDivPartOfGrowth) * capGainsTaxRate * rotatedPartOfPortf);
      taxAcctGrowthTaxFactor = 1 - taxAcctGrowthTaxRate;

      this.initIncomeNeed = initIncomeNeed;

      // Only an exact zero amount switches to the percent method; with the amount method
      // initIncomeNeedPercent is never assigned and stays zero.
      if (initIncomeNeed == 0)
      {
         incNeedCalcMethod = INCOME_NEED_AS_PCT;
         this.initIncomeNeedPercent = initIncomeNeedPercent;
      }
      else
         incNeedCalcMethod = INCOME_NEED_AS_AMT;

      deficitAge = Retiree.NO_DEFICIT_AGE;
      spouseDeficitAge = Retiree.NO_DEFICIT_AGE;

   }

   /*  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      annualDataToHashes()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public Hashtable[] annualDataToHashes()
   {
      // Returns null if calculate() has never run, since the year array is built there.
      if (year == null)
         return null;

      Hashtable[] hh = new Hashtable[year.length];

      for (int i = 0; i < year.length; i++)
         hh[i] = year[i].toHash();

      return hh;
   }


   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      calcAvrgInvestHoldTime()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double calcAvrgInvestHoldTime()
   {
      // Estimates how many years, on average, each dollar of the retirement balance has been
      // invested. The starting balance and every pre-retirement deposit are weighted by the years
      // left until retirYear times their grown value, and the sum is divided by the grown balance.
      // Growth here is nominal, not the real factors of calculate(), and year[i].calendYear is
      // read, so calculate() must have run first.
      double nestEgg = getInitNestEgg();
      double taxAcctNestEgg = getInitTaxAcctNestEgg();
      // Guards the division when the balance is zero or negative.
      double partOfNestEggOnTaxAcct = nestEgg <= 0.0 ? 0.0 : taxAcctNestEgg / nestEgg;

      double inflInvestGrowthFactor = (1 + growthRate);
      double taxInflInvestGrowthFactor = (1 + (growthRate * taxAcctGrowthTaxFactor));
      double curSavingsOptimAdj = savingsOptimAdj;
      // The starting balance counts as held for all years until retirement; its tax-deferred and
      // taxable parts each grow at their own rate.
      double totalDollarYears = nestEgg * (1.0 - partOfNestEggOnTaxAcct) * (retirYear - curYear) * Math.pow(inflInvestGrowthFactor, (retirYear - curYear));
      totalDollarYears += nestEgg * partOfNestEggOnTaxAcct * (retirYear - curYear) * Math.pow(taxInflInvestGrowthFactor, (retirYear - curYear));
      double totCurYearContrib = 0.0;
      double nestEggSnapshot = 0.0;

      // Walks the whole span, but only years before retirYear change anything.
      for (int i = 0; i < totalYears; i++)
      {
         totCurYearContrib = 0.0;
         nestEggSnapshot = nestEgg;

         if (year[i].calendYear < retirYear)
         {
            nestEgg += person.salary * (person.portionSalTo401 + person.portionSalTo401Empl);
            nestEgg += spouse.salary * (spouse.portionSalTo401 + spouse.portionSalTo401Empl);
            nestEgg += person.contToIRA + spouse.contToIRA + person.contToOtherRetSav;
            nestEgg += curSavingsOptimAdj;
            // This year's deposits, measured as the rise in nestEgg since the snapshot.
            totCurYearContrib = nestEgg - nestEggSnapshot;
            taxAcctNestEgg += person.contToOtherRetSav;
            taxAcctNestEgg += curSavingsOptimAdj;
            partOfNestEggOnTaxAcct = nestEgg <= 0.0 ? 0.0 : taxAcctNestEgg / nestEgg;

            // Tax-deferred deposits (everything except other savings and the savings adjustment)
            // are weighted by years left times grown value; 1,000 deposited 5 years before
            // retirement at 7% adds 1,000 × 5 × 1.07^5 ≈ 7,013 dollar-years.
            totalDollarYears += ((totCurYearContrib - person.contToOtherRetSav - curSavingsOptimAdj) * (retirYear - year[i].calendYear) * Math.pow(inflInvestGrowthFactor, (retirYear - year[i].calendYear)));
            totalDollarYears += ((person.contToOtherRetSav + curSavingsOptimAdj) * (retirYear - year[i].calendYear) * Math.pow(taxInflInvestGrowthFactor, (retirYear - year[i].calendYear)));

            // Grows the whole balance by a blend of the two factors weighted by the taxable share.
            nestEgg *= (inflInvestGrowthFactor * (1.0 - partOfNestEggOnTaxAcct)) + (taxInflInvestGrowthFactor * partOfNestEggOnTaxAcct);

            taxAcctNestEgg *= taxInflInvestGrowthFactor;

            // Adjust salaries for yearly raise
            person.salary *= (1.0 + person.raise);
            spouse.salary *= (1.0 + spouse.raise);
            // Adjust contributions to IRAs and other retirement savings for inflation
            person.contToIRA *= (1.0 + inflation);
            spouse.contToIRA *= (1.0 + inflation);
            person.contToOtherRetSav *= (1.0 + inflation);
            spouse.contToOtherRetSav *= (1.0 + inflation);
            // The local copy is inflated so that the savingsOptimAdj field itself stays unchanged.
            curSavingsOptimAdj *= (1.0 + inflation);
         }
      }

      // Reset yearly salary figures
      person = (Retiree)personClone.clone();
      if (person.married)
         spouse = (Retiree)spouseClone.clone();

      // A final balance of zero makes this floating-point division give infinity or NaN.
      return (totalDollarYears / nestEgg);
   }


   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      calculate()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public void calculate() throws CalculatorException
   {
      // Runs one full simulation in today's dollars: pre-retirement years add salary-based and
      // other contributions and grow at real rates, and retirement years draw any income shortfall
      // from the nest egg. Every output field is reset first except deficitYear.
      double incomeDeficit = 0.0;
      projBalance = 0.0;
      totalCummulRetirIncome = 0.0;
      deficitAge = Retiree.NO_DEFICIT_AGE;
      spouseDeficitAge = Retiree.NO_DEFICIT_AGE;

      clearYearInfoArray();

      // Real household salary in the year before retirYear. For salary 50,000, raise .04,
      // inflation .03 and retirement 10 years away: 50,000 × (1.04/1.03)^9 ≈ 54,540.
      projIncomeAtRetir = person.salary * Math.pow((1+person.raise)/(1+inflation),((retirYear-curYear)-1)) + spouse.salary * Math.pow((1+spouse.raise)/(1+inflation),((retirYear-curYear)-1));

      // With 80% and no adjustment that example needs about 43,630 a year from retirYear on; the
      // need stays flat in today's dollars.
      if (incNeedCalcMethod == INCOME_NEED_AS_PCT)
         incNeedAtRetir = projIncomeAtRetir * (initIncomeNeedPercent - incNeedPercentOptimAdj) / 100.0;
      else if (incNeedCalcMethod == INCOME_NEED_AS_AMT)
         incNeedAtRetir = initIncomeNeed - incNeedOptimAdj;

      double nestEgg = getInitNestEgg();
      double taxAcctNestEgg = getInitTaxAcctNestEgg();
      // Starts at zero but is recomputed in every pre-retirement year before the growth step uses
      // it.
      double partOfNestEggOnTaxAcct = 0.0;
      // Real growth factors: nominal growth divided by inflation, with the taxable one taken after
      // tax.
      double investGrowthFactor = (1 + growthRate)/(1 + inflation);
      double taxInvestGrowthFactor = (1 + (growthRate * taxAcctGrowthTaxFactor))/(1 + inflation);

      for (int i = 0; i < totalYears; i++)
      {
         // Salary-based contributions stop at each person's own retirement age, while the IRA and
         // other contributions below continue until the household retirYear.
         if (year[i].age == Retiree.DEAD)
            year[i].salary = 0.0;
         else if (year[i].age < person.retirAge)
         {
            year[i].salary = person.salary;
            nestEgg += person.salary * (person.portionSalTo401 + person.portionSalTo401Empl);
         }
         else
            year[i].salary = 0.0;

         if (person.married)
         {
            if (year[i].spouseAge == Retiree.DEAD)
               year[i].spSalary = 0.0;
            else if (year[i].spouseAge < spouse.retirAge)
            {
               year[i].spSalary = spouse.salary;
               nestEgg += spouse.salary * (spouse.portionSalTo401 + spouse.portionSalTo401Empl);
            }
            else
               year[i].spSalary = 0.0;
         }

         if (year[i].calendYear < retirYear)
         {
            nestEgg += person.contToIRA + spouse.contToIRA + person.contToOtherRetSav;
            nestEgg += savingsOptimAdj;
            taxAcctNestEgg += person.contToOtherRetSav;
            taxAcctNestEgg += savingsOptimAdj;
            partOfNestEggOnTaxAcct = nestEgg <= 0.0 ? 0.0 : taxAcctNestEgg / nestEgg;
         }

         // After a person's death their benefit continues, scaled by their survivor factor; a
         // living person receives it only from the later of MIN_SS_AGE and the chosen start age.
         if (year[i].age == Retiree.DEAD)
            year[i].socSec = person.socSec * person.ssSurvivFactor;
         else if (year[i].age >= Retiree.MIN_SS_AGE && year[i].age >= person.socSecAge)
            year[i].socSec = person.socSec;
         else
            year[i].socSec = 0.0;

         if (person.married)
         {
            if (year[i].spouseAge == Retiree.DEAD)
               year[i].spSocSec = spouse.socSec * spouse.ssSurvivFactor;
            else if (year[i].spouseAge >= Retiree.MIN_SS_AGE && year[i].spouseAge >= spouse.socSecAge)
               year[i].spSocSec = spouse.socSec;
            else
               year[i].spSocSec = 0.0;
         }

         // Pension and other income follow the same pattern, each from its own start age and with
         // no minimum age.
         if (year[i].age == Retiree.DEAD)
            year[i].pension = person.pension * person.pensionSurvivFactor;
         else if (year[i].age < person.pensionAge)
            year[i].pension = 0.0;
         else
            year[i].pension = person.pension;

         if (person.married)
         {
            if (year[i].spouseAge == Retiree.DEAD)
               year[i].spPension = spouse.pension * spouse.pensionSurvivFactor;
            else if (year[i].spouseAge < spouse.pensionAge)
               year[i].spPension = 0.0;
            else
               year[i].spPension = spouse.pension;
         }

         if (year[i].age == Retiree.DEAD)
            year[i].otherRetInc = person.otherRetInc * person.otherRetIncSurvivFactor;
         else if (year[i].age < person.otherRetIncAge)
            year[i].otherRetInc = 0.0;
         else
            year[i].otherRetInc = person.otherRetInc;

         if (person.married)
         {
            if (year[i].spouseAge == Retiree.DEAD)
               year[i].spOtherRetInc = spouse.otherRetInc * spouse.otherRetIncSurvivFactor;
            else if (year[i].spouseAge < spouse.otherRetIncAge)
               year[i].spOtherRetInc = 0.0;
            else
               year[i].spOtherRetInc = spouse.otherRetInc;
         }

         double totalAnnRetirInc = 0.0;

         totalAnnRetirInc += year[i].pension + year[i].spPension;
         totalAnnRetirInc += year[i].socSec + year[i].spSocSec;
         totalAnnRetirInc += year[i].otherRetInc + year[i].spOtherRetInc;

         // Benefit income of every year, before and after retirement, goes into the cumulative
         // total.
         totalCummulRetirIncome += totalAnnRetirInc;
         // Added with += onto the entry left by clearBalances(), so clearing the array before the
         // loop matters.
         year[i].totalIncome += totalAnnRetirInc;
         year[i].totalIncome += year[i].salary + year[i].spSalary;

         // Three cases: income covers the need, the nest egg covers the gap, or the nest egg is
         // emptied and the rest becomes a deficit. With need 40,000, income 30,000 and balance
         // 5,000, the 5,000 is taken, the deficit is 5,000 and projBalance becomes -5,000.
         if (year[i].calendYear >= retirYear)
         {
            if ((incomeDeficit = incNeedAtRetir - year[i].totalIncome) <= 0.0)
               projBalance = nestEgg;
            else if (incomeDeficit <= nestEgg)
            {
               year[i].takenFromNestEgg = incomeDeficit;
               nestEgg -= year[i].takenFromNestEgg;
               // projBalance is overwritten in each retirement year, so after the loop it reflects
               // only the final year.
               projBalance = nestEgg;
            }
            else
            {
               year[i].takenFromNestEgg = nestEgg;
               nestEgg -= year[i].takenFromNestEgg;
               projBalance = nestEgg;
               year[i].deficit = incomeDeficit - year[i].takenFromNestEgg;
               projBalance -= year[i].deficit;
               // Records only the first shortfall; once the person is dead it records the spouse's
               // age instead.
               if (deficitAge == Retiree.NO_DEFICIT_AGE && spouseDeficitAge == Retiree.NO_DEFICIT_AGE)
               {
                  if (year[i].age != Retiree.DEAD)
                     deficitAge = year[i].age;
                  else
                     spouseDeficitAge = year[i].spouseAge;
                  deficitYear = year[i].calendYear;
               }
            }
         }

         // Income plus withdrawal; equals the need whenever the nest egg can cover the gap.
         year[i].totalIncomePlus = year[i].totalIncome + year[i].takenFromNestEgg;

         // Balance after this year's deposits and withdrawal but before growth; nestEggYE below
         // holds it after growth.
         year[i].nestEgg = nestEgg;

         // Retirement years grow by annuityGrowthFactor; earlier years by the real factors
         // weighted by the taxable share.
         if (year[i].calendYear >= retirYear)
            nestEgg *= annuityGrowthFactor;
         else
         {
            nestEgg *= (investGrowthFactor * (1.0 - partOfNestEggOnTaxAcct)) + (taxInvestGrowthFactor * partOfNestEggOnTaxAcct);
            taxAcctNestEgg *= taxInvestGrowthFactor;
         }

         // Ensure salaries fit inflation
         person.salary *= (1 + person.raise) / (1 + inflation);
         spouse.salary *= (1 + spouse.raise) / (1 + inflation);
         person.pension *= person.pensionAdjFactor;      // Adjust pension for inflation
         spouse.pension *= spouse.pensionAdjFactor;
         person.otherRetInc *= person.otherRetIncAdjFactor;
         spouse.otherRetInc *= spouse.otherRetIncAdjFactor;
         year[i].nestEggYE = nestEgg;
      }

      // Reset yearly salary figures
      person = (Retiree)personClone.clone();
      if (person.married)
         spouse = (Retiree)spouseClone.clone();
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      clearOptimizations()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public void clearOptimizations()
   {
      // The next calculate() then uses the entered need and savings with no adjustment.
      incNeedOptimAdj = 0.0;
      incNeedPercentOptimAdj = 0.0;
      savingsOptimAdj = 0.0;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      clearYearInfoArray()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   private void clearYearInfoArray()
   {
      // totalYears is fixed after construction, so the array is built once and only cleared on
      // later runs.
      if (year == null || year.length != totalYears)
         year = makeYearInfoArray();

      for (int i = 0; i < totalYears; i++)
         year[i].clearBalances();
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      doSavingsOptimSteps()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public void doSavingsOptimSteps(Vector annTaxSavContribAdjstmts, Vector nestEggs) throws CalculatorException
   {
      // Replays the current savingsOptimAdj in equal steps starting from zero, running calculate()
      // at each and appending a label and the nest egg at retirement to the two vectors, so the
      // effect of the adjustment can be shown as a series.
      double savingsOptimAdjCopy = savingsOptimAdj;
      int numSteps = 0;
      double range, step;

      // The step comes from the magnitude of the adjustment, one decade p at a time: below 30·p
      // gives 5·p, below 60·p 10·p, below 85·p 15·p, below 100·p 20·p, for p from 1 to 1,000,000.
      // 4,500 fails every test at p = 1 and 10, then is below 6,000 at p = 100, giving a step of
      // 1,000; a magnitude of 100,000,000 or more keeps the step of 1.
      range = Math.abs(savingsOptimAdj);

      step = 1.0;
      for (int p = 1; p <= 1000000; p *= 10)
      {
         if (range < (30 * p))
         {
            step = 5 * p;
            break;
         }
         else if (range < (60 * p))
         {
            step = 10 * p;
            break;
         }
         else if (range < (85 * p))
         {
            step = 15 * p;
            break;
         }
         else if (range < (100 * p))
         {
            step = 20 * p;
            break;
         }
      }

      savingsOptimAdj = 0.0;

      // Any step from the table reaches the target within seven runs, so the 15-run cap stops the
      // walk only when the step stayed at 1, and savingsOptimAdj is then left at the last value
      // tried. For 4,500 the runs are 0, 1,000, 2,000, 3,000, 4,000, then 5,000 is clamped to
      // 4,500, six runs in all; a zero adjustment gives a single unadjusted run.
      while (numSteps++ < 15)
      {
         // Comparing magnitudes works for negative targets too, because the walk always moves
         // toward the target's sign.
         if (Math.abs(savingsOptimAdj) > Math.abs(savingsOptimAdjCopy))
            savingsOptimAdj = savingsOptimAdjCopy;

         calculate();
         String s;
         // Labels are "unadjusted" for zero, a leading "+" for positive whole amounts and the
         // minus sign from String.valueOf for negatives; fractions are truncated toward zero.
         if ( savingsOptimAdj == 0 )
            s = "unadjusted";
         else if (savingsOptimAdj > 0)
            s = String.valueOf( (long)savingsOptimAdj );
         else
            s = String.valueOf( (long)savingsOptimAdj );
         if ( (long)savingsOptimAdj > 0 )
            s = "+" + s;
         annTaxSavContribAdjstmts.add( s );
         nestEggs.add( String.valueOf( (long)getNestEggAtRetir() ) );

         // Exact equality ends the walk; it holds after the clamp because both then hold the same
         // double.
         if (savingsOptimAdj == savingsOptimAdjCopy)
            break;
         else if (savingsOptimAdj < savingsOptimAdjCopy)
            savingsOptimAdj += step;
         else
            savingsOptimAdj -= step;
      }
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getAmountLeftToHeirs()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getAmountLeftToHeirs()
   {
      // A negative final balance, meaning a shortfall in the last year, reports as nothing left.
      if (projBalance < 0.0)
         return 0.0;

      return projBalance;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getContToOtherRetSav()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getContToOtherRetSav()
   {
      // Reads the working person, which calculate() restores to the entered value after each run.
      return person.contToOtherRetSav;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getDeficitAge()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public int getDeficitAge()
   {
      return deficitAge;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getDeficitYear()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public int getDeficitYear()
   {
      return deficitYear;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getFinalYear()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public int getFinalYear()
   {
      return curYear + totalYears - 1;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getGoal()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getGoal()
   {
      return goal;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getIncNeedOptimAdj()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getIncNeedOptimAdj()
   {
      return incNeedOptimAdj;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getInitIncNeedPercent()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getInitIncNeedPercent()
   {
      return initIncomeNeedPercent;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getInitIncomeNeed()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getInitIncomeNeed()
   {
      return initIncomeNeed;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getInitNestEgg()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getInitNestEgg()
   {
      // Starting balance: both people's 401 and IRA balances plus the person's other savings,
      // which are also the taxable part.
      return  person.init401 + spouse.init401 + person.initIRA + spouse.initIRA + person.initOtherRetSav;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getInitTaxAcctNestEgg()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getInitTaxAcctNestEgg()
   {
      // Only the person's other savings count as taxable, matching the contributions that
      // calculate() adds to taxAcctNestEgg.
      return person.initOtherRetSav;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getNestEggAtRetir()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getNestEggAtRetir()
   {
      // Year-end balance of the last year before retirYear, or the starting balance if retirement
      // has already begun; needs calculate() to have filled the array.
      return retirYearIndex <= 0 ? getInitNestEgg() : year[retirYearIndex - 1].nestEggYE;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getOptimIncomeNeed()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getOptimIncomeNeed()
   {
      // Always derived from the amount, even when the percent method is in use.
      return initIncomeNeed - incNeedOptimAdj;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getOptimOtherRetSav()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getOptimOtherRetSav()
   {
      // Entered other-savings contribution plus the adjustment; after a savings search that starts
      // at -contToOtherRetSav, this can be as low as zero.
      return person.contToOtherRetSav + savingsOptimAdj;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getPerson()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public Retiree getPerson()
   {
      return person;
   }
   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getPersonClone()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public Retiree getPersonClone()
   {
      // A copy of the working person, not of personClone; the two agree between runs because
      // calculate() restores person from the clone.
      return (Retiree)person.clone();
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getProjBalance()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getProjBalance()
   {
      return projBalance;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getRetirIncSalaryPct()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getRetirIncSalaryPct()
   {
      // Percent of the pre-retirement household salary that the possibly optimized need
      // represents; zero when that salary is zero.
      if (projIncomeAtRetir == 0.0)
         return 0.0;
      else
         return getRetirIncome() * 100 / projIncomeAtRetir;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getRetirIncome()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getRetirIncome()
   {
      // Same formula calculate() uses for incNeedAtRetir, recomputed from the current adjustments,
      // so it can differ from incNeedAtRetir if they changed after the last run.
      if (incNeedCalcMethod == INCOME_NEED_AS_PCT)
         return (initIncomeNeedPercent - incNeedPercentOptimAdj) * (projIncomeAtRetir / 100);
      else
         return initIncomeNeed - incNeedOptimAdj;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getRetirYear()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public int getRetirYear()
   {
      return retirYear;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getSavingsOptimAdj()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getSavingsOptimAdj()
   {
      return savingsOptimAdj;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getSpouse()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public Retiree getSpouse()
   {
      return spouse;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getSpouseClone()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public Retiree getSpouseClone()
   {
      return (Retiree)spouse.clone();
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getSpouseDeficitAge()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public int getSpouseDeficitAge()
   {
      return spouseDeficitAge;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getTargetGrowthRate()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getTargetGrowthRate()
   {
      return targetGrowthRate;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getTotalCummulRetirIncome()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getTotalCummulRetirIncome()
   {
      return totalCummulRetirIncome;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getTotalCummulRetirNeed()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public double getTotalCummulRetirNeed()
   {
      // Flat need times the years from retirYear through the final year; 46 years with retirement
      // 10 years away gives 36 years of need.
      return incNeedAtRetir * (totalYears - retirYearIndex);
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getTotalYears()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public int getTotalYears()
   {
      return totalYears;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getYear()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public YearInfo[] getYear()
   {
      return year;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      getYearsUntilRetire()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public int getYearsUntilRetire()
   {
      return retirYearIndex;
   }

   private YearInfo[] makeYearInfoArray()
   {
      // Age is the current age plus the year offset through the death year and Retiree.DEAD
      // afterwards; for an unmarried person spouseAge is not set.
      YearInfo[] yr = new YearInfo[totalYears];
      for (int i = 0; i < totalYears; i++)
      {
         yr[i] = new YearInfo();
         yr[i].calendYear = curYear + i;
         if (yr[i].calendYear <= person.deathYear)
            yr[i].age = person.age + i;
         else
            yr[i].age = Retiree.DEAD;
         if (person.married)
         {
            if (yr[i].calendYear <= spouse.deathYear)
               yr[i].spouseAge = spouse.age + i;
            else
               yr[i].spouseAge = Retiree.DEAD;
         }
      }
      return yr;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      optimize()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public int optimize(String param) throws CalculatorException
   {
      // Every branch works by trial: change one input, call calculate() and compare projBalance
      // with goal. The input moves by a fixed step until the goal is overshot, then backs off one
      // step and divides the step by ten, so the result approaches the boundary from the side it
      // started on. The adjustment found stays in its field; only the growth rate is put back.
      double step;
      // Gives a fresh projection even when param is not recognized.
      calculate();

      if (param.equals("growthRate"))
      {
         double growthRateCopy = growthRate;
         // Tests a -100% rate first: if even total loss meets the goal, any rate does.
         growthRate = -1.0;
         calculate();

         if (projBalance >= goal)
         {
            growthRate = growthRateCopy;
            return OPTIM_TARGET_ALWAYS_REACHED;
         }

         int idx = 0;
         // Starts at 0.1 (10 points) per step and ends when a rate meets the goal exactly or the
         // step falls below .00001, leaving growthRate just below the smallest rate that
         // overshoots the goal.
         for (step = .1F; projBalance < goal && step >= .00001; )
         {
            growthRate += step;
            calculate();

            if (DEBUG)
               System.out.println("Projected Balance : " + (long)projBalance);

            if (projBalance > goal)
            {
               growthRate -= step;
               calculate();
               step /= 10;
            }
            // More than 1,001 passes or a rate above MAX_GROWTH_RATE gives up; the projection
            // fields then reflect the last rate tried, not the restored one.
            if (idx++ > 1000 || growthRate > MAX_GROWTH_RATE)
            {
               growthRate = growthRateCopy;
               return OPTIM_TARGET_NEVER_REACHED;
            }
         }
         targetGrowthRate = growthRate;
         growthRate = growthRateCopy;
      }
      else if (param.equals("savings"))
      {
         // Starts with zero total other savings; if that already meets the goal, the adjustment is
         // left there.
         savingsOptimAdj = -person.contToOtherRetSav;
         calculate();

         if (projBalance >= goal)
            return OPTIM_TARGET_ALWAYS_REACHED;

         int idx = 0;
         // Steps of 1,000 a year, refined down to 0.01; the 1,001-pass cap counts refinement
         // passes as well.
         for (step = 1000; projBalance < goal && step >= .01; )
         {
            savingsOptimAdj += step;
            calculate();

            if (projBalance > goal)
            {
               savingsOptimAdj -= step;
               calculate();
               step /= 10;
            }

            if (idx++ > 1000)
               return OPTIM_TARGET_NEVER_REACHED;
         }
      }
      else if (param.equals("needs") && incNeedCalcMethod == INCOME_NEED_AS_PCT)
      {
         // An adjustment equal to the entered percent makes the need zero; if even that misses the
         // goal, no need can meet it. The search then lowers the adjustment, raising the need, in
         // 10-point steps: with 80% entered the need goes 0%, 10%, 20% and so on, backing off when
         // the balance drops below the goal.
         incNeedPercentOptimAdj = initIncomeNeedPercent;
         calculate();

         if (projBalance < goal)
            return OPTIM_TARGET_NEVER_REACHED;

         for (step = 10; projBalance > goal && step >= .00001; )
         {
            incNeedPercentOptimAdj -= step;
            calculate();

            if (projBalance < goal)
            {
               incNeedPercentOptimAdj += step;
               calculate();
               step /= 10;
            }
         }
      }
      else if (param.equals("needs") && incNeedCalcMethod == INCOME_NEED_AS_AMT)
      {
         // Same search on the amount, from zero need upward in steps of 10,000 refined down to
         // 0.01.
         incNeedOptimAdj = initIncomeNeed;
         calculate();

         if (projBalance < goal)
            return OPTIM_TARGET_NEVER_REACHED;

         for (step = 10000; projBalance > goal && step >= .01; )
         {
            incNeedOptimAdj -= step;
            calculate();

            if (projBalance < goal)
            {
               incNeedOptimAdj += step;
               calculate();
               step /= 10;
            }
         }
      }
      else
         return UNKNOWN_OPTIMIZATION;

      return OPTIM_SUCCESS;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      setContToOtherRetSav()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public void setContToOtherRetSav(double contToOtherRetSav)
   {
      // Both copies are set because calculate() replaces person with a clone of personClone after
      // every run.
      person.contToOtherRetSav = contToOtherRetSav;
      personClone.contToOtherRetSav = contToOtherRetSav;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      setGrowthRate()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public void setGrowthRate(double growthRate)
   {
      // Takes effect on the next calculate(); optimize("growthRate") puts back whatever value is
      // set here.
      this.growthRate = growthRate;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      setSavingsOptimAdj()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public void setSavingsOptimAdj(double savingsOptimAdj)
   {
      // doSavingsOptimSteps() walks toward the value set here.
      this.savingsOptimAdj = savingsOptimAdj;
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      spouseRetiresFirst()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public boolean spouseRetiresFirst()
   {
      return  (person.married && spouse.retirYear < person.retirYear);
   }

   /* *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****
      toString()
   *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****  *****/
   public String toString(String newLine)
   {
      // Reports the fields of the last run; a negative deficit age prints as never running out of
      // money.
      StringBuffer sb = new StringBuffer();

      sb.append("Current year: " + curYear);
      sb.append(newLine);
      sb.append("Years until both spouses pass away: " + totalYears);
      sb.append(newLine);
      sb.append("Retirement year of spouse who retires earlier: " + retirYear);
      sb.append(newLine);
      sb.append("Inflation: " + (inflation * 100) + "%");
      sb.append(newLine);
      sb.append("Desired annual retir. income (may be adjusted/optimized): " + incNeedAtRetir);
      sb.append(newLine);
      if (incNeedCalcMethod == INCOME_NEED_AS_AMT )
         sb.append("Desired annual retir. income (entered by user): " + initIncomeNeed);
      else
         sb.append("Desired annual retir. income as % of income in pre-retirement year: " + initIncomeNeedPercent);
      sb.append(newLine);
      if (incNeedCalcMethod == INCOME_NEED_AS_AMT)
      {
         sb.append("Desired annual retir. income optimization adjustment: " + incNeedOptimAdj);
         sb.append(newLine);
      }
      sb.append("growthRate: " + growthRate);
      sb.append(newLine);
      sb.append("annuityGrowthFactor: " + annuityGrowthFactor);
      sb.append(newLine);
      sb.append("taxAcctGrowthTaxFactor: " + taxAcctGrowthTaxFactor);
      sb.append(newLine);
      sb.append("Projected balance at death (assuming mean return): " + projBalance);
      sb.append(newLine);
      sb.append("Desired annual retir. income (as salary %) optimization adjustment: " + incNeedPercentOptimAdj);
      sb.append(newLine);
      sb.append("Desired annual retir. income optimization adjustment: " + incNeedOptimAdj);
      sb.append(newLine);
      sb.append("Savings optimization adjustment: " + savingsOptimAdj);
      sb.append(newLine);
      if (deficitAge >= 0)
         sb.append("Age when retiree runs out of money: " + deficitAge);
      else
         sb.append("Retiree never runs out of money.");
      sb.append(newLine);
      if (person.isMarried())
      {
         if (spouseDeficitAge >= 0)
            sb.append("Age when surviving spouse will run out of money: " + spouseDeficitAge);
         else
            sb.append("Spouse never runs out of money.");
      }

      return sb.toString();
   }
}
