/*
 * Holds one planner participant's inputs, either the user or, with isSpouse set, the spouse, and
 * checks them. init must be called after the setters. initAge1 validates the current, retirement
 * and death ages and derives birthYear, retirYear and deathYear, which the year getters rely on.
 * initAge2 then validates the start ages of positive incomes. Failures are thrown as
 * CalculatorException with a message worded for the user or the spouse. The static methods
 * estimate a yearly Social Security benefit from salary, using a tiered formula and age rules
 * based on birth year, and need no instance.
 */
package com.zentetec.servlet.tools.retirementplanner;

import com.zentetec.calculator.CalculatorException;

import java.util.Calendar;

public class Retiree implements Cloneable {
    public static final int MIN_SS_AGE = 62;
    public static final int AVRG_STANDARD_SS_AGE = 66;
    public static final int MAX_SS_AGE = 70;
    /**
     * Negative sentinel ages: initAge1 requires real ages of at least 1, so they never collide
     * with a valid age; YearInfo.toHash shows DEAD as an empty age.
     */
    public static final int DEAD = -1;
    public static final int NO_DEFICIT_AGE = -2;

    boolean married = false;

    boolean isSpouse = false;

    int age;

    int retirAge;

    int retirYear;

    int pensionAge; //age when the pension income starts

    int socSecAge; //age when social security income starts

    int otherRetIncAge; //age when other retirement income starts 

    int deathAge;

    int deathYear;

    int birthYear;
    double salary;

    double raise;

    double fedTaxRate;

    double stateTaxRate;
    double socSec;
    double ssSurvivFactor;
    double pension;
    double pensionSurvivFactor;
    /**
     * A default of 1 keeps the amount unchanged when no adjustment factor is set.
     */
    double pensionAdjFactor = 1;
    double otherRetInc;
    double otherRetIncSurvivFactor;
    double otherRetIncAdjFactor = 1;
    double init401;

    double portionSalTo401;

    double portionSalTo401Empl; //employer's contribution

    double initIRA;

    double contToIRA;
    double initOtherRetSav;
    double contToOtherRetSav;

    /**
     * inits for error checking
     * 
     */
    public void init() throws CalculatorException {
        initAge1();
        initAge2();
    }

    /**
     * Checks run from the outside in, so only the first problem is reported: current age in
     * 1..150, then death age from the current age to 150, then retirement age strictly between
     * current and death age. Example: age 40, death 90 and retirement 40 fails because retirement
     * must exceed the current age.
     */
    public void initAge1() throws CalculatorException {
        /* check age */
        String errstr = "";

        if (age >= 1 && age <= 150) {
            if (deathAge >= age && deathAge <= 150) {
                if (retirAge <= age || retirAge >= deathAge) {
                    if (!isSpouse)
                        errstr = "your retirement age. Please enter a number greater than your current age but less than the age you expect to live to.";
                    else
                        errstr = "your spouse's retirement age. Please enter a number greater than your spouse's current age but less than the age you spouse expects to live to.";
                }
            }
            else if (!isSpouse)
                errstr = "the age you expect to live to. Please enter a number between your current age and 150.";
            else
                errstr = "the age your spouse expects to live to. Please enter a number between your spouse's current age and 150.";
        }
        else if (!isSpouse)
            errstr = "your age. Please enter a number between 1 and 150.";
        else
            errstr = "your spouse's age. Please enter a number between 1 and 150.";

        if (!errstr.equals(""))
            throw new CalculatorException(
                    "You have entered an invalid number for "
                            + errstr);

        /* calculate birthYear, retirYear, and deathYear */

        Calendar rightNow = Calendar.getInstance();
        // Years are whole offsets from the current calendar year: with age 40 and retirement age
        // 65, retirYear is 25 years from now and birthYear is 40 years ago, so the birth month is
        // ignored.
        int calendYear = rightNow.get(Calendar.YEAR);
        birthYear = calendYear - age;
        retirYear = calendYear + retirAge - age;
        deathYear = calendYear + deathAge - age;
    }

