/*
 * Serves a two-mode calculator for a second home. For personal use, it totals yearly costs and the
 * tax saved on interest and property tax. For a rental, it works out net cash, depreciation,
 * deductible loss, tax and a plain-language verdict. GET and POST both go through doAction, which
 * picks the rental flow when a "rent" parameter is present. Each flow copies the HTML-escaped
 * request parameters into a per-request Properties map, chooses a template, then either blanks the
 * input fields or runs its calculation, and finally fills the template from that map. The template
 * folder and default names are set once in init and only read afterwards.
 */
package com.lorlatro.servlet.money;

import com.zentetec.servlet.tools.util.HtmlUtils;
import com.lorlatro.money.calculators.CalcUtils;
import com.lorlatro.money.util.IOUtils;
import com.lorlatro.servlet.money.util.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecondHome extends HttpServlet
    {
    /**
     * Settings from Config.getPropertiesFromConfig, read only in init for the "fileroot" and
     * "appname" keys.
     */
    private Hashtable props;
    /**
     * Prefix joined directly with appName to form the template folder, so appName carries the
     * trailing slash; empty when unset.
     */
    private String fileRoot; 
    private String appName;     
    private NumberFormat nf;
    /**
     * Default template names assigned in init. The ...1 pair serves the personal-use flow and the
     * ...2 pair serves the rental flow, used when the request names no template or when the folder
     * check rejects the requested ones.
     */
    String defInTempl1;
    String defInTempl2;
    String defOutTempl1;
    String defOutTempl2;

    public void init( ServletConfig config ) throws ServletException
        {
        // Any exception while loading settings, not just a missing key, falls back to an empty
        // root and the "secondhome/" folder, so the servlet still starts.
        try
            {
            props = Config.getPropertiesFromConfig();
            if( ( fileRoot = (String)props.get("fileroot") )==null ) fileRoot = "";
            if( ( appName = (String)props.get("appname") )==null ) appName = "secondhome/";
            }
        catch( Exception e )
            {
            fileRoot = "";
            appName = "secondhome/";
            }
        defInTempl1 = "secondhomeform.html";
        defInTempl2 = "secondhomerentalform.html";
        defOutTempl1 = "secondhomeresult.html";
        defOutTempl2 = "secondhomerentalresult.html";
        }


    /**
     * GET and POST are handled identically, so the form may submit either way.
     */
    public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
        {
        doAction( req, res );
        }


    public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
        {
        doAction( req, res );
        }


    /**
     * Dispatches to the rental calculation when a "rent" parameter is present,
     * otherwise to the personal-use calculation.
     */
    public void doAction( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
        // Only the presence of "rent" matters; any value, even an empty one, selects the rental
        // flow.
        boolean rent = request.getParameter("rent") != null;
        
        if( rent )
            {
            doSecondHomeBuyToRent( request, response );
            }
        else
            {
            doSecondHomeBuyToUse( request, response );
            }
	}


    /**
     * Renders the personal-use form or its result, always writing HTML to the response stream and
     * reporting input and template errors inside the page instead of throwing.
     */
    public void doSecondHomeBuyToUse( HttpServletRequest request, HttpServletResponse response ) 
        throws ServletException, IOException
	{
        ServletOutputStream out = response.getOutputStream();
        response.setContentType("text/html");
        Properties query = new Properties();
        query.put("error", "");

        // Every parameter is stored HTML-escaped so templates can echo user input back into the
        // form; a null value becomes an empty string. Keys written later by setDefaultQuery or the
        // calculation overwrite these raw values.
        Enumeration paramNames = request.getParameterNames();
        
        while( paramNames.hasMoreElements() )
            {
            String name = (String)paramNames.nextElement();

            if( request.getParameter( name )==null )
               {
               query.put( name, "" );
               }
            else
               {
               query.put( name, HtmlUtils.escapeHtml( request.getParameter( name ) ) );
               }

            }

        // we will know whether to calculate or just show the input
        // form by whether a cgi parameter called "calced" exists.  it's
        // value is irrelevant.  we do this because the user may not
        // fill in all amounts on the input form.
        boolean calculated = request.getParameter("calced") != null;
        
        // path where template files are located (with trailing slash)
        String templPath;
        if( ( templPath = request.getParameter("templPath") )==null ) templPath = fileRoot+appName;
        
        // the file name of the html input file (template)
        String inputTemplName;
        if( ( inputTemplName = request.getParameter("inputTemplName") )==null )  
            {
            inputTemplName = defInTempl1;
            }
        
        // the file name of the html output file (template)
        String outputTemplName;
        if( ( outputTemplName = request.getParameter("outputTemplName") )==null )  
            {
            outputTemplName = defOutTempl1;
            }
        // If Config.inFolder returns false for the folder and the two requested files, all three
        // values revert together to the defaults, so a rejected override never mixes a requested
        // name with the default folder.
        if( !Config.inFolder(fileRoot+appName, templPath + inputTemplName, templPath + outputTemplName) )
            {
            templPath = fileRoot+appName; inputTemplName = defInTempl1; outputTemplName = defOutTempl1;
            }
        
        // full template path and file name
        String template = templPath+inputTemplName;

        try
            {
            // setDefaultQuery runs after the parameter loop, so on the first display the input
            // fields are blank even if the request carried values for them.
            if( !calculated )
                {
                setDefaultQuery( query );
                }
            else
                {
                // perform the calculation
                processBuyToUse( request, query );
                // change the template file name.
                template = templPath+outputTemplName;
                }
            }
        catch( NumberFormatException nfe )
            {
            // The parse error is raised before template is reassigned and before any formatted
            // value is written. The input form is therefore shown again with the user's escaped
            // raw entries and this message in the "error" slot.
            query.put( "error", "<p><font color=red>ERROR: "+nfe.getMessage()+"</font><p>" );
            }
        catch( Exception e )
            {
            // Any other failure prints only its message and skips template rendering entirely.
            out.print( "ERROR: "+e.getMessage() );
            return;
            }
            
        try
            {
            // Placeholders in the chosen template are filled from query using the "[]" delimiter
            // string; a missing or unreadable file is reported in the page rather than thrown.
            out.print( IOUtils.insertInFileTemplate( query, "[]", template ) );
            }
        catch( FileNotFoundException e )
            {
            out.print( "<p>Can't find template file: "+HtmlUtils.escapeHtml(template) );
            }
        catch( IOException e )
            {
            out.print( "<p>Problem reading template: "+template );
            }
        }


    /**
     * Rental counterpart of doSecondHomeBuyToUse, with the same parameter, template and error
     * handling but the rental templates and calculation.
     */
    public void doSecondHomeBuyToRent( HttpServletRequest request, HttpServletResponse response ) 
        throws ServletException, IOException
	{
        ServletOutputStream out = response.getOutputStream();
        response.setContentType("text/html");
        Properties query = new Properties();
        query.put("error", "");

        // This is the same parameter copying as the personal-use flow; keys the rental calculation
        // writes later replace these raw values.
        Enumeration paramNames = request.getParameterNames();
        
        while( paramNames.hasMoreElements() )
            {
            String name = (String)paramNames.nextElement();

            if( request.getParameter( name )==null )
               {
               query.put( name, "" );
               }
            else
               {
               query.put( name, HtmlUtils.escapeHtml( request.getParameter( name ) ) );
               }

            }

        // we will know whether to calculate or just show the input
        // form by whether a cgi parameter called "calced" exists.  it's
        // value is irrelevant.  we do this because the user may not
        // fill in all amounts on the input form.
        boolean calculated = request.getParameter("calced") != null;
        
        // path where template files are located (with trailing slash)
        String templPath;
        if( ( templPath = request.getParameter("templPath") )==null ) templPath = fileRoot+appName;
        
        // the file name of the html input file (template)
        String inputTemplName;
        if( ( inputTemplName = request.getParameter("inputTemplName") )==null )  
            {
            inputTemplName = defInTempl2;
            }
        
        // the file name of the html output file (template)
        String outputTemplName;
        if( ( outputTemplName = request.getParameter("outputTemplName") )==null )  
            {
            outputTemplName = defOutTempl2;
            }
        // This is the same folder check as the personal-use flow, but it falls back to the rental
        // templates.
        if( !Config.inFolder(fileRoot+appName, templPath + inputTemplName, templPath + outputTemplName) )
            {
            templPath = fileRoot+appName; inputTemplName = defInTempl2; outputTemplName = defOutTempl2;
            }
        
        // full template path and file name
        String template = templPath+inputTemplName;

        try
            {
            if( !calculated )
                {
                setDefaultQuery( query );
                }
            else
                {
                // perform the calculation
                processBuyToRent( request, query );
                // change the template file name.
                template = templPath+outputTemplName;
                }
            }
        catch( NumberFormatException nfe )
            {
            // As in the personal-use flow, a bad entry keeps the input template and shows the
            // message above the form.
            query.put( "error", "<p><font color=red>ERROR: "+nfe.getMessage()+"</font><p>" );
            }
        catch( Exception e )
            {
            out.print( "ERROR: "+e.getMessage() );
            return;
            }
            
        try
            {
            out.print( IOUtils.insertInFileTemplate( query, "[]", template ) );
            }
        catch( FileNotFoundException e )
            {
            out.print( "<p>Can't find template file: "+HtmlUtils.escapeHtml(template) );
            }
        catch( IOException e )
            {
            out.print( "<p>Problem reading template: "+template );
            }
        }


    /**
     * @return 0 if the parameter is missing or null.
    */
    public double processInputParam( String param, String errStr )throws NumberFormatException
        {
        // Blank or whitespace-only input counts as 0, so optional fields may be left empty.
        // Otherwise the text goes through CalcUtils.formatNumericString before parsing, and a
        // parse failure is rethrown with errStr in a message meant for the page.
        if( (param!=null) && !param.trim().equals("") )
            {
            try
                {
                return ( new Double( CalcUtils.formatNumericString( param ) ) ).doubleValue();
                }
            catch( NumberFormatException e )
                {
                throw new NumberFormatException( "Invalid entry for "+errStr+". Please enter a number." );
                }
            }
        else
            {
            return 0.0;
            }
        }


    public double processRequiredInputParam( String param, String errStr )throws NumberFormatException
        {
        // Unlike processInputParam, the value is not trimmed before the empty check, so only a
        // null or exactly empty value triggers the "didn't specify" message; whitespace reaches
        // the parser.
        if( (param!=null) && !param.equals("") )
            {
            try
                {
                return ( new Double( CalcUtils.formatNumericString( param ) ) ).doubleValue();
                }
            catch( NumberFormatException e )
                {
                throw new NumberFormatException( "Invalid entry for "+errStr+". Please enter a number." );
                }
            }
        else
            {
            throw new NumberFormatException( "You didn't specify "+errStr+"." );
            }
        }



    /**
     * Gives each input field of both forms an empty value for the first display of the form.
     */
    private void setDefaultQuery( Properties query )
        {
        query.put( "rentalIncome", "" );
        query.put( "mortgPaym", "" );
        query.put( "mortgPrin", "" );
        query.put( "mortgInt", "" );
        query.put( "realEstTax", "" );
        query.put( "advertising", "" );
        query.put( "insurance", "" );
        query.put( "utilities", "" );
        query.put( "otherUpkeep", "" );
        query.put( "purchPrice", "" );
        query.put( "closCost", "" );
        query.put( "improvement", "" );
        query.put( "fedTaxRatePct", "" );
        query.put( "adjGrossInc", "" );
        }


    /**
     * Reads the seven personal-use inputs, echoes them formatted into query, then adds totalExp,
     * taxSavings and aftTaxOutlay. It throws NumberFormatException with a user-facing message at
     * the first bad entry.
     */
    public void processBuyToUse( HttpServletRequest request, Properties query ) throws NumberFormatException
        {
        // A local formatter with no fraction digits rounds every displayed amount to whole units;
        // under a US locale 1234.6 is shown as "1,235".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);

        // Gather the basic input data
        double mortgPaym = processInputParam( request.getParameter("mortgPaym"), "the amount of annual mortgage payments" );
        // All inputs are parsed before anything is written, so a bad entry aborts before this
        // method changes query.
        double mortgInt = processInputParam( request.getParameter("mortgInt"), "the amount of annual mortgage interest" );
        double realEstTax = processInputParam( request.getParameter("realEstTax"), "the amount of real estate tax" );
        double insurance = processInputParam( request.getParameter("insurance"), "the amount of expenses on insurnace" );
        double utilities = processInputParam( request.getParameter("utilities"), "the amount of expenses on utilities" );
        double otherUpkeep = processInputParam( request.getParameter("otherUpkeep"), "the amount of other upkeep expenses" );
        double fedTaxRatePct = processInputParam( request.getParameter("fedTaxRatePct"), "your federal tax rate" );

        //
        // Write formatted user input back to the form
        //

        if( mortgPaym == 0 )
            query.put( "mortgPaym", "" );
        else
            query.put( "mortgPaym", nf.format( mortgPaym ) );

        // Zero, including a field left blank, is written back as an empty string so the form does
        // not show 0; nonzero values replace the raw entry with the rounded, grouped form.
        if( mortgInt == 0 )
            query.put( "mortgInt", "" );
        else
            query.put( "mortgInt", nf.format( mortgInt ) );

        if( realEstTax == 0 )
            query.put( "realEstTax", "" );
        else
            query.put( "realEstTax", nf.format( realEstTax ) );

        if( insurance == 0 )
            query.put( "insurance", "" );
        else
            query.put( "insurance", nf.format( insurance ) );

        if( utilities == 0 )
            query.put( "utilities", "" );
        else
            query.put( "utilities", nf.format( utilities ) );

        if( otherUpkeep == 0 )
            query.put( "otherUpkeep", "" );
        else
            query.put( "otherUpkeep", nf.format( otherUpkeep ) );

        if( fedTaxRatePct == 0 )
            query.put( "fedTaxRatePct", "" );
        else
            query.put( "fedTaxRatePct", nf.format( fedTaxRatePct ) );

        // Calculations

        double totalExp = mortgPaym + realEstTax + insurance + utilities + otherUpkeep;

        // Only mortgage interest and real estate tax reduce tax. For example, 8,000 interest plus
        // 2,000 tax at a 28 percent rate saves 2,800, and with 12,000 of total expenses the
        // after-tax outlay is 9,200.
        double taxSavings = ( mortgInt + realEstTax ) * fedTaxRatePct/100;

        double aftTaxOutlay = totalExp - taxSavings;

        // Write results
        query.put( "totalExp", nf.format( totalExp ) );
        // Results are written even when zero, unlike the echoed inputs.
        query.put( "taxSavings", nf.format( taxSavings ) );
        query.put( "aftTaxOutlay", nf.format( aftTaxOutlay ) );

    }


    /**
     * Reads the thirteen rental inputs, echoes all but adjGrossInc back into query, and writes the
     * cash, depreciation, loss, tax and conclusion results. It throws NumberFormatException at the
     * first bad entry.
     */
    public void processBuyToRent( HttpServletRequest request, Properties query ) throws NumberFormatException
        {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);

        double rentalIncome = processInputParam( request.getParameter("rentalIncome"), "the amount annual of rental income" );
        double mortgPrin = processInputParam( request.getParameter("mortgPrin"), "the amount of annual mortgage principal" );
        double mortgInt = processInputParam( request.getParameter("mortgInt"), "the amount of annual mortgage interest" );
        double realEstTax = processInputParam( request.getParameter("realEstTax"), "the amount of real estate tax" );
        double advertising = processInputParam( request.getParameter("advertising"), "the amount of expenses on advertising" );
        double insurance = processInputParam( request.getParameter("insurance"), "the amount of expenses on insurnace" );
        double utilities = processInputParam( request.getParameter("utilities"), "the amount of expenses on utilities" );
        double otherUpkeep = processInputParam( request.getParameter("otherUpkeep"), "the amount of other upkeep expenses" );
        double purchPrice = processInputParam( request.getParameter("purchPrice"), "the purchase price" );
        double closCost = processInputParam( request.getParameter("closCost"), "the closing costs" );
        double improvement = processInputParam( request.getParameter("improvement"), "cost of improvements" );
        double fedTaxRatePct = processInputParam( request.getParameter("fedTaxRatePct"), "your federal income tax rate" );
        double adjGrossInc = processInputParam( request.getParameter("adjGrossInc"), "your adjusted gross income" );

        //
        // Write formatted user input back to the form
        //

        if( rentalIncome == 0 )
            query.put( "rentalIncome", "" );
        else
            query.put( "rentalIncome", nf.format( rentalIncome ) );
 
        if( mortgPrin == 0 )
            query.put( "mortgPrin", "" );
        else
            query.put( "mortgPrin", nf.format( mortgPrin ) );

        if( mortgInt == 0 )
            query.put( "mortgInt", "" );
        else
            query.put( "mortgInt", nf.format( mortgInt ) );

        if( realEstTax == 0 )
            query.put( "realEstTax", "" );
        else
            query.put( "realEstTax", nf.format( realEstTax ) );

        if( advertising == 0 )
            query.put( "advertising", "" );
        else
            query.put( "advertising", nf.format( advertising ) );

        if( insurance == 0 )
            query.put( "insurance", "" );
        else
            query.put( "insurance", nf.format( insurance ) );

        if( utilities == 0 )
            query.put( "utilities", "" );
        else
            query.put( "utilities", nf.format( utilities ) );

        if( otherUpkeep == 0 )
            query.put( "otherUpkeep", "" );
        else
            query.put( "otherUpkeep", nf.format( otherUpkeep ) );

        if( purchPrice == 0 )
            query.put( "purchPrice", "" );
        else
            query.put( "purchPrice", nf.format( purchPrice ) );

        if( closCost == 0 )
            query.put( "closCost", "" );
        else
            query.put( "closCost", nf.format( closCost ) );

        if( improvement == 0 )
            query.put( "improvement", "" );
        else
            query.put( "improvement", nf.format( improvement ) );

        if( fedTaxRatePct == 0 )
            query.put( "fedTaxRatePct", "" );
        else
            query.put( "fedTaxRatePct", nf.format( fedTaxRatePct ) );

        // Calculations

        double totalExp = mortgPrin + mortgInt + realEstTax + advertising + insurance + utilities + otherUpkeep;

        // Here totalExp includes principal as well as interest, so net cash is the cash left after
        // all payments.
        double netCashFromRent = rentalIncome - totalExp;

        // straight-line depreciation over 27.5 years
        double depreciation = ( ( purchPrice + closCost + improvement ) / 27.5 );

        // Principal is added back because it was subtracted in totalExp, so only interest, tax,
        // operating costs and depreciation reduce taxable profit. For depreciation, a 250,000
        // price plus 5,000 closing plus 20,000 improvements gives 275,000, and 275,000 / 27.5
        // gives 10,000 a year.
        double taxableProfit = ( netCashFromRent ) - depreciation + ( mortgPrin );
        
        double taxDeductLoss = 0;
        double carryForward = 0;
        
        // With income of 100,000 or less, the whole loss is deductible before the cap below. Above
        // that, the allowance is half of what income falls short of 150,000: income of 120,000
        // with a 30,000 loss gives (150,000 - 120,000) * 0.5 = 15,000, and income of 150,000 or
        // more gives 0.
        if( adjGrossInc<=100000 )
            {
            if( taxableProfit<0 ) taxDeductLoss = -taxableProfit;
            }
        else
            {
            if( taxableProfit<0 )
                {
                double tmp = ( 150000-adjGrossInc )*0.5;
                if( tmp<0 )
                    taxDeductLoss = 0;
                else if( tmp<Math.abs(taxableProfit) )
                    taxDeductLoss = tmp;
                else
                    taxDeductLoss = -taxableProfit;
                }
            }

        // The cap applies after the income rule, and only then is carryForward set to the loss
        // beyond 25,000. Income of 90,000 with a 40,000 loss gives 25,000 deductible and 15,000
        // carried forward; a loss cut by the income rule leaves carryForward at 0.
        if( taxDeductLoss>25000 )
            {
            taxDeductLoss = 25000;
            carryForward = Math.abs(taxableProfit) - taxDeductLoss;
            }
            
        double tax = 0;
        double taxSavings = 0;
        
        // A loss yields savings at the federal rate on the deductible part only; a profit is taxed
        // at that rate, so a 10,000 profit at 28 percent gives 2,800 tax.
        if( taxableProfit<0 )
            {
            tax  = 0;
            taxSavings = ( taxDeductLoss * fedTaxRatePct/100 );
            }
        else
            {
            tax = ( taxableProfit * fedTaxRatePct/100 );
            taxSavings  = 0;
            }

        double aftTaxIncome = 0;

        String conclusion;
        // After-tax income is set only for a profit; every other branch leaves it at 0. Losses are
        // split by the sign of netCashFromRent, so the final else covers negative net cash.
        if( taxableProfit>0 )
            {
            aftTaxIncome = taxableProfit - tax;
            conclusion = "Your rental is a moneymaker.";
            }
        else if( taxableProfit==0 )
            {
            conclusion = "You broke even.";
            }
        else if( ( netCashFromRent>0 ) && ( taxableProfit<0 ) )
            {
            if( taxDeductLoss==0 )
                {
                conclusion = "You have sheltered your net cash from tax.";
                }
            else
                {
                // The savings amount in the sentence uses the same whole-unit rounding as the
                // table values.
                conclusion = "You have sheltered your net cash from tax and cut your taxes by $"+ nf.format( taxSavings ) +".";
                }            
            }
        else if( ( netCashFromRent==0 ) && ( taxableProfit<0 ) )
            {
            if( taxDeductLoss==0 )
                {
                conclusion = "You have zero net cash from rental.";
                }
            else
                {
                conclusion = "You have zero net cash from rental, but you will cut your taxes by $"+ nf.format( taxSavings ) +".";
                }
            }
        else
            {
            if( taxDeductLoss==0 )
                {
                conclusion = "You are losing money.";
                }
            else
                {
                conclusion = "You are losing money, but you will cut your taxes by $"+ nf.format( taxSavings ) +".";
                }
            }

        //
        // Write calculations to form
        //
        query.put( "totalExp", nf.format( totalExp ) );
        query.put( "depreciation", nf.format( depreciation ) );

        // A negative amount is shown as its absolute value in red parentheses, with the markup
        // stored directly in query.
        if( netCashFromRent>=0 )
            query.put( "netCashFromRent", nf.format( netCashFromRent ) );
        else
            query.put( "netCashFromRent", "<font color=\"red\">(" + nf.format( -netCashFromRent ) + ")</font>" );

        // A loss displays the deductible amount rather than the full loss, and shows 0 when
        // nothing is deductible.
        if( taxableProfit>=0 )
            {
            query.put( "taxableProfit", nf.format( taxableProfit ) );
            }
        else if( taxDeductLoss==0 )
            {
            query.put( "taxableProfit", "0" );
            }            
        else
            {
            query.put( "taxableProfit", "<font color=\"red\">(" + nf.format( taxDeductLoss ) + ")</font>" );
            }
            
        // The remaining outputs are written even when zero, so each result placeholder receives a
        // value.
        query.put( "taxDeductLoss", nf.format( taxDeductLoss ) );
        query.put( "carryForward", nf.format( carryForward ) );
        query.put( "tax", nf.format( tax ) );
        query.put( "taxSavings", nf.format( taxSavings ) );
        query.put( "aftTaxIncome", nf.format( aftTaxIncome ) );
        query.put( "conclusion", conclusion );

        }


    }
