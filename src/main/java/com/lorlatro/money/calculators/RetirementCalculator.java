package com.lorlatro.money.calculators;

import java.text.NumberFormat;
import java.util.Date;

/**
 * RetirementCalculator provides users with insight into their retirement
 * planning choices by calculating he or she is set or not given the choices
 * the user makes.
 * 
 */

public class RetirementCalculator extends Calculator {

	/**
	 * the starting year for this calculation
	 */
	int curYear;
  
	/**
	 * the number of years covered by this plan, up to the year that the last of
	 * the Retirees dies
	 */
	int totalYears;
  
	/**
	 * the year when the first of the Retirees retires
	 */
	int retirYear;
  
	/**
	 * the index of the retirement year, counted from curYear
	 */
	int retirYearIndex;
  
	/**
	 * what percentage of inflation is expected
	 */
	double inflation;
  
	/**
	 * if all values reported should be in todays money (as opposed to having been
	 * inflation adjusted
	 */
	boolean todaysDollars;
  
	/**
	 * the Retiree that this RetirementCalculator object represents
	 */
	Retiree person;
  
	/**
	 * A clone of the Retiree that this RetirementCalculator object represents.
	 * Used to reset initial conditions after a calculation.
	 */
	Retiree personClone;
  
	/**
	 * the Retiree that is the spouse of this RetirementCalculator object
	 */
	Retiree spouse;
  
	/**
	 * A clone of the Retiree that is the spouse of this RetirementCalculator
	 * object. Used to reset initial conditions after a calculation.
	 */
	Retiree spouseClone;

	/**
	 * the projected income needed at retirement
	 */
	double initIncomeNeed;
  
	/**
	 * the dollar amount of income needed at retirement
	 */
	double incNeedAtRetir;
  
	/**
	 * the optimization adjustment for retirement income value
	 */
	double incNeedOptimAdj;
  
	/**
	 * the projected income the Retreees may expect
	 */
	double projIncomeAtRetir;
  
	/**
	 * the desired retirement income, represented by a percent of the projected
	 * income. Ex: if projIncomeAtRetir is 100,000 and initIncomeNeedPercent is
	 * 90, the income need will be 90,000
	 */
	double initIncomeNeedPercent;

	/**
	 * the optimization percentage offset for incomeNeedPercent
	 */
	double incNeedPercentOptimAdj;

  /**
   * a flag to show which option is used to calculate income needed at retirement:
   * if initIncomeNeedPercent is calc'd, incNeedCalcMethod = 0, if
   * initIncomeNeed is calc'd, incNeedCalcMethod = 1
   */
	int incNeedCalcMethod;
	
	/**
	 * Adjustment factor to inflate or deflate projected pension benefits each
	 * year depending upon whether todaysDollars is true or false
	 */
	double pensionAdjFactor;
	
	/**
	 * Adjustment factor to inflate or deflate projected SS benefits each
	 * year depending upon whether todaysDollars is true or false
	 */
	double ssAdjFactor;
	
	/**
	 * Adjustment factor to inflate or deflate projected income from retirement
	 * savings plans other than pension plans depending upon whether todaysDollars
	 * is true or false
	 */
	double otherRetIncAdjFactor;
	
	/**
	 * Adjustment factor to inflate or deflate contributions to savings plans including
	 * IRAs, 401ks, and other plans depending upon whether todaysDollars
	 * is true or false
	 */
	double savPlanAdjFactor;
	
	/**
	 * Adjustment factor to inflate or deflate growth of retirement savings
	 * with interest or investment gains depending upon whether todaysDollars
	 * is true or false
	 */
	double savingsGrowthFactor;

