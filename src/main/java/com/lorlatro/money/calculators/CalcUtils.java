package com.lorlatro.money.calculators;

import java.text.CharacterIterator;
import java.text.NumberFormat;
import java.text.StringCharacterIterator;
import java.util.Hashtable;

/** This class implements various useful functions for the Money Calculators. */
public class CalcUtils {
	/** Calculate compound interest.
	 *
	 *	@param principal Principal money.
	 *	@param annualRate Annual interest rate in percent.
	 *	@param years Number of years.
	 *	@param compoundsPerYear How many times interest will be compounded in a year.
	 *	@return Resulting account balance.
	 *	@exception CalculatorException
	 */
	public static float compoundInterest(float principal, float annualRate, float years, int compoundsPerYear) throws CalculatorException {
		if (principal < 0 || annualRate < 0 || years < 0)
			throw new CalculatorException("You have entered an invalid number. Please make sure that all your entries are equal or greater than zero.");
		if (compoundsPerYear < 1)
			throw new CalculatorException("Invalid number. Interest should be compounded at least once a year.");
		// Example: 1000 at 12% compounded monthly for 1 year gives 1000 * 1.01^12 ≈ 1126.83.
		return((float)(principal * Math.pow((1 + ((annualRate / 100.0) / compoundsPerYear)), compoundsPerYear * years)));
	}

	/** Hashtable get function which filters out and formats currency numbers. */
	public static float getAndFormat(Hashtable table, String key){
		float num=0;
		NumberFormat numberFormat=NumberFormat.getInstance();
		double tmpNum;
		String stringRep;

		// A null or empty key, a missing entry or an empty value yields 0. Text that is still
		// non-numeric after stripping makes new Double throw NumberFormatException.
		if (key!=null&&!key.equals("")&&table.get(key)!=null&&!((String)table.get(key)).equals("")) {
			numberFormat.setMaximumFractionDigits(2);
			numberFormat.setMinimumFractionDigits(2);
			stringRep=stripStringNumber((String)table.get(key));
			tmpNum=((new Double(stringRep)).doubleValue());

			numberFormat.format(tmpNum);
			num=((new Double(tmpNum)).floatValue());
		}

		return num;
	}

	/** Filter out everything that is not a digit or a '.' from a string. */
	public static String formatNumericString(String original) {
		StringBuffer formatted = new StringBuffer();
		StringCharacterIterator iterator = new StringCharacterIterator(original);
 		char c = iterator.first();

		while (c != CharacterIterator.DONE){
			// Every dot is kept and minus signs are dropped: "-5" becomes "5" and "1.2.3" stays
			// "1.2.3".
			if(c <= '9' && c >= '0' || c == '.')
				formatted.append(c);
			c = iterator.next();
		}

		return formatted.toString();
	}

	/** Filter out ',', '$' and '%' from a string. */
	public static String stripStringNumber(String original){
		StringBuffer formatted=new StringBuffer();
		StringCharacterIterator iterator=null;
 		char c;

		// Empty input returns an empty string. A null input throws NullPointerException here.
		if(!original.equalsIgnoreCase("")){
			iterator=new StringCharacterIterator(original);
			c=iterator.first();

			while(c!=CharacterIterator.DONE){
				// Only these three characters are removed, so "-$1,200" becomes "-1200" and spaces
				// survive.
				if(c!=','&&c!='$'&&c!='%')
					formatted.append(c);
				c=iterator.next();
			}
		}
		return formatted.toString();
	}

}
