/*
 * Projects the total cost of college from the child's ages, years of study, current annual cost
 * and yearly cost increase. initDefInput fills defaults for three inputs, initTool settles the
 * template names, and processQueryHash validates the values in config and writes either _error or
 * _totalCost back into it.
 */
package com.zentetec.servlet.tools.collegecostcalc;

import com.zentetec.servlet.tools.TwoPageToolServlet;
import com.zentetec.servlet.tools.util.IOUtils;

import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handles input from the "What will college cost" calculator
 */
public class CollegeCostCalc extends TwoPageToolServlet {
 
    protected void initDefInput(Hashtable config) {
       if (!config.containsKey ("collegeAge")) {
          config.put ("collegeAge","18");
       }
       if (!config.containsKey ("numCY")) {
           config.put ("numCY","4");
       }
       if (!config.containsKey ("costIncrPct")) {
           config.put ("costIncrPct","5");
       }    
    }

    protected void initTool (Hashtable config) {
      if (defInTempl == null) {
        // The output template falls back to the same template as the input page.
        defInTempl = IOUtils.getHashValue (config,"defaultInputTemplName",appId+".html");
      }
      if (defOutTempl == null) {
        defOutTempl = defInTempl;
      }
    }

    protected void processQueryHash (Hashtable config) {

       NumberFormat n0 = NumberFormat.getInstance();
       n0.setMaximumFractionDigits (0);


       Hashtable errorHash = new Hashtable(10);
        // Each required value is checked by processReqPositiveInputParam, which collects messages
        // into errorHash; the casts truncate the results to whole numbers.
        int curAge        = (int) IOUtils.processReqPositiveInputParam ("curAge",(String) config.get("curAge"), " your child's current age",errorHash);
        int collegeAge    = (int) IOUtils.processReqPositiveInputParam ("collegeAge",(String) config.get ("collegeAge"), " the age when your child will enter college ",errorHash);
        int numCY         = (int) IOUtils.processReqPositiveInputParam ("numCY",(String) config.get ("numCY"), " the number of years your child will stay in college",errorHash);
        String curAnnCostTemp = (String) config.get ("curAnnCost");
        // A null or empty curAnnCost falls back to curAnnCostUser.
        if (curAnnCostTemp == null || curAnnCostTemp.equals("")) 
          curAnnCostTemp = (String) config.get ("curAnnCostUser");
        double curAnnCost = IOUtils.processReqPositiveInputParam ("curAnnCost",curAnnCostTemp, " current annual college cost",errorHash);
        // The percentage becomes a fraction, so 5 gives 0.05.
        double costIncr = .01*IOUtils.processReqPositiveInputParam ("costIncrPct",(String) config.get ("costIncrPct"), " the annual college cost increase percentage",errorHash);
         
        int tillCol = collegeAge - curAge;
        // If the child is already past collegeAge, the years already spent come off numCY; for
        // instance curAge 20, collegeAge 18, numCY 4 gives tillCol 0 and numCY 2.
        if (tillCol < 0) {
          numCY = numCY + tillCol;
          if (numCY < 0) numCY = 0;
          tillCol = 0;
        }

        // Zero remaining years is reported only when no input error was found.
        if (errorHash.isEmpty() && (tillCol + numCY) == 0) {
          errorHash.put ("_error_age"," According to the data you entered, your child is at or past the age when she/he is supposed to graduate.");           
        }

       if (!errorHash.isEmpty()) {
         Enumeration errors = errorHash.elements();
         StringBuffer errorString = new StringBuffer();
         while (errors.hasMoreElements()) {
            // Each message gets a "<br>" prefix; Hashtable enumeration order is not defined, so
            // the messages may appear in any order.
            errorString.append("<br>"+errors.nextElement());
         }
         config.put ("_error",errorString.toString());
         return;
        }
  
       // Writes the adjusted year count back so the template shows the remaining years.
       config.put ("numCY",String.valueOf(numCY));
  
       double totalCost = 0.0;
       for (int i = 0; i < numCY; i++) {
           // Year i costs curAnnCost × (1 + costIncr)^(tillCol + i); for example 10000 at 5% with
           // tillCol 0 and numCY 2 totals 10000 + 10500 = 20500.
           double costThisYear = curAnnCost * Math.pow ((1.00 + costIncr),(double) tillCol + (double) i);
           totalCost += costThisYear;
       }
       config.put ("_totalCost",n0.format(totalCost));
    }
}
