/*
 * Computes a stock's estimated future value and its after-tax final value from price, shares,
 * holding years, annual return, amount paid and tax rate. Input setters store values, while each
 * no-argument setter derives one result from earlier fields through the getters. Nothing is
 * recomputed automatically, so after an input changes the caller must rerun the derived setters in
 * dependency order: stock value, multiplier, future value, capital gain, tax, final value. Every
 * derived value, and the shares, years and rate inputs, pass through format, which rounds to two
 * decimals.
 */
package com.lorlatro.money.calculators;

import java.text.NumberFormat;
import java.text.ParseException;

	public class StockCompareCalculator  {



	   private float stockPrice;          // Stock Price
	   private float shares;   	      // Shares
	   private float stockValue;          // Value of Stock
	   private float holdYears;      	      // Number of years to hold stock
	   private float annRateReturn; 	   // Expected annual rate of return
	   private float investMultiplier;    // Increase in stock value
	   private float estimFutValue; 	    // Estimated future stock value
	   private float amountPaid;	    // Amount paid for shares.
	   private float capGain; 	    // Capital gains income
	   private float tax; 		    // Capital gains tax
	   private float finalValue;	      // Final value less tax.




	    /**
	     * Zeroes all inputs and runs the derivations in dependency order; with zero years the
	     * multiplier is 1 and every other value is 0.
	     */
	    public StockCompareCalculator ()
		   {
			setStockPrice (0.0f);
			setShares (0.0f);
			setStockValue ();
			setHoldYears (0.0f);
			setAnnRateReturn(0.0f);
			setInvestMultiplier ();
			setEstimFutValue ();
			setAmountPaid (0.0f);
			setCapGain ();
			setTax (0.0f);
			setFinalValue ();
		   }

public void setStockPrice (float stockPrice) {
	this.stockPrice = stockPrice;
	}

public float getStockPrice () 
	{
	return this.stockPrice;
	}

	public void setShares (float shares) {
		this.shares = format (shares);
	}

public float getShares () 
	{
	return this.shares;
	}

	public void setStockValue() {

		stockValue = format ( getStockPrice () * getShares () );

	}


	public float getStockValue () 
	{
	return this.stockValue;
	}

	public void setHoldYears ( float holdYears) {

		this.holdYears = format (holdYears);

	}

	public float getHoldYears () 
	{
		    return this.holdYears;
	}


	public void setAnnRateReturn ( float rate) {

		this.annRateReturn = format (rate);

	}

	public float getAnnRateReturn ()
	       {
		   return this.annRateReturn;
	       }


       public void setInvestMultiplier () {

		float years = getHoldYears();
		float annRtRet = getAnnRateReturn();

		// rates above 1 are taken as percentages
		if (annRtRet > 1)
			annRtRet = annRtRet/100;

	        // For example, a rate of 8 becomes 0.08, and over 2 years 1.08^2 = 1.1664 rounds to
	        // 1.17; a rate of exactly 1 is kept as a fraction, meaning 100%.
	        investMultiplier = format ((float) Math.pow( (annRtRet+1),years) );
	} //setInvestMultiplier ()


      public float getInvestMultiplier ()
 	    {
 	       return this.investMultiplier;
             }


      public void setEstimFutValue () {

      	estimFutValue = format (getStockValue() * getInvestMultiplier());

      } //setEstimFutValue ()


      public float getEstimFutValue ()
	    {
	       return this.estimFutValue;
            }


	public void setAmountPaid (float amtPaid) {
		this.amountPaid = amtPaid;
	}

      public float getAmountPaid ()
	    {
	       return this.amountPaid;
            }


      public void setCapGain () {

         capGain = format (getEstimFutValue() - getAmountPaid());
	} //setCapGain ()

      public float getCapGain ()
	    {
	       return this.capGain;
            }

      /**
       * taxRate is used as a fraction with no percent conversion, and only the resulting tax is
       * kept, so this must be called again with the rate whenever setCapGain changes the gain.
       */
      public void setTax ( float taxRate ) {
         tax = getCapGain() * taxRate;
         tax = format(tax);
	} //setTax ()


      public float getTax ()
	    {
	       return this.tax;
            }


      public void setFinalValue () {
	//Perform calculations before rounding to get more accurate answers
	//Round numbers when last operation completed.
	float leftover = getEstimFutValue() - getTax();
	finalValue = format (leftover);
      } //setFinalValue ()



      public float getFinalValue ()
	    {
	       return this.finalValue;
           }

     /**
      * Rounds by formatting to exactly two fraction digits with the default-locale NumberFormat
      * and parsing that text back with the same instance, so 1.1664 becomes 1.17.
      */
     public float format (final float f) {

      	   try {

                 final NumberFormat nf = NumberFormat.getInstance ();
                 nf.setMaximumFractionDigits (2);
                 nf.setMinimumFractionDigits (2);
                 return nf.parse (nf.format (f)).floatValue ();

               } catch (final ParseException pe)
		   {
		           System.out.println (pe);
		   }
                 // Reached only after a parse failure has been printed.
                 return 0.0f;

        }



  }