  /**
   * One row per calendar year of the plan. Unset amounts stay 0.
   */
  class YearInfo {
  	// calendar year corresponding to this annual data record
		int calendYear;
  	// person's age at this year
		int age;
  	// spouse's age at this year
		int spouseAge;
  	// total savings of retiree resources at this year
		double nestEgg;
  	// person's salary at this year
		double salary;
  	// spouse's salary at this year
		double spSalary;
  	// person's annual social security benefit at this year
		double socSec;
  	// spouse's annual social security benefit at this year
		double spSocSec;
  	// person's annual pension benefit at this year
		double pension;
  	// spouse's annual pension benefit at this year
		double spPension;
  	// person's annual other retirement income at this year
		double otherRetInc;
  	// spouse's annual other retirement income at this year
		double spOtherRetInc;
  	// total retiree income from all sources at this year
		double totalIncome;
  	// amount removed from nest egg to make up income deficit, if any
		double takenFromNestEgg;
  	// income shortage for the year, if any
		double deficit;
  	// total income for the year plus any income from the nestegg
		double totalIncomePlus;

		/**
		 * Pipe-separated row whose columns must match toTableHeader: 15 columns when married, 10
		 * when single. Amounts are cut to whole units and grouped by the default locale.
		 */
		public String toFormattedString(boolean married) {
			NumberFormat nf = NumberFormat.getInstance();
			String str;
	
			if (married) {
				str = calendYear + "|";
				// DEAD rows print a blank age cell.
				if (age >= 0)
					str += age + "|";
				else
					str += " |";
				if (spouseAge >= 0)
					str += spouseAge + " |";
				else
					str += " |";
				str += nf.format((long) nestEgg) + "|"
						+ nf.format((long) salary) + "|"
						+ nf.format((long) spSalary) + "|"
						+ nf.format((long) socSec) + "|"
						+ nf.format((long) spSocSec) + "|"
						+ nf.format((long) pension) + "|"
						+ nf.format((long) spPension) + "|"
						+ nf.format((long) otherRetInc) + "|"
						+ nf.format((long) spOtherRetInc) + "|"
						+ nf.format((long) totalIncome) + "|"
						+ nf.format((long) takenFromNestEgg) + "|"
						+ nf.format((long) totalIncomePlus);
			} else {
				// In the single layout the age is printed as is, so DEAD shows as -1.
				str = calendYear + "|" + age + "|" + nf.format((long) nestEgg)
						+ "|" + nf.format((long) salary) + "|"
						+ nf.format((long) socSec) + "|"
						+ nf.format((long) pension) + "|"
						+ nf.format((long) otherRetInc) + "|"
						+ nf.format((long) totalIncome) + "|"
						+ nf.format((long) takenFromNestEgg) + "|"
						+ nf.format((long) totalIncomePlus);
			}
			return str;
		} // end toFormattedString

		public String toTableHeader(boolean married) {
			if (married)
				return "Year|Age|Spous'e Age|Your Nestegg|Salary|Spouse's Salary|Social Security|"
						+ "Spouse's Social Security|Pension|Spouse's Pension|"
						+ "Other Retirement Income|Spouse's Other Retirement Income|"
						+ "All Income|Taken from Nestegg|Total Income";
			else
				return "Year|Age|Your Nestegg|Salary|Social Security|Pension|"
						+ "Other Retirement Income|All Income|Taken from Nestegg|"
						+ "Total Income";
		} // end toTableHeader
	
  } // end YearInfo class

  /**
   * Each row of year[] represents a year's summary
   */
	YearInfo[] year;

	/**
	 * the dollar amount the users wants left over for their heirs
	 */
	double goal;

  /**
   * after all calculations are done, this holds what is the resultant
   * value after all calculations, either positive for amount left over
   * or negative showingt he deficit
   */
	double projBalance;

  /**
   * The adjustment, if any, which is added to the otherRetSavings value
   * in order to meet the projBalance goal
   */
	double savingsOptimAdj;
	
  /**
   * the age of the Retiree at which they go broke, if ever
   */
	int deficitAge;
	
  /**
   * the age of the Retiree's spouse at which they go broke, if ever. Only 
   * set if the Retiree has already died at that point
   */
	int spouseDeficitAge;
	
