package com.lorlatro.money.calculators;

import java.util.Date;

/**

* The Retiree class represents a single person's financial profile as it applies to retirement calculations. 
* 
	*/

	public class Retiree implements Cloneable {

	/**
	 * holds the minimum age a person can receive social security
	 */
		public static final int MIN_SS_AGE = 62;

	/**
	 * holds the age a person can receive full social security benefits, if retir
	 * age is less than this, a percentage reduction is applied (assuming retir age
	 * is greater than MIN_SS_AGE
	 */
		public static final int STANDARD_SS_AGE = 65;

	/**
	 * Status. A negative number larger than NO_DEFICIT_AGE which indicates that the
	 * Retiree has passed away.
	 */
		public static final int DEAD = -1;

	/**
	 * a negative number indicating a deficit has not been calculated yet
	 */
		public static final int NO_DEFICIT_AGE = -2;

	/**
	 * holds true if there is a spouse
	 */
		boolean married;

	/**
	 * holds true if this retiree is a spouse
	 */
		boolean spouse;

	/**
	 * holds the retiree's age (in years)
	 */
		int age;

	/**
	 * holds the retiree's retirement age (in years)
	 */
		int retirAge;

	/**
	 * holds the year in which a retiree plans to retire.
	 */
		int retirYear;

	/**
	 * holds the age a retiree expects to receive income from other retirement
	 * savings
	 */
		int otherRetIncAge;

	/**
	 * holds the age a retiree expects to die (in years)
	 */
		int deathAge;

	/**
	 * holds the year in which the retiree is expected to die
	 */
		int deathYear;

	/**
	 * holds the retiree's annual salary
	 */
		double salary;

	/**
	 * holds the retiree's current estimate for the average % increase in salary,
	 * ignoring promotions
	 */
		double raise;

	/**
	 * holds the retiree's estimated annual pension benefit
	 */
		double pension;

	/**
	 * holds the retiree's years of service
	 */
		int yearsOfService;

	/**
	 * The pension survivor factor relates what the pension of the retiree
	 * is compared to what the pension for the beneficiary of the plan will
	 * be. For example, a survivor factor of 50% means that the beneficiary will
	 * receive half the retirement benefit that the retiree was receiving.
	 */
		double pensionSurvivFactor;

	/**
	 * The retiree's estimated annual social security benifit
	 */
		double socSec;

	/**
	 * The social security survivor factor is a percentage of the Retiree's
	 * benifit that the Retiree's beneficiary will receive. For example, a Retiree
	 * with a benifit of $1000 and an 80% survivor factor means that the
	 * Retiree's beneficiary will continue to receive $800. (That's 80% of
	 * $1000).
	 */
		double ssSurvivFactor;

	/**
	 * The retiree's expected annual income from other retirement savings
	 */
		double otherRetInc;

	/**
	 * The other retirement income survivor factor is a percentage of the Retiree's
	 * benifit that the Retiree's beneficiary will receive. For example, a
	 * Retiree with a benifit of $1000 and an 80% survivor factor means that
	 * the Retiree's beneficiary will continue to receive $800. (That's 80%
	 * of $1000).
	 */
		double otherRetIncSurvivFactor;

	/**
	 * The initial retirement savings for this Retiree that is to be managed by the
	 * employer. It is also know as a 401(k) investment plan.
	 */
		double init401;

	/**
	 * The portion of the Retiree's salary that goes to retirement savings in a
	 * 401(k) plan
	 */
		double portionSalTo401;

	/**
	 * The portion of the Retiree's salary that the employer chips in to retirement
	 * savings in a 401(k) plan
	 */
		double portionSalTo401Empl;

	/**
	 * The intitial retireemnt savings that the Retiree has in a Individual
	 * Retirment Account.
	 */
		double initIRA;

	/**
	 * The total amount, annually, that the Retiree puts into an IRA account.
	 */
		double contToIRA;

	/**
	 * The initial retirement savings that the Retiree has in other plans outside of
	 * a 401(k) and an IRA.
	 */
		double initOtherRetSav;

	/**
	 * The total amount, annually, that the Retiree pus into other retrirement
	 * savings.
	 */
		double contToOtherRetSav;

	/**
	 * Validates the ages and creates the retiree.
	 *  
	 * @param age person's age
	 * @param retirAge person's retirement age
	 * @param otherRetIncAge person's other retirement income age
	 * @param deathAge person's predicted age of death
	 * @param spouse true if this is a spouse, false if it is the person
	 * @throws CalculatorException if one of the ages is out of range 
	 */	
		public Retiree(int age, int retirAge, int otherRetIncAge, int deathAge,
				boolean spouse) throws CalculatorException {
			// The checks are chained, so only the first failing age is reported, in this order:
			// age 0..150, deathAge age..150, retirAge age..deathAge, otherRetIncAge age..deathAge.
			String errstr = "";
			
			// do some validation
			if (age < 0 || age > 150)
				if (spouse == false)
					errstr = "your age. Please enter a number between 0 and 150.";
				else
					errstr = "your spouse's age. Please enter a number between 0 and 150.";
			else if (deathAge < age || deathAge > 150)
				if (spouse == false)
					errstr = "the age you expect to live to. Please enter a number between your current age and 150.";
				else
					errstr = "the age your spouse expects to live to. Please enter a number between your spouse's current age and 150.";
			else if (retirAge < age || retirAge > deathAge)
				if (spouse == false)
					errstr = "your retirement age. Please enter a number between your current age and the age you expect to live to.";
				else
					errstr = "your spouse's retirement age. Please enter a number between your spouse's current age and the age you spouse expects to live to.";
			else if (otherRetIncAge < age || otherRetIncAge > deathAge)
				if (spouse == false)
					errstr = "the age when your other retirement income will commence. Please enter a number between your current age and the age you expect to live to.";
				else
					errstr = "the age when your spouse's other retirement income will commence. Please enter a number between your spouse's current age and the age your spouse expects to live to.";
			if (!errstr.equals(""))
				throw new CalculatorException(
						"You have entered an invalid number for " + errstr);

			// save in instance objects
			this.spouse = spouse;
			this.age = age;
			this.retirAge = retirAge;
			this.otherRetIncAge = otherRetIncAge;
			this.deathAge = deathAge;
			// Date.getYear() counts from 1900, so this is the current calendar year plus the years
			// left to retirement. A 40-year-old retiring at 65 gets the current year + 25.
			retirYear = 1900 + new Date().getYear() + retirAge - age;
			// Same offset for death. The calculator counts this person as alive through deathYear
			// inclusive and as DEAD from the next year on.
			deathYear = 1900 + new Date().getYear() + deathAge - age;

		} // end constructor

	// getter methods
		
	/**
	 * Return married flag to methods outside of class
	 *  
	 * @return true if the person is married
	 * 
	 */	
		public boolean isMarried() {
			return married;
		}
		
	/**
	 * Return spouse flag to methods outside of class
	 *  
	 * @return true if this is a spouse
	 */	
		public boolean isSpouse() {
			return spouse;
		}

	/**
	 * Return retirement age
	 *  
	 * @return retirement age of retiree
	 */	
		public int getRetirAge() {
			return retirAge;
		}

	/**
	 * Return retirement year
	 *  
	 * @return retirement year of retiree
	 */	
		public int getRetirYear() {
			return retirYear;
		}

	/**
	 * Returns long value of contToOtherRetSav
	 * 
	 * @return An annual contribution to other retirement savings
	 */
		public long getContToOtherRetSav() {
			// The cast drops any fraction toward zero.
			return (long) contToOtherRetSav;
		}
		
	// setter methods
		
	/**
	 * Set the married flag
	 * 
	 * @param married If the retiree is married or not
	 */
		public void setMarried(boolean married){
			this.married = married;
		}

	/**
	 * Set the annual salary
	 * 
	 * @param salary gross salary
	 */
		public void setSalary(double salary){
			this.salary = salary;
		}

	/**
	 * Set the percent of yearly raise (as a percentage)
	 * 
	 * @param raise the percent raise, from 0 to 1
	 */
		public void setRaise(double raise){
			this.raise = raise;
		}
		
	/**
	 * Set the retiree's pension amount
	 * 
	 * @param pension annual pension benefit
	 */
		public void setPension(double pension){
			this.pension = pension;
		}
		
	/**
	 * Set the retiree's years of service
	 * 
	 * @param yearsOfService years of service
	 */
		public void setYearsOfService(int yearsOfService) throws CalculatorException {
			String errstr = "";
			
			// Depends on retirAge from the constructor. A value equal to retirAge is accepted;
			// only larger values are rejected.
			if (yearsOfService > retirAge)
				if (spouse == false)
					errstr = "your years of service. Please enter a number less than your retirement age.";
				else
					errstr = "your spouse's years of service. Please enter a number less than your spouse's retirement age.";
			if (!errstr.equals(""))
				throw new CalculatorException(
						"You have entered an invalid number for " + errstr);
			else
				this.yearsOfService = yearsOfService;
		}

	/**
	 * Set the pension survivor factor
	 * 
	 * @param pensionSurvivFactor pension survivor factor expressed as a percent, from 0 to 1
	 * @see Retiree.pensionSurvivFactor
	 */
		public void setPensionSurvivFactor(double pensionSurvivFactor){
	  	  this.pensionSurvivFactor = pensionSurvivFactor;
	  }

	/**
	 * Set the SS benefit amount for the retiree 
	 * 
	 * @param socSec dollars SS will pay annually to this retiree starting at retirement age
	 */
		public void setSocSec(double socSec){
			this.socSec = socSec;
		}
		
	/**
	 * Set the Social Security survivor factor for this retiree
	 * 
	 * @param ssSurvivFactor Social security factor, from 0 to 1
	 * @see Retiree.ssSurvivFactor
	 */
		public void setSocSecSurvivFactor(double ssSurvivFactor){
			this.ssSurvivFactor = ssSurvivFactor;
		}
		
	/**
	 * Set the annual dollar amount the retiree will receive from private 
 	 * retirement savings accounts such as 401k, IRA, and other
	 * 
	 * @param otherRetInc Annual amount expected in retirement
	 */
		public void setOtherRetInc(double otherRetInc){
			this.otherRetInc = otherRetInc;
		}

	/**
	 * Set the other retirement income survivor factor
	 * 
	 * @param otherRetIncSurvivFactor Survivor factor, from 0 to 1
	 */
	  public void setOtherRetIncSurvivFactor(double otherRetIncSurvivFactor){
	  	  this.otherRetIncSurvivFactor = otherRetIncSurvivFactor;
	  }

	/**
	 * Set the initial value of 401(k)-type savings (e.g. retirement savings
	 * administered by employers)
	 * 
	 * @param init401 dollar amount in initial savings
	 */
	  public void setInit401(double init401){
	  	  this.init401 = init401;
	  }

	/**
	 * Set the portion of retiree's yearly gross salary the retiree contributes to 
	 * 401(k) plan
	 * 
	 * @param portionSalTo401 percent of salary, from 0 to 1, that is contributed to 401(k)
	 */
	  public void setPortionSalTo401(double portionSalTo401){
	  	  this.portionSalTo401 = portionSalTo401;
	  }

	/**
	 * Set the portion of retiree's yearly gross salary the retiree's employer 
	 * contributes to his or her 401(k) plan
	 * 
	 * @param portionSalTo401Empl percent of salary, from 0 to 1, that is contributed to 401(k)
	 */
	  public void setPortionSalTo401Empl(double portionSalTo401Empl){
	  	  this.portionSalTo401Empl = portionSalTo401Empl;
	  }

	/**
	 * Set the initial value of retiree's IRA-type savings
	 * 
	 * @param initIRA dollar amount in initial savings
	 */
	  public void setInitIRA(double initIRA){
	  	  this.initIRA = initIRA;
	  }

	/**
	 * Set the contribution retiree makes to his or her IRA plan
	 * 
	 * @param contToIRA annual dollar contribution to IRA plan
	 */
	  public void setContToIRA(double contToIRA){
	  	  this.contToIRA = contToIRA;
	  }

	/**
	 * Set the initial value of types of savings other than IRA or 401(k)
	 * 
	 * @param initOtherRetSav dollar amount in other savings
	 */
	  public void setInitOtherRetSav(double initOtherRetSav){
	  	  this.initOtherRetSav = initOtherRetSav;
	  }

	/**
	 * Set the contribution to other types of savings besides IRAs and 401(k) 
	 * 
	 * @param contToOtherRetSav annual dollar contribution to other savings
	 */
	  public void setContToOtherRetSav(double contToOtherRetSav){
	  	  this.contToOtherRetSav = contToOtherRetSav;
	  }


	/**
	 * To create a new Retiree object identical to this one (shallow copy)
	 * 
	 * @return a Retiree object, or null if cloning failed
	 */
		public Object clone() {
			Object aClone = null;
			try {
				// Retiree implements Cloneable, so Object.clone does not throw here. Every field
				// is a primitive, so the shallow copy shares no mutable state.
				aClone = super.clone();
			} catch (Exception e) {			
			}
			return aClone;
		} // end clone
		
	/**
	 * Finds the appropriate social security benefit amount based on retiree's income and retirement date
	 * 
	 * <p>
	 * This is to be used only when user does not know SS benefit amount.
	 *
	 * @param inflation expected inflation rate
	 * @see Retiree.socSec
	 */
		public void estimateSSBenefit(float inflation) {
			int LEVEL1 = 477; // SS monthly salary calculation level 1
			int LEVEL2 = 2875; // SS monthly salary calculation level 2
			// All sums are kept in float precision.
			float sum, // sum of all years of earnings
			avgMonEarn, // average monthly earnings
			monBenefit, // monthly benefit
			percAdj; // adjustment percentage for retirement before STANDARD_SS_AGE

			// sum the gross income from the current year up to retirement
			sum = (float)salary;
			// Covers retirAge - age years: this year's salary plus later years grown by real raise
			// (raise net of inflation), so the sum is in today's dollars. With age 60 and retirAge
			// 63 it sums salary, salary*r and salary*r^2 and divides by 36 months. When retirAge
			// equals age, only this year's salary is used, over 12 months.
			for (int i = age + 1; i < retirAge; i++)
				sum += salary * Math.pow((1 + raise) / (1 + inflation), i - age);
					
			// compute the average monthly salary
			avgMonEarn = sum / (Math.max(retirAge - age, 1) * 12);

			// calculate the benefit amount
			
			// check for minimum salary coverage
			if (avgMonEarn <= LEVEL1)
				monBenefit = avgMonEarn * 0.90f;
			else
				monBenefit = LEVEL1 * 0.90f;
			
			// if average monthly salary is above minimum
			if (avgMonEarn > LEVEL1) {
				// Tiered rates: 90% up to LEVEL1, 32% between LEVEL1 and LEVEL2, 15% above LEVEL2.
				// With avgMonEarn 3000 that is 429.30 + 767.36 + 18.75 = 1215.41 a month.
				if (avgMonEarn <= LEVEL2)
					monBenefit += (avgMonEarn - LEVEL1) * 0.32f;
				else
					monBenefit += (LEVEL2 - LEVEL1) * 0.32f;
			}
			
			// if above level 2
			if (avgMonEarn > LEVEL2)
				monBenefit += (avgMonEarn - LEVEL2) * 0.15f;
			
			// adjust for retirement prior to STANDARD_SS_AGE
			if (retirAge < STANDARD_SS_AGE) 
				if (retirAge <= MIN_SS_AGE)
					percAdj = 20.0f;
				else
					percAdj = ((STANDARD_SS_AGE - retirAge) * 12 * 5.0f) / 9;
			else
				percAdj = 0.0f;
			// Early-retirement cut. Retiring at or below MIN_SS_AGE always costs 20%. Otherwise
			// the cut is 5/9 percent per month before STANDARD_SS_AGE: age 63 gives 24*5/9 =
			// 13.33%, 64 gives 6.67%, and 65 or later gives none.
			monBenefit *= (100.0f - percAdj) / 100.0f;	
			// Annual benefit in today's dollars. This overwrites any value given to setSocSec.
			socSec = monBenefit*12.0f;
		} // end estimateSSBenefit method
	
	/**
	 * Finds approximation of pension amount based on current and projected salary
	 * <p>
	 * This is used only if retiree does not know amount of pension.
	 *
	 * @param inflation expected inflation rate
	 */
		public void estimatePension(float inflation) { 
			// Pension is 1.2% of salary per year of service, using the salary projected in real
			// terms to the last working year. With 30 years of service, a 50,000 salary and no
			// real raise it gives 18,000. yearsOfService defaults to 0, so setYearsOfService must
			// run first or the result is 0.
			pension = yearsOfService * 0.012 * salary * Math.pow(
					(1 + raise) / (1 + inflation), retirAge - age - 1);
		} // end estimatePension method

	} // end Retiree class
