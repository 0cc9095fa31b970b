/*
 * Works out how much savings a person needs at retirement so that withdrawals cover their desired
 * income until their expected death age. processQueryHash parses and validates the request's
 * fields, writes each one back to queryHash in formatted form, and stops with an "_error" message
 * if any check fails. It then projects the desired income, pension and Social Security (estimated
 * through Retiree when given as zero) to the retirement year at 3% inflation. It finds the savings
 * amount by calling calcBalanceAtDeath repeatedly and returns it in queryHash as
 * "_amtToLastTillDeath". initDefInput fills defaults for missing fields and initTool picks the
 * page templates.
 */
package com.zentetec.servlet.tools.retirementneed;

import com.zentetec.servlet.tools.TwoPageToolServlet;
import com.zentetec.servlet.tools.retirementplanner.Retiree;
import com.zentetec.servlet.tools.util.IOUtils;

import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;

public class RetirementNeed extends TwoPageToolServlet {  
    /**
     * Used both to inflate today's amounts up to retirement and to grow the income need, pension
     * and Social Security in each year of retirement; it is also passed to
     * Retiree.estimateSSBenefit.
     */
    public final double DEF_INFL_RATE = 0.03;     
    public final double DEF_INFL_ADJ_ANNUITY_RATE = 0.035;

    /**
     * Simulates retirement one year at a time: each year's shortfall of income need over pension
     * plus Social Security is withdrawn first, then the rest earns intRate, then all three income
     * figures grow by inflRate, and a negative result means the savings ran out. Example: 2 years,
     * savings 100000, need 50000, pension 10000, socSec 20000, 3% inflation, 6.5% interest: year 1
     * leaves (100000 - 20000) * 1.065 = 85200, and year 2 withdraws 20600 and leaves 64600 * 1.065
     * = 68799.
     */
    public double calcBalanceAtDeath (int retirDuration, double savingsAtRetir, 
                                   double desirAnnRetirInc, double pension, double socSec,
                                   double inflRate, double intRate) {        
        double balance = savingsAtRetir;

        for (int i=0; i<retirDuration; i++) {
            double annualDeficit = desirAnnRetirInc - pension - socSec;
            // A surplus is floored at zero, so income above the need never adds to the balance.
            if (annualDeficit < 0) annualDeficit = 0;

            balance -= annualDeficit;
            balance *= (1 + intRate);

            desirAnnRetirInc *= (1 + inflRate);
            pension *= (1 + inflRate);
            socSec *= (1 + inflRate);
        }
        
        return balance;
    }

    /**
     * Defaults are only added for missing keys, so any value the user sent, even an invalid one,
     * is kept and validated later.
     */
    protected void initDefInput (Hashtable queryHash) {
        if (!queryHash.containsKey("retirAge")) queryHash.put("retirAge", "65");
        if (!queryHash.containsKey("deathAge")) queryHash.put("deathAge", "90");
        if (!queryHash.containsKey("retirIncNeedPct")) queryHash.put("retirIncNeedPct", "100");
        if (!queryHash.containsKey("projAnnPensionTD")) queryHash.put("projAnnPensionTD", "0");
    }
    
    /**
     * Templates already set are kept; without one, the input template comes from the
     * "defaultInputTemplName" config value or falls back to appId + ".html", and the output page
     * reuses the input template.
     */
    protected void initTool (Hashtable configParams) {
        if (this.defInTempl == null) {
            defInTempl = IOUtils.getHashValue(configParams, 
                    "defaultInputTemplName", appId+".html");
        }

        if (this.defOutTempl == null) {
            this.defOutTempl = this.defInTempl;
        }        
    }
        
    protected void processQueryHash(Hashtable queryHash) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits (0);    // 0-digit precision

        // Collects one message per failed field; each parse call receives it, and the checks below
        // test whether it is still empty.
        Hashtable errorHash = new Hashtable(10); 
        
        double curAnnIncome = IOUtils.processReqPositiveInputParam(
                "curAnnIncome", (String)queryHash.get("curAnnIncome"), 
                " your current annual income", errorHash);
        // Each value is written back with no fraction digits, so the redisplayed page shows the
        // normalized number, e.g. 52000.4 becomes "52,000" in an English locale.
        queryHash.put("curAnnIncome", nf.format(curAnnIncome));
        
        int retirIncNeedPct = (int) IOUtils.processReqPositiveInputParam(
                "retirIncNeedPct", (String)queryHash.get("retirIncNeedPct"), 
                " the percentage of your current income you want in retirement", errorHash);
        queryHash.put("retirIncNeedPct", String.valueOf(retirIncNeedPct));
        
        int age = (int) IOUtils.processReqPositiveInputParam("age", 
                (String)queryHash.get("age"), " your current age", errorHash);    
        queryHash.put("age", String.valueOf(age));
                
        int retirAge = (int) IOUtils.processReqPositiveInputParam("retirAge", 
                (String)queryHash.get("retirAge"), " your desired retirement age", errorHash);    
        queryHash.put("retirAge", String.valueOf(retirAge));
        int yrTillRetire = retirAge - age;
        
        int deathAge = (int) IOUtils.processReqPositiveInputParam("deathAge", 
                (String)queryHash.get("deathAge"), " your life expectancy", errorHash);    
        queryHash.put("deathAge", String.valueOf(deathAge));
       