  /**
   * the year in which the first deficit occurs
   */
	int deficitYear;
	
  /**
   * the year in which the nestegg reaches it's maximum
   */
	int maxSavYear;
	
  /**
   * the balance of the nestegg at maxSavYear
   */
	double maxSavings;
	
	/**
	 * Sets up the calculator for a retiree and spouse.
	 * 
	 * @param person Retiree who's financial situation is in question
	 * @param spouse Retiree's spouse's financial situation
	 * @param inflation expected inflation rate
	 * @param todaysDollars boolean flag if number should be in today's dollars
	 * @param intRate nestEgg growth rate
	 * @param pensionAdjFactor annual adjustment factor for the pension amount 
	 * @param otherRetIncAdjFactor annual adjustment factor for the other retirement income amount
	 * @param initIncomeNeed initial income need
	 * @param initIncomeNeedPercent starting percentage of income posted to Retirement income needed
	 * @param goal the amount of money retirees want left over after their death
	 */
  public RetirementCalculator(Retiree person, Retiree spouse, double inflation,
	  		boolean todaysDollars, double intRate, double pensionAdjFactor, 
	  		double otherRetIncAdjFactor, double initIncomeNeed, 
	  		double initIncomeNeedPercent, double goal) {
  
  	// save object clones in case of a reset on initial parameters
  	personClone = (Retiree) person.clone();
  	// Clones are taken before calculate mutates salaries and benefits, so each run can start again
  	// from these values. The spouse is cloned only when married.
  	if (person.married == true)
  		spouseClone = (Retiree) spouse.clone();

  	// now save in instance variables
  		
  	// grab the current year
	this.curYear = 1900 + new Date().getYear();
	this.person = person;
	this.spouse = spouse;

	// calculate the total years
	if (person.married == true && person.deathYear < spouse.deathYear)
		totalYears = spouse.deathAge - spouse.age + 1;
	else
		totalYears = person.deathAge - person.age + 1;

	// set the retirement year to the retirement year of the spouse if
	// it's sooner than the intended Retiree's retirement year
	retirYear = person.retirYear;
	// The household retires when the first of the two retirees does.
	if (person.married == true && spouse.retirYear < person.retirYear) 
		retirYear = spouse.retirYear;
	// Number of years from now until the first retirement, e.g. 5 years away gives index 5.
	retirYearIndex = retirYear - curYear;
  		
	// what will the inflation rate be during this period
	this.inflation = inflation;

	// are we using today's dollars or not
	this.todaysDollars = todaysDollars;
	
	// if we are using today's dollars, then we need to adjust for inflation
	if (todaysDollars == true) {
		// Today's dollars: pension and other income are deflated by one year of inflation. SS and
		// contributions stay flat because they are assumed to keep pace with inflation. Growth is
		// the real rate, e.g. 1.06/1.03 ≈ 1.0291.
		this.pensionAdjFactor = pensionAdjFactor / (1+inflation);
		this.ssAdjFactor = 1;
		this.otherRetIncAdjFactor = otherRetIncAdjFactor / (1+inflation);
		this.savPlanAdjFactor = 1;
		this.savingsGrowthFactor = (1+intRate) / (1+inflation);
		this.goal = goal;
	} else {
		this.pensionAdjFactor = pensionAdjFactor;
		// Nominal mode: SS and contributions rise with inflation each year, and pension and other
		// income use the given factors unchanged.
		this.ssAdjFactor = 1 + inflation;
		this.otherRetIncAdjFactor = otherRetIncAdjFactor;
		this.savPlanAdjFactor = 1 + inflation;
		this.savingsGrowthFactor = 1 + intRate;
		// In nominal mode the goal, given in today's money, is inflated to the final year. 100,000
		// at 3% over 31 years grows for 30 years to about 242,726.
		this.goal = goal * Math.pow(1+inflation, totalYears - 1);
	}

	// set the calculation mode used for retirement: percent or value
	this.initIncomeNeed = initIncomeNeed;
	// Zero selects percent mode. Any other value, even a negative one, selects dollar mode, and
	// initIncomeNeedPercent is then left at 0.
	if (initIncomeNeed == 0.0) {
		incNeedCalcMethod = 0;
		this.initIncomeNeedPercent = initIncomeNeedPercent;
	} else {
		incNeedCalcMethod = 1;
	}
	// set to NO_DEFICIT_AGE (same marker for both Retirees to indicate NO deficit
	// was calculated
	deficitAge = spouseDeficitAge = Retiree.NO_DEFICIT_AGE;

  } // end constructor