    /**
     * Only the first failing income is reported, in the order Social Security, pension, other. A
     * start age is checked only when its income is positive, so a zero income may leave any age.
     * Social Security must start between MIN_SS_AGE and deathAge, the others between 0 and
     * deathAge.
     */
    public void initAge2() throws CalculatorException {
        String errstr = "";

        if (socSec > 0 && (socSecAge < MIN_SS_AGE || socSecAge > deathAge)) {
            if (!isSpouse)
                errstr = "the age when your social security income will commence.";
            else
                errstr = "the age when your spouse's social security income will commence.";
            errstr = errstr + " Please enter a number between 62 age and life expectancy ";
        }
        else if (pension > 0 && (pensionAge < 0 || pensionAge > deathAge)) {
            if (!isSpouse)
                errstr = "the age when your pension income will commence. Please enter a number between 0 and the age you expect to live to.";
            else
                errstr = "the age when your spouse's pension income will commence. Please enter a number between 0 and the age your spouse expects to live to.";
        }
        else if (otherRetInc > 0 && (otherRetIncAge < 0 || otherRetIncAge > deathAge)) {
            if (!isSpouse)
                errstr = "the age when your other retirement income will commence. Please enter a number between 0 and the age you expect to live to.";
            else
                errstr = "the age when your spouse's other retirement income will commence. Please enter a number between 0 and the age your spouse expects to live to.";
        }
        
        if (!errstr.equals("")) {
            throw new CalculatorException(
                    "You have entered an invalid number for " + errstr);
        }
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getRetirAge() {
        return retirAge;
    }

    public void setRetirAge(int retirAge) {
        this.retirAge = retirAge;
    }

    public int getDeathAge() {
        return deathAge;
    }

    public void setDeathAge(int deathAge) {
        this.deathAge = deathAge;
    }

    public int getSocSecAge() {
        return socSecAge;
    }

    public void setSocSecAge(int socSecAge) {
        this.socSecAge = socSecAge;
    }

    public int getPensionAge() {
        return pensionAge;
    }

    public void setPensionAge(int pensionAge) {
        this.pensionAge = pensionAge;
    }

    public int getOtherRetIncAge() {
        return otherRetIncAge;
    }

    public void setOtherRetIncAge(int otherRetIncAge) {
        this.otherRetIncAge = otherRetIncAge;
    }

    public boolean isMarried() {
        return married;
    }

    public void setMarried(boolean married) {
        this.married = married;
    }

    public boolean isSpouse() {
        return isSpouse;
    }

    public void setIsSpouse(boolean isSpouse) {
        this.isSpouse = isSpouse;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public int getRetirYear() {
        return retirYear;
    }

    public int getDeathYear() {
        return deathYear;
    }

    public double getSalary() {
        return salary;
    }

    public void setSalary(double salary) {
        this.salary = salary;
    }

    public double getRaise() {
        return raise;
    }

    public void setRaise(double raise) {
        this.raise = raise;
    }

    public double getFedTaxRate() {
        return fedTaxRate;
    }

    public void setFedTaxRate(double fedTaxRate) {
        this.fedTaxRate = fedTaxRate;
    }

    public double getStateTaxRate() {
        return stateTaxRate;
    }

    public void setStateTaxRate(double stateTaxRate) {
        this.stateTaxRate = stateTaxRate;
    }

    public double getSocSec() {
        return socSec;
    }

    public void setSocSec(double socSec) {
        this.socSec = socSec;
    }

    public double getPortionSalTo401() {
        return portionSalTo401;
    }

    public void setPortionSalTo401(double portionSalTo401) {
        this.portionSalTo401 = portionSalTo401;
    }

    public double getPortionSalTo401Empl() {
        return portionSalTo401Empl;
    }

    public void setPortionSalTo401Empl(double portionSalTo401Empl) {
        this.portionSalTo401Empl = portionSalTo401Empl;
    }

    public double getContToIRA() {
        return contToIRA;
    }

    public void setContToIRA(double contToIRA) {
        this.contToIRA = contToIRA;
    }

    public void setSocSecSurvivFactor(double ssSurvivFactor) {
        this.ssSurvivFactor = ssSurvivFactor;
    }

    public void setPension(double pension) {
        this.pension = pension;
    }

    public void setPensionSurvivFactor(double pensionSurvivFactor) {
        this.pensionSurvivFactor = pensionSurvivFactor;
    }

    public void setPensionAdjFactor(double pensionAdjFactor) {
        this.pensionAdjFactor = pensionAdjFactor;
    }

    public void setOtherRetInc(double otherRetInc) {
        this.otherRetInc = otherRetInc;
    }

    public void setOtherRetIncSurvivFactor(double otherRetIncSurvivFactor) {
        this.otherRetIncSurvivFactor = otherRetIncSurvivFactor;
    }

    public void setOtherRetIncAdjFactor(double otherRetIncAdjFactor) {
        this.otherRetIncAdjFactor = otherRetIncAdjFactor;
    }

    public void setInit401(double init401) {
        this.init401 = init401;
    }

    public void setInitIRA(double initIRA) {
        this.initIRA = initIRA;
    }

    public void setInitOtherRetSav(double initOtherRetSav) {
        this.initOtherRetSav = initOtherRetSav;
    }

    public double getContToOtherRetSav() {
        return contToOtherRetSav;
    }

    public void setContToOtherRetSav(double contToOtherRetSav) {
        this.contToOtherRetSav = contToOtherRetSav;
    }

    /**
     * add all forms of income including SS, Pension, and other income
     */
    public double getTotalRetirIncome() {
        // Raw sum of the three amounts; the survivor and adjustment factors are not applied here.
        return socSec + pension + otherRetInc;
    }

    /**
     * All fields are primitives, so the shallow copy from Object.clone is fully independent of the
     * original.
     */
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        }
        catch (Exception e) {
            // This should never happen.
        }
        return o;
    }