        double projAnnPensionTD = IOUtils.processReqPositiveInputParam(
                "projAnnPensionTD", (String)queryHash.get("projAnnPensionTD"), 
                " your expected pension income", errorHash);        
        queryHash.put("projAnnPensionTD", nf.format(projAnnPensionTD));
        
        double projSocSecTD = IOUtils.processPositiveInputParam(
                "projSocSecTD", (String)queryHash.get("projSocSecTD"), 
                " your expected Social Security income", errorHash);        
        queryHash.put("projSocSecTD", nf.format(projSocSecTD));

        // The cross-field age checks run only when every field passed its own check, so they
        // compare parsed values only; yrTillRetire < 0 means a retirement age below the current
        // age.
        if (errorHash.isEmpty()) {
            if ((age <= 0) || (yrTillRetire < 0)) {
                errorHash.put("_error_age", 
                    " Invalid age. Please enter a value greater than 0 but no greater than your desired retirement age. ");
            }
            if (deathAge <= retirAge) {
                errorHash.put("_error_deathAge", 
                    " Invalid life expectancy. Please enter a value greater than your desired retirement age. ");
            }
        }
        
        if (!errorHash.isEmpty()) {
            // Hashtable enumeration order is unspecified, so the messages may appear in any order;
            // each is prefixed with "<br>", and the method returns before any calculation.
            Enumeration enumeration = errorHash.elements();
            StringBuffer sb = new StringBuffer();
        
            while (enumeration.hasMoreElements()) {
                sb.append("<br>" + enumeration.nextElement());
            }
            queryHash.put("_error", sb.toString());
            return;
        }

        // A zero Social Security figure is treated as not given and replaced by an estimate from
        // current income, which is also written back for display.
        if (projSocSecTD == 0) {
            projSocSecTD = Retiree.estimateSSBenefit(DEF_INFL_RATE, age, retirAge, 
                                                 curAnnIncome, DEF_INFL_RATE);
            queryHash.put("projSocSecTD", nf.format(projSocSecTD));
        }
            
        int retirDuration = deathAge - retirAge;
        
        // Example: income 60000 at 80% gives 48000 in today's money; ten years to retirement at 3%
        // makes it 48000 * 1.03^10 ≈ 64508 at retirement.
        double desirAnnRetirIncTD = 0.01 * retirIncNeedPct * curAnnIncome;
        double desirAnnRetirIncAtRetir = desirAnnRetirIncTD * 
                            Math.pow((1 + DEF_INFL_RATE), yrTillRetire);
        
        double projAnnPensionAtRetir = projAnnPensionTD * 
                             Math.pow((1 + DEF_INFL_RATE), yrTillRetire);

        double projSocSecAtRetir = projSocSecTD * 
                             Math.pow((1 + DEF_INFL_RATE), yrTillRetire);
    
        double savingsAtRetir = 0;  // starting point  
        // savings are assumed to earn 6.5% a year during retirement
        double balanceAtDeath = calcBalanceAtDeath (retirDuration, savingsAtRetir, 
                                   desirAnnRetirIncAtRetir, projAnnPensionAtRetir, 
                                   projSocSecAtRetir, DEF_INFL_RATE, 
                                   0.065); 
        // Stays 0 when pension and Social Security alone leave no shortfall, since the balance
        // with no savings is then not negative.
        double amtToLastTillDeath = 0;
        if (balanceAtDeath < 0) {
            // Step search: add the increment until the balance turns positive, then step back and
            // divide the increment by 10. Starting at 1,000,000, it refines through 100,000,
            // 10,000, 1,000, 100 and 10 and stops once the increment drops below precision. The
            // final savingsAtRetir is the last value whose balance was not positive, so it lies
            // within 10 below the amount that leaves money at death. A balance of exactly zero
            // also ends the loop.
            double increment = 1000000;
            double divisor = 10;
            double precision = 10; 
            
            int num_cycles = 0;  // bail out if requires too many iterations
            while ((balanceAtDeath < 0) && (increment >= precision)) {
                savingsAtRetir = savingsAtRetir + increment;                                
                balanceAtDeath = calcBalanceAtDeath (retirDuration, savingsAtRetir, 
                                          desirAnnRetirIncAtRetir, projAnnPensionAtRetir, 
                                          projSocSecAtRetir, DEF_INFL_RATE, 
                                          0.065);                
                if (balanceAtDeath > 0) {
                    savingsAtRetir = savingsAtRetir - increment;
                    balanceAtDeath = calcBalanceAtDeath (retirDuration, savingsAtRetir, 
                                          desirAnnRetirIncAtRetir, projAnnPensionAtRetir, 
                                          projSocSecAtRetir, DEF_INFL_RATE, 
                                          0.065);
                    
                    increment = increment / divisor;
                 }
                
                // Savings needs near 1000 first-level steps of 1,000,000 exhaust the cap, and the
                // method then reports "_appError" without a result.
                if (num_cycles++ > 1000) {
                    queryHash.put("_appError", "Calculation could not be completed.");
                    return;
                }
            }
            
            amtToLastTillDeath = savingsAtRetir;
        }

        queryHash.put("_amtToLastTillDeath", nf.format(amtToLastTillDeath));
    }
    
}