  	/**
   	 * Get percentage of pre-retirement salary income needed to move into retirement
	 */
  	public int getInitIncNeedPercent(){
		return (int)initIncomeNeedPercent;
	}
  
  	/**
   	 * Get the dollar value of an income needed to move into retirement
	 */
	public long getInitIncomeNeed(){
		return (long)initIncomeNeed;
	}
  
	/**
	 * Get the maximum value for total retirement savings
	 */
	public long getMaxSavings(){
		return (long) maxSavings;
	}
	
	/**
	 * Gets which calendar year contained the maximum retirement savings value
	 */
	public int getMaxSavYear(){
		return maxSavYear;
	}

	/**
	 * Method to get deficitAge.
	 */
	public int getDeficitAge(){
		return deficitAge;
	}
	
	/**
	 * Method to get spouseDeficitAge.
	 */
	public int getSpouseDeficitAge(){
		return spouseDeficitAge;
	}
	
	/**
	 * Method to get deficitYear.
	 */
	public int getDeficitYear(){
		return deficitYear;
	}
	
	/**
	 * Method to get the final year of this calculation
	 */
	public int getFinalYear(){
		return curYear + totalYears - 1;
	}
	
	/**
	 * Method to get the amount left to heirs, or 0 if the balance is negative
	 */
	public long getAmountLeftToHeirs(){
		if (projBalance < 0)
			return 0L;
		else
			return (long) projBalance;
	}
	
	/**
	 * Method to get projBalance
	 */
	public long getProjBalance(){
		return (long) projBalance;
	}
	
	/**
	 * Method to get goal
	 */
	public long getGoal(){
		return (long) goal;
	}
	
	/**
	 * Method to get retirement income percent of salary at retirement
	 */
	public float getRetirIncSalaryPct(){
		// projIncomeAtRetir is 0 before calculate has run or when both salaries are 0.
		if (projIncomeAtRetir == 0) {
			return 0.0f;
		} else {
			return (float) (
						(getRetirIncome()*100.0) / projIncomeAtRetir
					);
		}
	}

	/**        
	 * This method returns the annual dollar amount of retirement income            
	 * that the retiree is expected to need
	 */  
	public float getRetirIncome(){
		// Percent mode: (percent - adjustment) of projIncomeAtRetir. 80% of 100,000 gives 80,000.
		if (incNeedCalcMethod == 0) {
			return (float) ( 
						(initIncomeNeedPercent -incNeedPercentOptimAdj) * 
						(projIncomeAtRetir / 100.0)
					);
		} else if (todaysDollars == true) {
			return (float) (initIncomeNeed - incNeedOptimAdj);
		} else { 
			// Nominal dollar mode inflates today's need to the retirement year: 50,000 at 3% over
			// 10 years is about 67,196.
			return (float) ( 
						(initIncomeNeed - incNeedOptimAdj) * 
						Math.pow(1+inflation, retirYear - curYear)
					);
		}
	}

  	/**
   	 * Calculate dollar amount in other retirement savings
   	 */
	public long getOptimOtherRetSav(){
		return (long) (person.contToOtherRetSav + savingsOptimAdj);
	}

	/**
	 * Method to get savingsOptimAdj
	 */
	public long getSavOptimAdj(){
		return (long) savingsOptimAdj;
	}
	  	