    /**
     * sets all savings balances and contributions to zero
     */
    public void removeAllSavings() {
        init401 = 0;
        portionSalTo401 = 0;
        portionSalTo401Empl = 0;
        initIRA = 0;
        contToIRA = 0;
        initOtherRetSav = 0;
        contToOtherRetSav = 0;
    }

    /**
     * True when the sum of all savings balances and contributions is positive; removeAllSavings
     * makes it false.
     */
    public boolean isSaving() {
        return init401 + portionSalTo401 + portionSalTo401Empl + initIRA
                + contToIRA + initOtherRetSav + contToOtherRetSav > 0;
    }

    /**
     * Returns an estimated yearly benefit. The dollar thresholds are scaled by inflation
     * compounded from the base year in the code to the current year, and average monthly earnings
     * come from the salary path up to retirement. A three-tier formula turns the earnings into a
     * monthly benefit, which is reduced for claiming before the standard age or raised for
     * claiming after it, then multiplied by 12.
     */
    public static double estimateSSBenefit (double inflation, 
                                            int age, int retirAge, 
                                            double salary, double raise) {
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        int yearOfBirth = curYear - age;
        int yearsDiff = curYear - 2003;

        // 2003: 606 and 3653
        double inflAdj = 1;
        
        // Scaling applies only 1 to 99 years after the base year; in or before it the thresholds
        // keep their listed values.
        if (yearsDiff > 0 && yearsDiff < 100) {
            inflAdj *= Math.pow(1+inflation, yearsDiff);
        }
        
        // Thresholds and cap are truncated to whole dollars after scaling.
        final int LEVEL1 = (int) (606 * inflAdj);
        final int LEVEL2 = (int) (3653 * inflAdj);
        
        double stdSocSecAge = getStdSocSecAge(yearOfBirth);
                
        double avgMonEarn;
        
        final int EARNINGS_CAP = (int) (87000 * inflAdj);
        // Retiring this year uses only this year's salary, capped at EARNINGS_CAP.
        if (retirAge == age) {  // only current year
            if (salary > EARNINGS_CAP) {
                    avgMonEarn = EARNINGS_CAP/12d;
            } else {
                    avgMonEarn = salary/12d;
            }
        } else {
            // Sums one capped salary per working year, from the current age up to but not
            // including retirAge. Each later year grows the salary by the real raise
            // (1+raise)/(1+inflation), keeping earnings in today's money. Example: age 60,
            // retirAge 62, salary 40000, raise equal to inflation: a sum of 80000 over 24 months
            // gives about 3333 per month.
            double sum = 0;

            if (salary >  EARNINGS_CAP) {
                sum += EARNINGS_CAP;
            } else {
                sum += salary;
            }
            for (int i=age+1; i<retirAge; i++) {
                salary *= (1+raise)/(1+inflation); 
                if (salary >  EARNINGS_CAP) {
                    sum += EARNINGS_CAP;
                } else {
                    sum += salary;
                }
            }
            avgMonEarn = sum/((retirAge-age) * 12d);
        }
        
        double monBenefit;
        
        // Tiered formula: 90% of earnings up to LEVEL1, 32% of the part between LEVEL1 and LEVEL2,
        // and 15% above LEVEL2. With unscaled thresholds, 3333.33 gives 0.9*606 +
        // 0.32*(3333.33-606) ≈ 545.40 + 872.75 = 1418.15 per month.
        if (avgMonEarn <= LEVEL1) {
            monBenefit = 0.90 * avgMonEarn;
        } else {
            monBenefit = 0.90 * LEVEL1;
        }
        
        if (avgMonEarn > LEVEL1) {
            if (avgMonEarn <= LEVEL2) {
                    monBenefit += 0.32 * (avgMonEarn - LEVEL1);
            } else {  // > LEVEL2
                    monBenefit += 0.32 * (LEVEL2 - LEVEL1);
            }
        }
        
        if (avgMonEarn > LEVEL2) {
            monBenefit += 0.15 * (avgMonEarn - LEVEL2);
        }
        
        // Claiming early cuts 5/9 percent per month before the standard age, counting no earlier
        // than MIN_SS_AGE; with a standard age of 66 and retirAge 62 that is 48 * 5/9 ≈ 26.7%
        // less. Claiming late adds the yearly credit for each year past the standard age, counting
        // no later than MAX_SS_AGE; for a birth year of 1943 or later, retiring two years after a
        // standard age of 66 gives 2 * 8 = 16% more.
        if (retirAge < stdSocSecAge) {
            double percAdj;
            if (retirAge <= MIN_SS_AGE) {
                percAdj = (stdSocSecAge - MIN_SS_AGE) * 12 * 5d / 9;
            } else {
                percAdj = (stdSocSecAge - retirAge) * 12 * 5d / 9;
            }
            monBenefit *= (100-percAdj)/100;            
        } else if (retirAge > stdSocSecAge) {
            double percAdj;
            if (retirAge >= MAX_SS_AGE) {
                percAdj = (MAX_SS_AGE - stdSocSecAge) * getDelayedYearCreditPct(yearOfBirth);
            } else {
                percAdj = (retirAge - stdSocSecAge) * getDelayedYearCreditPct(yearOfBirth);
            }
            monBenefit *= (100+percAdj)/100;            
        }
        
        return monBenefit * 12;
    }

