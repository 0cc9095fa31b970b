/*
 * One year's row of a retirement plan. It holds the calendar year, both people's ages, the nest
 * egg balances and each income source for the person and for the spouse, whose fields carry the sp
 * prefix. clearBalances zeroes every money field but keeps the year and ages, so a row can be
 * reused for another pass. toHash converts the row into display strings for a page.
 */
package com.zentetec.servlet.tools.retirementplanner;

import java.text.NumberFormat;
import java.util.Hashtable;

class YearInfo {
    int calendYear;
    int age;
    int spouseAge;
    
    double nestEgg;  //  balance at the start of year
    double nestEggYE; //  balance at the end of year
    double salary;
    double spSalary;
    double socSec;
    double spSocSec;
    double pension;
    double spPension;
    double otherRetInc;
    double spOtherRetInc;
    double totalIncome;
    double takenFromNestEgg;
    double deficit;
    
    // deficit plus taxes
    // arrived to it by being taken iteratively from Nest Egg
    double totalIncomePlus;  
    
    public void clearBalances () {
        nestEgg = 0;
        nestEggYE = 0;
        salary = 0;
        spSalary = 0;
        socSec = 0;
        spSocSec = 0;
        pension = 0;
        spPension = 0;
        otherRetInc = 0;
        spOtherRetInc = 0;
        totalIncome = 0;
        takenFromNestEgg = 0;
        deficit = 0;
        totalIncomePlus = 0;        
    }
    
    public Hashtable toHash() {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits (0);    // no digits to the smallest unit of currency

            Hashtable hash = new Hashtable(20);

            hash.put("calendYear", String.valueOf(calendYear));

            // An age equal to Retiree.DEAD shows as an empty cell, so years after a person's death
            // display without an age.
            if (age == Retiree.DEAD) {
                hash.put("age", "");
            } else {
                hash.put("age", String.valueOf(age));
            }
            if (spouseAge == Retiree.DEAD) {
                hash.put("spouseAge", "");
            } else {
                hash.put("spouseAge", String.valueOf(spouseAge));
            }

            // The long cast truncates amounts toward zero before formatting rather than rounding
            // them, e.g. 1234.99 shows as "1,234" in an English locale. Each person's Social
            // Security, pension and other income appear only as one summed retirement income.
            hash.put("nestEgg", nf.format((long) nestEgg));
            hash.put("nestEggYE", nf.format((long) nestEggYE));
            hash.put("salary", nf.format((long) salary));
            hash.put("spSalary", nf.format((long) spSalary));
            hash.put("retirIncome", nf.format((long) (socSec + pension + otherRetInc)));
            hash.put("spRetirIncome", nf.format((long) (spSocSec + spPension + spOtherRetInc)));
            hash.put("totalIncome", nf.format((long) totalIncome));
            hash.put("takenFromNestEgg", nf.format((long) takenFromNestEgg));
            hash.put("totalIncomePlus", nf.format((long) totalIncomePlus));

            return hash;
    }    
}