	/**
	 * Gets the dollar amount in retirement income needed
	 */
	public long getOptimIncomeNeed() {
		return (long) (initIncomeNeed - incNeedOptimAdj);
	}
	
	/**
	 * get's incomeNeedOptimAdj (ie the Optimized adjustment to by 
	 * applied or deducted from initial retirement salary need
	 */	  
	public long getIncNeedOptimAdj() {
		return (long) incNeedOptimAdj;
	}
  
	/**
	 * get's the contributions to otherRetSav
	 */	  
	public long getAnnualOtherRetSav() {
		return (long) person.contToOtherRetSav;
	}
	  
  	/**
   	 * calculates the retirement plan given user's parameters        
   	 */
	public void calculate() throws CalculatorException {
  	
  	// initialize variables - some need to be signed	
	double nestEgg = 0.0;
	// A local copy grows with savPlanAdjFactor each year while the savingsOptimAdj field that
	// optimize steps stays unchanged.
	double incomeDeficit = 0.0;
	double curSavingsOptimAdj = savingsOptimAdj;
	double curIncomeNeed = initIncomeNeed;
	maxSavings = 0.0;
  	
  	// initialize field variables (for clarity and ease of use)
	projBalance = 0.0;

	// initialize the year array - we use this to store annual results
    year = new YearInfo[totalYears];

	// set up the calendar year and ages for each year
	for (int i=0; i<totalYears; i++) {
		// Fresh rows each run, so totalIncome and the other accumulators start at 0.
		year[i] = new YearInfo();
	  	year[i].calendYear = curYear + i;
	  	// Alive through deathYear inclusive. After that, DEAD sends this row to the
	  	// survivor-benefit branches.
	  	if (year[i].calendYear <= person.deathYear)
	  		year[i].age = person.age + i;
	  	else {
			year[i].age = Retiree.DEAD;
	  	}
        // spouseAge stays 0 for an unmarried person.
        if (person.married == true) {
		  	if (year[i].calendYear <= spouse.deathYear)
	  			year[i].spouseAge = spouse.age + i;
	  		else {
				year[i].spouseAge = Retiree.DEAD;
	  		}
        }
	} // end for

	// calculate the projected income at retirement
	if (todaysDollars == true) {
		projIncomeAtRetir = person.salary * 
			Math.pow((1+person.raise) / (1+inflation),retirYear-curYear-1) +
			spouse.salary * 
			Math.pow((1+spouse.raise) / (1+inflation),retirYear-curYear-1);
	} else {
		projIncomeAtRetir = (1+inflation) * (
			person.salary * Math.pow(1+person.raise,(retirYear-curYear-1)) +
			spouse.salary * Math.pow(1+spouse.raise,(retirYear-curYear-1))
			);
	}

	// calculate the income needed
	if (incNeedCalcMethod == 0) {
		curIncomeNeed = 
			projIncomeAtRetir * (
					(initIncomeNeedPercent - incNeedPercentOptimAdj)
				)	/100.0;
	} else if (incNeedCalcMethod == 1) {
		curIncomeNeed = initIncomeNeed - incNeedOptimAdj;
		if (todaysDollars == false)
			curIncomeNeed = 
				curIncomeNeed * Math.pow(1 + inflation, retirYear- curYear);
	}
	// This is the need in the first retirement year, before the yearly inflation applied below.
	incNeedAtRetir = curIncomeNeed;

	// set nest egg equal to the current values in the various retirement
	// accounts
	nestEgg = person.init401 + spouse.init401 + person.initIRA +
		person.initOtherRetSav + spouse.initIRA + spouse.initOtherRetSav;

	
    for (int i=0; i<totalYears; i++) {
		// calculate salaries and pensions for person and spouse
		// if deceased, no salary
        
		if (year[i].age == Retiree.DEAD) {
			year[i].pension = person.pension * person.pensionSurvivFactor;
			year[i].salary = 0.0;
		} else if (year[i].age < person.retirAge) {
			year[i].pension = 0.0;
			year[i].salary = person.salary;
			// Employee and employer 401(k) shares are both added before this year's growth.
			nestEgg += person.salary * 
				(person.portionSalTo401 + person.portionSalTo401Empl);
		} else {
			year[i].pension = person.pension;
			year[i].salary = 0.0;
		}

		if (person.married == true) {
			if (year[i].spouseAge == Retiree.DEAD) {
				year[i].spPension = spouse.pension * 
					spouse.pensionSurvivFactor;
				year[i].spSalary = 0.0;
			} else if (year[i].spouseAge < spouse.retirAge) {
				year[i].spPension = 0.0;
				year[i].spSalary = spouse.salary;
				nestEgg += spouse.salary * 
					(spouse.portionSalTo401 + spouse.portionSalTo401Empl) ;
			} else {
				year[i].spPension = spouse.pension;
				year[i].spSalary = 0.0;
			}
		} // end spouse values
	
 		// add contributions
		if (year[i].calendYear < retirYear) {
			// Contributions stop from the first retirement year of either retiree, even while the
			// other still works.
			nestEgg += person.contToIRA + person.contToOtherRetSav + curSavingsOptimAdj;
		}
		
		// calculate social security
		// if deceased, calc survivor factor
		if (year[i].age == Retiree.DEAD)
			year[i].socSec = person.socSec * person.ssSurvivFactor;
		// if at least 62 and retired then pay socSec 
		else if (year[i].age >= Retiree.MIN_SS_AGE && 
			year[i].age >= person.retirAge)
			year[i].socSec = person.socSec;
		else
			year[i].socSec = 0.0;

		if (person.married == true) {
			if (year[i].spouseAge == Retiree.DEAD) 
				year[i].spSocSec = spouse.socSec * spouse.ssSurvivFactor;
			else if (year[i].spouseAge >= Retiree.MIN_SS_AGE && 
				year[i].spouseAge >= spouse.retirAge)
				year[i].spSocSec = spouse.socSec; 
			else
				year[i].spSocSec = 0.0;
		} // end spouse stuff

		// calculate other retirement account income
		// if deceased, calc survivor factor
        if (year[i].age == Retiree.DEAD)
			year[i].otherRetInc = person.otherRetInc *
			person.otherRetIncSurvivFactor;
		// if age of distribution not yet reached, ROI = 0
        else if (year[i].age < person.otherRetIncAge)
			year[i].otherRetInc = 0.0;
		else
			year[i].otherRetInc = person.otherRetInc;
    
		//	if there is a spouse
		if (person.married == true) {
			if (year[i].spouseAge == Retiree.DEAD)
				year[i].spOtherRetInc = spouse.otherRetInc *
					spouse.otherRetIncSurvivFactor;
			else if (year[i].spouseAge < spouse.otherRetIncAge)
				year[i].spOtherRetInc = 0.0;
			else
				year[i].spOtherRetInc = spouse.otherRetInc;
		} // end spouse stuff
	
		// calculate total income for the year
		// get salaries
		year[i].totalIncome = year[i].totalIncome + 
			year[i].salary + year[i].spSalary;
		// get pensions
		year[i].totalIncome = year[i].totalIncome + 
			year[i].pension + year[i].spPension;
		// get Social security
		year[i].totalIncome = year[i].totalIncome + 
			year[i].socSec + year[i].spSocSec;
		// get other ret income sources
		year[i].totalIncome = year[i].totalIncome + 
			year[i].otherRetInc + year[i].spOtherRetInc;
    
		// if we're retired and past retirement year, we need to calc the income
		// generated and compare to the income needed
		if (year[i].calendYear >= retirYear) {

		// if a deficit, when was it first encountered?
	    if ((incomeDeficit = curIncomeNeed - year[i].totalIncome) <= 0) {
	    	// income covers the need, the balance is the nest egg
			projBalance = nestEgg;
	    } else if (incomeDeficit <= nestEgg) {
	     	// tap the nest egg to make up the deficit
	     	year[i].takenFromNestEgg = incomeDeficit;
    		nestEgg = nestEgg - year[i].takenFromNestEgg;
			projBalance = nestEgg;
		} else { 
	     	// if even the nest egg can't cover the deficit, we have a problem
			// set the nestegg to zero and the balance accordingly negative
			year[i].takenFromNestEgg = nestEgg;
			nestEgg = nestEgg - year[i].takenFromNestEgg;
			year[i].deficit = incomeDeficit - year[i].takenFromNestEgg;
			// Math.min discards a positive balance left from earlier years, so shortfalls build up
			// from zero as a negative total: shortfalls of 5,000 then 7,000 give -5,000 then
			// -12,000. A later year whose income covers the need sets projBalance back to the nest
			// egg.
			projBalance = Math.min(projBalance, 0) - year[i].deficit;
				
			// if we haven't previously encountered a deficit... 
			if (deficitAge == Retiree.NO_DEFICIT_AGE &&
		    	spouseDeficitAge == Retiree.NO_DEFICIT_AGE) {
				// when did this condition occur?
				if (year[i].age != Retiree.DEAD)
				    deficitAge = year[i].age;
			    else 
			    	spouseDeficitAge = year[i].spouseAge;

			    // Only the first shortfall is recorded. If the person has died by then, the
			    // spouse's age is stored instead.
			    deficitYear = year[i].calendYear;
		    }
		} // if not enought to cover income
                      		
		// adjust income need for NEXT year's inflation *if and only if* it's the
		// calculator is adjusting for inflation itself
		if (todaysDollars == false)
               		curIncomeNeed = curIncomeNeed * (1+inflation);

		} // end if in retirement years - deficit calculation


		// total income plu any account removals
		year[i].totalIncomePlus = year[i].totalIncome + year[i].takenFromNestEgg;
		
		// report the final nest egg value
		year[i].nestEgg = nestEgg;
	
		// see if this year's nest egg is greater than past nest eggs
		// if this is the largest nest egg, keep it
		if (year[i].nestEgg >= maxSavings){
			// Uses >=, so among equal maxima the latest year wins. The value is taken before this
			// year's growth.
			maxSavings = year[i].nestEgg;
			maxSavYear = year[i].calendYear;
		}

		// now that we've saved our pennies, let's let them grow
		nestEgg = nestEgg * savingsGrowthFactor;
                
        // adjust amounts for next year
		if (todaysDollars == true) {
			person.salary *= (1+person.raise) / (1+inflation);
			spouse.salary *= (1+spouse.raise) / (1+inflation);
		} else {
			person.salary *= (1+person.raise);
			spouse.salary *= (1+spouse.raise);
		}
		// Benefits are advanced every year from the start, not from retirement. In nominal mode a
		// benefit given in today's terms is therefore already inflated by its first payout year.
		person.socSec *= ssAdjFactor;
		spouse.socSec *= ssAdjFactor;
		person.pension *= pensionAdjFactor;
		spouse.pension *= pensionAdjFactor;
		person.otherRetInc *= otherRetIncAdjFactor;
		spouse.otherRetInc *= otherRetIncAdjFactor;
		// contributions
		person.contToIRA *= savPlanAdjFactor;
		spouse.contToIRA *= savPlanAdjFactor;
		person.contToOtherRetSav *= savPlanAdjFactor;
		spouse.contToOtherRetSav *= savPlanAdjFactor;
		curSavingsOptimAdj *= savPlanAdjFactor;
	} // end for

	// restore retiree clones to original values
    person = (Retiree)personClone.clone();
    // This swaps the fields to fresh copies of the untouched clones so the next run starts from
    // the original values. The Retiree objects first passed in keep the values the loop advanced.
    if (person.married == true)
    	spouse = (Retiree)spouseClone.clone();
	} // calculate method


  
  	/**
   	 * Optimize some parameters to meet a certain financial goal
   	 * 
   	 * @param param	use this parameter to indicate that you wish to optimize "needs" 
   	 * or "savings"
   	 */