    /**
     * full (standard) social security age for the given year of birth
     */    
    public static double getStdSocSecAge (int yearOfBirth) {
        // Returns years with fractional parts in steps of 1/6 year, which is two months: a birth
        // year 3 after 1937 gives 65.5, and one 3 before 1960 gives 66.5.
        if (yearOfBirth <= 1937) {
            return 65;
        } else if (yearOfBirth < 1943){
            return 65 + (yearOfBirth - 1937) * 1.0 / 6;
        } else if (yearOfBirth <= 1954) {
            return 66;
        } else if (yearOfBirth < 1960){
            return 67 - (1960 - yearOfBirth) * 1.0 / 6;
        } else {
            return 67;
        }        
    }
    
    /**
     * yearly credit percentage for delaying social security past the
     * standard age, for the given year of birth
     */
    public static double getDelayedYearCreditPct (int yearOfBirth) {
        // Birth years after 1924 but before 1943 gain half a point per two years, rounding an odd
        // gap up: a gap of 7 becomes 8, giving 3 + 0.5 * 4 = 5, and the largest gap, 18, gives
        // 7.5.
        if (yearOfBirth <= 1924 ) {
            return 3;
        } else if (yearOfBirth < 1943){
            int diff = yearOfBirth - 1924;
            if (diff % 2 == 1) {
                diff++;
            }
            return 3 + 0.5 * (diff/2);
        } else {
            return 8;
        }        
    }
    
}