	public void optimize(String param) throws CalculatorException {
	
		double dStep;	// represents the increment to go above or below optim value
		int cycles = 0;
	
		calculate();

		if (param.equals("savings")) {
			// Start from zero other savings. If goal is met even then, the adjustment stays at
			// minus the contribution.
			savingsOptimAdj = -person.contToOtherRetSav;
			calculate();
	
			// if we already made the goal, stop here
			if (projBalance > goal)
				return;
	
			// we're below the goal, start adding in larger than small increments
			// that way we don't do 800 loops to get to savingsOptimAdj = 100,000
			dStep = 1e+3;

			// while more is needed, put in the savings in increasing amounts
			if (projBalance < goal) {
				// Coarse-to-fine search. Add dStep until projBalance passes goal, then undo the
				// last step and divide dStep by 10. The steps run 1000 down to 0.001, so the
				// result ends at or just under goal.
				while (projBalance < goal && dStep >= 0.001) {
					savingsOptimAdj += dStep;
					// if we're trying to add more than what's available...
					if (person.contToOtherRetSav + savingsOptimAdj > 
							person.salary + spouse.salary) {
	      	  			savingsOptimAdj = person.salary + spouse.salary - 
	      	  				person.contToOtherRetSav;
	      	  			calculate();
      	  				return; 
	        		}
					calculate();
					if (projBalance > goal) {
						savingsOptimAdj -= dStep;
						calculate();
						dStep /= 10;
					} /* end calculate and decrement if overstating adjustment */  		
				} // end while
			} // end if < goal
		} // end if savings optim
		
		// if param is needs and using a percentage value to calculate needs
		if (param.equals("needs") && incNeedCalcMethod == 0) {
			// Start from a zero income need, then raise the need by 10, 1, 0.1 ... percentage
			// points while the balance stays above goal. Stop at steps below 0.00001.
			incNeedPercentOptimAdj = initIncomeNeedPercent;
			calculate();
        
			// even with no income need the goal is out of reach, stop here
			if (projBalance < goal) 
	  			return;
	
			dStep = 10.0; 
			while (projBalance > goal && dStep >= 0.00001) {
				incNeedPercentOptimAdj -= dStep;
				calculate();
				if (projBalance < goal) {
					incNeedPercentOptimAdj += dStep;
					calculate();
					dStep /= 10.0;
				} /* end if overdo */  		
			} /*while above goal*/
		} /* end if incNeedPercent in goal */

		// if param is needs and using a fixed dollar value
		if (param.equals("needs") && incNeedCalcMethod == 1) {
			// Same search in dollars, with steps from 10,000 down to 0.01. A param other than
			// "savings" or "needs" runs only the first calculate.
			incNeedOptimAdj = initIncomeNeed;
			calculate();
        
			// even with no income need the goal is out of reach, stop here
			if (projBalance < goal) 
	  			return;
	
			dStep = 10000.0;	// first adjustment size
			while (projBalance > goal && dStep >= 0.01) {
				incNeedOptimAdj -= dStep;
				calculate();
				if (projBalance < goal) {
					incNeedOptimAdj += dStep;
					calculate();
					dStep /= 10.0;
				} // if overdo 
			} // while above goal
		} // end if needs optim 
	
	} // optimize method 


  	/**
   	 * Get an array of strings represeting annual results after each calculation
   	 */

    public String[] annualDataToStrings() {
    
    	// Both are null until a calculation has been set up and run.
    	if (year == null || person == null)
    		return null;
    		
   		String[] strs = new String[year.length+1];
   		// Row 0 is the header, so the array is one longer than year.
   		strs[0] = (new YearInfo()).toTableHeader(person.married);
   		for (int i=0; i< year.length; i++)
   			strs[i+1] = year[i].toFormattedString(person.married);
   		return strs;
    } // end annualDataToStrings method

  
} // RetirementCalculator class
